/*
 * Drives the reader's tools under Robolectric on a temporary copy of the sample issue: the
 * clipping tool's share and save-error paths, PDF page previews rendered into the cache, and the
 * page grid that sends a chosen page back to the reader. Tests open the reader through
 * ReaderUiSupport and click views or call menu actions. Robolectric records started activities
 * instead of launching them, so each test starts the next activity itself with
 * ReaderUiSupport.next. Background work is awaited by polling with waitFor while idle advances the
 * main looper.
 */
package com.ralvavan.dp.reader;

import static com.ralvavan.dp.reader.ReaderUiSupport.assertAt;
import static com.ralvavan.dp.reader.ReaderUiSupport.find;
import static com.ralvavan.dp.reader.ReaderUiSupport.idle;
import static com.ralvavan.dp.reader.ReaderUiSupport.readerView;
import static com.ralvavan.dp.reader.ReaderUiSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageButton;

import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserBar;
import com.ralvavan.dp.reader.glasspane.MenuBar;
import com.ralvavan.dp.reader.gui.browsebar.matriceview.MatriceViewActivity;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * The menu key shows the glasspane with the thumbnail and menu bars, so the menu's buttons can
     * be clicked; the 400 ms idle lets the work posted for that run first.
     */
    private ReaderActivity openWithGlasspane() throws Exception {
        ReaderActivity reader = ReaderUiSupport.open(_tmp, DocumentThumbnailsBrowserBar.class.getName(), MenuBar.class.getName());
        reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(400);
        return reader;
    }

    /**
     * Reads every second pixel in each direction, so a 100x100 bitmap yields 50x50 = 2500 samples.
     * A sample counts as dark when its red channel is below 128; green and blue are not read.
     */
    private static int darkPixels(Bitmap bitmap) {
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                dark += Color.red(bitmap.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        return dark;
    }

    /**
     * Opens the clipping tool from the reader's menu and shares its selection.
     */
    private ClippingToolActivity shareAClip() throws Exception {
        ReaderActivity reader = openWithGlasspane();
        reader.findViewById(R.id.afdpreader_menubar_clip).performClick();
        ClippingToolActivity clip = ReaderUiSupport.next(reader, ClippingToolActivity.class);
        // Clicks the ImageButton that find returns from the clipping tool's window, which starts
        // the share.
        find(clip.getWindow().getDecorView(), ImageButton.class).performClick();
        return clip;
    }

    @Test
    public void theClippingToolSharesTheSelectedRectangleAsAnImage() throws Exception {
        final ClippingToolActivity clip = shareAClip();
        // The tool finishes after saving, so by the time it is finishing the share intent should
        // already be recorded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return clip.isFinishing();
            }
        });
        Intent share = shadowOf(clip).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The stream extra is a Uri to the saved file; decoding it proves that a non-empty image
        // was written.
        Bitmap image = BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
    }

    @Test
    public void theClippingToolShowsItsSaveErrorBeforeClosing() throws Exception {
        // A directory created at the very path of clip.jpg makes writing that file fail, which
        // must bring up the ledraw error dialog.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "clip.jpg").mkdirs();
        final ClippingToolActivity clip = shareAClip();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog.isShowing() && clip.getString(R.string.afdpreaderengine_ledraw_error).equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The tool stays open while the error shows; only the positive button lets it finish.
        assertFalse(clip.isFinishing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(clip.isFinishing());
    }

    @Test
    public void thePdfPagesGetRenderedPreviews() throws Exception {
        ReaderActivity reader = ReaderUiSupport.open(_tmp);
        // The first background element of the current page is expected to be the PDF description.
        final LEBackgroundPDFDescription pdf = (LEBackgroundPDFDescription) reader.getCurrentLayoutContainer().getPageModel().getBackgroundElements().get(0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((LEBackgroundPDFStatus) pdf.getStatus()).getPreviewState() == Status.LoadState.Loaded;
            }
        });
        // The preview must be written under the app's cache directory, and its width must match
        // the width the description reports.
        assertTrue(new File(pdf.getPDFPreviewPath()).getPath().startsWith(reader.getCacheDir().getPath()));
        Bitmap preview = BitmapFactory.decodeFile(pdf.getPDFPreviewPath());
        assertEquals(pdf.getPreviewWidth(), preview.getWidth());
        // More than 20 dark samples shows that page content was drawn, not just a blank bitmap.
        assertTrue("the page's text shows", darkPixels(preview) > 20);
    }

    @Test
    public void theGridOfPagesJumpsToTheTappedPage() throws Exception {
        ReaderActivity reader = openWithGlasspane();
        // This menu action is expected to start MatriceViewActivity, which next() asserts; the
        // null arguments are not needed for it.
        reader.onMenuAction(null, -10, null);
        // peek leaves the intent queued for next() to take, and keeps it as the request the result
        // must answer.
        Intent request = shadowOf(reader).peekNextStartedActivity();
        MatriceViewActivity grid = ReaderUiSupport.next(reader, MatriceViewActivity.class);
        // Thirty rounds of 10 ms sleep and 10 ms looper time give the grid about 300 ms to load
        // its cells.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle(10);
        }
        find(grid.getWindow().getDecorView(), GridView.class).performItemClick(null, 3, 3);
        // Robolectric does not pass results between activities, so the grid's result code and
        // intent are handed to the reader against the original request.
        shadowOf(reader).receiveResult(request, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        idle(400);
        // In the sample issue, the cell at position 3 is expected to lead to article 1, page 1.
        assertAt(readerView(reader), 1, 1);
    }
}
