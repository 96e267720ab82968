/*
 * Runs an in-app purchase restore for one activity at a time, behind an app-wide singleton. A
 * public startRestore asks the user to confirm, while startRestoreWithoutQuestion skips that step.
 * The private startRestore then asks KioskKitController to restore, with this object as listener,
 * and opens a progress dialog. The controller's callbacks fill that dialog: retrieval reveals the
 * bar, each transaction advances it, and the final result sets the message and enables OK. Cancel,
 * No, OK and the already-running warning all end in performRestoreFinished, which drops the
 * per-restore references and calls the RestoreListener.
 */
package com.ralvavan.dp.kioskwidgets.restore;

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
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.utils.KioskProgressDialog;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DialogUtils;

import java.util.List;

public class RestoreManager implements KioskKitRestoreTransactionsListener
{
    private static final String LOG_TAG = "RestoreController";

    /**
     * Always the application context, so the long-lived singleton keeps no activity alive through
     * it; anything tied to an activity uses _activity instead.
     */
    private Context _context;
    private KioskKitController _kioskKitController;

    /**
     * Set once in the constructor and shown in both the confirmation question and the progress
     * message.
     */
    private String _marketName;

    private KioskProgressDialog _progressionDialog;
    /**
     * Created lazily by getInstance; later calls ignore their Context argument and return the
     * first instance.
     */
    public static RestoreManager sInstance = null;

    /**
     * _activity, _informationDialog and _restoreListener belong to the current restore: the start
     * methods set them and performRestoreFinished clears them.
     */
    private Activity _activity;
    private AlertDialog _informationDialog;
    private RestoreListener _restoreListener;

    /**
     * Called from performRestoreFinished when a restore ends, whether it was declined, cancelled,
     * refused as already running or closed with OK.
     */
    public interface RestoreListener
    {
        public void onRestoreFinished();
    }

    private RestoreManager(Context context)
    {
        _context = context.getApplicationContext();

        _kioskKitController = KioskKitController.getInstance(_context);

        _marketName = _context.getString(R.string.afdpkw_market_googleplay);

        // A market type id of "4" replaces the Google Play name with the Amazon one; any other id
        // keeps Google Play.
        if("4".equals(ConnectionGlobals.MARKET_TYPE_ID))
        {
            _marketName = _context.getString(R.string.afdpkw_market_amazon);
        }
    }

    public static RestoreManager getInstance(Context c)
    {
        if (sInstance == null)
        {
            sInstance = new RestoreManager(c);
        }
        return sInstance;
    }

    /**
     * Passes null as the custom text, so the dialog asks the default question, which names the
     * market.
     */
    public void startRestore(final Activity activity, RestoreListener restoreListener)
    {
        startRestore(activity, null, restoreListener);
    }

    /**
     * Stores the activity and listener like the confirming overload, but goes straight to the
     * restore with no dialog.
     */
    public void startRestoreWithoutQuestion(final Activity activity, RestoreListener restoreListener)
    {
        _activity = activity;
        _restoreListener = restoreListener;
        startRestore();
    }

    /**
     * informationToContinue replaces the default question when non-null. Declining or cancelling
     * only finishes; confirming starts the restore.
     */
    public void startRestore(final Activity activity, String informationToContinue, RestoreListener restoreListener)
    {
        _activity = activity;
        _restoreListener = restoreListener;

        String dialogTitle = _context.getString(R.string.afdpkw_restore_dialog_title_transactions);

        String dialogContent = informationToContinue;

        if(dialogContent == null)
        {
            dialogContent = _context.getString(R.string.afdpkw_restore_are_u_sure, _marketName);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_activity);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(dialogTitle);
        dialogBuilder.setMessage(dialogContent);
        // A back press, or a tap outside as enabled below, ends the restore without starting it.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                performRestoreFinished();
            }
        });

        dialogBuilder.setNegativeButton(_context.getString(R.string.no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
                // dismiss() does not fire the cancel listener, so performRestoreFinished runs once
                // here and not again from onCancel.
                dialog.dismiss();
                performRestoreFinished();
            }
        });

        dialogBuilder.setPositiveButton(_context.getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
                dialog.dismiss();
                startRestore();
            }
        });

        _informationDialog = dialogBuilder.show();
        _informationDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * The controller's own restoring flag prevents a second restore at the same time; while one is
     * running, a warning is shown instead and this request is finished.
     */
    private void startRestore()
    {
        if (!isTransactionsRestoring())
        {
            // The controller reports back through the KioskKitRestoreTransactionsListener methods
            // of this object.
            _kioskKitController.restoreInAppTransactions(this);
            showProgressionDialog();
        }
        else
        {
            String message = _context.getResources().getString(R.string.afdpkw_restore_already_started);
            showWarningDialog(message);
        }
    }

    public boolean isTransactionsRestoring()
    {
        return _kioskKitController.isTransactionsRestoring();
    }

    public String getMarketName()
    {
        return _marketName;
    }

    /**
     * When no activity is attached, nothing is shown and nobody is notified. Otherwise the restore
     * is finished as soon as the show call returns, not when the user closes the dialog.
     */
    public void showWarningDialog(String dialogContent)
    {
        String dialogTitle = _context.getResources().getString(R.string.afdpkw_dialog_title_warning);
        if (_activity != null)
        {
            DialogUtils.showSimpleDialog(_activity, android.R.drawable.ic_dialog_alert, dialogTitle, dialogContent, null);

            performRestoreFinished();
        }
    }

    @SuppressLint("NewApi")
    private void showProgressionDialog()
    {
        if (_activity != null)
        {
            _progressionDialog = new KioskProgressDialog(_activity);
            _progressionDialog.setTitle(R.string.afdpkw_restore_dialog_title_transactions);
            _progressionDialog.setMessage(_context.getString(R.string.afdpkw_restore_market_communication_inprogress, _marketName));
            // Not cancelable, and its OK button is disabled below, so the user cannot close it
            // until onAllTransactionsRestored enables OK.
            _progressionDialog.setCancelable(false);
            _progressionDialog.setIndeterminate(false);
            // Made only on SDK 11 and above; the NewApi lint suppression on this method covers
            // this call.
            if (Build.VERSION.SDK_INT >= 11) _progressionDialog.setProgressNumberFormat(null);
            _progressionDialog.setProgress(0);

            _progressionDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    _progressionDialog = null;
                    performRestoreFinished();
                    dialog.dismiss();
                }
            });
            _progressionDialog.show();

            // The button is fetched only after show() and disabled; the bar also starts hidden
            // until transactions are found.
            _progressionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

            _progressionDialog.setVisibilityToProgressBar(View.GONE);
        }
    }

    @Override
    public void onAllTransactionsRetrieved(List<TransactionData> transactionsData, ConnectionError connectionError)
    {
        // Show the progress bar once there are transactions to restore
        if (transactionsData.size() > 0)
        {
            _progressionDialog.setVisibilityToProgressBar(View.VISIBLE);
        }
    }

    @Override
    public void onTransactionRestoring(TransactionData transactionData, int position, int totalNumberOfTransactions)
    {
        String messageFirstPart = _context.getString(R.string.afdpkw_restore_purchases_inprogress_plurial_first);
        String messageSecondPart = _context.getString(R.string.afdpkw_restore_purchases_inprogress_plurial_second);
        if (position == 0)
        {
            messageFirstPart = _context.getString(R.string.afdpkw_restore_purchases_inprogress_singular_first);
            messageSecondPart = _context.getString(R.string.afdpkw_restore_purchases_inprogress_singular_second);
        }

        _progressionDialog.setMessage(new StringBuilder().append(position + 1).append(" ").append(messageFirstPart).append(" ").append(totalNumberOfTransactions).append(" ").append(messageSecondPart).toString());
        _progressionDialog.setProgress((int) (((float) (position + 1) / (float) totalNumberOfTransactions) * 100));
    }

    @Override
    public void onAllTransactionsRestored(ConnectionError connectionError)
    {
        String messageError = null;

        ConnectionError.ConnectionErrorType errorType = connectionError.getType();

        if (errorType == ConnectionError.ConnectionErrorType.NoError)
        {
            _progressionDialog.setProgress(100);
            _progressionDialog.setMessage(_context.getString(R.string.afdpkw_restore_succeed));
        }
        else if (errorType == ConnectionError.ConnectionErrorType.NoTransactionsToRestore)
        {
            messageError = _context.getString(R.string.afdpkw_restore_any_purchases_to_restore);
            _progressionDialog.setProgress(0);
            _progressionDialog.setMessage(messageError);
            _progressionDialog.setVisibilityToProgressBar(View.GONE);
        }
        else
        {
            messageError = new StringBuilder().append(_context.getString(R.string.afdpkw_restore_error)).append("\n").append(connectionError.getMessage()).toString();
            _progressionDialog.setProgress(100);
            _progressionDialog.setMessage(getErrorMessageFormatted(messageError));
            _progressionDialog.setVisibilityToProgressBar(View.GONE);
        }

        _progressionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    /**
     * Masks the colour to its low 24 bits to drop alpha and prints six uppercase hex digits, so
     * 0xFFCC0000 becomes #CC0000. The message is HTML-escaped before wrapping, so characters such
     * as < in it are shown rather than parsed.
     */
    private Spanned getErrorMessageFormatted(String messageError)
    {
        String fontColor = String.format("#%06X", (0xFFFFFF & _context.getResources().getColor(R.color.afdpkw_message_error)));
        Spanned messageErrorFormatted = Html.fromHtml("<font color='" + fontColor + "'>" + TextUtils.htmlEncode(messageError) + "</font>");
        return messageErrorFormatted;
    }

    /**
     * The listener is copied before the fields are cleared, so the callback still runs. Because
     * the field is already null afterwards, a second call notifies nobody.
     */
    public void performRestoreFinished()
    {
        // Finishing releases the activity and dialog references. Without a listener, nothing is notified.
        RestoreListener restoreListener = _restoreListener;
        _activity = null;
        _informationDialog = null;
        _restoreListener = null;
        if (restoreListener != null)
        {
            restoreListener.onRestoreFinished();
        }
    }
}
