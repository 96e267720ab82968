package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.DeviceUtils;
import com.postkolik.vdp.R;

/**
 * Tab View with text and image in the ActionBar
 *
 */
public class KioskActionTab extends LinearLayout
{
	
	/**
	 * Height of the tab
	 */
	public static int ITEM_HEIGHT = -1;
	
	/**
	 * Padding of the tab
	 */
	public static int ITEM_PADDING = -1;
		
	/**
	 * ImageView of the icon tab
	 */
	private ImageView _iconImageView;
	
	/**
	 * TextView of the tab
	 */
	private TextView _textView;
	
	/**
	 * String title of the tab
	 */
	private String _tabTitle;
	
	/**
	 * Resource ID of Icon of the tab
	 */
	private int _iconResourceID = -1;
		
	public KioskActionTab(Context context)
	{
		super(context);
		
		buildUI();
	}
	
	/**
	 * Build the UI of the KioskActionTab
	 */
	protected void buildUI()
	{
		setGravity(Gravity.CENTER_VERTICAL);
		
		_iconImageView = new ImageView(getContext());
		// Left at -1, this size equals MATCH_PARENT.
		_iconImageView.setLayoutParams(new LinearLayout.LayoutParams(ITEM_HEIGHT, ITEM_HEIGHT));
		_iconImageView.setPadding(ITEM_PADDING, ITEM_PADDING, ITEM_PADDING, ITEM_PADDING);
		_iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		_textView = new TextView(getContext());
		_textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, KioskActionTab.ITEM_HEIGHT));
		_textView.setPadding(0, 0, KioskActionTab.ITEM_PADDING, 0);
		_textView.setSingleLine();
		_textView.setTypeface(Typeface.DEFAULT_BOLD);
		_textView.setTextSize(16);
		_textView.setGravity(Gravity.CENTER);
		
		// If the selector fails to load, the trace is printed and the TextView keeps its default
		// text color.
		try
		{
			XmlResourceParser xpp = getResources().getXml(R.color.afdptek_actionbar_tab_text_color_selector);
			_textView.setTextColor(ColorStateList.createFromXml(getResources(), xpp));
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
				
		// With icons on, phones show only the icon and other devices show icon plus text. Without
		// icons, the text gets padding on both sides.
		if(getResources().getString(R.string.afdptek_public_tab_icons_enable).equalsIgnoreCase("true")){
			addView(_iconImageView);
			if(DeviceUtils.getDeviceType(getContext()) != DeviceUtils.DeviceType.PHONE)
				addView(_textView);
		}else{
			_textView.setPadding(ITEM_PADDING, 0, ITEM_PADDING, 0);
			addView(_textView);
		}
	}
	
	/**
	 * Set the resource of the tab icon
	 * @param iconResourceID the resource of the tab icon
	 */
	public void setTabIcon(final int iconResourceID)
	{
		this._iconResourceID = iconResourceID;
		
		// ActionBarSettings.init must have run, or the icon color filter is never applied.
		_iconImageView.setImageResource(_iconResourceID);
		
		if (ActionBarSettings.getInstance().isIconColorFilterEnabled()) {
			_iconImageView.getDrawable().setColorFilter(ActionBarSettings.getInstance().getIconColorFilter(), PorterDuff.Mode.MULTIPLY);
		}
	}

	/**
	 * Set the title of the tab 
	 * @param title the title of the tab
	 */
	public void setTabTitle(final String title)
	{
		_tabTitle = title;
		_textView.setText(_tabTitle);
	}
	
	/**
	 * Set the title of the tab 
	 * @param resourceID the resource string title ID of the tab
	 */
	public void setTabTitle(final int resourceID)
	{
		setTabTitle(getResources().getString(resourceID));
	}
}
