/*
 * A read-only popup listing a title and one line per document setting, each worded by a string
 * resource chosen from the settings at construction; it opens below the anchor and closes on a
 * touch outside it.
 */
package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReaderSettings;

/**
 * The reader's settings of the document, under the button that opened it.
 */
public class SettingsPopupView extends PopupWindow {

    public SettingsPopupView(Context context, ReaderSettings settings) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xF0202020);
        content.setPadding(16, 16, 16, 16);
        addLine(content, R.string.afdpreader_settings_title);
        // Any caption summary other than PageName is shown as numbers.
        addLine(content, settings.getPageCaptionSummary() == Constants.PageCaptionSummary.PageName ? R.string.afdpreader_settings_captions_names
                : R.string.afdpreader_settings_captions_numbers);
        addLine(content, settings.isCanZoom() ? R.string.afdpreader_settings_zoom_on : R.string.afdpreader_settings_zoom_off);
        addLine(content, settings.isGuidedNavigationActivated() ? R.string.afdpreader_settings_guided_on : R.string.afdpreader_settings_guided_off);
        // The lines are fixed once built, so a later change to the settings shows only in a new
        // popup.
        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * Appends one white text line with the given string resource to the vertical list, so lines
     * show in call order.
     */
    private static void addLine(LinearLayout content, int text) {
        TextView line = new TextView(content.getContext());
        line.setText(text);
        line.setTextColor(0xFFFFFFFF);
        content.addView(line);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
