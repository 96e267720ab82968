package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A marker: an invisible zone of a (sub-layout) page. Of the markers of one channel, the one in
 * view is the main marker of that channel.
 */
public class LEMarkerDescription extends LayoutElementDescription {

    private String _channelId;

    public LEMarkerDescription(String id, Constants.Rect relativeFrame, Constants.Size originalPageSize, String channelId) {
        super(id, relativeFrame, originalPageSize);
        _channelId = channelId;
    }

    public String getChannelId() {
        return _channelId;
    }
}
