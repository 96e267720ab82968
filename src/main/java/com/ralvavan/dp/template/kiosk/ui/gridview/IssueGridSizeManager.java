/*
 * Process-wide singleton that works out the grid cell size and the title and price text sizes
 * once, from the device type and the cover orientation resource. The setters change these shared
 * values for every later reader, but views that read them earlier keep their old sizes.
 * ListIssueViewSwitcher uses the width for its grid columns, and IssueGridCellView uses the width
 * and height for its size and cover.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.postkolik.vdp.R;

public class IssueGridSizeManager {

    // Singleton instance
    private static IssueGridSizeManager sInstance;

    private Context _context;
    private int _itemWidth, _itemHeight;
    private boolean _isVerticalCover, _isHorizontalCover;
    private int _titleTextSize, _priceTextSize;

    public static IssueGridSizeManager getInstance(Context context) {

        // The first caller's context builds the instance; the context passed in later calls is
        // ignored.
        if (sInstance == null) {
            sInstance = new IssueGridSizeManager(context);
        }
        return sInstance;
    }

    private IssueGridSizeManager(Context context) {

        // Keeps the application context, so the long-lived singleton does not hold on to an
        // activity.
        _context = context.getApplicationContext();

        // Only "vertical", in any case, counts as a vertical cover; any other value makes covers
        // horizontal.
        _isVerticalCover = _context.getResources().getString(R.string.afdptek_public_cover_orientation)
                .equalsIgnoreCase("vertical");

        _isHorizontalCover = !_isVerticalCover;

        // Tablets get 296 by 396 dp cells and other devices 220 by 300 dp. Vertical covers add
        // height: 396 + 60 = 456 dp on a tablet, 300 + 40 = 340 dp elsewhere.
        if (DeviceUtils.DeviceType.TABLET == DeviceUtils.getDeviceType(_context)) {

            _itemWidth = Pixels.convertDipsToPixels(_context, 296);
            _itemHeight = Pixels.convertDipsToPixels(_context, 396);
            if (_isVerticalCover)
                _itemHeight += Pixels.convertDipsToPixels(_context, 60);
            // Text sizes are stored as plain numbers with no unit attached; the code that reads
            // them decides the unit.
            _titleTextSize = 22;
            _priceTextSize = 18;

        } else {

            _itemWidth = Pixels.convertDipsToPixels(_context, 220);
            _itemHeight = Pixels.convertDipsToPixels(_context, 300);
            if (_isVerticalCover)
                _itemHeight += Pixels.convertDipsToPixels(_context, 40);
            _titleTextSize = 16;
            _priceTextSize = 14;

        }

    }

    /**
     * @return the _itemWidth
     */
    public int getItemWidth() {
        return _itemWidth;
    }

    /**
     * @param _itemWidth the _itemWidth to set
     */
    public void setItemWidth(int _itemWidth) {
        // Changes the width every later caller reads; a grid already built keeps its column width,
        // and only cells laid out afterwards use the new value.
        this._itemWidth = _itemWidth;
    }

    /**
     * @return the _itemHeight
     */
    public int getItemHeight() {
        return _itemHeight;
    }

    /**
     * @param _itemHeight the _itemHeight to set
     */
    public void setItemHeight(int _itemHeight) {
        this._itemHeight = _itemHeight;
    }

    /**
     * @return the _isHorizontalCover
     */
    public boolean isHorizontalCover() {
        return _isHorizontalCover;
    }

    /**
     * @param _isHorizontalCover the _isHorizontalCover to set
     */
    public void setHorizontalCover(boolean _isHorizontalCover) {
        this._isHorizontalCover = _isHorizontalCover;
    }

    /**
     * @return the _titleTextSize
     */
    public int getTitleTextSize() {
        return _titleTextSize;
    }

    /**
     * @param _titleTextSize the _titleTextSize to set
     */
    public void setTitleTextSize(int _titleTextSize) {
        this._titleTextSize = _titleTextSize;
    }

    /**
     * @return the _priceTextSize
     */
    public int getPriceTextSize() {
        return _priceTextSize;
    }

    /**
     * @param _priceTextSize the _priceTextSize to set
     */
    public void setPriceTextSize(int _priceTextSize) {
        this._priceTextSize = _priceTextSize;
    }

}
