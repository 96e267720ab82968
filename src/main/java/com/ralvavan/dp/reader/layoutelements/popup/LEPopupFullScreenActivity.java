/*
 * Shows a single layout element full screen. onCreate reads the element description from
 * ActivityExtraReference keyed by this class, builds the element with LayoutElementFactory, nests
 * it in a centred LinearLayout and FrameLayout, and registers a layout listener before loading the
 * element manually. That listener runs once per registration, after the container has a real size,
 * and sizes the element to fit; a configuration change registers it again so bounds are
 * recomputed. Pause and resume are forwarded to the element, and any activity result closes this
 * screen.
 */
package com.ralvavan.dp.reader.layoutelements.popup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementUtils;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.utils.ActivityExtraReference;

/**
 * CGE Activity in fullScreen on a instance of {@link LayoutElement}
 */
public class LEPopupFullScreenActivity extends ReportableActivity {

    public static final String EXTRA_LAYOUT_ELEMENT_CONTENT = "LESerializableContent";

    /**
     * Organisation of the View:
     * <pre>
     * {@link this._globalContainer}
     *          |_{@link this._layoutElementContainer}
     *                             |_{@link this._contentLayoutElement}
     * </pre>
     */

    private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // Removed first so the bounds are computed once per registration; later layout passes
            // do not re-run it unless it is added again.
            _globalContainer.getViewTreeObserver().removeGlobalOnLayoutListener(_globalLayoutListener);

            // Web view descriptions and descriptions with a zero relative width or height fill the
            // whole container instead of keeping their proportions.
            if (_leDescription != null && !(_leDescription instanceof LEWebViewDescription) && _leDescription.getRelativeFrame().size.width > 0 && _leDescription.getRelativeFrame().size.height > 0) {
                // Scale that makes the element's width, relative width times original page width,
                // match the container width, e.g. container 1080 px, relative width 0.5, page
                // width 768 gives 1080 / 384 = 2.8125.
                double initialScale = _globalContainer.getWidth() / (_leDescription.getRelativeFrame().size.width * _leDescription.getOriginalPageSize().width);
                // Same calculation against the heights, giving the scale that fits the element to
                // the container height.
                double initialScaleVertical = _globalContainer.getHeight() / (_leDescription.getRelativeFrame().size.height * _leDescription.getOriginalPageSize().height);

                Constants.Rect absoluteBounds = LayoutElementUtils.getOriginalBounds(_leDescription, initialScale);

                Constants.Rect verticalBounds = LayoutElementUtils.getOriginalBounds(_leDescription, initialScaleVertical);
                // Height-fitted bounds are used when they fit inside the container in both
                // directions; otherwise the width-fitted bounds are kept.
                if (verticalBounds.size.width <= _globalContainer.getWidth() && verticalBounds.size.height <= _globalContainer.getHeight()) {
                    absoluteBounds.set(verticalBounds);
                }
                _contentLayoutElement.setBounds(absoluteBounds);
            } else {
                _contentLayoutElement.setBounds(new Constants.Rect(0, 0, _globalContainer.getWidth(), _globalContainer.getHeight()));
            }
        }
    };

    private LinearLayout _globalContainer;
    private LayoutElementDescription _leDescription;
    private FrameLayout _layoutElementContainer;


    private LayoutElement<?> _contentLayoutElement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent();
        // The description comes from the shared extra holder keyed by this class, not from the
        // intent extras.
        _leDescription = (LayoutElementDescription) ActivityExtraReference.getInstance().getExtra(LEPopupFullScreenActivity.class);

        if (_leDescription != null) {
            _contentLayoutElement = LayoutElementFactory.getLayoutElement(_leDescription, this);

            // build the ui of the CGE
            buildUI();

            // Bounds depend on the container's measured size, which is only known after the first
            // layout, so they are set from the listener rather than here.
            _globalContainer.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
            _contentLayoutElement.loadManually();
        } else {
            // Without a description there is nothing to show, so the activity closes at once.
            finish();
        }
    }

    /**
     * Build the ui for the instance of the {@link LayoutElement}
     */
    private void buildUI() {

        _globalContainer = new LinearLayout(this);
        _globalContainer.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        _globalContainer.setGravity(Gravity.CENTER);

        _layoutElementContainer = new FrameLayout(this);
        _layoutElementContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // An event well is only added when the element supplies a listener; it is added before the
        // element, so the element is drawn above it in the frame.
        if (_contentLayoutElement.getEventWellListener() != null) {
            EventWellLayout eventWell = new EventWellLayout(this);
            eventWell.setPositionFromScreen(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            eventWell.setLayoutParams(params);
            eventWell.addViewToReceiveEvents(_contentLayoutElement.getEventWellListener());

            _layoutElementContainer.addView(eventWell);
        }

        _globalContainer.addView(_layoutElementContainer);
        // Starts at zero size centred in the frame; the real size comes from setBounds in the
        // layout listener.
        _contentLayoutElement.setLayoutParams(new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        _layoutElementContainer.addView(_contentLayoutElement);

        setContentView(_globalContainer);
    }


    @Override
    protected void onPause() {
        // The element is paused before the activity's own pause, and resumed after the activity's
        // resume.
        _contentLayoutElement.onActivityPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _contentLayoutElement.onActivityResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result coming back from a launched activity closes this screen too.
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A rotation or other configuration change alters the container size, so the listener is
        // registered again to recompute the bounds on the next layout.
        _globalContainer.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with the resources passed here.
        overridePendingTransition(R.anim.afdpreader_none, R.anim.afdpreader_slide_top_to_bottom);
    }
}
