/*
 * Action panel for the issue pager page, inflated from the page panel layout. updateUI adds a
 * tablet minimum height and aligns its layouts left in landscape and right in portrait.
 * resetPanelVisibility hides every button, and each display method shows the buttons for one issue
 * state: buy, download, read and delete, or cancel plus a read-while-downloading button for
 * multi-part issues.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.IssueActionPanelView;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DeviceUtils.DeviceType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.postkolik.vdp.R;

public class PageIssueActionPanelView extends IssueActionPanelView {

	private LinearLayout _subLinearLayout1, _subLinearLayout2, _mainLayout;
	
	/**
	 * Default constructor
	 * 
	 * @param context
	 */
	public PageIssueActionPanelView(Context context) {
		super(context);
	}

	public PageIssueActionPanelView(Context context, int layoutId) {
		super(context, layoutId);
	}
	
	@Override
	protected int getXMLLayoutId() {
		return R.layout.issue_panelview_page;
	}
	
	@Override
	protected void linkViewsWithIds() {
		super.linkViewsWithIds();
		// Looked up after the base links its views; updateUI relies on these three layouts being
		// present in the inflated layout.
		_mainLayout = (LinearLayout)findViewById(R.id.AF_issuePagerButtonsPanelView);
		_subLinearLayout1 = (LinearLayout)findViewById(R.id.AF_issuePagerSubLinearLayout1);
		_subLinearLayout2 = (LinearLayout)findViewById(R.id.AF_issuePagerSubLinearLayout2);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		if (DeviceUtils.getDeviceType(getContext()) == DeviceType.TABLET) {
			_mainLayout.setMinimumHeight(Pixels.convertDipsToPixels(getContext(), 100));
		}
		// Gravity is read from the orientation at this call only, so a later rotation does not
		// change it unless updateUI runs again.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			_mainLayout.setGravity(Gravity.LEFT);
			_subLinearLayout1.setGravity(Gravity.LEFT);
			_subLinearLayout2.setGravity(Gravity.LEFT);
		} else {
			_mainLayout.setGravity(Gravity.RIGHT);
			_subLinearLayout1.setGravity(Gravity.RIGHT);
			_subLinearLayout2.setGravity(Gravity.RIGHT);
		}
	}
	
	
	@Override
	protected void resetPanelVisibility() {
		super.resetPanelVisibility();
		
		_buyButton.setVisibility(View.GONE);
		_cancelDownloadButton.setVisibility(View.GONE);
		_deleteButton.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the download button's space in the layout.
		_downloadButton.setVisibility(View.INVISIBLE);
		_readButton.setVisibility(View.GONE);
		_progressReadButton.setVisibility(View.GONE);
		_progressReadButtonBackground.setVisibility(View.GONE);
	}
	
	
	@Override
	protected void displayCurrentDownloadingUI(IssueKiosk issue) {
		_cancelDownloadButton.setVisibility(View.VISIBLE);

		// && binds tighter than ||, so the controller's kind for the issue id is consulted
		// whenever the issue's own kind is empty or not MULTI_PART.
		if (!StringUtils.isNullOrEmpty(issue.getKind()) && issue.getKind().equals("MULTI_PART") || 
				_kController.getIssueKind(issue.getId()).equals("MULTI_PART")) {
			_progressReadButtonBackground.setVisibility(View.VISIBLE);
			_progressReadButton.setVisibility(View.VISIBLE);

			// Until the issue is readable the button stays disabled and its background shows the
			// first part's download progress.
			if (!issue.isReadable()) {
				_progressReadButton.setEnabled(false);
				ButtonUtils.drawProgressBar9patchBackground(getContext(), _progressReadButton, R.drawable.afdptek_app_btn_normal, 
						issue.getFirstPartDownloadProgress());
			} else {
				_progressReadButton.setEnabled(true);
				_progressReadButton.setBackgroundResource(R.drawable.afdptek_app_btn_selector);
			}
		} else {
			_progressReadButton.setVisibility(View.GONE);
			_progressReadButtonBackground.setVisibility(View.GONE);
		}
	}
	
	
	@Override
	protected void displayAvailableIssueUI(IssueKiosk issue) {

		_deleteButton.setVisibility(View.VISIBLE);
		_readButton.setVisibility(View.VISIBLE);
		
		// Download is offered beside read and delete only for issues not yet downloaded.
		if (!issue.isDownloaded()) {
			_downloadButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	protected void displayGetIssueUI(IssueKiosk issue) {
		_buyButton.setVisibility(View.VISIBLE);
	}
	
	
	@Override
	protected void displayDownloadIssueUI(IssueKiosk issue) {
		_downloadButton.setVisibility(View.VISIBLE);
	}
	
	

}
