package com.ralvavan.dp.bookmarks.menubar;

import static com.ralvavan.dp.reader.ReaderUiSupport.find;
import static com.ralvavan.dp.reader.ReaderUiSupport.idle;
import static com.ralvavan.dp.reader.ReaderUiSupport.readerView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderUiSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkBarTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void aNoteWrittenInTheBookmarkBarIsKeptWhenTheIssueIsReopened() throws Exception {
        ReaderActivity reader = ReaderUiSupport.open(_tmp);
        readerView(reader).goToPageInArticle(1, 1);
        idle(400);
        BookmarkBar bar = reader.getReaderBarManager().getBookmarkBar();
        assertNotNull("the bar shows after the page change", bar.getParent());
        Button bookmark = (Button) bar.getChildAt(0);
        assertEquals("Bookmark this page", bookmark.getText().toString());

        bar.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Rain on Tuesday");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("Unbookmark this page", bookmark.getText().toString());

        reader.finish();
        reader = ReaderUiSupport.open(_tmp);
        assertEquals("Rain on Tuesday", BookmarkManager.getInstance(reader).getBookmarkNote(1, 1).getNote());
    }
}
