/*
 * An abstract panel of issue actions (buy, download, read, cancel, delete, progress buttons and
 * bars, price) that subclasses complete with a layout ID and four state-specific display methods.
 * Construction either inflates a layout and binds fields by resource ID, or creates bare views in
 * code when the layout ID is not positive. updateModel hides the progress controls, sets the buy
 * label, price text and enabled state, then calls exactly one display method chosen from the
 * issue's download, acquisition and readability flags. updateUI tints the progress bars and may
 * drop the price view, after which updateModel skips price handling because that field is null.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.StringUtils;
import com.postkolik.vdp.R;

public abstract class IssueActionPanelView extends FrameLayout {

    /**
     * Each control field is filled by linkViewsWithIds after inflation and stays null when the
     * layout has no view with that ID, which is why most methods below check for null before use.
     */
    protected TextView _priceTextView;
    protected TextView _buyButton;
    protected TextView _downloadButton;
    protected TextView _readButton;
    protected TextView _cancelDownloadButton;
    protected TextView _deleteButton;
    protected ProgressBar _downloadProgressView;
    protected ProgressBar _extractionProgressView;
    protected ProgressBar _dualProgressView;
    protected Button _progressReadButton;
    protected Button _progressReadButtonBackground;
    protected TextView _progressiveDownloadButton;

    /**
     * Assigned only by the layout-ID constructor; the other constructors leave it null.
     */
    protected KioskController _kController;

    /**
     * Takes the layout ID as an argument instead of calling getXMLLayoutId(), so a caller can pick
     * the layout per instance.
     */
    public IssueActionPanelView(Context context, int layoutId) {
        super(context);
        setId(R.id.AF_issueButtonsPanelView);
        buildUI(layoutId);
        _kController = KioskController.getInstance(context);
    }

    /**
     * getXMLLayoutId() is abstract and is called here during construction, so a subclass override
     * runs before that subclass's own field initializers and must not rely on them.
     */
    public IssueActionPanelView(Context context) {
        super(context);
        setId(R.id.AF_issueButtonsPanelView);

        buildUI(getXMLLayoutId());
    }

    public IssueActionPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setId(R.id.AF_issueButtonsPanelView);
        buildUI(getXMLLayoutId());
    }

    public IssueActionPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setId(R.id.AF_issueButtonsPanelView);
        buildUI(getXMLLayoutId());
    }

    /**
     * Replaces the dual progress bar reference; updateUI tints whichever bar is set here at the
     * time it runs.
     */
    public void setDualProgressBar(ProgressBar dualProgress) {
        _dualProgressView = dualProgress;
    }

    /**
     * A positive ID inflates XML; zero or a negative value creates the views in code, and those
     * views are not added to this layout.
     */
    private void buildUI(int layoutId) {
        if (layoutId > 0) {
            buildViewComponentsFromXML(layoutId);
        } else {
            buildViewComponentsFromScratch();
        }
    }

    private void buildViewComponentsFromXML(int layoutId) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this panel as root attaches the layout's children directly to it, so
        // findViewById in linkViewsWithIds can reach them.
        mInflater.inflate(layoutId, this);
        linkViewsWithIds();
    }

    private void buildViewComponentsFromScratch() {
        _priceTextView = new TextView(getContext());
        _priceTextView.setId(R.id.AF_issuePrice);
        _buyButton = new TextView(getContext());
        _buyButton.setId(R.id.AF_issueBuyButton);
        _downloadButton = new TextView(getContext());
        _downloadButton.setId(R.id.AF_issueDownloadButton);
        _readButton = new TextView(getContext());
        _readButton.setId(R.id.AF_issueReadButton);
        _cancelDownloadButton = new TextView(getContext());
        _cancelDownloadButton.setId(R.id.AF_issueCancelDownloadButton);
        _deleteButton = new TextView(getContext());
        _deleteButton.setId(R.id.AF_issueDeleteContentButton);
        _downloadProgressView = new ProgressBar(getContext());
        _downloadProgressView.setId(R.id.AF_issueDownloadProgressBar);
        _extractionProgressView = new ProgressBar(getContext());
        _extractionProgressView.setId(R.id.AF_issueExtractionProgressBar);
        _dualProgressView = new ProgressBar(getContext());
        _dualProgressView.setId(R.id.AF_issueDualProgressBar);
        _progressiveDownloadButton = new TextView(getContext());
        _progressiveDownloadButton.setId(R.id.AF_issueProgressDownloadButton);
        _progressReadButton = new Button(getContext());
        _progressReadButton.setId(R.id.AF_issueProgressReadButton);
        _progressReadButtonBackground = new Button(getContext());
        _progressReadButtonBackground.setId(R.id.AF_issueProgressReadButton);
    }

    /**
     * Protected so subclasses can bind further views; any ID absent from the layout leaves its
     * field null.
     */
    protected void linkViewsWithIds() {
        _buyButton = (TextView) findViewById(R.id.AF_issueBuyButton);
        _downloadButton = (TextView) findViewById(R.id.AF_issueDownloadButton);
        _readButton = (TextView) findViewById(R.id.AF_issueReadButton);
        _progressReadButton = (Button) findViewById(R.id.AF_issueProgressReadButton);
        _progressReadButtonBackground = (Button) findViewById(R.id.AF_issueProgressReadButtonBackground);
        _cancelDownloadButton = (TextView) findViewById(R.id.AF_issueCancelDownloadButton);
        _progressiveDownloadButton = (TextView) findViewById(R.id.AF_issueProgressDownloadButton);
        _deleteButton = (TextView) findViewById(R.id.AF_issueDeleteContentButton);
        _downloadProgressView = (ProgressBar) findViewById(R.id.AF_issueDownloadProgressBar);
        _extractionProgressView = (ProgressBar) findViewById(R.id.AF_issueExtractionProgressBar);
        _dualProgressView = (ProgressBar) findViewById(R.id.AF_issueDualProgressBar);
        _priceTextView = (TextView) findViewById(R.id.AF_issuePrice);
    }

    protected abstract int getXMLLayoutId();

    protected abstract void displayGetIssueUI(IssueKiosk issue);

    protected abstract void displayDownloadIssueUI(IssueKiosk issue);

    protected abstract void displayCurrentDownloadingUI(IssueKiosk issue);

    protected abstract void displayAvailableIssueUI(IssueKiosk issue);

    public void updateModel(IssueKiosk issue) {
        // Connectivity is checked once per update; the buy button is disabled while a purchase is
        // in progress or when offline.
        boolean online = Internet.checkInternetConnection(getContext());

        resetPanelVisibility();

        if (_buyButton != null && issue != null) {
            _buyButton.setEnabled(!(issue.isBuying()) && online);
        }

        // An issue with a non-empty SKU is labelled "buy"; one without an SKU gets the "obtain"
        // label.
        if (!StringUtils.isNullOrEmpty(issue.getSku()))
        {
            _buyButton.setText(R.string.buy);
        } else {
            _buyButton.setText(R.string.obtain);
        }

        // A non-empty price is formatted by the product controller; an empty or null price shows
        // "free". Once updateUI has removed the price view, both branches are skipped.
        if (_priceTextView != null && !TextUtils.isEmpty(issue.getPrice())) {
            String value = KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue);
            _priceTextView.setText(value);
        } else if (_priceTextView != null) {
            _priceTextView.setText(R.string.free);
        }

        // The progress read button is re-enabled and its background reset on every update, so
        // styling from an earlier state does not carry over.
        _progressReadButton.setEnabled(true);
        _progressReadButton.setBackgroundResource(R.drawable.afdptek_app_btn_selector);

        resetPanelVisibility();

        // The download state takes priority: an acquired, readable issue whose download has
        // started still gets the downloading UI. Otherwise an unacquired issue gets the get UI, an
        // acquired one that is unreadable or being deleted gets the download UI, and all others
        // get the available UI.
        if (issue.isDownloading() || issue.isDownloadStarted()) {
            displayCurrentDownloadingUI(issue);
        } else {
            if (!issue.isAcquired()) {
                displayGetIssueUI(issue);
            } else if (!issue.isReadable() || issue.isDeleting()) {
                displayDownloadIssueUI(issue);
            } else {
                displayAvailableIssueUI(issue);
            }
        }
    }

    /**
     * INVISIBLE keeps each control's layout space, so the panel does not reflow between states.
     * The final setEnabled(true) re-enables the panel and the action buttons listed in setEnabled.
     */
    protected void resetPanelVisibility() {
        if (_progressReadButton != null) {
            _progressReadButton.setVisibility(View.INVISIBLE);
        }

        if (_progressReadButtonBackground != null) {
            _progressReadButtonBackground.setVisibility(INVISIBLE);
        }

        if (_progressiveDownloadButton != null) {
            _progressiveDownloadButton.setVisibility(View.INVISIBLE);
        }

        setEnabled(true);
    }

    /**
     * Each progress drawable is multiplied by the issue text colour; bars without a progress
     * drawable are left untouched.
     */
    public void updateUI() {
        int overlayColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);
        if (_downloadProgressView != null) {
            if (_downloadProgressView.getProgressDrawable() != null) {
                _downloadProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if (_extractionProgressView != null) {
            if (_extractionProgressView.getProgressDrawable() != null) {
                _extractionProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if (_dualProgressView != null) {
            if (_dualProgressView.getProgressDrawable() != null) {
                _dualProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        // When prices cannot be retrieved, the price view is removed and the field is nulled, so
        // later calls to updateModel skip it.
        if (!KioskKitController.getInstance(getContext()).canRetrievePrices()) {
            removeView(_priceTextView);
            _priceTextView = null;
        }

        // On phones the delete and read buttons each get weight 1 so they share their row equally;
        // the casts require both buttons to sit in a LinearLayout.
        if (DeviceUtils.getDeviceType(getContext()) == DeviceUtils.DeviceType.PHONE) {
            LinearLayout.LayoutParams deleteParams = (LinearLayout.LayoutParams) _deleteButton.getLayoutParams();
            deleteParams.weight = 1;

            _deleteButton.setLayoutParams(deleteParams);
            LinearLayout.LayoutParams readParams = (LinearLayout.LayoutParams) _readButton.getLayoutParams();
            readParams.weight = 1;

            _readButton.setLayoutParams(readParams);

        }
    }

    /**
     * Enabling or disabling the panel is passed on to the cancel, buy, download, read,
     * progress-read and progressive-download buttons; the delete button, price and progress bars
     * are not changed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (_cancelDownloadButton != null) {
            _cancelDownloadButton.setEnabled(enabled);
        }
        if (_buyButton != null) {
            _buyButton.setEnabled(enabled);
        }
        if (_downloadButton != null) {
            _downloadButton.setEnabled(enabled);
        }
        if (_readButton != null) {
            _readButton.setEnabled(enabled);
        }
        if (_progressReadButton != null) {
            _progressReadButton.setEnabled(enabled);
        }
        if (_progressiveDownloadButton != null) {
            _progressiveDownloadButton.setEnabled(enabled);
        }
    }
}
