/*
 * Exercises ConnectionHelper's jobs against the shared in-process ReplacementBackend, whose state
 * is reset before each test. Each job answers through a callback run on the main looper. The tests
 * store the answer in an AtomicReference, and await idles the Robolectric main looper until it is
 * set or 20 seconds pass. setUp clears the helper singleton by reflection, so every test gets a
 * helper initialised anew. The static await and newHelper are also used by KioskKitControllerTest.
 * The tests cover titles, issues, search, accounts, issue sources, purchases, vouchers, push
 * registration and a stopped server.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.ReplacementBackend;

/**
 * The jobs of ConnectionHelper against the replacement backend, started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {

    /**
     * The backend is one instance shared by all tests, so its state is reset in setUp rather than
     * rebuilt.
     */
    private ReplacementBackend _backend;
    private ConnectionHelper _helper;
    /**
     * Set to true by the demo listener when initialisation raises the demo notice.
     */
    private AtomicReference<Boolean> _demoNotice;

    /** Idles the main looper until the value is set (callbacks of the requests come on it). */
    public static <T> T await(AtomicReference<T> value) {
        // The cast makes the method reference target the Supplier overload.
        return await((Supplier<T>) value::get);
    }

    /** Idles the main looper until the value is there. */
    public static <T> T await(Supplier<T> value) {
        // Deadline of 20 seconds from now for the answer.
        long end = System.currentTimeMillis() + 20000;
        // Null means "no answer yet", so a job whose real answer is null can only end by timeout.
        // Each pass runs the tasks queued on the main looper, where the callbacks arrive.
        while (value.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives the request threads time to progress between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so that callers of await need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
        // On timeout the test fails here with "no answer in time" instead of going on with null.
        assertNotNull("no answer in time", value.get());
        return value.get();
    }

    /** A new ConnectionHelper singleton, initialised from the certificate. */
    static ConnectionHelper newHelper(AtomicReference<Boolean> demoNotice) throws Exception {
        // Nulling the private static sInstance makes getInstance build a new helper. Without this,
        // a session or linked user from an earlier test would carry over.
        Field instance = ConnectionHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ConnectionHelper helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        AtomicReference<Boolean> initialized = new AtomicReference<Boolean>();
        // Both listeners are set right after getInstance; initialisation finishes asynchronously,
        // and await blocks until its listener reports, which must be true.
        helper.setOnConnectionHelperInitializedListener(initialized::set);
        helper.setDemoListener(() -> demoNotice.set(true));
        assertTrue(await(initialized));
        return helper;
    }

    @Before
    public void setUp() throws Exception {
        _backend = ReplacementBackend.shared();
        // Resetting clears accounts, grants, vouchers and push registrations left by the previous
        // test.
        _backend.state().reset();
        _demoNotice = new AtomicReference<Boolean>();
        _helper = newHelper(_demoNotice);
    }

    /**
     * Opens a session and returns the error object that connect reports; its type is NoError on
     * success.
     */
    private ConnectionError connect() {
        AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
        _helper.connect(error::set);
        return await(error);
    }

    private List<IssueInfo> purchasedIssues() {
        AtomicReference<List<IssueInfo>> issues = new AtomicReference<List<IssueInfo>>();
        // Only the list is kept from the callback; the -1, 0 arguments are passed through as they
        // stand.
        _helper.getPurchasedIssues(-1, 0, (list, infos, error) -> issues.set(list));
        return await(issues);
    }

    /**
     * Sorting a copy of the ids makes comparisons independent of the server's order; the issue
     * list itself is left as it came.
     */
    private static List<String> ids(List<IssueInfo> issues) {
        List<String> ids = new ArrayList<String>();
        for (IssueInfo issue : issues) {
            ids.add(issue.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void initialisesFromTheCertificateAndConnects() {
        // The demo notice is raised during initialisation in setUp, so it is already set or
        // arrives while awaiting.
        assertTrue(await(_demoNotice));
        assertEquals(ConnectionErrorType.NoError, connect().getType());
        assertTrue(_helper.hasSessionOpen());
        assertFalse(_helper.isTester());
    }

    @Test
    public void listsTitlesWithTheirProducts() {
        AtomicReference<List<TitleInfo>> titles = new AtomicReference<List<TitleInfo>>();
        _helper.getAllTitles((list, error) -> titles.set(list));
        assertEquals(2, await(titles).size());
        // The order of the two titles is not fixed, so the morning title is picked by its id.
        TitleInfo morning = titles.get().get(0).getId().equals("morning") ? titles.get().get(0) : titles.get().get(1);
        assertEquals("Morning Letter", morning.getName());
        assertEquals(ConnectionGlobals.ProductKind.Subscription, morning.getProducts().get(0).getKind());
        assertEquals(2, morning.getProducts().get(0).getSubscriptionProducts().size());
    }

    @Test
    public void listsTheIssuesOfATitle() {
        AtomicReference<List<IssueInfo>> issues = new AtomicReference<List<IssueInfo>>();
        _helper.getIssuesForTitle("garden", new Date(0), IssueAvailability.All, (titleId, list, error) -> issues.set(list));
        assertEquals(Arrays.asList("garden-1", "garden-2"), ids(await(issues)));
        // This reads the first issue in the server's order, since ids sorted only a copy.
        assertEquals(IssueAvailability.ReadyForSale, issues.get().get(0).getAvailability());
    }

    @Test
    public void listsIssuesByIdsAndBySimpleQuery() {
        AtomicReference<List<IssueInfo>> issues = new AtomicReference<List<IssueInfo>>();
        _helper.getIssuesById(Arrays.asList("morning-2", "garden-1"), (list, error) -> issues.set(list));
        assertEquals(Arrays.asList("garden-1", "morning-2"), ids(await(issues)));

        AtomicReference<HashMap<String, Object>> byTitle = new AtomicReference<HashMap<String, Object>>();
        // A simple query answers with a map keyed by title id, whose value is itself a map with an
        // "issues" list; asking one issue of the morning title gives a list of size 1.
        _helper.getIssuesWithSimpleQuery(Arrays.asList(new TitleQuery("morning", 1, null)), (map, error) -> byTitle.set(map));
        assertEquals(1, ((List<?>) ((HashMap<?, ?>) await(byTitle).get("morning")).get("issues")).size());
    }

    @Test
    public void listsFeaturedItemsAndCategories() {
        AtomicReference<List<com.ralvavan.dp.connection.model.FeaturedItem>> items = new AtomicReference<>();
        _helper.getFeaturedItemsWithKey("phone", "en", (list, error) -> items.set(list));
        assertEquals(1, await(items).size());
        // Featured image sources come back as absolute URLs under the backend's base URL.
        assertTrue(items.get().get(0).getImageSource().startsWith(_backend.baseUrl()));

        AtomicReference<Integer> categories = new AtomicReference<Integer>();
        _helper.getAllCategories((list, error) -> categories.set(list.size()));
        assertEquals(3, (int) await(categories));
    }

    @Test
    public void searchesIssuesByWords() {
        AtomicReference<List<IssueInfo>> issues = new AtomicReference<List<IssueInfo>>();
        _helper.searchIssuesWithTerm("roses", (list, error) -> issues.set(list));
        assertEquals(Arrays.asList("garden-1"), ids(await(issues)));
    }

    @Test
    public void createsLooksUpLinksAndUnlinksAnAccount() {
        AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
        _helper.createAccountWithUser("ann@example.com", "secret", true, error::set);
        assertEquals(ConnectionErrorType.NoError, await(error).getType());

        // The reference is cleared before every step; otherwise await would return the previous
        // step's answer at once.
        error.set(null);
        _helper.lookupUser("ann@example.com", error::set);
        assertEquals(ConnectionErrorType.NoError, await(error).getType());

        error.set(null);
        _helper.linkDeviceWithUser("ann@example.com", "secret", error::set);
        assertEquals(ConnectionErrorType.NoError, await(error).getType());

        error.set(null);
        _helper.unlinkDeviceWithUser("ann@example.com", "secret", error::set);
        assertEquals(ConnectionErrorType.NoError, await(error).getType());
    }

    @Test
    public void aLinkedDeviceReconnectsAndFallsBackToItselfWhenItsAccountIsGone() {
        AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
        _helper.createAccountWithUser("eve@example.com", "secret", true, error::set);
        await(error);
        error.set(null);
        _helper.linkDeviceWithUser("eve@example.com", "secret", error::set);
        assertEquals(ConnectionErrorType.NoError, await(error).getType());
        // The saved credentials make the next connect log in as the linked account.
        _helper.saveUser("eve@example.com", "secret");
        assertEquals(ConnectionErrorType.NoError, connect().getType());

        // Resetting the backend removes the account while the device still holds its credentials.
        // Connect must still give NoError, the helper must no longer be linked and the purchases
        // must be empty, so the device has fallen back to its own identity.
        _backend.state().reset();
        assertEquals(ConnectionErrorType.NoError, connect().getType());
        assertFalse(_helper.isLinked());
        assertEquals(Collections.emptyList(), purchasedIssues());
    }

    @Test
    public void refusesAWrongPasswordAndAnUnknownUser() {
        AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
        _helper.createAccountWithUser("bob@example.com", "secret", true, error::set);
        await(error);

        error.set(null);
        _helper.linkDeviceWithUser("bob@example.com", "wrong", error::set);
        // A wrong password gives BadLoginError with this exact message text.
        assertEquals(ConnectionErrorType.BadLoginError, await(error).getType());
        assertEquals("Wrong login or password.", error.get().getMessage());

        error.set(null);
        _helper.lookupUser("nobody@example.com", error::set);
        assertEquals(ConnectionErrorType.UserNotFoundError, await(error).getType());

        error.set(null);
        // A login that is not shaped as an address is refused with BadParameterError.
        _helper.createAccountWithUser("not a mail", "secret", true, error::set);
        assertEquals(ConnectionErrorType.BadParameterError, await(error).getType());
    }

    @Test
    public void givesTheSourceOfAFreeIssue() {
        AtomicReference<String[]> source = new AtomicReference<String[]>();
        // Of the six callback arguments only url, hash and kind are kept, at indices 0, 1 and 2 of
        // the array.
        _helper.getSourceForIssue("morning-1", null, null, (issueId, url, hashUBIH, kind, error, parts) -> source.set(new String[] { url, hashUBIH, kind }));
        assertEquals(_backend.baseUrl() + "packages/morning-1.zip", await(source)[0]);
        assertEquals(ConnectionHelper.ISSUE_KIND_DEFAULT, source.get()[2]);

        AtomicReference<String> sourceHash = new AtomicReference<String>();
        // getIssueAndSource must report the same hash as getSourceForIssue for the same free
        // issue.
        _helper.getIssueAndSource("morning-1", null, null, (issue, sourceInfo, error) -> sourceHash.set(sourceInfo.getHash()));
        assertEquals(source.get()[1], await(sourceHash));
    }

    @Test
    public void refusesTheSourceOfAPaidIssueNotBought() {
        AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
        _helper.getSourceForIssue("morning-2", null, null, (issueId, url, hashUBIH, kind, e, parts) -> error.set(e));
        // A paid issue that was never bought gets ActionFailedError instead of a source.
        assertEquals(ConnectionErrorType.ActionFailedError, await(error).getType());
    }

    @Test
    public void addsAFreeIssueAndKeepsItInTheUserLibrary() {
        AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
        // Adding a free issue grants it, so it shows up in the purchased issues.
        _helper.addFreeIssueToCurrentAccount("morning-1", (issueId, e, requestId) -> error.set(e));
        assertEquals(ConnectionErrorType.NoError, await(error).getType());
        assertEquals(Arrays.asList("morning-1"), ids(purchasedIssues()));

        AtomicReference<List<IssueInfo>> library = new AtomicReference<List<IssueInfo>>();
        // The add callback starts getUserLibrary with this same listener, so library is set only
        // after the add has finished on the server.
        _helper.addIssuesToUserLibrary(Arrays.asList("morning-1"), new LibraryListener() {
            @Override
            public void onAddInUserLibraryIssuesFinished(List<String> ids, ConnectionError e) {
                _helper.getUserLibrary(-1, 0, this);
            }

            @Override
            public void onGetUserLibraryIssuesFinished(List<IssueInfo> issues, ConnectionError e) {
                library.set(issues);
            }
        });
        assertEquals(Arrays.asList("morning-1"), ids(await(library)));
    }

    @Test
    public void redeemsAVoucherOnce() {
        // Registers a voucher on the backend that grants garden-2.
        _backend.state().addVoucher("SPRING-24", "garden-2");
        AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
        _helper.useVouncherCode("SPRING-24", (code, e) -> error.set(e));
        assertEquals(ConnectionErrorType.NoError, await(error).getType());
        assertEquals(Arrays.asList("garden-2"), ids(purchasedIssues()));

        error.set(null);
        // A second use of the same code fails with ActionFailedError and this exact two-line
        // message.
        _helper.useVouncherCode("SPRING-24", (code, e) -> error.set(e));
        assertEquals(ConnectionErrorType.ActionFailedError, await(error).getType());
        assertEquals("The action failed.\nThis code is not valid or has already been used.", error.get().getMessage());

        error.set(null);
        // An unknown code fails with the same error type as a used one.
        _helper.useVouncherCode("UNKNOWN", (code, e) -> error.set(e));
        assertEquals(ConnectionErrorType.ActionFailedError, await(error).getType());
    }

    @Test
    public void subscribesAndUnsubscribesPushNotifications() {
        AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
        _helper.subscribeToNotifications("local-token", Arrays.asList("morning"), error::set);
        assertEquals(ConnectionErrorType.NoError, await(error).getType());
        // The backend keeps push registrations keyed by the device's OpenUDID and stores the token
        // under "notificationToken".
        String uid = com.ralvavan.utils.DeviceUtils.getOpenUDID(RuntimeEnvironment.getApplication());
        assertEquals("local-token", _backend.state().pushRegistration(uid).get("notificationToken"));

        error.set(null);
        _helper.unsubscribeToNotifications(error::set);
        assertEquals(ConnectionErrorType.NoError, await(error).getType());
        // Unsubscribing removes the registration entirely, so the lookup gives null.
        assertNull(_backend.state().pushRegistration(uid));
    }

    @Test
    public void reportsTheServerErrorWhileTheServerIsDown() {
        // Connecting first opens a session, so the failure below comes from the stopped server and
        // not from a missing session.
        connect();
        _backend.stop();
        try {
            AtomicReference<ConnectionError> error = new AtomicReference<ConnectionError>();
            AtomicReference<List<IssueInfo>> issues = new AtomicReference<List<IssueInfo>>();
            _helper.getIssuesForTitle("garden", new Date(0), IssueAvailability.All, (titleId, list, e) -> {
                issues.set(list);
                error.set(e);
            });
            // the request can't be sent: HTTPRequest reports it as a failed POST
            assertEquals(ConnectionErrorType.BadParameterError, await(error).getType());
            // On failure the callback gives an empty list, not null.
            assertTrue(issues.get().isEmpty());
        } finally {
            // The backend is shared, so it is restarted in finally; left stopped, it would break
            // every later test.
            _backend.start();
        }
    }

    /** A library listener that ignores the removals. */
    private abstract static class LibraryListener implements com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener {
        @Override
        public void onRemoveFromUserLibraryIssuesFinished(List<String> ids, ConnectionError error) {
        }
    }
}
