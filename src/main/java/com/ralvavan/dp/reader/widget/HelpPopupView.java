/*
 * A popup shown just below its anchor, holding by default a gesture help text that
 * setHelpImageResource replaces with an image.
 */
package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;

/**
 * The reader's help, under the button that opened it: the help image the reader was given, else
 * a text on the gestures.
 */
public class HelpPopupView extends PopupWindow {

    private FrameLayout _content;

    public HelpPopupView(Context context) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _content = new FrameLayout(context);
        _content.setBackgroundColor(0xF0202020);
        _content.setPadding(16, 16, 16, 16);
        TextView text = new TextView(context);
        text.setText(R.string.afdpreader_help_text);
        text.setTextColor(0xFFFFFFFF);
        _content.addView(text);
        setContentView(_content);
        // A background drawable, even a transparent one, together with outside touches allowed,
        // lets a touch outside close the popup; being focusable, it also takes the back key.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setHelpImageResource(int resource) {
        // The default text, or an image set before, is removed first, so the content holds only
        // the latest image.
        _content.removeAllViews();
        ImageView image = new ImageView(_content.getContext());
        image.setImageResource(resource);
        _content.addView(image);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
