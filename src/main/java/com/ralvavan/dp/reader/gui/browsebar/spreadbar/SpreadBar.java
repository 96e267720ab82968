/*
 * Builds a horizontal row with one item per article, each item a thumbnail over a caption. The row
 * is built lazily on the first attach to a window, when the bar's layout params give its height.
 * All data and navigation go through the browse-bar listener. isAtArticle records the current
 * article, highlights it and scrolls to it. A call made before the items exist is replayed once
 * they are built. Every touch on the strip also reports the current article through onSeekChanged.
 */
package com.ralvavan.dp.reader.gui.browsebar.spreadbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;

/**
 * A strip of the articles' first pages with their captions; a tap goes to the article, and the
 * current article is highlighted.
 */
@SuppressLint("ViewConstructor")
public class SpreadBar extends BrowseBar {

    /**
     * Given in dp and converted with the screen density before being taken off the bar's height.
     */
    private static final int CAPTION_HEIGHT = 18;

    private HorizontalScrollView _scrollView;
    private LinearLayout _items;
    /**
     * -1 means no article has been reported yet.
     */
    private int _currentArticle = -1;

    public SpreadBar(Context context, SpreadBarDescription description) {
        super(context);
        setBrowseBarDescription(description);
        setBackgroundColor(0xC0000000);
        _scrollView = new HorizontalScrollView(context);
        _items = new LinearLayout(context);
        _scrollView.addView(_items);
        _scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs for every touch event, not only taps. Returning false leaves scrolling to
                // the scroll view.
                _browseBarListener.onSeekChanged(_currentArticle);
                return false;
            }
        });
        addView(_scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Builds the items only once, so detaching and attaching again keeps the existing items.
        if (_items.getChildCount() == 0) {
            buildItems();
        }
    }

    private void buildItems() {
        // The layout params must be set before the bar is attached. With a height of 100 px and a
        // density of 2, thumbnails get 100 - 36 = 64 px. A height such as MATCH_PARENT (-1), or
        // one no larger than the caption, is raised to 1 by Math.max below.
        int height = getLayoutParams().height - (int) (CAPTION_HEIGHT * getResources().getDisplayMetrics().density);
        for (int i = 0; i < _browseBarListener.getNumberOfArticles(); i++) {
            final int article = i;
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(4, 2, 4, 2);
            ImageView thumbnail = new ImageView(getContext());
            Bitmap bitmap = _browseBarListener.getThumbnailBitmap(i, Math.max(1, height));
            // A missing bitmap still keeps the item, so child indices stay equal to article
            // indices.
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap);
            }
            item.addView(thumbnail, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Math.max(1, height)));
            TextView caption = new TextView(getContext());
            caption.setText(_browseBarListener.getFormatedPageIndex(i));
            caption.setTextColor(Color.WHITE);
            item.addView(caption);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _browseBarListener.goToArticle(article);
                }
            });
            _items.addView(item);
        }
        // Applies a highlight that isAtArticle recorded before the items existed.
        if (_currentArticle >= 0) {
            isAtArticle(_currentArticle);
        }
    }

    @Override
    public void isAtArticle(int article) {
        _currentArticle = article;
        for (int i = 0; i < _items.getChildCount(); i++) {
            // Only the matching child is highlighted, and an index outside the row leaves every
            // child transparent.
            _items.getChildAt(i).setBackgroundColor(i == article ? 0x80FFFFFF : Color.TRANSPARENT);
        }
        if (article < _items.getChildCount()) {
            final View item = _items.getChildAt(article);
            // Posted so the scroll runs after layout, when the item's left position is known.
            _scrollView.post(new Runnable() {
                @Override
                public void run() {
                    _scrollView.smoothScrollTo(item.getLeft(), 0);
                }
            });
        }
    }
}
