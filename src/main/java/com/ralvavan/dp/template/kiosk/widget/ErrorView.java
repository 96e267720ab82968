/*
 * A banner that shows one warning at a time from a stack of active error types. addErrorType
 * pushes a new type to the front and removeErrorType drops one. After either call, refresh shows
 * the text for the front entry, or hides the banner when none remain, with or without animation as
 * set by setAnimationEnable.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.animatedlayout.AnimatedLinearLayout;
import com.postkolik.vdp.R;

import java.util.ArrayList;
import java.util.List;

public class ErrorView extends AnimatedLinearLayout
{
	private TextView _errorTextView;
	/**
	 * Active errors, newest first and without duplicates; only index 0 is shown.
	 */
	private List<ErrorKioskType> _errors = new ArrayList<ErrorKioskType>();
	private boolean _isAnimated = true;
	
	public ErrorView(Context context)
	{
		super(context);
		
		buildUI();
	}
	
	protected void buildUI()
	{
		// 8 dp converted to pixels, used as left and right padding.
		final int horizontalPadding = Pixels.convertDipsToPixels(getContext(), 8);
		setBackgroundResource(R.drawable.afdptek_issues_label_error);
		setPadding(horizontalPadding, 0, horizontalPadding, 0);
		
		_errorTextView = new TextView(getContext());
		_errorTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_errorTextView.setGravity(Gravity.CENTER);
		_errorTextView.setTextSize(16);
		_errorTextView.setTypeface(Typeface.DEFAULT_BOLD);
		_errorTextView.setTextColor(Color.WHITE);
		
		addView(_errorTextView);
	}
	
	/**
	 * Enable or not the animation
	 * 
	 * @param isEnable
	 */
	public void setAnimationEnable(boolean isEnable)
	{
		_isAnimated = isEnable;
	}
	
	protected void refresh()
	{
		if (_errors.size() > 0)
		{
			// Example: add INTERNET_UNVAILABLE then SDCARD_UNVAILABLE and the SD-card text shows;
			// remove that one and the internet text comes back; remove both and the banner hides.
			String result = getText(_errors.get(0));
			// An empty text leaves the current text and visibility as they were.
			if (!StringUtils.isNullOrEmpty(result))
			{
				_errorTextView.setText(result);
				if (_isAnimated)
				{
					getAnimatedLayoutController().show();
				}
				else
				{
					getAnimatedLayoutController().showWithoutAnimation();
				}
			}
		}
		else
		{
			if (_isAnimated)
			{
				getAnimatedLayoutController().hide();
			}
			else
			{
				getAnimatedLayoutController().hideWithoutAnimation();
			}
		}
	}
	
	/**
	 * Add the errorType to the ErrorView
	 * 
	 * @param errorType
	 *            type of error to add to the ErrorView
	 */
	public void addErrorType(ErrorKioskType errorType)
	{
		// A type already present is ignored, so adding it again neither moves it to the front nor
		// refreshes.
		if (!_errors.contains(errorType))
		{
			_errors.add(0, errorType);
			
			refresh();
		}
	}
	
	/**
	 * Remove the errorType from the ErrorView
	 * 
	 * @param errorType
	 *            type of error to remove from the ErrorView
	 */
	public void removeErrorType(ErrorKioskType errorType)
	{
		_errors.remove(errorType);
		
		// Refreshes even when the type was not in the list.
		refresh();
	}
	
	protected String getText(ErrorKioskType errorType)
	{
		// Stays empty for any value not matched below, and refresh then shows nothing new.
		String result = "";
		
		if (errorType == ErrorKioskType.INTERNET_UNVAILABLE)
		{
			result = getResources().getString(R.string.afdptek_warning_label_internet);
		}
		else if (errorType == ErrorKioskType.SDCARD_UNVAILABLE)
		{
			result = getResources().getString(R.string.afdptek_warning_label_sdcard);
		}
		
		return result;
	}

	public enum ErrorKioskType
	{
		INTERNET_UNVAILABLE, SDCARD_UNVAILABLE
	}
}
