/*
 * Builds thumbnails and captions for screens whose thumbnail path lists one image per sub-page,
 * separated by ';'. splitString turns the path into a list, decodeSizeBitmaps reads only image
 * bounds, getSizeOfConcatBitmaps scales their combined size to a preview constraint, and
 * concatBitmaps draws the images side by side into one bitmap of that size. Images are read
 * through decode, which switches to the crypto input stream factory when it reports encrypted
 * content.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thumbnails and captions of screens whose thumbnail holds one image per sub-page.
 */
public class SpreadHelper {

    public static List<String> splitString(String paths) {
        if (paths == null || paths.length() == 0) {
            return new ArrayList<String>();
        }
        // String.split drops trailing empty parts, so "a.jpg;" gives one path, but ";a.jpg" keeps
        // an empty first path, which then fails to decode and is skipped.
        return new ArrayList<String>(Arrays.asList(paths.split(";")));
    }

    /**
     * @return {total width, highest height} of the images side by side; {0, 0} when none decodes.
     */
    public static int[] decodeSizeBitmaps(List<String> paths) {
        int[] size = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        for (String path : paths) {
            // Reset before each decode so a file that fails does not count the previous file's
            // width; for example 600x800 and 600x900 give {1200, 900}.
            options.outWidth = 0;
            decode(path, options);
            if (options.outWidth > 0) {
                size[0] += options.outWidth;
                size[1] = Math.max(size[1], options.outHeight);
            }
        }
        return size;
    }

    public static Constants.Size getSizeOfConcatBitmaps(List<String> paths, PreviewConstraint constraint) {
        int[] size = decodeSizeBitmaps(paths);
        if (size[0] == 0 || size[1] == 0) {
            return new Constants.Size(0, 0);
        }
        if (constraint.getType() == PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT) {
            // With {1200, 900} and a height of 300 this gives 400x300; a width of 600 instead
            // gives 600x450 below.
            return new Constants.Size(Math.round((double) size[0] * constraint.getValue() / size[1]), constraint.getValue());
        }
        return new Constants.Size(constraint.getValue(), Math.round((double) size[1] * constraint.getValue() / size[0]));
    }

    /**
     * @return the images side by side in one bitmap of the constrained size, or null when none
     *         decodes.
     */
    public static Bitmap concatBitmaps(List<String> paths, PreviewConstraint constraint) {
        Constants.Size size = getSizeOfConcatBitmaps(paths, constraint);
        if (size.width < 1 || size.height < 1) {
            return null;
        }
        int[] fullSize = decodeSizeBitmaps(paths);
        // One factor for all images keeps their ratio; with a 900 high strip scaled to 300, a
        // 600x800 image is drawn 200x267 at left 0 and the next one starts at 200, all
        // top-aligned.
        double scale = size.height / fullSize[1];
        Bitmap result = Bitmap.createBitmap((int) size.width, (int) size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(constraint.isFilter());
        int left = 0;
        for (String path : paths) {
            Bitmap bitmap = decode(path, null);
            if (bitmap != null) {
                int width = (int) Math.round(bitmap.getWidth() * scale);
                canvas.drawBitmap(bitmap, null, new Rect(left, 0, left + width, (int) Math.round(bitmap.getHeight() * scale)), paint);
                left += width;
                // Each source bitmap is freed as soon as it is drawn, so only one full-size image
                // is held at a time.
                bitmap.recycle();
            }
        }
        return result;
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = InputStreamFactory.getInstance().isZaveCrypted() ? InputStreamFactory.getInstance().createImageInputStream(path) : new FileInputStream(path);
            return BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * @return the page's name or its number (from 1), as the document's caption setting says.
     */
    public static String getPageCaptionForDisplay(Page page) {
        if (page.getReaderSettings().getPageCaptionSummary() == Constants.PageCaptionSummary.PageName) {
            return page.getName();
        }
        // Index "0" shows as "1"; an index that does not parse shows as "1" too.
        return String.valueOf(Constants.parseInt(page.getIndex()) + 1);
    }

    /**
     * @return the caption of the sub-page at subIndex of a spread, else of the page itself.
     */
    public static String getPageCaptionForDisplay(Page page, int subIndex) {
        // A plain page, or a subIndex at or past the sub-page count, falls back to the page's own
        // caption.
        if (page instanceof Spread && subIndex < ((Spread) page).getPages().size()) {
            return getPageCaptionForDisplay(((Spread) page).getPages().get(subIndex));
        }
        return getPageCaptionForDisplay(page);
    }
}
