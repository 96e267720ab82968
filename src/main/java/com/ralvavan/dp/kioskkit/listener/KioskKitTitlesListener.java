package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.kioskkit.KioskKitController;

/**
 * Told when the stored titles have been updated.
 */
public interface KioskKitTitlesListener {

	public void onTitlesUpdated(KioskKitController controller);
}
