package com.ralvavan.dp.template.kiosk;

import static org.junit.Assert.assertNotNull;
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
import android.widget.GridView;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.RestoreManager;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.store.inapp.InAppPurchaseTest;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import backend.ReplacementBackend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the kiosk app's tests share: a fresh start of the app's singletons against the reset
 * replacement backend, a main looper run in step with the clock, and the texts a screen shows.
 */
public final class KioskTests {

	private KioskTests() {
	}

	/** As at a new start of the app, with its kit initialised and the catalogue loaded. */
	public static void start() throws Exception {
		fresh();
		InAppPurchaseTest.newController();
	}

	/** As at the app's first start: nothing initialised, the backend reset. */
	public static void fresh() throws Exception {
		ReplacementBackend.shared().state().reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		KioskConstants.PATH_DIR = null;
		SettingsManager._instance = null;
		for (Class<?> singleton : new Class<?>[] { KioskController.class, RestoreManager.class, ZaveDownloadManager.class, TasksManagerProxy.class, ConnectionHelper.class, KioskKitController.class }) {
			Field instance = singleton.getDeclaredField(singleton == KioskController.class ? "_instance" : "sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** Runs the main looper, its clock following the real one, until the value is there. */
	public static <T> T await(Supplier<T> value) {
		long end = System.currentTimeMillis() + 30000;
		long last = System.nanoTime();
		T result = value.get();
		while (result == null && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			result = value.get();
		}
		assertNotNull("not in time", result);
		return result;
	}

	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The store or library cell of the issue, once the activity's grid shows it, scrolled to it. */
	public static IssueView cell(Activity activity, String issueId) {
		return await(() -> {
			GridView grid = find(activity.getWindow().getDecorView(), GridView.class);
			for (int i = 0; grid != null && i < grid.getAdapter().getCount(); i++) {
				if (((IssueKiosk) grid.getAdapter().getItem(i)).getId().equals(issueId) && grid.getSelectedItemPosition() != i) {
					grid.setSelection(i);
				}
			}
			for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
				IssueView cell = (IssueView) grid.getChildAt(i);
				if (cell.getIssue() != null && cell.getIssue().getId().equals(issueId)) {
					return cell;
				}
			}
			return null;
		});
	}

	/** The texts shown under the view, one a line. */
	public static String texts(View view) {
		StringBuilder texts = new StringBuilder();
		collect(view, texts);
		return texts.toString();
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			texts.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The dialog shown last, once one shows. */
	public static AlertDialog dialog() {
		return await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
		});
	}

	/** Answers the dialog shown last with the button (DialogInterface.BUTTON_*), after reading it. */
	public static String answer(int button) {
		AlertDialog dialog = dialog();
		String texts = texts(dialog.getWindow().getDecorView());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return texts;
	}

	/** Creates the activity that the given one started last, once it has started one. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = await(() -> {
			Intent started = shadowOf(from).peekNextStartedActivity();
			return started != null && type.getName().equals(started.getComponent().getClassName()) ? shadowOf(from).getNextStartedActivity() : null;
		});
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
