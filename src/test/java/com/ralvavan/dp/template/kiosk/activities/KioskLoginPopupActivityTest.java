/*
 * Drives the account popup against the replacement backend. It covers empty fields refused
 * locally, creating and linking an account through two dialogs, unlinking, an unlink that fails
 * while the backend is stopped, a wrong password, and restoring purchases. Each test starts from
 * KioskTests.start and a popup opened through open. open closes the previous popup through its
 * lifecycle, so the new one is built against the current linked state. submit fills the form,
 * clicks link and idles the looper; link then answers the creation question and the final
 * confirmation.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static com.ralvavan.dp.template.kiosk.KioskTests.answer;
import static com.ralvavan.dp.template.kiosk.KioskTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.postkolik.vdp.R;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.template.kiosk.KioskTests;

import backend.ReplacementBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The account popup: linking the device to an account, the form's checks, unlinking and restoring
 * purchases, against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskLoginPopupActivityTest {

	/**
	 * Kept so that open can take the previous popup through pause, stop and destroy before
	 * building a new one.
	 */
	private ActivityController<KioskLoginPopupActivity> _shown;
	private KioskLoginPopupActivity _popup;

	@Before
	public void setUp() throws Exception {
		KioskTests.start();
		open();
	}

	/** Opens the popup again, the one before being closed. */
	private void open() {
		if (_shown != null) {
			_shown.pause().stop().destroy();
		}
		_shown = Robolectric.buildActivity(KioskLoginPopupActivity.class).setup();
		_popup = _shown.get();
	}

	private void submit(String email, String password) {
		((TextView) _popup.findViewById(R.id.afdptek_account_layout_login_edit)).setText(email);
		((TextView) _popup.findViewById(R.id.afdptek_account_layout_pwd_edit)).setText(password);
		_popup.findViewById(R.id.afdptek_account_layout_link_button).performClick();
		// Idling runs the work the click posts to the main looper before the test reads the form
		// or a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The inline error shown on the form itself, as opposed to a dialog.
	 */
	private String formError() {
		return ((TextView) _popup.findViewById(R.id.afdptek_account_layout_connection_error)).getText().toString();
	}

	/** Creates the account from the popup and links the device to it. */
	private void link(String email, String password) {
		submit(email, password);
		// The first dialog asks whether to create the account and link the device; the positive
		// button agrees.
		assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(_popup.getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__)));
		// Waits until the kit reports a link, then answers the confirmation dialog and returns its
		// texts.
		String linked = await(() -> KioskKitController.getInstance(_popup).isLinked() ? answer(DialogInterface.BUTTON_POSITIVE) : null);
		assertTrue(linked, linked.contains("This device is now linked to this account: " + email));
	}

	@Test
	public void anEmptyFieldIsRefusedBeforeAnyRequest() {
		submit("reader@example.org", "");
		// A missing password gives the same email_missing message as a missing email, as the next
		// check shows.
		assertEquals(_popup.getString(R.string.afdptek_login_email_missing), formError());
		submit("", "secret");
		assertEquals(_popup.getString(R.string.afdptek_login_email_missing), formError());
		// Neither refusal reached the backend, so the device stays unlinked.
		assertFalse(KioskKitController.getInstance(_popup).isLinked());
	}

	@Test
	public void aNewAccountIsCreatedAndLinkedThenUnlinked() {
		link("reader@example.org", "secret");
		assertTrue(_popup.isFinishing());
		// The result code tells the opener that the device is now linked.
		assertEquals(KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_LINKED, shadowOf(_popup).getResultCode());

		open();
		// A reopened popup shows the linked account instead of the form.
		assertEquals("reader@example.org", ((TextView) _popup.findViewById(R.id.afdptek_account_layout_linked_login)).getText().toString());
		_popup.findViewById(R.id.afdptek_account_layout_unlink_button).performClick();
		// Polls until the link is gone, then answers the dialog that reports the unlink.
		String unlinked = await(() -> KioskKitController.getInstance(_popup).isLinked() ? null : answer(DialogInterface.BUTTON_POSITIVE));
		assertTrue(unlinked, unlinked.contains(_popup.getString(R.string.this_device_has_been_unlinked_from_this_account)));
		assertEquals(KioskLoginPopupActivity.ACTIVITY_RESULT_NOW_UNLINKED, shadowOf(_popup).getResultCode());
	}

	@Test
	public void anUnlinkThatFailsSaysSoAndKeepsTheDeviceLinked() {
		link("reader@example.org", "secret");
		open();
		// Stopping the shared backend makes the unlink request fail; finally restarts it because
		// later tests use the same instance.
		ReplacementBackend.shared().stop();
		try {
			_popup.findViewById(R.id.afdptek_account_layout_unlink_button).performClick();
			String refused = answer(DialogInterface.BUTTON_POSITIVE);
			// The failure dialog begins with the error string, and the link survives.
			assertTrue(refused, refused.startsWith(_popup.getString(R.string.error)));
			assertTrue(KioskKitController.getInstance(_popup).isLinked());
		} finally {
			ReplacementBackend.shared().start();
		}
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersMessage() {
		link("reader@example.org", "secret");
		open();
		_popup.findViewById(R.id.afdptek_account_layout_unlink_button).performClick();
		// Unlinks first, so the next submit tries to sign in to the existing account with a wrong
		// password.
		await(() -> KioskKitController.getInstance(_popup).isLinked() ? null : answer(DialogInterface.BUTTON_POSITIVE));

		open();
		submit("reader@example.org", "wrong");
		String refused = answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(refused, refused.startsWith(_popup.getString(R.string.error)));
		assertFalse(KioskKitController.getInstance(_popup).isLinked());
		// After the server refuses, the popup stays open for another try.
		assertFalse(_popup.isFinishing());
	}

	@Test
	public void restoringAsksThenShowsTheStoresAnswer() {
		_popup.findViewById(R.id.afdptek_account_layout_restore_button).performClick();
		String question = answer(DialogInterface.BUTTON_POSITIVE);
		// The question names the store, here Google Play.
		assertTrue(question, question.contains(_popup.getString(R.string.afdptek_restore_are_u_sure, "Google Play")));
		// The second dialog's positive button stays disabled while restoring, so it is polled
		// until enabled before its texts are read.
		String progress = await(() -> {
			android.app.AlertDialog dialog = KioskTests.dialog();
			return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() ? KioskTests.texts(dialog.getWindow().getDecorView()) : null;
		});
		// The replacement store has nothing to restore.
		assertTrue(progress, progress.contains(_popup.getString(R.string.afdptek_restore_any_purchases_to_restore)));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Closing the answer dialog leaves the popup open.
		assertFalse(_popup.isFinishing());
	}
}
