package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.content.Context;

/**
 * The cell of the page grid on a tablet, where the grid's cells are wider.
 */
public class MatricePageGridItemForTablet extends MatricePageGridItem {

    public MatricePageGridItemForTablet(Context context) {
        super(context);
    }
}
