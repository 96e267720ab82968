/*
 * Base class for the reader's browse bar, a removable linear layout holding a BrowseBarDescription
 * and a BrowseBarListener through which the bar asks the reader for pages, thumbnails and names
 * and reports navigation, seeking and menu actions. The static factory picks the concrete bar from
 * the description type and stores the description on it; createLayoutParams then reads height and
 * position from that description, so the description has to be set before it is called. Subclasses
 * implement isAtArticle and may override dismissPopup.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

import java.util.List;

public abstract class BrowseBar extends RemoveableLinearLayout
{

	protected BrowseBarListener _browseBarListener;
	protected BrowseBarDescription _browseBarDescription;

	public BrowseBar(Context context)
	{
		super(context);

	}

	public void setBrowseBarListener(BrowseBarListener browseBarListener)
	{
		_browseBarListener = browseBarListener;
	}

	public BrowseBarListener getBrowseBarListener()
	{
		return _browseBarListener;
	}

	public BrowseBarDescription getBrowseBarDescription()
	{
		return _browseBarDescription;
	}

	public void setBrowseBarDescription(BrowseBarDescription browseBarDescription)
	{
		_browseBarDescription = browseBarDescription;
	}

	/**
	 * A null description falls back to a new SpreadBarDescription, so callers without
	 * configuration get a spread bar; the chosen description is then stored on the bar.
	 */
	public static BrowseBar createBrowseBarFromDescription(Context c, BrowseBarDescription browseBarDescription)
	{
		BrowseBar result = null;
		if (browseBarDescription == null)
		{
			browseBarDescription = new SpreadBarDescription();
		}

		if (browseBarDescription instanceof SpreadBarDescription)
		{
			result = new SpreadBar(c, (SpreadBarDescription) browseBarDescription);
		}

		result.setBrowseBarDescription(browseBarDescription);

		return result;
	}

	public FrameLayout.LayoutParams createLayoutParams()
	{
		// Spans the parent's width; the description's height is given in dips and converted to
		// pixels here.
		FrameLayout.LayoutParams paramsBrowseBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(getContext(), _browseBarDescription.getHeight()));
		// Position 0 docks the bar at the bottom and 1 at the top; any other value leaves the
		// FrameLayout default gravity.
		if (_browseBarDescription.getPosition() == 0)
		{
			paramsBrowseBar.gravity = Gravity.BOTTOM;
		}
		else if (_browseBarDescription.getPosition() == 1)
		{
			paramsBrowseBar.gravity = Gravity.TOP;
		}

		return paramsBrowseBar;
	}

	/*
	 * Methods
	 */

	/**
	 * called when an article is displayed, you might want to highlight something on the browse bar;
	 * 
	 * @param article
	 *            index of the current article
	 */
	public abstract void isAtArticle(int article);

	/**
	 * Dismiss a popup on the bar, if any
	 */
	public void dismissPopup()
	{
		
	}

	/*
	 * Listener
	 */

	public interface BrowseBarListener
	{
		/**
		 * checkLogicPage is passed through to the reader; TocBarOld's call sends true.
		 */
		void goToLocation(ReaderLocation tocItemLocation, boolean checkLogicPage);
		void goToArticle(int article);
		void onSeekChanged(int pageIndex);
		void onMenuAction(View sender, int item, AveActionDescription description);
		String getDisplayFormat();
		String getFormatedPageIndex(int logicPage);
		List<String> getPagesNames();
		/**
		 * Two thumbnail overloads: one takes a scale factor, the other an originDimension, the
		 * same argument getThumbnailBitmapSize takes.
		 */
		Bitmap getThumbnailBitmap(int physicalPage, float scale);
        Bitmap getThumbnailBitmap(int physicalPage, int originDimension);
        Constants.Size getThumbnailBitmapSize(int physicalPage, int originDimension);
		int getNumberOfArticles();
		int getNumberOfPages();

		Page getPage(int indexPage, int article);
		Article getArticle(int indexPage);
		void onBrowserBarStateTypeChanged(DisplayStateType displayStateType);


	}

}
