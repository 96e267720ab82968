/*
 * Exercises the issue actions of IssuesController through AllIssuesController against
 * ReplacementBackend, with a single Screen object acting as controller listener, reader launcher
 * and dialog host. setUp marks external storage as mounted, clears KioskConstants.PATH_DIR and
 * resets TouchLocker. It then initialises and resumes the controller and waits until issue
 * morning-1 is known and the backend has stayed quiet for 500 ms. Tests call the action listener
 * that Screen captured, then poll with await on issue flags, recorded events or the reader output.
 * Files are checked at KioskConstants.buildIssueFilePath paths, and versions through
 * SettingsManager's stored issue hashes.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import static com.ralvavan.dp.connection.ConnectionHelperTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.kiosk.ReaderActionListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.dal.AllIssuesController;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.store.inapp.InAppPurchaseTest;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.observer.AFIObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import backend.ReplacementBackend;

/**
 * The issue actions of a kiosk screen, through IssuesController, against the replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuesControllerTest {

    /** The app's controller of every issue, under the name other tests use. */
    public static class AllIssues extends AllIssuesController {
        /**
         * Only forwards the context; the class adds no behaviour to AllIssuesController.
         */
        public AllIssues(Context context) {
            super(context);
        }
    }

    /** The kiosk screen: the controller's listener, reader and dialogs. */
    public static class Screen implements IssuesControllerListener, ReaderActionListener, KioskDialogListener {
        /**
         * Set by addIssuesActionListener during initialize. removeIssuesActionListener clears it
         * to null whichever listener it is given.
         */
        public IssuesActionListener actions;
        /**
         * Holds strings such as "issues <count>", "error <type>" and "dialog <title>". It is a
         * copy-on-write list so the test can scan it while callbacks append.
         */
        public final List<String> heard = new CopyOnWriteArrayList<String>();
        public DialogUtils.SimpleQuestionListener question;
        /**
         * Holds the opened folder's name and whether document.xml exists in it, for example
         * "morning-1 true". Tests await it, or read null to confirm the reader was not opened.
         */
        public final AtomicReference<String> reader = new AtomicReference<String>();

        public void addIssuesActionListener(IssuesActionListener listener) {
            actions = listener;
        }

        public void removeIssuesActionListener(IssuesActionListener listener) {
            actions = null;
        }

        public void onIssuesUpdated(List<IssueKiosk> issues) {
            heard.add("issues " + issues.size());
        }

        public void onIssuesErrorOccurred(ConnectionError error) {
            heard.add("error " + error.getType());
        }

        public void onStartReader(IssuesController controller, IssueKiosk issue, boolean isPreview) {
            // the reader opens the issue's folder
            File folder = new File(KioskConstants.buildIssueFilePath(issue.getId() + (isPreview ? "-preview" : "")));
            reader.set(folder.getName() + " " + new File(folder, "document.xml").exists());
        }

        public void showInfoDialog(int icon, String title, String content, DialogUtils.SimpleQuestionListener listener) {
            heard.add("dialog " + title);
            question = listener;
        }
    }

    private Activity _activity;
    private KioskKitController _kk;
    private AllIssuesController _controller;
    private final Screen _screen = new Screen();
    private View _view;

    @Before
    public void setUp() throws Exception {
        // Makes Environment report external storage as mounted for the file work and file checks
        // that follow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // PATH_DIR is static, so a value left by an earlier test is cleared before this controller
        // builds any path.
        KioskConstants.PATH_DIR = null;
        TouchLocker.getInstance().resetLockCount();
        _kk = InAppPurchaseTest.newController();
        _activity = Robolectric.setupActivity(Activity.class);
        _view = new View(_activity);
        _controller = new AllIssuesController(_activity);
        _controller.initialize(_screen, _screen, _screen);
        _controller.onResume();
        // Both conditions must hold at once: morning-1 is in the controller's list, and
        // quietFor(500) holds on the backend state. This way the traffic from setUp has settled
        // before a test acts.
        await(() -> _controller.getIssueForID("morning-1") != null && ReplacementBackend.shared().state().quietFor(500) ? true : null);
    }

    @After
    public void tearDown() {
        // Pairs with the onResume call in setUp.
        _controller.onPause();
    }

    private IssueKiosk issue(String id) {
        // Looked up anew on each call, so it returns whatever object the controller currently
        // holds for that id.
        return _controller.getIssueForID(id);
    }

    /** Records the issue's download state at each update its observers get. */
    private List<String> observe(final IssueKiosk issue) {
        final List<String> states = new CopyOnWriteArrayList<String>();
        issue.addObserver(new AFIObserver<Object>() {
            public void updateModel(Object model) {
                // The downloaded state is checked before started, so an update after completion
                // records "downloaded" even if the started flag is still set.
                states.add(issue.isDownloaded() ? "downloaded" : issue.isDownloadStarted() ? "started" : "idle");
            }
        });
        return states;
    }

    private void download(String id) {
        _screen.actions.onDownloadActionHappened(_view, issue(id));
        // Polls the controller's current object for the id rather than the one passed to the
        // action.
        await(() -> issue(id).isDownloaded() ? true : null);
    }

    @Test
    public void downloadsAnIssueShowingItsProgressThenDownloaded() {
        IssueKiosk issue = issue("morning-1");
        List<String> states = observe(issue);
        download("morning-1");

        // Only the first and last recorded updates are checked; any progress updates in between
        // are not.
        assertEquals("started", states.get(0));
        assertEquals("downloaded", states.get(states.size() - 1));
        // Full progress is 100.
        assertEquals(100, issue.getGlobalDownloadProgress());
        assertTrue(issue.isReadable());
        assertTrue(new File(KioskConstants.buildIssueFilePath(_activity, "morning-1"), "document.xml").exists());
        assertFalse(TouchLocker.getInstance().isLocked());
        // a new controller binds the issue as downloaded from what is on disk
        List<IssueKiosk> bound = new ArrayList<IssueKiosk>();
        // A fresh IssueKiosk built from the stored issue carries no download state of its own
        // until bindIssues sets it.
        bound.add(new IssueKiosk(_kk.getIssue("morning-1")));
        _controller.bindIssues(bound);
        assertTrue(bound.get(0).isDownloaded());
    }

    @Test
    public void aPaidIssueNotBoughtIsRefusedAndRolledBack() {
        IssueKiosk issue = issue("morning-2");
        _screen.actions.onDownloadActionHappened(_view, issue);
        // morning-2 is the issue that requires a purchase. The refusal arrives as an
        // ActionFailedError event, after which the download flag is back to false.
        await(() -> _screen.heard.contains("error " + ConnectionError.ConnectionErrorType.ActionFailedError) ? true : null);
        assertFalse(issue.isDownloadStarted());
        assertFalse(TouchLocker.getInstance().isLocked());
    }

    @Test
    public void withoutNetworkADownloadOnlyTellsThereIsNoConnection() {
        // With no active network the controller shows the no-connection dialog. The check runs
        // immediately, without await, so the dialog must be shown synchronously and no download
        // may start.
        shadowOf((ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        _screen.actions.onDownloadActionHappened(_view, issue("morning-1"));
        assertTrue(_screen.heard.contains("dialog " + _activity.getString(R.string.no_connection)));
        assertFalse(issue("morning-1").isDownloadStarted());
    }

    @Test
    public void cancelsARunningDownload() {
        IssueKiosk issue = issue("morning-1");
        // holdPackages keeps the package transfer from finishing, so the cancel arrives while the
        // download is running. releasePackages lets the transfer continue once cancelling is
        // flagged.
        ReplacementBackend.shared().state().holdPackages();
        _screen.actions.onDownloadActionHappened(_view, issue);
        await(() -> issue.isDownloadStarted() ? true : null);
        _screen.actions.onCancelDownloadActionHappened(_view, issue);
        // The cancel call sets the cancelling flag synchronously, before any background work
        // completes.
        assertTrue(issue.isDownloadCancelling());
        ReplacementBackend.shared().state().releasePackages();

        await(() -> issue.isDownloadCancelling() ? null : true);
        assertFalse(issue.isDownloadStarted());
        assertFalse(issue.isDownloaded());
        // No stored hash shows that the cancelled download recorded no version of the issue.
        assertNull(SettingsManager.getIssueHash(_activity, "morning-1"));
        assertFalse(TouchLocker.getInstance().isLocked());
    }

    @Test
    public void deletesADownloadedIssue() {
        download("morning-1");
        IssueKiosk issue = issue("morning-1");
        _screen.actions.onDeleteActionHappened(_view, issue);
        // The delete call sets the deleting flag synchronously. The test then waits for it to
        // clear before checking that the issue's folder is gone.
        assertTrue(issue.isDeleting());

        await(() -> issue.isDeleting() ? null : true);
        assertFalse(issue.isDownloaded());
        assertFalse(issue.isReadable());
        assertFalse(new File(KioskConstants.buildIssueFilePath(_activity, "morning-1")).exists());
        assertFalse(TouchLocker.getInstance().isLocked());
    }

    @Test
    public void readsADownloadedIssueInTheReaderAndMarksItRead() {
        download("morning-1");
        _screen.actions.onReadActionHappened(_view, issue("morning-1"));
        // "morning-1 true" means the reader got the issue's folder and document.xml was inside it.
        // Reading marks the stored issue as read.
        assertEquals("morning-1 true", await(_screen.reader));
        assertTrue(_kk.getIssue("morning-1").isRead());
    }

    @Test
    public void aNewVersionOnTheServerIsOfferedBeforeReading() {
        download("morning-1");
        String hash = SettingsManager.getIssueHash(_activity, "morning-1");
        // Replacing the stored hash with a different value makes the local copy look out of date.
        // Reading then shows an information dialog instead of opening the reader.
        SettingsManager.addIssueHash(_activity, "morning-1", "an older version");
        _screen.actions.onReadActionHappened(_view, issue("morning-1"));
        String title = "dialog " + _activity.getString(R.string.afdpkw_dialog_title_information);
        await(() -> _screen.heard.contains(title) ? true : null);
        assertNull(_screen.reader.get());

        // Accepting the offer downloads the issue again. The stored hash returns to the value
        // saved before it was overwritten, and the issue ends up downloaded.
        _screen.question.dialogResponse(true, null);
        await(() -> hash.equals(SettingsManager.getIssueHash(_activity, "morning-1")) ? true : null);
        await(() -> issue("morning-1").isDownloaded() ? true : null);
    }

    @Test
    public void downloadsAndReadsThePreviewOfAnIssue() {
        Issue stored = _kk.getIssue("morning-2");
        // Gives morning-2 metadata with an "alternate" entry named Preview whose zaveUrl points at
        // morning-1's package on ReplacementBackend. Saving the issue and calling
        // onIssueListUpdated makes the controller pick this up, which the await confirms through
        // the metadata.
        stored.setMetaData("{\"alternate\":[{\"name\":\"Preview\",\"zaveUrl\":\"" + ReplacementBackend.shared().baseUrl() + "packages/morning-1.zip\"}]}");
        _kk.saveIssue(stored, false);
        _controller.onIssueListUpdated(_kk);
        await(() -> issue("morning-2").getMetaData().contains("alternate") ? true : null);

        IssueKiosk issue = issue("morning-2");
        _screen.actions.onDownloadPreviewActionHappened(_view, issue);
        await(() -> issue.isPreviewDownloaded() ? true : null);
        assertEquals(100, issue.getPreviewDownloadProgress());
        // Downloading the preview leaves the full issue not downloaded.
        assertFalse(issue.isDownloaded());

        _screen.actions.onReadPreviewActionHappened(_view, issue);
        // Read without await, so opening a preview reaches the reader synchronously. It uses the
        // -preview folder and leaves the stored issue unread.
        assertEquals("morning-2-preview true", _screen.reader.get());
        assertFalse(_kk.getIssue("morning-2").isRead());
    }
}
