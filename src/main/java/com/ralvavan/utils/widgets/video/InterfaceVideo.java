/*
 * Lets callers drive a video player through these methods without knowing its class; getView gives
 * the View to put into a layout.
 */
package com.ralvavan.utils.widgets.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

/**
 * A video player view.
 */
public interface InterfaceVideo {

    View getView();

    void setVideoPath(String path);

    void setVideoURI(Uri uri);

    void start();

    void suspend();

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
}
