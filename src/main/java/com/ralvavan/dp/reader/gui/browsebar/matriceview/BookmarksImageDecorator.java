/*
 * Loads the bookmark and note drawables once, each only when its flag is set. On every decorate
 * call it draws each loaded drawable at its intrinsic size over the image bounds.
 */
package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralvavan.utils.widgets.imageview.ImageDecorator;

/**
 * Draws the bookmark badge at the top right corner of a page's thumbnail and the note badge at its top left.
 */
public class BookmarksImageDecorator implements ImageDecorator {

    private final Drawable _bookmark;
    private final Drawable _note;

    public BookmarksImageDecorator(Context context, int bookmarkDrawable, int noteDrawable, boolean drawBookmark, boolean drawNote) {
        // A flag left false keeps the drawable null, and decorate then skips it.
        _bookmark = drawBookmark ? context.getResources().getDrawable(bookmarkDrawable) : null;
        _note = drawNote ? context.getResources().getDrawable(noteDrawable) : null;
    }

    @Override
    public void decorate(Canvas canvas, RectF imageBounds) {
        if (_bookmark != null) {
            // Subtracts the badge width so its right edge meets the image's right edge: with right
            // at 200 and a width of 32, the badge spans 168 to 200. The float bounds are truncated
            // to int.
            draw(canvas, _bookmark, (int) imageBounds.right - _bookmark.getIntrinsicWidth(), (int) imageBounds.top);
        }
        if (_note != null) {
            draw(canvas, _note, (int) imageBounds.left, (int) imageBounds.top);
        }
    }

    private static void draw(Canvas canvas, Drawable drawable, int left, int top) {
        // A Drawable draws inside its own bounds, so those bounds have to be set before each draw.
        drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
        drawable.draw(canvas);
    }
}
