/*
 * Drives AccountController the way an account screen would, against ReplacementBackend, and checks
 * what the screen is told. setUp creates an account through a fresh KioskKitController and waits
 * for its creation callback. It then builds the controller on a Robolectric activity and
 * initialises it with _screen and _dialogs, which hands back the AccountActionListener the tests
 * call. Both listeners append strings to _heard, so each test fires an action and then waits until
 * the expected string shows up. TouchLocker's shared lock count is reset first, so each test can
 * check that its action left touches unlocked.
 */
package com.ralvavan.dp.kioskwidgets.account;

import static com.ralvavan.dp.connection.ConnectionHelperTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.store.inapp.InAppPurchaseTest;
import com.ralvavan.utils.DialogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Linking the device to an account from an account screen, through AccountController, against the
 * replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountControllerTest {

    /** The account screen: what it is told, and the question it shows. */
    private final List<String> _heard = new CopyOnWriteArrayList<String>();
    /**
     * Set by showInfoDialog. The unlink test answers or cancels the confirmation through it.
     */
    private DialogUtils.SimpleQuestionListener _question;
    /**
     * Set only through addAccountActionListener, so it stays null until initialize has run in
     * setUp.
     */
    private AccountActionListener _actions;
    private Activity _activity;
    private AccountController _controller;

    private final AccountControllerListener _screen = new AccountControllerListener() {
        public void addAccountActionListener(AccountActionListener listener) {
            _actions = listener;
        }

        public void onAccountLinked(String email, ConnectionError error) {
            // Entries read "linked", the email and the error type, separated by spaces. hear
            // matches whole strings, so this format and the expected strings in the tests must
            // agree; a failed link carries a null email.
            _heard.add("linked " + email + " " + error.getType());
        }

        public void onAccountUnlinked(ConnectionError error) {
            _heard.add("unlinked " + error.getType());
        }
    };

    private final KioskDialogListener _dialogs = new KioskDialogListener() {
        public void showInfoDialog(int icon, String title, String content, DialogUtils.SimpleQuestionListener listener) {
            _heard.add("question " + content);
            _question = listener;
        }
    };

    @Before
    public void setUp() throws Exception {
        // The lock count lives in a singleton that outlives each test. Resetting it keeps a lock
        // left by an earlier test from breaking the isLocked checks.
        TouchLocker.getInstance().resetLockCount();
        KioskKitController kk = InAppPurchaseTest.newController();
        // the account the reader made earlier
        AtomicReference<ConnectionError> created = new AtomicReference<ConnectionError>();
        KioskKitConnectionListener creation = new KioskKitConnectionListener() {
            public void onAccountCreated(KioskKitController c, ConnectionError e) { created.set(e); }
            public void onAccountFounded(KioskKitController c, boolean found) { }
            public void onAccountLinked(KioskKitController c, String email, ConnectionError e) { }
            public void onAccountUnlinked(KioskKitController c, ConnectionError e) { }
            public void onForgottenParswordRequestSent(KioskKitController c, ConnectionError e) { }
            public void onAdvantageNumberTested(KioskKitController c, ConnectionError e) { }
            public void onInformationsGot(KioskKitController c, ConnectionError e, Map<String, String> informations) { }
        };
        kk.addKioskKitConnectionListener(creation);
        kk.createUserAccount("reader@example.com", "secret", false);
        // await blocks until the callback fills the reference. The link tests rely on this account
        // existing with the password they pass.
        assertEquals(ConnectionErrorType.NoError, await(created).getType());
        // The creation listener is only needed for this callback, so it is detached before the
        // tests' own actions run.
        kk.removeKioskKitConnectionListener(creation);

        _activity = Robolectric.setupActivity(Activity.class);
        _controller = new AccountController(_activity);
        // Must run before any test touches _actions, which is set only when the controller calls
        // addAccountActionListener.
        _controller.initialize(_screen, _dialogs);
    }

    private String hear(String event) {
        // The supplier returns null until the exact string is in _heard, and await keeps polling
        // while it gets null. The matched event is returned.
        return await(() -> _heard.contains(event) ? event : null);
    }

    @Test
    public void linksTheDeviceToAnAccount() {
        _actions.onLinkAccount("secret", "reader@example.com", false);
        // Checked straight after the call and before any callback, so touches must be locked while
        // the link request is in flight.
        assertTrue(TouchLocker.getInstance().isLocked());
        hear("linked reader@example.com NoError");
        assertTrue(_controller.isAccountLinked());
        assertEquals("reader@example.com", _controller.getAccountName());
        // By the time the link is reported, the lock taken for the request has been released.
        assertFalse(TouchLocker.getInstance().isLocked());
    }

    @Test
    public void aWrongPasswordIsReportedAndLinksNothing() {
        _actions.onLinkAccount("wrong", "reader@example.com", false);
        // Takes the first event, whatever it is, because the test does not fix which error type a
        // bad password yields. The assertion then requires a null email and any type other than
        // NoError.
        String linked = await(() -> _heard.isEmpty() ? null : _heard.get(0));
        assertTrue(linked, linked.startsWith("linked null ") && !linked.endsWith("NoError"));
        assertFalse(_controller.isAccountLinked());
        assertFalse(TouchLocker.getInstance().isLocked());
    }

    @Test
    public void unlinksOnlyOnceTheReaderConfirms() {
        _actions.onLinkAccount("secret", "reader@example.com", false);
        hear("linked reader@example.com NoError");
        // Built from the same string resource the controller shows, with the "question " prefix
        // that showInfoDialog records.
        String question = "question " + _activity.getString(R.string.do_you_want_to_unlink_this_device_from_this_account__);

        _actions.onUnlinkAccount();
        hear(question);
        // Cancelling is reported as an unlink with UserCancelNoError and keeps the device linked.
        _question.dialogCancelled(null);
        hear("unlinked UserCancelNoError");
        assertTrue(_controller.isAccountLinked());

        _actions.onUnlinkAccount();
        // Answering yes carries out the unlink, reported with NoError, and the link is gone
        // afterwards.
        _question.dialogResponse(true, null);
        hear("unlinked NoError");
        assertFalse(_controller.isAccountLinked());
        assertFalse(TouchLocker.getInstance().isLocked());
    }
}
