/*
 * A two-part toggle, a grid image and a page image side by side, used to pick how the issue list
 * is shown. A touch-down on either image marks it selected, retints both images and reports that
 * image's view id, which is the display-mode constant, to the registered listener. Visibility has
 * two layers: setEnableDisplayMode can force the view gone, while setVisibility calls are
 * remembered and applied once the view is enabled again.
 */
package com.ralvavan.dp.template.kiosk.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.ColorUtils;
import com.postkolik.vdp.R;

public class DisplayModeButton extends LinearLayout implements View.OnClickListener, View.OnTouchListener
{
	private static final String TAG_ACTION_DISPLAYMODE = "TAG_ACTION_DISPLAYMODE";

	/**
	 * ImageView to display the Grid Display Mode
	 */
	private ImageView _modeGrid;

	/**
	 * ImageView to display the Page Display Mode
	 */
	private ImageView _modePage;

	/**
	 * When false, setVisibility only records the requested value instead of applying it.
	 */
	private boolean _isEnabled = true;

	/**
	 * Last visibility requested through setVisibility; restored when the button is enabled again.
	 */
	private int _lastVisibility = VISIBLE;

	/**
	 * DisplayModeListener implementation
	 */
	private DisplayModeListener _displayModeListener;

	public DisplayModeButton(Context context)
	{
		super(context);

		buildUI();
	}

	/**
	 * Build the Display Mode Button UI
	 */
	protected void buildUI()
	{
		LinearLayout rootLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Reads KioskActionTab.ITEM_PADDING when the button is built, so whatever value that
		// static holds at construction is used.
		rootLayoutParams.setMargins(0, 0, 0, KioskActionTab.ITEM_PADDING);
		rootLayout.setLayoutParams(rootLayoutParams);
		rootLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Display Mode Grid
		_modeGrid = new ImageView(getContext());
		_modeGrid.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// FIT_END here and FIT_START on the page image push the two pictures toward each other so
		// they meet in the middle of the row.
		_modeGrid.setScaleType(ImageView.ScaleType.FIT_END);
		_modeGrid.setTag(TAG_ACTION_DISPLAYMODE);
		// The view id doubles as the display-mode value: onTouch passes v.getId() straight to
		// setSelectedDisplayMode and to the listener.
		_modeGrid.setId(ListIssueViewSwitcher.DISPLAY_MODE_GRID);
		_modeGrid.setOnClickListener(DisplayModeButton.this);
		_modeGrid.setOnTouchListener(DisplayModeButton.this);

		// Display Mode Page
		_modePage = new ImageView(getContext());
		_modePage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_modePage.setScaleType(ImageView.ScaleType.FIT_START);
		_modePage.setTag(TAG_ACTION_DISPLAYMODE);
		_modePage.setId(ListIssueViewSwitcher.DISPLAY_MODE_PAGE);
		_modePage.setOnClickListener(DisplayModeButton.this);
		_modePage.setOnTouchListener(DisplayModeButton.this);

		rootLayout.addView(_modeGrid);
		rootLayout.addView(_modePage);
		addView(rootLayout);
	}

	/**
	 * Change enable state and visibility of the button
	 * 
	 * @param enable
	 */
	public void setEnableDisplayMode(boolean enable)
	{
		if (enable)
		{
			// Reapplies the last requested visibility; e.g. setVisibility(INVISIBLE) while
			// disabled, then setEnableDisplayMode(true), leaves the button INVISIBLE.
			super.setVisibility(_lastVisibility);
		}
		else
		{
			// Calls super directly so the forced GONE is not recorded in _lastVisibility.
			super.setVisibility(View.GONE);
		}
		this._isEnabled = enable;
	}

	@Override
	public void setVisibility(int visibility)
	{
		if (_isEnabled)
		{
			super.setVisibility(visibility);
		}
		_lastVisibility = visibility;
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Set the selected display mode view
	 * 
	 * @param displayMode
	 *            20 for the grid mode, any other value for the page mode
	 */
	public void setSelectedDisplayMode(int displayMode)
	{
		int colorPrimaire = getResources().getColor(R.color.afdptek_public_display_mode_button_colorfilter);
		// -1 is 0xFFFFFFFF, opaque white, so a MULTIPLY filter with it leaves the selected layer's
		// colors unchanged unless the primary color is very bright.
		int color2grey = -1;
		int color1grey = colorPrimaire;

		// Only when the primary color's perceived brightness is above 220 are darker tints derived
		// from it: darkened by 75 for the selected layer and by 10 for layer 0 of both images.
		if (ColorUtils.getPerceivedBrighness(colorPrimaire) > 220)
		{
			color2grey = ColorUtils.darkenColor(colorPrimaire, 75);
			color1grey = ColorUtils.darkenColor(colorPrimaire, 10);
		}

		if (displayMode == ListIssueViewSwitcher.DISPLAY_MODE_GRID)
		{
			_modeGrid.setSelected(true);
			_modePage.setSelected(false);

			/*
			 * DisplayMode Grid display and DisplayMode Page hide
			 */
			// Grid display
			LayerDrawable gridButtonDrawableSelected = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.afdptek_issues_btn_display_left);
			// mutate() gives this drawable its own state, so the color filter does not spread to
			// other drawables loaded from the same resource.
			gridButtonDrawableSelected.getDrawable(0).mutate().setColorFilter(color1grey, PorterDuff.Mode.MULTIPLY);
			// The selected image's layer 1 gets color2grey while the other image's layer 1 gets
			// the plain primary color; that difference is what marks the selection.
			gridButtonDrawableSelected.getDrawable(1).mutate().setColorFilter(color2grey, PorterDuff.Mode.MULTIPLY);
			_modeGrid.setImageDrawable(gridButtonDrawableSelected);

			// Page display
			LayerDrawable coverflowDrawable = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.afdptek_issues_btn_display_right);
			coverflowDrawable.getDrawable(0).mutate().setColorFilter(color1grey, PorterDuff.Mode.MULTIPLY);
			coverflowDrawable.getDrawable(1).mutate().setColorFilter(colorPrimaire, PorterDuff.Mode.MULTIPLY);
			_modePage.setImageDrawable(coverflowDrawable);
		}
		else
		{
			_modeGrid.setSelected(false);
			_modePage.setSelected(true);

			/*
			 * DisplayMode Grid hide and DisplayMode Page display
			 */
			// Page display
			LayerDrawable coverflowDrawableSelected = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.afdptek_issues_btn_display_right);
			coverflowDrawableSelected.getDrawable(0).mutate().setColorFilter(color1grey, PorterDuff.Mode.MULTIPLY);
			coverflowDrawableSelected.getDrawable(1).mutate().setColorFilter(color2grey, PorterDuff.Mode.MULTIPLY);
			_modePage.setImageDrawable(coverflowDrawableSelected);

			// Grid display
			LayerDrawable gridButtonDrawable = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.afdptek_issues_btn_display_left);
			gridButtonDrawable.getDrawable(0).mutate().setColorFilter(color1grey, PorterDuff.Mode.MULTIPLY);
			gridButtonDrawable.getDrawable(1).mutate().setColorFilter(colorPrimaire, PorterDuff.Mode.MULTIPLY);
			_modeGrid.setImageDrawable(gridButtonDrawable);
		}
	}

	public void onClick(View v)
	{
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		// Acts on ACTION_DOWN only, so the mode switches as soon as the finger touches, before any
		// click.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (v.getTag().equals(TAG_ACTION_DISPLAYMODE))
			{
				setSelectedDisplayMode(v.getId());
				performDisplayModeActivated(v.getId());
			}
		}

		// Returning false leaves the event unconsumed, so the view's normal click and
		// pressed-state handling still run.
		return false;
	}

	/**
	 * Set the listener for the display mode
	 * 
	 * @param displayModeListener
	 */
	public void setDisplayModeListener(DisplayModeListener displayModeListener)
	{
		this._displayModeListener = displayModeListener;
	}

	/**
	 * Perform the display mode activated
	 * 
	 * @param modeID
	 */
	public void performDisplayModeActivated(int modeID)
	{
		// With no listener set, the selection still changes visually but no one is notified.
		if (_displayModeListener != null)
		{
			_displayModeListener.onDisplayModeActivated(modeID);
		}
	}

	/**
	 * Display Mode Listener implementation
	 * 
	 */
	public interface DisplayModeListener
	{
		/**
		 * Called when a display mode has been touched
		 * 
		 * @param modeID
		 */
		public void onDisplayModeActivated(int modeID);
	}
}
