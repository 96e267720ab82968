/*
 * Robolectric tests for BookmarkManager. The first checks that bookmarks and notes of one issue
 * are still there after the manager is released and set up again, and that removing a bookmark
 * also lasts. The second checks that bookmarking the same current page twice leaves one bookmark.
 */
package com.ralvavan.dp.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    /**
     * Releases the singleton so that the next test starts with a new instance.
     */
    @After
    public void tearDown() {
        BookmarkManager.releaseInstance();
    }

    /**
     * Releasing and initializing again stands for a restart, so whatever the assertions find
     * afterwards was kept outside the released instance.
     */
    private static BookmarkManager reopen(String issueId) {
        BookmarkManager.releaseInstance();
        BookmarkManager manager = BookmarkManager.getInstance(RuntimeEnvironment.getApplication());
        manager.initialize(issueId);
        return manager;
    }

    @Test
    public void bookmarksAndNotesOfAnIssueOutliveARestart() {
        BookmarkManager manager = reopen("morning-1");
        // The first two arguments of isAtPage are the ones later given to getBookmark and
        // getBookmarkNote.
        manager.isAtPage(1, 1, "Weather", "4");
        manager.createOrUpdateBookmark("");
        manager.isAtPage(0, 0, "Front page", "1");
        manager.createOrUpdateBookmark("Read again");

        manager = reopen("morning-1");
        assertEquals(2, manager.getBookmarkIssue("morning-1").getBookmarks().size());
        assertEquals("Read again", manager.getBookmarkNote(0, 0).getNote());
        assertNull("a plain bookmark has no note", manager.getBookmarkNote(1, 1));

        manager.remove(manager.getBookmark(1, 1));
        manager = reopen("morning-1");
        assertEquals(1, manager.getBookmarkIssue("morning-1").getBookmarks().size());
        assertNull(manager.getBookmark(1, 1));
        assertNull("another issue has its own bookmarks", manager.getBookmarkIssue("morning-2"));
    }

    @Test
    public void theCurrentPageIsBookmarkedOnceAndItsNoteReplaced() {
        BookmarkManager manager = reopen("morning-2");
        manager.isAtPage(0, 1, "Front page", "2");
        assertNull(manager.getCurrentBookmark());
        manager.createOrUpdateBookmark("first");
        // A second call on the same page replaces the first; with "" the current bookmark must not
        // be a BookmarkNote, and the issue still holds one bookmark.
        manager.createOrUpdateBookmark("");
        Bookmark current = manager.getCurrentBookmark();
        assertTrue(!(current instanceof BookmarkNote));
        assertEquals(1, manager.getBookmarkIssue("morning-2").getBookmarks().size());
    }
}
