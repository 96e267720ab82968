package com.ralvavan.dp.reader.model.gui;

import com.ralvavan.dp.reader.model.AVEDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu bar: its items, its colour, its height in dips and its type (2: the bar is
 * drawn over the pages' scroll bars).
 */
public class MenuBarDescription {

    /**
     * The height of the last menu bar described, in dips.
     */
    public static int sMenuBarHeight = 48;

    private List<MenuBarItemDescription> _items = new ArrayList<MenuBarItemDescription>();
    private int _color;
    private boolean _translucent;
    private int _height;
    private int _barType;

    public MenuBarDescription(int color, boolean translucent, int height, int barType) {
        _color = color;
        _translucent = translucent;
        _height = height;
        _barType = barType;
        sMenuBarHeight = height;
    }

    /**
     * The bar of a document that describes none: back, previous and next article, grid of pages,
     * and the table of contents when the document has one.
     */
    public static MenuBarDescription getDefaultPDFMenubar(AVEDocument document) {
        MenuBarDescription menuBar = new MenuBarDescription(0xFF222222, true, 48, 0);
        for (int type : new int[] { 1, -1, -2, -10, 20 }) {
            if (type != 20 || document.getTocContent() != null) {
                menuBar._items.add(new MenuBarItemDescription(type, null, 0xFFFFFFFF, null));
            }
        }
        return menuBar;
    }

    public List<MenuBarItemDescription> getItems() {
        return _items;
    }

    public int getColor() {
        return _color;
    }

    public boolean isTranslucent() {
        return _translucent;
    }

    public int getHeight() {
        return _height;
    }

    public int getBarType() {
        return _barType;
    }
}
