/*
 * Calls KioskKitController as the app calls it, against the shared ReplacementBackend, which is
 * reset before each test. setUp clears three singletons by reflection and registers listeners that
 * append event strings to _heard. hear waits, through ConnectionHelperTest.await, until an event
 * has been recorded enough times. Most tests begin with sync, then act and check the controller,
 * its local store or the backend's Owner record for this device. PaidBilling switches the store's
 * billing between paid and unpaid and is set back to unpaid after each test.
 */
package com.ralvavan.dp.kioskkit;

import static com.ralvavan.dp.connection.ConnectionHelperTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.google.PaidBilling;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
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
 * The jobs of KioskKitController, called as the app calls them, against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskKitControllerTest {

    private Application _app;
    private ReplacementBackend _backend;
    private KioskKitController _kk;
    /** What the controller, connection, titles and subscriptions listeners heard, in order. */
    private final List<String> _heard = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        _app = RuntimeEnvironment.getApplication();
        _backend = ReplacementBackend.shared();
        _backend.state().reset();
        // All three singletons are cleared before getInstance, so the controller, the connection
        // helper it uses and the product controller all start fresh. Otherwise the state of an
        // earlier test would carry over.
        clear(KioskKitController.class, "sInstance");
        clear(ConnectionHelper.class, "sInstance");
        clear(KioskKitProductController.class, "_instance");
        _kk = KioskKitController.getInstance(_app);
        _kk.addKioskKitControllerListener(new KioskKitControllerListener() {
            public void onLoginCompleted(KioskKitController c) { _heard.add("login"); }
            public void onLoginFailed(KioskKitController c, ConnectionError e) { _heard.add("loginFailed " + e.getType()); }
            public void onIssueListUpdated(KioskKitController c) { _heard.add("issues"); }
            public void onIssueContentUpdated(KioskKitController c, Issue issue) { }
            public void onError(KioskKitController c, ConnectionError e) { _heard.add("error " + e.getType()); }
            public void canRemoveDataForIssue(List<Issue> issues) { _heard.add("removable " + ids(issues)); }
        });
        _kk.addKioskKitConnectionListener(new KioskKitConnectionListener() {
            public void onAccountCreated(KioskKitController c, ConnectionError e) { _heard.add("created " + e.getType()); }
            public void onAccountFounded(KioskKitController c, boolean found) { _heard.add("found " + found); }
            public void onAccountLinked(KioskKitController c, String email, ConnectionError e) { _heard.add("linked " + e.getType()); }
            public void onAccountUnlinked(KioskKitController c, ConnectionError e) { _heard.add("unlinked " + e.getType()); }
            public void onForgottenParswordRequestSent(KioskKitController c, ConnectionError e) { }
            public void onAdvantageNumberTested(KioskKitController c, ConnectionError e) { }
            public void onInformationsGot(KioskKitController c, ConnectionError e, Map<String, String> informations) { }
        });
        _kk.addKioskKitTitlesListener(c -> _heard.add("titles"));
        _kk.addKioskKitSubscriptionsListener(() -> _heard.add("subscriptions"));
    }

    @After
    public void tearDown() {
        // PaidBilling is static, so a test that sets it true would leave later tests paying
        // without this reset.
        PaidBilling.set(false);
    }

    /**
     * Sets a private static field to null by reflection.
     */
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Idles the main looper until the listeners heard this n times. */
    private void hear(String event, int n) {
        // Gives the event once it has been heard at least n times and null before that, which
        // keeps await idling; hear("login", 2) returns only after the second login.
        await(() -> Collections.frequency(_heard, event) >= n ? event : null);
    }

    private void hear(String event) {
        hear(event, 1);
    }

    private void initialise() {
        AtomicReference<Boolean> initialized = new AtomicReference<Boolean>();
        // The callback must report true, and await fails after 20 seconds if it never comes.
        _kk.isInitialized(initialized::set);
        assertTrue(await(initialized));
    }

    /** Connects, which syncs the catalogue: titles, products, then the issues of both titles. */
    private void sync() {
        // The catalogue sync yields two issue-list updates and two subscriptions updates, one of
        // each per title, and both counts must be reached before the test goes on.
        initialise();
        _kk.connect();
        hear("issues", 2);
        hear("subscriptions", 2);
    }

    private static List<String> ids(List<? extends Issue> issues) {
        List<String> ids = new ArrayList<String>();
        for (Issue issue : issues) {
            ids.add(issue.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    /** Records the end of a purchase as "completed <id>" or "failed <error>". */
    private static KioskKitPurchaseListener purchase(AtomicReference<String> end) {
        return new KioskKitPurchaseListener() {
            public void onPurchaseCompleted(String requestId, String id) { end.set("completed " + id); }
            public void onPurchaseFailed(String requestId, ConnectionError e, boolean shown) { end.set("failed " + e.getType()); }
        };
    }

    private void buy(String issueId) {
        AtomicReference<String> end = new AtomicReference<String>();
        // buyIssue returns an immediate error, which must be NoError, and reports the end of the
        // purchase later through the listener, which must say completed.
        assertEquals(ConnectionErrorType.NoError, _kk.buyIssue(_app, _kk.getIssue(issueId), purchase(end)).getType());
        assertEquals("completed " + issueId, await(end));
    }

    private void goOffline() {
        // With no active network the controller sees itself as offline.
        shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** What the server holds for this device. */
    private BackendState.Owner owner() {
        // The backend keys its records by the device's OpenUDID, the same id the app sends.
        return _backend.state().owner(DeviceUtils.getOpenUDID(_app));
    }

    @Test
    public void initialisesAndRunsACallQueuedBeforeIt() {
        // the app connects at once; the call waits for the helper's initialisation
        _kk.connect();
        assertFalse(_kk.isConnected());
        initialise();
        hear("login");
        assertTrue(_kk.isConnected());
        // The in-app store name is read once the controller is initialised.
        assertEquals("Google Play", _kk.getInAppStoreDisplayName());
        // the certificate carries no licence of the app: the demo notice comes as an error
        hear("error " + ConnectionErrorType.DemoEnable);
    }

    @Test
    public void syncsTheCatalogueAndUpdatesChangedIssuesOnTheNextSync() {
        sync();
        hear("titles");
        // Ascending sort by name puts the garden title first.
        assertEquals("Garden Monthly", _kk.getTitlesSortedByName(true).get(0).getName());
        Title morning = _kk.getTitleWithId("morning");
        assertEquals(3, morning.getProducts().size());
        List<Product> offers = _kk.getProductWithId("morning.subscription").getSubscriptions();
        // The subscription offers come in no fixed order, so they are sorted by id: morning.month
        // first, then the yearly one.
        Collections.sort(offers, (a, b) -> a.getId().compareTo(b.getId()));
        assertEquals("morning.month", offers.get(0).getId());
        assertEquals("year", offers.get(1).getSubscriptionInterval());
        assertEquals(Arrays.asList("garden-1", "garden-2", "morning-1", "morning-2"), ids(_kk.getAllIssues()));
        assertEquals("Morning Letter", _kk.getIssue("morning-2").getTitle().getName());
        assertTrue(_kk.hasSubscriptions());

        // what the reader stored (read state, kind) stays; what the server sends comes back
        Issue issue = _kk.getIssue("morning-1");
        issue.setName("Stale name");
        issue.setRead(true);
        issue.setKind("MULTI_PART");
        _kk.saveIssue(issue, false);
        _kk.requestAllTitles();
        // Four issue updates in total: two from sync and two from this second sync.
        hear("issues", 4);
        issue = _kk.getIssue("morning-1");
        assertEquals("Morning Letter 1", issue.getName());
        assertTrue(issue.isRead());
        assertEquals("MULTI_PART", issue.getKind());
    }

    @Test
    public void readsIssuesBackByTitleByIdsByQueryAndPurchased() {
        sync();
        assertEquals(Arrays.asList("garden-1", "garden-2"), ids(_kk.getIssueForTitleWithId("garden")));

        AtomicReference<List<Issue>> byIds = new AtomicReference<List<Issue>>();
        Title garden = _kk.getTitleWithId("garden");
        // Asks the server for one issue by id, within the garden title.
        _kk.requestIssuesById(Arrays.asList("garden-2"), garden, (title, issues, e) -> byIds.set(issues));
        assertEquals(Arrays.asList("garden-2"), ids(await(byIds)));

        AtomicReference<HashMap<String, List<Issue>>> byQuery = new AtomicReference<HashMap<String, List<Issue>>>();
        // The listener is added before the request, since the answer is given only to registered
        // listeners.
        _kk.addKioskKitIssuesWithSimpleQueryListener((map, e) -> byQuery.set(map));
        _kk.requestIssuesWithSimpleQuery(Arrays.asList(new TitleQuery("morning", 1, null)));
        assertEquals(Arrays.asList("morning-2"), ids(await(byQuery).get("morning")));

        buy("morning-1");
        AtomicReference<List<Issue>> purchased = new AtomicReference<List<Issue>>();
        AtomicReference<HashMap<String, Object>> extras = new AtomicReference<HashMap<String, Object>>();
        // Purchased issues come with an info map; REQUEST_INFOS_MORE_TO_LOAD false means the
        // single purchase fits in this answer.
        _kk.requestPurchasedIssues(-1, 0, (issues, infos, e) -> {
            extras.set(infos);
            purchased.set(issues);
        });
        assertEquals(Arrays.asList("morning-1"), ids(await(purchased)));
        assertEquals(false, extras.get().get(KioskKitController.REQUEST_INFOS_MORE_TO_LOAD));
        // After the request, the local purchased list and its count agree with the server.
        assertEquals(Arrays.asList("morning-1"), ids(_kk.getPurchasedIssues()));
        assertEquals(1, _kk.numberOfPurchasedIssues());
    }

    @Test
    public void searchesOnlineAndOfflineInTheLocalDatabase() {
        sync();
        AtomicReference<List<Issue>> found = new AtomicReference<List<Issue>>();
        _kk.addKioskKitSearchIssuesListener((issues, term, e) -> found.set(issues));
        // Online, the term is searched through the backend and matches both morning issues.
        _kk.requestIssuesWithSearchTerm("weather");
        assertEquals(Arrays.asList("morning-1", "morning-2"), ids(await(found)));

        // Offline, the search runs in the local database filled by sync, and this two-word term
        // matches only garden-1.
        goOffline();
        found.set(null);
        _kk.requestIssuesWithSearchTerm("Roses pruning");
        assertEquals(Arrays.asList("garden-1"), ids(await(found)));
    }

    @Test
    public void savesTheFeaturedItemsAndReadsThemBack() {
        initialise();
        AtomicReference<List<FeaturedItem>> items = new AtomicReference<List<FeaturedItem>>();
        _kk.addKioskKitFeaturedItemsListener((list, key, locale, e) -> items.set(list));
        // The items are fetched for a key and a language, then saved under that pair, so reading
        // the same pair back gives the same image source and the title link type.
        _kk.requestFeaturedItemsForKey("tablet", "en");
        assertEquals(1, await(items).size());

        List<FeaturedItem> saved = _kk.getFeaturedItemsForKey("tablet", "en");
        assertEquals(items.get().get(0).getImageSource(), saved.get(0).getImageSource());
        assertEquals(FeaturedItem.FeaturedItemLinkType.title, saved.get(0).getLinkType());
        // Nothing was fetched for the "phone" key, so its saved list is empty.
        assertTrue(_kk.getFeaturedItemsForKey("phone", "en").isEmpty());
    }

    @Test
    public void createsLinksAndUnlinksAnAccount() {
        sync();
        _kk.createUserAccount("ann@example.com", "secret", true);
        hear("created " + ConnectionErrorType.NoError);
        _kk.lookUpUserAccount("ann@example.com");
        hear("found true");

        _kk.linkDeviceWithUser("ann@example.com", "secret");
        hear("linked " + ConnectionErrorType.NoError);
        assertTrue(_kk.isLinked());
        assertEquals("ann@example.com", _kk.getLinkedLogin());
        // Linking reconnects as the account, which gives the second login after the one from sync.
        hear("login", 2);

        _kk.unlinkDeviceWithUser();
        hear("unlinked " + ConnectionErrorType.NoError);
        assertFalse(_kk.isLinked());
        // Unlinking reconnects as the device, which gives the third login.
        hear("login", 3);
    }

    @Test
    public void refusesAWrongPasswordAndAnEmptyLogin() {
        sync();
        _kk.createUserAccount("bob@example.com", "secret", true);
        hear("created " + ConnectionErrorType.NoError);
        _kk.linkDeviceWithUser("bob@example.com", "wrong");
        // A wrong password reaches the connection listener as BadLoginError and leaves the device
        // unlinked.
        hear("linked " + ConnectionErrorType.BadLoginError);
        assertFalse(_kk.isLinked());

        // An empty login is refused as BadParameterError.
        _kk.createUserAccount("", "secret", true);
        hear("created " + ConnectionErrorType.BadParameterError);
        _kk.lookUpUserAccount("nobody@example.com");
        hear("found false");
    }

    @Test
    public void buyingAndSubscribingUnpaidFailAndAFreeIssueIsAcquired() {
        sync();
        AtomicReference<String> end = new AtomicReference<String>();
        // Billing is unpaid here, so buying a paid issue fails with ActionFailedError and leaves
        // it not acquired.
        _kk.buyIssue(_app, _kk.getIssue("garden-1"), purchase(end));
        assertEquals("failed " + ConnectionErrorType.ActionFailedError, await(end));
        assertFalse(_kk.getIssue("garden-1").isAcquired());

        end.set(null);
        // A subscription fails the same way while billing is unpaid.
        _kk.subscribeForProduct(_kk.getProductWithId("morning.month"), purchase(end));
        assertEquals("failed " + ConnectionErrorType.ActionFailedError, await(end));
        assertFalse(_kk.isSubscribed());

        // morning-1 is free, so buying it completes, marks it acquired and clears its buying flag.
        buy("morning-1");
        assertTrue(_kk.getIssue("morning-1").isAcquired());
        assertFalse(_kk.getIssue("morning-1").isBuying());
    }

    @Test
    public void buyingOfflineFailsAtOnce() {
        sync();
        goOffline();
        AtomicReference<String> end = new AtomicReference<String>();
        // Offline, buyIssue returns NoConnectionError and has already told the listener before
        // returning, so end is read without waiting.
        ConnectionError error = _kk.buyIssue(_app, _kk.getIssue("morning-2"), purchase(end));
        assertEquals(ConnectionErrorType.NoConnectionError, error.getType());
        assertEquals("failed " + ConnectionErrorType.NoConnectionError, end.get());
    }

    @Test
    public void restoresThePaidTransactions() {
        sync();
        // With paid billing the store purchase succeeds. Resetting the purchases clears the grant
        // locally and reconnects, which gives the second login.
        PaidBilling.set(true);
        buy("garden-1");
        _kk.resetPurchases(null);
        hear("login", 2);
        assertFalse(_kk.getIssue("garden-1").isAcquired());

        AtomicReference<ConnectionError> restored = new AtomicReference<ConnectionError>();
        List<String> progress = new CopyOnWriteArrayList<String>();
        _kk.restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
            public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError e) { progress.add("retrieved " + transactions.size()); }
            public void onTransactionRestoring(TransactionData transaction, int index, int total) { progress.add(index + "/" + total); }
            public void onAllTransactionsRestored(ConnectionError e) { restored.set(e); }
        });
        assertEquals(ConnectionErrorType.NoError, await(restored).getType());
        // Progress goes in order: the retrieved count, then one line per transaction with its
        // zero-based index, so a single transaction gives "retrieved 1" then "0/1".
        assertEquals(Arrays.asList("retrieved 1", "0/1"), progress);
        assertFalse(_kk.isTransactionsRestoring());
        // The grant is on the server as soon as the restore ends, while the local issue regains it
        // only after the resync.
        assertTrue(owner().acquired.contains("garden-1"));
        // the restoration syncs the titles again, which brings the grant back
        await(() -> _kk.getIssue("garden-1").isAcquired() ? true : null);
    }

    @Test
    public void restoringWithNoTransactionSaysSo() {
        sync();
        AtomicReference<ConnectionError> restored = new AtomicReference<ConnectionError>();
        _kk.restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
            public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError e) { }
            public void onTransactionRestoring(TransactionData transaction, int index, int total) { }
            public void onAllTransactionsRestored(ConnectionError e) { restored.set(e); }
        });
        // With no store transactions the restore ends with NoTransactionsToRestore.
        assertEquals(ConnectionErrorType.NoTransactionsToRestore, await(restored).getType());
    }

    @Test
    public void retrievesTheStoresPricesForTheKnownSkus() {
        initialise();
        assertTrue(_kk.canRetrievePrices());
        AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
        AtomicReference<List<ItemData>> prices = new AtomicReference<List<ItemData>>();
        // Of the two SKUs asked, only the one the store knows gets a price, formatted with its
        // currency.
        _kk.retrievePrice(new HashSet<String>(Arrays.asList("com.postkolik.vdp.garden.1", "com.postkolik.vdp.unsold")), (list, e) -> {
            prices.set(list);
            error.set(e);
        });
        assertEquals(ConnectionErrorType.NoError, await(error).getType());
        assertEquals(1, prices.get().size());
        assertEquals("2.49 €", prices.get().get(0).getPrice());

        error.set(null);
        // For an empty set the listener is called before retrievePrice returns, so the error is
        // read without waiting.
        _kk.retrievePrice(new HashSet<String>(), (list, e) -> error.set(e));
        assertEquals(ConnectionErrorType.NoError, error.get().getType());
    }

    @Test
    public void readsTheUserSubscriptions() {
        sync();
        PaidBilling.set(true);
        AtomicReference<String> end = new AtomicReference<String>();
        _kk.subscribeForProduct(_kk.getProductWithId("morning.month"), purchase(end));
        // The store purchase completes, yet isSubscribed stays false until the user's
        // subscriptions are requested from the server.
        assertEquals("completed morning.month", await(end));

        assertFalse(_kk.isSubscribed());

        UserData userData = ConnectionHelper.getInstance(_app).getUserData();
        // Marks the subscription invalid locally; the request for the title's subscriptions must
        // mark it valid again.
        userData.setSubscriptionValid("morning.month", false);
        _kk.requestUserSubscriptionsForTitleId("morning");
        await(() -> userData.isSubscriptionValid("morning.month") ? true : null);

        _kk.requestApplicationUserSubscriptions();
        // Requesting all of the app's subscriptions updates the controller, so isSubscribed turns
        // true.
        await(() -> _kk.isSubscribed() ? true : null);
        assertEquals("morning.month", _kk.getAllSubscribedProducts().get(0).getId());
    }

    @Test
    public void addsAndRemovesAnIssueOfTheUserLibrary() {
        sync();
        buy("morning-1");
        _kk.addIssuesToUserLibrary(Arrays.asList(_kk.getIssue("morning-1")));
        // Both the server's library and the local count are awaited, since each is updated
        // asynchronously.
        await(() -> owner().library.contains("morning-1") && _kk.numberOfinLibraryIssues() == 1 ? true : null);
        assertEquals(Arrays.asList("morning-1"), ids(_kk.getInLibraryIssues()));

        _kk.removeIssuesFromUserLibrary(Arrays.asList(_kk.getIssue("morning-1")));
        await(() -> owner().library.isEmpty() && _kk.numberOfinLibraryIssues() == 0 ? true : null);
    }

    @Test
    public void resetsThePurchases() {
        sync();
        buy("morning-1");
        AtomicReference<ConnectionError> reset = new AtomicReference<ConnectionError>();
        _kk.resetPurchases(reset::set);
        assertEquals(ConnectionErrorType.NoError, await(reset).getType());
        // After a reset, canRemoveDataForIssue receives every issue, shown here as sorted ids. The
        // purchased list is empty, and the reconnect gives the second login.
        hear("removable " + Arrays.asList("garden-1", "garden-2", "morning-1", "morning-2"));
        assertTrue(_kk.getPurchasedIssues().isEmpty());
        hear("login", 2);
    }

    @Test
    public void redeemsAVoucherOnce() {
        initialise();
        _backend.state().addVoucher("SPRING-24", "garden-2");
        AtomicReference<String> result = new AtomicReference<String>();
        KioskKitVoucherListener listener = new KioskKitVoucherListener() {
            public void onUseVoucherCompleted(String code) { result.set("completed " + code); }
            public void onUseVoucherFailed(String code, ConnectionError e) { result.set("failed " + e.getType()); }
        };
        _kk.requestUseVoucher("SPRING-24", listener);
        assertEquals("completed SPRING-24", await(result));
        // The voucher grants garden-2 on the server; its second use below fails with
        // ActionFailedError.
        assertTrue(owner().acquired.contains("garden-2"));

        result.set(null);
        _kk.requestUseVoucher("SPRING-24", listener);
        assertEquals("failed " + ConnectionErrorType.ActionFailedError, await(result));
    }

    @Test
    public void subscribesUpdatesAndUnsubscribesPushNotifications() {
        initialise();
        AtomicReference<String> result = new AtomicReference<String>();
        KioskKitPushNotificationsSubscriptionListener subscription = new KioskKitPushNotificationsSubscriptionListener() {
            public void onPushNotificationsSubscriptionCompleted() { result.set("subscribed"); }
            public void onPushNotificationsSubscriptionFailed(ConnectionError e) { result.set("failed " + e.getType()); }
        };
        // Subscribing registers the push channel for the morning title and sets the subscribed
        // flag.
        _kk.requestPushSubscribe("sender", Arrays.asList("morning"), subscription);
        assertEquals("subscribed", await(result));
        assertTrue(_kk.isSubscribedToNotifications());

        result.set(null);
        // A channel update reports through the same subscription listener.
        _kk.requestPushChannelUpdate(Arrays.asList("news"), subscription);
        assertEquals("subscribed", await(result));

        result.set(null);
        // Cancelling the location reports through an update listener.
        _kk.requestPushLocationCancel(new KioskKitPushNotificationsUpdateListener() {
            public void onPushNotificationsUpdateCompleted() { result.set("updated"); }
            public void onPushNotificationsUpdateFailed(ConnectionError e) { result.set("failed " + e.getType()); }
        });
        assertEquals("updated", await(result));

        result.set(null);
        KioskKitPushNotificationsUnsubscriptionListener unsubscription = new KioskKitPushNotificationsUnsubscriptionListener() {
            public void onPushNotificationsUnsubscriptionCompleted() { result.set("unsubscribed"); }
            public void onPushNotificationsUnsubscriptionFailed(ConnectionError e) { result.set("failed " + e.getType()); }
        };
        // Unsubscribing clears the subscribed flag.
        _kk.requestPushUnsubscribe(unsubscription);
        assertEquals("unsubscribed", await(result));
        assertFalse(_kk.isSubscribedToNotifications());
        AtomicReference<Boolean> done = new AtomicReference<Boolean>();
        // With no push request pending, the callback runs before the call returns, so done is read
        // without waiting.
        _kk.isPushNotificationRequestProgressing(() -> done.set(true));
        assertTrue(done.get());
    }

    @Test
    public void keepsIssuesNoLongerOnSaleOnlyWhenAcquired() {
        sync();
        buy("morning-1");
        // Each issue is marked sold out and saved. The unacquired morning-2 is dropped from the
        // store, while the acquired morning-1 stays.
        for (String id : Arrays.asList("morning-1", "morning-2")) {
            Issue issue = _kk.getIssue(id);
            issue.setAvailability(com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability.SoldOut);
            _kk.saveIssues(new ArrayList<Issue>(Arrays.asList(issue)));
        }
        assertNull(_kk.getIssue("morning-2"));
        assertTrue(_kk.getIssue("morning-1").isAcquired());
        // the newest issue ready for sale
        assertEquals("garden-2", _kk.getLastIssue().getId());
    }

    @Test
    public void aPriceWithoutSymbolGetsTheCurrencyOfTheUsersCountry() {
        // The default locale is global to the JVM, so it is set to France only for this check and
        // restored in finally. A bare price gets a space and the euro sign appended.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            Issue issue = new Issue();
            issue.setPrice("1.99");
            assertEquals("1.99 \u20ac", KioskKitProductController.getInstance().getFormatedPriceForIssue(_app, issue));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
