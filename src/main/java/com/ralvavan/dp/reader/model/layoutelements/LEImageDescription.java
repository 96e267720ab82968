/*
 * Describes an image element of a page; the parser passes the file attribute already joined to the
 * document folder, so the path is not relative to the issue.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * An image of the issue folder shown in its frame.
 */
public class LEImageDescription extends LayoutElementDescription {

    private String _imagePath;

    public LEImageDescription(String id, Constants.Rect relativeFrame, Constants.Size originalPageSize, String imagePath) {
        super(id, relativeFrame, originalPageSize);
        _imagePath = imagePath;
    }

    public String getImagePath() {
        return _imagePath;
    }
}
