/*
 * Shows a rectangle selection over a ReaderView and shares a JPEG of the selected area. start
 * stores the target view in the ActivityExtraReference singleton and puts the default rectangle
 * into the intent. onCreate reads both back and builds the selection tool over the target's padded
 * layout container, clamped to the screen. A menu bar with a share button fades out while the user
 * drags the selection and fades back in 750 ms after the drag ends. Sharing draws the snapshot on
 * the UI thread, writes the file on a worker thread, sends an ACTION_SEND intent and finishes the
 * activity.
 */
package com.ralvavan.dp.reader;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.widgets.RectSelectionTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

@SuppressLint("NewApi")
public class ClippingToolActivity extends ReportableActivity implements RectSelectionTool.RectSelectionToolListener, Animation.AnimationListener {

    // // const

    /**
     * Parcelable extra (Rect) to select a default rect when invoking
     * ClippingToolActivity. Try to avoid it from beeing null.
     */
    public static final String EXTRA_DEFAULT_SELECTION_RECT = "ExtraRectDefaultSelection";


    // // static attr
    protected static Class<?> sSeletedClippingToolActivity = ClippingToolActivity.class;

    // // attr
    protected ReaderView _target = null;
    protected View _menu;
    protected FrameLayout _rootFrameLayout;

    protected AlphaAnimation _fadeIn;
    protected AlphaAnimation _fadeOut;

    protected RectSelectionTool _selectionTool;

    /**
     * Posted with a delay from onRectUserInteractionEnd and cancelled in
     * onRectUserInteractionStart, so a fade-in never fires during a new drag.
     */
    protected Runnable _fadeInTask = new Runnable() {

        @Override
        public void run()
        {
            _menu.clearAnimation();
            _menu.startAnimation(_fadeIn);
        }
    };

    /**
     * Holds a View.OnLayoutChangeListener only on Honeycomb and later, and stays null below that.
     * It is cast back at the points where it is registered and removed.
     */
    protected Object _onTargetLayoutChangeListener;


    /**
     * Use this method to start an instance of ClippingToolActivity.
     *
     * @param ctx : the context that will be used to start the activity
     * @param target : The target to snapshot/share
     * @param clipRect : the default clip rectangle
     */
    public static void start(Context ctx, ReaderView target, Rect clipRect) {
        if (target == null)
            throw new IllegalArgumentException("Specified target is null, derp.");
        // The view itself travels through the ActivityExtraReference singleton, because an intent
        // extra can only carry parcelable or serializable data. onCreate reads it back under the
        // same ReaderView.class key.
        ActivityExtraReference.getInstance().putExtra(ReaderView.class, target);

        Intent startClipping = new Intent(ctx, sSeletedClippingToolActivity);
        // clipRect may be null. It is read back in onCreate and passed straight to
        // RectSelectionTool.
        startClipping.putExtra(ClippingToolActivity.EXTRA_DEFAULT_SELECTION_RECT, clipRect);
        ctx.startActivity(startClipping);
    }

    /**
     * Override the default ClippingToolActivity, for every instantiation of
     * ClippingToolActivity done with the start(Context, ReaderView, Rect)
     * method after this has been done.
     *
     * @param newActivity : the new ClippingToolActivity to use in start.
     */
    public static void setDefaultClippingToolActivity(Class<?> newActivity) {
        sSeletedClippingToolActivity = newActivity;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The target must have been stored by start. If it was not, onCreate throws before any UI
        // is built.
        _target = (ReaderView) ActivityExtraReference.getInstance().getExtra(ReaderView.class);
        if (_target == null)
            throw new IllegalArgumentException("ActivityExtraReference, didn't contain a target view (or it was filled with a null value).");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            _onTargetLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    // Make sure something has changed in the bounds.
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        // Create new rect that takes padding into account.
                        Rect newRect = createRectWithTargetPadding(left, top, right, bottom);
                        // Padding is first removed from the new bounds, and the selection is then
                        // reset to the middle half. For example, bounds of 0,0,800,1200 give a
                        // selection of 200,300,600,900.
                        _selectionTool.setAvailableSurface(newRect);

                        // Change selection for something descent.
                        _selectionTool.setSelection(newRect.left + newRect.width() / 4, newRect.top + newRect.height() / 4, newRect.right - newRect.width()
                                / 4, newRect.bottom - newRect.height() / 4);
                    }
                }
            };
            _target.addOnLayoutChangeListener((View.OnLayoutChangeListener) _onTargetLayoutChangeListener);
        }
        _menu = buildMenuBar();

        // Both fades last 250 ms and report to this activity, so onAnimationStart and
        // onAnimationEnd can switch the menu's visibility.
        _fadeIn = new AlphaAnimation(0, 1);
        _fadeIn.setAnimationListener(this);
        _fadeIn.setDuration(250);
        _fadeOut = new AlphaAnimation(1, 0);
        _fadeOut.setAnimationListener(this);
        _fadeOut.setDuration(250);

        // Create the selection "box" and register as listener.
        _selectionTool = new RectSelectionTool(this, computeLayoutContainerRect(), (Rect) getIntent().getParcelableExtra(EXTRA_DEFAULT_SELECTION_RECT), this);

        // Frame layout with selection then menu.
        _rootFrameLayout = new FrameLayout(this);
        // The menu is added after the selection tool, so the FrameLayout draws it on top.
        _rootFrameLayout.addView(_selectionTool);
        _rootFrameLayout.addView(_menu);

        setContentView(_rootFrameLayout);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDestroy()
    {
        super.onDestroy();

        // Uses the same version check as the registration, so the listener added in onCreate is
        // removed and the target stops calling into this activity's selection tool.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            _target.removeOnLayoutChangeListener((View.OnLayoutChangeListener) _onTargetLayoutChangeListener);

        // Reactivate all EventWell
        EventWellLayout.getInstance(getApplicationContext()).activate();
    }

    protected Rect createRectWithTargetPadding(int left, int top, int right, int bottom){
        // Insets the bounds by the current layout container's padding. For example, 0,100,800,1300
        // with 10 px of padding on each side gives 10,110,790,1290.
        View layoutContainer = _target.getCurrentLayoutContainer();
        return new Rect(left + layoutContainer.getPaddingLeft(),
                top + layoutContainer.getPaddingTop(),
                right - layoutContainer.getPaddingRight(),
                bottom - layoutContainer.getPaddingBottom());
    }

     protected Rect computeLayoutContainerRect(){
        int[] loc = new int[2];
        View layoutContainer = _target.getCurrentLayoutContainer();
        // Uses screen coordinates, so the rectangle matches where the container actually appears
        // on the screen.
        layoutContainer.getLocationOnScreen(loc);

        Rect targetRect = createRectWithTargetPadding(loc[0], loc[1], loc[0] + layoutContainer.getWidth(), loc[1] + layoutContainer.getHeight());

        // Clamps the rectangle to the screen. For example, a location of -50,80 with a size of
        // 900x1200 on an 800x1280 display becomes 0,80,800,1280.
        if (targetRect.left < 0)
            targetRect.left = 0;
        if (targetRect.top < 0)
            targetRect.top = 0;
        Point screenSize = DeviceUtils.getDisplaySize(this);
        if (targetRect.right > screenSize.x)
            targetRect.right = screenSize.x;
        if (targetRect.bottom > screenSize.y)
            targetRect.bottom = screenSize.y;

        return targetRect;
    }

    public Bitmap takeSnapshot() {
        // Draw the selected part of the ReaderView.
         return ViewUtils.drawViewRect(_target, _selectionTool.getSelection(), null);
    }

    public View buildMenuBar()
    {
        LinearLayout menuBar = new LinearLayout(this);
        menuBar.setGravity(Gravity.RIGHT);
        menuBar.setPadding(3, 3, 3, 3);
        menuBar.setBackgroundColor(0xCC222222);
        // Spans the full width at the top of the root FrameLayout and wraps its height.
        menuBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Button
        ImageButton share = new ImageButton(this);
        share.setImageResource(android.R.drawable.ic_menu_share);
        share.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disables the button against repeated taps. It is not re-enabled, because both
                // the success path and the error path finish the activity.
                share.setEnabled(false);

                // The snapshot is drawn here on the UI thread, before the worker thread starts, so
                // the view is drawn on the thread that owns it.
                final Bitmap snapshot = takeSnapshot();
                final ProgressDialog pd = new ProgressDialog(ClippingToolActivity.this);
                pd.setTitle(getString(R.string.afdpreaderengine_ledraw_wait));
                pd.setMessage(getString(R.string.afdpreaderengine_ledraw_saving));
                // A non-cancelable, indeterminate dialog blocks interaction until the finally
                // block dismisses it.
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();

                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // TODO clear old images.
                            File tempSnapshot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/clip.jpg");
                            // Creates the Pictures directory if needed. Every share writes to the
                            // same clip.jpg, replacing the previous file.
                            tempSnapshot.getParentFile().mkdirs();
                            OutputStream os = new FileOutputStream(tempSnapshot);
                            snapshot.compress(Bitmap.CompressFormat.JPEG, 90, os);
                            // The stream is closed before the intent is sent, so the JPEG (quality
                            // 90) is fully written when another app opens it.
                            IOUtils.closeQuietly(os);

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempSnapshot));
                            intent.setType("image/jpeg");

                            startActivity(intent);
                            // The activity finishes right after handing off the share, so the
                            // selection screen does not remain behind it.
                            ClippingToolActivity.this.finish();
                        }
                        catch (Exception e)
                        {
                            // Any failure while saving or sharing lands here, including a failed
                            // mkdirs or stream error.
                            Log.d("ClippingToolActivity", "Error while saving snapshot: " + e.getMessage());
                            e.printStackTrace();
                            // The dialog shows on the UI thread, and the activity finishes once it is closed.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DialogUtils.showSimpleDialog(ClippingToolActivity.this, android.R.drawable.ic_dialog_alert,
                                            getString(R.string.afdpreaderengine_dialog_title_error), getString(R.string.afdpreaderengine_ledraw_error), new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    finish();
                                                }
                                            });
                                }
                            });
                        }
                        finally
                        {
                            pd.dismiss();
                        }
                    }
                }).start();

            }
        });
        menuBar.addView(share);

        return menuBar;
    }

    @Override
    public void onRectUserInteractionStart()
    {
        // Starts the fade-out only if the menu is still showing, then cancels any pending delayed
        // fade-in.
        if (_menu.getVisibility() != View.GONE) {
            _menu.clearAnimation();
            _menu.startAnimation(_fadeOut);
        }
        _menu.removeCallbacks(_fadeInTask);
    }

    @Override
    public void onRectUserInteractionEnd()
    {
        // The menu reappears 750 ms after the drag ends. A new drag before then cancels this task.
        _menu.postDelayed(_fadeInTask, 750);
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        if (animation == _fadeIn) {
            // Makes the menu visible when the fade-in starts; a menu left GONE by the fade-out
            // would not show the animation otherwise.
            _menu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Sets GONE after the fade-out, because an AlphaAnimation without fillAfter returns the
        // view to full opacity when it ends.
        if (animation == _fadeOut)
            _menu.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public void onSelectionDraw(Canvas canvas, Rect currentSelection)
    {
        // Delegates drawing to the selection tool's default style. A subclass can override this to
        // draw the selection differently.
        _selectionTool.drawDefaultStyleSelectionAndHandles(canvas);
    }

}
