package com.ralvavan.dp.reader.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of an article in one layout, with its background elements (PDF pages) and the layout
 * elements drawn over them. File paths are absolute; the thumbnail path of a spread may hold one
 * path per sub-page, separated by ';'.
 */
public class Page {

    private LayoutDescription _layoutDescription;
    private ReaderSettings _readerSettings;
    private int _articleIndex;
    private int _indexInArticle;
    private String _index;
    private String _name;
    private String _thumbnailFilePath;
    private String _previewFilePath;
    private Constants.Size _size;
    private int _alignmentPosition;
    private int _pageContentMode;
    private List<LayoutElementDescription> _backgroundElements = new ArrayList<LayoutElementDescription>();
    private List<LayoutElementDescription> _layoutElements = new ArrayList<LayoutElementDescription>();
    private PageStatus _status = new PageStatus();

    /**
     * @param index             the page's position over the whole document in its layout
     * @param alignmentPosition 0..8, a 3x3 grid read row by row (4 centres the page)
     * @param pageContentMode   -1 none, 2 fits the page to the layout
     */
    public Page(LayoutDescription layoutDescription, ReaderSettings readerSettings, int articleIndex, int indexInArticle, String index, String name,
            String thumbnailFilePath, String previewFilePath, Constants.Size size, int alignmentPosition, int pageContentMode) {
        _layoutDescription = layoutDescription;
        _readerSettings = readerSettings;
        _articleIndex = articleIndex;
        _indexInArticle = indexInArticle;
        _index = index;
        _name = name;
        _thumbnailFilePath = thumbnailFilePath;
        _previewFilePath = previewFilePath;
        _size = size;
        _alignmentPosition = alignmentPosition;
        _pageContentMode = pageContentMode;
    }

    public String getIndex() {
        return _index;
    }

    public int getIndexInArticle() {
        return _indexInArticle;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public String getName() {
        return _name;
    }

    public String getThumbnailFilePath() {
        return _thumbnailFilePath;
    }

    public String getPreviewFilePath() {
        return _previewFilePath;
    }

    public Constants.Size getSize() {
        return _size;
    }

    public int getAlignmentPosition() {
        return _alignmentPosition;
    }

    public int getPageContentMode() {
        return _pageContentMode;
    }

    public List<LayoutElementDescription> getBackgroundElements() {
        return _backgroundElements;
    }

    public List<LayoutElementDescription> getLayoutElements() {
        return _layoutElements;
    }

    public PageStatus getStatus() {
        return _status;
    }

    public ReaderSettings getReaderSettings() {
        return _readerSettings;
    }

    /**
     * @return the layout this page belongs to.
     */
    public LayoutDescription getBestLayout(Context context) {
        return _layoutDescription;
    }
}
