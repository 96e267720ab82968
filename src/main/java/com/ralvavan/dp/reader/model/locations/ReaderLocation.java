package com.ralvavan.dp.reader.model.locations;

import java.io.Serializable;

/**
 * A place in the document: an article, a page of it and a sub-page of that screen.
 */
public class ReaderLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private int _articleIndex;
    private int _pageIndex;
    private int _spreadIndex;

    public ReaderLocation(int articleIndex, int pageIndex, int spreadIndex) {
        _articleIndex = articleIndex;
        _pageIndex = pageIndex;
        _spreadIndex = spreadIndex;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public int getPageIndex() {
        return _pageIndex;
    }

    public int getSpreadIndex() {
        return _spreadIndex;
    }
}
