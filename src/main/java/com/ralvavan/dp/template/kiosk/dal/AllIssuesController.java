package com.ralvavan.dp.template.kiosk.dal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.ui.CoverManager;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridSizeManager;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.postkolik.vdp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Get all the issues from the kiosk kit controller.
 * 	- get all the issues instead of only the one on the main title.
 * 	- update only the first title.
 * 
 */
public class AllIssuesController extends IssuesController {

	public AllIssuesController(Context context) {
		super(context);
	}
	
	@Override
	protected void updateIssues() {
		// Only the first title's issues are requested, while getIssues() still returns the issues
		// of every title.
		List<Title> titles = _kkController.getTitles();
		if (titles != null && !titles.isEmpty()) {
			Title firstTitle = titles.get(0);
			if (firstTitle != null) {
				// With no titles or a null first title nothing is requested, and
				// performIssuesUpdated is not called.
				_kkController.requestIssuesForTitleWithId(firstTitle.getId(),
						new KioskKitIssuesListener() {

							@Override
							public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
								// Runs even when error is set. The title and issues arguments are
								// ignored, and the list is rebuilt from getIssues().
								performIssuesUpdated();
							}
						});
			}
		}
	}
	
	@Override
	protected List<Issue> getIssues() {
		return _kkController.getAllIssues();
	}
	
	/**
	 * Give the TaskInfo for this issues.
	 * @param issue the issue to download
	 * @param openAfterLaunch
	 * @return the task info for the download notification
	 */
	@Override
	protected TaskInfo getTaskInfoDownloader(IssueKiosk issue,
			final boolean openAfterLaunch) {

		Bitmap bitmap = null;

		// Get cover ID and Cover URL
		Point point = new Point(IssueGridSizeManager.getInstance(_context).getItemWidth(), IssueGridSizeManager.getInstance(_context).getItemHeight());
		final String coverURL = CoverManager.getInstance(_context).getCoverURL(issue,point);
		final String imageIdentifier = CoverManager.getInstance(_context).getCoverID(issue,point);
		Uri iconBitmapUriTmp = null;

		// Get bitmap
		String coverUrlCacheIdentifier = AsyncImageView.getBitmapIdentifier(coverURL, 
				imageIdentifier, CoverManager.buildShadowImageProcessor(_context));
		bitmap = getThumbBitmap(_context, GDUtils.getImageCache(_context).get(coverUrlCacheIdentifier));
		
		// Built the intent to open when you touch the notification
		Intent issueIntent = new Intent(_context, KioskMainTabActivity.class);
		// CLEAR_TOP brings an existing KioskMainTabActivity to the front instead of stacking
		// another one.
		issueIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		issueIntent.putExtra("extra_tab", 71);
		
		return new TaskInfo(issue.getId(), R.drawable.ic_launcher, 
				bitmap,
				iconBitmapUriTmp,
				issueIntent,
				null,
				null,
				_context.getString(R.string.afdptek_notif_persistent_title), 
				issue.getName(), 	// persistent msg
				issue.getName(), 	// persistent submsg
				_context.getString(R.string.afdptek_notif_success_txt), // latestEventInfoTitleSuccess, 
				issue.getName(), 	// latestEventInfoMsgSuccess
				_context.getString(R.string.afdptek_notif_failed_txt), 	// latestEventInfoTitleFailed, 
				issue.getName(), 	// latestEventInfoMsgFailed
				_context.getString(R.string.afdptek_notif_failed_txt));
	}
	
	/**
	 * Keeps only acquired issues, in _issuesList order. The acquired and available flags are
	 * checked independently, so one issue can be in both lists.
	 */
	public List<IssueKiosk> getLibraryIssues() {
		List<IssueKiosk> list = new ArrayList<IssueKiosk>();
		
		for (IssueKiosk issue : _issuesList) {
			if(issue.isAcquired()) {
				list.add(issue);
			}
		}
		Log.d("Dev","issues : "+ _issuesList.size());
		return list;
	}
	
	/**
	 * Keeps only available issues, in _issuesList order.
	 */
	public List<IssueKiosk> getMarketIssues() {
		List<IssueKiosk> list = new ArrayList<IssueKiosk>();
		
		for (IssueKiosk issue : _issuesList) {
			if(issue.isAvailable()) {
				list.add(issue);
			}
		}
		
		return list;
	}
}
