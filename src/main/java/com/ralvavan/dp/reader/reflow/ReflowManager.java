/*
 * Builds the reflow views once in its constructor and lays them over the activity's content, then
 * lets the reader switch each one on or off. The text and target to open are pushed in by
 * setReflowTarget from the same package and are read only when openReflow runs, from a tap on the
 * popup or on the menu bar button. While the browse bar shows, showBrowserBar lifts the popup by
 * the bar's height and hideBrowserBar puts it back.
 */
package com.ralvavan.dp.reader.reflow;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderBarManager;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.utils.DisplayStateType;

import java.util.List;

/**
 * The reflow views over the reader: a title bar with the article's title, a popup that opens the
 * article's text (lifted above the browse bar while it shows), and a menu bar button that does
 * the same. The text opens in ReflowActivity, whose result comes back to the reader under
 * REQUEST_CODE_REFLOW.
 */
public class ReflowManager {

    /**
     * Passed to startActivityForResult, so the activity can tell the reflow result apart from
     * others in its result callback.
     */
    public static final int REQUEST_CODE_REFLOW = 7000;

    private ReaderActivity _activity;
    private ReaderBarManager _barManager;
    private TextView _titleBar;
    private LinearLayout _popup;
    private TextView _popupTitle;
    private ProgressBar _spinner;
    private Button _menuButton;
    private Reader _reader;
    private String _targetId;

    public ReflowManager(ReaderActivity activity, ReaderView readerView, AVEDocument document, ReaderBarManager barManager) {
        _activity = activity;
        _barManager = barManager;

        _titleBar = new TextView(activity);
        _titleBar.setBackgroundColor(0xC0000000);
        _titleBar.setTextColor(Color.WHITE);
        _titleBar.setGravity(Gravity.CENTER);
        _titleBar.setVisibility(View.GONE);
        // Added over the activity's existing content, pinned to the top at full width; it stays
        // hidden until enableTitleBar(true).
        activity.addContentView(_titleBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        _popup = new LinearLayout(activity);
        _popup.setBackgroundColor(0xE0202020);
        _popup.setGravity(Gravity.CENTER_VERTICAL);
        _popup.setPadding(16, 8, 16, 8);
        _popupTitle = new TextView(activity);
        _popupTitle.setTextColor(Color.WHITE);
        _popup.addView(_popupTitle);
        _spinner = new ProgressBar(activity);
        _popup.addView(_spinner);
        // Hidden until enablePopupSpinner(true) makes it visible; a tap anywhere on it opens the
        // text.
        _popup.setVisibility(View.GONE);
        _popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReflow();
            }
        });
        activity.addContentView(_popup, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * The reflow text found for the page, and the target of the page in it.
     */
    void setReflowTarget(Reader reader, String targetId) {
        // Both may be null, which makes openReflow fall back to the document's first text.
        _reader = reader;
        _targetId = targetId;
    }

    public void enableTitleBar(boolean enable) {
        _titleBar.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setTitleBarText(String text) {
        _titleBar.setText(text);
    }

    public void setPopupTitle(String title) {
        _popupTitle.setText(title);
    }

    /**
     * Shows the popup with a turning spinner, or stops the spinner.
     */
    public void enablePopupSpinner(boolean enable) {
        if (enable) {
            _popup.setVisibility(View.VISIBLE);
        }
        // With false, only the spinner goes; the popup stays until removeReflowPopup hides it.
        _spinner.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void removeReflowPopup() {
        _popup.setVisibility(View.GONE);
    }

    public void enableButtonMenuBar(boolean enable) {
        // The button is built once and put first in the menu bar; enabling again does nothing, and
        // disabling removes it and clears the field so the next enable builds a new one.
        if (enable && _menuButton == null) {
            _menuButton = new Button(_activity);
            _menuButton.setText(R.string.afdpreader_menubar_item_text);
            _menuButton.setTextColor(Color.WHITE);
            _menuButton.setBackgroundColor(Color.TRANSPARENT);
            _menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReflow();
                }
            });
            _barManager.getMenuBar().addView(_menuButton, 0);
        } else if (!enable && _menuButton != null) {
            _barManager.getMenuBar().removeView(_menuButton);
            _menuButton = null;
        }
    }

    public void showBrowserBar(DisplayStateType displayStateType) {
        if (_barManager.getBrowseBar() != null) {
            // A negative translation moves the popup up by the browse bar's layout height, so it
            // sits above the bar rather than under it; with no browse bar, the popup stays where
            // it is.
            _popup.setTranslationY(-_barManager.getBrowseBar().getLayoutParams().height);
        }
    }

    public void hideBrowserBar(DisplayStateType displayStateType) {
        _popup.setTranslationY(0);
    }

    /**
     * Opens the text found for the page, else the document's first text.
     */
    public void openReflow() {
        List<Reader> readers = _activity.getDocumentController().getReaders();
        Reader reader = _reader;
        String targetId = _targetId;
        // Fallback: the first text and the first key of its target map in that map's iteration
        // order, or a null target when the map is empty; with no text found and none in the
        // document, nothing opens.
        if (reader == null && !readers.isEmpty()) {
            reader = readers.get(0);
            targetId = reader.getSceneIdByTargetId().isEmpty() ? null : reader.getSceneIdByTargetId().keySet().iterator().next();
        }
        if (reader != null) {
            removeReflowPopup();
            Intent intent = new Intent(_activity, ReflowActivity.class);
            intent.putExtra(ReflowActivity.EXTRA_TITLE, reader.getTitle());
            intent.putExtra(ReflowActivity.EXTRA_HTML_PATH, reader.getHtmlFilePath());
            intent.putExtra(ReflowActivity.EXTRA_TARGET_ID, targetId);
            _activity.startActivityForResult(intent, REQUEST_CODE_REFLOW);
        }
    }
}
