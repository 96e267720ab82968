package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.directionalpager.Directional2DPager;
import com.ralvavan.utils.widgets.directionalpager.DirectionalPager;

/**
 * <p>
 * Implements a DirectionalPager (Horizontal mode) for browsing an issue
 * through all of its thumbnails.
 */
@SuppressLint("ViewConstructor")
class DocumentThumbnailsBrowserView extends LinearLayout {

    /**
     * SPACING is in dips and is converted to pixels for both column and in-column spacing.
     * EXPAND_TIME is the height animation duration in milliseconds. EXPAND_RATIO doubles the
     * browser height on expand and halves it on collapse.
     */
    static final int SPACING = 8;
    static final int EXPAND_TIME = 250;
    static final float EXPAND_RATIO = 2.0f;

    /**
     * Buffer for the goToArticleInDocument request (in case it is called before
     * the DirectionalPager is actually laid out).
     */
    int _gotoArticleBuffer = -1;

    /**
     * Flags used to determine if the directional pager is actually laid out.
     */
    boolean _browserIsReady = false;

    // UI fields.
    DocumentThumbnailsBrowserView.DocumentThumbnailsAdapter _adapter;
    BrowserCursor _pagerCursor;
    ExpandButton _expandButton;
    /**
     * Mean thumbnail size computed by analyzeThumbnails. It drives the browser height and both
     * cell ratios.
     */
    float _meanWidth;
    float _meanHeight;
    /**
     * Largest page count over all articles. A value of 1 means every article is a single page,
     * which removes the expand button and children overscroll.
     */
    int _maxPagesInArticle;
    /**
     * Shared by every AsyncThumbnail as its pressed highlight color (semi-transparent black).
     */
    Paint _asyncSharedPaint = new Paint();
    Directional2DPager _browser;
    DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation _implementation;
    /**
     * Children cell ratio at the mean height. The expand animation rescales it against the
     * animated height.
     */
    float _cacheChildrenCellRatio;

    /**
     * Public constructor
     */
    DocumentThumbnailsBrowserView(
            Context context,
            DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation implementation) {
        super(context);
        // Must be set before buildUI, which reads article counts and thumbnail paths from it.
        _implementation = implementation;
        buildUI();
        _asyncSharedPaint.setColor(0x99000000);
    }

    /**
     * Decodes bounds only (no pixel data) for the first page of at most 10 articles, and scans
     * every article for the max page count. Only thumbnails with a positive decoded size count
     * toward the mean.
     */
    private void analyzeThumbnails() {
        BitmapFactory.Options dimsOptions = new BitmapFactory.Options();
        dimsOptions.inJustDecodeBounds = true;

        // To lower the cost of analyzing each and every bitmap, only the
        // first thumbnails (at most 10) are measured.
        int numberOfTestBmps = Math.min(10, _implementation.getArticleCount());
        // We'll take the opportunity to precompute the max number of pages in
        // an article.
        _maxPagesInArticle = 0;
        int totalWidth = 0;
        int totalHeight = 0;
        int effectiveBitmapPredicted = 0;
        for (int i = 0; i < numberOfTestBmps; i++) {
            _maxPagesInArticle = Math.max(_implementation.getArticlePageCount(i), _maxPagesInArticle);
            BitmapFactory.decodeFile(_implementation.getPageThumbPath(i, 0), dimsOptions);
            if (dimsOptions.outWidth > 0 && dimsOptions.outHeight > 0) {
                effectiveBitmapPredicted++;
                totalWidth += dimsOptions.outWidth;
                totalHeight += dimsOptions.outHeight;
            }
        }
        for (int i = numberOfTestBmps; i < _implementation.getArticleCount(); i++) {
            // We complete by going through the remaining articles that were
            // not measured.
            _maxPagesInArticle = Math.max(_implementation.getArticlePageCount(i), _maxPagesInArticle);
        }

        // Compute mean width and height.
        if (effectiveBitmapPredicted != 0) {
            // Integer division truncates before the float store: widths 200, 201 and 200 give 601
            // / 3 = 200.
            _meanWidth = totalWidth / effectiveBitmapPredicted;
            _meanHeight = totalHeight / effectiveBitmapPredicted;
        } else {
            // Building default values.
            _meanHeight = 256;
            _meanWidth = 256;
        }
    }

    /**
     * Fraction of the display width taken by one column. A mean width of 200 on an 800 wide
     * display gives 0.25, about four columns per screen.
     */
    private float computePrefSelfCellRatio() {
        // The cell ratio is simple a ratio between the width of column (aka an
        // article) with the
        // width of the screen.
        Point deviceDimensions = DeviceUtils.getDisplaySize(getContext());
        return 1.0f / ((float) deviceDimensions.x / _meanWidth);
    }

    /**
     * Fraction of the column height taken by one page cell. Called with the mean height itself,
     * this yields 1.0 - 0.1 = 0.9. Single-page articles fill the whole column with 1.0.
     */
    private float computePrefChildrenCellRatio(int height) {
        if (_maxPagesInArticle != 1) {
            // The cell ratio for children is the ratio between the column
            // height and the height of
            // the ratio of a thumbnail (with an overscroll).
            return 1.0f / ((float) height / _meanHeight) - 0.1f;
        } else {
            // Full page.
            return 1.0f;

        }
    }

    @SuppressLint("NewApi")
    private void buildUI() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Must run first: the browser height, both cell ratios and the expand button depend on the
        // mean size and the max page count.
        analyzeThumbnails();
        // Setup the browser.

        // + 8 takes into account the top padding of the browser.
        _browser = new Directional2DPager(getContext());
        _browser.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MeasureSpec.makeMeasureSpec(
                (int) _meanHeight + 8, MeasureSpec.EXACTLY)));
        _browser.setPadding(0, 8, 0, 0);
        _browser.setBackgroundColor(0x80000000);
        _browser.setCellRatio(computePrefSelfCellRatio());
        _browser.setCellSpacing(Pixels.convertDipsToPixels(getContext(), SPACING));
        _browser.enableSnap(false);
        _browser.enableCentering(true);
        _browser.enableOverscroll(true, false);
        _browser.setOrientation(DirectionalPager.Orientation.HORIZONTAL, true);

        // Styling children.
        _cacheChildrenCellRatio = computePrefChildrenCellRatio((int) _meanHeight);
        _browser.setChildrenCellRatio(_cacheChildrenCellRatio);
        _browser.setChildrenCellSpacing(Pixels.convertDipsToPixels(getContext(), SPACING));
        _browser.enableChildrenSnap(false);
        _browser.enableChildrenCentering(false);
        // Overscroll inside a column is enabled only when some article has several pages, matching
        // the 1.0 ratio used otherwise.
        _browser.enableChildrenOverscroll(_maxPagesInArticle != 1, false);
        _browser.enableChildrenScrollbars(true);

        // Setup the adapter.
        _adapter = new DocumentThumbnailsBrowserView.DocumentThumbnailsAdapter();
        _browser.setAdapter(_adapter);

        // Creates the "expand" button.
        if (_maxPagesInArticle != 1) {
            // Only created when at least one article has more than one page.
            _expandButton = new ExpandButton(getContext());
            addView(_expandButton);
        }

        // Creates the cursor.
        _pagerCursor = new BrowserCursor(getContext());
        // The cursor is built after _browser because its constructor registers itself as the
        // browser's scroll listener. Views stack top to bottom in the order added: expand button,
        // cursor, browser.
        addView(_pagerCursor);

        // Adds the browser.
        addView(_browser);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A scroll requested before the first layout is replayed here once. Resetting the buffer to -1
     * stops later layouts from scrolling again. Only the article index is replayed, not the page
     * within it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        _browserIsReady = true;
        if (_gotoArticleBuffer != -1) {
            _browser.scrollToPosition(_gotoArticleBuffer);
            _pagerCursor.updateDocumentArticleOffset(_browser.getSelectedItemPosition());
            _gotoArticleBuffer = -1;
        }

        // After a size change the display width behind the column ratio may differ, so both ratios
        // are recomputed. The cursor offset depends on the cell size, so it is refreshed after
        // them.
        if (changed) {
            // Sets the new cell ratio.
            _cacheChildrenCellRatio = computePrefChildrenCellRatio((int) _meanHeight);
            _browser.setChildrenCellRatio(_cacheChildrenCellRatio);
            _browser.setCellRatio(computePrefSelfCellRatio());
            _pagerCursor.updateDocumentArticleOffset(_browser.getSelectedItemPosition());
        }
    }

    /**
     * Scrolls to the n-th page in the article located at the position
     * articleIndex in the DirectionalPager. If smoothScroll is true, the
     * scrolling will be smoothed.
     */
    public void scrollToPageInArticle(int articleIndex, int n, boolean smoothScroll) {
        // Before the first layout only articleIndex is kept, and onLayout applies it. The cursor
        // offset is updated in both cases.
        if (_browserIsReady) {
            if (smoothScroll) {
                _browser.smoothScrollTo2DPostion(articleIndex, n);
            } else {
                _browser.scrollTo2DPosition(articleIndex, n);
            }
        } else {
            _gotoArticleBuffer = articleIndex;
        }
        _pagerCursor.updateDocumentArticleOffset(articleIndex);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only recomputes the mean size and max page count. The browser picks them up in onLayout
        // when its bounds change.
        analyzeThumbnails();
    }

    /**
     * Thumbnail view loading its bitmap asynchronously.
     */
    class AsyncThumbnail extends ImageView implements BitmapWrapper.BitmapWrapperListener {

        /**
         * Properties for view recycling management.
         */
        BitmapWrapper _bitmapWrapper;
        /**
         * Pager column and row after linear-mode mapping, passed back to the implementation on
         * tap.
         */
        int _col;
        int _row;
        /**
         * Number of pages drawn side by side in this thumbnail; 1 for a plain page.
         */
        int _spreadPages;

        /**
         * Fields for spread tap management.
         */
        Matrix _transformMatrix = new Matrix();
        float[] _tmpCoords = new float[2];
        boolean _hasDown = false;
        /**
         * Index of the tapped page within the spread, or -1 when the tap fell outside the bitmap.
         */
        int _highlightedSpread;

        Runnable _goDownRunnable = new Runnable() {
            @Override
            public void run() {
                _hasDown = true;
                invalidate();
            }
        };

        public AsyncThumbnail(Context context) {
            super(context);
            _bitmapWrapper = new BitmapWrapper(context, this);
            _bitmapWrapper.enableSpeed();
        }

        /**
         * Used in getView for view recycling.
         */
        void reuse(String thumbPath, int col, int row, int spreadPages) {
            // Recycled views receive a new position and bitmap on every call, so the bitmap is
            // reloaded each time.
            _col = col;
            _row = row;
            _spreadPages = spreadPages;
            if (thumbPath != null) {
                _bitmapWrapper.reuse(thumbPath);
            } else {
                // Fallback to the default cover when there is no thumbnail.
                _bitmapWrapper.reuse(R.drawable.afdpreader_default_cover);
            }
            _bitmapWrapper.load();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            boolean handled = false;

            // Returning true on ACTION_DOWN keeps the following UP or CANCEL coming to this view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                handled = true;

                // Checking sloppy down for spread: checking if the tap is in a
                // spread, and if yes which spread.
                if (_spreadPages > 1 && _bitmapWrapper.loaded()) {
                    _highlightedSpread = -1;
                    // Get the location of the tap against the bitmaps.
                    _tmpCoords[0] = event.getX();
                    _tmpCoords[1] = event.getY();
                    // The image matrix maps bitmap to view coordinates, so its inverse takes the
                    // tap into bitmap pixels.
                    getImageMatrix().invert(_transformMatrix);
                    _transformMatrix.mapPoints(_tmpCoords);
                    // Checking if the tap is in a spread.
                    int bmpWidth = _bitmapWrapper.get().getWidth();
                    if (_bitmapWrapper.loaded()) {
                        if (_tmpCoords[0] > 0 && _tmpCoords[0] < _bitmapWrapper.get().getWidth()) {
                            if (_tmpCoords[1] > 0 && _tmpCoords[1] < _bitmapWrapper.get().getHeight()) {
                                // Each page gets an equal slice of the bitmap width: width 400
                                // with 2 pages puts x = 250 in page 250 / 200 = 1.
                                _highlightedSpread = (int) (_tmpCoords[0] / ((float) bmpWidth / (float) _spreadPages));
                            }
                        }
                    }
                }

                // We wait for the tap timeout before drawing the highlight
                // (whole thumbnail for fullpage, one page for spread).
                postDelayed(_goDownRunnable, ViewConfiguration.getTapTimeout());

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A tap lifted before the tap timeout drops the pending highlight, so it is never
                // drawn.
                removeCallbacks(_goDownRunnable);
                _hasDown = false;
                if (_spreadPages > 1) {
                    // For spreads, use GoToPageInSpreadInArticle.
                    _implementation.goToPageInSpreadInArticle(_col, _row, _highlightedSpread);
                } else {
                    // For simple articles(s) use GoToPageInArticle.
                    _implementation.goToPageInArticle(_col, _row);
                }
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Cancel only clears the highlight; no navigation happens.
                removeCallbacks(_goDownRunnable);
                _hasDown = false;
                handled = true;
                invalidate();
            }

            return handled || super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (_hasDown) {
                if (_spreadPages == 1) {
                    // Full hightlight
                    canvas.drawColor(_asyncSharedPaint.getColor());
                } else if (_highlightedSpread != -1) {
                    // Highlight only the anchored spread.
                    int width = getWidth();
                    // The view width is split evenly between pages: width 300 with 3 pages puts
                    // page 1 between 100 and 200.
                    int left = (int) (((float) width / (float) _spreadPages) * (float) _highlightedSpread);
                    int right = (int) (((float) width / (float) _spreadPages) * (float) (_highlightedSpread + 1));
                    canvas.drawRect(left, 0, right, getHeight(), _asyncSharedPaint);
                }
            }
        }

        @Override
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
            setImageBitmap(result);
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable t) {
            // We do not handle exceptions here.
        }

    }

    /**
     * Thumbnails adapter for the Directional 2D Pager.
     */
    class DocumentThumbnailsAdapter extends Directional2DPager.BaseAdapter2D {

        @Override
        public View getView(int col, int row, View recyclable, ViewGroup parent) {

            // The cast relies on recycled views having been created by this method.
            AsyncThumbnail result = (AsyncThumbnail) recyclable;
            if (result == null) {
                result = new AsyncThumbnail(DocumentThumbnailsBrowserView.this.getContext());
            }

            int[] pagerIndex;

            // In linear paging every page is its own column with one row. col is a linear page
            // index, mapped back to article and page for the thumbnail path and the tap target.
            if (!_implementation.isDocumentInLinearPagingMode()) {
                // Simple article per article thumbnail renderer.
                pagerIndex = new int[] { col, row };
            } else {
                // Linear paging: n-th column and only 1 row, mapped back
                // to the pager index.
                pagerIndex = _implementation.getPagerIndexOfLinearPageIndex(col);
            }

            String thumbPath = _implementation.getPageThumbPath(pagerIndex[0], pagerIndex[1]);
            int spreadPages = _implementation.isSpread(pagerIndex[0], pagerIndex[1]) ?
                    _implementation.getSpreadPageCount(pagerIndex[0], pagerIndex[1]) : 1;
            result.reuse(thumbPath, pagerIndex[0], pagerIndex[1], spreadPages);
            return result;
        }

        @Override
        public int getColumnCount() {

            // In linear paging the column count is the articles plus the vertical pages, each with
            // a single row.
            if (!_implementation.isDocumentInLinearPagingMode()) {
                return _implementation.getArticleCount();
            } else {
                // Linear paging also counts the vertical pages.
                return _implementation.getArticleCount() +
                        _implementation.countVerticalPages();
            }

        }

        @Override
        public int getRowCount(int col) {

            if (!_implementation.isDocumentInLinearPagingMode()) {
                return _implementation.getArticlePageCount(col);
            } else {
                return 1;
            }
        }

    }

    /**
     * Grip button that animates the browser height up or down.
     */
    class ExpandButton extends ImageView implements BitmapWrapper.BitmapWrapperListener {

        /**
         * State and measurements fields.
         */
        boolean _curExpandState = false;

        /**
         * Bitmaps fields.
         */
        BitmapWrapper _bitmapWrapper;

        int _col;
        int _row;

        public ExpandButton(Context context) {
            super(context);
            _bitmapWrapper = new BitmapWrapper(getContext(), R.drawable.afdpreader_grip, this);
            _bitmapWrapper.load();

            // Simple state managing.
            _curExpandState = false;

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleExpandState();
                }
            });

            // Layout parameter from scratch.
            LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 1.0f);
            // Weight 1 gives the button the leftover height of the vertical layout. The right
            // margin is in raw pixels.
            parentParams.gravity = Gravity.RIGHT;
            parentParams.rightMargin = 16;
            setLayoutParams(parentParams);

        }

        /**
         * Expand multiplies the current height by 2 and collapse by 0.5, so expanding then
         * collapsing returns to the start: 208 to 416 and back to 208.
         */
        private void setExpandState(boolean expand) {
            _curExpandState = expand;
            startHeightAnimation(expand ? EXPAND_RATIO : 1.0f / EXPAND_RATIO);
        }

        public void toggleExpandState() {
            setExpandState(!_curExpandState);
        }

        private void startHeightAnimation(float ratio) {

            ViewGroup.LayoutParams lp = _browser.getLayoutParams();

            if (lp != null) {

                Animation heightAnimation = new Animation() {

                    // Distance to traverse.
                    final int _startHeight = _browser.getHeight();
                    // Heights are captured when the animation is created, from the browser's
                    // height at that moment.
                    final int _targetHeight = (int) (_startHeight * ratio);
                    final int _distanceHeight = _targetHeight - _startHeight;

                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        int stepHeight = (int) (_startHeight + _distanceHeight * interpolatedTime);
                        lp.height = MeasureSpec.makeMeasureSpec(stepHeight, MeasureSpec.EXACTLY);
                        // Scaling by meanHeight / stepHeight keeps each page cell the same pixel
                        // height while the column grows: 0.9 x (200 / 400) x 400 = 180 = 0.9 x
                        // 200.
                        _browser.setChildrenCellRatio(_cacheChildrenCellRatio *
                                (_meanHeight / stepHeight));
                        // The animation works through layout params, so every frame needs a new
                        // layout pass.
                        requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }

                };
                heightAnimation.setDuration(EXPAND_TIME);
                // Started on the outer view. The transformation only resizes _browser through its
                // layout params.
                DocumentThumbnailsBrowserView.this.startAnimation(heightAnimation);
            }
        }

        @Override
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
            setImageBitmap(result);
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable t) {
            // We do not handle exceptions for internal bitmaps.
        }

    }

    /**
     * Strip above the browser that draws a marker over the current article and moves it with the
     * horizontal scroll.
     */
    class BrowserCursor extends View implements DirectionalPager.OnScrollChangeListener, BitmapWrapper.BitmapWrapperListener {

        BitmapWrapper _bitmapWrapper;
        Paint _cursorPaint = new Paint();
        int _currentCellScroll = 0;
        /**
         * Scroll offset of the current article cell; -1 until updateDocumentArticleOffset is first
         * called.
         */
        int _currentDocumentArticleOffset = -1;

        public BrowserCursor(Context context) {
            super(context);
            _bitmapWrapper = new BitmapWrapper(context, R.drawable.afdpreader_current_page, this);
            _bitmapWrapper.load();
            _browser.setOnScrollChangeListener(this);
            setBackgroundColor(0x80000000);
            int verticalPadding = 16;
            setPadding(0, verticalPadding, 0, 8);
        }

        @Override
        public void onScrollChanged(int firstVisibleCell, int scroll, DirectionalPager parent) {
            _currentCellScroll = scroll;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Once the marker bitmap has loaded, the height is exactly its height plus padding;
            // before that the parent's spec applies. onValidBitmap requests a layout so this runs
            // again.
            super.onMeasure(widthMeasureSpec,
                    _bitmapWrapper.loaded() ?
                    MeasureSpec.makeMeasureSpec(_bitmapWrapper.get().getHeight() + getPaddingTop() + getPaddingBottom(),
                            MeasureSpec.EXACTLY) : heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (_bitmapWrapper.loaded()) {
                // Center the cursor on the current article cell.
                int offsetToBeCentered = -_browser.getMeasuredMinimumScroll() + _browser.getMeasuredCellSize() / 2 - _bitmapWrapper.get().getWidth() / 2;

                // Article offset minus current scroll keeps the marker moving with the strip, and
                // the centering term places it mid-cell.
                canvas.drawBitmap(_bitmapWrapper.get(),
                        -_currentCellScroll + _currentDocumentArticleOffset
                                + offsetToBeCentered,
                        getPaddingTop(),
                        _cursorPaint);

            }
        }

        @Override
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
            requestLayout();
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable t) {
            // We do not handle internal bitmap loading exception.
        }

        public void updateDocumentArticleOffset(int documentArticleOffset) {
            _currentDocumentArticleOffset = _browser.getScrollOffsetFromPosition(documentArticleOffset);
            invalidate();
        }

    }

}
