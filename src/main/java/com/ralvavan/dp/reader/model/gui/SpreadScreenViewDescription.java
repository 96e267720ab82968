/*
 * Holds the colours the parser reads from a spreadbar element, built only when that element has
 * itemTextColor; a spreadbar without it gets a null description instead. The background starts
 * null and changes only through its setter.
 */
package com.ralvavan.dp.reader.model.gui;

import android.graphics.drawable.Drawable;

/**
 * The grid of all pages: its background and the colours of its items (-1 for no stroke colour).
 */
public class SpreadScreenViewDescription {

    private Drawable _background;
    private int _itemStrokeColor;
    private int _itemTextColor;
    private int _itemTextStrokeColor;

    public SpreadScreenViewDescription() {
        // These match the parser's defaults for absent attributes: no stroke colour, white text
        // and black text stroke.
        this(-1, 0xFFFFFFFF, 0xFF000000);
    }

    public SpreadScreenViewDescription(int itemStrokeColor, int itemTextColor, int itemTextStrokeColor) {
        _itemStrokeColor = itemStrokeColor;
        _itemTextColor = itemTextColor;
        _itemTextStrokeColor = itemTextStrokeColor;
    }

    public Drawable getBackground() {
        return _background;
    }

    public void setBackground(Drawable background) {
        _background = background;
    }

    public int getItemStrokeColor() {
        return _itemStrokeColor;
    }

    public int getItemTextColor() {
        return _itemTextColor;
    }

    public int getItemTextStrokeColor() {
        return _itemTextStrokeColor;
    }
}
