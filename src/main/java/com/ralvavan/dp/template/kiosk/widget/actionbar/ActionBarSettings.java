/*
 * Holds action-bar and tab options read once from app resources, plus whether the kiosk has
 * subscriptions. The single instance comes from getInstance, created lazily by the holder class.
 * init must be called with a context before the getters mean anything; until then each flag is
 * false and the color is 0.
 */
package com.ralvavan.dp.template.kiosk.widget.actionbar;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.postkolik.vdp.R;

public class ActionBarSettings {
	
	private Context _context;

	private boolean _isIconColorFilterEnabled;
	private int _iconColorFilter;
	
	private boolean _isLibTabEnabled;
	private boolean _isStoreTabEnabled;
	private boolean _isWebTabEnabled;
	private boolean _isSubscriptionMenuEnabled;
	private boolean _isAccountMenuEnabled;
	private boolean _isTabIconEnabled;
	
	public static ActionBarSettings getInstance() {
		return ActionBarSettingsHolder.sInstance;
	}
	
	private ActionBarSettings() {
	}
	
	private ActionBarSettings(Context c) {
	}
	
	public void init(Context c) {
		// Keeps the application context rather than the caller's, so this long-lived instance does
		// not hold on to an activity.
		this._context = c.getApplicationContext();
		this._isIconColorFilterEnabled = _context.getResources().getString(R.string.afdptek_public_actionbar_icon_colorfilter_enable).equalsIgnoreCase("true");
		this._iconColorFilter = _context.getResources().getColor(R.color.afdptek_public_actionbar_icon_colorfilter);
		// Matched case-insensitively: lib_only or store_and_lib enables the library tab, and
		// store_only or store_and_lib enables the store tab; any other value disables both.
		this._isLibTabEnabled = _context.getString(R.string.afdptek_public_tabs_enabled).equalsIgnoreCase("lib_only") || _context.getString(R.string.afdptek_public_tabs_enabled).equalsIgnoreCase("store_and_lib");
		this._isStoreTabEnabled = _context.getString(R.string.afdptek_public_tabs_enabled).equalsIgnoreCase("store_only") || _context.getString(R.string.afdptek_public_tabs_enabled).equalsIgnoreCase("store_and_lib");
		this._isWebTabEnabled = _context.getString(R.string.afdptek_public_web_tab_enable).equalsIgnoreCase("true");
		// Read once here; a later change in subscriptions is not seen until init runs again.
		this._isSubscriptionMenuEnabled = KioskKitController.getInstance(this._context).hasSubscriptions();
		this._isAccountMenuEnabled = _context.getResources().getString(R.string.afdptek_public_account_window_enable).equalsIgnoreCase("true");
		this._isTabIconEnabled = _context.getResources().getString(R.string.afdptek_public_tab_icons_enable).equalsIgnoreCase("true");
	}
	
	public boolean isIconColorFilterEnabled() {
		return _isIconColorFilterEnabled;
	}
	
	public int getIconColorFilter() {
		return _iconColorFilter;
	}
	
	public boolean isLibTabEnabled() {
		return _isLibTabEnabled;
	}
	
	public boolean isStoreTabEnabled() {
		return _isStoreTabEnabled;
	}
	public boolean isWebTabEnabled() {
		return _isWebTabEnabled;
	}
	
	public boolean isSubscriptionMenuEnabled() {
		return _isSubscriptionMenuEnabled;
	}
	
	public boolean isAccountMenuEnabled() {
		return _isAccountMenuEnabled;
	}
	
	public boolean isTabIconEnabled() {
		return _isTabIconEnabled;
	}
	
	/**
	 * Initialization-on-demand holder: sInstance is created when getInstance first touches this
	 * class, and JVM class initialization makes that creation happen only once.
	 */
	private static class ActionBarSettingsHolder {
	
		private static ActionBarSettings sInstance = new ActionBarSettings(c);
	}
	
	private static Context c;
}
