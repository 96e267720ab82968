package com.ralvavan.dp.reader.layoutelements.marker;

import android.content.Context;
import android.graphics.Rect;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

/**
 * An invisible zone of a sub-layout page; its sub-layout orders the markers of a channel by position and
 * keeps for each the scroll range in which it is the channel's main marker.
 */
public class LEMarker extends LayoutElement<LEMarkerDescription> implements Comparable<LEMarker> {

    private int _orderPosition;
    private int _startPosition;
    private int _endPosition;
    private final Rect _visibleRect = new Rect();

    public LEMarker(Context context) {
        super(context);
    }

    public void setOrderPosition(int orderPosition) {
        _orderPosition = orderPosition;
    }

    public int getStartPosition() {
        return _startPosition;
    }

    public void setStartPosition(int startPosition) {
        _startPosition = startPosition;
    }

    public int getEndPosition() {
        return _endPosition;
    }

    public void setEndPosition(int endPosition) {
        _endPosition = endPosition;
    }

    /**
     * @return true when a part of the marker shows through its parents
     */
    public boolean isVisibleFromParentRect() {
        return getLocalVisibleRect(_visibleRect);
    }

    @Override
    public int compareTo(LEMarker another) {
        return Integer.valueOf(_orderPosition).compareTo(another._orderPosition);
    }
}
