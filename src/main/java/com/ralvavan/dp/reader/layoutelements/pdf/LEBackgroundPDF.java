/*
 * Draws a PDF page behind a page's other elements in three layers: a preview bitmap stretched over
 * the view, the tiles of a TilesGrid rendered by ScreenRendering at the view's own size, and
 * translucent rects for text found by highlightText. The anonymous DocumentPage is what the tile
 * classes see: it hands them the lazily built grid, the PDF path and page index, and tells them
 * which tiles are on screen. onLoad sets _loaded, which gates both loadPreview and refreshTiles;
 * onUnload and onSizeChanged free the tiles and drop the grid so the next render builds one for
 * the current size. A listener on the preview state loads the preview once it is ready.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.DocumentPage;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.ScreenRendering;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.Tile;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.TilesGrid;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LEBackgroundPDFStatus;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * A PDF page drawn as a page's background: its rendered preview first, then the tiles of the screen at the
 * element's size, and over them the rects of a highlighted text.
 */
public class LEBackgroundPDF extends LayoutElement<LEBackgroundPDFDescription> implements BitmapWrapper.BitmapWrapperListener {

    /**
     * Passed to ScreenRendering as the tile size; tile positions use the size it reports back.
     */
    private static final int TILE_SIZE_DIP = 256;

    private final ScreenRendering _rendering;
    /**
     * Bitmap filtering smooths the preview when it is stretched to the view.
     */
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint _highlightPaint = new Paint();
    /**
     * Built on first use by the DocumentPage and cleared on unload and on resize; while it is null
     * no tiles are drawn.
     */
    private TilesGrid _grid;
    private BitmapWrapper _preview;
    private List<RectF> _highlights = new ArrayList<RectF>();
    /**
     * Set by highlightText from the PDF; until then no highlights are drawn.
     */
    private Constants.Size _pageSize;
    private boolean _loaded;
    private final Rect _visibleRect = new Rect();
    /**
     * Reused buffer for getLocationOnScreen, so no array is allocated per call.
     */
    private final int[] _location = new int[2];

    private final PropertyChangeListener _previewListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Only the Loaded state matters; loadPreview itself does nothing while the element is
            // not loaded.
            if (event.getNewValue() == Status.LoadState.Loaded) {
                loadPreview();
            }
        }
    };

    /**
     * The page as the tiles see it.
     */
    private final DocumentPage _documentPage = new DocumentPage() {
        @Override
        public void performRefreshed() {
            invalidate();
        }

        @Override
        public Point getLocationOnScreen() {
            LEBackgroundPDF.this.getLocationOnScreen(_location);
            return new Point(_location[0], _location[1]);
        }

        @Override
        public float getScaledTile(float currentZoom, float zoomLevel) {
            // For a tile size of 256, currentZoom 1 and zoomLevel 2 this gives 256 * 1 / 2 = 128.
            return _rendering.getTileSize() * currentZoom / zoomLevel;
        }

        @Override
        public TilesGrid getGrid(float zoomLevel) {
            // The zoomLevel of later calls is ignored while a grid exists; the grid spans the
            // view's width and height times the zoom.
            if (_grid == null) {
                _grid = new TilesGrid(_documentPage, zoomLevel, getWidth() * zoomLevel, getHeight() * zoomLevel, _rendering.getTileSize());
            }
            return _grid;
        }

        @Override
        public boolean isVisible(Tile tile) {
            // False as soon as no part of the view is visible; otherwise the tile must overlap the
            // visible part, both in the view's own pixels.
            return LEBackgroundPDF.this.getLocalVisibleRect(_visibleRect) && RectF.intersects(new RectF(_visibleRect), tileRect(tile));
        }

        private RectF tileRect(Tile tile) {
            int size = _rendering.getTileSize();
            // Tile i = 2, j = 1 with size 256 covers (512, 256) to (768, 512).
            return new RectF(tile.i * size, tile.j * size, (tile.i + 1) * size, (tile.j + 1) * size);
        }

        @Override
        public String getPdfPath() {
            return _layoutElementDescription.getFileSource().getAbsoluteFilePath();
        }

        @Override
        public int getPdfPageIndex() {
            return _layoutElementDescription.getPageIndex();
        }
    };

    public LEBackgroundPDF(Context context) {
        super(context);
        // Layout elements hold child views, and a view group skips onDraw unless this is turned
        // off.
        setWillNotDraw(false);
        _rendering = new ScreenRendering(context, TILE_SIZE_DIP);
        // The alpha byte makes the highlight translucent so the page shows through it.
        _highlightPaint.setColor(0x660077FF);
    }

    @Override
    public void onPreload() {
        // Registered before loading so that a preview that becomes ready later is still picked up;
        // removed again in onDestroy.
        _layoutElementDescription.getStatus().addPropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEWSTATE.toString(), _previewListener);
    }

    @Override
    public void onLoad() {
        _loaded = true;
        loadPreview();
        // Renders only when the view already has a size; otherwise onSizeChanged renders later.
        refreshTiles();
    }

    @Override
    public void onUnload() {
        _loaded = false;
        // Tile bitmaps are freed and the grid dropped so the next load starts a new grid.
        _rendering.freeMemory();
        _grid = null;
        if (_preview != null) {
            // The wrapper is kept so a later load can reuse it.
            _preview.unload();
        }
    }

    @Override
    public void onDestroy() {
        _layoutElementDescription.getStatus().removePropertyChangeListener(LEBackgroundPDFStatus.Properties.PREVIEWSTATE.toString(), _previewListener);
        if (_preview != null) {
            _preview.destroy();
            _preview = null;
        }
    }

    private void loadPreview() {
        String path = _layoutElementDescription.getPDFPreviewPath();
        if (_loaded && path != null) {
            if (_preview == null) {
                _preview = new BitmapWrapper(getContext(), path, this);
            } else {
                // An existing wrapper is pointed at the current path instead of building a new
                // one.
                _preview.reuse(path);
            }
            _preview.load();
        }
    }

    @Override
    public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
        invalidate();
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper wrapper, Throwable e) {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Tiles rendered for the old size no longer fit, so they are freed and the grid rebuilt at
        // the new size.
        _rendering.freeMemory();
        _grid = null;
        refreshTiles();
    }

    /**
     * Renders the tiles of the part of the page on screen, at the element's size.
     */
    public void refreshTiles() {
        if (_loaded && getWidth() > 0 && getHeight() > 0) {
            // Zoom 1 at level 1 renders the page at exactly the view's size.
            _rendering.render(_documentPage, 1, 1);
        }
    }

    public TilesGrid getGrid() {
        return _grid;
    }

    /**
     * Finds the text on the PDF page and draws its rects over the page; an empty text clears them.
     */
    public void highlightText(String text) {
        new Task<String, List<RectF>>(text) {
            @Override
            public List<RectF> doInBackground() {
                PdfContainerNewLib pdf = PdfContainerNewLib.getInstance();
                // Locks the shared PDF instance, the same lock TileRenderingTask takes, since open
                // changes which document it holds.
                synchronized (pdf) {
                    pdf.open(_documentPage.getPdfPath());
                    _pageSize = pdf.GetPageSize(_documentPage.getPdfPageIndex());
                    return pdf.searchAll(_documentPage.getPdfPageIndex(), _data);
                }
            }

            @Override
            public void postExecute(List<RectF> rects) {
                // Replaces the rect list on the UI side; onDraw reads it there.
                _highlights = rects;
                invalidate();
            }
        }.executeOnExecutor(PdfContainerNewLib.getExecutor());
    }

    public List<RectF> getHighlights() {
        return _highlights;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layers are drawn in order: preview, then tiles over it, then highlights on top.
        if (_preview != null && _preview.loaded()) {
            canvas.drawBitmap(_preview.get(), null, new Rect(0, 0, getWidth(), getHeight()), _paint);
        }
        if (_grid != null) {
            _grid.draw(canvas, false, 1);
        }
        if (_pageSize != null) {
            // Page 600 x 800 in a 300 x 400 view gives sx = sy = 0.5; a rect with left 100, top
            // 700, right 200, bottom 650 is drawn from (50, 50) to (100, 75).
            float sx = (float) (getWidth() / _pageSize.width);
            float sy = (float) (getHeight() / _pageSize.height);
            for (RectF r : _highlights) {
                // PDF rects have y up: top is the greater y.
                canvas.drawRect(r.left * sx, (float) (_pageSize.height - r.top) * sy, r.right * sx, (float) (_pageSize.height - r.bottom) * sy, _highlightPaint);
            }
        }
    }
}
