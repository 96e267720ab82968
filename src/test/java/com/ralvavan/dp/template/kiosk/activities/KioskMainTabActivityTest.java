/*
 * Exercises the main tab activity against the replacement backend. The tests cover store cells and
 * their prices and buttons, switching display modes, and getting and downloading a free issue.
 * They also cover cancelling a download, opening the reader, deleting, a refused paid purchase, an
 * unbound controller, and the web tab. setUp starts the app's singletons, builds the activity, and
 * waits for the morning-1 cell, so each test begins with the catalogue shown. Helpers find a cell
 * through KioskTests.cell and read the issue model from KioskController. They click a cell's
 * button and idle the looper, and a download waits until the model reports it done.
 */
package com.ralvavan.dp.template.kiosk.activities;

import static com.ralvavan.dp.template.kiosk.KioskTests.answer;
import static com.ralvavan.dp.template.kiosk.KioskTests.await;
import static com.ralvavan.dp.template.kiosk.KioskTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.postkolik.vdp.R;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.template.kiosk.KioskTests;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewLayout;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import backend.ReplacementBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's jobs, on the real activity against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskMainTabActivityTest {

	private KioskMainTabActivity _main;

	@Before
	public void setUp() throws Exception {
		KioskTests.start();
		_main = Robolectric.buildActivity(KioskMainTabActivity.class).setup().get();
		// Waiting for a cell ensures the catalogue has loaded into the grid before any test runs.
		cell("morning-1");
	}

	private IssueView cell(String issueId) {
		return KioskTests.cell(_main, issueId);
	}

	private IssueKiosk issue(String issueId) {
		return KioskController.getInstance(_main).getIssueForID(issueId);
	}

	private void click(String issueId, int buttonId) {
		cell(issueId).findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void download(String issueId) {
		click(issueId, R.id.AF_issueBuyButton);
		// await treats null as not yet, so the flag is mapped to true or null.
		await(() -> issue(issueId).isDownloaded() ? true : null);
	}

	private void touch(View view) {
		// Sends only ACTION_DOWN at (0, 0); the display mode buttons switch on that alone, as the
		// test shows.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void theStoreShowsTheServersIssues() {
		// texts lists one text per line in view order: the title, the price "Free", then the "Get"
		// button.
		assertTrue(texts(cell("morning-1")).startsWith("Morning Letter 1\nFree\nGet"));
		assertTrue(texts(cell("morning-2")).startsWith("Morning Letter 2\n"));
		assertTrue(texts(cell("morning-2")).endsWith("Buy\n"));
	}

	@Test
	public void aPaidIssueWithoutAPriceShowsNoPrice() {
		// With the price cleared, the adapter is notified so the cells bind again, and the price
		// view must turn GONE.
		issue("morning-2").setPrice(null);
		GridView grid = KioskTests.find(_main.getWindow().getDecorView(), GridView.class);
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, cell("morning-2").findViewById(R.id.AF_issuePrice).getVisibility());
	}

	@Test
	public void theDisplayModeButtonSwitchesBetweenGridAndPages() {
		ViewSwitcher switcher = KioskTests.find(_main.getWindow().getDecorView(), ViewSwitcher.class);
		// Child 0 is the grid and child 1 the page view.
		assertEquals(0, switcher.getDisplayedChild());
		touch(_main.findViewById(ListIssueViewSwitcher.DISPLAY_MODE_PAGE));
		assertEquals(1, switcher.getDisplayedChild());
		// The chosen mode is stored in SettingsManager as the default.
		assertEquals(ListIssueViewSwitcher.DISPLAY_MODE_PAGE, SettingsManager.getInstance(_main).getDefaultDisplayMode());
		touch(_main.findViewById(ListIssueViewSwitcher.DISPLAY_MODE_GRID));
		assertEquals(0, switcher.getDisplayedChild());
		assertEquals(ListIssueViewSwitcher.DISPLAY_MODE_GRID, SettingsManager.getInstance(_main).getDefaultDisplayMode());
	}

	@Test
	public void aFreeIssueIsGotThenDownloadedAndMovesToTheLibrary() {
		download("morning-1");
		assertEquals(100, issue("morning-1").getGlobalDownloadProgress());
		assertTrue(new File(KioskConstants.buildIssueFilePath(_main, "morning-1"), "document.xml").exists());

		// onNewIntent with a tab id switches the screen to the library.
		_main.onNewIntent(new Intent(_main, KioskMainTabActivity.class).putExtra(KioskMainTabActivity.EXTRA_TAB_ID, KioskMainTabActivity.SECTION_ID_LIBRARY));
		String library = texts(cell("morning-1"));
		assertTrue(library, library.contains("Morning Letter 1\nDelete\nRead"));
	}

	@Test
	public void cancellingARunningDownloadLeavesNoFiles() {
		// Holding packages keeps the download running long enough to cancel it.
		ReplacementBackend.shared().state().holdPackages();
		click("morning-1", R.id.AF_issueBuyButton);
		// A task id of -1 means no download task yet for the issue.
		await(() -> ZaveDownloadManager.getInstance(_main).getDownloadTaskIDForIssueID("morning-1") != -1 ? true : null);
		click("morning-1", R.id.AF_issueCancelDownloadButton);
		String asked = answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(asked, asked.contains(_main.getString(R.string.afdptek_dialog_text_cancel_download)));
		// Released after the cancel so the held request can end and the cancelled task can finish.
		ReplacementBackend.shared().state().releasePackages();
		// Waits until the issue no longer counts as downloading.
		await(() -> issue("morning-1").isDownloadStarted() ? null : true);
		assertFalse(issue("morning-1").isDownloaded());
		assertFalse(new File(KioskConstants.buildIssueFilePath(_main, "morning-1"), "document.xml").exists());
		String cell = texts(cell("morning-1"));
		assertTrue(cell, cell.contains("Download"));
	}

	@Test
	public void readingOpensTheReaderOnTheIssuesFolder() {
		download("morning-1");
		click("morning-1", R.id.AF_issueReadButton);
		Intent reader = await(() -> shadowOf(_main).getNextStartedActivity());
		assertEquals(ReaderPrivateActivity.class.getName(), reader.getComponent().getClassName());
		// The reader gets the issue's folder path as its document path.
		assertEquals(KioskConstants.buildIssueFilePath(_main, "morning-1"), reader.getStringExtra(ReaderActivity.EXTRA_DOCUMENT_PATH));
	}

	@Test
	public void deletingRemovesTheIssuesFiles() {
		download("morning-1");
		click("morning-1", R.id.AF_issueDeleteContentButton);
		// Waits for deletion to finish; afterwards the whole issue folder is gone and the cell
		// offers Download again.
		await(() -> issue("morning-1").isDeleting() ? null : true);
		assertFalse(issue("morning-1").isReadable());
		assertFalse(new File(KioskConstants.buildIssueFilePath(_main, "morning-1")).exists());
		String cell = texts(cell("morning-1"));
		assertTrue(cell, cell.contains("Download"));
	}

	@Test
	public void buyingAPaidIssueIsRefusedByTheUnpaidStore() {
		click("morning-2", R.id.AF_issueBuyButton);
		String said = answer(DialogInterface.BUTTON_POSITIVE);
		// The store cannot complete the purchase, so an error dialog shows and the issue stays
		// unacquired and not downloading.
		assertTrue(said, said.contains(_main.getString(R.string.afdpreaderengine_dialog_title_error)));
		assertFalse(issue("morning-2").isAcquired());
		assertFalse(issue("morning-2").isDownloadStarted());
	}

	@Test
	public void anUnboundControllerNoLongerHearsTheKit() {
		AtomicInteger oldHeard = new AtomicInteger();
		AtomicInteger heard = new AtomicInteger();
		KioskController old = KioskController.getInstance(_main);
		old.setKioskContentListener(counting(oldHeard));
		// After unbinding, the listener is set on the controller that getInstance now gives;
		// connecting the kit must reach it and not the old one.
		old.unbindResources();
		KioskController.getInstance(_main).setKioskContentListener(counting(heard));
		KioskKitController.getInstance(_main).connect();
		await(() -> heard.get() > 0 ? true : null);
		assertEquals(0, oldHeard.get());
	}

	private static KioskController.KioskContentListener counting(AtomicInteger calls) {
		// A dynamic proxy implements every listener method by counting its calls.
		return (KioskController.KioskContentListener) Proxy.newProxyInstance(KioskController.class.getClassLoader(),
				new Class<?>[] { KioskController.KioskContentListener.class }, (proxy, method, args) -> calls.incrementAndGet());
	}

	@Test
	public void theWebTabLoadsItsPage() {
		_main.onNewIntent(new Intent(_main, KioskMainTabActivity.class).putExtra(KioskMainTabActivity.EXTRA_TAB_ID, KioskMainTabActivity.SECTION_ID_WEB));
		WebViewLayout layout = KioskTests.find(_main.getWindow().getDecorView(), WebViewLayout.class);
		// The private web view field is read by reflection.
		WebView web = ReflectionHelpers.getField(layout, "_webView");
		assertEquals(_main.getString(R.string.afdptek_public_web_tab_url), shadowOf(web).getLastLoadedUrl());
		// The web view stays detached while its page loads.
		assertNull(web.getParent());
		// Calling onPageFinished by hand stands for the page finishing, after which the layout
		// attaches the web view.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(layout, web.getParent());
	}
}
