package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain alert dialogs: a message with one button, or a question whose answer goes to a listener.
 */
public class DialogUtils {

	public interface SimpleQuestionListener {
		void dialogResponse(boolean response, Object tag);

		void dialogCancelled(Object tag);
	}

	/**
	 * Shows a message with an OK button; onClose (may be null) runs when the dialog closes.
	 * An icon id of 0 or less shows no icon.
	 */
	public static void showSimpleDialog(Context context, int iconRes, String title, String message, final Runnable onClose) {
		AlertDialog.Builder builder = createBuilder(context, iconRes, title, message);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onClose != null) {
					onClose.run();
				}
			}
		});
		builder.show();
	}

	public static void showSimpleQuestionDial(Context context, int iconRes, String title, String question, String yes, String no,
			SimpleQuestionListener listener) {
		showSimpleQuestionDial(context, iconRes, title, question, yes, no, listener, null);
	}

	/**
	 * The answer reaches listener with tag: yes gives true, no gives false, a cancel gives dialogCancelled.
	 * A null no shows no negative button.
	 */
	public static void showSimpleQuestionDial(Context context, int iconRes, String title, String question, String yes, String no,
			final SimpleQuestionListener listener, final Object tag) {
		AlertDialog.Builder builder = createBuilder(context, iconRes, title, question);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.dialogResponse(true, tag);
				}
			}
		});
		if (no != null) {
			builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.dialogResponse(false, tag);
					}
				}
			});
		}
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.dialogCancelled(tag);
				}
			}
		});
		builder.show();
	}

	private static AlertDialog.Builder createBuilder(Context context, int iconRes, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (iconRes > 0) {
			builder.setIcon(iconRes);
		}
		return builder.setTitle(title).setMessage(message);
	}
}
