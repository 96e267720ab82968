/*
 * Loads images from local files into AsyncImageView and checks the default drawable, the image
 * processor, the shared cache from GDUtils and how late results are handled. Loading runs in the
 * background and shows its result only after the main looper runs, so tests poll with waitUntil,
 * sleeping and draining the looper until the drawable changes. Cache entries are found through
 * getBitmapIdentifier from url, id and processor, or by the bare path when neither is given.
 * tearDown empties the cache after each test.
 */
package com.ralvavan.utils.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;


import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.greendroid.ImageProcessor;
import com.ralvavan.utils.greendroid.ShadowImageProcessor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageViewTest {

    private final Context _context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The cache belongs to the context and outlives a test; emptying it keeps one test's
        // bitmaps from serving the next.
        GDUtils.getImageCache(_context).evictAll();
    }

    // as CoverManager.buildShadowImageProcessor makes it
    private static ImageProcessor shadow() {
        ShadowImageProcessor processor = new ShadowImageProcessor();
        // A shadow size of 4 is what grows the bitmap by 8 in each dimension in the first test.
        processor.setShadowSize(4);
        processor.setShadowColor(Color.argb(120, 0, 0, 0));
        return processor;
    }

    private static void waitUntil(AsyncImageView view, Object notShown) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; on timeout it returns quietly and leaves the
        // assertions to fail.
        for (int i = 0; i < 500 && view.getDrawable() == notShown; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsALocalFileThroughTheProcessorIntoTheCache() throws Exception {
        File file = File.createTempFile("cover", ".png");
        ImageIO.write(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        ColorDrawable waiting = new ColorDrawable(Color.GRAY);
        AsyncImageView view = new AsyncImageView(_context);
        view.setDefaultImageDrawable(waiting);
        view.setImageProcessor(shadow());

        view.setUrl(file.getAbsolutePath(), "issue-1");
        // Right after setUrl the default drawable still shows, so the load does not finish within
        // the call.
        assertSame(waiting, view.getDrawable());
        waitUntil(view, waiting);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The 20x30 image gains the 4-pixel shadow on each side: 20+8 = 28 wide and 30+8 = 38
        // high.
        assertEquals(28, shown.getWidth());
        assertEquals(38, shown.getHeight());
        // as KioskController: a new, equal processor finds the same bitmap
        assertSame(shown, GDUtils.getImageCache(_context).get(AsyncImageView.getBitmapIdentifier("file://" + file, "issue-1", shadow())));

        // a second view is served from the cache at once
        AsyncImageView other = new AsyncImageView(_context);
        other.setImageProcessor(shadow());
        other.setUrl("file://" + file.getAbsolutePath(), "issue-1");
        assertSame(shown, ((BitmapDrawable) other.getDrawable()).getBitmap());
        file.delete();
    }

    @Test
    public void aMissingImageLeavesTheDefault() throws Exception {
        ColorDrawable waiting = new ColorDrawable(Color.GRAY);
        AsyncImageView view = new AsyncImageView(_context);
        view.setDefaultImageDrawable(waiting);
        view.setUrl("/nonexistent/cover.png");
        // A failed load changes nothing to poll for, so the test waits a fixed 200 ms before
        // draining the looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(waiting, view.getDrawable());
        // A failed load leaves no entry in the cache.
        assertEquals(0, GDUtils.getImageCache(_context).size());
    }

    @Test
    public void aLateResultForAnEarlierUrlIsDropped() throws Exception {
        File first = File.createTempFile("first", ".png");
        File second = File.createTempFile("second", ".png");
        ImageIO.write(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB), "png", first);
        ImageIO.write(new BufferedImage(12, 16, BufferedImage.TYPE_INT_RGB), "png", second);
        AsyncImageView view = new AsyncImageView(_context);
        view.setUrl(first.getAbsolutePath());
        // The second url is set before the first load can finish, so two loads are in flight for
        // one view.
        view.setUrl(second.getAbsolutePath());
        // Both bitmaps end up cached, because the first load still runs to completion; waiting for
        // two entries before draining the looper makes both results arrive together.
        for (int i = 0; i < 500 && GDUtils.getImageCache(_context).snapshot().size() < 2; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // With no id or processor, the cache key is the bare path.
        assertNotNull(GDUtils.getImageCache(_context).get(first.getAbsolutePath()));
        // Width 12 is the second image: the first url's result, though delivered as well, does not
        // replace it.
        assertEquals(12, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        first.delete();
        second.delete();
    }
}
