/*
 * Plays a short scrolling animation over page thumbnails, from a start position of a document to
 * an end position. The constructor builds two Positions, notes whether the move goes backwards,
 * and hands both to ThumbsAdapter. The adapter's PageIterator walks forward between them and skips
 * the middle of long runs to build the list of Items. On the first layout the frame scrolls across
 * every item and reports start and end through the animation listener. Each item is drawn by an
 * AsyncThumbnail, or by an AsyncConcatSpreadThumbnail holding one AsyncThumbnail per sub-page when
 * spread thumbnails are in use.
 */
package com.ralvavan.dp.reader.widget.pager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.directionalpager.DirectionalPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Animates several pages from a start page to an end page.
 */
@SuppressLint("ViewConstructor")
public class PagerAnimationFrame extends DirectionalPager {
    /**
     * When start and end lie more than this many pages or articles apart, PageIterator keeps half
     * this many steps after the start and the last half plus the end. For example, pages 0 to 10
     * give 0, 1, 8, 9, 10.
     */
    public static int MAX_ANIMATED_PAGES = 4;
    /**
     * The scroll lasts this many milliseconds times the item count, so five items take 800 ms.
     */
    public static int ANIM_TIME_PER_PAGE = 160;

    AVEDocument _doc;
    Animation.AnimationListener _animationListener;
    /**
     * Set on the first layout so that later layout passes do not schedule the animation again.
     */
    boolean _animationStarted = false;
    /** Whether the end position comes before the start position. */
    boolean _reversed = false;
    /** Spread sub-page index of the start position */
    int _startingSpread;

    @SuppressLint ("NewApi")
    public PagerAnimationFrame(Context context, AVEDocument doc, int startArt, int startPage, int startSpread, int endArt,
            int endPage, int endSpread) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // A move within one article scrolls vertically through its pages, and a move across
        // articles scrolls horizontally. This matches PageIterator.isVertical.
        setOrientation(startArt == endArt ? Orientation.VERTICAL : Orientation.HORIZONTAL, false);
        setCellSpacing(4);
        _scroller = new OverScroller(context, new AccelerateDecelerateInterpolator()); // ease in and out

        _startingSpread = startSpread;
        _doc = doc;

        Page dstPage = doc.getPage(context, endArt, endPage);
        // When moving back to an earlier article into a Spread without a given sub-page (endSpread
        // of -1), the end becomes that spread's last sub-page. In every other case it is sub-page
        // 0.
        int lastPage =
                (endArt < startArt && dstPage instanceof Spread) ? ((Spread) dstPage).getPages().size() - 1
                        : 0;

        Position start = new Position(startArt, startPage, startSpread);
        Position end = new Position(endArt, endPage, endSpread != -1 ? endSpread : lastPage);

        // Recorded because the adapter always lists items from the earlier position to the later
        // one, whichever way the move goes.
        if (start.compareTo(end) > 0) {
            _reversed = true;
        }

        setAdapter(new ThumbsAdapter(start, end));
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        _animationListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so the pager cannot be dragged while it animates.
        return true;
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (_animationStarted == false) {
            if (_reversed) {
                // Items run in ascending order, so a backward move starts on the last item and
                // scrolls toward item 0.
                setSelection(getAdapter().getCount() - 1);
            }
            // Runs 50 ms after the first layout. setAnimationListener must have been called by
            // then, because the listener is used here without a null check.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The black background shows behind the cell spacing during the scroll. It is
                    // reset to 0 (transparent) in the completion callback, just before
                    // onAnimationEnd.
                    setBackgroundColor(0xff000000);
                    _animationListener.onAnimationStart(null);
                    // The target is item 0 for a reversed move and the last item otherwise. The
                    // duration scales with the item count.
                    smoothScrollToWithCallback((_reversed ? 0 : PagerAnimationFrame.this.getAdapter().getCount() - 1)
                            , PagerAnimationFrame.this.getAdapter().getCount() * PagerAnimationFrame.ANIM_TIME_PER_PAGE,
                            new Runnable() {

                                @Override
                                public void run() {
                                    setBackgroundColor(0);
                                    _animationListener.onAnimationEnd(null);
                                }
                            }
                    );
                }
            }, 50);
            _animationStarted = true;
        }
    }

    /**
     * Uses the preview path when the thumbnail path is null or empty. The result may still be null
     * or empty, so callers check it.
     */
    private static String getPageThumbPath(Page pageModel) {
        String thumb = pageModel.getThumbnailFilePath();
        if (StringUtils.isNullOrEmpty(thumb)) {
            thumb = pageModel.getPreviewFilePath();
        }
        return thumb;
    }

    /**
     * Implemented by both view types the adapter creates, so a recycled view can be rebound to a
     * different Item.
     */
    interface Reusable {

        void reuse(Item item);
    }

    private class ThumbsAdapter extends BaseAdapter {

        List<Item> _pages = new ArrayList<>();
        /**
         * Decides the view type for every item of this adapter. It is fixed once the constructor
         * ends, so recycled views always match the type getView would create.
         */
        boolean _useSpreadThumbs;

        public ThumbsAdapter(Position start, Position end) {
            boolean portrait = DeviceUtils.isInPortrait(getContext());
            // A ";" in a thumbnail path marks a spread that has one thumbnail per page. Spread
            // views are used only in landscape, where items are whole pages. An item page with no
            // sub-pages is then shown by AsyncConcatSpreadThumbnail as a single page.
            String startThumb = getPageThumbPath(start.getItem(false)._page);
            String endThumb = getPageThumbPath(end.getItem(false)._page);
            _useSpreadThumbs = !portrait && ((startThumb != null && startThumb.contains(";"))
                    || (endThumb != null && endThumb.contains(";")));
            // The portrait flag is passed as iterateSpreads. In portrait each spread sub-page
            // becomes its own item, and in landscape each item is a whole page.
            PageIterator it = new PageIterator(start, end, portrait);

            while (it.hasNext()) {
                Item item = it.next();
                _pages.add(item);
                String thumbPath = getPageThumbPath(item._page);

                // A single path containing ";" anywhere in the range switches every item to spread
                // views.
                _useSpreadThumbs = _useSpreadThumbs
                        || (thumbPath != null && thumbPath.contains(";"));
            }
        }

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
            // Item does not override hashCode, so the id is each Item object's identity hash.
            return _pages.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = (Item) getItem(position);
            if (convertView == null) {
                if (_useSpreadThumbs) {
                    convertView = new AsyncConcatSpreadThumbnail(getContext());
                } else {
                    convertView = new AsyncThumbnail(getContext());
                }
            }
            ((Reusable) convertView).reuse(item);
            return convertView;
        }
    }

    /**
     * A page to show. _parent is the spread it was taken from as a sub-page, or null when the page
     * was taken whole.
     */
    static class Item {
        Page _page;
        Spread _parent;

        public Item(Page page, Spread spread) {
            super();
            _page = page;
            _parent = spread;
        }
    }

    /**
     * Yields Items from the earlier position to the later one, both included. It advances its own
     * copy _curPos and leaves the given positions untouched.
     */
    protected class PageIterator implements Iterator<Item> {

        Position _start, _end;
        boolean _iterateSpreads;
        Position _curPos;

        public PageIterator(Position start, Position end, boolean iterateSpreads) {
            // Stores the pair in ascending order. Equal positions take the else branch, which
            // gives the same result.
            if (start.compareTo(end) < 0) {
                _start = start;
                _end = end;
            } else {
                _end = start;
                _start = end;
            }
            _iterateSpreads = iterateSpreads;

            // Cloned because next() changes _curPos, while the skip arithmetic reads _start.
            _curPos = _start.clone();
        }

        private boolean isVertical() {
            return _start._article == _end._article;
        }

        @Override
        public Item next() {
            // Returns the item at the current position and only then advances. It does not check
            // hasNext first.
            Item current = _curPos.getItem(_iterateSpreads);
            if (isVertical()) {
                _curPos._page++;
                // Skip within an article: with start 0 and end 10, the position reaches 2 and
                // jumps to 10 - 2 = 8.
                if (Math.abs(_end._page - _start._page) > MAX_ANIMATED_PAGES) {
                    if (Math.abs(_curPos._page - _start._page) == MAX_ANIMATED_PAGES / 2) {
                        _curPos._page = _end._page - MAX_ANIMATED_PAGES / 2;
                    }
                }
                // Pages passed through show their first sub-page. The end page keeps the
                // requested one.
                _curPos._spread = _curPos._page == _end._page ? _end._spread : 0;
            } else {
                // In landscape, or when the current item is not a sub-page, each step goes to the
                // next article. Otherwise the iterator walks sub-pages first, so a 3-page spread
                // yields sub-pages 0, 1, 2, then moves to the next article at sub-page 0.
                if (!_iterateSpreads || current._parent == null) {
                    _curPos._article++;
                } else {
                    _curPos._spread++;
                    if (_curPos._spread >= current._parent.getPages().size()){
                        _curPos._article++;
                        _curPos._spread = 0;
                    }
                }

                // Same skip across articles: from article 2 to article 9 the items are 2, 3, 7, 8,
                // 9.
                if (Math.abs(_end._article - _start._article) > MAX_ANIMATED_PAGES) {
                    if (Math.abs(_curPos._article - _start._article) == MAX_ANIMATED_PAGES / 2) {
                        _curPos._article = _end._article - MAX_ANIMATED_PAGES / 2;
                    }
                }

                // Articles passed through show their page 0, and the end article shows the
                // requested end page.
                if (_curPos._article == _end._article) {
                    _curPos._page = _end._page;
                } else {
                    _curPos._page = 0;
                }
            }

            return current;
        }

        @Override
        public boolean hasNext() {
            // A vertical walk stops after the end page. A horizontal walk over sub-pages stops
            // after the end sub-page once it reaches the end article, and any other walk stops
            // after the end article.
            if (isVertical()) {
                return _curPos._page <= _end._page;
            } else if (_iterateSpreads && _curPos._article == _end._article) {
                return _curPos._spread <= _end._spread;
            } else {
                return _curPos._article <= _end._article;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("You can't delete page from the model with this iterator..");
        }

    }

    /**
     *
     * Positions a page into the document
     */
    protected class Position implements Comparable<Position> {

        int _article = 0;
        int _page = 0;
        int _spread;

        public Position(int article, int page, int spread) {
            super();
            _article = article;
            _page = page;
            _spread = spread;
        }

        @Override
        public int compareTo(Position another) {
            // Only the sign of the result is used. It orders by article, then page, then sub-page
            // while page and sub-page differences stay below 1000. For example, (1, 2, 0) against
            // (1, 0, 3) gives 2000 - 3 = 1997, which is positive.
            int weightArticle = _article - another._article;
            int weightPage = _page - another._page;
            int weightSpread = _spread - another._spread;
            return weightArticle * 1000000 + weightPage * 1000 + weightSpread;
        }

        /**
         * When a sub-page is requested and the page is a Spread, _spread must be a valid index
         * into its pages. Otherwise the whole page is returned with a null parent.
         */
        public Item getItem(boolean spreadSubpage) {
            Page page =
                    _doc.getPage(getContext(), _article, _page);
            return (spreadSubpage && page instanceof Spread ? new Item(((Spread) page).getPages().get(_spread), (Spread) page)
                        : new Item(page, null));
        }

        /**
         * True when the page at this position is a Spread.
         */
        public boolean isSpread(){
            return  (_doc.getPage(getContext(), _article, _page) instanceof Spread);
        }

        @Override
        public Position clone() {
            return new Position(_article, _page, _spread);
        }

        @Override
        public String toString() {
            return "Position[" + _article + ", " + _page + ", " + _spread + "]";
        }
    }

    protected static class AsyncThumbnail extends ImageView implements BitmapWrapper.BitmapWrapperListener, Reusable {

        /**
         * Set by reuse before the load starts, so computeFitMatrix can read it when the bitmap
         * arrives.
         */
        Item _boundItem;
        /**
         * Reused by every onDraw to read the nine matrix values instead of allocating a new array.
         */
        float[] _tmpMatrixBuf = new float[9];
        BitmapWrapper _bitmapWrapper;

        /**
         * When non-null, replaces the fit derived from the page's alignment position.
         */
        Matrix.ScaleToFit _forceFit;

        public AsyncThumbnail(Context context) {
            this(context, null);
        }

        public AsyncThumbnail(Context context, Matrix.ScaleToFit forcedFit) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setScaleType(ScaleType.MATRIX);
            _bitmapWrapper = new BitmapWrapper(context, this);
            _bitmapWrapper.enableSpeed();
            _forceFit = forcedFit;
        }

        public void reuse(Item item) {
            _boundItem = item;
            String path = getPageThumbPath(item._page);
            // A sub-page uses its spread's combined thumbnail when that path exists and contains
            // no ";". computeFitMatrix then crops this page's slice out of it. In every other case
            // the page's own thumbnail is used.
            if (item._parent != null) {
                String parentPath = getPageThumbPath(item._parent);
                if (StringUtils.isNullOrEmpty(parentPath) || parentPath.contains(";")) {
                    path = getPageThumbPath(item._page);
                } else
                    path = parentPath;
            } else
                path = getPageThumbPath(item._page);

            if (!StringUtils.isNullOrEmpty(path)) {
                _bitmapWrapper.reuse(path);
            } else {
                // Falls back to the default cover drawable when no path is available.
                _bitmapWrapper.reuse(R.drawable.afdpreader_default_cover);
            }
            _bitmapWrapper.load();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        };

        /** Uses the forced fit if any, otherwise computes the ScaleToFit mode from the page alignment position */
        private Matrix.ScaleToFit getScaleToFitMode(int alignmentPosition) {
            if (_forceFit != null) {
                return _forceFit;
            }
            // Alignment positions 0, 3 and 6 map to START, positions 2, 5 and 8 map to END, and
            // every other value maps to CENTER.
            switch (alignmentPosition) {
                case 0:
                case 3:
                case 6:
                    return Matrix.ScaleToFit.START;
                case 2:
                case 5:
                case 8:
                    return Matrix.ScaleToFit.END;
                default:
                    return Matrix.ScaleToFit.CENTER;
            }
        }

        private Matrix computeFitMatrix() {
            Page pageModel = _boundItem._page;
            Spread parentModel = _boundItem._parent;
            Bitmap thumbnail = _bitmapWrapper.get();
            Matrix pageMatrix;
            // Without a page model or a loaded bitmap, the identity matrix is returned.
            if (pageModel != null && thumbnail != null) {
                Matrix layoutMatrix = new Matrix();
                pageMatrix = new Matrix(); // identity

                LayoutDescription ld = pageModel.getBestLayout(getContext());
                int contentMode = pageModel.getPageContentMode();
                int position = pageModel.getAlignmentPosition();

                int thumbWidth = thumbnail.getWidth();
                int thumbLeft = 0;

                /** The spread thumbnail holds all its pages side by side: keep only this page's part */
                if (parentModel != null && !StringUtils.isNullOrEmpty(getPageThumbPath(parentModel))
                        && !getPageThumbPath(parentModel).contains(";")) {
                    // The slice is the bitmap width divided equally among the sub-pages. A 1200 px
                    // thumbnail of a 2-page spread gives page index 1 the range 600 to 1200.
                    int spreadIndex = parentModel.getIndexForPage(pageModel);
                    thumbWidth = thumbnail.getWidth() / parentModel.getPages().size();
                    thumbLeft = thumbWidth * spreadIndex;
                }

                RectF thumbRect = new RectF(thumbLeft, 0, thumbLeft + thumbWidth, thumbnail.getHeight());
                RectF availableRect = new RectF(0, 0, getWidth(), getHeight());
                RectF pageRect = new RectF(0, 0, (int) pageModel.getSize().width, (int) pageModel.getSize().height);
                RectF layoutRect = new RectF(0, 0, (int) ld.getSize().width, (int) ld.getSize().height);

                RectF target;
                // The thumbnail maps onto the view area when content mode is -1 and the layout has
                // no area. It maps onto the layout size for content mode 2 and onto the page size
                // otherwise.
                if (contentMode == -1 && layoutRect.width() * layoutRect.height() == 0) {
                    // if there is no layout, consider the size of the image to layout
                    target = availableRect;
                } else if (contentMode == 2) {
                    target = layoutRect;
                } else {
                    target = pageRect;
                }

                // layoutMatrix centers the layout rectangle in the view. pageMatrix maps the
                // thumbnail onto the target, and postConcat applies the layout mapping after it,
                // so the bitmap goes from thumbnail coordinates to layout coordinates to view
                // coordinates.
                layoutMatrix.setRectToRect(layoutRect, availableRect, Matrix.ScaleToFit.CENTER);
                pageMatrix.setRectToRect(thumbRect, target, getScaleToFitMode(position));// page content
                pageMatrix.postConcat(layoutMatrix);
            } else {
                pageMatrix = new Matrix();
            }

            return pageMatrix;
        }

        @Override
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
            setImageBitmap(result);
            setImageMatrix(computeFitMatrix());
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable t) {
            setImageResource(android.R.color.transparent);
        }

        protected void onDraw(Canvas canvas) {
            // Entries 2 and 5 of Android's matrix value array are the x and y translations.
            getImageMatrix().getValues(_tmpMatrixBuf);

            // Clip by the image translation, unless the image is aligned to the end
            if (_forceFit != Matrix.ScaleToFit.END) {
                // Cuts the right and bottom edges by the same amount as the image's left and top
                // offset. With a width of 500 and an x translation of 40, drawing is clipped to 0
                // to 460.
                canvas.clipRect(0, 0, getWidth() - _tmpMatrixBuf[2], getHeight() - _tmpMatrixBuf[5]);
            }
            super.onDraw(canvas);
        };

    }
    /**
     * Displays the pages of a spread side by side
     */
    protected static class AsyncConcatSpreadThumbnail extends LinearLayout implements Reusable {

        public AsyncConcatSpreadThumbnail(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
        }

        /**
         * A plain page, or a spread with no sub-pages, is shown as one child.
         */
        public void reuse(Item item) {
            List<Page> pages = item._page instanceof Spread && !((Spread) item._page).getPages().isEmpty()
                    ? ((Spread) item._page).getPages() : Collections.singletonList(item._page);

            // Children are added but never removed. A new child's fit is fixed when it is created:
            // END for the first and START for the others when several pages exist, so the halves
            // meet in the middle, or CENTER for a single page.
            for (int i = getChildCount(); i < pages.size(); ++i) {
                Matrix.ScaleToFit fit = pages.size() > 1 ? ((i == 0) ? Matrix.ScaleToFit.END
                        : Matrix.ScaleToFit.START) : Matrix.ScaleToFit.CENTER;
                AsyncThumbnail thumbView = new AsyncThumbnail(getContext(), fit);
                thumbView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
                addView(thumbView);

            }
            // Children beyond the current page count are hidden rather than removed, so later
            // calls can reuse them.
            for (int i = pages.size(); i < getChildCount(); ++i) {
                getChildAt(i).setVisibility(View.GONE);
            }
            for (int i = 0; i < pages.size(); ++i) {
                // Each child is bound with a null parent, so it loads its own page's thumbnail and
                // never a combined spread image.
                getChildAt(i).setVisibility(View.VISIBLE);
                ((AsyncThumbnail) getChildAt(i)).reuse(new Item(pages.get(i), null));
            }
        }
    }
}
