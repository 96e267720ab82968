/*
 * Tests the glasspane overlay on the sample issue opened with thumbnail, menu and
 * table-of-contents bars. The menu key shows it, a thumbnail tap jumps to a page and hides it, and
 * back hides it without closing the reader. The menu also opens the contents, and bookmarks are
 * added, listed, jumped to, kept across reopening and removed. open() sets both fields and must
 * come before menuKey, which acts on _activity.
 */
package com.ralvavan.dp.reader.glasspane;

import static com.ralvavan.dp.reader.ReaderUiSupport.assertAt;
import static com.ralvavan.dp.reader.ReaderUiSupport.find;
import static com.ralvavan.dp.reader.ReaderUiSupport.idle;
import static com.ralvavan.dp.reader.ReaderUiSupport.readerView;
import static com.ralvavan.dp.reader.ReaderUiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderUiSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GlasspaneTest {

    /**
     * Passed as the reader's glasspane bars, so the thumbnails, menu and contents all exist.
     */
    private static final String[] BARS = { DocumentThumbnailsBrowserBar.class.getName(), MenuBar.class.getName(), TocBar.class.getName() };

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private ReaderActivity _activity;
    private Glasspane _glasspane;

    private void open() throws Exception {
        _activity = ReaderUiSupport.open(_tmp, BARS);
        _glasspane = find(_activity.getWindow().getDecorView(), Glasspane.class);
    }

    private void menuKey() {
        _activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(400);
    }

    /**
     * Depth-first search from view through its children for the thumbnail at the given column and
     * row; returns the first match, or null when there is none.
     */
    private static DocumentThumbnailsBrowserView.AsyncThumbnail thumbnail(View view, int col, int row) {
        if (view instanceof DocumentThumbnailsBrowserView.AsyncThumbnail && ((DocumentThumbnailsBrowserView.AsyncThumbnail) view)._col == col
                && ((DocumentThumbnailsBrowserView.AsyncThumbnail) view)._row == row) {
            return (DocumentThumbnailsBrowserView.AsyncThumbnail) view;
        }
        // Putting the ViewGroup check in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            DocumentThumbnailsBrowserView.AsyncThumbnail found = thumbnail(((ViewGroup) view).getChildAt(i), col, row);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theGlasspaneShowsAndHidesAndItsThumbnailsJumpToAPage() throws Exception {
        open();
        assertEquals(View.GONE, _glasspane.getVisibility());
        menuKey();
        assertEquals(View.VISIBLE, _glasspane.getVisibility());

        // The thumbnail at column 1, row 0 is expected to open article 1, page 0.
        DocumentThumbnailsBrowserView.AsyncThumbnail cell = thumbnail(_glasspane, 1, 0);
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, with no move between them, go straight
        // to the cell as a tap.
        cell.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        cell.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(400);
        assertAt(readerView(_activity), 1, 0);
        assertEquals(View.GONE, _glasspane.getVisibility());

        menuKey();
        _activity.onBackPressed();
        idle(400);
        assertEquals(View.GONE, _glasspane.getVisibility());
        // Back only hides the glasspane here; it must not finish the reader.
        assertTrue("the back key only hid the glasspane", !_activity.isFinishing());
    }

    @Test
    public void theTableOfContentsOpensFromTheMenu() throws Exception {
        open();
        menuKey();
        TocView toc = find(_glasspane, TocView.class);
        assertTrue(!toc.isShown());
        _glasspane.findViewById(R.id.afdpreader_menubar_show_toc).performClick();
        idle(400);
        assertTrue(toc.isShown());
    }

    @Test
    public void aBookmarkedPageIsListedJumpedToKeptAfterReopeningAndDeleted() throws Exception {
        open();
        menuKey();
        final MenuView menu = find(_glasspane, MenuView.class);
        menu.findViewById(R.id.afdpreader_menubar_bookmark).performClick();
        // Bookmarks the page the reader opened on, article 0 page 0, which the later jump back
        // confirms.
        menu._bookmarkPopup._bookmarkText.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menu._bookmarkPopup._bookmarks.getAdapter().getCount() == 1;
            }
        });

        // Moves away first, so jumping through the bookmark can be seen.
        readerView(_activity).goToPageInArticle(1, 1);
        idle(400);
        menu._bookmarkPopup._bookmarks.performItemClick(null, 0, 0);
        idle(400);
        assertAt(readerView(_activity), 0, 0);

        // The reopened reader runs on a fresh copy in another temporary folder yet must still list
        // the bookmark, so bookmarks outlive both the activity and the folder path.
        _activity.finish();
        open();
        menuKey();
        final MenuView reopened = find(_glasspane, MenuView.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reopened._implementation.getDocumentBookmarks().getCount() == 1;
            }
        });
        // Removing entry 0 empties the list, and the current page must no longer count as
        // bookmarked.
        reopened._implementation.getDocumentBookmarks().remove(new int[] { 0 });
        assertEquals(0, reopened._implementation.getDocumentBookmarks().getCount());
        assertTrue(!reopened._implementation.isCurrentPageBookmarked());
    }
}
