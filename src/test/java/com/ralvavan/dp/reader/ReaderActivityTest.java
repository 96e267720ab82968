/*
 * Drives ReaderActivity under Robolectric against copies of a sample issue folder. issue() copies
 * the folder into a temporary directory and applies text replacements to its document.xml, so each
 * test can change the layout, the menu or flags without touching the sample. start() builds the
 * activity, then runs the main looper until a ReaderView appears or the activity finishes, and
 * then hooks a page listener that records every page change in _selected. The swipe, menu, tap and
 * doubleTapFirstZone helpers feed in gestures and menu actions. Tests then check article and page
 * indices, popups, started activities and zoom.
 */
package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.ralvavan.dp.reader.engine.DocumentHistoryEntry;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.OnReaderQuitRequest;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.gui.browsebar.TocBarOld;
import com.ralvavan.dp.reader.gui.browsebar.matriceview.MatriceViewActivity;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.StackBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupFullScreenActivity;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.reflow.ReflowActivity;
import com.ralvavan.dp.reader.services.search.DocumentsIndexMangerClient;
import com.ralvavan.dp.reader.widget.HelpPopupView;
import com.ralvavan.dp.reader.widget.SettingsPopupView;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.crypto.MD5;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    /**
     * Resolved against the working directory of the test run.
     */
    private static final Path SAMPLE = new File("stubs/server/data/issues/morning-1").toPath();
    /**
     * The text tests swap out of document.xml to change the menu, most often for ALL_ITEMS.
     */
    private static final String MENU = "<item type=\"1\" label=\"Kiosk\"/>";
    private static final String ALL_ITEMS = "<item type=\"-2\"/><item type=\"-1\"/><item type=\"2\"/><item type=\"3\"/><item type=\"7\"/>"
            + "<item type=\"14\"/><item type=\"99\"/><item type=\"1\"/>";
    /**
     * menu() reads an overflow item's id as an index into this array, so order matters: id 0
     * stands for action -2, id 7 for 1 and id 8 for -10.
     */
    private static final int[] ALL_TYPES = { -2, -1, 2, 3, 7, 14, 99, 1, -10, 20, 8 };

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Each entry is {article index, page index, 1 if the change came from a gesture, else 0}.
     */
    private final List<int[]> _selected = new ArrayList<int[]>();

    @After
    public void tearDown() {
        // The client is reached through getInstance on the application, so it is released after
        // every test and not only in the tests that use it.
        DocumentsIndexMangerClient.getInstance(RuntimeEnvironment.getApplication()).release();
    }

    /**
     * A copy of the sample issue whose document has each text replaced by the one after it.
     */
    private File issue(String... replacements) throws Exception {
        Path folder = _tmp.newFolder().toPath();
        // Files.walk lists each directory before its contents, so createDirectories always runs
        // before files are copied into it; the try block closes the stream.
        try (Stream<Path> files = Files.walk(SAMPLE)) {
            // Casting the method reference to Iterable lets the stream drive a for-each loop.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = folder.resolve(SAMPLE.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Path document = folder.resolve("document.xml");
        String text = new String(Files.readAllBytes(document), StandardCharsets.UTF_8);
        // Arguments are read as (from, to) pairs and applied in order, with every occurrence
        // replaced, so a later pair sees the result of earlier ones. For example, issue(MENU,
        // ALL_ITEMS) swaps the single Kiosk item for the full list. An odd count fails at the last
        // index.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(document, text.getBytes(StandardCharsets.UTF_8));
        return folder.toFile();
    }

    private static Intent intent(File folder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class);
        intent.putExtra(ReaderActivity.EXTRA_DOCUMENT_PATH, folder.getPath());
        intent.putExtra(ReaderActivity.EXTRA_ISSUE_ID, "morning-1");
        return intent;
    }

    private ReaderActivity open(File folder) throws Exception {
        return start(intent(folder), ReaderActivity.class);
    }

    private <A extends ReaderActivity> A start(Intent intent, Class<A> activityClass) throws Exception {
        A activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // The reader view can appear later than setup() returns. So this loop makes up to 500
        // rounds of a 10 ms sleep and a looper idle, about 5 s in all. It stops early once a
        // ReaderView is in the window, or once the activity is finishing.
        for (int i = 0; i < 500 && readerView(activity) == null && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        idle(100);
        ReaderView readerView = readerView(activity);
        // When no reader was created, as with a wrong hash, no listener is added and the activity
        // is returned as it is.
        if (readerView != null) {
            readerView.addPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture,
                        ReaderViewAbs.NavigationDirection direction) {
                    _selected.add(new int[] { articleIndex, pageIndex, isChangedByGesture ? 1 : 0 });
                }
            });
        }
        return activity;
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs whatever falls due in that time,
        // such as delayed bar changes and the menu bar's hide timer.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static ReaderView readerView(Activity activity) {
        return find(activity.getWindow().getDecorView(), ReaderView.class);
    }

    /**
     * Depth-first, children in index order, with the view itself checked first; returns the first
     * match, or null when nothing matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void assertAt(ReaderView readerView, int article, int page) {
        assertEquals(article, readerView.getCurrentArticleIndex());
        assertEquals(page, readerView.getCurrentPageIndex());
    }

    /**
     * A finger moved by (dx, dy) from the middle of the reader, in ten steps.
     */
    private static void swipe(Activity activity, float dx, float dy) {
        View root = activity.getWindow().getDecorView();
        ReaderUiSupport.drag(activity, root.getWidth() / 2f, root.getHeight() / 2f, dx, dy);
    }

    /**
     * Runs a menu bar item, showing the menu bar first.
     */
    private static void menu(ReaderActivity activity, int action) {
        // Items can only be clicked once the bar is ADDED, so the MENU key is pressed to show it;
        // the idles before and after let a running show or hide finish.
        if (activity.getReaderBarManager().getMenuBarDisplayStateType() != DisplayStateType.ADDED) {
            idle(400);
            activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            idle(400);
        }
        MenuBar menuBar = activity.getReaderBarManager().getMenuBar();
        // Bar items are tagged with their action type. An action not found there is looked up in
        // the overflow menu that the bar's last child opens.
        View item = menuBar.findViewWithTag(action);
        if (item != null) {
            item.performClick();
        } else {
            menuBar.getChildAt(menuBar.getChildCount() - 1).performClick();
            PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
            for (int i = 0; i < more.getMenu().size(); i++) {
                // Overflow item ids index ALL_TYPES, so the item whose id maps to the requested
                // action is the one clicked.
                if (ALL_TYPES[more.getMenu().getItem(i).getItemId()] == action) {
                    shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().getItem(i));
                }
            }
        }
        idle(10);
    }

    private static void tap(Activity activity, float x, float y, long time, int action) {
        // Each event goes through the decor view, so the whole window's touch handling sees it.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * A double tap on the first reading zone of the page shown.
     */
    private static LayoutContainer doubleTapFirstZone(Activity activity) {
        LayoutContainer container = readerView(activity).getCurrentLayoutContainer();
        int[] location = new int[2];
        container.getLocationInWindow(location);
        // Aims at the horizontal middle and 20% down the container's content bounds, offset by
        // where the container sits in the window. For example, bounds at (0, 0) sized 800 x 1000
        // in a container at (0, 50) give the point (400, 250).
        float x = (float) (location[0] + container.getBounds().origin.x + 0.5 * container.getBounds().size.width);
        float y = (float) (location[1] + container.getBounds().origin.y + 0.2 * container.getBounds().size.height);
        // Two down/up pairs 50 ms apart, all within 150 ms, form the double tap; the 400 ms idle
        // afterwards lets the resulting zoom run.
        long time = SystemClock.uptimeMillis();
        tap(activity, x, y, time, MotionEvent.ACTION_DOWN);
        tap(activity, x, y, time + 50, MotionEvent.ACTION_UP);
        tap(activity, x, y, time + 100, MotionEvent.ACTION_DOWN);
        tap(activity, x, y, time + 150, MotionEvent.ACTION_UP);
        idle(400);
        return container;
    }

    /**
     * Opens the text from the menu bar's "Text" item and goes back to the page from it.
     *
     * @return the address the text was opened at
     */
    private static String readTextAndGoBack(ReaderActivity activity) {
        activity.getReaderBarManager().getMenuBar().getChildAt(0).performClick();
        // The reflow is started for a result, so its intent is taken from the started-for-result
        // queue and a ReflowActivity is built from it by hand.
        ShadowActivity.IntentForResult text = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ReflowActivity.class.getName(), text.intent.getComponent().getClassName());
        ReflowActivity reflow = Robolectric.buildActivity(ReflowActivity.class, text.intent).setup().get();
        String url = shadowOf(find(reflow.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
        // The first Button in the reflow window closes it with RESULT_OK, and its result intent is
        // handed back to the reader as a real return would be.
        find(reflow.getWindow().getDecorView(), Button.class).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(reflow).getResultCode());
        shadowOf(activity).receiveResult(text.intent, Activity.RESULT_OK, shadowOf(reflow).getResultIntent());
        idle(100);
        return url;
    }

    @Test
    public void swipesTurnArticlesAndPages() throws Exception {
        ReaderActivity activity = open(issue());
        ReaderView readerView = readerView(activity);
        assertAt(readerView, 0, 0);

        // Horizontal swipes change the article and vertical ones change the page within it; a new
        // article opens at page 0.
        swipe(activity, -200, 0);
        assertAt(readerView, 1, 0);
        swipe(activity, 0, -200);
        assertAt(readerView, 1, 1);
        swipe(activity, 0, 200);
        assertAt(readerView, 1, 0);
        swipe(activity, 200, 0);
        assertAt(readerView, 0, 0);
        // A 20-pixel drag is too short to turn anything, so the reader stays put: four turns leave
        // four entries.
        swipe(activity, 20, 0);
        assertAt(readerView, 0, 0);
        assertEquals(4, _selected.size());
        // Entry 1 is the upward swipe to article 1, page 1, flagged as coming from a gesture.
        assertTrue(_selected.get(1)[2] == 1 && _selected.get(1)[0] == 1 && _selected.get(1)[1] == 1);
    }

    @Test
    public void menuBarItemsRunTheirActions() throws Exception {
        ReaderActivity activity = open(issue(MENU, ALL_ITEMS));
        ReaderView readerView = readerView(activity);
        // The test expects -2 to move on to article 1 and -1 to return to article 0; 7, run after
        // another -2, also ends at article 0, page 0.
        menu(activity, -2);
        assertAt(readerView, 1, 0);
        menu(activity, -1);
        assertAt(readerView, 0, 0);
        menu(activity, -2);
        menu(activity, 7);
        assertAt(readerView, 0, 0);

        menu(activity, 2);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof SettingsPopupView && popup.isShowing());
        popup.dismiss();
        menu(activity, 3);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof HelpPopupView && popup.isShowing());
        popup.dismiss();
        // Action 8 is not in ALL_ITEMS, yet its view is found by tag in the bar itself, and the
        // click goes to its bookmark child.
        activity.getReaderBarManager().getMenuBar().findViewWithTag(8).findViewById(R.id.afdpreader_menubar_bookmark).performClick();
        assertTrue("the bookmarks item stays in the phone's bar", activity.getBookmarkController().isPopupShowing());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // Action 99 must neither turn a page nor close the reader, while action 1 must finish it.
        int pages = _selected.size();
        menu(activity, 99);
        assertEquals(pages, _selected.size());
        assertFalse(activity.isFinishing());
        menu(activity, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void browseBarAndStackBarGoToTheChosenPage() throws Exception {
        // The third pair adds stackBar="true" to whichever element ends in height="512">.
        ReaderActivity activity = open(issue(MENU, ALL_ITEMS, "height=\"512\">", "height=\"512\" stackBar=\"true\">"));
        ReaderView readerView = readerView(activity);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(400);
        SpreadBar browseBar = find(activity.getWindow().getDecorView(), SpreadBar.class);
        ((ViewGroup) ((ViewGroup) browseBar.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        assertAt(readerView, 1, 0);

        menu(activity, 14);
        StackBar stackBar = find(activity.getWindow().getDecorView(), StackBar.class);
        assertFalse(stackBar.isCollapsed());
        // The second article's view in the stack bar. Choosing its child 1, that article's second
        // page, also collapses the bar.
        ViewGroup secondArticle = (ViewGroup) ((ViewGroup) ((ViewGroup) stackBar.getChildAt(0)).getChildAt(1)).getChildAt(0);
        secondArticle.getChildAt(1).performClick();
        assertAt(readerView, 1, 1);
        assertTrue(stackBar.isCollapsed());
    }

    @Test
    public void tableOfContentsGoesToItsEntry() throws Exception {
        ReaderActivity activity = open(issue());
        // Starts away from the first page so the entry click can be seen bringing the reader back
        // to article 0, page 0.
        readerView(activity).goToPageInArticle(1, 1);
        menu(activity, 20);
        TocBarOld toc = find(activity.getWindow().getDecorView(), TocBarOld.class);
        assertTrue(toc.isShown());
        find(toc, ListView.class).performItemClick(null, 0, 0);
        assertAt(readerView(activity), 0, 0);
    }

    @Test
    public void pageGridReturnsTheChosenPage() throws Exception {
        ReaderActivity activity = open(issue());
        ReaderView readerView = readerView(activity);
        readerView.goToPageInArticle(1, 1);
        menu(activity, -10);
        ShadowActivity.IntentForResult grid = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MatriceViewActivity.class.getName(), grid.intent.getComponent().getClassName());
        // The request carries ArticleID as a string, while the result comes back as an int under
        // the same key.
        assertEquals("3", grid.intent.getStringExtra("ArticleID"));
        shadowOf(activity).receiveResult(grid.intent, Activity.RESULT_OK, new Intent().putExtra("ArticleID", 1));
        assertAt(readerView, 0, 1);
    }

    @Test
    public void allPagesOpensThePageGridOfALayoutWithoutSpreadBar() throws Exception {
        // Replacing the spreadbar element with nothing gives a layout without a spread bar.
        ReaderActivity activity = open(issue("<spreadbar height=\"90\" position=\"0\"/>", ""));
        menu(activity, -10);
        MatriceViewActivity grid = ReaderUiSupport.next(activity, MatriceViewActivity.class);
        assertEquals(4, find(grid.getWindow().getDecorView(), GridView.class).getCount());
    }

    @Test
    public void theMenuBarOfALayoutWithoutSpreadBarHidesItselfAfterItsDelay() throws Exception {
        ReaderActivity activity = open(issue("<spreadbar height=\"90\" position=\"0\"/>", ""));
        idle(400);
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle(400);
        assertEquals(DisplayStateType.ADDED, activity.getReaderBarManager().getMenuBarDisplayStateType());
        // With no input for 3500 ms, the menu bar must have left the ADDED state on its own.
        idle(3500);
        assertNotEquals(DisplayStateType.ADDED, activity.getReaderBarManager().getMenuBarDisplayStateType());
    }

    @Test
    public void theMenuGalleryShowsTheDocumentsFirstImage() throws Exception {
        // Adds a type 19 Gallery item after the single Kiosk item.
        ReaderActivity activity = open(issue(MENU, MENU + "<item type=\"19\" label=\"Gallery\"/>"));
        menu(activity, 19);
        LEPopupFullScreenActivity gallery = ReaderUiSupport.next(activity, LEPopupFullScreenActivity.class);
        LEImage image = find(gallery.getWindow().getDecorView(), LEImage.class);
        assertTrue(image.getLayoutElementDescription().getImagePath().endsWith("images/sun.png"));
    }

    @Test
    public void guidedNavigationStepsThroughTheReadingMotions() throws Exception {
        // Turns guided navigation on and changes readingMode 0 to 1 in document.xml.
        ReaderActivity activity = open(issue("<document type=\"Mag\"", "<document type=\"Mag\" guidedNavigation=\"true\"",
                "readingMode=\"0\"", "readingMode=\"1\""));
        ReaderView readerView = readerView(activity);
        LayoutContainer container = doubleTapFirstZone(activity);
        // The double tap starts the navigator on the first zone and zooms the page in.
        assertTrue(readerView.getReadingMotionNavigator().isRunning());
        assertEquals("711", readerView.getReadingMotionNavigator().getDetectedReadingMotion().getType());
        assertTrue(container.getScale() > 1);

        // Child 3 of the navigation bar is the next button. The first press moves to the next
        // motion, and the press after the last motion turns to the next page and stops the
        // navigator.
        Button next = (Button) find(activity.getWindow().getDecorView(), RMNavigationBar.class).getChildAt(3);
        next.performClick();
        assertEquals("730", readerView.getReadingMotionNavigator().getDetectedReadingMotion().getType());
        next.performClick();
        assertAt(readerView, 0, 1);
        assertFalse(readerView.getReadingMotionNavigator().isRunning());
    }

    @Test
    public void guidedNavigationComesBackAfterAPauseAndZoomsOutOnTheNextPage() throws Exception {
        // Adds the detector flag and gives the page with thumbs/p2.png a motion of its own.
        ReaderActivity activity = open(issue("<document type=\"Mag\"", "<document type=\"Mag\" guidedNavigation=\"true\" rmDetector=\"true\"",
                "readingMode=\"0\"", "readingMode=\"1\"", "thumbs/p2.png\">", "thumbs/p2.png\"><motion type=\"711\" x=\"0.3\" y=\"0.1\" w=\"0.4\" h=\"0.2\"/>"));
        ReaderBarManager bars = activity.getReaderBarManager();
        doubleTapFirstZone(activity);
        // A small drag during guided navigation stops it; the detector bar's button then starts it
        // again.
        swipe(activity, 0, 30);
        idle(1000);
        assertFalse(readerView(activity).getReadingMotionNavigator().isRunning());
        find(bars.getRMDetectorBar(), Button.class).performClick();
        idle(1000);
        assertTrue(readerView(activity).getReadingMotionNavigator().isRunning());
        assertEquals(DisplayStateType.ADDED, bars.getRMNavigationBar().getDisplayStateType());

        // Two presses leave the zone for the next page, where the page's own motion keeps it
        // zoomed in and the bar's child 1 enabled.
        bars.getRMNavigationBar().getChildAt(3).performClick();
        bars.getRMNavigationBar().getChildAt(3).performClick();
        idle(100);
        assertAt(readerView(activity), 0, 1);
        assertTrue(readerView(activity).getCurrentLayoutContainer().getScale() > 1);
        assertTrue(bars.getRMNavigationBar().getChildAt(1).isEnabled());
    }

    @Test
    public void reflowShowsTheArticleTextAndLeadsBackToItsScene() throws Exception {
        ReaderActivity activity = open(issue());
        ReaderView readerView = readerView(activity);
        readerView.goToPageInArticle(1, 1);
        // From article 1, page 1 the text opens at the city anchor, and returning lands on article
        // 0, page 0, zoomed in.
        assertTrue(readTextAndGoBack(activity).endsWith("text/city.html#city"));
        assertAt(readerView, 0, 0);
        assertTrue(readerView.getCurrentLayoutContainer().getScale() > 1);
    }

    @Test
    public void theTextOfThePageShownOpensAtItsTargetAfterAPageChange() throws Exception {
        // Puts a Week text with a week target before the front-page article, and marks the page
        // with thumbs/p3.png as the week scene.
        ReaderActivity activity = open(issue("<article title=\"Front page\">", "<text title=\"Week\" file=\"text/city.html\"><target id=\"week\" scene=\"week\"/></text>"
                + "<article title=\"Front page\">", "thumbs/p3.png\">", "thumbs/p3.png\" scene=\"week\">"));
        ReaderView readerView = readerView(activity);
        swipe(activity, -200, 0);
        assertTrue(readTextAndGoBack(activity).endsWith("text/city.html#week"));
        assertAt(readerView, 1, 0);
        readerView.goToPageInArticle(1, 1);
        assertTrue(readTextAndGoBack(activity).endsWith("text/city.html#city"));
        assertAt(readerView, 0, 0);
    }

    @Test
    public void backFromANestedDocumentReopensTheFirst() throws Exception {
        File first = issue();
        Intent nested = intent(issue());
        // The history entry marks this reader as nested; pressing back starts a new reader on the
        // first document's path.
        nested.putExtra(ReaderActivity.EXTRA_OPTION_HISTORY_ENTRY, new DocumentHistoryEntry(first.getPath(), "morning-1", new HashMap<>()));
        ReaderActivity activity = start(nested, ReaderActivity.class);
        assertFalse(activity.isRootDocument());
        activity.onBackPressed();

        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals(first.getPath(), reopened.getStringExtra(ReaderActivity.EXTRA_DOCUMENT_PATH));
        // Started under the ReaderPrivateActivity class; it is the root because its intent carries
        // no history entry.
        ReaderPrivateActivity previous = start(reopened, ReaderPrivateActivity.class);
        assertTrue(previous.isRootDocument());
        assertAt(readerView(previous), 0, 0);
    }

    @Test
    public void backFromASecondNestedDocumentReopensOnlyTheOneBefore() throws Exception {
        File first = issue();
        File second = issue();
        Intent nested = intent(second).putExtra(ReaderActivity.EXTRA_OPTION_HISTORY_ENTRY, new DocumentHistoryEntry(first.getPath(), "morning-1", new HashMap<>()));
        start(nested, ReaderActivity.class);
        nested = intent(issue()).putExtra(ReaderActivity.EXTRA_OPTION_HISTORY_ENTRY, new DocumentHistoryEntry(second.getPath(), "morning-1", new HashMap<>()));
        ReaderActivity activity = start(nested, ReaderActivity.class);
        activity.onBackPressed();
        // On a device the back press then finishes the activity once more.
        activity.finish();

        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals(second.getPath(), reopened.getStringExtra(ReaderActivity.EXTRA_DOCUMENT_PATH));
        // Only the reader just before is started again, not the first document.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ReaderPrivateActivity previous = start(reopened, ReaderPrivateActivity.class);
        assertFalse(previous.isRootDocument());
        // The reopened second document still holds its own history entry, and pressing back there
        // makes it the root.
        previous.onBackPressed();
        assertTrue(previous.isRootDocument());
    }

    @Test
    public void theStackBarActionLeavesAGlasspaneReaderOpen() throws Exception {
        // A glasspane reader given the glasspane MenuBar; action 14 with null arguments must leave
        // it open.
        Intent intent = intent(issue("<layout ", "<layout stackBar=\"true\" ")).putExtra(ReaderActivity.EXTRA_OPTION_GLASSPANE_BARS,
                new String[] { com.ralvavan.dp.reader.glasspane.MenuBar.class.getName() });
        ReaderActivity activity = start(intent, ReaderActivity.class);
        activity.onMenuAction(null, 14, null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aClosedReaderNoLongerAnswersAQuitRequest() throws Exception {
        // This reader is finished and destroyed before the second one opens, so it must ignore the
        // quit request, and its _readyToBeDestroyed flag stays false.
        ActivityController<ReaderActivity> closed = Robolectric.buildActivity(ReaderActivity.class, intent(issue())).setup();
        closed.get().finish();
        closed.destroy();
        ReaderActivity activity = open(issue());
        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnReaderQuitRequest>(OnReaderQuitRequest.class) {
            @Override
            public void dispatch(OnReaderQuitRequest listener) {
                listener.onQuitAllReadersRequest();
            }
        });
        assertTrue(activity.isFinishing());
        assertFalse((Boolean) ReflectionHelpers.getField(closed.get(), "_readyToBeDestroyed"));
    }

    @Test
    public void aWrongHashKeepsTheIssueClosed() throws Exception {
        File folder = issue();
        // With a wrong hash no reader view is created and an alert dialog is shown.
        Intent intent = intent(folder).putExtra(ReaderActivity.EXTRA_ANDROID_HASH, "0123");
        ReaderActivity activity = start(intent, ReaderActivity.class);
        assertNull(readerView(activity));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        // The accepted hash is the MD5 of a fixed prefix, then the issue id, then the MD5 of
        // document.xml's text; the same intent carrying it opens the reader.
        String documentHash = MD5.getHashString(new String(Files.readAllBytes(folder.toPath().resolve("document.xml")), StandardCharsets.UTF_8));
        intent.putExtra(ReaderActivity.EXTRA_ANDROID_HASH, MD5.getHashString("com.postkolik.vdp" + "morning-1" + documentHash));
        assertNotNull(readerView(start(intent, ReaderActivity.class)));
    }

    @Test
    public void aLongPressWithTheClippingGestureOpensTheClippingTool() throws Exception {
        // The clipping gesture is switched off in the finally block because enableClippingGesture
        // is called on the class itself, so the setting would reach later tests.
        ReaderActivity activity = start(intent(issue()).putExtra(ReaderActivity.EXTRA_OPTION_CLIPPING_ACTIVITY, ClippingToolActivity.class.getName()),
                ReaderActivity.class);
        try {
            View root = activity.getWindow().getDecorView();
            long time = SystemClock.uptimeMillis();
            tap(activity, root.getWidth() / 2f, root.getHeight() / 2f, time, MotionEvent.ACTION_DOWN);
            // Holding the touch for a second before lifting makes it a long press.
            idle(1000);
            tap(activity, root.getWidth() / 2f, root.getHeight() / 2f, time + 1000, MotionEvent.ACTION_UP);
            assertEquals(ClippingToolActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            EventWellLayout.enableClippingGesture(false);
        }
    }

    private static String preview(AVEDocument document, int article, int page) {
        // Reads the page's first background element as a PDF description; its preview path is null
        // when no preview was made.
        return ((LEBackgroundPDFDescription) document.getPage(RuntimeEnvironment.getApplication(), article, page).getBackgroundElements().get(0))
                .getPDFPreviewPath();
    }

    @Test
    public void aPageBeyondTheLastOfItsPdfGetsNoPreviewAndTheNextPagesGetTheirs() throws Exception {
        // Inserts a page-5 PDF before the briefs sublayout and a page-0 PDF before the sky image.
        AVEDocument document = readerView(open(issue("<sublayout id=\"briefs\"", "<pdf file=\"issue.pdf\" page=\"5\"/><sublayout id=\"briefs\"",
                "<image id=\"sky\"", "<pdf file=\"issue.pdf\" page=\"0\"/><image id=\"sky\""))).getAVEDocument();
        // Previews are made in the background, so the test waits for article 1's preview before
        // checking the first article's pages.
        ReaderUiSupport.waitFor(() -> preview(document, 1, 0) != null);
        assertNotNull(preview(document, 0, 0));
        assertNull(preview(document, 0, 1));
    }

    @Test
    public void aPageOfOnlyItsPdfIsLaidOutAtItsFrameWithItsTilesAtZoomOne() throws Exception {
        // Wraps the logo image in an XML comment so the page holds only its PDF.
        LayoutContainer container = readerView(open(issue("<image id=\"logo\"", "<!--", "h=\"0.25\"/>", "-->"))).getCurrentLayoutContainer();
        assertEquals(1, container.getLayoutElements().size());
        LEBackgroundPDF pdf = (LEBackgroundPDF) container.getLayoutElements().get(0);
        // Waits until the tile grid exists and its first tile has loaded before measuring.
        ReaderUiSupport.waitFor(() -> pdf.getGrid() != null && pdf.getGrid().iterator().next().isLoaded());
        assertEquals(1, container.getScale(), 0.001);
        assertEquals(Math.round(container.getBounds().size.width), pdf.getWidth());
        assertEquals(Math.round(container.getBounds().size.height), pdf.getHeight());
    }

    @Test
    public void zoomAndPanStayWithinThePage() throws Exception {
        LayoutContainer container = readerView(open(issue())).getCurrentLayoutContainer();
        double width = container.getBounds().size.width;
        // setScale clamps, so 10 becomes MAX_SCALE and the bounds widen by that factor. Panning
        // far stops at an edge: origin 0 on the left, container width minus bounds width on the
        // right. pan returns true when it moved the page, and a scale of 0.2 is clamped up to 1.
        container.setScale(10);
        assertEquals(LayoutContainer.MAX_SCALE, container.getScale(), 0.001);
        assertEquals(width * LayoutContainer.MAX_SCALE, container.getBounds().size.width, 0.5);
        assertTrue(container.pan(100000, 0));
        assertEquals(0, container.getBounds().origin.x, 0.5);
        container.pan(-100000, 0);
        assertEquals(container.getWidth() - container.getBounds().size.width, container.getBounds().origin.x, 0.5);
        container.setScale(0.2);
        assertEquals(1, container.getScale(), 0.001);
    }
}
