/*
 * Renders, on the shared PDF executor, the square of a PDF page that one tile covers into that
 * tile's own bitmap, and marks the tile loaded when this task is still its current one.
 * Tile.render starts it; Tile.reset cancels it.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.os.Task;

/**
 * Renders the part of the PDF page that a tile covers into the tile's bitmap.
 */
public class TileRenderingTask extends Task<Tile, Bitmap> {

    public TileRenderingTask(Tile tile) {
        super(tile);
    }

    @Override
    public Bitmap doInBackground() {
        Tile tile = _data;
        DocumentPage document = tile._grid._document;
        PdfContainerNewLib pdf = PdfContainerNewLib.getInstance();
        try {
            synchronized (pdf) {
                pdf.open(document.getPdfPath());
                Constants.Size size = pdf.GetPageSize(document.getPdfPageIndex());
                // A grid 1200 pixels wide over a page 600 wide gives scale 2.
                float scale = (float) (tile._grid._scaledWidth / size.width);
                // Negative offsets shift the page so that the tile's target corner lands at the
                // bitmap's origin.
                return pdf.getPageBitmap(tile._bmp, document.getPdfPageIndex(), -(int) tile._targetRect.left, -(int) tile._targetRect.top,
                        tile._tileSize, tile._tileSize, scale, scale, 255);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void postExecute(Bitmap bitmap) {
        // Results of a task that a reset replaced or dropped are ignored.
        if (_data._genBmp == this) {
            _data._genBmp = null;
            // After a failure the tile stays unloaded, and with _genBmp cleared a later render can
            // try again.
            if (bitmap != null) {
                _data.setLoaded();
            }
        }
    }
}
