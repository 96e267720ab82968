/*
 * Robolectric tests that start the launcher activity and answer each dialog it shows with the
 * positive button. They then follow the intent it starts into the main tab activity and check what
 * the store shows, or whether the demo notice appears. All three tests go through
 * startToTheMainScreen, which keeps the text of the answered dialogs in _said for the demo test to
 * read. The server-down test stops the shared replacement backend and restarts it in a finally
 * block, so later tests find it running.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static com.ralvavan.dp.template.kiosk.KioskTests.answer;
import static com.ralvavan.dp.template.kiosk.KioskTests.await;
import static com.ralvavan.dp.template.kiosk.KioskTests.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.postkolik.vdp.R;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.template.kiosk.KioskTests;

import java.time.Duration;

import backend.ReplacementBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, from the launcher activity to the main screen, against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashscreenActivityTest {

	/**
	 * The message the connection error factory gives for the DemoEnable type, looked for in the
	 * text of the dialogs answered at the start and on the main screen.
	 */
	private static final String DEMO = ConnectionErrorFactory.getInstance(RuntimeEnvironment.getApplication()).getError(ConnectionErrorType.DemoEnable).getMessage();

	private String _said;

	@Before
	public void setUp() throws Exception {
		KioskTests.fresh();
	}

	/** Starts the app, closing the dialogs that the start shows (kept in _said), up to the main screen. */
	private KioskMainTabActivity startToTheMainScreen() {
		SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
		StringBuilder said = new StringBuilder();
		// On each pass of the await lambda, any dialog still showing is answered and its text is
		// appended. The pass then returns the next intent the splash screen started, which is null
		// until it starts one.
		Intent main = await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				said.append(answer(DialogInterface.BUTTON_POSITIVE));
			}
			return shadowOf(splash).getNextStartedActivity();
		});
		_said = said.toString();
		// The main screen is built from the captured intent, so it receives whatever the splash
		// screen put into it.
		return Robolectric.buildActivity(KioskMainTabActivity.class, main).setup().get();
	}

	@Test
	public void theStartReachesTheStoreWithTheServersIssuesAndPrices() {
		KioskMainTabActivity main = startToTheMainScreen();
		// Returns null until the morning-2 cell shows its price, so the assertion only sees the
		// cell once the prices have arrived.
		String cell = await(() -> {
			String shown = texts(KioskTests.cell(main, "morning-2"));
			return shown.contains("1.99 €") ? shown : null;
		});
		assertTrue(cell, cell.startsWith("Morning Letter 2\n1.99 €\n"));
	}

	@Test
	public void withTheServerDownTheStoreShowsAnError() {
		// With the backend stopped, the start still has to reach the main screen; the finally
		// block restarts the backend even when an assertion fails.
		ReplacementBackend.shared().stop();
		try {
			KioskMainTabActivity main = startToTheMainScreen();
			String store = await(() -> {
				String shown = texts(main.getWindow().getDecorView());
				// Waits for the empty-issues string, then checks that no issue title from the
				// backend is listed beside it.
				return shown.contains(main.getString(R.string.afdptek_issues_empty)) ? shown : null;
			});
			assertTrue(store, !store.contains("Morning Letter"));
		} finally {
			ReplacementBackend.shared().start();
		}
	}

	@Test
	public void theDemoNoticeShowsAtTheStartThenAgainOnTheMainScreen() {
		startToTheMainScreen();
		assertTrue(_said, _said.contains(DEMO));
		// Moves the main looper's clock on by five minutes. The notice is expected to show again
		// by then, and answering it returns its text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		String again = answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(again, again.contains(DEMO));
	}
}
