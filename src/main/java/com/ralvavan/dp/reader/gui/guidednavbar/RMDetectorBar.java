/*
 * Shows a single centered button on a translucent background. A click is passed to the listener
 * only when one is set, so clicks before setOnRMDetectorBarListener are dropped.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * Offered when a reading zone is shown outside the guided navigation: starts it from there.
 */
public class RMDetectorBar extends RemoveableLinearLayout {

    public interface OnRMDetectorBarListener {
        void onRMDetectorClick();
    }

    private OnRMDetectorBarListener _listener;

    public RMDetectorBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xC0000000);
        Button button = new Button(context);
        button.setText(R.string.afdpreaderengine_rm_detector);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a tap does nothing.
                if (_listener != null) {
                    _listener.onRMDetectorClick();
                }
            }
        });
        addView(button);
    }

    public void setOnRMDetectorBarListener(OnRMDetectorBarListener listener) {
        _listener = listener;
    }
}
