/*
 * Describes one PDF page used as the background of a page: the parser builds it from a pdf
 * element, and parseElements files it among the page's background elements rather than its layout
 * elements. The file source and page index are fixed at construction. The preview width, height
 * and path start at 0, 0 and null and are filled later through their setters.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A page of a PDF file drawn as the background of a (sub-)page, with its rendered JPEG preview.
 */
public class LEBackgroundPDFDescription extends LayoutElementDescription {

    private FileSource _fileSource;
    private int _pageIndex;
    private int _previewWidth;
    private int _previewHeight;
    private String _pdfPreviewPath;

    /**
     * @param pageIndex the PDF page, from 0
     */
    public LEBackgroundPDFDescription(String id, Constants.Rect relativeFrame, Constants.Size originalPageSize, FileSource fileSource, int pageIndex) {
        super(id, relativeFrame, originalPageSize);
        _fileSource = fileSource;
        _pageIndex = pageIndex;
        // Replaces the inherited status with the PDF kind; getStatus casts to
        // LEBackgroundPDFStatus, so the field must keep holding that type.
        _status = new LEBackgroundPDFStatus();
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public int getPageIndex() {
        return _pageIndex;
    }

    public int getPreviewWidth() {
        return _previewWidth;
    }

    public void setPreviewWidth(int previewWidth) {
        _previewWidth = previewWidth;
    }

    public int getPreviewHeight() {
        return _previewHeight;
    }

    public void setPreviewHeight(int previewHeight) {
        _previewHeight = previewHeight;
    }

    public String getPDFPreviewPath() {
        return _pdfPreviewPath;
    }

    public void setPDFPreviewPath(String pdfPreviewPath) {
        _pdfPreviewPath = pdfPreviewPath;
    }

    @Override
    public LEBackgroundPDFStatus getStatus() {
        return (LEBackgroundPDFStatus) _status;
    }
}
