/*
 * Holds a page's position in an issue, as article id and page id, plus the article title and page
 * name shown for it.
 */
package com.ralvavan.dp.bookmarks.model;

/**
 * A bookmarked page of an issue; bookmarks sort by article, then page.
 */
public class Bookmark implements Comparable<Bookmark> {

    protected int _articleId;
    protected int _pageId;
    protected String _articleTitle;
    protected String _pageName;

    public Bookmark(int articleId, int pageId, String articleTitle, String pageName) {
        _articleId = articleId;
        _pageId = pageId;
        _articleTitle = articleTitle;
        _pageName = pageName;
    }

    public int getArticleId() {
        return _articleId;
    }

    public int getPageId() {
        return _pageId;
    }

    public String getArticleTitle() {
        return _articleTitle;
    }

    public String getPageName() {
        return _pageName;
    }

    @Override
    public int compareTo(Bookmark another) {
        // For example, (2, 9) sorts before (3, 1) because the articles differ, and (3, 1) sorts
        // before (3, 4).
        return _articleId != another._articleId ? Integer.compare(_articleId, another._articleId) : Integer.compare(_pageId, another._pageId);
    }
}
