/*
 * Shows a frame that pages sideways through its own pages, each a SubLayoutPagerPage built in
 * onPreload from the description's pages and handed to a horizontal, snapping DirectionalPager.
 * The lifecycle steps are forwarded to every page. When the shown page is vertical, a drag that
 * moves more vertically than horizontally is taken from the pager and pans that page's layout
 * container, while sideways drags stay with the pager to change page. _last holds the previous
 * touch point between the intercept and the touch handler.
 */
package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralvavan.dp.reader.engine.navigation.SubLayoutPagerPage;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.utils.widgets.directionalpager.DirectionalPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame of a page that pages through its own pages, side by side; the pages of a vertical one scroll
 * in the frame under vertical drags.
 */
public class LESubLayout extends LayoutElement<LESubLayoutDescription> {

    /**
     * Built once; its order matches the description's pages and the pager's positions.
     */
    private final List<SubLayoutPagerPage> _pages = new ArrayList<SubLayoutPagerPage>();
    private DirectionalPager _pager;
    /**
     * Set at the touch down and after each vertical pan.
     */
    private final PointF _last = new PointF();

    public LESubLayout(Context context) {
        super(context);
    }

    public List<SubLayoutPagerPage> getPages() {
        return _pages;
    }

    /**
     * Takes the vertical drags over a vertical sub-layout from its pager, which keeps the others.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The down point is the base for judging the drag's direction.
            _last.set(event.getX(), event.getY());
        }
        // Down at (100, 100) and move at (105, 120): dy 20 beats dx 5, so a vertical page takes
        // the drag; on a horizontal page the pager keeps it.
        return _pager != null && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && _layoutElementDescription.getPages().get(_pager.getSelectedItemPosition()).isVertical()
                && Math.abs(event.getY() - _last.y) > Math.abs(event.getX() - _last.x);
    }

    /**
     * Scrolls the shown page by the drag, with its scroll bars.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Only the page shown by the pager scrolls.
            SubLayoutPagerPage page = _pages.get(_pager.getSelectedItemPosition());
            // Pans by the vertical step since the previous point; the horizontal part is ignored.
            page.getLayoutContainer().pan(0, event.getY() - _last.y);
            // Scroll bars follow the container's new bounds.
            page.updateScrollBars(page.getLayoutContainer().getBounds());
            // Stored so each move pans only by its own step.
            _last.set(event.getX(), event.getY());
        }
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }

    @Override
    public void onPreload() {
        // The pages and pager are built only once; later preloads only preload the pages again.
        if (_pager == null) {
            for (LESubLayoutPageDescription page : _layoutElementDescription.getPages()) {
                SubLayoutPagerPage pagerPage = new SubLayoutPagerPage(getContext());
                pagerPage.updateModel(page);
                _pages.add(pagerPage);
            }
            _pager = new DirectionalPager(getContext());
            // Pages sit side by side and snap to whole pages.
            _pager.setOrientation(DirectionalPager.Orientation.HORIZONTAL, false);
            _pager.enableSnap(true);
            _pager.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return _pages.size();
                }

                @Override
                public Object getItem(int position) {
                    return _pages.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Always returns the page built for that position; convertView is ignored, so
                    // pages are never recycled.
                    return _pages.get(position);
                }
            });
            addView(_pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        for (SubLayoutPagerPage page : _pages) {
            // Every page is preloaded, not just the one shown.
            page.preload(null);
        }
    }

    @Override
    public void onLoad() {
        for (SubLayoutPagerPage page : _pages) {
            page.load();
        }
    }

    @Override
    public void onStart() {
        for (SubLayoutPagerPage page : _pages) {
            page.start();
        }
    }

    @Override
    public void onPause() {
        for (SubLayoutPagerPage page : _pages) {
            page.getLayoutContainer().pause();
        }
    }

    @Override
    public void onUnload() {
        for (SubLayoutPagerPage page : _pages) {
            page.unload(null);
        }
    }

    @Override
    public void onDestroy() {
        for (SubLayoutPagerPage page : _pages) {
            page.getLayoutContainer().destroy();
        }
    }
}
