/*
 * A plain holder: the list itself is returned, so callers add and remove bookmarks directly in it.
 */
package com.ralvavan.dp.bookmarks.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookmarks of one issue.
 */
public class BookmarkIssue {

    private final List<Bookmark> _bookmarks = new ArrayList<Bookmark>();

    public List<Bookmark> getBookmarks() {
        return _bookmarks;
    }
}
