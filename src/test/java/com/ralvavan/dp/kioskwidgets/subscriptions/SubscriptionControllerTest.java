/*
 * Checks SubscriptionController against the backend through a recording SubscriptionListener that
 * turns every callback into a short string in _heard. setUp creates the kiosk controller first,
 * then the subscription controller on a new activity, and registers the recorder. Because results
 * arrive through callbacks, each test polls _heard until the expected number of entries is there
 * and then compares the whole list as one string. Paid billing is turned off after each test,
 * since one test switches it on to let a subscription go through.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import static com.ralvavan.dp.connection.ConnectionHelperTest.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.store.inapp.InAppPurchaseTest;
import com.ralvavan.store.inapp.google.PaidBilling;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The subscriptions screen's controller, against the replacement backend and the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionControllerTest {

    /**
     * A thread-safe list, so callbacks can append to it while the test thread polls its size and
     * prints it.
     */
    private final List<String> _heard = new CopyOnWriteArrayList<String>();
    private SubscriptionController _controller;
    private KioskKitController _kk;

    private final SubscriptionListener _screen = new SubscriptionListener() {
        public void onSubscriptionSuccess(String requestId, String sku) { _heard.add("success " + sku); }
        public void onSubscriptionAlreadyBought(String requestId) { _heard.add("already bought"); }
        public void onSubscriptionFailed(String requestId, ConnectionError error) { _heard.add("failed " + error.getType()); }
        public void onSubscriptionsCanceled(String requestId) { _heard.add("canceled"); }

        public void onSubscriptionsUpdated(List<Product> subscriptions) {
            List<String> skus = new ArrayList<String>();
            for (Product product : subscriptions) {
                skus.add(product.getSku());
            }
            // Records only the SKUs, in order, so a whole update can be compared as one string.
            _heard.add("products " + skus);
        }
    };

    @Before
    public void setUp() throws Exception {
        _kk = InAppPurchaseTest.newController();
        _controller = new SubscriptionController(Robolectric.setupActivity(Activity.class));
        _controller.addSubscriptionsListeners(_screen);
    }

    @After
    public void tearDown() {
        PaidBilling.set(false);
    }

    @Test
    public void reportsEachTitlesSubscriptionProducts() {
        _controller.onResume();
        // Two updates are expected, one per title. The second list repeats the first title's two
        // products and adds garden.month, so the controller ends up holding three subscriptions.
        await(() -> _heard.size() >= 2 ? true : null);
        assertEquals("[products [com.postkolik.vdp.morning.month, com.postkolik.vdp.morning.year], "
                + "products [com.postkolik.vdp.morning.month, com.postkolik.vdp.morning.year, com.postkolik.vdp.garden.month]]", _heard.toString());
        assertEquals(3, _controller.getAllSubscription().size());
    }

    @Test
    public void tellsItsListenersASubscriptionSucceeded() {
        PaidBilling.set(true);
        _controller.subscribeForProduct(_kk.getProductWithId("morning.month"), "morning");
        // Waits for the first callback of any kind, so a failure or an already-bought answer shows
        // up in the assertion rather than leaving the wait hanging.
        await(() -> _heard.isEmpty() ? null : true);
        assertEquals("[success morning.month]", _heard.toString());
    }
}
