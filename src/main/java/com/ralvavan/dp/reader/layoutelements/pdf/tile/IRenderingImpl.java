package com.ralvavan.dp.reader.layoutelements.pdf.tile;

/**
 * Renders the tiles of a document page that the screen shows.
 */
public interface IRenderingImpl {

    void cancelRendering();

    void render(DocumentPage document, float currentZoom, float zoomLevel);

    void freeMemory();

    int getTileSize();
}
