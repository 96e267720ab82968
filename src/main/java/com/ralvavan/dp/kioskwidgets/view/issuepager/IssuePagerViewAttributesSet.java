/*
 * Holds how the issue pager shows its issues: a colour and a visibility flag each for name, title
 * and date, a placeholder cover and a page indicator drawable, all set one by one after
 * construction.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * How the pager's cells show an issue, read from the issue_pager attributes.
 */
public class IssuePagerViewAttributesSet {

    /**
     * Texts are black until a colour is set.
     */
    private int _nameColor = Color.BLACK;
    private int _titleColor = Color.BLACK;
    private int _dateColor = Color.BLACK;

    /**
     * Each text stays hidden until its flag is set, since a boolean field starts false.
     */
    private boolean _isNameVisible;
    private boolean _isTitleVisible;
    private boolean _isDateVisible;

    /**
     * Both drawables are null until set.
     */
    private Drawable _defaultCoverDrawable;
    private Drawable _pagerIndicatorDrawable;

    /**
     * The context is not kept; every value starts at its default.
     */
    public IssuePagerViewAttributesSet(Context context) {
    }

    public int getNameColor() {
        return _nameColor;
    }

    public void setNameColor(int nameColor) {
        _nameColor = nameColor;
    }

    public int getTitleColor() {
        return _titleColor;
    }

    public void setTitleColor(int titleColor) {
        _titleColor = titleColor;
    }

    public int getDateColor() {
        return _dateColor;
    }

    public void setDateColor(int dateColor) {
        _dateColor = dateColor;
    }

    /**
     * Read by IssuePagerCellView for each column; a hidden text is still added to the column, but
     * as GONE.
     */
    public boolean isNameVisible() {
        return _isNameVisible;
    }

    public void setIsNameVisible(boolean isNameVisible) {
        _isNameVisible = isNameVisible;
    }

    public boolean isTitleVisible() {
        return _isTitleVisible;
    }

    public void setIsTitleVisible(boolean isTitleVisible) {
        _isTitleVisible = isTitleVisible;
    }

    public boolean isDateVisible() {
        return _isDateVisible;
    }

    public void setIsDateVisible(boolean isDateVisible) {
        _isDateVisible = isDateVisible;
    }

    /**
     * Shown by each column's cover while its image is not there.
     */
    public Drawable getDefaultCoverDrawable() {
        return _defaultCoverDrawable;
    }

    public void setDefaultCoverDrawable(Drawable defaultCoverDrawable) {
        _defaultCoverDrawable = defaultCoverDrawable;
    }

    public Drawable getPagerIndicatorDrawable() {
        return _pagerIndicatorDrawable;
    }

    public void setPagerIndicatorDrawable(Drawable pagerIndicatorDrawable) {
        _pagerIndicatorDrawable = pagerIndicatorDrawable;
    }
}
