/*
 * Creates an account through ConnectionHelper against the replacement backend, then opens the
 * forced login screen. The test types the same credentials and clicks login. It expects the screen
 * to start the main tab activity, to finish itself, and to leave the kit linked.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static com.ralvavan.dp.template.kiosk.KioskTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.postkolik.vdp.R;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.KioskTests;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login screen that the start opens first when the settings force a login (the splash starts
 * it as below): linking an account leads on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskForcedLoginActivityTest {

	@Test
	public void linkingAnAccountLeadsToTheMainScreen() throws Exception {
		KioskTests.start();
		AtomicReference<ConnectionError> created = new AtomicReference<ConnectionError>();
		// The callback hands over a ConnectionError; the AtomicReference stays null until it
		// arrives, which lets await poll for it.
		ConnectionHelper.getInstance(RuntimeEnvironment.getApplication()).createAccountWithUser("reader@example.org", "secret", false, created::set);
		// NoError confirms that the account exists before the login screen is used.
		assertEquals(ConnectionErrorType.NoError, await(created::get).getType());
		KioskForcedLoginActivity login = Robolectric.buildActivity(KioskForcedLoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.splashscreen_layout_login_edittext)).setText("reader@example.org");
		((TextView) login.findViewById(R.id.splashscreen_layout_password_edittext)).setText("secret");
		login.findViewById(R.id.splashscreen_layout_login_button).performClick();
		// getNextStartedActivity gives null until an activity is started, so await runs the looper
		// until login starts one.
		Intent main = await(() -> shadowOf(login).getNextStartedActivity());
		assertEquals(KioskMainTabActivity.class.getName(), main.getComponent().getClassName());
		// The login screen closes itself once it hands over to the main screen.
		assertTrue(login.isFinishing());
		assertTrue(KioskKitController.getInstance(login).isLinked());
	}
}
