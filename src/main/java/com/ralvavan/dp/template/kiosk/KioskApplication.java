package com.ralvavan.dp.template.kiosk;

import com.ralvavan.dp.template.kiosk.widget.actionbar.ActionBarSettings;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.greendroid.GDApplication;
import com.postkolik.vdp.R;

/**
 * The kiosk application. It sets up what the screens read before any of them starts: the action
 * bar settings and the action bar item sizes.
 */
public class KioskApplication extends GDApplication {

	/**
	 * Height of an action bar item, in dp.
	 */
	private static final int ACTIONBAR_ITEM_HEIGHT_DP = 48;

	@Override
	public void onCreate() {
		super.onCreate();

		ActionBarSettings.getInstance().init(this);

		KioskActionTab.ITEM_HEIGHT = Pixels.convertDipsToPixels(this, ACTIONBAR_ITEM_HEIGHT_DP);
		KioskActionTab.ITEM_PADDING = getResources().getDimensionPixelSize(R.dimen.afdptek_actionbar_tab_item_padding);
	}
}
