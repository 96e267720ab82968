package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A page of the reader's pager: a LayoutContainer filling the view. The markers of the page are
 * grouped by channel; the main marker of a channel is the one in view. buildUI() must be called
 * once after construction.
 */
public class LayoutPagerPage extends FrameLayout implements ILayoutPager, LayoutContainer.OnLoadingListener {

    protected LayoutContainer _layoutContainer;
    protected Page _model;
    protected Handler _handler = SafeHandler.getInstance().createHandler();
    protected Hashtable<String, ArrayList<LEMarker>> _markerByChannels;
    private Hashtable<String, LEMarker> _mainMarkers = new Hashtable<String, LEMarker>();

    public LayoutPagerPage(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void buildUI() {
        _layoutContainer = new LayoutContainer(getContext());
        _layoutContainer.addOnLoadingListener(this);
        addView(_layoutContainer);
    }

    public void updateModel(Page model) {
        _model = model;
        _markerByChannels = null;
        _mainMarkers.clear();
        _layoutContainer.setModel(model);
    }

    public LayoutContainer getLayoutContainer() {
        return _layoutContainer;
    }

    public void preload(SnapDirectionType direction) {
        _layoutContainer.preload(direction);
    }

    public void load() {
        _layoutContainer.load(false);
    }

    public void start() {
        _layoutContainer.start();
    }

    public void unload(SnapDirectionType direction) {
        _layoutContainer.unload();
    }

    @Override
    public ComponentStateType getComponentStateType() {
        return _layoutContainer.getComponentStateType();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != 0 && h != 0) {
            _layoutContainer.initBounds(new Constants.Rect(0, 0, w, h));
            _layoutContainer.initPreview(true);
            // The bounds were set inside the layout pass: the elements are laid out at them after it
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _layoutContainer.requestLayout();
                }
            });
        }
    }

    public void setFactorScale(double scale) {
        _layoutContainer.setScale(scale);
    }

    /**
     * The pager moved; a page that follows the scroll overrides this.
     */
    public void onPagerScroll(Pager sender, int initialX, int initialY, int x, int y, int oldx, int oldy, int pageSize) {
    }

    @Override
    public void onLoaded(LayoutContainer sender) {
        if (_markerByChannels == null) {
            initMarkerChannels();
        }
        checkMarkers();
    }

    /**
     * Groups the page's markers by their channel.
     */
    protected void initMarkerChannels() {
        _markerByChannels = new Hashtable<String, ArrayList<LEMarker>>();
        for (LayoutElement<?> element : _layoutContainer.getLayoutElements()) {
            if (element instanceof LEMarker) {
                String channel = ((LEMarker) element).getLayoutElementDescription().getChannelId();
                if (!_markerByChannels.containsKey(channel)) {
                    _markerByChannels.put(channel, new ArrayList<LEMarker>());
                }
                _markerByChannels.get(channel).add((LEMarker) element);
            }
        }
        resetAnchorsPositions();
    }

    /**
     * Sets the scroll range of each marker; a page that scrolls overrides this.
     */
    public void resetAnchorsPositions() {
    }

    /**
     * @return the first marker of the channel in view, or null
     */
    protected LEMarker computeMainMarker(String channelID) {
        for (LEMarker marker : _markerByChannels.get(channelID)) {
            if (marker.isVisibleFromParentRect()) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Updates the main marker of each channel.
     */
    protected void checkMarkers() {
        _mainMarkers.clear();
        for (String channel : _markerByChannels.keySet()) {
            LEMarker marker = computeMainMarker(channel);
            if (marker != null) {
                _mainMarkers.put(channel, marker);
            }
        }
    }

    public LEMarker getMainMarker(String channelID) {
        return _mainMarkers.get(channelID);
    }
}
