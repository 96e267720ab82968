/*
 * Splits a scaled page area into a grid of square tiles and tracks which tiles are currently
 * loaded. The constructor creates each tile with its target rectangle, zoom and distance from the
 * grid origin, and subscribes _tileLoaded to its load-state event, so _renderedTiles follows tile
 * state changes. render() starts rendering for visible unloaded tiles, and draw() paints only the
 * tiles the page reports visible. Iteration walks rows from top to bottom and each row from left
 * to right.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.ralvavan.events.EventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TilesGrid implements Iterable<Tile> {

    protected float _zoom;

    protected float _scaledWidth;
    protected float _scaledHeight;

    protected int _tileSize;

    protected Tile[][] _tilesGrid;
    protected List<Tile> _renderedTiles = new ArrayList<Tile>();
    protected DocumentPage _document;

    @SuppressLint("NewApi")
    public TilesGrid(DocumentPage document, float zoom, float scaledWidth, float scaledHeight, int size) {
        _document = document;
        _zoom = zoom;
        _scaledWidth = scaledWidth;
        _scaledHeight = scaledHeight;
        _tileSize = size;

        // Counts are rounded up so partial edge tiles still get a slot, e.g. width 1000 with size
        // 256 gives 1000/256 = 3.9, so 4 columns covering up to 1024.
        int nOfTilesHorizontal = (int) Math.ceil(_scaledWidth / (float) size);
        int nOfTilesVertical = (int) Math.ceil(_scaledHeight / (float) size);

        // The first index is the row (j) and the second the column (i), matching the [j][i] access
        // used everywhere in this class.
        _tilesGrid = new Tile[nOfTilesVertical][nOfTilesHorizontal];

        for (int j = 0; j < _tilesGrid.length; j++) {
            for (int i = 0; i < _tilesGrid[j].length; i++) {
                final Tile t = createTile(i, j, size);
                // Subscribing here lets the grid keep _renderedTiles in step with each tile
                // without polling.
                t.onLoadStateChanged(_tileLoaded);
                _tilesGrid[j][i] = t;
            }
        }
    }

    /**
     * Uses the sender as the tile whose state changed: it is added to _renderedTiles when it
     * reports loaded and removed otherwise.
     */
    EventListener<Void> _tileLoaded = new EventListener<Void>() {
        @Override
        public void onNotify(Object sender, Void value) {
            Tile tile = ((Tile)sender);
            if (tile.isLoaded()) {
                _renderedTiles.add(tile);
            } else {
                _renderedTiles.remove(tile);
            }

        }
    };

    private Tile createTile(int i, int j, int size) {
        Tile tile = new Tile();
        tile.i = i;
        tile.j = j;
        tile._grid = this;
        tile._targetRect = new RectF();
        // Rectangles are in scaled page pixels and always a full tile size, so edge tiles may
        // extend past the scaled width or height.
        tile._targetRect.left = i * size;
        tile._targetRect.top = j * size;

        tile._targetRect.right = tile._targetRect.left + size;
        tile._targetRect.bottom = tile._targetRect.top + size;

        tile._zoom = _zoom;
        tile._tileSize = size;

        // Distance of the tile centre from the grid origin, truncated to int; e.g. tile i=1, j=0,
        // size 256 has centre (384, 128), giving sqrt(163840) = 404.77, stored as 404.
        tile._distance = (int) Math.sqrt(Math.pow(tile._targetRect.centerX(), 2) + Math.pow(tile._targetRect.centerY(), 2));

        return tile;
    }

    /**
     * Applies the callback to every tile row by row; does nothing if the grid array is null.
     */
    public void processTiles(ProcessTile process) {
        if (_tilesGrid != null) {
            for (Tile[] tiles: _tilesGrid) {
                for (Tile tile: tiles) {
                    process.run(tile);
                }
            }
        }
    }

    public void render() {
        for (int j = 0; j < _tilesGrid.length; j++) {
            for (int i = 0; i < _tilesGrid[0].length; i++) {
                Tile tile = _tilesGrid[j][i];
                // Only unloaded tiles the page reports visible start rendering; any other tile
                // that still holds a generated bitmap is reset.
                if (!tile._isLoaded && _document.isVisible(tile)) {
                    tile.render();
                } else if (tile._genBmp != null) {
                    tile.reset();
                }
            }
        }
    }

    public void draw(Canvas canvas, boolean fastRenderer, float alpha) {
        for (int j = 0; j < _tilesGrid.length; j++) {
            for (int i = 0; i < _tilesGrid[0].length; i++) {
                Tile tile = _tilesGrid[j][i];
                if (_document.isVisible(tile)) {
                    // The fastRenderer flag and alpha are passed unchanged to each visible tile.
                    tile.draw(canvas, fastRenderer, alpha);
                }
            }
        }
    }

    public class GridIterator implements Iterator<Tile> {

        int j = 0, i = 0;

        @Override
        public boolean hasNext() {
            boolean result = false;

            // Moves to the start of the next row once the column index passes the row end, e.g. in
            // a 2x3 grid after i reaches 3 in row 0 the iterator continues at j=1, i=0.
            if (_tilesGrid.length > 0 && j < _tilesGrid.length && i >= _tilesGrid[j].length) {
                i = 0;
                j++;
            }

            if (j < _tilesGrid.length && i < _tilesGrid[j].length) {
                result = true;
            }

            return result;
        }

        @Override
        public Tile next() {
            Tile t = null;
            // When the grid is exhausted this returns null instead of throwing.
            if (hasNext()) {
                t = _tilesGrid[j][i++];
            }
            return t;
        }

        @Override
        public void remove() {

        }
    }

    @Override
    public Iterator<Tile> iterator() {
        return new GridIterator();
    }

    protected Point _pivot;
}
