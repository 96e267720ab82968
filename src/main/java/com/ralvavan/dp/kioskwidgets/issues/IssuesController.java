/*
 * Keeps an in-memory list of issue wrappers in step with the stored issues and with download
 * state, and turns user actions from the issue layouts (read, preview, download, cancel, delete,
 * buy) into kiosk-kit requests and downloads. Subclasses supply the raw issue list, the refresh
 * step and the task info for each download. The list is rebuilt on a background task and swapped
 * in when the task finishes, then sent to the layout listeners. Download-manager callbacks update
 * per-issue flags and progress and notify both the issue's observers and the layout listeners. The
 * activity is expected to call initialize first, then onResume and onPause in pairs; onResume
 * attaches receivers and listeners and onPause detaches them. A global touch lock is taken around
 * long actions and released in their completion and error branches.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.kiosk.ReaderActionListener;
import com.ralvavan.dp.kioskwidgets.memory.MemoryController;
import com.ralvavan.dp.kioskwidgets.memory.MemoryUpdateListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.restore.RestoreManager;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZavePart;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class IssuesController extends KioskController implements KioskKitControllerListener, IssuesActionListener, ZaveDownloadManager.ZaveDownloadListener, MemoryUpdateListener
{

    /**
     * Static, so it is shared by every controller. A login failure with NoConnectionError sets it,
     * and a connectivity broadcast that reports a connection clears it.
     */
    protected static boolean IKNOW_IM_OFFLINE = false;
    /**
     * The background deletion threads post their follow-up state changes and listener calls
     * through this handler.
     */
    protected static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Appended to an issue id to form the separate download id of that issue's preview, for
     * example "42" becomes "42-preview". Callbacks that cannot find an id in the list split on
     * this suffix to recover the base issue.
     */
    protected static String SUFFIX_PREVIEW_ID = "-preview";

    protected boolean _isInitialized = false;
    /**
     * initialize sets this so that the first onResume after it skips the rebind. onResume clears
     * it afterwards, so every later resume rebinds and refreshes.
     */
    protected boolean _isIssuesUpdated = false;

    /**
     * Always the same list object. Reloads clear and refill it, so listeners that hold the
     * reference see the new contents. getIssueForID searches it linearly.
     */
    protected List<IssueKiosk> _issuesList = new ArrayList<IssueKiosk>();
    /**
     * Copy-on-write, so a listener can be added or removed while performIssuesUpdated is
     * iterating.
     */
    protected CopyOnWriteArrayList<IssuesControllerListener> _issuesLayoutlistener = new CopyOnWriteArrayList<IssuesControllerListener>();
    protected ReaderActionListener _readerActionListener = null;

    /**
     * Field initializers run after the super(context) call returns, so this reads the context
     * field as the parent constructor left it.
     */
    protected SettingsManager _settings = SettingsManager.getInstance(_context);
    /**
     * Id of the issue being bought. onBuyActionHappened sets it, and onPurchaseSuccess and onError
     * clear it. onError uses it to clear that issue's buying flag.
     */
    protected String _currentIssue;

    protected BroadcastReceiver _connectivityReceiver;
    /**
     * Each flag records whether its receiver is currently registered, so registration and
     * unregistration are not repeated on consecutive resumes or pauses.
     */
    protected boolean _registerConnectivity;
    protected BroadcastReceiver _sdCardReceiver;
    protected boolean _registerSDCard;
    /**
     * Minimum gap in milliseconds between listener refreshes triggered by progress callbacks. The
     * static timer below holds the wall-clock time of the last refresh and is shared by all
     * instances.
     */
    private static long REFRESH_MIN_DELAY = 2000;
    private static long refreshFrequenceTimer = 0;

    public IssuesController(Context context)
    {
        super(context);
    }

    /**
     * The listeners are attached before the reload so that its completion callback reaches the
     * layouts. The reload is asynchronous, so updateIssues runs before the rebuilt list is in
     * place. The receiver state is reset to unregistered without unregistering anything.
     */
    public void initialize(IssuesControllerListener issuesControllerListener, ReaderActionListener readerActionListener, KioskDialogListener dialogListener)
    {
        _isInitialized = false;

        setIssuesControllerListener(issuesControllerListener);
        setReaderActionListener(readerActionListener);
        setKioskDialogListener(dialogListener);
        updateIssuesKioskFromDB();
        updateIssues();
        // Tells the next onResume that the list was just loaded, so it skips the rebind.
        _isIssuesUpdated = true;

        _registerSDCard = false;
        _registerConnectivity = false;
        _connectivityReceiver = null;
        _sdCardReceiver = null;

    }

    /**
     * Detaches the layout listener in both directions. It also drops the reader listener, so
     * performStartReader does nothing until a new one is set.
     */
    public void removeListeners(IssuesControllerListener issuesControllerListener)
    {

        // Called even when the listener is not in the list, so the reverse link is always removed.
        issuesControllerListener.removeIssuesActionListener(this);
        if (_issuesLayoutlistener.contains(issuesControllerListener))
        {
            _issuesLayoutlistener.remove(issuesControllerListener);
        }
        setReaderActionListener(null);
    }

    /**
     * called by activity when it start.
     */
    public void onStart()
    {

    }

    /**
     * called by activity when it stop.
     */
    public void onStop()
    {

    }

    /**
     * called by activity when it resume.
     */
    public void onResume()
    {
        // Registration is guarded by the flags, so repeated resumes do not register a receiver
        // twice.
        registerBroadcastReceivers();

        _kkController.addKioskKitControllerListener(this);
        MemoryController.getInstance(_context).addMemoryUpdateListener(this);

        // On every resume except the first after initialize, the existing wrappers are rebound
        // against the download manager, because downloads may have finished or been removed while
        // paused. Listeners are then refreshed and the subclass is asked to update.
        if (!_isIssuesUpdated)
        {
            bindIssues(_issuesList);
            performIssuesUpdated();
            updateIssues();
        }

        _isIssuesUpdated = false;

        // Clears buying flags left in storage, for example from a purchase whose callback never
        // arrived.
        resetBuyingStates();

        // Registers as download listener; removeListeners in onPause takes this back off.
        bindResources();

    }

    /**
     * called by activity when it pause.
     */
    public void onPause()
    {
        // Detaches this controller from the download manager, the kiosk kit and the memory
        // controller, so no callbacks arrive while paused. Layout listeners stay attached.
        removeListeners();
        _settings.save(_context);

        unregisterBroadcastReceivers();
    }

    /**
     * addIssuesActionListener is called on every call, while the local list ignores duplicates.
     */
    public void setIssuesControllerListener(IssuesControllerListener listener)
    {
        listener.addIssuesActionListener(this);

        if (!_issuesLayoutlistener.contains(listener))
            _issuesLayoutlistener.add(listener);
    }

    public void setReaderActionListener(ReaderActionListener listener)
    {
        _readerActionListener = listener;
    }

    /**
     * Counterpart of the registrations in onResume and bindResources. Layout listeners are removed
     * separately, through removeListeners(IssuesControllerListener).
     */
    public void removeListeners()
    {
        ZaveDownloadManager.getInstance(_context).removeListener(this);
        _kkController.removeKioskKitControllerListener(this);
        MemoryController.getInstance(_context).removeMemoryUpdateListener(this);
    }

    /**
     * Only the context is cleared. Any later call that reads _context, such as dialogs, receivers
     * or download lookups, must not run after this.
     */
    public void unbindResources()
    {

        _context = null;
    }

    public void onLoginCompleted(KioskKitController controller)
    {

    }

    /**
     * Listeners receive a list refresh first and then the error. The offline flag is set only
     * here, on the first NoConnectionError.
     */
    public void onLoginFailed(KioskKitController controller, ConnectionError error)
    {

        performIssuesUpdated();
        if (error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError && !IKNOW_IM_OFFLINE)
        {
            IKNOW_IM_OFFLINE = true;
        }
        else if (IKNOW_IM_OFFLINE)
        {
            // nothing right now.
        }

        performIssuesErrorOccurred(error);
    }

    /**
     * The stored list changed, so the wrappers are rebuilt asynchronously and listeners are
     * notified when the rebuild is done.
     */
    public void onIssueListUpdated(KioskKitController controller)
    {
        updateIssuesKioskFromDB();
    }

    public void onIssueContentUpdated(KioskKitController controller, Issue issue)
    {

    }

    /**
     * Ends a purchase in progress. It unlocks touch, clears the buying flag on the issue recorded
     * in _currentIssue, saves it and notifies. A null error means only this state reset happens.
     */
    public void onError(KioskKitController controller, ConnectionError error)
    {
        TouchLocker.getInstance().unlock();
        if (_currentIssue != null)
        {
            IssueKiosk issue = getIssueForID(_currentIssue);
            issue.setBuying(false);
            _kkController.saveIssue(issue);
            performIssueUpdated(issue);
            performIssuesUpdated();
        }

        if (error != null)
            performIssuesErrorOccurred(error);

        _currentIssue = null;
    }

    /**
     * The default completion step only broadcasts the new list to the layout listeners.
     */
    protected void updateIssuesKioskFromDB()
    {
        updateIssuesKioskFromDB(new OnIssuesUpdated()
        {

            @Override
            public void onIssuesUpdated(List<IssueKiosk> issues)
            {
                performIssuesUpdated();
            }
        });
    }

    /**
     * The worker builds fresh wrappers and binds their download state into a private list. Only
     * onPostExecute touches _issuesList, so the shared list changes in one step after all the work
     * is done. The callback receives the private list, which has the same contents as _issuesList.
     */
    protected void updateIssuesKioskFromDB(final OnIssuesUpdated onIssuesUpdated)
    {
        BaseAsyncTask<Void, Void, Boolean> updateIssuesAsyncTask = new BaseAsyncTask<Void, Void, Boolean>()
        {
            List<IssueKiosk> issuesList = new ArrayList<IssueKiosk>();

            @Override
            protected Boolean doInBackground(Void... params)
            {
                long startTime = SystemClock.uptimeMillis();
                // Each call returns new wrapper objects, so any flags set on the old wrappers are
                // rebuilt by bindIssues rather than carried over.
                List<IssueKiosk> issuesFromDB = getIssuesKiosk();
                if (issuesFromDB.size() != 0)
                {
                    issuesList.addAll(issuesFromDB);
                }
                long startBind = SystemClock.uptimeMillis();
                bindIssues(issuesList);
                long endTime = SystemClock.uptimeMillis();
                // Logs the load and bind times at error level under a fixed tag.
                Log.e("KioskController", "updateIssues from DB : " + (endTime - startTime) + "ms" + " - Binding values took " + (endTime - startBind) + "ms");
                // The result is ignored by onPostExecute.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                super.onPostExecute(result);

                // Clear then addAll keeps the same list object that listeners already hold.
                _issuesList.clear();
                _issuesList.addAll(issuesList);

                if (onIssuesUpdated != null)
                {
                    onIssuesUpdated.onIssuesUpdated(issuesList);
                }
            }

        };

        updateIssuesAsyncTask.submit();
    }

    /**
     * Kiosk-kit callback. For each listed issue, deleteOldData removes its local reader files,
     * using one background thread per issue.
     */
    @Override
    public void canRemoveDataForIssue(List<Issue> issues)
    {
        for (Issue issue : issues)
        {
            deleteOldData(issue);
        }

    }

    // Delete
    public void removeDataForIssue(String issueId)
    {
        // Touch stays locked until the posted step below finishes. For an unknown id it is
        // unlocked at once, and only a list refresh is sent.
        TouchLocker.getInstance().lock();
        final IssueKiosk issue = getIssueForID(issueId);
        if (issue != null)
        {
            issue.setDeleting(true);
        }

        // performIssueUpdated ignores null, so this line is harmless for an unknown id. The
        // refresh shows the deleting state.
        performIssueUpdated(issue);
        performIssuesUpdated();
        if (issue != null)
        {
            Thread deletedIssueThread = new Thread(new Runnable()
            {
                public void run()
                {
                    // This deletes the download manager's destination folder for the issue, off
                    // the posting thread because file deletion can be slow.
                    FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(issue.getId()));

                    // Flag resets, the save and the unlock are posted back through sHandler, after
                    // the files are gone.
                    sHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            issue.setIsDownloaded(false);
                            issue.setIsReadable(false);
                            issue.setRead(false);
                            issue.setReadDate(null);

                            issue.setGlobalDownloadProgress(0);
                            issue.setFirstPartDownloadProgress(0);

                            _kkController.saveIssue(issue, false);

                            TouchLocker.getInstance().unlock();
                            issue.setDeleting(false);
                            performIssueUpdated(issue);
                            performIssuesUpdated();
                        }
                    });
                }
            });
            // Priority 4 is one below Thread.NORM_PRIORITY (5), so deletion yields to normal work.
            deletedIssueThread.setPriority(4);
            deletedIssueThread.start();
        }
        else
        {
            TouchLocker.getInstance().unlock();
        }
    }

    /**
     * Unlike removeDataForIssue, this deletes the folder from KioskConstants.buildIssueFilePath
     * and only clears the read state. It takes no touch lock, leaves the list alone and does not
     * notify listeners.
     */
    public void deleteOldData(final Issue issue)
    {
        if (issue != null)
        {
            Thread deletedIssueThread = new Thread(new Runnable()
            {
                public void run()
                {
                    FileUtils.deleteDirectory(KioskConstants.buildIssueFilePath(_context.getApplicationContext(), issue.getId()));

                    sHandler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            issue.setRead(false);
                            issue.setReadDate(null);
                            _kkController.saveIssue(issue, false);
                        }
                    });
                }
            });
            deletedIssueThread.setPriority(4);
            deletedIssueThread.start();
        }
    }

    /**
     * Wraps each Issue from the subclass's getIssues in a new IssueKiosk and returns a fresh list
     * on each call.
     */
    public List<IssueKiosk> getIssuesKiosk()
    {
        List<IssueKiosk> issuesKiosk = new ArrayList<IssueKiosk>();
        List<Issue> issues = getIssues();
        for (Issue issue : issues)
        {
            issuesKiosk.add(new IssueKiosk(issue));
        }
        return issuesKiosk;
    }

    /**
     * Linear search that does not stop early, so if ids repeat the last match wins. It returns
     * null when nothing matches. issueID must not be null, because contentEquals(null) throws.
     */
    public IssueKiosk getIssueForID(String issueID)
    {
        IssueKiosk result = null;
        for (IssueKiosk issue : _issuesList)
        {
            if (issue.getId().contentEquals(issueID))
                result = issue;
        }

        return result;
    }

    /**
     * True once a reload has produced at least one issue.
     */
    public boolean isIssuesRetrieved()
    {
        return _issuesList.size() != 0;
    }

    public boolean isLinked()
    {
        return _kkController.isLinked();
    }

    protected abstract List<Issue> getIssues();

    /**
     * Loads the stored issues that match the buying filter, clears their buying flag and saves
     * them in one batch. With no matches nothing is written.
     */
    public void resetBuyingStates()
    {
        HashMap<String, Object> filter = new HashMap<String, Object>();
        filter.put("buuyingState", true);
        List<Issue> buyingIssues = _kkController.getIssues(-1, filter);
        if (!buyingIssues.isEmpty())
        {
            List<Issue> issueToSave = new ArrayList<Issue>();
            for (Issue i : buyingIssues)
            {
                i.setBuying(false);
                issueToSave.add(i);
            }
            if (issueToSave.size() > 0)
                _kkController.saveIssues(issueToSave);
        }
    }

    /**
     * Called on each resume. onPause removes this listener through removeListeners.
     */
    public void bindResources()
    {
        ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
        downloadManager.addListener(this);

    }

    /**
     * Each wrapper is first reset to "nothing on disk, nothing running". It is then rebuilt from
     * the download manager in order: first part present, full download, preview, running main
     * task, running preview task. Later checks overwrite earlier ones. For example, a fully
     * downloaded issue with a running task reporting global -1 and first part 40 ends with
     * downloading set, global 0 and first part 40.
     */
    public void bindIssues(List<IssueKiosk> issues)
    {
        for (IssueKiosk issue : issues)
        {
            // this is for zave. we fill it before
            issue.setDownloadStarted(false);
            issue.setDownloading(false);
            issue.setIsDownloaded(false);

            issue.setDownloadCancelling(false);
            issue.setDownloadingPreview(false);
            issue.setPreviewDownloaded(false);
            issue.setGlobalDownloadProgress(0);
            issue.setFirstPartDownloadProgress(0);
            issue.setPreviewDownloadProgress(0);

            issue.setIsReadable(false);

            // A downloaded first part makes the issue readable before the rest arrives.
            boolean isReadable = ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(issue.getId());
            if (isReadable)
            {
                issue.setFirstPartDownloadProgress(100);
                issue.setIsReadable(isReadable);
            }
            boolean isDownloaded = ZaveDownloadManager.getInstance(_context).isDownloaded(issue.getId());
            if (isDownloaded)
            {
                issue.setIsDownloaded(true);
                issue.setIsReadable(true);
                issue.setFirstPartDownloadProgress(100);
                issue.setGlobalDownloadProgress(100);
            }

            // The preview lives under its own id, the issue id plus SUFFIX_PREVIEW_ID.
            boolean isPreviewDownloaded = ZaveDownloadManager.getInstance(_context).isDownloaded(issue.getId() + SUFFIX_PREVIEW_ID);
            if (isPreviewDownloaded)
            {
                issue.setPreviewDownloaded(true);
                issue.setPreviewDownloadProgress(100);
            }

            Task<?, ?, ?> task = ZaveDownloadManager.getInstance(_context).getTaskFromIssueId(issue.getId());

            // A live task means a download is in progress, so the progress comes from the task and
            // not from what is on disk.
            if (task != null)
            {
                issue.setDownloadStarted(true);
                issue.setDownloading(true);

                issue.setDownloadCancelling(false);
                issue.setDownloadingPreview(false);

                int taskGlobalProgress = ZaveDownloadManager.getInstance(_context).getGlobalProgress(issue.getId());
                // The download manager reports -1 when the progress is unknown; it is shown as 0.
                if (taskGlobalProgress == -1)
                    taskGlobalProgress = 0;

                issue.setGlobalDownloadProgress(taskGlobalProgress);

                int taskFirstPartProgress = ZaveDownloadManager.getInstance(_context).getFirstPartProgress(issue.getId());
                if (taskFirstPartProgress == -1)
                    taskFirstPartProgress = 0;

                issue.setFirstPartDownloadProgress(taskFirstPartProgress);

            }

            Task<?, ?, ?> previewTask = ZaveDownloadManager.getInstance(_context).getTaskFromIssueId(issue.getId() + SUFFIX_PREVIEW_ID);

            // A running preview task also sets the main started and downloading flags, so the
            // issue shows as downloading even when only its preview is.
            if (previewTask != null)
            {
                issue.setDownloadStarted(true);
                issue.setDownloading(true);

                issue.setDownloadCancelling(false);
                issue.setDownloadingPreview(true);

                int taskPreviewProgress = ZaveDownloadManager.getInstance(_context).getGlobalProgress(issue.getId() + SUFFIX_PREVIEW_ID);

                if (taskPreviewProgress == -1)
                    taskPreviewProgress = 0;

                issue.setPreviewDownloadProgress(taskPreviewProgress);
            }
        }
    }

    protected abstract void updateIssues();

    /**
     * Storage is checked before the network. Without mounted external storage the call goes to
     * onSDCardAvailable, which does nothing here. With storage but no network it goes to
     * onConnectivityAvailable, which shows a dialog.
     */
    private void onDownloadAction(final IssueKiosk issue, final boolean isPreview)
    {
        boolean isInternetAvailable = Internet.checkInternetConnection(_context);
        boolean isSDCardAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSDCardAvailable)
        {
            if (isInternetAvailable)
            {
                downloadShouldStart(issue, isPreview);
            }
            else
                onConnectivityAvailable(isInternetAvailable, true);
        }
        else
            onSDCardAvailable(isSDCardAvailable, true);

    }

    /**
     * Static check that uses the single-argument path builder. It returns true only when a file or
     * folder exists at that path.
     */
    public static boolean isIssueDownloaded(IssueKiosk issue)
    {
        File issueFile;
        boolean isDownloaded = false;
        issueFile = new File(KioskConstants.buildIssueFilePath(issue.getId()));
        if (issueFile.exists())
        {
            isDownloaded = true;
        }
        return isDownloaded;
    }

    /**
     * Locks touch for the whole request. A full download asks the kiosk kit for the source and
     * parts, and performDownload unlocks when it ends. A preview download looks in the issue
     * metadata for an "alternate" entry named "preview", compared without case, that has a
     * "zaveUrl". It then downloads that entry as a single part with kind "DEFAULT".
     */
    protected void downloadShouldStart(final IssueKiosk issue, final boolean isPreview)
    {
        TouchLocker.getInstance().lock();
        if (issue == null)
        {
            TouchLocker.getInstance().unlock();
            return;
        }

        if (!isPreview)
        {
            final String issueId = issue.getId();

            _kkController.requestSourceForIssue(issueId, null, new SourceIssueListener()
            {

                @Override
                public void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts)
                {
                    // The callback's error must not be null, because getType is called on it
                    // directly.
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                    {
                        // The id returned by the source request must still be in the list. The
                        // parts are stored on the wrapper so that performDownload can pass them to
                        // the download manager.
                        IssueKiosk toDownload = getIssueForID(issueId);
                        toDownload.setIssueParts(parts);

                        performDownload(source, issueId, hashUBIH, kind, isPreview);
                    }
                    else
                    {
                        // On a source error the started flags are cleared, listeners are refreshed
                        // and the error is reported.
                        TouchLocker.getInstance().unlock();
                        issue.setDownloadStarted(false);
                        issue.setDownloadingPreview(false);
                        performIssueUpdated(issue);
                        performIssuesUpdated();

                        performIssuesErrorOccurred(error);
                    }

                }
            });
        }
        else
        {

            String url = null;
            String kind = "DEFAULT";

            HashMap<String, Object> previewDict = null;

            HashMap<String, Object> metadatas = issue.getMetaDatas();
            if (metadatas != null && metadatas.containsKey("alternate"))
            {
                // Unchecked casts: the metadata must hold an ArrayList of HashMaps, or a
                // ClassCastException is thrown.
                List<Object> alternateArray = (ArrayList<Object>) metadatas.get("alternate");
                if (alternateArray != null)
                {
                    for (int i = 0; i < alternateArray.size(); i++)
                    {
                        HashMap<String, Object> dict = (HashMap<String, Object>) alternateArray.get(i);
                        if (dict.containsKey("name"))
                        {
                            String name = (String) dict.get("name");
                            if (!StringUtils.isNullOrEmpty(name) && name.equalsIgnoreCase("preview"))
                            {
                                previewDict = dict;
                                // The first entry named "preview" wins, even if it has no URL.
                                break;
                            }
                        }
                    }
                }

                if (previewDict != null && previewDict.size() > 0 && previewDict.containsKey("zaveUrl"))
                {
                    url = (String) previewDict.get("zaveUrl");
                }
            }

            // Without a preview URL the action quietly ends: touch is unlocked and the flags are
            // cleared, with no error reported.
            if (!StringUtils.isNullOrEmpty(url))
            {
                performDownload(url, issue.getId(), null, kind, isPreview);
            }
            else
            {
                TouchLocker.getInstance().unlock();
                issue.setDownloadStarted(false);
                issue.setDownloadingPreview(false);
                performIssueUpdated(issue);
                performIssuesUpdated();
            }
        }
    }

    /**
     * The hash is stored when one is given, so that a later read can detect a newer version. Kind
     * is saved only for full downloads. Only "MULTI_PART", compared without case, selects a
     * multipart download. For example, issue "42" as a preview uses download id "42-preview" and
     * its progress. Touch is unlocked at the end on every path, including an empty id.
     */
    protected void performDownload(String sourceUrl, String issueId, String hash, String kind, boolean isPreview)
    {
        if (!StringUtils.isNullOrEmpty(issueId))
        {
            if (!StringUtils.isNullOrEmpty(hash))
            {
                SettingsManager.addIssueHash(_context, issueId, hash);
            }

            IssueKiosk toDownload;
            toDownload = getIssueForID(issueId);

            if (!isPreview && toDownload != null && kind != null)
            {
                toDownload.setKind(kind);
                _kkController.saveIssue(toDownload);
            }

            ZaveDownloadManager.ZaveType zaveType = ZaveDownloadManager.ZaveType.SINGLEPART;
            if (kind != null && kind.equalsIgnoreCase("MULTI_PART"))
            {
                zaveType = ZaveDownloadManager.ZaveType.MULTIPART;
            }

            ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
            String id = issueId;
            if (isPreview)
            {
                id = issueId + SUFFIX_PREVIEW_ID;
            }
            // If the content is already on disk, no download starts. The issue is marked complete
            // and readable, but listeners are not notified.
            if (!downloadManager.isDownloaded(id))
            {
                final IssueKiosk issue = getIssueForID(issueId);
                {
                    if (issue != null)
                    {
                        if (isPreview)
                        {
                            issue.setDownloadingPreview(true);
                            issue.setPreviewDownloadProgress(downloadManager.getGlobalProgress(id));
                        }
                        else
                        {
                            issue.setDownloadingPreview(false);
                            issue.setDownloadStarted(true);
                            // Downloading stays false until onProgressChanged sets it on the first
                            // progress report.
                            issue.setDownloading(false);
                            issue.setGlobalDownloadProgress(downloadManager.getGlobalProgress(issueId));
                            issue.setFirstPartDownloadProgress(downloadManager.getFirstPartProgress(issueId));
                        }

                    }

                    performIssueUpdated(issue);
                    performIssuesUpdated();

                    // Re-registers as a listener so that this download's callbacks reach the
                    // controller even if the listener was removed since the last resume.
                    downloadManager.addListener(this);
                    TaskInfo taskInfo = getTaskInfoDownloader(toDownload, isPreview);

                    String downloadId = "";
                    if (isPreview)
                    {
                        downloadId = toDownload.getId() + SUFFIX_PREVIEW_ID;
                    }
                    else
                    {
                        downloadId = toDownload.getId();
                    }

                    // Passes the parts stored on the wrapper, either by downloadShouldStart or by
                    // onReadActionHappened, or null if none were set.
                    downloadManager.getZave(_context, downloadId, sourceUrl, taskInfo, zaveType, null, null, issue.getIssueParts());
                }
            }
            else
            {
                IssueKiosk issue = getIssueForID(issueId);
                if (issue != null)
                {
                    issue.setGlobalDownloadProgress(100);
                    issue.setFirstPartDownloadProgress(100);
                    issue.setIsReadable(true);
                    issue.setDownloadStarted(false);
                }
            }
        }
        TouchLocker.getInstance().unlock();
    }

    protected abstract TaskInfo getTaskInfoDownloader(IssueKiosk issue, boolean isPreview);

    /**
     * Scales to a width of 50 dp and keeps the aspect ratio using integer math. For example, at 2
     * px per dp a 400x600 bitmap becomes 100x150. A null input returns null, and the source width
     * must not be 0.
     */
    protected Bitmap getThumbBitmap(Context c, Bitmap originalBitmap)
    {
        Bitmap bitmap = null;
        if (originalBitmap != null)
        {
            final int size = Pixels.convertDipsToPixels(c, 50);
            bitmap = Bitmap.createScaledBitmap(originalBitmap, size, originalBitmap.getHeight() * size / originalBitmap.getWidth(), true);
        }
        return bitmap;
    }

    /**
     * Cancels without asking the user. The task is looked up asynchronously by id and its head is
     * cancelled. Here the issue is only marked as cancelling; the flags are cleared later, when
     * onCanceled calls resetDownload. If no task is found nothing changes.
     */
    protected void performShowCancelDownloadDialog(final IssueKiosk issue, long taskID)
    {
        TasksManagerProxy proxy = TasksManagerProxy.getInstance(_context);
        proxy.find(taskID, new TasksManagerProxy.SearchTaskRequestListener()
        {
            @Override
            public void onTaskRequestReturned(Task<?, ?, ?> res)
            {
                if (res != null)
                {
                    res.head().cancel(false);

                    issue.setDownloadCancelling(true);
                    issue.setDownloadingPreview(false);

                    performIssueUpdated(issue);
                    performIssuesUpdated();
                }
            }
        });
    }

    /**
     * deleteIssueFromSDCard releases this lock in its posted step.
     */
    protected void deleteContentForIssue(final IssueKiosk issue)
    {
        TouchLocker.getInstance().lock();
        deleteIssueFromSDCard(issue);
    }

    /**
     * Removes the folder from KioskConstants.buildIssueFilePath in the background, then unlocks
     * and clears the deleting flag. Unlike removeDataForIssue, it leaves the download and read
     * flags as they are.
     */
    protected void deleteIssueFromSDCard(final IssueKiosk issue)
    {
        issue.setDeleting(true);
        performIssueUpdated(issue);
        performIssuesUpdated();
        Thread deletedIssueThread = new Thread(new Runnable()
        {
            public void run()
            {
                FileUtils.deleteDirectory(KioskConstants.buildIssueFilePath(_context, issue.getId()));
                sHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TouchLocker.getInstance().unlock();
                        issue.setDeleting(false);
                        performIssueUpdated(issue);
                        performIssuesUpdated();
                    }
                });
            }
        });
        deletedIssueThread.setPriority(4);
        deletedIssueThread.start();
    }

    /**
     * Asks whether to fetch a new version. Yes downloads again as a full download with the new
     * hash, no opens the reader on the existing copy, and cancel does nothing.
     */
    protected void performShowDownloadAVEVersionDialog(final String source, final String issueId, final String hash, final String kind)
    {
        performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.afdpkw_dialog_title_information),
                _context.getResources().getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__),
                new DialogUtils.SimpleQuestionListener()
                {
                    @Override
                    public void dialogResponse(boolean positive, Object tag)
                    {
                        if (positive)
                        {
                            performDownload(source, issueId, hash, kind, false);
                        }
                        else
                        {
                            IssueKiosk issue = getIssueForID(issueId);
                            performStartReader(issue, false);
                        }

                    }

                    @Override
                    public void dialogCancelled(Object tag)
                    {

                    }
                });
    }

    /**
     * Works only while a reader listener is set; otherwise nothing happens, not even the read
     * stamp. Full reads stamp the current date, set the read flag and save, while previews leave
     * the read state alone.
     */
    public void performStartReader(IssueKiosk issue, boolean isPreview)
    {
        if (_readerActionListener != null)
        {
            if (!isPreview)
            {
                Date date = new Date();
                issue.setReadDate(date);
                issue.setRead(true);
                _kkController.saveIssue(issue, false);
            }
            _readerActionListener.onStartReader(this, issue, isPreview);
        }
    }

    /**
     * Class Listener
     **/
    protected void performIssuesUpdated()
    {
        for (IssuesControllerListener listener : _issuesLayoutlistener)
        {
            listener.onIssuesUpdated(_issuesList);
        }
    }

    /**
     * Ignores null, so callers can pass the result of getIssueForID unchecked.
     */
    protected void performIssueUpdated(IssueKiosk issue)
    {
        if (issue != null)
        {
            issue.notifyObservers();
        }
    }

    protected void performIssuesErrorOccurred(ConnectionError connectionError)
    {
        for (IssuesControllerListener listener : _issuesLayoutlistener)
        {
            listener.onIssuesErrorOccurred(connectionError);
        }
    }

    @Deprecated
    public String getThumbURLFromIssue(String issueID)
    {
        return _kkController.getThumbUrlForIssue(issueID);
    }

    @Deprecated
    public String getThumbURLFromIssue(String issueID, Point size)
    {
        return _kkController.getThumbUrlForIssue(issueID, size);
    }

    public String getCoverUrl(Issue issue)
    {
        return _kkController.getCoverUrl(issue);
    }

    public String getCoverUrl(Issue issue, Point size)
    {
        return _kkController.getCoverUrl(issue, size);
    }

    /**
     * Offline, the reader opens directly. Online, touch is locked while the source is requested.
     * If a stored hash exists and differs from the new one, the user is asked about updating.
     * Otherwise the issue's notification (tag = issue id, id 0) is cancelled and, for a multipart
     * issue that is neither downloaded nor running, a background download starts. In both of those
     * cases the reader then opens. On a source error the reader opens anyway.
     */
    @Override
    public void onReadActionHappened(final View v, final IssueKiosk issue)
    {
        if (Internet.checkInternetConnection(_context))
        {
            TouchLocker.getInstance().lock();
            _kkController.requestSourceForIssue(issue.getId(), null, new SourceIssueListener()
            {

                @Override
                public void onIssueSourceFinished(String issueId, String source, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts)
                {
                    TouchLocker.getInstance().unlock();
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                    {

                        String lastHash = SettingsManager.getIssueHash(_context, issueId);

                        // An empty stored hash, either never stored or cleared after a cancel or
                        // failure, counts as up to date. hashUBIH must not be null when a stored
                        // hash exists.
                        if (!TextUtils.isEmpty(lastHash) && !hashUBIH.equals(lastHash))
                        {
                            IssueKiosk toDownload = getIssueForID(issueId);
                            toDownload.setIssueParts(parts);

                            performShowDownloadAVEVersionDialog(source, issueId, hashUBIH, kind);
                            performIssueUpdated(issue);
                            performIssuesUpdated();
                        }
                        else
                        {
                            NotificationManager notifManager = (NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                            notifManager.cancel(issue.getId(), 0);
                            boolean taskRunning = ZaveDownloadManager.getInstance(_context).getTaskFromIssueId(issueId) != null;
                            boolean isAlreadyDownloaded = ZaveDownloadManager.getInstance(_context).isDownloaded(issueId);
                            // "MULTI_PART".contentEquals throws on a null kind, so the source must
                            // always report a kind.
                            boolean isMultipart = "MULTI_PART".contentEquals(kind);

                            if (isMultipart && !isAlreadyDownloaded && !taskRunning)
                            {
                                onDownloadAction(issue, false);
                            }
                            // The reader opens in the same call whether or not a download was just
                            // started.
                            performStartReader(issue, false);
                        }
                    }
                    else
                    {
                        NotificationManager notifManager = (NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notifManager.cancel(issue.getId(), 0);
                        performStartReader(issue, false);
                    }
                }
            });
        }
        else
        {
            performStartReader(issue, false);
        }
    }

    /**
     * Cancels the notification tagged with the preview id and opens the reader in preview mode,
     * with no network check.
     */
    @Override
    public void onReadPreviewActionHappened(View view, IssueKiosk issue)
    {
        String previewId = issue.getId() + SUFFIX_PREVIEW_ID;
        NotificationManager notifManager = (NotificationManager) view.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(previewId, 0);
        performStartReader(issue, true);
    }

    @Override
    public void onDeleteActionHappened(View v, IssueKiosk i)
    {
        removeDataForIssue(i.getId());
    }

    /**
     * Looks up the task by the plain issue id, so this cancels the full download, not the preview.
     */
    @Override
    public void onCancelDownloadActionHappened(View v, IssueKiosk issue)
    {
        long taskID = ZaveDownloadManager.getInstance(v.getContext()).getDownloadTaskIDForIssueID(issue.getId());
        performShowCancelDownloadDialog(issue, taskID);
    }

    /**
     * Any preview download of the same issue is cancelled first, then the full download starts.
     */
    @Override
    public void onDownloadActionHappened(View v, IssueKiosk issue)
    {
        onCancelDownloadPreviewActionHappened(v, issue);
        onDownloadAction(issue, false);
    }

    @Override
    public void onCancelDownloadPreviewActionHappened(View view, IssueKiosk issue)
    {

        String previewId = issue.getId() + SUFFIX_PREVIEW_ID;
        // Looks up the task by the preview id, so only the preview download is cancelled.
        long taskID = ZaveDownloadManager.getInstance(view.getContext()).getDownloadTaskIDForIssueID(previewId);
        performShowCancelDownloadDialog(issue, taskID);
    }

    @Override
    public void onDownloadPreviewActionHappened(View view, IssueKiosk issue)
    {
        onDownloadAction(issue, true);
    }

    /**
     * buyIssue returns an immediate error. If it is not NoError, touch is unlocked and the error
     * is reported. Otherwise the purchase listener callbacks finish the flow.
     */
    @Override
    public void onBuyActionHappened(final View v, final IssueKiosk issue)
    {
        TouchLocker.getInstance().lock();
        _currentIssue = issue.getId();
        ConnectionError connectionError = _kkController.buyIssue(v.getContext(), issue, new KioskKitPurchaseListener()
        {
            @Override
            public void onPurchaseCompleted(String requestId, String productId)
            {
                onPurchaseSuccess(requestId, productId, issue, v);
            }

            @Override
            public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown)
            {
                IssuesController.this.onPurchaseFailed(requestId, error, errorMessageAlreadyShown, issue, v);
            }

        });

        if (connectionError.getType() != ConnectionError.ConnectionErrorType.NoError)
        {
            TouchLocker.getInstance().unlock();
            performIssuesErrorOccurred(connectionError);
        }

    }

    @Override
    public void onSelectActionHappened(View view, IssueKiosk issue)
    {
    }

    /**
     * If the issue is in the list, its buying flag is cleared, it is marked acquired, saved and
     * downloaded. Otherwise the list is reloaded first, and then the download starts with a new
     * wrapper built from the passed issue. In that case downloadShouldStart's source callback
     * looks the id up in the refreshed list.
     */
    protected void onPurchaseSuccess(String requestId, String productId, final IssueKiosk issue, View v)
    {
        _currentIssue = null;

        IssueKiosk issueKiosk = getIssueForID(issue.getId());

        // memory
        if (issueKiosk != null)
        {
            issueKiosk.setBuying(false);
            issueKiosk.setAcquired(true);
            _kkController.saveIssue(issueKiosk);
            downloadShouldStart(issueKiosk, false);
        }
        else
        {
            final IssueKiosk issueKioskWrapper = new IssueKiosk(issue);

            // we synchro and update the issues list
            updateIssuesKioskFromDB(new OnIssuesUpdated()
            {
                @Override
                public void onIssuesUpdated(List<IssueKiosk> issues)
                {
                    // Here the issue is now in the issue list, we call again downloadShouldStart
                    downloadShouldStart(issueKioskWrapper, false);
                }
            });

        }
    }

    /**
     * Touch is unlocked first. A "consumable already bought" error, when both view and issue exist
     * and no message was shown yet, asks whether to retry, and yes repeats the buy. An "issue
     * already bought" error runs a restore; this branch requires _context to be an Activity. Other
     * errors only unlock.
     */
    protected void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown, final IssueKiosk issue,
            final View purchaseView)
    {
        TouchLocker.getInstance().unlock();

        if (error.getType() == ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError && purchaseView != null && issue != null && !errorMessageAlreadyShown)
        {
            String title = _context.getResources().getString(R.string.error);
            String question = _context.getResources().getString(R.string.an_error_occurred_during_google_play_startup__do_you_want_to_retry_);
            String yes = _context.getResources().getString(R.string.yes);
            String no = _context.getResources().getString(R.string.no);

            DialogUtils.showSimpleQuestionDial(purchaseView.getContext(), 0, title, question, yes, no, new DialogUtils.SimpleQuestionListener()
            {

                @Override
                public void dialogResponse(boolean positive, Object tag)
                {
                    if (positive)
                    {
                        onBuyActionHappened(purchaseView, issue);
                    }
                }

                @Override
                public void dialogCancelled(Object tag)
                {

                }
            });
        }
        else if (error.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError)
        {
            TouchLocker.getInstance().lock();
            RestoreManager.getInstance(_context).startRestore((Activity) _context,
                    _context.getString(R.string.afdpkw_restore_issue_already_bought, RestoreManager.getInstance(_context).getMarketName()),
                    new RestoreManager.RestoreListener()
                    {

                        @Override
                        public void onRestoreFinished()
                        {
                            // After the restore, the user's library is requested and the list is
                            // reloaded so the restored issue appears.
                            TouchLocker.getInstance().unlock();
                            _kkController.requestUserLibrary();
                            updateIssuesKioskFromDB();
                        }
                    });
        }
    }

    @Override
    public void onFirstPartCompleted(String issueID, boolean hasMultiplePart)
    {
        // An id found in the list is a full download and is marked readable. An id not found ends
        // with isPreview true and no update, because the preview branch does nothing further here.
        IssueKiosk issue = getIssueForID(issueID);
        boolean isPreview = false;

        if (issue == null)
        {
            // split takes a regular expression, and the suffix has no special characters. For
            // example "42-preview".split("-preview") gives ["42"], since trailing empty strings
            // are dropped.
            String[] separated = issueID.split(SUFFIX_PREVIEW_ID);
            String issueId = null;
            if (separated.length > 0)
            {
                issueId = separated[0];
            }
            if (!StringUtils.isNullOrEmpty(issueId))
            {
                isPreview = true;
            }
        }

        if (issue != null && !isPreview)
        {
            issue.setIsReadable(true);
            issue.setFirstPartDownloadProgress(100);
            performIssueUpdated(issue);
            performIssuesUpdated();
        }
    }

    /**
     * Progress values are stored on every call, but listener refreshes are throttled to at most
     * one per REFRESH_MIN_DELAY across all issues. A skipped refresh shows up at the next one, and
     * onCompleted always refreshes.
     */
    @Override
    public void onProgressChanged(String issueId, int globalDownloadProgress, int firstPartDownloadProgress)
    {
        IssueKiosk issue = getIssueForID(issueId);
        boolean isPreview = false;

        // For example "42-preview" is not in the list, so it splits to "42". If "42" is found, the
        // values are written as preview progress.
        if (issue == null)
        {
            String[] separated = issueId.split(SUFFIX_PREVIEW_ID);
            String issueID = null;

            if (separated.length > 0)
            {
                issueID = separated[0];
            }

            if (!StringUtils.isNullOrEmpty(issueID))
            {
                issue = getIssueForID(issueID);
                if (issue != null)
                {
                    isPreview = true;
                }
            }
        }

        if (issue != null)
        {
            if (isPreview)
            {
                issue.setDownloadStarted(true);
                issue.setDownloading(true);
                issue.setDownloadingPreview(true);
                issue.setPreviewDownloadProgress(globalDownloadProgress);

            }
            else
            {
                issue.setDownloadStarted(true);
                issue.setDownloading(true);
                issue.setDownloadingPreview(false);
                issue.setFirstPartDownloadProgress(firstPartDownloadProgress);
                issue.setGlobalDownloadProgress(globalDownloadProgress);
            }
        }

        long currentTime = System.currentTimeMillis();
        // Uses the wall clock. With a 2000 ms delay, calls at 0, 1500 and 2100 ms after the last
        // refresh trigger a refresh only at 2100.
        if (currentTime - refreshFrequenceTimer > REFRESH_MIN_DELAY)
        {
            refreshFrequenceTimer = currentTime;
            performIssueUpdated(issue);
            performIssuesUpdated();
        }

    }

    /**
     * For issues that are not multipart, the stored hash is cleared, so the next read treats the
     * issue as up to date and does not prompt. Preview ids resolve to no issue here and keep their
     * hash.
     */
    @Override
    public void onCanceled(String issueId)
    {

        IssueKiosk issue = getIssueForID(issueId);

        if (issue != null && !"MULTI_PART".equals(issue.getKind()))
        {
            SettingsManager.addIssueHash(_context, issue.getId(), null);
        }

        resetDownload(issueId);
    }

    /**
     * Clears all in-progress flags. A preview is marked downloaded at 100. A full download is
     * marked complete and readable at 100. Listeners are always notified, without the throttle.
     */
    @Override
    public void onCompleted(String issueID)
    {

        IssueKiosk issue = getIssueForID(issueID);
        boolean isPreview = false;

        if (issue == null)
        {
            String[] separated = issueID.split(SUFFIX_PREVIEW_ID);
            String issueId = null;
            if (separated.length > 0)
            {
                issueId = separated[0];
            }
            if (!StringUtils.isNullOrEmpty(issueId))
            {
                issue = getIssueForID(issueId);
                if (issue != null)
                {
                    isPreview = true;
                }
            }
        }

        if (issue != null)
        {
            issue.setDownloadStarted(false);
            issue.setDownloading(false);
            issue.setDownloadCancelling(false);
            issue.setDownloadingPreview(false);

            if (isPreview)
            {
                issue.setPreviewDownloaded(true);
                issue.setPreviewDownloadProgress(100);
            }
            else
            {
                issue.setFirstPartDownloadProgress(100);
                issue.setGlobalDownloadProgress(100);
                issue.setIsDownloaded(true);
                issue.setIsReadable(true);
            }
        }
        performIssueUpdated(issue);
        performIssuesUpdated();
    }

    /**
     * A preview is reset to nothing downloaded. A single-part issue whose kind is non-null and not
     * multipart is zeroed, since nothing partial is usable. A multipart issue or one with a null
     * kind is re-read from the download manager, because finished parts stay on disk; for example,
     * a first part already present keeps the issue readable.
     */
    protected void resetDownload(String issueID)
    {

        IssueKiosk issue = getIssueForID(issueID);
        boolean isPreview = false;

        if (issue == null)
        {
            String[] separated = issueID.split(SUFFIX_PREVIEW_ID);
            String issueId = null;
            if (separated.length > 0)
            {
                issueId = separated[0];
            }
            if (!StringUtils.isNullOrEmpty(issueId))
            {
                issue = getIssueForID(issueId);
                if (issue != null)
                {
                    isPreview = true;
                }
            }
        }

        if (issue != null)
        {
            issue.setDownloadStarted(false);
            issue.setDownloading(false);
            issue.setDownloadCancelling(false);
            issue.setDownloadingPreview(false);

            if (isPreview)
            {
                issue.setPreviewDownloaded(false);
                issue.setPreviewDownloadProgress(0);
            }
            else
            {
                if (issue.getKind() != null && !issue.getKind().equalsIgnoreCase("MULTI_PART"))
                {
                    issue.setGlobalDownloadProgress(0);
                    issue.setFirstPartDownloadProgress(0);
                    issue.setIsDownloaded(false);
                    issue.setIsReadable(false);
                }
                else
                {
                    issue.setGlobalDownloadProgress(ZaveDownloadManager.getInstance(_context).getGlobalProgress(issue.getId()));
                    issue.setFirstPartDownloadProgress(ZaveDownloadManager.getInstance(_context).getFirstPartProgress(issue.getId()));
                    issue.setIsDownloaded(ZaveDownloadManager.getInstance(_context).isDownloaded(issue.getId()));
                    issue.setIsReadable(ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(issue.getId()));
                }
            }
        }
        performIssueUpdated(issue);
        performIssuesUpdated();
    }

    /**
     * Clears the stored hash for any issue in the list, whatever its kind, then resets its
     * download state.
     */
    @Override
    public void onExceptionOccurred(String issueID, Exception ex)
    {

        IssueKiosk issue = getIssueForID(issueID);

        if (issue != null)
        {
            SettingsManager.addIssueHash(_context, issue.getId(), null);
        }

        resetDownload(issueID);

        if (ex != null)
        {
            boolean isCancellation = ex instanceof CancellationException;
        }
    }

    /**
     * Shows a dialog only when offline; the showError argument is not read here.
     */
    protected void onConnectivityAvailable(boolean isInternetAvailable, boolean showError)
    {
        if (!isInternetAvailable)
            performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.no_connection),
                    _context.getResources().getString(R.string.no_network__please_try_again), null);
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onSDCardAvailable(boolean isSDCardAvailable, boolean showError)
    {
    }

    private void registerBroadcastReceivers()
    {
        if (!_registerSDCard)
        {
            registerSDReceiver();
        }

        if (!_registerConnectivity)
        {
            registerConnectivityReceiver();
        }
    }

    /**
     * Each unregister checks its own flag, so calling this while nothing is registered is
     * harmless.
     */
    protected void unregisterBroadcastReceivers()
    {
        unregisterSDCardReceiver();

        unregisterConnectivityReceiver();
    }

    /**
     * The receiver is created once and reused until unregistered. When extras are present and
     * EXTRA_NO_CONNECTIVITY is false or missing, the offline flag is cleared. It never sets the
     * flag.
     */
    private void registerConnectivityReceiver()
    {
        if (_connectivityReceiver == null)
        {
            _connectivityReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    boolean internetAccess = false;

                    Bundle extras = intent.getExtras();
                    if (extras != null)
                    {
                        internetAccess = (extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) ? false : true;
                    }

                    if (internetAccess)
                        IKNOW_IM_OFFLINE = false;
                }
            };
        }

        if (!_registerConnectivity)
        {
            // The flag is set before registering, so after a caught IllegalArgumentException it
            // still reads as registered.
            _registerConnectivity = true;

            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            try
            {
                _context.registerReceiver(_connectivityReceiver, intentFilter);
            }
            catch (IllegalArgumentException e)
            {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    /**
     * Listens for mount, unmount and eject. The "file" scheme is needed because these media
     * broadcasts carry file data URIs, and without it the filter would not match them.
     */
    private void registerSDReceiver()
    {
        if (_sdCardReceiver == null)
        {
            _sdCardReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    // media changes are not handled.
                }
            };
        }

        if (!_registerSDCard)
        {
            _registerSDCard = true;
            IntentFilter ejectFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            ejectFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            ejectFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            ejectFilter.addDataScheme("file");

            try
            {

                _context.registerReceiver(_sdCardReceiver, ejectFilter);
            }
            catch (IllegalArgumentException e)
            {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    /**
     * Unregisters only if registered, then drops the receiver so the next register creates a new
     * one. If an exception is caught, the flag and receiver are kept.
     */
    private void unregisterConnectivityReceiver()
    {
        if (_connectivityReceiver != null && _registerConnectivity)
        {
            try
            {
                _context.unregisterReceiver(_connectivityReceiver);
                _registerConnectivity = false;
                _connectivityReceiver = null;
            }
            catch (IllegalArgumentException e)
            {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    /**
     * Same rules as the connectivity receiver: flag and receiver are cleared only when
     * unregistering succeeds.
     */
    private void unregisterSDCardReceiver()
    {
        if (_sdCardReceiver != null && _registerSDCard)
        {
            try
            {
                _context.unregisterReceiver(_sdCardReceiver);
                _registerSDCard = false;
                _sdCardReceiver = null;
            }
            catch (IllegalArgumentException e)
            {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    /**
     * Storage changes reported by the memory controller trigger a full reload of the wrappers.
     */
    @Override
    public void onMemoryUpdateIssue()
    {
        updateIssuesKioskFromDB();
    }

    /**
     * Completion callback for updateIssuesKioskFromDB. It receives the rebuilt list after
     * _issuesList has been refilled.
     */
    public interface OnIssuesUpdated
    {
        void onIssuesUpdated(List<IssueKiosk> issues);
    }

}
