/*
 * Adds note text to a Bookmark's position fields. BookmarkManager saves it with a note key and
 * reads that key back as this type.
 */
package com.ralvavan.dp.bookmarks.model;

/**
 * A bookmark that carries a note.
 */
public class BookmarkNote extends Bookmark {

    private String _note;

    public BookmarkNote(int articleId, int pageId, String articleTitle, String pageName, String note) {
        super(articleId, pageId, articleTitle, pageName);
        _note = note;
    }

    public String getNote() {
        return _note;
    }
}
