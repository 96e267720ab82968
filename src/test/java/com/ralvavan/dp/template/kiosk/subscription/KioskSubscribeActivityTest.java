/*
 * Opens the subscribe screen after KioskTests.start and waits until the controller has reported
 * the owned subscriptions and the touch lock is released. It then checks the listed products and
 * prices, that the glass pane is hidden, and that the close button finishes the screen with a
 * cancelled result.
 */
package com.ralvavan.dp.template.kiosk.subscription;

import static com.ralvavan.dp.template.kiosk.KioskTests.await;
import static com.ralvavan.dp.template.kiosk.KioskTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.postkolik.vdp.R;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.KioskTests;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The subscribe screen, against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskSubscribeActivityTest {

	@Test
	public void listsTheSubscriptionsUnlockedAndClosesWithItsButton() throws Exception {
		KioskTests.start();
		AtomicBoolean ownedRead = new AtomicBoolean();
		KioskKitController.getInstance(RuntimeEnvironment.getApplication()).addKioskKitSubscriptionsListener(() -> ownedRead.set(true));
		KioskSubscribeActivity subscribe = Robolectric.buildActivity(KioskSubscribeActivity.class).setup().get();
		View list = subscribe.findViewById(R.id.content_list);
		String shown = await(() -> ownedRead.get() && !TouchLocker.getInstance().isLocked() ? texts(list) : null);
		assertTrue(shown, shown.startsWith("Subscription\nmonth\n2.99 €\nyear\n29.99 €"));
		// _glassPane is read by reflection under that exact name, so renaming the field breaks
		// this check.
		assertEquals(View.GONE, ((View) ReflectionHelpers.getField(subscribe, "_glassPane")).getVisibility());

		subscribe.findViewById(R.id.close_button).performClick();
		assertTrue(subscribe.isFinishing());
		// Closing without choosing a product must leave RESULT_CANCELED as the result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(subscribe).getResultCode());
	}
}
