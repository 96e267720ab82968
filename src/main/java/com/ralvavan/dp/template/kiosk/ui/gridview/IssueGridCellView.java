/*
 * Grid cell for one issue, built in code rather than from XML: a vertical column holding an
 * asynchronously loaded cover over a grid action panel, sized from IssueGridSizeManager.
 * updateModel fills in the title according to the display setting and fills in the price; an empty
 * price is hidden at once, and displayPrice later decides whether a price is shown and how the
 * title is aligned.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.AsyncAnimImageView;
import com.postkolik.vdp.R;

public class IssueGridCellView extends IssueView implements AFIGenItem<IssueKiosk> {

    /**
     * Stays null until updateUI runs, so getCoverSize returns null before then.
     */
    private Point _imgSize;

    public IssueGridCellView(Context context) {
        super(context);
    }

    @Override
    public int getXMLLayoutId() {

        // Returns -1 rather than a layout resource, since updateUI builds every child view in
        // code.
        return -1;
    }

    @Override
    protected Point getCoverSize() {
        return _imgSize;
    }

    @Override
    protected void buildPanelView() {
        // default panel when nothing present
        _panelView = new GridIssueActionPanelView(getContext());
    }

    @Override
    public void updateUI() {
        // set the view size
        setLayoutParams(new AbsListView.LayoutParams(IssueGridSizeManager.getInstance(getContext()).getItemWidth(),
                IssueGridSizeManager.getInstance(getContext()).getItemHeight()));
        setBackgroundResource(R.drawable.afdptek_issues_item_bg_selector);
        int verticalPadding = Pixels.convertDipsToPixels(getContext(), 8);
        int horizontalPadding = Pixels.convertDipsToPixels(getContext(), 4);

        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        _imgSize = new Point();
        // The cover is given the full cell size; the padding and the panel's height are not taken
        // off.
        _imgSize.set(IssueGridSizeManager.getInstance(getContext()).getItemWidth(),
                IssueGridSizeManager.getInstance(getContext()).getItemHeight());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);

        // Cover
        _coverView = new AsyncAnimImageView(getContext());
        _coverView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        _coverView.getDefaultImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        _coverView.getDefaultImageView().setImageResource(R.drawable.pb_wait);
        // set the image processor as the shadow
        _coverView.getAsyncImageView().setImageProcessor(CoverManager.buildShadowImageProcessor(getContext()));

        // panel
        _panelView = new GridIssueActionPanelView(getContext(), R.layout.issue_panelview_grid);
        _panelView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        _panelView.updateUI();

        // IDs
        _coverView.setId(R.id.AF_issueCover);
        _panelView.setId(R.id.AF_issueButtonsPanelView);

        rootLayout.addView(_coverView);
        rootLayout.addView(_panelView);

        addView(rootLayout);
    }

    /**
     * The length check reads the text that updateModel put into _priceView, so a call made before
     * any price text is set hides the price even when display is true.
     */
    @Override
    public void displayPrice(boolean display) {
        // A shown price gets 18 dp of right padding, with the title left-aligned next to it. A
        // hidden or empty price gives its space back and centres the title.
        if (display && _priceView.length() > 0) {
            int paddingTitlePriceLine = Pixels.convertDipsToPixels(getContext(), 18);
            _priceView.setPadding(0, 0, paddingTitlePriceLine, 0);
            _priceView.setVisibility(VISIBLE);
            _titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            _priceView.setVisibility(GONE);
            _priceView.setPadding(0, 0, 0, 0);
            _titleView.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void updateModel(final IssueKiosk issue) {
        // update the views with the updated metadatas
        super.updateModel(issue);

        // Title
        if (_displaySetting.contentEquals("date")) {
            _titleView.setText(this.getFormatedDate());
        } else if (_displaySetting.contentEquals("subtitle")) {
            Object subtitle = _issue.getMetaDatas().get("subtitle");
            _titleView.setText(subtitle != null ? String.valueOf(subtitle) : "");
        } else {
            _titleView.setText(_issue.getName());
        }

        // Title alignment regarding to the price
        int paddingTitlePriceLine = Pixels.convertDipsToPixels(getContext(), 18);
        // Starts the title left-aligned with 18 dp of left padding; displayPrice may then centre
        // it if the price is hidden.
        _titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        _titleView.setPadding(paddingTitlePriceLine, 0, 0, 0);

        // Price
        if (issue.isFree()) {
            // A free issue shows the "free" string instead of a formatted price.
            _priceView.setText(R.string.free);
        } else {
            String price = "";
            // No price is formatted when the issue's price is empty, so it stays "" and is hidden
            // below, which also centres the title.
            if (!TextUtils.isEmpty(issue.getPrice())) {
                price = KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue);
            }

            if (!StringUtils.isNullOrEmpty(price)) {
                _priceView.setText(price);
            } else {
                // hide price when empty
                _priceView.setText(price);
                displayPrice(false);
            }
        }

        // Date
        if (_dateView != null) {
            // Grid cells show no separate date line.
            _dateView.setVisibility(View.GONE);
        }

    }
}
