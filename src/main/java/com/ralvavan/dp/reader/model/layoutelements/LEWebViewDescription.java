package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A web view showing a URL (a file of the issue folder or a web address).
 */
public class LEWebViewDescription extends LayoutElementDescription {

    private String _url;

    public LEWebViewDescription(String id, Constants.Rect relativeFrame, Constants.Size originalPageSize, String url) {
        super(id, relativeFrame, originalPageSize);
        _url = url;
    }

    public String getUrl() {
        return _url;
    }
}
