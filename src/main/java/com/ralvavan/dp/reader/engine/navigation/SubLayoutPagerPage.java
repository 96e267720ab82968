/*
 * Shows a scrollable sub-layout inside a pager page, with its own SubLayoutContainer and a
 * horizontal and a vertical scroll bar drawn on top. buildUI, run from the constructor, creates
 * the container and registers the page as its loading listener. onSizeChanged gives the container
 * its parent bounds, and on the first non-zero size or after an unload it also sets initial bounds
 * and posts a relayout. updateScrollBars takes the container bounds, sizes and positions both
 * bars, and once the container reports Loaded it builds the marker channels and checks markers.
 * resetAnchorsPositions maps each channel's markers onto the scroll range, so computeMainMarker
 * can pick the marker that covers the current scroll offset.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralvavan.dp.reader.StatController;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.drawable.ScrollBarDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Presque même principe qu'une LayoutPagerPage mais liée à une sublayout.
 * Cet objet dérive de LayoutPagerPage car il possède son propre layoutContainer
 */
public class SubLayoutPagerPage extends LayoutPagerPage implements AFIGenItem<Page>,
        ILayoutPager, LayoutContainer.OnLoadingListener {

    /**
     * Stays true until onSizeChanged first sees a non-zero size; together with _isUnload it gates
     * the one-time bounds and preview setup of the container.
     */
    private boolean _firstInit = true;
    /**
     * Set on every size change so that the next updateScrollBars recomputes the bar lengths for
     * the new view dimensions.
     */
    private boolean _initScrollBarSize = false;
    /**
     * When false, the bars are not drawn and their invalidation requests do not redraw the view.
     */
    private boolean _isScrollBarShowed = true;
    /**
     * Starts false, is applied in the constructor, and is replaced by the reader setting in
     * updateModel.
     */
    private boolean _isScrollBarAlwaysShowed = false;
    /**
     * Set by unload and cleared by load and start; while it is set, the next non-zero resize
     * re-runs the initial bounds setup as on first sizing.
     */
    private boolean _isUnload = false;

    /**
     * Both bars share this callback: an invalidation redraws the view only while the bars are
     * shown, and scheduling requests are ignored.
     */
    private Drawable.Callback _scrollbarCallback = new Drawable.Callback() {
        public void invalidateDrawable(Drawable who) {
            if (_isScrollBarShowed) {
                invalidate();
            }
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        };

        public void unscheduleDrawable(Drawable who, Runnable what) {
        };
    };

    private ScrollBarDrawable _horizontalScrollBar;
    private ScrollBarDrawable _verticalScrollBar;
    /**
     * A reused buffer returned by getVisibleMarkers; it is cleared on each call, so a returned
     * list is only valid until the next call.
     */
    private ArrayList<LEMarker> _elligibleMarkersTmp;

    public SubLayoutPagerPage(Context context) {
        super(context);

        // Both bars start hidden and send their invalidations through the shared callback.
        _horizontalScrollBar = new ScrollBarDrawable(getContext(), false);
        _horizontalScrollBar.shownAtStart(false);
        _horizontalScrollBar.setCallback(_scrollbarCallback);

        _verticalScrollBar = new ScrollBarDrawable(getContext(), true);
        _verticalScrollBar.shownAtStart(false);
        _verticalScrollBar.setCallback(_scrollbarCallback);
        _elligibleMarkersTmp = new ArrayList<LEMarker>();

        // Creates the SubLayoutContainer that every other method reaches through _layoutContainer,
        // so it must run before any of them.
        buildUI();

        // Applies the false default to both bars until a model supplies the reader setting.
        setAlwaysShowScrollBar(_isScrollBarAlwaysShowed);
    }

    @Override
    public void preload(SnapDirectionType direction) {
        _layoutContainer.preload(direction);
    }

    @Override
    public void load() {
        // Clearing the flag here stops a later resize from re-running the initial bounds setup on
        // a page that is already loaded.
        _isUnload = false;
        _layoutContainer.load(true);
    }

    @Override
    public void buildUI() {
        // Creation du layoutContainer
        // Attention celui-ci est du type SubLayoutContainer
        _layoutContainer = new SubLayoutContainer(getContext());

        // The page receives the container's loading callbacks through the OnLoadingListener
        // interface it implements.
        _layoutContainer.addOnLoadingListener(this);

        addView(_layoutContainer);
    }

    @Override
    public void updateModel(Page model) {
        super.updateModel(model);
        // Each new model's reader settings override the always-visible flag set in the
        // constructor.
        setAlwaysShowScrollBar(model.getReaderSettings().isSubLayoutScrollBarsAlwaysVisible());
    }

    /***********************************************************
     * CALCUL DU MAIN MARKER POUR LES SUBLAYOUT *
     *******************************************************************************/

    @Override
    public void resetAnchorsPositions() {
        // Works along one axis chosen by the model's orientation: viewSize is the page's measured
        // extent, and referenceSize is the scroll range, the content length minus the view length;
        // e.g. content height 3000 and view height 1000 give referenceSize 2000.
        int viewSize;
        int referenceSize;
        if (((LESubLayoutPageDescription) _model).isVertical()) {
            viewSize = getMeasuredHeight();
            referenceSize = (int) _layoutContainer.getBounds().size.height - viewSize;
        } else {
            viewSize = getMeasuredWidth();
            referenceSize = (int) _layoutContainer.getBounds().size.width - viewSize;
        }

        // Calcul du rapport de la taille intégrale du SubLayout par son remplissage complet
        double realOverReference = (((LESubLayoutPageDescription) _model).isVertical()
                ? _layoutContainer.getBounds().size.height
                : _layoutContainer.getBounds().size.width) / referenceSize;

        // realOverReference is content length over scroll range (3000 / 2000 = 1.5 in that
        // example); each channel's marker list is then adjusted on its own.
        Enumeration<String> keys = _markerByChannels.keys();
        while (keys.hasMoreElements()) {
            String channelId = keys.nextElement();
            ArrayList<LEMarker> anchorArray = _markerByChannels.get(channelId);

            // Calcul de la position de l'ancre par rapport à la taille du SubLayout
            // Cette opération se base sur le ratio de l'ancre par rapport au remplissage du SubLayout
            for (LEMarker leMarker : anchorArray) {
                if (((LESubLayoutPageDescription) _model).isVertical()) {
                    // The order position keeps the raw content coordinate, while start and end
                    // scale the marker's edges into the scroll range; e.g. y 1500 and height 600
                    // in 3000 of content with range 2000 give start 1000 and end 1400.
                    leMarker.setOrderPosition((int) leMarker.getBounds().origin.y);
                    leMarker.setStartPosition((int) (leMarker.getBounds().origin.y
                            / _layoutContainer.getBounds().size.height * referenceSize));
                    leMarker.setEndPosition((int) ((leMarker.getBounds().origin.y
                            + leMarker.getBounds().size.height)
                            / _layoutContainer.getBounds().size.height * referenceSize));
                } else {
                    leMarker.setOrderPosition((int) leMarker.getBounds().origin.x);
                    leMarker.setStartPosition((int) (leMarker.getBounds().origin.x
                            / _layoutContainer.getBounds().size.width * referenceSize));
                    leMarker.setEndPosition((int) ((leMarker.getBounds().origin.x + leMarker
                            .getBounds().size.width)
                            / _layoutContainer.getBounds().size.width * referenceSize));
                }
            }

            // Sorts with LEMarker's natural ordering before the neighbour pairs are walked.
            Collections.sort(anchorArray);

            // On met à jour les markers
            for (int i = 0; i + 1 < anchorArray.size(); i++) {
                // Walks consecutive pairs, so a channel with fewer than two markers keeps its
                // scaled positions and gets neither the first nor the last clamp.
                LEMarker anchorA = anchorArray.get(i);
                LEMarker anchorB = anchorArray.get(i + 1);

                // On verifie via le ratio que le SubLayout est remplit correctement par rapport à
                // la 1ere feuille
                if (i == 0) {
                    // First marker: if its start times the ratio is under one view length, it is
                    // pulled to 0; e.g. start 500 gives 500 × 1.5 = 750 < 1000, so the start
                    // becomes 0.
                    if (anchorA.getStartPosition() * realOverReference < viewSize) {
                        anchorA.setStartPosition(0);
                    }
                }

                // Traitement pour résoudre le chevauchement
                // On calcule le milieu entre les deux marker et on les colle
                if ((anchorA.getEndPosition() + viewSize) > anchorB.getStartPosition()) {
                    // Neighbours closer than one view length are joined at their midpoint; e.g. A
                    // end 1400, B start 1800, view 1000: 2400 > 1800, so both become (1400 + 1800)
                    // / 2 = 1600.
                    float middlePosition = ((anchorA.getEndPosition() + anchorB.getStartPosition())
                            / 2.0f);

                    // Adding 0.5 before the int cast rounds a non-negative midpoint to the nearest
                    // pixel instead of truncating it.
                    anchorA.setEndPosition((int) (0.5f + middlePosition));
                    anchorB.setStartPosition((int) (0.5f + middlePosition));
                }

                // On verifie via le ratio que le SubLayout est remplit correctement par rapport à
                // la derniere feuille
                if (i + 2 == anchorArray.size()) {
                    // Last marker: if the range left after its ratio-scaled end is under one view
                    // length, its end is pushed to referenceSize; e.g. end 1400 gives 2000 − 2100
                    // = −100 < 1000, so the end becomes 2000.
                    if (referenceSize - anchorB.getEndPosition() * realOverReference < viewSize) {
                        anchorB.setEndPosition(referenceSize);
                    }
                }
            }

        }
    }

    @Override
    protected LEMarker computeMainMarker(String channelID) {
        LEMarker mainMarker = null;
        // The container origin goes negative as it scrolls, so negating it gives the scroll
        // offset, which is then divided by the container scale before it is compared with marker
        // ranges.
        int postionTop = (int) -_layoutContainer.getBounds().origin.y;
        int postionLeft = (int) -_layoutContainer.getBounds().origin.x;

        // Calcul de la position
        double position = postionLeft;
        if (((LESubLayoutPageDescription) _model).isVertical()) {
            position = postionTop;
        }
        position = position / _layoutContainer.getScale();

        /**
         * On recupere toutes les ancres visibles dans le rect parent.
         */
        ArrayList<LEMarker> elligibleMarkers = getVisibleMarkers(channelID);

        // Il n'y a qu'une ancre
        if (elligibleMarkers.size() == 1) {
            // A single visible marker is chosen whatever the offset is.
            mainMarker = elligibleMarkers.get(0);
        }

        // Cas normal, il y au moins 2 ancres
        // On test la prétendante à la place de mainMarker
        for (int i = 0; mainMarker == null && i < elligibleMarkers.size(); i++) {
            // Otherwise the first visible marker, in list order, whose inclusive start-to-end
            // range holds the offset wins, so joined neighbours give their shared boundary to the
            // earlier one; if no range holds it, null is returned.
            if (elligibleMarkers.get(i).getStartPosition() <= position
                    && elligibleMarkers.get(i).getEndPosition() >= position) {
                mainMarker = elligibleMarkers.get(i);
            }
        }

        return mainMarker;
    }

    private ArrayList<LEMarker> getVisibleMarkers(String channelID) {
        // The channel must already be in _markerByChannels; the filter keeps list order.
        ArrayList<LEMarker> markers = _markerByChannels.get(channelID);
        _elligibleMarkersTmp.clear();

        for (LEMarker marker : markers) {
            if (marker.isVisibleFromParentRect()) {
                _elligibleMarkersTmp.add(marker);
            }
        }

        return _elligibleMarkersTmp;
    }

    private void initScrollBars(Constants.Rect bounds) {
        // Each bar's length is the view length times the visible fraction; e.g. width 1000 over
        // content 4000 gives 1000 × 0.25 = 250 px. A zero content size on either axis leaves both
        // bars unsized.
        if (bounds.size.width > 0 && bounds.size.height > 0) {
            if (_horizontalScrollBar != null) {
                double hRelSize = 1. * getWidth() / bounds.size.width;
                _horizontalScrollBar.setSize((int) (getWidth() * hRelSize + 0.5));
            }

            if (_verticalScrollBar != null) {
                double vRelSize = 1. * getHeight() / bounds.size.height;
                _verticalScrollBar.setSize((int) (getHeight() * vRelSize + 0.5));
            }
        }
    }

    public void setShowScrollBar(boolean isScrollBarShowed) {
        _isScrollBarShowed = isScrollBarShowed;
    }

    public boolean isScrollBarShowed() {
        return _isScrollBarShowed;
    }

    public void setAlwaysShowScrollBar(boolean isScrollBarAlwaysShowed) {
        // This only changes the drawables' visibility mode; whether the bars are drawn at all is
        // controlled separately by _isScrollBarShowed.
        _isScrollBarAlwaysShowed = isScrollBarAlwaysShowed;
        _horizontalScrollBar.setAlwaysVisible(isScrollBarAlwaysShowed);
        _verticalScrollBar.setAlwaysVisible(isScrollBarAlwaysShowed);
    }

    public boolean isAlwaysShowScrollBar() {
        return _isScrollBarAlwaysShowed;
    }

    @Override
    public ComponentStateType getComponentStateType() {
        // The page counts as loaded only when its sub-layout container does.
        return _layoutContainer.getComponentStateType();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Confines both bars to the page's new size and flags them to be resized on the next
        // updateScrollBars.
        _horizontalScrollBar.setMaxRight(getWidth());
        _horizontalScrollBar.setMaxBottom(getHeight());
        _verticalScrollBar.setMaxRight(getWidth());
        _verticalScrollBar.setMaxBottom(getHeight());
        _initScrollBarSize = true;

        // Parent bounds are refreshed on every size change, but initial bounds and the preview
        // only on the first non-zero size or after an unload.
        _layoutContainer.setParentBounds(new Constants.Rect(0, 0, w, h));
        if (w != 0 && h != 0 && (_firstInit || _isUnload)) {
            _firstInit = false;
            _layoutContainer.initBounds(new Constants.Rect(0, 0, w, h));
            _layoutContainer.initPreview(true);
            // The relayout and making the container visible are posted to the handler, so they run
            // on a later message-loop turn after the new bounds are set.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // One must relayout after bounds changed
                    _layoutContainer.requestLayout();
                    _layoutContainer.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void updateScrollBars(Constants.Rect bounds) {
        // Lengths are computed on first use or after a resize, and the flag is then cleared so
        // later calls only move the bars.
        if (!_horizontalScrollBar.isSizeReady() || _initScrollBarSize) {
            initScrollBars(bounds);
            _initScrollBarSize = false;
        }

        // A bar shorter than the view means the content overflows on that axis; its value is the
        // offset over the maximum offset, e.g. origin x −1500 with content 4000 and width 1000
        // gives 1500 / 3000 = 0.5. Otherwise the bar is hidden.
        if (_horizontalScrollBar.getSize() < getWidth()) {

            int maxTranslateX = (int) (bounds.size.width - getWidth());
            _horizontalScrollBar.setCurrentValue((float) -bounds.origin.x * 1f / maxTranslateX, true);
        } else {
            _horizontalScrollBar.hide();
        }

        if (_verticalScrollBar.getSize() < getHeight()) {

            int maxTranslateY = (int) (bounds.size.height - getHeight());
            _verticalScrollBar.setCurrentValue((float) -bounds.origin.y * 1f / maxTranslateY, true);
        } else {
            _verticalScrollBar.hide();
        }

        onScrollBarsUpdapted();
    }

    protected void onScrollBarsUpdapted() {
        // Lors du chargement et de l'initialisation des PageView
        // Il y des problèmes d'ordre de chargement du layoutContainer
        // Cela dit, on peut calculer le Main Marker si et seulement si
        // le layoutContainer à fini de se charger.
        if (_layoutContainer.getComponentStateType() == ILayoutPager.ComponentStateType.Loaded) {
            // Channels are built lazily on the first bar update after the container has loaded.
            if (_markerByChannels == null) {
                initMarkerChannels();
            }

            // checkMarkers runs only when the container holds layout elements and the channels
            // exist.
            if (!getLayoutContainer().getLayoutElements().isEmpty() && _markerByChannels != null) {
                checkMarkers();
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Save and restore keep any canvas state left by the page drawing from affecting the bars,
        // which are drawn afterwards in view coordinates.
        if (_isScrollBarShowed) {
            canvas.save();
            super.onDraw(canvas);
            canvas.restore();
            drawScrollBars(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    protected void drawScrollBars(Canvas c) {
        // vertical before
        _verticalScrollBar.draw(c);
        _horizontalScrollBar.draw(c);
    }

    /**
     * Pager scroll events are ignored by this page.
     */
    @Override
    public void onPagerScroll(Pager sender, int initialX, int initialY, int x, int y, int oldx,
            int oldy, int pageSize) {
    }

    @Override
    public void setFactorScale(double scale) {
        // Lifts the container's scale authorisation and limits only while the superclass applies
        // the factor; the finally block puts them back even if scaling throws.
        try {
            _layoutContainer.autorizeScale(true);
            _layoutContainer.applyLimitScale(false);
            _layoutContainer.disableLimit();

            super.setFactorScale(scale);
        } finally {
            _layoutContainer.autorizeScale(false);
            _layoutContainer.applyLimitScale(true);
            _layoutContainer.enableLimit();
        }
    }

    @Override
    public void unload(SnapDirectionType direction) {
        super.unload(direction);
        // Makes the next non-zero resize re-run the initial bounds setup.
        _isUnload = true;
    }

    @Override
    public void start() {
        super.start();
        _isUnload = false;
        // Each start clears the unload flag and records a sub-layout page display with
        // StatController.
        StatController.displaySubLayoutPage(_model);
    }

    public LayoutContainer.OnLayoutContainerScrollPermit getOnLayoutContainerScrollPermit() {
        return _layoutContainer.getOnLayoutContainerScrollPermit();
    }

    public void setOnLayoutContainerScrollPermit(
            LayoutContainer.OnLayoutContainerScrollPermit onLayoutContainerScrollPermit) {
        _layoutContainer.setOnLayoutContainerScrollPermit(onLayoutContainerScrollPermit);
    }

}
