package com.ralvavan.dp.connection.model;

import android.content.Context;

import java.util.Map;

/**
 * An entry of the featured items: an image ("imageSource"), an optional media ("mediaType", "mediaSrc") and the kind of its
 * link ("linkType"). It is saved with Gson, so it keeps no context and its listener is transient.
 */
public final class FeaturedItem {

    public enum FeaturedItemMediaType {
        image, video
    }

    public enum FeaturedItemLinkType {
        issue, title, url, custom
    }

    public interface FeaturedItemListener {
        void onFeaturedItemVisible(boolean isVisible);
    }

    private String _imageSource;
    private FeaturedItemMediaType _mediaType;
    private String _mediaSrc;
    private FeaturedItemLinkType _linkType;

    private transient FeaturedItemListener _featuredItemListener;

    public FeaturedItem(Context context, Map<String, Object> entry) {
        _imageSource = (String) entry.get("imageSource");
        _mediaSrc = (String) entry.get("mediaSrc");
        for (FeaturedItemMediaType mediaType : FeaturedItemMediaType.values()) {
            if (mediaType.name().equals(entry.get("mediaType"))) {
                _mediaType = mediaType;
            }
        }
        for (FeaturedItemLinkType linkType : FeaturedItemLinkType.values()) {
            if (linkType.name().equals(entry.get("linkType"))) {
                _linkType = linkType;
            }
        }
    }

    public String getImageSource() {
        return _imageSource;
    }

    public FeaturedItemMediaType getMediaType() {
        return _mediaType;
    }

    public String getMediaSrc() {
        return _mediaSrc;
    }

    public FeaturedItemLinkType getLinkType() {
        return _linkType;
    }

    public void setFeaturedItemListener(FeaturedItemListener featuredItemListener) {
        _featuredItemListener = featuredItemListener;
    }
}
