/*
 * Shows one page by placing each of its layout elements at its description's relative frame,
 * scaled onto _bounds, the page's rectangle in view pixels. initBounds fits and aligns the page in
 * the parent bounds. scaleAround, pan and showFrame then change _bounds, and each ends in
 * applyBounds, which clamps the page, places the elements, redraws and tells the size listener.
 * setModel builds the elements. load, start, pause, unload and destroy pass each lifecycle step to
 * every element. Drawing puts an optional preview bitmap under the elements and an optional
 * darkening mask over them.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.reflow.ReflowDetector;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows one page: its layout elements placed by their relative frames over the page's bounds. The
 * bounds are the page fitted into the parent bounds, then scaled and moved by zoom and pan; with
 * limits on, the scale stays within 1..MAX_SCALE and the page keeps covering the view.
 */
public class LayoutContainer extends FrameLayout {

    /**
     * The scale is relative to the fit scale, so 1 means the page just fits and 4 means four times
     * that size; this is the upper clamp while limits apply.
     */
    public static final double MAX_SCALE = 4;

    public interface OnPageSizeListener {
        void onPageSizeChanged(boolean originalSize, Constants.Rect realRect);
    }

    public interface OnLoadingListener {
        void onLoaded(LayoutContainer sender);
    }

    /**
     * Asked before the page is moved by (dx, dy); false keeps it in place.
     */
    public interface OnLayoutContainerScrollPermit {
        /**
         * Called by pan before anything changes; dx and dy are in view pixels.
         */
        boolean isScrollPermitted(LayoutContainer sender, double dx, double dy);
    }

    protected Page _page;
    /**
     * This list and _descriptions run in parallel: index i of both comes from the same
     * description, and applyBounds relies on that order and length.
     */
    protected List<LayoutElement<?>> _layoutElements = new ArrayList<LayoutElement<?>>();
    private List<LayoutElementDescription> _descriptions = new ArrayList<LayoutElementDescription>();
    protected Constants.Rect _parentBounds = new Constants.Rect(0, 0, 0, 0);
    protected Constants.Rect _bounds = new Constants.Rect(0, 0, 0, 0);
    /**
     * Page units to pixels at scale 1; _scale multiplies on top of it, so the bounds width is the
     * page width times _fitScale times _scale.
     */
    private double _fitScale = 1;
    private double _scale = 1;
    /**
     * Read only by isScaleAutorized, while _applyLimitScale clamps the scale and _limitEnabled
     * clamps the origin in applyBounds.
     */
    private boolean _scaleAutorized = true;
    private boolean _applyLimitScale = true;
    private boolean _limitEnabled = true;
    private ILayoutPager.ComponentStateType _state = ILayoutPager.ComponentStateType.NotLoaded;
    private Bitmap _preview;
    private Constants.Rect _mask;
    /**
     * A frame asked for by showFrame before the view had a width; the next initBounds shows it
     * instead of the fitted placement.
     */
    private Constants.Rect _pendingFrame;
    private Paint _paint = new Paint();
    private ReflowDetector _reflowDetector = new ReflowDetector();

    private OnPageSizeListener _onPageSizeListener;
    private OnLayoutContainerScrollPermit _onLayoutContainerScrollPermit;
    /**
     * Copy-on-write lists let a listener register during a notification without breaking the loop,
     * and addIfAbsent keeps a listener from being told twice.
     */
    private CopyOnWriteArrayList<OnCatchEventWellListener> _catchListeners = new CopyOnWriteArrayList<OnCatchEventWellListener>();
    private CopyOnWriteArrayList<OnLoadingListener> _loadingListeners = new CopyOnWriteArrayList<OnLoadingListener>();

    public LayoutContainer(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    /**
     * Builds the layout elements of the page: its backgrounds first, then its elements.
     */
    public void setModel(Page page) {
        // Unloads, destroys and removes the previous page's elements and clears both lists, so the
        // indices start again at 0.
        destroy();
        _page = page;
        List<LayoutElementDescription> descriptions = new ArrayList<LayoutElementDescription>(page.getBackgroundElements());
        descriptions.addAll(page.getLayoutElements());
        for (LayoutElementDescription description : descriptions) {
            LayoutElement<?> element = LayoutElementFactory.getLayoutElement(description, getContext());
            if (element != null) {
                _layoutElements.add(element);
                _descriptions.add(description);
                // The placeholder size does not matter; the element's place comes from setBounds
                // in applyBounds.
                addView(element, new LayoutParams(0, 0));
            }
        }
    }

    public Page getPageModel() {
        return _page;
    }

    public List<LayoutElement<?>> getLayoutElements() {
        return _layoutElements;
    }

    public void preload(SnapDirectionType direction) {
        for (LayoutElement<?> element : _layoutElements) {
            element.onPreload();
        }
    }

    /**
     * Loads the elements, starts them when asked, and tells the loading listeners.
     */
    public void load(boolean start) {
        for (LayoutElement<?> element : _layoutElements) {
            element.onLoad();
        }
        if (start) {
            start();
        }
        // Set after the elements have loaded and started, so a listener already sees Loaded.
        _state = ILayoutPager.ComponentStateType.Loaded;
        for (OnLoadingListener listener : _loadingListeners) {
            listener.onLoaded(this);
        }
    }

    public void start() {
        for (LayoutElement<?> element : _layoutElements) {
            element.onStart();
        }
    }

    public void pause() {
        for (LayoutElement<?> element : _layoutElements) {
            element.onPause();
        }
    }

    public void unload() {
        // Elements are paused and unloaded only when they were loaded, so a second call does
        // nothing to them, while the state is always reset.
        if (_state == ILayoutPager.ComponentStateType.Loaded) {
            pause();
            for (LayoutElement<?> element : _layoutElements) {
                element.onUnload();
            }
        }
        _state = ILayoutPager.ComponentStateType.NotLoaded;
    }

    public void destroy() {
        unload();
        for (LayoutElement<?> element : _layoutElements) {
            element.onDestroy();
        }
        removeAllViews();
        _layoutElements.clear();
        _descriptions.clear();
    }

    public ILayoutPager.ComponentStateType getComponentStateType() {
        return _state;
    }

    public void setParentBounds(Constants.Rect parentBounds) {
        _parentBounds = parentBounds;
    }

    /**
     * Fits the page into parentBounds at scale 1, placed by the page's alignment position, or
     * shows the frame asked for before the view had a size.
     */
    public void initBounds(Constants.Rect parentBounds) {
        _parentBounds = parentBounds;
        // Example: a 1000x800 parent and a 500x500 page (with the same layout size) give min(2,
        // 1.6) = 1.6, so the bounds are 800x800.
        _fitScale = computeFitScale(parentBounds);
        _scale = 1;
        Constants.Size size = pageSize();
        _bounds.size.width = size.width * _fitScale;
        _bounds.size.height = size.height * _fitScale;
        // The alignment picks a cell of a 3x3 grid: alignment % 3 is the column and alignment / 3
        // the row. Alignment 4 centres x at (1000-800)/2 = 100, and y gets 0 because there is no
        // room left.
        int alignment = _page.getAlignmentPosition();
        _bounds.origin.x = align(alignment % 3, parentBounds.size.width - _bounds.size.width);
        _bounds.origin.y = align(alignment / 3, parentBounds.size.height - _bounds.size.height);
        // A pending frame wins over the fitted placement; showFrame clears it.
        if (_pendingFrame != null) {
            showFrame(_pendingFrame);
        } else {
            applyBounds();
        }
    }

    private static double align(int position, double room) {
        // 0 puts the page at the start, 1 centres it, and any other value puts it at the end; the
        // room is negative when the page is larger than the parent.
        return position == 0 ? 0 : position == 1 ? room / 2 : room;
    }

    protected Constants.Size pageSize() {
        return _page.getSize();
    }

    /**
     * The page in the layout's scale; a page whose content mode is 2 fills the view itself.
     */
    protected double computeFitScale(Constants.Rect parentBounds) {
        LayoutDescription layout = _page.getBestLayout(getContext());
        // The fit scale comes from the best layout's size, while the bounds use the page size, so
        // the two sizes can differ.
        Constants.Size size = (_page.getPageContentMode() == 2 || layout == null) ? pageSize() : layout.getSize();
        // Taking the smaller ratio makes both dimensions fit, as in the 1.6 example at initBounds.
        return Math.min(parentBounds.size.width / size.width, parentBounds.size.height / size.height);
    }

    public Constants.Rect getBounds() {
        return _bounds;
    }

    public double getScale() {
        return _scale;
    }

    public void setScale(double scale) {
        // Zooms around the centre of the parent bounds.
        scaleAround(scale, _parentBounds.size.width / 2, _parentBounds.size.height / 2);
    }

    /**
     * Scales the page, keeping the point (x, y) of the view where it is.
     */
    public void scaleAround(double scale, double x, double y) {
        if (_applyLimitScale) {
            scale = Math.max(1, Math.min(MAX_SCALE, scale));
        }
        // Example: going from scale 1 to 2 around x = 500 with origin 100 and width 800 gives an
        // origin of 500 - 400*2 = -300 and a width of 1600. The point under x stays at page
        // fraction 0.5 both before and after. With limits on, asking for 0.5 clamps to 1.
        double factor = scale / _scale;
        _scale = scale;
        _bounds.origin.x = x - (x - _bounds.origin.x) * factor;
        _bounds.origin.y = y - (y - _bounds.origin.y) * factor;
        _bounds.size.width *= factor;
        _bounds.size.height *= factor;
        applyBounds();
    }

    /**
     * @return whether the scale gestures may zoom the page.
     */
    public boolean isScaleAutorized() {
        // Both this container's own flag and the page's reader settings must allow zoom.
        return _scaleAutorized && _page.getReaderSettings().isCanZoom();
    }

    public void autorizeScale(boolean autorized) {
        _scaleAutorized = autorized;
    }

    public void applyLimitScale(boolean apply) {
        _applyLimitScale = apply;
    }

    public void disableLimit() {
        _limitEnabled = false;
    }

    public void enableLimit() {
        _limitEnabled = true;
    }

    /**
     * Moves the page by (dx, dy), as far as the limits let it.
     *
     * @return whether it moved
     */
    public boolean pan(double dx, double dy) {
        // A denied permit returns false and leaves the page unchanged.
        if (_onLayoutContainerScrollPermit != null && !_onLayoutContainerScrollPermit.isScrollPermitted(this, dx, dy)) {
            return false;
        }
        double x = _bounds.origin.x;
        double y = _bounds.origin.y;
        _bounds.origin.x += dx;
        _bounds.origin.y += dy;
        applyBounds();
        // The check is made after clamping, so a move stopped at an edge, or one under a pixel on
        // both axes, reports false.
        return Math.abs(x - _bounds.origin.x) >= 1 || Math.abs(y - _bounds.origin.y) >= 1;
    }

    /**
     * Zooms so that a frame of the page (fractions of it) fills the view, centred.
     */
    public void showFrame(Constants.Rect relativeFrame) {
        // Without a size or a page nothing can be computed, so the frame waits for initBounds.
        if (_parentBounds.size.width <= 0 || _page == null) {
            _pendingFrame = relativeFrame;
            return;
        }
        _pendingFrame = null;
        Constants.Size size = pageSize();
        double fitWidth = size.width * _fitScale;
        double fitHeight = size.height * _fitScale;
        // Example: fitted at 800x800 in a 1000x800 view, a frame 0.5 wide and 0.25 high gives
        // min(1000/400, 800/200) = 2.5, so the bounds become 2000x2000.
        double scale = Math.min(_parentBounds.size.width / (relativeFrame.size.width * fitWidth),
                _parentBounds.size.height / (relativeFrame.size.height * fitHeight));
        if (_applyLimitScale) {
            scale = Math.max(1, Math.min(MAX_SCALE, scale));
        }
        _scale = scale;
        _bounds.size.width = fitWidth * scale;
        _bounds.size.height = fitHeight * scale;
        // The frame's centre goes to the view's centre. A frame at (0.25, 0.5) has its centre at
        // fraction (0.5, 0.625), which gives an origin of (500-1000, 400-1250) = (-500, -850).
        _bounds.origin.x = _parentBounds.size.width / 2 - (relativeFrame.origin.x + relativeFrame.size.width / 2) * _bounds.size.width;
        _bounds.origin.y = _parentBounds.size.height / 2 - (relativeFrame.origin.y + relativeFrame.size.height / 2) * _bounds.size.height;
        applyBounds();
    }

    /**
     * Keeps the page within the limits, places the elements and tells the size listener.
     */
    protected void applyBounds() {
        if (_limitEnabled) {
            _bounds.origin.x = limit(_bounds.origin.x, _bounds.size.width, _parentBounds.size.width);
            _bounds.origin.y = limit(_bounds.origin.y, _bounds.size.height, _parentBounds.size.height);
        }
        // Each element gets its relative frame times the bounds; for example, fraction 0.5 with
        // origin -500 and width 2000 lands at x = 500.
        for (int i = 0; i < _layoutElements.size(); i++) {
            Constants.Rect frame = _descriptions.get(i).getRelativeFrame();
            _layoutElements.get(i).setBounds(new Constants.Rect(_bounds.origin.x + frame.origin.x * _bounds.size.width,
                    _bounds.origin.y + frame.origin.y * _bounds.size.height, frame.size.width * _bounds.size.width,
                    frame.size.height * _bounds.size.height));
        }
        invalidate();
        if (_onPageSizeListener != null) {
            // originalSize is true only when the scale is exactly 1.
            _onPageSizeListener.onPageSizeChanged(_scale == 1, _bounds);
        }
    }

    /**
     * A page larger than the view covers it; a smaller one stays where it is unless it leaves it.
     */
    private static double limit(double origin, double size, double parentSize) {
        // A 2000-pixel page in a 1000-pixel view keeps its origin within -1000..0, so an origin of
        // 100 becomes 0. An 800-pixel page keeps its origin within 0..200, so 250 becomes 200.
        if (size >= parentSize) {
            return Math.max(parentSize - size, Math.min(0, origin));
        }
        return Math.max(0, Math.min(parentSize - size, origin));
    }

    /**
     * Shows the page's preview under its elements, or no preview.
     */
    public void initPreview(boolean show) {
        _preview = null;
        // A width under 1 means initBounds has not run yet, so no preview is made. A page without
        // a preview path falls back to its thumbnail.
        if (show && _bounds.size.width >= 1) {
            String path = _page.getPreviewFilePath();
            if (StringUtils.isNullOrEmpty(path)) {
                path = _page.getThumbnailFilePath();
            }
            // The bitmap is built for the current bounds width and is later stretched into the
            // page rectangle when drawn, including after a zoom.
            _preview = SpreadHelper.concatBitmaps(SpreadHelper.splitString(path),
                    new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int) _bounds.size.width, true));
        }
        invalidate();
    }

    /**
     * @param mask a frame of the page (fractions of it) left clear while the rest is darkened
     */
    public void setMask(Constants.Rect mask) {
        _mask = mask;
        invalidate();
    }

    public void removeMask() {
        setMask(null);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The page's rectangle in view coordinates, used for both the preview and the mask.
        RectF page = new RectF((float) _bounds.origin.x, (float) _bounds.origin.y, (float) (_bounds.origin.x + _bounds.size.width),
                (float) (_bounds.origin.y + _bounds.size.height));
        // The preview is drawn before the children, so the elements cover it.
        if (_preview != null) {
            canvas.drawBitmap(_preview, null, page, null);
        }
        super.dispatchDraw(canvas);
        // The mask is drawn after the children so the darkening covers them. The four rectangles
        // above, below, left and right of the clear frame do not overlap, so no band is darkened
        // twice.
        if (_mask != null) {
            _paint.setColor(0x99000000);
            float left = (float) (page.left + _mask.origin.x * page.width());
            float top = (float) (page.top + _mask.origin.y * page.height());
            float right = (float) (left + _mask.size.width * page.width());
            float bottom = (float) (top + _mask.size.height * page.height());
            canvas.drawRect(0, 0, getWidth(), top, _paint);
            canvas.drawRect(0, bottom, getWidth(), getHeight(), _paint);
            canvas.drawRect(0, top, left, bottom, _paint);
            canvas.drawRect(right, top, getWidth(), bottom, _paint);
        }
    }

    /**
     * @param p a point of this view
     * @return the reading motion of the page under p, or null
     */
    public ReadingMotion getReadingMotion(Constants.Point p) {
        // Only a Spread has reading motions, and a zero width would divide by zero below.
        if (p == null || !(_page instanceof Spread) || _bounds.size.width <= 0) {
            return null;
        }
        // Converts the point to page fractions; for example, x 500 with origin -500 and width 2000
        // gives 0.5.
        double x = (p.x - _bounds.origin.x) / _bounds.size.width;
        double y = (p.y - _bounds.origin.y) / _bounds.size.height;
        // The first motion in list order whose frame holds the point wins; the edges count as
        // inside.
        for (ReadingMotion readingMotion : ((Spread) _page).getReadingMotions()) {
            Constants.Rect frame = readingMotion.getRelativeFrame();
            if (x >= frame.origin.x && x <= frame.origin.x + frame.size.width && y >= frame.origin.y && y <= frame.origin.y + frame.size.height) {
                return readingMotion;
            }
        }
        return null;
    }

    /**
     * Detects the reading motion under p: the reading motion navigator and the reflow detector
     * learn of it.
     */
    public boolean isAvailableReadingMotion(Constants.Point p) {
        // The navigator is told before the reflow detector. The result is true whenever a motion
        // lies under p.
        ReadingMotion readingMotion = getReadingMotion(p);
        if (readingMotion != null) {
            ReadingMotionNavigator.getInstance().onReadingMotionDetected(this, readingMotion);
            _reflowDetector.onReadingMotionDetected(this, readingMotion);
        }
        return readingMotion != null;
    }

    public ReflowDetector getReflowDetector() {
        return _reflowDetector;
    }

    /**
     * Each catch listener is told, with this container as the parent.
     */
    public void performCatchBeginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point p) {
        for (OnCatchEventWellListener listener : _catchListeners) {
            listener.onCatchBeginGesture(this, type, direction, p);
        }
    }

    public void performCatchEndGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
        for (OnCatchEventWellListener listener : _catchListeners) {
            listener.onCatchEndGesture(this, type, direction);
        }
    }

    public void addOnCatchEventWellListener(OnCatchEventWellListener listener) {
        _catchListeners.addIfAbsent(listener);
    }

    public void addOnLoadingListener(OnLoadingListener listener) {
        _loadingListeners.addIfAbsent(listener);
    }

    public void setOnPageSizeListener(OnPageSizeListener listener) {
        _onPageSizeListener = listener;
    }

    public OnLayoutContainerScrollPermit getOnLayoutContainerScrollPermit() {
        return _onLayoutContainerScrollPermit;
    }

    public void setOnLayoutContainerScrollPermit(OnLayoutContainerScrollPermit permit) {
        _onLayoutContainerScrollPermit = permit;
    }
}
