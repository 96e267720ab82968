package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.utils.widgets.viewpager.GenPagerAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Pager adapter for the featured-item carousel. Each page is the cell built by GenPagerAdapter,
 * then given the listeners and default image.
 */
public class FeaturedItemsCarouselAdapter<T> extends GenPagerAdapter<T> {

    private Drawable _defaultImageDrawable;

    private FeaturedItemsCarouselVideoListener _listener;

    private CopyOnWriteArrayList<FeaturedItemsCarouselListener> _carouselListeners;

    /**
     * Constructor.
     *
     * @param context              current context
     * @param dataItems            items in list
     * @param classItem            class of item in list
     * @param defaultImageDrawable default drawable for the cover image
     */
    public FeaturedItemsCarouselAdapter(Context context, List<T> dataItems, Class<?> classItem, Drawable defaultImageDrawable) {
        super(context, dataItems, classItem);

        this._defaultImageDrawable = defaultImageDrawable;
    }

    /**
     * Set the video listener given to each cell.
     *
     * @param listener the listener to set
     */
    public void setVideoListener(FeaturedItemsCarouselVideoListener listener) {
        this._listener = listener;
    }

    /**
     * Replaces any earlier listeners instead of adding to them; the list is created on first use.
     * A null argument throws from addAll. Cells get listeners only in instantiateItem.
     */
    public void setCarouselListeners(List<FeaturedItemsCarouselListener> rootActionListener) {
        if(_carouselListeners == null) {
            _carouselListeners = new CopyOnWriteArrayList<FeaturedItemsCarouselListener>();
        }
        _carouselListeners.clear();
        _carouselListeners.addAll(rootActionListener);
        notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * @see com.ralvavan.utils.widgets.viewpager.GenPagerAdapter#instantiateItem(android.view.View, int)
     */
    @Override
    public Object instantiateItem(View collection, int position) {
        ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;

        // The item class passed to the constructor must build FeaturedItemsCarouselCellView pages,
        // otherwise this cast throws ClassCastException.
        FeaturedItemsCarouselCellView view = (FeaturedItemsCarouselCellView) super.instantiateItem(collection, position);
        view.setDefaultImageResource(_defaultImageDrawable);
        view.setLayoutParams(layoutParams);

        // Set listeners
        if (_carouselListeners != null) {
            // The cell copies the list into its own, so later changes here reach only cells
            // instantiated afterwards.
            view.setCarouselListener(_carouselListeners);
        }
        if (_listener != null) {
            view.setVideoListener(_listener);
        }

        return view;
    }

}
