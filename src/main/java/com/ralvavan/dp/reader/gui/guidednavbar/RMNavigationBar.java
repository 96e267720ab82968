/*
 * Lays out four buttons in the order they are added: previous, zoom out, zoom in, next. Each
 * button carries an action code from 0 to 3, which its click handler maps to one listener method.
 * Taps are ignored while no listener is set. The enable methods let the owner turn off a move or a
 * zoom that is not available.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * The bar of the guided navigation: previous zone, zoom out, zoom in, next zone.
 */
public class RMNavigationBar extends RemoveableLinearLayout {

    public interface OnRMNavigationBarListener {
        void onGoToPreviousRM();

        void onGoToNextRM();

        void onDecreaseZoomRM();

        void onIncreaseZoomRM();
    }

    private OnRMNavigationBarListener _listener;
    private Button _previous;
    private Button _decreaseZoom;
    private Button _increaseZoom;
    private Button _next;

    public RMNavigationBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xC0000000);
        _previous = addButton(R.string.afdpreaderengine_rm_previous, 0);
        _decreaseZoom = addButton(R.string.afdpreaderengine_rm_zoom_out, 1);
        _increaseZoom = addButton(R.string.afdpreaderengine_rm_zoom_in, 2);
        _next = addButton(R.string.afdpreaderengine_rm_next, 3);
    }

    /**
     * Takes a string resource id for the label. The action codes are 0 for previous, 1 for zoom
     * out and 2 for zoom in, and any other code means next.
     */
    private Button addButton(int label, final int action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener == null) {
                    return;
                }
                // The chain is checked against the code captured when the button was made, so the
                // mapping is fixed from then on.
                if (action == 0) {
                    _listener.onGoToPreviousRM();
                } else if (action == 1) {
                    _listener.onDecreaseZoomRM();
                } else if (action == 2) {
                    _listener.onIncreaseZoomRM();
                } else {
                    _listener.onGoToNextRM();
                }
            }
        });
        // Buttons are appended, so the order of the constructor's calls is the order on screen.
        addView(button);
        return button;
    }

    public void setOnRMNavigationBarListener(OnRMNavigationBarListener listener) {
        _listener = listener;
    }

    /**
     * Only the enabled state changes here, and a disabled button fires no click.
     */
    public void enableGoToPreviousRMButton(boolean enable) {
        _previous.setEnabled(enable);
    }

    public void enableGoToNextRMButton(boolean enable) {
        _next.setEnabled(enable);
    }

    public void enableDecreaseZoomRMButton(boolean enable) {
        _decreaseZoom.setEnabled(enable);
    }

    public void enableIncreaseZoomRMButton(boolean enable) {
        _increaseZoom.setEnabled(enable);
    }
}
