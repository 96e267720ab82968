/*
 * Drives the reader UI under Robolectric to check bookmarking from the bookmark bar and from the
 * menu bar's bookmarks popup. Each test opens a reader on a temporary folder through
 * ReaderUiSupport, moves to article 1, page 1, and idles so the bars can attach. It then clicks
 * views picked by child index or tag, and checks the button labels, the popup state and what
 * BookmarkManager holds. The first test reopens the reader on the same folder, so the note must
 * outlive the activity.
 */
package com.ralvavan.dp.bookmarks.menubar;

import static com.ralvavan.dp.reader.ReaderUiSupport.assertAt;
import static com.ralvavan.dp.reader.ReaderUiSupport.find;
import static com.ralvavan.dp.reader.ReaderUiSupport.idle;
import static com.ralvavan.dp.reader.ReaderUiSupport.readerView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderUiSupport;
import com.ralvavan.dp.reader.glasspane.MenuBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkBarTest {

    /**
     * A new folder for each test keeps bookmarks from one test out of the next, while both opens
     * inside the first test share it.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void aNoteWrittenInTheBookmarkBarIsKeptWhenTheIssueIsReopened() throws Exception {
        ReaderActivity reader = ReaderUiSupport.open(_tmp);
        // The bookmark bar is shown after a page change; without the idle that follows, getParent
        // would still be null.
        readerView(reader).goToPageInArticle(1, 1);
        idle(400);
        BookmarkBar bar = reader.getReaderBarManager().getBookmarkBar();
        assertNotNull("the bar shows after the page change", bar.getParent());
        // The test relies on the bar's child order: child 0 is the bookmark toggle and child 1
        // opens the note dialog.
        Button bookmark = (Button) bar.getChildAt(0);
        assertEquals("Bookmark this page", bookmark.getText().toString());

        bar.getChildAt(1).performClick();
        // The note dialog is the latest AlertDialog; the note goes into the first EditText of its
        // decor view, and the positive button both saves it and bookmarks the page, which flips
        // the toggle's label.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Rain on Tuesday");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("Unbookmark this page", bookmark.getText().toString());

        // Finishing and reopening on the same folder shows that the note is read back from storage
        // rather than from the finished activity.
        reader.finish();
        reader = ReaderUiSupport.open(_tmp);
        assertEquals("Rain on Tuesday", BookmarkManager.getInstance(reader).getBookmarkNote(1, 1).getNote());
    }

    @Test
    public void theMenuBarsBookmarksItemListsTheBookmarksGoesToOneAndDeletesIt() throws Exception {
        final ReaderActivity reader = ReaderUiSupport.open(_tmp);
        readerView(reader).goToPageInArticle(1, 1);
        idle(400);
        // Bookmarks page 1, 1 through the toggle, with no note.
        reader.getReaderBarManager().getBookmarkBar().getChildAt(0).performClick();
        // The long idle lets the move to page 0, 0 and its bar handling settle before the menu key
        // is sent.
        readerView(reader).goToPageInArticle(0, 0);
        idle(3000);
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(400);
        // The menu bar child tagged 8 holds the bookmarks button.
        reader.getReaderBarManager().getMenuBar().findViewWithTag(8).findViewById(R.id.afdpreader_menubar_bookmark).performClick();
        assertTrue(reader.getBookmarkController().isPopupShowing());
        // The popup's list fills asynchronously, so waitFor polls until the one bookmark is
        // listed.
        final ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        ReaderUiSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        // After a long idle the menu bar must still be attached, because the bars stay while the
        // popup shows.
        idle(5000);
        assertNotNull("the bars stay while the popup shows", reader.getReaderBarManager().getMenuBar().getParent());

        // Clicking row 0 must go to the bookmarked page and close the popup; removing index 0
        // through the adapter must then delete the bookmark in BookmarkManager.
        list.performItemClick(null, 0, 0);
        assertAt(readerView(reader), 1, 1);
        assertFalse(reader.getBookmarkController().isPopupShowing());
        ((MenuBar.BookmarkAdapter) list.getAdapter()).remove(new int[] { 0 });
        assertNull(BookmarkManager.getInstance(reader).getBookmark(1, 1));
    }
}
