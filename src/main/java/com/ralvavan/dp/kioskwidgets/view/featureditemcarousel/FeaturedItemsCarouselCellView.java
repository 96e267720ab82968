/*
 * Shows one featured item as a full-size cover image and, for video items, plays the video on top
 * of it. updateModel binds an item, loads its cover, registers the cell as the item's listener and
 * adds a transparent black video layer. When the item reports the cell visible, startVideo plays a
 * locally stored copy or streams the remote URL while queueing a download. onPrepared then fades
 * the video in over the cover. Completion or loss of visibility calls stopVideo, which releases
 * the player and restores the cover. Clicks are forwarded to every carousel listener.
 */
package com.ralvavan.dp.kioskwidgets.view.featureditemcarousel;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.utils.DocumentFileManager;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.widgets.video.InterfaceVideo;
import com.ralvavan.utils.widgets.video.VideoFactory;
import com.ralvavan.utils.widgets.viewpager.PagerItemListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as its own click handler, pager model receiver, item visibility listener and media-prepared
 * listener, so all callbacks arrive at this one object.
 */
public class FeaturedItemsCarouselCellView extends FrameLayout implements View.OnClickListener, PagerItemListener<FeaturedItem>, FeaturedItem.FeaturedItemListener, MediaPlayer.OnPreparedListener {


    /**
     * Cover image view.
     */
    private AsyncImageView _coverView;

    /**
     * Bottom-most child: it is added before the cover in buildUI, so everything else draws over
     * it.
     */
    private ImageView _imageView;

    /**
     * Black container for the video view; it stays at alpha 0 until onPrepared fades it in, and is
     * only in the view tree while a video item is bound.
     */
    private LinearLayout _videoLayout;

    /**
     * Non-null only between startVideo and stopVideo; startVideo builds a player only when this is
     * null, so a repeated start while playing does nothing.
     */
    private InterfaceVideo _videoView;

    private Drawable _defaultImageDrawable = null;

    private FeaturedItemsCarouselVideoListener _carouselVideoListener;

    /**
     * stopVideo reads this without a null check, so an item must be bound before stopVideo can
     * run.
     */
    private FeaturedItem _featuredItem;

    /**
     * Full-size overlay centring a 60dp progress box; added only while a remote stream is loading
     * and removed in onPrepared or stopVideo.
     */
    private LinearLayout _spinnerContainer;

    /**
     * Copy-on-write lets onClick iterate while setCarouselListener replaces the contents.
     */
    private CopyOnWriteArrayList<FeaturedItemsCarouselListener> _carouselListeners = new CopyOnWriteArrayList<FeaturedItemsCarouselListener>();

    /**
     * Constructor
     *
     * @param context the current context
     */
    public FeaturedItemsCarouselCellView(Context context) {
        super(context);
        // Building the children here guarantees _coverView exists before setDefaultImageResource
        // or updateModel touch it.
        buildUI();
    }

    /**
     * Set the default drawable.
     *
     * @param defaultImageDrawable drawable to set
     */
    public void setDefaultImageResource(Drawable defaultImageDrawable) {
        this._defaultImageDrawable = defaultImageDrawable;
        // Applied at once so the placeholder shows while the cover URL is still loading.
        _coverView.setDefaultImageDrawable(_defaultImageDrawable);
    }

    /**
     * Initializes the view.
     */
    protected void buildUI() {

        _imageView = new ImageView(getContext());
        LayoutParams matchMatchLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _imageView.setLayoutParams(matchMatchLayoutParams);

        // COVER CONTENT
        _coverView = new AsyncImageView(getContext());
        _coverView.setEnableFitBottom(false);
        ViewGroup.LayoutParams matchMatch = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _coverView.setLayoutParams(matchMatch);
        // FIT_CENTER keeps the whole image visible and letterboxed rather than cropped.
        _coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _coverView.setOnClickListener(this);

        _videoLayout = new LinearLayout(getContext());
        ViewGroup.LayoutParams matchMatchLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _videoLayout.setLayoutParams(matchMatchLayout);
        _videoLayout.setGravity(Gravity.CENTER);
        // Opaque black gives letterboxed video a solid background. View.setAlpha exists only from
        // API 11, so on older devices the layer is visible as soon as it is added.
        _videoLayout.setBackgroundColor(0xFF000000);
        if (Build.VERSION.SDK_INT >= 11) {
            _videoLayout.setAlpha(0);
        }

        // Spinner view
        _spinnerContainer = new LinearLayout(getContext());
        LinearLayout.LayoutParams matchMatchLinearLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _spinnerContainer.setLayoutParams(matchMatchLinearLayout);
        _spinnerContainer.setGravity(Gravity.CENTER);
        // Container
        LinearLayout container = new LinearLayout(getContext());
        // 60dp is converted to pixels so the spinner box keeps the same physical size on every
        // screen density.
        LinearLayout.LayoutParams sizeLayout = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), 60), Pixels.convertDipsToPixels(getContext(), 60));
        container.setLayoutParams(sizeLayout);
        container.setGravity(Gravity.CENTER);
        container.setBackgroundResource(R.drawable.afdpkw_spinner_video);
        if (Build.VERSION.SDK_INT >= 11) {
            container.setAlpha(0.85f);
        }
        ProgressBar spinnerVideo = new ProgressBar(getContext());
        LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerVideo.setLayoutParams(spinnerLayout);
        container.addView(spinnerVideo);
        _spinnerContainer.addView(container);

        // FrameLayout draws later children on top: image, then cover, then the video layer and
        // spinner added later by updateModel and startVideo.
        addView(_imageView);
        addView(_coverView);

    }


    @Override
    protected void onDetachedFromWindow() {
        // Unregistering stops the item from calling back into a detached cell, and any playing
        // video is released.
        if (_featuredItem != null) {
            _featuredItem.setFeaturedItemListener(null);
        }
        if (_videoView != null) {
            stopVideo();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach cleared the registration, so it is restored here when the same cell is shown
        // again.
        if (_featuredItem != null) {
            _featuredItem.setFeaturedItemListener(this);
        }
    }

    /**
     * Set the featured item listener.
     *
     * @param carouselListener the listener to set
     */
    public void setCarouselListener(List<FeaturedItemsCarouselListener> carouselListener) {
        // The list's contents are copied, so later changes to the caller's list do not reach this
        // cell.
        this._carouselListeners.clear();
        this._carouselListeners.addAll(carouselListener);
    }

    /**
     * Set video listener.
     *
     * @param listener the listener to set
     */
    public void setVideoListener(FeaturedItemsCarouselVideoListener listener) {
        this._carouselVideoListener = listener;
    }

    /**
     * Get the current featured item.
     *
     * @return the current featured item.
     */
    public FeaturedItem getFeaturedItem() {
        return _featuredItem;
    }

    /**
     * Call listener when a video stop.
     */
    private void performEndVideo() {
        // The listener is told before stopVideo, so it still receives the live player rather than
        // null.
        if (_carouselVideoListener != null) {
            _carouselVideoListener.videoEndPlaying(this, _videoView);
        }
        stopVideo();
    }

    /**
     * Call listener when the video start playing.
     */
    private void performStartVideo() {
        if (_carouselVideoListener != null) {
            _carouselVideoListener.videoStartPlaying(this, _videoView);
        }
    }

    /**
     * Stop the video and restore the cover.
     */
    public void stopVideo() {
        // For video items the cover is restored 150 ms later on the calling thread's looper
        // instead of immediately.
        if (_featuredItem.getMediaType() == FeaturedItem.FeaturedItemMediaType.video) {
        	Handler handler = new Handler();
        	handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reinitVisibility();
                }
            }, 150);
        }

        if (_spinnerContainer.getParent() != null) {
            removeView(_spinnerContainer);
        }

        if (_videoView != null) {
            if (Build.VERSION.SDK_INT >= 12) {
                // Cancelling fires onAnimationCancel, which hides the cover; the delayed
                // reinitVisibility above then shows it again.
                _videoLayout.animate().cancel();
            }
            // The player is suspended, detached and dropped, so the next startVideo builds a fresh
            // one.
            _videoView.suspend();
            _videoLayout.removeAllViews();
            _videoView = null;
        }
    }

    private void reinitVisibility() {
        _coverView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 11) {
        	_coverView.setAlpha(1);
        	_videoLayout.setAlpha(0);
        }
    }

    /**
     * Start the video if the current featured item is a video and has a valid URL.
     */
    public void startVideo() {
        // Non-video items and video items with an empty source never create a player.
        if (_featuredItem != null && _featuredItem.getMediaType() == FeaturedItem.FeaturedItemMediaType.video && !TextUtils.isEmpty(_featuredItem.getMediaSrc())) {
            if (_videoView == null) {
                //Init the video view
                _videoView = VideoFactory.getInterfaceVideo(getContext());

                _videoView.getView().setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17));
                _videoView.getView().setBackgroundColor(Color.TRANSPARENT);

                // Guards against adding a view that is already in a parent, which would throw.
                if (_videoView.getView().getParent() == null) {
                	_videoLayout.addView(_videoView.getView());
                }
                _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        performEndVideo();
                    }
                });
                _videoView.setOnPreparedListener(this);

                // Stays false only when no local copy exists and there is no connection, so
                // nothing could be played.
                boolean statTrying = false;

                // Split the url by "/" to get the video file name
                String mediaSrc = _featuredItem.getMediaSrc();
                // The last path segment names the cached file, e.g. "a/b/clip" gives "clip",
                // stored as "clip.mp4".
                String[] arraySplit = mediaSrc.split("/");
                String videoFileName = arraySplit[arraySplit.length - 1];

                if (!StringUtils.isNullOrEmpty(videoFileName)) {
                    // This file name is built the same way as in downloadVideoWithURL, so a
                    // finished download is found here next time.
                    videoFileName += ".mp4";
                    //Check in the local storage is the file exist
                    if (DocumentFileManager.getInstance(getContext()).documentFileExist(videoFileName)) {
                        //Make video path
                        String videoPath = DocumentFileManager.getInstance(getContext()).documentFilePath(videoFileName);
                        setVideoPath(videoPath);
                        statTrying = true;
                    }
                    //Else, try to download and play the video
                    else {
                        // With no local copy the video streams from the URL and is also downloaded
                        // for later use; the spinner covers the wait until onPrepared.
                        if (Internet.checkInternetConnection(getContext())) {
                            if (_spinnerContainer.getParent() == null) {
                                addView(_spinnerContainer);
                            }
                            setVideoURL(_featuredItem.getMediaSrc());
                            downloadVideoWithURL(_featuredItem.getMediaSrc());
                            statTrying = true;
                        }
                    }
                } else {
                    if (Internet.checkInternetConnection(getContext())) {
                        if (_spinnerContainer.getParent() == null) {
                            addView(_spinnerContainer);
                        }
                        setVideoURL(_featuredItem.getMediaSrc());
                        downloadVideoWithURL(_featuredItem.getMediaSrc());
                        statTrying = true;
                    }
                }

                // Notifies the listener and stops, leaving the cover image on screen.
                if (!statTrying) {
                    //If we couldn't load the video, we only display the cover image
                    performEndVideo();
                }
            }
        }
    }

    /**
     * Set the video uri from the stored file.
     *
     * @param videoPath the local path of the video file
     */
    private void setVideoPath(String videoPath) {
        _videoView.setVideoPath(videoPath);
        _videoView.getView().requestFocus();
        // Reports start as soon as the source is set, before the player has prepared.
        performStartVideo();
    }

    /**
     * Set the video uri from the remote file.
     *
     * @param url the remote URL.
     */
    private void setVideoURL(String url) {
        Uri uri = Uri.parse(url);
        _videoView.setVideoURI(uri);
        _videoView.getView().requestFocus();
        performStartVideo();
    }

    /**
     * Download the file for future use.
     *
     * @param url the remote URL of the video
     */
    private void downloadVideoWithURL(String url) {
        String[] arraySplit = url.split("/");
        // The segment without ".mp4" is the download key, and isPendingDownload keeps a cell shown
        // again mid-download from queueing a duplicate.
        String videoIdentifier = arraySplit[arraySplit.length - 1];
        String videoFileName = videoIdentifier + ".mp4";
        if (!DocumentFileManager.getInstance(getContext()).isPendingDownload(videoIdentifier)) {
            DocumentFileManager.getInstance(getContext()).downloadFile(videoIdentifier, videoFileName, url);
        }
    }

    @Override
    public void updateModel(FeaturedItem featuredItem) {
        // The previous item is unbound and its video released before the new item replaces it, so
        // old callbacks cannot reach the rebound cell.
        if (_featuredItem != null) {
            _featuredItem.setFeaturedItemListener(null);
        }

        if (_videoView != null) {
            stopVideo();
        }

        this._featuredItem = featuredItem;

        // A previous video may have hidden or faded the cover, so it is reset to fully shown.
        _coverView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 11) {
        	_coverView.setAlpha(1);
        }
        
		if (_defaultImageDrawable != null) {
            _coverView.setDefaultImageDrawable(_defaultImageDrawable);
		}

        // After stopVideo _videoView is always null, so the video layer is removed on every rebind
        // and re-added below only for video items.
        if (_videoView == null && _videoLayout != null && _videoLayout.getParent() != null) {
            removeView(_videoLayout);
        }

        // Set the cover image
        if (featuredItem != null) {
            if (!TextUtils.isEmpty(featuredItem.getImageSource())) {
                String[] arraySplit = featuredItem.getImageSource().split("/");
                String imageIdentifier = arraySplit[arraySplit.length - 1];
                // The last segment of the image URL is passed as the cover's identifier alongside
                // the URL.
                _coverView.setUrl(featuredItem.getImageSource(), imageIdentifier);
            }
            // Registration lets the item's visibility callbacks start and stop the video.
            _featuredItem.setFeaturedItemListener(this);

            // Only the cell's own click listener is cleared; the cover keeps the one set in
            // buildUI, and it fills the cell.
            if (featuredItem.getLinkType() == FeaturedItem.FeaturedItemLinkType.custom) {
                setOnClickListener(null);
            }

            // If the video is defined, show it
            if (featuredItem.getMediaType() == FeaturedItem.FeaturedItemMediaType.video && featuredItem.getMediaSrc() != null) {
                // The layer starts transparent so the cover stays visible until the video is
                // prepared.
                if (_videoLayout.getParent() == null && _videoView == null) {
                	if (Build.VERSION.SDK_INT >= 11) {
                		_videoLayout.setAlpha(0);
                	}
                    addView(_videoLayout);
                }

                _coverView.setOnClickListener(this);
                // The video layer sits over the cover, so it needs the same handler for taps to
                // reach the listeners.
                _videoLayout.setOnClickListener(this);
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (_featuredItem != null) {
            // Each listener receives this cell and its item, with false as the third argument.
            for (FeaturedItemsCarouselListener listener : _carouselListeners) {
                listener.onFeaturedItemsSelected(this, _featuredItem, false);
            }
        }
    }

    @Override
    public void onFeaturedItemVisible(boolean isVisible) {
        // Visible starts playback; hidden releases the player and restores the cover.
        if (isVisible) {
            //Start video
            startVideo();
        } else {
            stopVideo();
        }
    }

    @SuppressLint("NewApi")
	@Override
    public void onPrepared(MediaPlayer mp) {
        // Preparation can finish after stopVideo has dropped the player; the null check then skips
        // the fade and the start.
        if (_videoView != null) {
            if (_spinnerContainer.getParent() != null) {
                removeView(_spinnerContainer);
            }
            if (Build.VERSION.SDK_INT >= 11) {
                _videoLayout.setAlpha(0);
                // A 500 ms fade from 0 to 1; the cover is hidden once the video is fully opaque.
                _videoLayout.animate().alpha(1).setDuration(500).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    	_coverView.setAlpha(0);
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    	// On cancel the end state is forced at once, so the cover is hidden and
                    	// the video fully shown.
                    	_coverView.setAlpha(0);
                    	_videoLayout.setAlpha(1);
                    }
                });
            }
            // Playback starts while the fade runs, so frames appear as the layer becomes opaque.
            _videoView.start();
        }
    }
}
