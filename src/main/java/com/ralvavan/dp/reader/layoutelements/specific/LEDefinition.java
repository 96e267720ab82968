/*
 * Shows a word and its definition on a white rounded card, with an optional image and a close icon
 * on top. The constructor builds the view tree; onPreload fills the texts, applies the theme,
 * creates the bitmap wrappers and inserts the image view according to the image position. onLoad
 * loads the bitmaps, which arrive through onValidBitmap and onInvalidBitmap. onUnload and
 * onDestroy release them. onLoad must run after onPreload, since it uses the close wrapper created
 * there.
 */
package com.ralvavan.dp.reader.layoutelements.specific;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.layoutelements.specific.BayardType;
import com.ralvavan.dp.reader.model.layoutelements.specific.LEDefinitionDescription;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.media.BitmapWrapper;

/**
 * Layout element to show definition view.
 */
public class LEDefinition extends LayoutElement<LEDefinitionDescription> implements BitmapWrapper.BitmapWrapperListener {

    /**
     * Separator in dip
     */
    private static final int SEPARATOR_DIP = 15;
    /**
     * Separator in pixel
     */
    private static int _separator_px = 0;

    // Basic layout
    private LinearLayout _horizontalLayout;
    /**
     * Text column placed inside the horizontal card layout; it holds the word, the definition and,
     * for a top image, the image.
     */
    private LinearLayout _vertialLayout;

    // Word
    private TextView _wordTextView;

    // Definition
    private TextView _definitionTextView;

    // Image
    private ImageView _imageView;
    /**
     * Created only when the description enables an image with a non-empty path, so it may stay
     * null.
     */
    private BitmapWrapper _imageBitmapWrapper;

    // Close
    private ImageView _closeImageView;
    /**
     * Created in onPreload from a drawable resource, so it is null before preload.
     */
    private BitmapWrapper _closeBitmapWrapper;

    public LEDefinition(Context context) {
        super(context);
        buildUI();
    }

    private void buildUI() {
        // The pixel value is static and shared by all instances, computed once from the first
        // instance's context; 0 marks it as not yet computed.
        if (_separator_px == 0) {
            // First build, convert to pixel the dip_separator.
            _separator_px = Pixels.convertDipsToPixels(getContext(), SEPARATOR_DIP);
        }

        // The same params object is shared by the word, definition and image views, so changing it
        // affects all three.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        // Word
        _wordTextView = new TextView(getContext());
        _wordTextView.setLayoutParams(layoutParams);
        _wordTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        _wordTextView.setSingleLine();
        // With single line and no ellipsis, a word longer than the card is clipped instead of
        // ending with an ellipsis.
        _wordTextView.setEllipsize(null);

        // Definition
        _definitionTextView = new TextView(getContext());
        _definitionTextView.setLayoutParams(layoutParams);
        // The top padding of twice the separator (30 dip) spaces the definition below the word.
        _definitionTextView.setPadding(0, _separator_px * 2, 0, 0);
        _definitionTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Image
        _imageView = new ImageView(getContext());
        _imageView.setLayoutParams(layoutParams);

        // Use vertical [LinearLayout] to make the view weightSum works.
        _vertialLayout = new LinearLayout(getContext());
        // Weight 1 lets the text column take the width left over beside a left-side image.
        _vertialLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        _vertialLayout.setOrientation(LinearLayout.VERTICAL);
        _vertialLayout.addView(_wordTextView);
        _vertialLayout.addView(_definitionTextView);

        // Horizontal layout
        _horizontalLayout = new LinearLayout(getContext());
        _horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        _horizontalLayout.setPadding(_separator_px * 2, _separator_px * 2, _separator_px * 2, _separator_px * 2);
        // The card is three quarters of the display width, e.g. 810 px on a 1080 px wide display,
        // and as tall as its content.
        FrameLayout.LayoutParams lpHorizontalLayout = new FrameLayout.LayoutParams(DeviceUtils.getDisplaySize(getContext()).x * 3 / 4, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dip.
        lpHorizontalLayout.setMargins(30, 30, 30, 30);
        _horizontalLayout.setLayoutParams(lpHorizontalLayout);
        _horizontalLayout.setGravity(Gravity.CENTER);
        // Eight radii give each of the four corners an x and y radius equal to the separator; the
        // null inner values make a filled shape.
        RoundRectShape rss = new RoundRectShape(new float[]{_separator_px, _separator_px, _separator_px, _separator_px, _separator_px, _separator_px, _separator_px, _separator_px}, null, null);

        ShapeDrawable sds = new ShapeDrawable(rss);
        sds.getPaint().setColor(Color.WHITE);
        ViewUtils.setBackgroundDrawable(_horizontalLayout, sds);

        // Close
        _closeImageView = new ImageView(getContext());
        FrameLayout.LayoutParams lpClose = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The close icon sits in the top right corner of the frame, over the card's corner area.
        lpClose.gravity = Gravity.TOP | Gravity.RIGHT;
        _closeImageView.setLayoutParams(lpClose);

        _horizontalLayout.addView(_vertialLayout);
        addView(_horizontalLayout);
        // Added after the card so it is drawn above it.
        addView(_closeImageView);
    }

    @Override
    public LayoutElementEventWellListener<LEDefinition> getEventWellListener() {
        // Returning null means the full-screen popup activity adds no event well for this element.
        return null;
    }

    @Override
    public void onPreload() {

        // Basic texts
        _wordTextView.setText(_layoutElementDescription.getWord());
        _definitionTextView.setText(_layoutElementDescription.getDefinition());

        // Apply the theme of the description type.
        applyTheme(_layoutElementDescription.getType());

        // Close
        _closeBitmapWrapper = new BitmapWrapper(getContext(), R.drawable.afdpreaderengine_bayard_close_definition, this);
        _closeBitmapWrapper.preload();

        // The image is used only when enabled and the path is non-empty; otherwise the image view
        // is never added.
        if (_layoutElementDescription.isImageEnabled() && !StringUtils.isNullOrEmpty(_layoutElementDescription.getImagePath())) {
            _imageBitmapWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getImagePath(), this);
            _imageBitmapWrapper.setMaxSize(100);
            _imageBitmapWrapper.preload();

            // LEFT places the image before the text column in the card; TOP places it above the
            // word and adds separator padding between them. For any other position the bitmap is
            // still loaded but the image view stays out of the layout.
            if (_layoutElementDescription.getImagePosition() == LEDefinitionDescription.ImagePosition.LEFT) {
                _horizontalLayout.addView(_imageView, 0);

            } else if (_layoutElementDescription.getImagePosition() == LEDefinitionDescription.ImagePosition.TOP) {
                _vertialLayout.addView(_imageView, 0);
                _wordTextView.setPadding(0, _separator_px, 0, 0);
            }
        }
    }

    @Override
    public void onLoad() {

        // No null check here, because the close wrapper is always created in onPreload.
        _closeBitmapWrapper.load();
        if (_imageBitmapWrapper != null) {
            _imageBitmapWrapper.load();
        }

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onUnload() {
        // Null checks are needed because either wrapper may not exist when preload never ran or no
        // image was configured.
        if (_imageBitmapWrapper != null) {
            _imageBitmapWrapper.unload();
        }
        if (_closeBitmapWrapper != null) {
            _closeBitmapWrapper.unload();
        }
    }

    @Override
    public void onDestroy() {
        if (_imageBitmapWrapper != null) {
            _imageBitmapWrapper.destroy();
        }
        if (_closeBitmapWrapper != null) {
            _closeBitmapWrapper.destroy();
        }
    }

    @Override
    public void onValidBitmap(BitmapWrapper bitmapWrapper, Bitmap bitmap) {
        // The wrapper is matched by identity to route the bitmap to the right view.
        if (bitmapWrapper == _imageBitmapWrapper) {
            _imageView.setImageBitmap(bitmap);
        } else if (bitmapWrapper == _closeBitmapWrapper) {
            _closeImageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper bitmapWrapper, Throwable e) {
        if (bitmapWrapper == _imageBitmapWrapper) {
            // On failure the view is cleared to transparent so no stale or broken image stays
            // visible.
            _imageView.setImageResource(android.R.color.transparent);
        } else if (bitmapWrapper == _closeBitmapWrapper) {
            _closeImageView.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * Every type gets the same styling: a bold, fully opaque ARGB coloured word at 30 sp and the
     * definition at 20 sp; the switch has only the default case.
     */
    private void applyTheme(BayardType type) {

        // Update the fonts family.
        _wordTextView.setTypeface(Typeface.DEFAULT_BOLD);

        // Color settings.
        _wordTextView.setTextColor(0xffc01b13);

        // Sizes.
        _definitionTextView.setTextSize(20);
        _wordTextView.setTextSize(30);

        // No type specific settings.
        switch (type) {
            default:
                break;
        }
    }
}
