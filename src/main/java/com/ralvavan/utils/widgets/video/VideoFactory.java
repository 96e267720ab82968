/*
 * getInterfaceVideo returns a private VideoView subclass, so callers see only InterfaceVideo.
 */
package com.ralvavan.utils.widgets.video;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

public class VideoFactory {

    public static InterfaceVideo getInterfaceVideo(Context context) {
        return new Video(context);
    }

    /**
     * The platform's VideoView, which already has every other member of InterfaceVideo.
     */
    private static class Video extends VideoView implements InterfaceVideo {

        Video(Context context) {
            super(context);
        }

        @Override
        public View getView() {
            // The player is itself the view, so the returned object goes straight into a layout.
            return this;
        }
    }
}
