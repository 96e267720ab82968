/*
 * An abstract cell that shows one kiosk issue: title, date, cover, synopsis, price, an embedded
 * action panel and progress bars. The constructor reads the display setting and date pattern,
 * builds the view from getXMLLayoutId (XML when the ID is positive, otherwise in code), binds and
 * styles the child views, tints the progress bars, and registers itself as click listener on every
 * action button it finds. updateModel is the per-issue entry point: it fills the text, gets a
 * cached or new cover URL from CoverManager, passes the issue to the panel, and updates the
 * progress display. onClick maps button IDs to IssueViewListener callbacks.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridSizeManager;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.AsyncAnimImageView;
import com.postkolik.vdp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class IssueView extends FrameLayout implements View.OnClickListener {

    /**
     * Every callback receives the issue last passed to updateModel, which is null before the first
     * update.
     */
    public interface IssueViewListener {
        public void onBuyButtonClicked(IssueKiosk issue);

        public void onReadButtonClicked(IssueKiosk issue);

        public void onDownloadButtonClicked(IssueKiosk issue);

        public void onDeleteButtonClicked(IssueKiosk issue);

        public void onCancelDownloadButtonClicked(IssueKiosk issue);

        public void onBackgroundClicked(IssueKiosk issue);
    }

    /**
     * Built once in init from a string-resource pattern and the default locale, then reused by
     * getFormatedDate.
     */
    private SimpleDateFormat _dateFormat;
    protected IssueKiosk _issue;

    protected TextView _titleView;
    protected TextView _dateView;
    protected AsyncAnimImageView _coverView;
    protected TextView _synopsisView;
    protected IssueActionPanelView _panelView;
    protected ProgressBar _downloadProgressView;
    protected ProgressBar _dualProgressView;
    protected TextView _priceView;

    private IssueViewListener _issueViewListener;

    /**
     * Read from a string resource in init and kept for subclasses.
     */
    protected String _displaySetting;

    private static final float VIEW_DISABLE_ALPHA = 1.0f;
    private static final float VIEW_ENABLE_ALPHA = 1.0f;

    /**
     * The order matters: views must exist before linkViewsToIds binds them, updateUI tints the
     * bars found by that binding, and initButtonsListeners looks up buttons in the finished
     * hierarchy.
     */
    public IssueView(Context context) {
        super(context);

        int layoutId = getXMLLayoutId();
        init();
        buildUI(layoutId);

        linkViewsToIds();
        updateUI();
        linkViewsToIds();
        initButtonsListeners();
    }

    /**
     * Both values come from resources, so the date pattern and display setting can differ by
     * configuration without code changes.
     */
    private void init() {
        _displaySetting = getResources().getString(R.string.afdptek_public_issue_text_display);
        String datePattern = getResources().getString(R.string.afdptek_public_issue_date_format);
        _dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
    }

    public IssueKiosk getIssue() {
        return _issue;
    }

    public IssueViewListener getIssueActionListener() {
        return _issueViewListener;
    }

    public void setIssueViewListener(IssueViewListener listener) {
        _issueViewListener = listener;
    }

    /**
     * The default getXMLLayoutId returns -1, which selects the in-code path unless a subclass
     * supplies a layout.
     */
    private void buildUI(int layoutId) {
        if (layoutId > 0) {
            buildViewComponentsFromXML(layoutId);
        } else {
            buildViewComponentsFromScratch();
        }
    }

    /**
     * Inflating with this view as root makes the layout's children direct descendants, so the
     * following lookups find them.
     */
    private void buildViewComponentsFromXML(int layouId) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(layouId, this);

        linkViewsToIds();
    }

    /**
     * buildPanelView must assign _panelView before the setId call below, or that call fails. The
     * views created here are not added to this layout.
     */
    private void buildViewComponentsFromScratch() {
        _titleView = new TextView(getContext());
        _titleView.setId(R.id.AF_issueTitle);
        _titleView.setGravity(Gravity.CENTER);
        _dateView = new TextView(getContext());
        _dateView.setId(R.id.AF_issueTitle);
        _dateView.setGravity(Gravity.CENTER);
        _coverView = new AsyncAnimImageView(getContext());
        _coverView.setId(R.id.AF_issueCover);
        buildPanelView();
        _panelView.setId(R.id.AF_issueButtonsPanelView);
    }

    /**
     * findViewById searches all descendants, including the embedded action panel, so IDs defined
     * inside it, such as the price, are found here as well. Title and price text get their size
     * from IssueGridSizeManager and the issue text colour; missing views are skipped.
     */
    @SuppressLint("WrongViewCast")
    protected void linkViewsToIds() {
        _titleView = (TextView) findViewById(R.id.AF_issueTitle);
        _dateView = (TextView) findViewById(R.id.AF_issueDate);
        _priceView = (TextView) findViewById(R.id.AF_issuePrice);
        _coverView = (AsyncAnimImageView) findViewById(R.id.AF_issueCover);
        _synopsisView = (TextView) findViewById(R.id.AF_issueSynopsis);
        _panelView = (IssueActionPanelView) findViewById(R.id.AF_issueButtonsPanelView);
        _downloadProgressView = (ProgressBar) findViewById(R.id.AF_issueDownloadProgressBar);
        _dualProgressView = (ProgressBar) findViewById(R.id.AF_issueDualProgressBar);

        if (_titleView != null) {
            _titleView.setTextSize(IssueGridSizeManager.getInstance(getContext()).getTitleTextSize());
            _titleView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
        }
        if (_priceView != null) {
            _priceView.setTextSize(IssueGridSizeManager.getInstance(getContext()).getPriceTextSize());
            _priceView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
        }
    }

    /**
     * A value of -1 (not positive) makes buildUI build the views in code.
     */
    protected int getXMLLayoutId() {
        return -1;
    }

    protected abstract void buildPanelView();

    protected abstract Point getCoverSize();

    /**
     * Lookups reach buttons inside the action panel too, since it is a descendant. The view itself
     * is registered last so that taps outside any button arrive in onClick as background clicks.
     */
    protected void initButtonsListeners() {
        View buyButton = findViewById(R.id.AF_issueBuyButton);
        View downloadButton = findViewById(R.id.AF_issueDownloadButton);
        View readButton = findViewById(R.id.AF_issueReadButton);
        View progressReadButton = findViewById(R.id.AF_issueProgressReadButton);
        View cancelDownloadButton = findViewById(R.id.AF_issueCancelDownloadButton);
        View deleteContentButton = findViewById(R.id.AF_issueDeleteContentButton);
        View progressDownloadButton = findViewById(R.id.AF_issueProgressDownloadButton);

        if (buyButton != null) {
            buyButton.setOnClickListener(this);
        }

        if (downloadButton != null) {
            downloadButton.setOnClickListener(this);
        }

        if (readButton != null) {
            readButton.setOnClickListener(this);
        }

        if (progressReadButton != null) {
            progressReadButton.setOnClickListener(this);
        }

        if (cancelDownloadButton != null) {
            cancelDownloadButton.setOnClickListener(this);
        }

        if (deleteContentButton != null) {
            deleteContentButton.setOnClickListener(this);
        }

        if (progressDownloadButton != null) {
            progressDownloadButton.setOnClickListener(this);
        }
        setOnClickListener(this);
    }

    public abstract void displayPrice(boolean display);

    /**
     * Without a listener, clicks are ignored. Both read buttons map to onReadButtonClicked, and
     * both download buttons map to onDownloadButtonClicked; any other ID, including this view's
     * own, is reported as a background click.
     */
    @Override
    public void onClick(View v) {
        if (_issueViewListener != null) {
            if (v.getId() == R.id.AF_issueBuyButton) {
                _issueViewListener.onBuyButtonClicked(_issue);
            } else if (v.getId() == R.id.AF_issueReadButton) {
                _issueViewListener.onReadButtonClicked(_issue);
            } else if (v.getId() == R.id.AF_issueProgressReadButton) {
                _issueViewListener.onReadButtonClicked(_issue);
            } else if (v.getId() == R.id.AF_issueDownloadButton) {
                _issueViewListener.onDownloadButtonClicked(_issue);
            } else if (v.getId() == R.id.AF_issueCancelDownloadButton) {
                _issueViewListener.onCancelDownloadButtonClicked(_issue);
            } else if (v.getId() == R.id.AF_issueDeleteContentButton) {
                _issueViewListener.onDeleteButtonClicked(_issue);
            } else if (v.getId() == R.id.AF_issueProgressDownloadButton) {
                _issueViewListener.onDownloadButtonClicked(_issue);
            } else {
                _issueViewListener.onBackgroundClicked(_issue);
            }
        }
    }

    /**
     * Same multiply tint as the action panel, applied here to the cell's own download and dual
     * progress bars.
     */
    protected void updateUI() {
        int overlayColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);
        if (_downloadProgressView != null) {
            if (_downloadProgressView.getProgressDrawable() != null) {
                _downloadProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        if (_dualProgressView != null) {
            if (_dualProgressView.getProgressDrawable() != null) {
                _dualProgressView.getProgressDrawable().setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * NewApi is suppressed because setAlpha is only called behind the SDK 11 check below.
     */
    @SuppressLint("NewApi")
    protected void updateModel(IssueKiosk issue) {
        // Stored for later use by onClick and getFormatedDate.
        _issue = issue;

        if (_titleView != null) {
            _titleView.setText(_issue.getName());
        }

        if (_dateView != null) {
            _dateView.setText(getFormatedDate());
        }

        /* Load and Set the cover */
        Point coverSize = getCoverSize();
        // Presence is checked before getCoverURL because that call stores any new URL; checking
        // afterwards would always find it. For example, issue ID 42, version 3 and size 200x300
        // give the ID "42*3*200300", and a forced reload happens only the first time that ID is
        // seen.
        String coverIdentifier = CoverManager.getInstance(getContext()).getCoverID(_issue, coverSize);
        boolean needForcedUpdate = !CoverManager.getInstance(getContext()).containsCoverURL(coverIdentifier);
        String coverUrl = CoverManager.getInstance(getContext()).getCoverURL(_issue, coverSize, coverIdentifier);

        if (_coverView != null) {
            // The default image is shown first so that the previous cover does not stay visible
            // while the new URL loads.
            _coverView.showDefaultImageWithoutAnimation();
            _coverView.getAsyncImageView().setUrl(coverUrl, coverIdentifier, needForcedUpdate);
        }

        if (_synopsisView != null) {
            _synopsisView.setText(_issue.getDescription());
        }

        // The panel receives the same issue, so its buttons match this cell's state.
        if (_panelView != null) {
            _panelView.updateModel(issue);
        }

        // Progress is on a 0–100 scale; a value of -1 switches the bar to indeterminate.
        if (_downloadProgressView != null) {
            _downloadProgressView.setMax(100);
            _downloadProgressView.setProgress(issue.getGlobalDownloadProgress());
            _downloadProgressView.setIndeterminate(issue.getGlobalDownloadProgress() == -1 ? true : false);
        }

        // Taps on the cell itself are blocked while a download is being cancelled.
        setClickable(!issue.isDownloadCancelling());

        // update dual progress bar
        if (_dualProgressView != null) {
            // If it is downloading, we show the progress bar
            if (issue.isDownloadStarted()) {
                // The dual bar is visible only once a download has started; otherwise it is hidden
                // and keeps its layout space.
                _dualProgressView.setVisibility(View.VISIBLE);

                // View.setAlpha exists only from API 11, so older devices skip this step.
                if (Build.VERSION.SDK_INT >= 11) {
                    if (issue.isDownloading() || issue.isExtracting()) {
                        _dualProgressView.setAlpha(VIEW_ENABLE_ALPHA);
                    } else {
                        _dualProgressView.setAlpha(VIEW_ENABLE_ALPHA);
                    }
                }
            }
            // If it is not downloading, we do not show the progress bar
            else {
                _dualProgressView.setVisibility(View.INVISIBLE);
            }

            _dualProgressView.setMax(100);

            // A progress of 45 fills 45 of 100, while -1 is shown as indeterminate.
            int downloadProgress = issue.getGlobalDownloadProgress();

            // A progress of -1 means the progress is indeterminate
            _dualProgressView.setIndeterminate(issue.getGlobalDownloadProgress() == -1);

            _dualProgressView.setProgress(downloadProgress);
        }
    }

    /**
     * Get the formated date for the current Issue
     * 
     * @return the publication date of the current Issue, formatted and capitalized
     */
    protected String getFormatedDate() {
        // The publication date is formatted with the resource pattern, then its first letter is
        // capitalised, which matters for patterns that begin with a lowercase month or day name.
        Date publicationDate = _issue.getPublicationDate();
        return StringUtils.capitalizeFirstLetter(_dateFormat.format(publicationDate));
    }
}
