/*
 * Shows the articles' pages as vertical stacks, one ScrollView column per article, laid side by
 * side in this horizontal scroll view. setStackBarDescription rebuilds every stack and decides
 * between all pages and first pages only. That choice then sets the height expand gives the bar:
 * full screen or a single thumbnail row. setPosition relies on the column-then-stack structure
 * built there. It highlights one thumbnail and scrolls to its column. Collapsing sets the height
 * to 0.
 */
package com.ralvavan.dp.reader.gui.browsebar.stackbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.utils.Pixels;

import java.util.List;

/**
 * The stacks of the articles' pages, one column per article, opened under the menu bar: with all
 * pages it takes the whole screen, with the first pages only a strip. A tap on a page tells the
 * listener.
 */
public class StackBar extends HorizontalScrollView {

    public interface OnClickStackBarListener {
        void onPagedItemClick(View view, int indexArticle, int indexPage);
    }

    /**
     * Given in dp. It sets both the thumbnail height and the strip's height.
     */
    private static final int THUMBNAIL_HEIGHT = 120;

    private OnClickStackBarListener _listener;
    private LinearLayout _stacks;
    /**
     * The bar starts collapsed until expand is called.
     */
    private boolean _collapsed = true;
    private boolean _onlyFirstPage;

    public StackBar(Context context) {
        super(context);
        setBackgroundColor(0xE0000000);
        _stacks = new LinearLayout(context);
        addView(_stacks);
    }

    public void setOnClickStackBarListener(OnClickStackBarListener listener) {
        _listener = listener;
    }

    public void setStackBarDescription(LayoutDescription layoutDescription, List<Article> articles, boolean onlyFirstPage) {
        _onlyFirstPage = onlyFirstPage;
        // Every call drops the old stacks and builds new ones from scratch.
        _stacks.removeAllViews();
        int height = Pixels.convertDipsToPixels(getContext(), THUMBNAIL_HEIGHT);
        for (int a = 0; a < articles.size(); a++) {
            LinearLayout stack = new LinearLayout(getContext());
            stack.setOrientation(LinearLayout.VERTICAL);
            List<Page> pages = articles.get(a).getLayout(layoutDescription).getPages();
            // With onlyFirstPage the loop runs at most once, and an article with no pages gets an
            // empty column.
            for (int p = 0; p < (onlyFirstPage ? Math.min(1, pages.size()) : pages.size()); p++) {
                final int article = a;
                final int page = p;
                ImageView thumbnail = new ImageView(getContext());
                thumbnail.setPadding(4, 4, 4, 4);
                // Passes the thumbnail path, split by SpreadHelper, to concatBitmaps with a height
                // constraint of the thumbnail height. A null result leaves the image empty but
                // keeps its slot and click.
                Bitmap bitmap = SpreadHelper.concatBitmaps(SpreadHelper.splitString(pages.get(p).getThumbnailFilePath()),
                        new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, height, true));
                if (bitmap != null) {
                    thumbnail.setImageBitmap(bitmap);
                }
                thumbnail.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_listener != null) {
                            _listener.onPagedItemClick(v, article, page);
                        }
                    }
                });
                stack.addView(thumbnail, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
            }
            // Wraps each stack in its own vertical ScrollView, so a long article scrolls inside
            // its column.
            ScrollView column = new ScrollView(getContext());
            column.addView(stack);
            _stacks.addView(column, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Highlights the page shown and scrolls to its article.
     */
    public void setPosition(int articleIndex, int pageIndex) {
        for (int a = 0; a < _stacks.getChildCount(); a++) {
            // Depends on the structure built by setStackBarDescription: each column is a
            // ScrollView whose only child is the stack.
            ViewGroup stack = (ViewGroup) ((ViewGroup) _stacks.getChildAt(a)).getChildAt(0);
            for (int p = 0; p < stack.getChildCount(); p++) {
                // At most one thumbnail is white, and indices out of range leave them all
                // transparent.
                stack.getChildAt(p).setBackgroundColor(a == articleIndex && p == pageIndex ? Color.WHITE : Color.TRANSPARENT);
            }
        }
        if (articleIndex < _stacks.getChildCount()) {
            final View column = _stacks.getChildAt(articleIndex);
            // Posted so the scroll uses the column's position after layout.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(column.getLeft(), 0);
                }
            });
        }
    }

    /**
     * The bar must have margin layout params when this is called, because of the cast.
     */
    public void setTopMargin(int topMargin) {
        ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin = topMargin;
        requestLayout();
    }

    public void expand() {
        _collapsed = false;
        // Because _collapsed was just cleared, the choice depends only on _onlyFirstPage. The
        // strip is one thumbnail plus 8 px for its 4 px top and bottom padding: at a density of 2
        // that is 240 + 8 = 248 px.
        getLayoutParams().height = isFullScreenExpanded() ? ViewGroup.LayoutParams.MATCH_PARENT
                : Pixels.convertDipsToPixels(getContext(), THUMBNAIL_HEIGHT) + 8;
        requestLayout();
    }

    public void collapse() {
        _collapsed = true;
        // A height of 0 hides the bar while it stays in the layout.
        getLayoutParams().height = 0;
        requestLayout();
    }

    public boolean isCollapsed() {
        return _collapsed;
    }

    public boolean isFullScreenExpanded() {
        return !_collapsed && !_onlyFirstPage;
    }
}
