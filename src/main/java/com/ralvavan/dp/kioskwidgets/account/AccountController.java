/*
 * Mediates between the account screens and the KioskKit connection layer. UI actions arrive
 * through the AccountActionListener methods and are sent on to the KioskKit controller. Its
 * asynchronous results become onAccountLinked or onAccountUnlinked calls on every registered
 * AccountControllerListener. Linking can chain several steps: a lookup that finds no account opens
 * a create dialog, approval creates the account, and success retries the link with the stored
 * email and password. The screen is locked through TouchLocker when a UI action starts and
 * unlocked at each end of the flow. initialize must run after construction, and onResume and
 * onPause add and remove the KioskKit registration.
 */
package com.ralvavan.dp.kioskwidgets.account;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.DialogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives UI actions as an AccountActionListener (registered on each listener given to
 * setAccountControllerListener) and connection results as a KioskKitConnectionListener, so both
 * flows meet here.
 */
public class AccountController extends KioskController implements AccountActionListener,
        KioskKitConnectionListener {

    /**
     * Copy-on-write list: the perform methods iterate over a snapshot, so a listener that adds or
     * removes listeners while it is being notified does not disturb the loop.
     */
    protected CopyOnWriteArrayList<AccountControllerListener> _accountLayoutlistener = new CopyOnWriteArrayList<AccountControllerListener>();

    /**
     * Passed to createUserAccount when the user agrees to create a missing account. Only
     * onLinkAccount sets it from the caller; linkDeviceWithUser and a successful unlink reset it
     * to false.
     */
    protected boolean _checkMailFormat;

    /**
     * Email and password of the link attempt in progress. They must outlive the first request
     * because onAccountFounded and onAccountCreated send them to KioskKit again.
     */
    protected String _email;

    protected String _password;

    public AccountController(Context context) {
        super(context);
    }

    /**
     * Initializes this object call this method after creation, it will register to listener of
     * dialogView and KKController
     * 
     * @param accountControllerListener the object that will listens this controller (other listeners can be
     *            added later with {@link #setAccountControllerListener(AccountControllerListener)})
     * @param kioskDialogListener the object that will listens the dialog (often the fragment that contains the
     *            controller)
     */
    public void initialize(AccountControllerListener accountControllerListener, KioskDialogListener kioskDialogListener) {
        setAccountControllerListener(accountControllerListener);
        setKioskDialogListener(kioskDialogListener);
        // Registers on the KioskKit controller so its connection callbacks reach this controller;
        // onResume repeats this registration after onPause has removed it.
        _kkController.addKioskKitConnectionListener(this);
    }

    /**
     * Set the implementation of this account Add if not already present
     * 
     * @param listener
     */
    public void setAccountControllerListener(AccountControllerListener listener) {
        // This controller is registered as the action receiver on the listener on every call, but
        // the listener is stored only once because contains compares with equals.
        listener.addAccountActionListener(this);
        if (!_accountLayoutlistener.contains(listener)) {
            _accountLayoutlistener.add(listener);
        }
    }

    // Start to kiosk methods

    public void linkDeviceWithUser(String email, String password) {
        // Init the login and password
        _email = email;
        _password = password;
        // Links started through this method reset the mail-format flag, unlike onLinkAccount, and
        // do not lock the screen. onAccountLinked still unlocks it when the result arrives.
        _checkMailFormat = false;
        // Send to Kiosk
        _kkController.linkDeviceWithUser(_email, _password);
    }

    public void unlinkDeviceWithUser() {
        // Outstanding tasks are cancelled before the unlink request is sent.
        cancelAllTasks();
        _kkController.unlinkDeviceWithUser();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        // Registration follows the visible lifecycle: it is added on resume and removed on pause,
        // so KioskKit results that arrive while paused do not reach this controller.
        _kkController.addKioskKitConnectionListener(this);
    }

    @Override
    public void onPause() {
        _kkController.removeKioskKitConnectionListener(this);
    }

    // KioskKit connection callbacks
    @Override
    public void onAccountLinked(KioskKitController controller, String email, ConnectionError connectionError) {
        // A failed link is reported with a null email, so listeners can tell the outcome from the
        // email as well as from the error type.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
            performAccountLinked(email, connectionError);
        } else {
            performAccountLinked(null, connectionError);
        }
        // The screen is unlocked after the listeners are notified, on both success and failure.
        TouchLocker.getInstance().unlock();
    }

    @Override
    public void onAccountUnlinked(KioskKitController controller, ConnectionError connectionError) {
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
            performAccountUnlinked(connectionError);
            // Credentials are cleared only when the unlink succeeds; a failed unlink keeps them
            // for a later attempt.
            _password = null;
            _email = null;
            _checkMailFormat = false;
        } else {
            performAccountUnlinked(connectionError);
        }
        TouchLocker.getInstance().unlock();
    }

    @Override
    public void onAccountCreated(KioskKitController controller, ConnectionError connectionError) {
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // The account now exists, so the link is retried with the stored credentials. The
            // screen stays locked until onAccountLinked unlocks it.
            _kkController.linkDeviceWithUser(_email, _password);
        } else {
            TouchLocker.getInstance().unlock();
            performAccountLinked(null, connectionError);
        }
    }

    @Override
    public void onAccountFounded(KioskKitController controller, boolean isAccountFounded) {
        // A found account means the credentials are valid, so the link is sent with them. A
        // missing account opens a yes/no dialog that either creates the account or ends the flow
        // as a user cancellation.
        if (isAccountFounded) {
            // The account was found, so the login information are correct, try
            // to link
            _kkController.linkDeviceWithUser(_email, _password);
        } else {
            // The account was not found, we ask to create it
            performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.new_account),
                    _context.getResources()
                            .getString(R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
                    new DialogUtils.SimpleQuestionListener() {

                        @Override
                        public void dialogResponse(boolean isOk, Object tag) {

                            if (isOk) {
                                // The creation result comes back in onAccountCreated, which goes
                                // on to the link if creation succeeded.
                                _kkController.createUserAccount(_email, _password, _checkMailFormat);
                            } else {
                                // Unlock Touch
                                TouchLocker.getInstance().unlock();
                                // Notify the listeners that the user cancelled
                                performAccountLinked(
                                        null,
                                        ConnectionErrorFactory.getInstance(_context).getError(
                                                ConnectionError.ConnectionErrorType.UserCancelNoError));
                            }
                        }

                        // Dismissing the dialog is handled like answering no: the screen is
                        // unlocked and UserCancelNoError is reported with a null email.
                        @Override
                        public void dialogCancelled(Object tag) {
                            // Unlock Touch
                            TouchLocker.getInstance().unlock();
                            // Notify the listeners that the user cancelled
                            performAccountLinked(
                                    null,
                                    ConnectionErrorFactory.getInstance(_context).getError(
                                            ConnectionError.ConnectionErrorType.UserCancelNoError));
                        }
                    });
        }
    }

    @Override
    public void onForgottenParswordRequestSent(KioskKitController controller,
            ConnectionError connectionError) {
        // NOTHING
    }

    @Override
    public void onAdvantageNumberTested(KioskKitController controller,
            ConnectionError connectionError) {
        // NOTHING
    }

    @Override
    public void onInformationsGot(KioskKitController controller,
            ConnectionError connectionError, Map<String, String> informations) {
        // NOTHING
    }

    // End to kiosk methods

    public String getAccountName() {
        return _kkController.getLinkedLogin();
    }

    public String getAccountMetadatas() {
        return _kkController.getAccountMetadatas();
    }

    @Override
    public void onLinkAccount(String password, String login, boolean mailCorrectfFormat) {
        // Lock touch screen
        TouchLocker.getInstance().lock();
        // Entry point from the UI. The lock taken above is released by onAccountLinked, by a
        // failure in onAccountCreated, or by a negative answer in the create-account dialog.
        _password = password;
        _email = login;
        _checkMailFormat = mailCorrectfFormat;
        _kkController.linkDeviceWithUser(_email, _password);
    }

    @Override
    public void onUnlinkAccount() {
        // Lock
        TouchLocker.getInstance().lock();
        // Unlinking asks for confirmation first. The lock is released by onAccountUnlinked after a
        // confirmed unlink, or directly below on refusal or cancellation.
        performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                _context.getResources().getString(R.string.account),
                _context.getResources().getString(R.string.do_you_want_to_unlink_this_device_from_this_account__),
                new DialogUtils.SimpleQuestionListener() {

                    @Override
                    public void dialogResponse(boolean isOk, Object tag) {
                        if (isOk) {
                            unlinkDeviceWithUser();

                        } else {
                            // unlock
                            TouchLocker.getInstance().unlock();
                            // A refusal reaches listeners as an unlink outcome carrying
                            // UserCancelNoError, so they can tell it apart from a real failure.
                            performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(
                                    ConnectionError.ConnectionErrorType.UserCancelNoError));
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag) {
                        // unlock
                        TouchLocker.getInstance().unlock();
                        performAccountUnlinked(ConnectionErrorFactory.getInstance(_context).getError(
                                ConnectionError.ConnectionErrorType.UserCancelNoError));

                    }
                });

    }

    protected void performAccountLinked(String email, ConnectionError connectionError) {
        // Null entries are skipped, and each listener receives the same email and error objects.
        for (AccountControllerListener listener : _accountLayoutlistener) {
            if (listener != null) {
                listener.onAccountLinked(email, connectionError);
            }
        }
    }

    protected void performAccountUnlinked(ConnectionError connectionError) {
        for (AccountControllerListener listener : _accountLayoutlistener) {
            if (listener != null) {
                listener.onAccountUnlinked(connectionError);
            }
        }
    }

    protected void showInfoDialog(int resourceIconID, String title, String message, DialogUtils.SimpleQuestionListener dialogListener) {
        // The button labels are fixed strings here, not resources.
        String yesTxt = "YES";
        String noTxt = "NO";
        DialogUtils.showSimpleQuestionDial(_context, resourceIconID, title, message, yesTxt, noTxt, dialogListener);
    }

    public boolean isAccountLinked() {
        return _kkController.isLinked();
    }
    
    public boolean isTester(){
        return _kkController.isTester();
    }

    /**
     * Cancels every task known to TasksManagerProxy. Each task from the iterator is looked up
     * again by its id, and the task handed to the callback, when not null, is cancelled with
     * cancel(false).
     */
    private void cancelAllTasks() {
        TasksManagerProxy tasksManager = TasksManagerProxy.getInstance(_context);
        Iterator<Task<?, ?, ?>> iterator = tasksManager.getTasks();
        while (iterator.hasNext()) {
            Task<?, ?, ?> task = iterator.next();
            tasksManager.find(task.getId(), new TasksManagerProxy.SearchTaskRequestListener() {

                @Override
                public void onTaskRequestReturned(Task<?, ?, ?> taskObtained) {
                    if (taskObtained != null) {
                        taskObtained.cancel(false);
                    }
                }
            });
        }
    }

}
