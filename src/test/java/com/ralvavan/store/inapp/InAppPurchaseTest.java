package com.ralvavan.store.inapp;

import static com.ralvavan.dp.connection.ConnectionHelperTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.store.inapp.google.PaidBilling;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendState;
import backend.ReplacementBackend;

/**
 * Purchases through KioskKitController and the in-app manager that InAppManagerFactory makes (the billing stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private KioskKitController _controller;

    /** A new KioskKitController (and ConnectionHelper) singleton, initialised and holding the catalogue. */
    public static KioskKitController newController() throws Exception {
        ReplacementBackend.shared().state().reset();
        // Clearing the static sInstance of both classes by reflection makes getInstance build
        // fresh objects. The field name must match the one in each class.
        for (Class<?> singleton : new Class<?>[] { ConnectionHelper.class, KioskKitController.class }) {
            Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // A null receiver is enough because sInstance is static; the new null value makes the
            // next getInstance call build a new instance.
            instance.set(null, null);
        }
        KioskKitController controller = KioskKitController.getInstance(RuntimeEnvironment.getApplication());
        // Asked again each time: a component of the app left from an earlier test may take the one listener slot.
        assertTrue(await(() -> {
            AtomicReference<Boolean> initialized = new AtomicReference<Boolean>();
            // If the callback has not run by the time the lambda returns, get() is still null and
            // await tries again.
            controller.isInitialized(initialized::set);
            return initialized.get();
        }));
        controller.requestAllTitles();
        // The first connection chains a second sync: both end before the test goes on.
        await(() -> controller.getIssue("morning-2") != null && ReplacementBackend.shared().state().quietFor(500) ? true : null);
        return controller;
    }

    @Before
    public void setUp() throws Exception {
        _controller = newController();
    }

    @After
    public void tearDown() {
        PaidBilling.set(false);
    }

    private BackendState.Owner owner() {
        // The backend keys owners by the device's OpenUDID; the result can be null when the
        // backend holds nothing for this device.
        return ReplacementBackend.shared().state().owner(DeviceUtils.getOpenUDID(RuntimeEnvironment.getApplication()));
    }

    /**
     * Returns a one-element array holding the product id on success or the ConnectionError on
     * failure; callers cast element 0 to the type they expect.
     */
    private Object[] buy(Issue issue) {
        AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        _controller.buyIssue(RuntimeEnvironment.getApplication(), issue, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String requestId, String productId) {
                result.set(new Object[] { productId });
            }

            @Override
            public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
                result.set(new Object[] { error });
            }
        });
        return await(result);
    }

    @Test
    public void anUnpaidPurchaseFailsAndGrantsNothing() {
        ConnectionError error = (ConnectionError) buy(_controller.getIssue("morning-2"))[0];
        assertEquals(ConnectionErrorType.ActionFailedError, error.getType());
        assertTrue(error.getMessage().contains("payment was not completed"));
        // An unpaid attempt may leave no owner record at all, so a null owner also counts as
        // nothing granted.
        assertTrue(owner() == null || !owner().acquired.contains("morning-2"));
    }

    @Test
    public void aPaidIssueIsGrantedAndRestored() {
        PaidBilling.set(true);
        assertEquals("morning-2", buy(_controller.getIssue("morning-2"))[0]);
        assertTrue(owner().acquired.contains("morning-2"));

        // Clearing the backend's grants first means only the restore can put morning-2 back.
        owner().acquired.clear();
        AtomicReference<ConnectionError> restored = new AtomicReference<ConnectionError>();
        // Only onAllTransactionsRestored is recorded; the test does not look at the
        // per-transaction callbacks.
        _controller.restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
            @Override
            public void onAllTransactionsRetrieved(List<TransactionData> transactionsData, ConnectionError connectionError) {
            }

            @Override
            public void onTransactionRestoring(TransactionData transactionData, int index, int totalNumberToRestore) {
            }

            @Override
            public void onAllTransactionsRestored(ConnectionError connectionError) {
                restored.set(connectionError);
            }
        });
        // Success is reported as an error object of type NoError, not as null, so getType is safe
        // to call here.
        assertEquals(ConnectionErrorType.NoError, await(restored).getType());
        assertTrue(owner().acquired.contains("morning-2"));
    }

    @Test
    public void aPaidSubscriptionIsGranted() {
        PaidBilling.set(true);
        AtomicReference<String> subscribed = new AtomicReference<String>();
        _controller.subscribeForProduct(_controller.getProductWithId("morning.month"), "morning", new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String requestId, String productId) {
                subscribed.set(productId);
            }

            @Override
            public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
                // A failure stores the error type's name, so the await still returns, and the
                // backend assertion below then fails.
                subscribed.set(error.getType().name());
            }
        });
        await(subscribed);
        // The backend maps the subscribed product id to the title it was bought for:
        // "morning.month" to "morning".
        assertEquals("morning", owner().subscriptions.get("morning.month"));
    }
}
