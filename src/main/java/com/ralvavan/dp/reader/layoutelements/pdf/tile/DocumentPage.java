package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Point;

/**
 * A PDF page drawn in tiles: its place on screen, its grids of tiles per zoom and the PDF page they show.
 */
public interface DocumentPage {

    void performRefreshed();

    Point getLocationOnScreen();

    /**
     * @return the size on screen of a tile of the grid of zoomLevel, drawn at currentZoom
     */
    float getScaledTile(float currentZoom, float zoomLevel);

    TilesGrid getGrid(float zoomLevel);

    boolean isVisible(Tile tile);

    String getPdfPath();

    int getPdfPageIndex();
}
