package com.ralvavan.dp.reader.layoutelements.pdf.tile;

/**
 * Work done on each tile of a grid.
 */
public interface ProcessTile {

    void run(Tile tile);
}
