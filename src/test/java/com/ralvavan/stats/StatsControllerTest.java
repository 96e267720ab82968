/*
 * Robolectric tests of StatsController and KioskStatsController against the AT Internet and Google
 * Analytics test trackers. The sent-tag and dispatched-hit lists carry entries from earlier tests,
 * so each test first notes their size and then reads only the entries after it. The helpers poll
 * the main looper until enough entries arrive. The network is switched off through the shadow
 * ConnectivityManager to show that Google Analytics hits wait for it to return, while AT Internet
 * events sent without it are lost.
 */
package com.ralvavan.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.at.ATTag;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderUiSupport;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.template.kiosk.dal.KioskStatsController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatsControllerTest {

	private final Context _context = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
	 * time. It returns the list even when it is still short, so the caller's index or size
	 * assertions report the shortfall.
	 */
	private static List<Map<String, String>> waitForTags(int count) throws InterruptedException {
		for (int i = 0; i < 500 && ATTag.getSentTags().size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ATTag.getSentTags();
	}

	private static List<String> waitForHits(int count) throws InterruptedException {
		for (int i = 0; i < 500 && GoogleAnalyticsTracker.getInstance().getDispatchedHits().size() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return GoogleAnalyticsTracker.getInstance().getDispatchedHits();
	}

	private void setActiveNetwork(NetworkInfo info) {
		shadowOf((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	private NetworkInfo getActiveNetwork() {
		return ((ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	@Test
	public void kioskEventsReachAtInternet() throws Exception {
		StatsController controller = StatsController.getInstance(_context);
		// The settings give the site "site-1", the launch page "launch" and the download label
		// "dl"; the asserted tag values come from these.
		controller.register("kioskStatController", new ATXitiStatSettings("sub", "site-1", "4", "", "launch", "dl", "read"));
		int before = ATTag.getSentTags().size();

		controller.downloadIssue("42", "Morning");
		controller.validateBuyOrder("42", "tid42", "sku-42", "Store", "Morning", "1.99");
		List<Map<String, String>> tags = waitForTags(before + 2);

		Map<String, String> download = tags.get(before);
		// The download tag joins the label "dl" and the issue name: "dl" and "Morning" give
		// "dl::Morning".
		assertEquals("dl::Morning", download.get("click"));
		assertEquals("download", download.get("clicType"));
		assertEquals("site-1", download.get("site"));
		Map<String, String> buy = tags.get(before + 1);
		// In the purchase tag, orderId carries the SKU and cartId the transaction id, not the
		// other way round.
		assertEquals("sku-42", buy.get("orderId"));
		assertEquals("tid42", buy.get("cartId"));
		assertEquals("1.99", buy.get("orderPrice"));
	}

	@Test
	public void eventsWithoutNetworkWaitForGoogleAnalytics() throws Exception {
		StatsController controller = StatsController.getInstance(_context);
		controller.register("kioskStatController", new GoogleStatSettings("UA-7", ""));
		// Without a user identifier the removal is sent as "anonymous"; the test clears the
		// identifier again at the end so later tests do not see "ann".
		StatsController.setUserIdentifier(null);
		int hits = GoogleAnalyticsTracker.getInstance().getDispatchedHits().size();
		NetworkInfo network = getActiveNetwork();

		setActiveNetwork(null);
		controller.removeIssue("7", "Evening");
		// Sleeping and idling gives an immediate send time to happen; the unchanged hit count
		// shows the removal is held while there is no network.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(hits, GoogleAnalyticsTracker.getInstance().getDispatchedHits().size());

		setActiveNetwork(network);
		controller.loginUser("ann");
		// Once the network is back, the login pushes out both the held removal and the login
		// itself. The two new hits are checked with contains, so their order is not fixed.
		List<String> sent = waitForHits(hits + 2).subList(hits, hits + 2);
		assertTrue(sent.toString(), sent.contains("UA-7 event 7/remove/anonymous/0 userId=anonymous"));
		assertTrue(sent.toString(), sent.contains("UA-7 event Account/login/ann/0 userId=ann"));
		StatsController.setUserIdentifier(null);
	}

	@Test
	public void eventsWithoutNetworkAreDroppedForAtInternet() throws Exception {
		StatsController controller = StatsController.getInstance(_context);
		controller.register("kioskStatController", new ATXitiStatSettings("sub", "site-2", "4", "", "launch", "dl", "read"));
		int tags = ATTag.getSentTags().size();
		NetworkInfo network = getActiveNetwork();

		setActiveNetwork(null);
		controller.readIssue("8", "Night");
		setActiveNetwork(network);
		controller.launchApp("com.postkolik.vdp");
		waitForTags(tags + 1);
		Thread.sleep(100);

		List<Map<String, String>> sent = ATTag.getSentTags();
		assertEquals(tags + 1, sent.size());
		assertEquals("launch", sent.get(tags).get("page"));
	}

	@Test
	public void eachPageTheReaderShowsReachesTheKiosksService() throws Exception {
		// The controller is built only for what its constructor does; no reference to it is kept.
		new KioskStatsController(_context);
		int before = ATTag.getSentTags().size();
		ReaderActivity reader = ReaderUiSupport.open(_tmp);
		ReaderUiSupport.readerView(reader).goToPageInArticle(0, 1);
		// Opening the reader and moving to page 1 of article 0 must produce three page tags on
		// site 1, in order: page 1, the briefs page, then page 2.
		List<Map<String, String>> tags = waitForTags(before + 3);

		List<String> pages = new ArrayList<String>();
		for (Map<String, String> tag : tags.subList(before, tags.size())) {
			pages.add(tag.get("site") + ":" + tag.get("page"));
		}
		assertEquals(Arrays.asList("1:1", "1:briefs", "1:2"), pages);
	}
}
