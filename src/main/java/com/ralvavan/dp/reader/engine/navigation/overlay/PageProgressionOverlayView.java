/*
 * Covers a page with a semi-transparent dark veil holding a centred horizontal progress bar.
 * setModel moves the listener on the status's RESOURCESAVAILABLE property from the previous page
 * to the new one. Each change of that property hides the veil when it becomes true and shows it
 * when it becomes false.
 */
package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A veil with a progress bar over a page's thumbnail, shown while the page's files are missing.
 */
public class PageProgressionOverlayView extends FrameLayout implements PropertyChangeListener {

    private ProgressBar _progressBar;
    private Page _page;

    public PageProgressionOverlayView(Context context, boolean indeterminate) {
        super(context);
        setBackgroundColor(0x99000000);
        _progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        _progressBar.setIndeterminate(indeterminate);
        addView(_progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void removeIndeterminateState() {
        _progressBar.setIndeterminate(false);
    }

    public void resetProgressBar() {
        _progressBar.setProgress(0);
    }

    public void setModel(Page page) {
        String property = PageStatus.Properties.RESOURCESAVAILABLE.toString();
        // Detaching from the previous page stops a reused view from reacting to that page's
        // status.
        if (_page != null) {
            _page.getStatus().removePropertyChangeListener(property, this);
        }
        _page = page;
        // The visibility is not set here; it changes only on the next property event.
        page.getStatus().addPropertyChangeListener(property, this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The new value must be a Boolean; a null would fail the unboxing.
        setVisibility((Boolean) event.getNewValue() ? View.GONE : View.VISIBLE);
    }
}
