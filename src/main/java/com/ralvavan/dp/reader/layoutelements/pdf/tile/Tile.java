package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ralvavan.events.EventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A square of a page's grid at one zoom: its place in the grid and the bitmap rendered for it. Its listeners
 * are told when it is loaded.
 */
public class Tile {

    public int i, j;
    Bitmap _bmp;
    TilesGrid _grid;
    TileRenderingTask _genBmp;
    RectF _targetRect;
    float _zoom;
    int _tileSize;
    int _distance;
    boolean _isLoaded;

    private final List<EventListener<Void>> _listeners = new CopyOnWriteArrayList<EventListener<Void>>();
    private final Paint _paint = new Paint();

    public boolean isLoaded() {
        return _isLoaded;
    }

    /**
     * Stops its rendering and forgets its bitmap; the caller keeps the bitmap for reuse.
     */
    public void reset() {
        if (_genBmp != null) {
            _genBmp.cancel();
            _genBmp = null;
        }
        _bmp = null;
        _isLoaded = false;
    }

    public void onLoadStateChanged(EventListener<Void> listener) {
        _listeners.add(listener);
    }

    public void removeLoadStateChanged(EventListener<Void> listener) {
        _listeners.remove(listener);
    }

    void setLoaded() {
        _isLoaded = true;
        for (EventListener<Void> listener : _listeners) {
            listener.onNotify(this, null);
        }
    }

    public void render() {
        if (_genBmp == null) {
            if (_bmp == null) {
                _bmp = Bitmap.createBitmap(_tileSize, _tileSize, Bitmap.Config.ARGB_8888);
            }
            _genBmp = new TileRenderingTask(this);
            _genBmp.executeOnExecutor(PdfContainerNewLib.getExecutor());
        }
    }

    public void draw(Canvas canvas, boolean fast, float alpha) {
        if (_isLoaded && _bmp != null) {
            _paint.setFilterBitmap(!fast);
            _paint.setAlpha((int) (alpha * 255));
            canvas.drawBitmap(_bmp, null, _targetRect, _paint);
        }
    }
}
