/*
 * Starts the shared backend and drives the app under Robolectric from the splash screen, advancing
 * the main looper by real elapsed time, following started activities and printing visible texts
 * when they change. It ends after a minute, or once the main tab screen stays unchanged for over
 * fifty steps.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import backend.ReplacementBackend;

import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.activities.SplashscreenActivity;

/**
 * The start (README): runs the replacement backend and the app under Robolectric, from the launcher
 * activity on, and prints the texts that each screen shows whenever they change. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static final long RUN_MILLIS = 60000;
	private static final int QUIET_STEPS_TO_END = 50;

	public static void main(String[] args) {
		ReplacementBackend.shared();
		boolean ok = JUnitCore.runClasses(StartApp.class).wasSuccessful();
		System.exit(ok ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity screen = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
		String shown = "";
		int quietSteps = 0;
		long last = System.nanoTime();
		long end = last + RUN_MILLIS * 1000000L;
		while (last < end && !(screen instanceof KioskMainTabActivity && quietSteps > QUIET_STEPS_TO_END)) {
			// the main looper's clock follows the real one
			Thread.sleep(20);
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			}
			StringBuilder texts = new StringBuilder("== " + screen.getClass().getSimpleName() + " ==\n");
			collect(screen.getWindow().getDecorView(), texts);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				texts.append("-- dialog --\n");
				collect(dialog.getWindow().getDecorView(), texts);
			}
			quietSteps++;
			if (!texts.toString().equals(shown)) {
				shown = texts.toString();
				System.out.print(shown);
				quietSteps = 0;
			} else if (dialog instanceof AlertDialog && dialog.isShowing()) {
				// as a user would: the dialog has been read, its first button closes it
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
