/*
 * A vertical container that shows one panel at a time for a section's issues: a loading spinner, a
 * centered empty-list message, or the issue list with a display-mode button and an error banner
 * drawn over it. All panels are built once in buildUI and swapped with removeAllViews and addView,
 * and which one is showing is read back from each panel's parent. The spinner is attached first;
 * showSpinner sets a flag that stops showContent until disableSpinner clears it. updateIssues
 * refills a list shared with the ListIssueViewSwitcher and then asks it to refresh.
 */
package com.ralvavan.dp.template.kiosk.component.issues;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.dp.template.kiosk.widget.ErrorView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.postkolik.vdp.R;

import java.util.ArrayList;
import java.util.List;

public class IssuesLayout extends LinearLayout {

    /**
     * The same list instance is handed to the switcher, so it must be changed in place, never
     * reassigned.
     */
    private List<Issue> _displayedIssues;
    private ListIssueViewSwitcher _contentViewSwitcher;
    private LinearLayout _messageContainer;
    private TextView _textView;
    private LinearLayout _spinnerContainer;
    private ErrorView _errorView;
    private DisplayModeButton _displayModeButton;

    /**
     * Starts false, so right after construction showContent can replace the spinner without
     * disableSpinner being called.
     */
    private boolean _isSpinnerEnable = false;

    private KioskIssuesController.SectionType _sectionType;

    private FrameLayout _rootLayoutIssues;

    // Création de l'IssueLayout
    public IssuesLayout(Context context, KioskIssuesController.SectionType sectionType, IssueView.IssueViewListener issueViewListener) {
        super(context);

        _sectionType = sectionType;
        buildUI(issueViewListener);
    }

    // Construction de l'UI
    private void buildUI(IssueView.IssueViewListener issueViewListener) {

        // définition des paramètres des vues
        setBackgroundColor(Color.TRANSPARENT);

        // Created before the switcher because the switcher is given this list.
        _displayedIssues = new ArrayList<Issue>();

        _rootLayoutIssues = new FrameLayout(getContext());
        _rootLayoutIssues.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        _rootLayoutIssues.setBackgroundColor(Color.TRANSPARENT);

        // BOUTON
        _displayModeButton = new DisplayModeButton(getContext());
        // The button spans ITEM_HEIGHT at the top centre, over the list.
        _displayModeButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                KioskActionTab.ITEM_HEIGHT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        FrameLayout layoutIssues = new FrameLayout(getContext());
        layoutIssues.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        layoutIssues.setBackgroundColor(Color.TRANSPARENT);

        // list des publications

        _contentViewSwitcher = new ListIssueViewSwitcher(getContext(), _displayedIssues, issueViewListener, _sectionType);
        _contentViewSwitcher.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        _contentViewSwitcher.setBackgroundColor(Color.TRANSPARENT);

        // ERROR VIEW
        _errorView = new ErrorView(getContext());

        FrameLayout.LayoutParams errorViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                Pixels.convertDipsToPixels(getContext(), 46));
        errorViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // Puts the error banner 6 dp below the button row, e.g. ITEM_HEIGHT plus 6 dp converted to
        // pixels.
        errorViewParams.topMargin = Pixels.convertDipsToPixels(getContext(), 6) + KioskActionTab.ITEM_HEIGHT;
        _errorView.setLayoutParams(errorViewParams);

        // Add order sets drawing order: the error view sits above the list, and the button, added
        // to the root after layoutIssues, sits above both.
        layoutIssues.addView(_contentViewSwitcher);
        layoutIssues.addView(_errorView);

        _rootLayoutIssues.addView(layoutIssues);
        _rootLayoutIssues.addView(_displayModeButton);

        // The banner starts hidden without animation, so nothing flashes in on first display.
        _errorView.getAnimatedLayoutController().hideWithoutAnimation();

        // message en cas de liste vide
        _messageContainer = new LinearLayout(getContext());
        _messageContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        _messageContainer.setGravity(Gravity.CENTER);

        _textView = new TextView(getContext());

        int textViewWidth = LayoutParams.MATCH_PARENT;
        // Tablets and other non-phone devices get a 450 dp wide message box; phones use the full
        // width.
        if (DeviceUtils.DeviceType.PHONE != DeviceUtils.getDeviceType(getContext())) {
            textViewWidth = Pixels.convertDipsToPixels(getContext(), 450);
        }
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(textViewWidth, LayoutParams.WRAP_CONTENT);
        // The same 30 dp value is used for both the margins and the padding of the message.
        int margin = Pixels.convertDipsToPixels(getContext(), 30);
        textViewParams.setMargins(margin, margin, margin, margin);
        _textView.setLayoutParams(textViewParams);

        _textView.setTextSize(20);
        _textView.setTypeface(Typeface.DEFAULT_BOLD);
        _textView.setTextColor(getResources().getColor(R.color.afdptek_public_text_issue));
        _textView.setGravity(Gravity.CENTER);
        _textView.setBackgroundResource(R.drawable.library_text_background);
        _textView.setPadding(margin, margin, margin, margin);

        _messageContainer.addView(_textView);

        // spinner
        _spinnerContainer = new LinearLayout(getContext());
        _spinnerContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        _spinnerContainer.setGravity(Gravity.CENTER);

        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        _spinnerContainer.addView(spinner);

        // Only the spinner is attached at first; the message and list panels stay detached until
        // showContent swaps them in.
        addView(_spinnerContainer);

        updateDisplayModeButton();
    }

    // définition du message affiché lorsque la liste est vide
    public void setEmptyMessage(String message) {

        _textView.setText(message);
    }

    // mise à jour de la liste des issues
    public void updateIssues(List<? extends Issue> issues) {
        // clear and addAll keep the shared list's identity; the caller's list itself is not kept,
        // and a null argument makes addAll throw.
        _displayedIssues.clear();
        _displayedIssues.addAll(issues);
        _contentViewSwitcher.notifyDataSetChange(-1);
        showContent();
    }

    public void updateUI() {
        _contentViewSwitcher.notifyDataSetChange(-1);
        showContent();
    }

    // Affiche la liste des issues, ou le message par défaut si elle est vide
    public void showContent() {
        // On n'affiche pas le contenu si le spinner doit être affiché.
        if (!_isSpinnerEnable) {
            // Swaps only when needed: an empty list with no message showing gets the message, and
            // a non-empty list replaces the message or spinner. A non-empty list already on screen
            // is left attached, and its refresh comes from notifyDataSetChange.
            if (_displayedIssues.size() == 0 && !isEmptyMessageShowed()) {
                showEmptyMessage();
            } else if (_displayedIssues.size() > 0 && (isEmptyMessageShowed() || isSpinnerShowed())) {
                showIssuesContent();
            }
        }
    }

    public void disableSpinner() {
        // Only clears the flag; the spinner stays until showContent or updateUI runs.
        _isSpinnerEnable = false;
    }

    // Affiche un spinner
    public void showSpinner() {
        // The flag is set before swapping so that later showContent calls leave the spinner in
        // place.
        _isSpinnerEnable = true;
        removeAllViews();
        addView(_spinnerContainer);
    }

    // Affiche le message par défaut pour une liste d'issues vide
    private void showEmptyMessage() {

        removeAllViews();
        addView(_messageContainer);
    }

    // Affiche la liste des issues
    private void showIssuesContent() {
        removeAllViews();
        addView(_rootLayoutIssues);
    }

    public boolean isIssuesContentShowed() {
        // Valid because each panel is only ever attached to this layout and detached by
        // removeAllViews.
        return _rootLayoutIssues.getParent() != null;
    }

    // Indique si le message de liste d'issues vide est affiché
    public boolean isEmptyMessageShowed() {
        return _messageContainer.getParent() != null;
    }

    public boolean isSpinnerShowed() {
        return _spinnerContainer.getParent() != null;
    }

    public void changeDisplayMode(int mode) {
        // The mode value goes to the switcher unchanged.
        _contentViewSwitcher.showId(mode);
    }

    public void showError(ErrorView.ErrorKioskType errorType) {
        _errorView.addErrorType(errorType);
    }

    public void hideError(ErrorView.ErrorKioskType errorType) {
        _errorView.removeErrorType(errorType);
    }

    public void setAnimationErrorView(boolean isEnable) {
        _errorView.setAnimationEnable(isEnable);
    }

    protected void updateDisplayModeButton() {
        // Protected so a subclass can change it; here the button is always enabled.
        _displayModeButton.setEnableDisplayMode(true);
    }

    public DisplayModeButton getDisplayModeButton() {
        return _displayModeButton;
    }
}
