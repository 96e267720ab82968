/*
 * Drives RestoreManager's restore flow end to end under Robolectric: each test builds a new kiosk
 * controller, clears the RestoreManager singleton, answers the confirmation dialog and reads the
 * progress dialog's final message and bar visibility. The restore helper chains the steps. It
 * starts the restore with a callback that sets _finished, clicks the chosen button, and idles the
 * main looper so the dialog work runs. It then waits until the progress dialog's OK button is
 * enabled. Tests check the finish callback, this device's purchase record on the backend, and
 * whether the controller still reports a restore in progress.
 */
package com.ralvavan.dp.kioskwidgets.restore;

import static com.ralvavan.dp.connection.ConnectionHelperTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.utils.KioskProgressDialog;
import com.ralvavan.store.inapp.InAppPurchaseTest;
import com.ralvavan.store.inapp.google.PaidBilling;
import com.ralvavan.utils.DeviceUtils;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendState;
import backend.ReplacementBackend;

/**
 * Restoring the purchases from a kiosk screen through RestoreManager, against the billing stand-in
 * and the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreManagerTest {

    private Activity _activity;
    private KioskKitController _kk;
    /**
     * Stays null until the finish callback runs, so restore() can tell "not yet called" apart from
     * a completed restore.
     */
    private final AtomicReference<Boolean> _finished = new AtomicReference<Boolean>();

    @Before
    public void setUp() throws Exception {
        _kk = InAppPurchaseTest.newController();
        // Cleared so getInstance does not hand back a manager left over from an earlier test and
        // tied to another activity.
        RestoreManager.sInstance = null;
        _activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        // Paid billing is switched on by some tests only, so it is turned off after every test to
        // keep it out of the next one.
        PaidBilling.set(false);
    }

    private BackendState.Owner owner() {
        // The backend's purchase record for this device, keyed by the test activity's OpenUDID;
        // tests clear and read its acquired set.
        return ReplacementBackend.shared().state().owner(DeviceUtils.getOpenUDID(_activity));
    }

    /** Answers the question, then waits for the progress dialog's OK and taps it. */
    private String restore(int answer) {
        RestoreManager.getInstance(_activity).startRestore(_activity, () -> _finished.set(true));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        question.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Any answer other than the positive one ends the flow at the question, so there is no
        // progress dialog to read and null is returned.
        if (answer != DialogInterface.BUTTON_POSITIVE) {
            return null;
        }
        KioskProgressDialog progress = (KioskProgressDialog) ShadowDialog.getLatestDialog();
        // await polls until the lambda returns non-null, so the ternary turns a disabled button
        // into null and the wait lasts until restoring is done.
        await(() -> progress.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() ? true : null);
        String shown = ((TextView) progress.findViewById(android.R.id.message)).getText().toString();
        // Appends the bar's visibility, so a result reads like "<message> true" while the progress
        // bar is still shown.
        shown += " " + (progress.findViewById(android.R.id.progress).getVisibility() == View.VISIBLE);
        // The finish callback must not have run yet, because it may only fire once OK is tapped
        // below.
        assertTrue(_finished.get() == null);
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void restoresWhatWasBoughtOnTheStore() {
        PaidBilling.set(true);
        AtomicReference<String> bought = new AtomicReference<String>();
        _kk.buyIssue(_activity, _kk.getIssue("morning-2"), new KioskKitPurchaseListener() {
            public void onPurchaseCompleted(String requestId, String productId) { bought.set(productId); }
            public void onPurchaseFailed(String requestId, ConnectionError error, boolean shown) { bought.set(error.getType().name()); }
        });
        assertEquals("morning-2", await(bought));
        // Emptying the record after the purchase means the check below passes only if the restore
        // writes morning-2 back.
        owner().acquired.clear();

        assertEquals(_activity.getString(R.string.afdpkw_restore_succeed) + " true", restore(DialogInterface.BUTTON_POSITIVE));
        assertTrue(_finished.get());
        assertTrue(owner().acquired.contains("morning-2"));
    }

    @Test
    public void withNothingBoughtItSaysSoAndHidesTheBar() {
        assertEquals(_activity.getString(R.string.afdpkw_restore_any_purchases_to_restore) + " false", restore(DialogInterface.BUTTON_POSITIVE));
        // progress_percent is a framework id that android.R does not expose, so it is looked up by
        // name; an empty text means no percentage was drawn.
        TextView percent = ShadowDialog.getLatestDialog().findViewById(Resources.getSystem().getIdentifier("progress_percent", "id", "android"));
        assertEquals("", percent.getText().toString());
        assertTrue(_finished.get());
    }

    @Test
    public void answeringNoFinishesWithoutRestoring() {
        restore(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(_finished.get());
        // Declining also leaves the controller out of the restoring state.
        assertFalse(_kk.isTransactionsRestoring());
    }
}
