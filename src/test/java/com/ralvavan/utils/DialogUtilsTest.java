/*
 * Drives the DialogUtils question and message dialogs inside a Robolectric activity and checks
 * what reaches their callbacks. ask shows a yes/no question and takes it back as the latest
 * shadowed dialog. click presses a button, then drains the main looper so that anything the click
 * posted has run before the assertions. Each answer is added to _answers as "response tag" text,
 * so one string comparison checks order, value and tag together.
 */
package com.ralvavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

	private final Activity _activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> _answers = new ArrayList<String>();

	private final DialogUtils.SimpleQuestionListener _listener = new DialogUtils.SimpleQuestionListener() {
		public void dialogResponse(boolean response, Object tag) {
			// String concatenation turns the tag into text, so an Integer tag 7 reads "7" and a
			// null tag reads "null".
			_answers.add(response + " " + tag);
		}

		public void dialogCancelled(Object tag) {
			_answers.add("cancelled " + tag);
		}
	};

	private AlertDialog ask(String no, Object tag) {
		DialogUtils.showSimpleQuestionDial(_activity, android.R.drawable.ic_dialog_alert, "Title", "Sure?", "Yes", no, _listener, tag);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theAnswersReachTheListenerWithTheTag() {
		click(ask("No", "ActionDialogError"), AlertDialog.BUTTON_POSITIVE);
		click(ask("No", "ActionDialogError"), AlertDialog.BUTTON_NEGATIVE);
		// Cancelling is neither yes nor no: the expected "cancelled 7" shows it goes to
		// dialogCancelled with the Integer tag unchanged.
		ask("No", 7).cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[true ActionDialogError, false ActionDialogError, cancelled 7]", _answers.toString());
	}

	@Test
	public void aQuestionWithoutNoHasOnlyYes() {
		AlertDialog dialog = ask(null, null);
		// A null negative label is expected to leave the button present but GONE; calling
		// getVisibility on it relies on getButton not giving null.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void closingAMessageRunsItsRunnable() {
		final List<String> closed = new ArrayList<String>();
		DialogUtils.showSimpleDialog(_activity, 0, "", "Offline", new Runnable() {
			public void run() {
				closed.add("closed");
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Checked before the click, to show the runnable runs when the dialog is closed, not when
		// it is shown.
		assertFalse(closed.contains("closed"));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, closed.size());
	}
}
