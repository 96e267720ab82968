package com.ralvavan.dp.template.kiosk.dal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskwidgets.utils.KioskProgressDialog;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;
import com.postkolik.vdp.R;

import java.util.List;

/**
 * RestoreManager manage the restore of the in-app purchase:
 *   - Communication with KioskKitController and the market to restore in app purchase
 *   - Update the progress dialog with the remaining items of the restore
 *   - Allows to display an information alert at the begin of the restore
 */
public class RestoreManager implements KioskKitRestoreTransactionsListener {

	private static final String LOG_TAG = "RestoreController";

	/**
	 * Instance
	 */
	public static RestoreManager sInstance;

	/**
	 * Activity
	 */
	private Activity _activity;
	
	/**
	 * Context
	 */
	private Context _context;
	
	/**
	 * Kiosk kit controller
	 */
	private KioskKitController _kioskKitController;
	
	/**
	 * The name of the market
	 */
	private String _marketName;

	/**
	 * Alert dialog displayed at the begining of the restore
	 */
	private AlertDialog _informationDialog;

	/**
	 * Progress dialog displayed during the restore
	 */
	private KioskProgressDialog _progressionDialog;

	/**
	 * The listener when the restoration is finished (the dialog close)
	 */
	private RestoreListener _restoreListener;
	
	private RestoreManager(Context c) {
		// The application context is kept rather than the caller's context. The market name is
		// fixed once, on first creation.
		_context = c.getApplicationContext();
		_kioskKitController = KioskKitController.getInstance(_context);
		_marketName = _context.getString(R.string.afdptek_market_googleplay);
		// A MARKET_TYPE_ID of "4" selects the Amazon name. Any other value keeps Google Play.
		if("4".equals(ConnectionGlobals.MARKET_TYPE_ID)) {
			_marketName = _context.getString(R.string.afdptek_market_amazon);
		}
	}

	/**
	 * Singleton
	 * 
	 * @param c
	 * @return the current instance
	 */
	public static RestoreManager getInstance(Context c) {
		// Created on the first call. The context passed on later calls is ignored.
		if (sInstance == null) {
			sInstance = new RestoreManager(c);
		}
		return sInstance;
	}

	/**
	 * Method to start the restore
	 * @param activity activity
	 * @param restoreListener listener when the restore finish
	 */
	public void startRestore(Activity activity, RestoreListener restoreListener) {
		startRestore(activity, null, restoreListener);
	}

	/**
	 * Method to start the restore
	 * @param activity activity
	 * @param restoreListener listener when the restore finish
	 */
	public void startRestore(Activity activity, String informationToContinue, RestoreListener restoreListener) {
		// Replaces the activity and listener of any earlier call. _activity is later used for the
		// progress and warning dialogs.
		_activity = activity;
		_restoreListener = restoreListener;
		String title = _context.getString(R.string.afdptek_restore_dialog_title_transactions);
		String baseInformationToContinue = informationToContinue;
		
		// Check PARAM
		if (baseInformationToContinue == null) {
			baseInformationToContinue  = _context.getString(R.string.afdptek_restore_are_u_sure, _marketName);
		}

		// TO START AFTER THE USER DECISION
		AlertDialog.Builder informationDialogBuilder = new AlertDialog.Builder(_activity);
		informationDialogBuilder.setCancelable(true);
		informationDialogBuilder.setTitle(title);
		informationDialogBuilder.setMessage(baseInformationToContinue);
		// Cancelling, by back key or touching outside, ends the flow without restoring but still
		// notifies the listener.
		informationDialogBuilder.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				performRestoreFinished();
			}
		});
		
		informationDialogBuilder.setNegativeButton(_context.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				performRestoreFinished();
			}
		});
		
		informationDialogBuilder.setPositiveButton(_context.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Calls the private no-argument overload, which does the actual restore.
				startRestore();
			}
		});
		
		
		_informationDialog = informationDialogBuilder.show();
		_informationDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Start to DO the restore in the kiosk kit controller
	 */
	private void startRestore() {
		// If a restore is already running, a warning is shown instead, and the warning also
		// reports the flow as finished.
		if (!isTransactionsRestoring()) {
			// The callbacks below write to _progressionDialog, so they rely on
			// showProgressionDialog having created it.
			_kioskKitController.restoreInAppTransactions(this);
			// Display the progress dialog
			showProgressionDialog();
		} else {
			showWarningDialog(_context.getResources().getString(R.string.afdptek_restore_already_started));
		}
	}

	/**
	 * Method tha provide if a restore is in progress
	 * 
	 * @return true if a restore is in progress
	 */
	public boolean isTransactionsRestoring() {
		return _kioskKitController.isTransactionsRestoring();
	}

	/**
	 * Provide the current marketplace used in the kiosk
	 * 
	 * @return the market name
	 */
	public String getMarketName() {
		return _marketName;
	}

	/**
	 * Method to show a warning dialog
	 * @param informationToContinue content
	 */
	public void showWarningDialog(String informationToContinue) {
		String informationTitle = _context.getResources().getString(R.string.afdptek_dialog_title_warning);
		// Without an activity nothing is shown and the listener is not notified.
		if (_activity != null) {
			DialogUtils.showSimpleDialog(_activity, android.R.drawable.ic_dialog_alert, informationTitle, informationToContinue, null);
			performRestoreFinished();
		}
	}

	/**
	 * Method to show the progress dialog during the restore
	 */
	@SuppressLint("NewApi")
	private void showProgressionDialog() {
		if (_activity != null) {
			_progressionDialog = new KioskProgressDialog(_activity);
			_progressionDialog.setTitle(R.string.afdptek_restore_dialog_title_transactions);
				_progressionDialog.setMessage(_context.getString(R.string.afdptek_restore_market_communication_inprogress, _marketName));
			// The dialog cannot be cancelled. The OK button is the only way out, and it stays
			// disabled until onAllTransactionsRestored.
			_progressionDialog.setCancelable(false);
			_progressionDialog.setIndeterminate(false);
			// setProgressNumberFormat exists from API 11. Passing null hides the "n/max" text.
			if (Build.VERSION.SDK_INT >= 11) {
				_progressionDialog.setProgressNumberFormat(null);
			}
			_progressionDialog.setProgress(0);
			_progressionDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					_progressionDialog = null;
					performRestoreFinished();
					dialog.dismiss();
				}
			});
			_progressionDialog.show();
			// getButton returns the button only after show(), so disabling it must come after.
			_progressionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			// The bar stays hidden until at least one transaction is found.
			_progressionDialog.setVisibilityToProgressBar(View.GONE);
		}
	}

	@Override
	public void onAllTransactionsRetrieved(List<TransactionData> transactionsData, ConnectionError connectionError) {
		if (transactionsData.size() > 0) {
			_progressionDialog.setVisibilityToProgressBar(View.VISIBLE);
		}
	}

	@Override
	public void onTransactionRestoring(TransactionData transactionData, int index, int totalNumberToRestore) {
		String purchaseInProgressFirstPart = _context.getString(R.string.afdptek_restore_purchases_inprogress_plurial_first);
		String purchaseInProgressSecondPart = _context.getString(R.string.afdptek_restore_purchases_inprogress_plurial_second);
		// index is zero-based. Only index 0 uses the singular strings; every other index uses the
		// plural ones.
		if (index == 0) {
			purchaseInProgressFirstPart = _context.getString(R.string.afdptek_restore_purchases_inprogress_singular_first);
			purchaseInProgressSecondPart = _context.getString(R.string.afdptek_restore_purchases_inprogress_singular_second);
		}
		_progressionDialog.setMessage((index + 1) + " " + purchaseInProgressFirstPart + " " + totalNumberToRestore + " " + purchaseInProgressSecondPart);
		// For example, index 2 of 4 gives (3/4)*100 = 75.
		_progressionDialog.setProgress((int) (((float) (index + 1) / (float) totalNumberToRestore) * 100));
	}

	@Override
	public void onAllTransactionsRestored(ConnectionError connectionError) {

		// connectionError must be non-null here, because its type picks the outcome.
		if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
			// Restore Succeeded
			_progressionDialog.setProgress(100);
				_progressionDialog.setMessage(_context.getString(R.string.afdptek_restore_succeed));
		} else if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoTransactionsToRestore) {
			// No Purchases To Restore
			String errorMsg = _context.getString(R.string.afdptek_restore_any_purchases_to_restore);
			_progressionDialog.setProgress(0);
			_progressionDialog.setMessage(errorMsg);
			_progressionDialog.setVisibilityToProgressBar(View.GONE);
		} else {
			// Error on Restore
			String errorMsg = _context.getString(R.string.afdptek_restore_error) + "\n" + connectionError.getMessage();
			_progressionDialog.setProgress(100);
			_progressionDialog.setMessage(getErrorMessageFormatted(errorMsg));
			_progressionDialog.setVisibilityToProgressBar(View.GONE);
		}
		// OK is enabled on every outcome, and pressing it notifies the listener.
		_progressionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}

	private Spanned getErrorMessageFormatted(String errorMsg) {
		//Colorized text
		String fontColor = String.format("#%06X", 0xFFFFFF & _context.getResources().getColor(R.color.afdptek_message_error));
		// The message is HTML-escaped before wrapping, so its characters display literally.
		Spanned formatted = Html.fromHtml("<font color='"+fontColor+"'>"+TextUtils.htmlEncode(errorMsg)+"</font>");
		return formatted;
	}

	
	/**
	 * Method to perform the finish of the restore
	 */
	public void performRestoreFinished(){
		// The listener is optional. Finishing releases the activity, dialog and listener references.
		RestoreListener restoreListener = _restoreListener;
		_activity = null;
		_informationDialog = null;
		_restoreListener = null;
		if(restoreListener != null){
			restoreListener.onRestoreFinished();
		}
	}
	
	/**
	 * Interface to know when the restore is finished
	 */
	public interface RestoreListener{
		/**
		 * Called when the user declines or cancels, after the already-running warning, or when OK
		 * is pressed at the end.
		 */
		public void onRestoreFinished();
	}
}
