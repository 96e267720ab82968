/*
 * Hosts a full-screen document reader. It reads the launch intent and checks the document file and
 * its hash. It then parses the document asynchronously and builds the reader view with its bars,
 * popups or glasspane, and routes gestures, menu actions and activity results to them. Startup
 * runs as a chain: initReader shows a loading view, initializeScreenSize starts checkIntegrety,
 * and the hash check leads to launchReaderWithPath, onAVEDocumentParsed and initializeReader,
 * which builds the UI at once or after the orientation change. _isReadyReader turns true only at
 * the end of buildReaderUI; lifecycle, key, configuration and teardown code checks it before
 * touching the built views. Two static members are shared by every instance: the stack of history
 * entries, from which finish reopens an earlier document, and the reader state listeners. In
 * glasspane mode the bar manager, the reflow objects and the bookmark controller are never
 * created, so much of the code branches on _enableGlasspane.
 */
package com.ralvavan.dp.reader;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralvavan.AFDebugTools.AFAveErrorReporter;
import com.ralvavan.AFDebugTools.HierarchyViewerServer;
import com.ralvavan.dp.reader.engine.DocumentHistoryEntry;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.OnClippingRequest;
import com.ralvavan.dp.reader.engine.OnLEFullscreenListener;
import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.OnReaderQuitRequest;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.engine.ZaveDownloadManager;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.OnCatchEventWellListener;
import com.ralvavan.dp.reader.engine.search.DocumentsIndexManager;
import com.ralvavan.dp.reader.engine.search.SearchActivity;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.OnTocRequest;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.gui.browsebar.matriceview.MatriceViewActivity;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.StackBar;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.parser.AVEDocumentController;
import com.ralvavan.dp.reader.parser.AVEDocumentParserFactory;
import com.ralvavan.dp.reader.persistance.MetaDataPersistance;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.reflow.ReflowController;
import com.ralvavan.dp.reader.reflow.ReflowManager;
import com.ralvavan.dp.reader.services.rendering.RenderPreviewsEngine;
import com.ralvavan.dp.reader.services.search.DocumentsIndexMangerClient;
import com.ralvavan.dp.reader.widget.HelpPopupView;
import com.ralvavan.dp.reader.widget.SettingsPopupView;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.connection.ConnectivityListener;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the one listener for the document parser, the reader view's page changes and page sizes,
 * gestures caught by the event well, menu and stack bar taps, and the hash check. It also receives
 * the fullscreen, quit and clipping requests dispatched through DispatchListenersManager. Each
 * callback turns its event into calls on the reader view, the bar manager, the reflow objects or
 * the glasspane.
 */
public class ReaderActivity extends Activity implements EventWellLayout.GlobalGestureListener, AVEDocumentController.OnAVEDocumentParsedListener,
		OnCatchEventWellListener, BrowseBar.BrowseBarListener, OnPageChangeListener,
		LayoutContainer.OnPageSizeListener, MenuBar.MenuBarListener, DialogUtils.SimpleQuestionListener,
		StackBar.OnClickStackBarListener, CheckHashAsyncTask.OnHashCheckedListener ,MenuBar.CreateMenuItemListener, OnLEFullscreenListener, OnReaderQuitRequest, OnClippingRequest {
    
	/**
	 * Tag sent with the fatal error dialog; dialogResponse and dialogCancelled finish the activity
	 * only when they get this tag back.
	 */
	private static final String ACTION_DIALOG_ERROR = "ActionDialogError";

	private static final String LOG_TAG = "ReaderActivity";
	
	/**
	 * initReader reads these keys directly: the path, issue ID, hash, start location, glasspane
	 * bars, history entry, state injection and clipping activity. The whole extras bundle also
	 * goes to ReaderExtraOptions.readExtras, which handles the option keys.
	 */
	public static final String EXTRA_DOCUMENT_PATH = "ExtraDocumentPath";
	public static final String EXTRA_OPTION_GUI = "ExtraOptionGui";
	public static final String EXTRA_OPTION_HELP = "ExtraOptionHelp";
	public static final String EXTRA_ISSUE_ID = "ExtraIssueID";
	public static final String EXTRA_RESULT_ISSUE_ID = "ExtraResIssueID";
	public static final String EXTRA_OPTION_STATE_INJECTION = "ExtraStateInjection";

	public static final String EXTRA_ANDROID_HASH = "ExtraAndroidHash";

	public static final String EXTRA_OPTION_LOADING = "ExtraOptionLoading";

	public static final String EXTRA_OPTION_REFLOW = "ExtraOptionReflowOuestFrance";
	public static final String EXTRA_OPTION_SUBLAYOUT_SCROLLBAR_ENABLE = "ExtraOptionSubLayoutScrollBarEnable";
	public static final String EXTRA_OPTION_SUBLAYOUT_SCROLLBAR_ALWAYS_VISIBLE = "ExtraOptionSubLayoutScrollBarAlwaysVisible";
	public static final String EXTRA_OPTION_RICHTEXT_SCROLLBAR_ALWAYS_VISIBLE = "ExtraOptionRichTextScrollBarAlwaysVisible";
	public static final String EXTRA_OPTION_FIT_IN_BEST_LAYOUT = "ExtraOptionFitInBestLayout";
	public static final String EXTRA_OPTION_LOG_ENABLE = "ExtraOptionLogEnable";
	public static final String EXTRA_OPTION_LOG_FILE_NAME = "ExtraOptionLogFile";

	public static final String EXTRA_OPTION_DISPLAY_LOADING_ERRORS = "ExtraOptionDisplayloadingErrors";
	public static final String EXTRA_OPTION_ALLOWS_PINCH_TO_ZOOM = "ExtraOptionAlloxsPinchToZoom";
	public static final String EXTRA_OPTION_DISPLAY_GLASSPAN = "ExtraOptionDisplayGlassPan";
	public static final String EXTRA_OPTION_CLIPPING_ACTIVITY = "ExtraOptionClippingActivity";
	
	/**
	 * Carries a serializable ReaderLocation. When it is present, buildReaderUI opens there instead
	 * of at the saved page or the first page.
	 */
	public static final String EXTRA_GO_TO_LOCATION = "readerLocation";
	
	/**
	 * Carries a DocumentHistoryEntry, which is pushed on the shared history stack so that
	 * finishing this reader reopens that entry's document.
	 */
	public static final String EXTRA_OPTION_HISTORY_ENTRY = "ExtraHistoryEntry";

	public static final int REQUEST_CODE_FILE_PICKER = 4815;
	/**
	 * Request code for the page grid. onActivityResult maps the position the grid returns back to
	 * an article and a page.
	 */
	public static final int REQUEST_CODE_MATRICE_VIEW = 4816;
	
	/**
	 * A string array of bar names handed to the Glasspane. Its presence alone switches the reader
	 * into glasspane mode.
	 */
	public static final String EXTRA_OPTION_GLASSPANE_BARS = "ExtraGlasspaneBars";

	/**
	 * broadcastMessage sends these codes as notificationId when startup fails. finishReader sends
	 * -1 instead.
	 */
	public static final int RESULT_CODE_ISSUEID_MISSING = 11;
	public static final int RESULT_CODE_PATH_MISSING = 12;
	public static final int RESULT_CODE_CANT_VALID_HASH = 13;
	public static final int RESULT_CODE_CANT_PARSE_DOCUMENT = 14;
	public static final int RESULT_CODE_CANT_FIND_DOCUMENT = 15;

	/**
	 * Screen size stored as if the device were in portrait, whatever the current orientation. Both
	 * are 0 until initializeScreenSize or onConfigurationChanged sets them. Being static, they
	 * hold one value for every instance and for any class that reads them.
	 */
	public static int PORTRAIT_SCREEN_WIDTH = 0;
	public static int PORTRAIT_SCREEN_HEIGHT = 0;

	private boolean _readyToBeDestroyed = false;

	protected String _extraDocumentPath;
	private String _extraIssueID;
	private String _extraAndroidHash;
	/**
	 * Optional start location taken from the intent; it overrides any saved reading position.
	 */
	private ReaderLocation _extraBeginAtLocation;
	/**
	 * Title shown in the reflow title bar and popup. onActivityResult restores it after the reflow
	 * view returns, and onCatchEndGesture compares against it so an unchanged title is not pushed
	 * again.
	 */
	private String _articleTitle = "";

	// View
	private FrameLayout _barLayout;
	private LinearLayout _readerViewLayout;
	private FrameLayout _rootLayout;

	// Readers
	private List<Reader> _readers;

	private AVEDocument _aveDocument;

	// Engine
	private ReaderView _readerView;

	// Some Controllers
	private StatController _statController;
	private ZaveDownloadManager _zaveDownloadManager;
	private BookmarkController _bookmarkController;
	private DocumentsIndexManager _documentsIndex;
	private ReaderPersistance _readerPersistance;

	private GuidedNavigationController _readerGuidedNavigation;
	private ReflowController _reflowController;
	private ReaderGlobalListener _readerGlobalListeners;

	/**
	 * Static, so listeners stay registered across activity instances until they are removed.
	 * Because the list is copy-on-write, a listener can add or remove itself while the callbacks
	 * iterate.
	 */
	private static CopyOnWriteArrayList<OnReaderStateListener> _onReaderStateListener = new CopyOnWriteArrayList<OnReaderStateListener>();

	// Layouts & Pages & Articles
	private LayoutContainer _currentLayoutContainer;
	/**
	 * Point where the last gesture began. onCatchEndGesture reads it again to find the reading
	 * motion under it.
	 */
	private Constants.Point _currentPoint;

	private ReaderBarManager _readerBarManager;
	private ReflowManager _reflowManager;
	/**
	 * Last state reported by onBrowserBarStateTypeChanged. onConfigurationChanged hides the
	 * browser bar when this is ADDED or ADDING.
	 */
	private DisplayStateType _browserBarStateType = DisplayStateType.REMOVED;
	/**
	 * True when the last page size change reported the page at its original scale. Several guided
	 * navigation and reflow title branches act only while it is false, that is, on a zoomed page.
	 */
	private boolean _isOriginalSize;

	private boolean _isReflowToPDFZoomedEnabled;
	private boolean _isChainedSceneUsed;
	/**
	 * onGestureHandled sets this on a Scale gesture and a TouchUp clears it. While it is set, long
	 * press and single tap leave the title bar and the popup spinner alone.
	 */
	private boolean _isScaleGesture;

	// GUI
	private StackBar _stackBar;
	private SettingsPopupView _settingsPopup;
	private HelpPopupView _helpPopupView;

	/**
	 * History of documents to return to, shared by every instance. finish pops the top entry and
	 * opens it. An empty stack means this reader is the root document.
	 */
	private static Stack<DocumentHistoryEntry> _docStack = new Stack<DocumentHistoryEntry>();

	private boolean _isMenuBarButtonEnabled;

	/**
	 * True only from the end of buildReaderUI until finish or resetReader. Lifecycle, key and
	 * configuration code checks it before using _readerView and the built layouts.
	 */
	private boolean _isReadyReader;
	private boolean _isInitializedScreenSize;

	/**
	 * Enabled only when the intent carries glasspane bars. The glasspane then takes the place of
	 * the bar layout, the stack bar in the view tree, and the reflow and guided navigation
	 * objects.
	 */
	private boolean _enableGlasspane = false;
	private Glasspane _glasspane;
	private String[] _glasspaneBars;

	/**
	 * Loading view placed on top of the root layout. It is set to null as soon as fading starts,
	 * so it is removed only once.
	 */
	private View _loading;

	/**
	 * Page-load listener built together with the loading view. It fades out _loading and removes
	 * it once a current page has loaded.
	 */
	private ReaderView.OnPageLoadListener _loadingListener;
	/**
	 * Set on the first page selection so that the fallback removal timer is posted only once.
	 */
	protected boolean _isLoadingViewBeingRemoved = false;

	/**
	 * Records whether the browser bar was last shown, so that gestures and page changes call
	 * hideBrowserBar only while it is up.
	 */
	private boolean _isBrowserBarShowed;

	/**
	 * Layout element states taken from the intent, keyed by element ID. They are applied to the
	 * document model after parsing.
	 */
	private Map<String, LayoutElementState> _pendingStateInjection;

	/**
	 * Reading mode from the document's reflow settings, compared with
	 * ReflowSettings.GUIDED_NAVIGATION_MODE. It stays 0 in glasspane mode, where
	 * initReflowSettings is never called.
	 */
	private int _readingMode;

	public StatController getStatController() {
		return _statController;
	}

	public interface OnReaderStateListener {
		void onReaderReady(ReaderActivity activity);
		void onReaderBuildingUI(ReaderActivity activity);
	}

	/**
	 * A listener already in the list is ignored, so each listener is notified once per event.
	 */
	public static void addOnReaderStateListener(OnReaderStateListener listener) {
		if (_onReaderStateListener != null && !_onReaderStateListener.contains(listener)) {
			_onReaderStateListener.add(listener);
		}
	}

	public static void removeOnReaderStateListener(OnReaderStateListener listener) {
		if (_onReaderStateListener != null && _onReaderStateListener.contains(listener)) {
			_onReaderStateListener.remove(listener);
		}
	}

	/**
	 * Called from setIsReadyReader(true), after the reader UI has been built and attached.
	 */
	public void performOnReaderReadyListener() {
		for (OnReaderStateListener listener : _onReaderStateListener) {
			listener.onReaderReady(this);
		}
	}

	/**
	 * Called at the start of buildReaderUI, before the new reader view exists.
	 */
	public void performOnReaderBuildingUI() {
		for (OnReaderStateListener listener : _onReaderStateListener) {
			listener.onReaderBuildingUI(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature has to be requested before any content view is set. The fullscreen
		// flag hides the status bar for the whole activity.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Handler that posts the delayed loading-view fallback in removeLoadingView.
		_handler = SafeHandler.getInstance().createHandler();

		_readerGlobalListeners = new ReaderGlobalListener();
		_bookmarkController = null;
		_readerPersistance = null;
		_statController = null;

		// Releases the singletons left by an earlier document before initReader creates new ones
		// for this intent.
		resetReader();

		initReader(getIntent());

		// connectivity manager
		ConnectivityListener.addOnConnectivityChangedListener(_connectivityListener);

		// These registrations last until onDestroy. While they are in place, the dispatcher can
		// deliver fullscreen, quit and clipping requests to this activity.
		DispatchListenersManager.getInstance().addListener(OnLEFullscreenListener.class, this);
		DispatchListenersManager.getInstance().addListener(OnReaderQuitRequest.class, this);
		DispatchListenersManager.getInstance().addListener(OnClippingRequest.class, this);
	}

	private Handler _handler;

	/**
	 * Releases the per-document singletons, destroys the current reader view, clears the intent
	 * values and marks the reader not ready. onCreate, onNewIntent and the end of finish all call
	 * it, so the next document starts from empty state.
	 */
	private void resetReader() {
		// Must be destroy all local instances here.
		MetaDataPersistance.release();
		InputStreamFactory.release();
		if (_readerView != null) {
			_readerView.onDestroy();
		}

		_extraDocumentPath = null;
		_extraIssueID = null;
		_extraAndroidHash = null;

		setIsReadyReader(false);

		_isInitializedScreenSize = false;

		AVEDocumentParserFactory.releaseInstance();
		StatController.releaseInstance();
		BookmarkController.releaseInstance();
		ReadingMotionNavigator.releaseInstance();
		RenderPreviewsEngine.releaseInstance();
	}

	/**
	 * Only the change to ready notifies the state listeners; clearing the flag notifies nobody.
	 */
	private void setIsReadyReader(boolean isReady) {
		_isReadyReader = isReady;
		if (_isReadyReader) {
			performOnReaderReadyListener();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A new intent reuses this activity: the old document is torn down and the whole startup
		// chain runs again from the new extras.
		resetReader();

		initReader(intent);
	}

	/**
	 * Reads the intent, prepares persistence and the document's input stream factory, applies the
	 * debug options, and shows the loading UI. It also records the history entry, the state
	 * injection and the clipping settings. Nothing here opens the document; parsing begins only
	 * after the screen size is known and the hash has been checked.
	 */
	@SuppressLint("NewApi")
	private void initReader(Intent intent) {
		// With no extras, the path, issue ID and hash stay null as resetReader left them, so
		// checkIntegrety later reports the missing path.
		if (intent != null && intent.getExtras() != null) {
			_extraDocumentPath = intent.getExtras().getString(EXTRA_DOCUMENT_PATH);
			_extraIssueID = intent.getExtras().getString(EXTRA_ISSUE_ID);
			_extraAndroidHash = intent.getExtras().getString(EXTRA_ANDROID_HASH);
			_extraBeginAtLocation = (ReaderLocation) intent.getExtras().getSerializable(EXTRA_GO_TO_LOCATION);
			ReaderExtraOptions.getInstance().readExtras(intent.getExtras());

			// Persistence and the input stream factory are both keyed by the document path. The
			// factory also gets the value stored under "Key" in that document's metadata.
			Persistor.getInstance(this).initialize(_extraDocumentPath);

			String key = (String) MetaDataPersistance.getInstance(_extraDocumentPath).getData().get("Key");
			InputStreamFactory.getInstance(_extraDocumentPath, key);
		}

		_glasspaneBars = intent.getStringArrayExtra(EXTRA_OPTION_GLASSPANE_BARS);
		// Glasspane mode depends only on whether the bars array is present.
		_enableGlasspane = _glasspaneBars != null;

		ReaderEngineConstants.DEBUG_MODE = ReaderExtraOptions.getInstance().isLogEnable();

		String logFileName = ReaderExtraOptions.getInstance().getLogFileName();
		if (ReaderEngineConstants.DEBUG_MODE && logFileName != null) {
		}
		// If the app privately closed, we open a dialog to send files
		if (ReaderEngineConstants.DEBUG_MODE) {
			AFAveErrorReporter errorReporter = AFAveErrorReporter.getInstance(getApplicationContext(), "DPReader");
			errorReporter.CheckErrorAndSendMail(this);
		}

		buildUI();

		if (ReaderEngineConstants.DEBUG_ENABLE_HIERARCHY_VIEWER) {
			HierarchyViewerServer.get(this).addWindow(this);
		}
				
		// finish pops the pushed entry and reopens that document when this reader closes.
		if (intent.hasExtra(EXTRA_OPTION_HISTORY_ENTRY)) {
			_docStack.push((DocumentHistoryEntry)intent.getSerializableExtra(EXTRA_OPTION_HISTORY_ENTRY));
		}

		if (intent.hasExtra(EXTRA_OPTION_STATE_INJECTION)) {
			try {
				// The unchecked cast accepts any Map. If deserialization fails it is only logged,
				// and the field keeps its earlier value.
				_pendingStateInjection = (Map<String, LayoutElementState>)intent.getSerializableExtra(EXTRA_OPTION_STATE_INJECTION);
			} catch (Exception e) {
				Log.d(LOG_TAG, "Couldn't deserialize injected state!");
			}
		}

		// The class named in the extra becomes the default clipping activity, and clipping
		// gestures are switched on. If the name cannot be found, it is logged and the clipping
		// setup stays as it was.
		if (intent.hasExtra(EXTRA_OPTION_CLIPPING_ACTIVITY)) {
			try {
				Class<?> newActivity = Class.forName(intent.getStringExtra(EXTRA_OPTION_CLIPPING_ACTIVITY));
				ClippingToolActivity.setDefaultClippingToolActivity(newActivity);
				
				EventWellLayout.enableClippingGesture(true);
			} catch (ClassNotFoundException e) {
				Log.e(LOG_TAG, "Couldn't used the specified clipping activity (" + intent.getStringExtra(EXTRA_OPTION_CLIPPING_ACTIVITY) + ")");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Build all the view for the reader.
	 * It shows a loading in the center and then it will be replaced the real view.
	 */
	protected void buildUI() {		
		// setContentView(_rootLayout) in buildReaderUI later replaces this first content view.
		MainLayoutInitialization mainLayout = new MainLayoutInitialization(this, this);
		mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mainLayout.setGravity(Gravity.CENTER);

		// Each call to buildLoadingView makes a new view and replaces _loadingListener. After
		// these two calls, the first view is shown here. The second, kept in _loading, is the one
		// buildReaderUI adds to the root layout and the last-built listener removes.
		View loading = buildLoadingView();
		_loading = buildLoadingView();
		if (loading != null) {
			mainLayout.addView(loading);
		}
		
		setContentView(mainLayout);
		AFMultiOSWrapper.setSystemUiStatusBarVisible(mainLayout,false);
	}

	/**
	 * Build the loading view for the reader.
	 * Build either a default ProgressBar (if the param is -1)
	 * or inflate the customer layout.
	 * A listener is also built in order to remove the loading view when the current page is loaded.
	 *
	 * @return the loading view
	 */
	protected View buildLoadingView() {
		View loadingView;
		
		// If the user choose a customer layout, we inflate it
		if (ReaderExtraOptions.getInstance().getLoadingLayout() != -1) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			loadingView = inflater.inflate(ReaderExtraOptions.getInstance().getLoadingLayout(), null);
			loadingView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}

		// If not, we build a default loading
		else {
			loadingView = new ProgressBar(this);
			((ProgressBar) loadingView).setIndeterminate(true);

			// Builds an indeterminate spinner, 45 by 45 dp converted to pixels, centred in its
			// frame.
			loadingView.setLayoutParams(new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(this, 45), Pixels.convertDipsToPixels(this, 45), Gravity.CENTER));
		}

		// Build listener method
		// We use onCurrentPageLoaded to be sure what we remove the Loading View only when the user can see something
		_loadingListener = new ReaderView.OnPageLoadListener() {
			@SuppressLint("NewApi")
			@Override
			public void currentPageLoaded(LayoutContainer sender, int index) {
				// We use the tmpLoading variable to avoid a concurrency issue
				if (_loading != null) {
					final View tmpLoading = _loading;
					// Clearing _loading first means any later call, whether from the page-load
					// listener or the 3 second fallback, does nothing.
					_loading = null;

					// On API 11 and later the view fades to transparent over 1500 ms. When the
					// fade ends the view is removed and this listener is unregistered. Older
					// versions remove the view at once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						tmpLoading.animate()
							.alpha(0f)
							.setDuration(1500)
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) { }

								@Override
								public void onAnimationRepeat(Animator animation) { }

								@Override
								public void onAnimationEnd(Animator animation) {
									// finish sets _readerView to null, so these checks keep an
									// animation that ends late from failing.
									if (_rootLayout != null) {
										_rootLayout.removeView(tmpLoading);
									}

									if (_readerView != null) {
										_readerView.removeOnCurrentPageLoadListener(_loadingListener);
									}
								}

								@Override
								public void onAnimationCancel(Animator animation) { }
							});
					} else {
						if (_rootLayout != null) {
							_rootLayout.removeView(tmpLoading);
						}
					}
				}
			}
		};

		return loadingView;
	}

	/**
	 * @param width  The real screen size.
	 * @param height The real screen size.
	 */
	public void initializeScreenSize(int width, int height) {
		if (!_isInitializedScreenSize) {
			// we save the screen size as portrait dimensions
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				PORTRAIT_SCREEN_HEIGHT = height;
				PORTRAIT_SCREEN_WIDTH = width;
			} else {
				PORTRAIT_SCREEN_WIDTH = height;
				PORTRAIT_SCREEN_HEIGHT = width;
			}
			_isInitializedScreenSize = true;
			checkIntegrety();
		}
	}

	/**
	 * <strong>checkIntegrety</strong> checks that provided document is not modifed.
	 */
	public void checkIntegrety() {
		if (_extraDocumentPath != null) {
			File testFile = new File(_extraDocumentPath);
			if (testFile.exists()) {
				if (_extraIssueID != null) {
					new CheckHashAsyncTask(this, this, _extraDocumentPath, _extraIssueID, _extraAndroidHash).execute();
				} else {
					broadcastMessage(RESULT_CODE_ISSUEID_MISSING, getString(R.string.afdpreader_fatal_error_missing_issue_id));
					showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_missing_issue_id));
				}
			} else {
				broadcastMessage(RESULT_CODE_CANT_FIND_DOCUMENT, getString(R.string.afdpreader_fatal_error_cant_find_document));
				showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_cant_find_document));
			}
		} else {
			broadcastMessage(RESULT_CODE_PATH_MISSING, getString(R.string.afdpreader_fatal_error_missing_path));
			showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_missing_path));
		}
	}

	/**
	 * When loading errors are to be displayed, the user sees a dialog; its close button or a
	 * cancel finishes the activity through dialogResponse or dialogCancelled. Otherwise the
	 * activity finishes immediately.
	 */
	protected void showFatalErrorDialog(String error) {
		if (ReaderExtraOptions.getInstance().displayLoadingErrors()) {
			DialogUtils.showSimpleQuestionDial(this, android.R.drawable.ic_dialog_alert, getString(R.string.afdpreaderengine_dialog_title_error), error, getString(R.string.afdpreaderengine_dialog_btn_close), null, this, ACTION_DIALOG_ERROR);
		} else {
			finish();
		}
	}

	/**
	 * Sends a broadcast whose action is the package name followed by
	 * ".intent.action.notification". It carries the type "readerNotification", the code and the
	 * message, and the message may be null.
	 */
	private void broadcastMessage(int msgID, String message) {
		Intent i = new Intent(getPackageName() + ".intent.action.notification");
		i.putExtra("notificationType", "readerNotification");
		i.putExtra("notificationId", msgID);
		i.putExtra("notificationParameter", message);
		sendBroadcast(i);
	}

	@Override
	public void onHashChecked(boolean result) {
		if (result) {
			launchReaderWithPath();
		} else {
			Intent i = new Intent();
			i.putExtra(EXTRA_RESULT_ISSUE_ID, _extraIssueID);

			broadcastMessage(RESULT_CODE_CANT_VALID_HASH, getString(R.string.afdpreader_fatal_error_invalid_hash));
			showFatalErrorDialog(getString(R.string.afdpreader_fatal_error_invalid_hash));
		}
	}

	/**
	 * Creates the controller that parses the document off the UI thread and reports back to
	 * onAVEDocumentParsed. Any GUI XML path from the extras is set before parsing starts.
	 */
	private void launchReaderWithPath() {
		// The AVEDocument will be parse asynchronously to allows the user to see something.
		_documentController = new AVEDocumentController(this, _extraDocumentPath);
		String guiPath = ReaderExtraOptions.getInstance().getGuiXmlPath();
		if (!StringUtils.isNullOrEmpty(guiPath)) {
			_documentController.setGuiXmlPath(guiPath);
		}
		
		_documentController.setOnDocumentParsedListener(this);
		_documentController.parseDocumentAsync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Dissmiss Activity
		if (_readerView == null) {
			finish();
			return;
		}

		if (requestCode == REQUEST_CODE_MATRICE_VIEW) {
			if (data != null && data.getExtras() != null) {
				// The grid's position counts the pages of all articles, in the best layout.
				int indexPage = data.getExtras().getInt("ArticleID");
				int indexArticle = 0;
				// Example: articles of 3, 2 and 4 pages and a returned position of 4. Since 4 is
				// not below 3, it becomes 1 in article 1; 1 is below 2, so the result is article
				// 1, page 1.
				while (indexPage >= _aveDocument.getArticle(indexArticle).getLayout(getBestLayoutDescription()).getPages().size()) {
					indexPage -= _aveDocument.getArticle(indexArticle++).getLayout(getBestLayoutDescription()).getPages().size();
				}
				_readerView.goToPageInArticle(indexArticle, indexPage);
			}
		}
		else if (_readerView.isRequestCodeTargeted(requestCode)) {
			_readerView.onActivityResult(requestCode, resultCode, data);
		}
		else {
			// Result of the fullscreen reflow view
			if (requestCode == ReflowManager.REQUEST_CODE_REFLOW) {
				if (resultCode == Activity.RESULT_OK) {
					if (data != null && data.getExtras() != null) {
						// The reflow view returns a target ID. The reflow controller maps it to a
						// scene ID, and that scene's spread gives the article and page to show.
						String reflowTargetId = data.getExtras().getString("ExtraTargetId");
						if (_reflowController != null) {
							String sceneId = _reflowController.getSceneID(reflowTargetId);

							Map<String, Spread> scenes = _aveDocument.getScenes();
							Spread spread = null;
							if (scenes != null && scenes.containsKey(sceneId)) {
								spread = scenes.get(sceneId);
							}
							if (spread != null) {
								// With zoomed PDF enabled, the reader goes to the scene itself
								// along with its reading motions and restores the title bar.
								// Otherwise it resets the zoom to 1.0 and goes to the spread's
								// page.
								if (_isReflowToPDFZoomedEnabled) {
									_readerView.goToSceneInArticle(sceneId, spread.getArticleIndex(), spread.getReadingMotions());
									_reflowManager.setTitleBarText(_articleTitle);
								} else {
									_currentLayoutContainer.setScale(1.0);
									_readerView.goToPageInArticle(spread.getArticleIndex(), spread.getIndexInArticle(), false);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_readerView != null) {
			_readerView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The reader view resumes only when it is built and the window has focus. If focus arrives
		// later, onWindowFocusChanged resumes it.
		if (_readerView != null && _isReadyReader && this.hasWindowFocus()) {
			_readerView.onResume();
		}

		if (ReaderEngineConstants.DEBUG_ENABLE_HIERARCHY_VIEWER) {
			HierarchyViewerServer.get(this).setFocusedWindow(this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && _isReadyReader) {
			_readerView.onResume();
		}
	}

	@Override
	protected void onStop() {
		// _isReadyReader is set only after _readerView is created and is cleared before
		// _readerView is set to null, so the view exists here.
		if (_isReadyReader) {
			_readerView.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (_readerView != null) {
			_readerView.onDestroy();
		}
		DispatchListenersManager.getInstance().removeListener(OnLEFullscreenListener.class, this);
		DispatchListenersManager.getInstance().removeListener(OnReaderQuitRequest.class, this);
		DispatchListenersManager.getInstance().removeListener(OnClippingRequest.class, this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// A visible glasspane is hidden first; the next back press closes the reader.
		if (_enableGlasspane && _glasspane != null && _glasspane.getVisibility() == View.VISIBLE) {
			_glasspane.toggleVisibility();
		} else {
			finishReader();
			super.onBackPressed();
		}
	}
	
	public AVEDocumentController getDocumentController(){
		return _documentController;
	}
	
	public ReaderBarManager getReaderBarManager(){
		return _readerBarManager;
	}

	// ///////////////////////////
	// /**********************************************
	// * Document controller
	// */
	// ///////////////////////////
	private AVEDocumentController _documentController;

	/**
	 * On success, the options from the extras are copied into the document before initializeReader
	 * builds views from it. On failure, the user gets a toast, the failure is broadcast and the
	 * activity finishes.
	 */
	@Override
	public void onAVEDocumentParsed(boolean result, AVEDocument aveDocument) {
		if (result) {
			_aveDocument = aveDocument;
			if (_aveDocument != null) {
				_aveDocument.setCanZoom(ReaderExtraOptions.getInstance().isAllowedPinchToZoom());
				_aveDocument.setSubLayoutScrollBarsEnable(ReaderExtraOptions.getInstance().isSublayoutScrollBarsEnable());
				_aveDocument.setSubLayoutScrollBarsAlwaysVisible(ReaderExtraOptions.getInstance().isSublayoutScrollBarsAlwaysVisible());
				_aveDocument.setDisplayGlassPan(ReaderExtraOptions.getInstance().displayGlassPan());
			}

			if (_documentController != null) {
				_readers = _documentController.getReaders();
				initializeReader();
			}

			// Applied after initializeReader. When that call defers the UI for an orientation
			// change, the states reach the model before any view is built.
			if (_pendingStateInjection != null) {
				injectLEStates(_pendingStateInjection);
			}
		} else {
			Log.e(LOG_TAG, "AVEDocumentController did fail parsing document.");
			Toast.makeText(this, "Can't load document.", Toast.LENGTH_LONG).show();
			broadcastMessage(RESULT_CODE_CANT_PARSE_DOCUMENT, getString(R.string.afdpreaderengine_cant_read_file));
			finish();
		}
	}

	/**
	 * Null states are skipped. One ID can match descriptions in several layouts, and each of them
	 * gets the same state. An ID with no match is only logged.
	 */
	private void injectLEStates(Map<String, LayoutElementState> states) {
		for (Map.Entry<String, LayoutElementState> entry : states.entrySet()) {
			if (entry.getValue() != null) {
				List<LayoutElementDescription> layoutElements = _aveDocument.findLayoutElementDescriptionByIDInAllLayouts(entry.getKey());
				if (layoutElements.size() > 0) {
					for (LayoutElementDescription layoutElement : layoutElements) {
						layoutElement.injectState(entry.getValue());
					}
				} else {
					Log.e("Debug", "Couldn't apply LE state " + entry.getValue() + " for LE " + entry.getKey() + " : Can't find LE.");
				}
			}
		}
	}

	/**
	 * An orientation change is needed when the document has an H layout but no V layout while the
	 * device is in portrait, or the reverse while it is in landscape. In that case a one-shot
	 * listener builds the UI once the configuration change arrives through onConfigurationChanged.
	 * When no change is needed, the listener is removed and the UI is built at once.
	 */
	private void initializeReader() {
		boolean orientationMustChange = false;
		if (!_aveDocument.isAvailableVLayout() && _aveDocument.isAvailableHLayout() && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientationMustChange = true;
			_readyToBeDestroyed = false;
		} else if (!_aveDocument.isAvailableHLayout() && _aveDocument.isAvailableVLayout() && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientationMustChange = true;
			_readyToBeDestroyed = false;
		}
		ReaderGlobalListener.OnConfigurationChangedListener onConfigurationChangedListener = new ReaderGlobalListener.OnConfigurationChangedListener() {
			@Override
			public void onConfigurationChanged(Configuration newConfig) {
				// The listener removes itself first so that a later configuration change cannot
				// build the UI a second time.
				_readerGlobalListeners.removeOnConfigurationChangedListener(this);
				buildReaderUI();
			}
		};
		_readerGlobalListeners.addOnConfigurationChangedListener(onConfigurationChangedListener);
		
		ReaderView.applyOrientation(this, _aveDocument);
		
		if(!orientationMustChange){ 
			_readerGlobalListeners.removeOnConfigurationChangedListener(onConfigurationChangedListener);
			buildReaderUI();
		}
	}

	/**
	 * Must run after _readerView exists, because the stat, bookmark and persistence controllers
	 * are created with it. All of them share the ID from getDocumentUniqueID. No bookmark
	 * controller is made in glasspane mode, so that field stays null there.
	 */
	private void initControllers(AVEDocument document) {
		String uniqueID = getDocumentUniqueID();

		_zaveDownloadManager = new ZaveDownloadManager(this, document, _extraIssueID);
		_statController = StatController.getInstance(_readerView, document, uniqueID);
		if (!_enableGlasspane) {
			_bookmarkController = BookmarkController.getInstance(_readerView, uniqueID);	
		}		
		_readerPersistance = ReaderPersistance.getInstance(_readerView, document);
	}

	/**
	 * The issue ID identifies the document when it is given. If it is null or empty, the MD5 hash
	 * of the path is used instead, so the same path always yields the same ID.
	 */
	private String getDocumentUniqueID() {
		String id = _extraIssueID;
		if (StringUtils.isNullOrEmpty(_extraIssueID)) {
			id = MD5.getHashString(_extraDocumentPath);
		}
		return id;
	}

	@SuppressLint("NewApi")
	private void buildReaderUI() {
		try {
			performOnReaderBuildingUI();

			Persistor.getInstance(this).initialize(_extraDocumentPath);
			_readerView = new ReaderView(this, _aveDocument);
			_readerView.addPageChangeListener(this);
			initControllers(_aveDocument);			
			_documentsIndex = new DocumentsIndexManager(this);
			DocumentsIndexMangerClient.getInstance(this).createIndex(_aveDocument.getDocumentPath());
			RenderPreviewsEngine.getInstance().render(this, _aveDocument);
			
			if (!_enableGlasspane) {
				_barLayout = new FrameLayout(this);
				FrameLayout.LayoutParams paramBarLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				_barLayout.setLayoutParams(paramBarLayout);
				_readerBarManager = new ReaderBarManager(this, _barLayout, _aveDocument);
				// The bars may auto-hide when there is no manager or nothing is showing. Otherwise
				// they may hide only when no settings or help popup, no expanded stack bar and no
				// bookmark popup is open.
				_readerBarManager.setHideableCondition(new ReaderBarManager.Hideable() {
					@Override
					public boolean isHideable() {
						return _readerBarManager == null 
								|| !_readerBarManager.isShowing()
								|| ((_settingsPopup == null || !_settingsPopup.isShowing())
									&& (_helpPopupView == null || !_helpPopupView.isShowing())
									&& (_stackBar == null || _stackBar.isCollapsed())
									&& (_bookmarkController == null || !_bookmarkController.isPopupShowing()));
					}
				});
				if (_bookmarkController != null) {
					_bookmarkController.setBarManager(_readerBarManager);
				}
			}

			// We must show ScrollBar if the browseBar is show.
			boolean showScrolBars = false;
			// Example: a stack bar as the browse bar, with a menu bar type other than 2, turns the
			// scroll bars on. Any other browse bar, or menu bar type 2, leaves them off.
			BrowseBarDescription browseBarDesc = getBestLayoutDescription().getBrowseBar();
			if (browseBarDesc instanceof StackBarDescription && _aveDocument.getMenuBar().getBarType() != 2) {
				showScrolBars = true;
			}
			_readerView.showScrollBars(showScrolBars);

			// The height is the current screen height: PORTRAIT_SCREEN_HEIGHT in portrait, and
			// PORTRAIT_SCREEN_WIDTH, the short side, in landscape. With 800 by 1280 stored,
			// landscape gives a height of 800.
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				_readerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, PORTRAIT_SCREEN_HEIGHT));
			} else {
				_readerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, PORTRAIT_SCREEN_WIDTH));
			}

			/** Build StackBar and init params **/
			buildStackBar();
			/** Build the popups settings and help **/
			buildPopups();

			_readerViewLayout = new LinearLayout(this);
			_readerViewLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			_readerViewLayout.setOrientation(LinearLayout.VERTICAL);
			// The stack bar sits above the reader view in the vertical layout and starts with zero
			// height.
			if (!_enableGlasspane && _stackBar != null) {
				_readerViewLayout.addView(_stackBar);
			}
			_readerViewLayout.addView(_readerView);

			_rootLayout = new FrameLayout(this);
			_rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// Detach ReaderView eventWell to add it to the root layout
			_rootLayout.addView(_readerView.removeEventWellLayout());
			// Children stack in the order they are added: the event well at the bottom, then the
			// reader views, then the bars or the glasspane, with the loading view on top.
			_rootLayout.addView(_readerViewLayout);

			if (!_enableGlasspane) {
				_rootLayout.addView(_barLayout);
			}
			else {
				_glasspane = new Glasspane(this, getDocumentUniqueID(), _aveDocument, _readerView, _glasspaneBars);
				_rootLayout.addView(_glasspane);
			}              

			if (_loading != null) {
				_rootLayout.addView(_loading);
			}

			setContentView(_rootLayout);
			AFMultiOSWrapper.setSystemUiStatusBarVisible(_rootLayout,false);
			
			/** Init Reflow Manager **/
			if (!_enableGlasspane) {
				_readerGuidedNavigation = new GuidedNavigationController(_readerView, getReaderBarManager());
				_reflowManager = new ReflowManager(this, _readerView, _aveDocument, _readerBarManager);
				_reflowController = new ReflowController(_readerView, _readers, _aveDocument, _reflowManager);
			}
			// From this point, the first page that loads triggers the fade of the loading view.
			_readerView.addOnPageLoadListener(_loadingListener);

			// An explicit start location always wins. Without one, the saved article and page are
			// used when the document saves the last page read and still has them, and 0, 0 otherwise.
			if (_aveDocument.isLastPageReadSaved()) {
				if (_readerPersistance != null) {
					int firstArticle = _readerPersistance.getArticleIndex();
					int firstPage = _readerPersistance.getPageIndex();
					
					if (_extraBeginAtLocation != null) {
						_readerView.goToLocation(_extraBeginAtLocation);
					} else {
						_readerView.goToPageInArticle(firstArticle, firstPage);
					}
					// If neither the saved position nor the given one produced a layout container,
					// the reader falls back to page 0 of article 0.
					if (_readerView.getCurrentLayoutContainer() == null) {
						_readerView.goToPageInArticle(0, 0);
					}
				}
			} else {
				if (_extraBeginAtLocation != null) {
					_readerView.goToLocation(_extraBeginAtLocation);
				} else {
					_readerView.goToPageInArticle(0, 0);
				}
			}

			// Registers this activity with the event well as a gesture handler.
			_readerView.getEventWellLayout().addViewToHandelGesture(this);

			if (!_enableGlasspane) {
				// initReflowSettings has to come first, because the lines below read
				// _isMenuBarButtonEnabled, _readingMode and _isChainedSceneUsed, which it sets.
				initReflowSettings();
				if (_isMenuBarButtonEnabled) {
					_reflowManager.enableButtonMenuBar(true);
				}

				_readerGuidedNavigation.setRMNavigationMode(_readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE);
				_reflowController.getSceneHighlight().setIsChainedSecenUsed(_isChainedSceneUsed);
			}
			// Notifies the state listeners. From here on, lifecycle and key handling may use the
			// built views.
			setIsReadyReader(true);
		} catch (Exception e) {
			/*
			 * If any exception occurs, the reader is not initialized. We log it and close the reader.
			 */
			Log.e(LOG_TAG, "Reader is not well initialized");
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * The help image is replaced only when the extras give a drawable other than -1.
	 */
	private void buildPopups() {
		_settingsPopup = new SettingsPopupView(this, _aveDocument.getReaderSettings());
		_helpPopupView = new HelpPopupView(this);
		int helpResource = ReaderExtraOptions.getInstance().getHelpDrawable();
		if (helpResource != -1) {
			_helpPopupView.setHelpImageResource(helpResource);
		}
	}

	/**
	 * Only magazine-type documents get a stack bar. For other documents it stays null, and
	 * toggleStackBar does nothing.
	 */
	private void buildStackBar() {
		if (_aveDocument.getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag) {
			_stackBar = new StackBar(this);
			_stackBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
			_stackBar.setOnClickStackBarListener(this);
		}
	}

	/**
	 * Refreshes the stored portrait size, fits the reader view again once the new layout is done,
	 * and closes the popups and the browser bar. It then forwards the change to the global
	 * listeners, which include the deferred UI build from initializeReader. The size is refreshed
	 * first so that a UI built by that listener sees the new values.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only API 13 and later refresh the size here; on older versions the values from
		// initializeScreenSize stay.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Point size = DeviceUtils.getDisplaySize(this);
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				PORTRAIT_SCREEN_HEIGHT = size.y;
				PORTRAIT_SCREEN_WIDTH = size.x;
			} else {
				PORTRAIT_SCREEN_WIDTH = size.y;
				PORTRAIT_SCREEN_HEIGHT = size.x;
			}
		}

		if (_isReadyReader) {
			if (_rootLayout != null && _readerView != null) {
				// Uses two one-shot layout listeners. After the root has laid out, the reader view
				// gets the height for the new orientation; after the reader view has laid out at
				// that height, it is force-refreshed. Each listener removes itself, so each runs
				// once per change.
				_rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (_rootLayout != null && _readerView != null) {
							_rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							_readerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									if (_readerView != null) {
										_readerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
										_readerView.forceRefresh();
									}
								}
							});

							if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
								_readerView.getLayoutParams().height = ReaderActivity.PORTRAIT_SCREEN_HEIGHT;
							} else {
								_readerView.getLayoutParams().height = ReaderActivity.PORTRAIT_SCREEN_WIDTH;
							}
						}
					}
				});
			}
		}

		if (_settingsPopup != null && _settingsPopup.isShowing()) {
			_settingsPopup.dismiss();
		}

		if (_helpPopupView != null && _helpPopupView.isShowing()) {
			_helpPopupView.dismiss();
		}

		if (_reflowManager != null) {
			_reflowManager.removeReflowPopup();
		}
		// if _browserBarStateType equals to ADDING or ADDED, hide _reflowManager instantly
		if (_browserBarStateType == DisplayStateType.ADDED || _browserBarStateType == DisplayStateType.ADDING)
		{
			_reflowManager.hideBrowserBar(_browserBarStateType);
		}
		
		if (!_enableGlasspane) {
			if(_bookmarkController != null)
			{
				_bookmarkController.setScreenChanged(true);
			}
		}
		
		_readerGlobalListeners.performConfigurationChanged(newConfig);
	}

	// ///////////////////////////
	// /**********************************************
	// * MenuBarListener
	// */
	// ///////////////////////////

	@Override
	public int getNumberOfArticles() {
		return _aveDocument.getArticles().size();
	}

	@Override
	public int getNumberOfPages() {
		return _aveDocument.getNbrTotalPages();
	}

	@Override
	public List<String> getPagesNames() {
		// Page names are offered only when captions use page names; every other caption mode
		// returns null.
		if (_aveDocument.getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageName)) {
			return _aveDocument.getPagesNames();
		}
		return null;
	}

	@Override
	public String getFormatedPageIndex(int articleIndex) {
		// Returns the caption of the article's first page in the layout chosen by
		// getBestLayoutDescription.
		LayoutDescription bestLayout = getBestLayoutDescription();
		Page p = _aveDocument.getArticles().get(articleIndex).getLayout(bestLayout).getPages().get(0);
		return SpreadHelper.getPageCaptionForDisplay(p);
	}

	@Override
	public String getDisplayFormat() {
		// "%1$s" prints the first argument unchanged. It is returned only with page-name captions;
		// otherwise the result is null.
		String pageFormat = null;
		if (_aveDocument.getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageName)) {
			pageFormat = "%1$s";
		}

		return pageFormat;
	}

	@Override
	public Bitmap getThumbnailBitmap(int articleIndex, int height) {
		// Builds a thumbnail of the article's first page under a height constraint. Its thumbnail
		// path string is split into several files, whose bitmaps are joined under that constraint.
		PreviewConstraint pc = new PreviewConstraint(
				PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, height, true);
		LayoutDescription bestLayout = getBestLayoutDescription();
		String thumb = _aveDocument.getArticles().get(articleIndex)
				.getLayout(bestLayout).getPages().get(0)
				.getThumbnailFilePath();
		List<String> thumbnails = SpreadHelper.splitString(thumb);
		Bitmap thumbnailBitmap = SpreadHelper.concatBitmaps(thumbnails, pc);
		return thumbnailBitmap;
	}

	@Override
	public Bitmap getThumbnailBitmap(int articleIndex, float width) {
		// Same as the height version but with a width constraint. The width is rounded first, so
		// 120.5 becomes 121.
		PreviewConstraint pc = new PreviewConstraint(
				PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, Math
						.round(width), true);
		LayoutDescription bestLayout = getBestLayoutDescription();
		String thumb = _aveDocument.getArticles().get(articleIndex)
				.getLayout(bestLayout).getPages().get(0)
				.getThumbnailFilePath();
		List<String> thumbnails = SpreadHelper.splitString(thumb);
		Bitmap thumbnailBitmap = SpreadHelper.concatBitmaps(thumbnails, pc);
		return thumbnailBitmap;
	}

	@Override
	public Constants.Size getThumbnailBitmapSize(int articleIndex, int height) {
		// Computes the size the joined thumbnail would have under the height constraint, using the
		// same inputs as getThumbnailBitmap.
		PreviewConstraint pc = new PreviewConstraint(
				PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, height, true);
		LayoutDescription bestLayout = getBestLayoutDescription();
		String thumb = _aveDocument.getArticles().get(articleIndex)
				.getLayout(bestLayout).getPages().get(0)
				.getThumbnailFilePath();
		List<String> thumbnails = SpreadHelper.splitString(thumb);
		Constants.Size size = SpreadHelper.getSizeOfConcatBitmaps(thumbnails, pc);
		return size;
	}

	@Override
	public void onSeekChanged(int index) {
		if (!_enableGlasspane) {
			if (_readerBarManager != null) {
				_readerBarManager.removeDisplayTimeout();
			}
		}
	}

	@Override
	public Page getPage(int articleIndex, int pageIndex) {
		// Uses the same layout as getBestLayoutDescription. An out-of-range article or page index
		// makes the list lookup throw.
		Page page = _aveDocument.getArticles().get(articleIndex).getLayout(_aveDocument.getBestLayout(this)).getPages().get(pageIndex);
		return page;
	}

	@Override
	public Article getArticle(int articleIndex) {
		Article article = _aveDocument.getArticles().get(articleIndex);
		return article;
	}

	// ///////////////////////////
	// /**********************************************
	// * OnPageSelectedListener
	// */
	// ///////////////////////////
	@SuppressLint("NewApi")
	private void removeLoadingView(LayoutContainer layoutContainer) {
		// Fallback for the loading view: 3 seconds after the first page selection, it calls the
		// page-load listener itself if _loading is still set. The flag keeps this to a single
		// post.
		if (!_isLoadingViewBeingRemoved) {
			_isLoadingViewBeingRemoved = true;

			// Removes the loading view after a delay if it is still shown
			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (_loadingListener != null && _loading != null) {
						_loadingListener.currentPageLoaded(null, 0);
					}
				}
			}, 3000);
		}
	}

	/**
	 * Records the new current container and connects this activity to its page size and event-well
	 * callbacks. It updates the bars for the new article and tells the download manager and the
	 * preview engine which page is current. The first call also starts the loading-view fallback.
	 */
	@Override
	public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
		if (Debug.LOGENABLED) {
			Log.i(LOG_TAG, "onPageSelected with position [" + articleIndex + ", " + pageIndex + "]");
		}

		LayoutContainer layoutContainer = _readerView.getCurrentLayoutContainer();
		_currentLayoutContainer = layoutContainer;

		removeLoadingView(_currentLayoutContainer);

		layoutContainer.setOnPageSizeListener(this);
		layoutContainer.addOnCatchEventWellListener(this);
		Article article = _aveDocument.getArticle(articleIndex);

		if (!_enableGlasspane) {
			// The reflow detector reports to the reflow controller only when HTML reflow is
			// available.
			if (_reflowController.isAvailableReaderReflowHtml()) {
				layoutContainer.getReflowDetector().setOnReflowDetectorListener(_reflowController);
			}
	
			_readerBarManager.setArticleIndex(_readerView.getCurrentArticleIndex());
	
			// While guided navigation runs, the detector bar is hidden and, in guided mode, the
			// guided bar is shown. Otherwise all bars are hidden, and so is the browser bar if it
			// is showing.
			if (_readerView.getReadingMotionNavigator().isRunning()) {
				_readerBarManager.showDetectorGuidedNavBar(false);
				if (_readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE) {
					_readerBarManager.showGuidedNavBar(true);
				}
			} else {
				_readerBarManager.setLastBarTypeToNone();
				_readerBarManager.hideAllBars();
				if (_isBrowserBarShowed)
					_reflowManager.hideBrowserBar(DisplayStateType.ADDING);
			}
			
			_reflowManager.enableTitleBar(false);
		}

		// Notify the download manager of the current page.
		_zaveDownloadManager.changeCurrentPage(article.getPage(this, pageIndex));
		RenderPreviewsEngine.getInstance().changeCurrentPage(article.getPage(this, pageIndex));

		if (_stackBar != null) {
			_stackBar.collapse();
		}
	}

	public Article getCurrentArticle() {
		return _aveDocument.getArticles().get(_readerView.getCurrentArticleIndex());
	}

	/**
	 * Returns the layout the document picks for this activity. Captions, thumbnails, stack bar
	 * setup and the grid's index conversion all use it.
	 */
	public LayoutDescription getBestLayoutDescription() {
		return _aveDocument.getBestLayout(this);
	}

	/**
	 * At the original size, guided navigation stops unless a page change is under way, and the
	 * title bar and reflow popup go away. At any other size the navigation bar is updated. In
	 * glasspane mode only the flag is recorded.
	 */
	@Override
	public void onPageSizeChanged(boolean originalSize, Constants.Rect realRect) {

		this._isOriginalSize = originalSize;

		if (originalSize && !_enableGlasspane) {
			if (!_readerView.getReadingMotionNavigator().isPageChanging()) {
				_readerGuidedNavigation.stopGuidedNavigation();
			}
			_reflowManager.enableTitleBar(false);
			_reflowManager.removeReflowPopup();
		} else if (!_enableGlasspane) {
			_readerGuidedNavigation.updateNavigationBar();
		}
	}

	// ///////////////////////////
	// /**********************************************
	// * UI
	// */
	// ///////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Once the reader is ready, only the first press of the menu key is consumed. It toggles
		// the bars unless a reflow is detected outside guided mode, or in glasspane mode it
		// toggles the glasspane. Other keys and repeated presses go to the default handling.
		boolean result = false;
		if (_isReadyReader) {
			if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0) {

				if (!_enableGlasspane) {
					if (_readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE || !_reflowController.isReflowDetected()) {
						_readerBarManager.toggleMenuBrowseBar();
					}	
				}
				else {
					_glasspane.toggleVisibility();
				}
				
				result = true;
			}
		}

		if (!result) {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// ///////////////////////////
	// /**********************************************
	// * MenuBarListener
	// */
	// ///////////////////////////

	@Override
	public void onMenuAction(View parent, int action, AveActionDescription aveActionDescription) {
		
		// Actions are ignored unless the menu bar state is ADDED, so taps while it is animating or
		// hidden do nothing. In glasspane mode there is no bar manager, and every action passes.
		if (_enableGlasspane || _readerBarManager.getMenuBarDisplayStateType() == DisplayStateType.ADDED) {
		
			switch (action) {
			// next article
			case -2:
				_readerView.goToNextArticle();
				break;
	
			// previous article
			case -1:
				_readerView.goToPreviousArticle();
				break;
	
			// settings
			case 2:
				showSettingsPopup(parent);
				break;
	
			// help
			case 3:
				showHelpPopup(parent);
				break;
	
			// back
			case 1:
				finishReader();
				break;
	
			case 6:
				Toast.makeText(this, "TYPE_ASMALL not implemented yet", Toast.LENGTH_LONG).show();
				break;
	
			case 5:
				Toast.makeText(this, "TYPE_ABIG not implemented yet", Toast.LENGTH_LONG).show();
				break;
	
			// show stack bar
			case 4:
				// In glasspane mode this stack bar action toggles the glasspane instead of a stack
				// bar.
				if (_enableGlasspane) {
					_glasspane.toggleVisibility();
				}
				else {
					toggleStackBar();	
				}
				break;
	
			// matrice view
			case -10:
				startMatriceActivity();
				break;
	
			case 14:
				toggleStackBar();
				break;
	
			// summary
			case 7:
				_readerView.goToPageInArticle(_aveDocument.getIndexForSummaryArticle(), 0);
				break;
	
			// table of contents
			case 20:
				// The request goes through DispatchListenersManager to the OnTocRequest listeners,
				// which toggle the table of contents.
				DispatchListenersManager.getInstance().perform(new DispatchEvent<OnTocRequest>(OnTocRequest.class) {
					@Override
					public void dispatch(OnTocRequest event) {
						event.toggleToc();
					}
				});			
				break;
	
			// start gallery
			case 19:
				// Builds a gallery action starting at "first Image" in mode 0 and hands it to the
				// reader view's action controller.
				AveActionStartGallery actionStartGallery = new AveActionStartGallery();
				actionStartGallery.setImageStarter("first Image");
				actionStartGallery.setMode(0);
				_readerView.getAveActionController().onAveActionHappened(parent, actionStartGallery);
				break;
			
			// user action
			case 10:
				_readerView.getAveActionController().onAveActionHappened(parent, aveActionDescription);
				break;
	
			default:
				break;
			}
		}
	}

	/**
	 * Closes the reader as a user exit, broadcasting code -1 with no message before finishing.
	 */
	private void finishReader() {
		broadcastMessage(-1, null);
		_readyToBeDestroyed = true;
		finish();
	}

	@Override
	public void finish() {
		// Teardown runs after super.finish(). _isReadyReader is cleared so the view removal runs
		// once even if finish() is called again, and only the first call reopens a history entry.
		boolean wasFinishing = isFinishing();
		super.finish();

		//Delete all data here
		if (_isReadyReader) {
			if (_readerView != null) {
				_readerView.release();
			}
			_isReadyReader = false;
			_rootLayout.removeView(_readerView.removeEventWellLayout());
			_rootLayout.removeView(_readerViewLayout);
			_rootLayout.removeView(_barLayout);
			_readerViewLayout.removeAllViews();
		}

		// Every reference is dropped so the finished activity holds no document, views or
		// controllers. resetReader then releases the shared singletons.
		ConnectivityListener.removeOnConnectivityChangedListener(_connectivityListener);

		_documentController = null;
		_readers = null;
		_aveDocument = null;
		_barLayout = null;
		_readerGlobalListeners = null;

		_statController = null;
		_bookmarkController = null;

		_readerGuidedNavigation = null;
		_reflowController = null;
		_aveDocument = null;
		_currentLayoutContainer = null;
		_readerPersistance = null;
		_zaveDownloadManager = null;
		_readerBarManager = null;
		_settingsPopup = null;
		_stackBar = null;
		_reflowManager = null;

		_readerView = null;
		_loading = null;

		resetReader();

		if (ReaderEngineConstants.DEBUG_ENABLE_HIERARCHY_VIEWER) {
			HierarchyViewerServer.get(this).removeWindow(this);
		}
		System.gc();
		
		// The popped entry opens in ReaderPrivateActivity with its path, issue ID and element
		// states. initReader stores those states, and onAVEDocumentParsed injects them. Example:
		// with entries A and B on the stack, closing this reader opens B and leaves A.
		if (!wasFinishing && !_docStack.isEmpty()) {
			
			DocumentHistoryEntry entry = _docStack.pop();
			Intent intent = new Intent(this, ReaderPrivateActivity.class);
			intent.putExtra(ReaderActivity.EXTRA_DOCUMENT_PATH, entry.getDocumentPath());
			intent.putExtra(ReaderActivity.EXTRA_ISSUE_ID, entry.getIssueId());
			intent.putExtra(ReaderActivity.EXTRA_OPTION_STATE_INJECTION, (Serializable)entry.getLEStates());
			startActivity(intent);
		}
	}

	private void showSettingsPopup(View anchor) {
		_settingsPopup.show(anchor);
	}

	private void showHelpPopup(View anchor) {
		_helpPopupView.show(anchor);
	}

	/**
	 * Does nothing unless the best layout enables a stack bar and one exists. Before expanding, it
	 * reloads the articles and the current position, so the bar opens on the page being read.
	 * Collapsing needs no update.
	 */
	public void toggleStackBar() {
		LayoutDescription currentLayoutDesc = getBestLayoutDescription();

		if (currentLayoutDesc.isStackBarEnabled()) {
			if (_stackBar != null) {
				if (_stackBar.isCollapsed()) {
					boolean showOnlyFirstPageFromArticle = false;
					// The flag passed as showOnlyFirstPageFromArticle is true only when paging
					// mode is 1.
					if (_aveDocument.getPagingMode() == 1) {
						showOnlyFirstPageFromArticle = true;
					}

					_stackBar.setStackBarDescription(currentLayoutDesc, _aveDocument.getArticles(), showOnlyFirstPageFromArticle);
					_stackBar.setPosition(_readerView.getCurrentArticleIndex(), _readerView.getCurrentPageIndex());
					// The top margin equals the menu bar height, so the expanded stack bar opens
					// below the menu bar. The glasspane has no bar manager, and no margin.
					_stackBar.setTopMargin(_readerBarManager != null ? _readerBarManager.getHeightMenuBar() : 0);
					_stackBar.expand();
				} else {
					_stackBar.collapse();
				}
			}
		}
	}

	/**
	 * Hides the bars or fades out the glasspane, stops reading-motion navigation and opens the
	 * page grid for a result. The chosen position comes back through onActivityResult under
	 * REQUEST_CODE_MATRICE_VIEW.
	 */
	private void startMatriceActivity() {
		SpreadBarDescription spreadBarDesc = null;
		
		if (!_enableGlasspane) { 
			_readerBarManager.hideAllBars(); 
			_readerBarManager.setLastBarTypeToNone();
			spreadBarDesc = _readerBarManager.getBrowseBar() != null ? (SpreadBarDescription) _readerBarManager.getBrowseBar().getBrowseBarDescription() : null;
		}
		else {
			_glasspane.startFadeAnimation(false);
			BrowseBarDescription browseBarDesc = _glasspane.getBrowseBarDescription();
			if (browseBarDesc != null && browseBarDesc instanceof SpreadBarDescription) {
				spreadBarDesc = (SpreadBarDescription) browseBarDesc;
			}
		}
		
		_readerView.getReadingMotionNavigator().stop();

		String pageIndex = _readerView.getCurrentLayoutContainer().getPageModel().getIndex();

		// The document and the screen description go through ActivityExtraReference, keyed by the
		// target class. Only the current page's index travels in the intent, as a String.
		ActivityExtraReference.getInstance().putExtras(MatriceViewActivity.class, _aveDocument, spreadBarDesc != null ? spreadBarDesc.getSpreadScreenViewDescription() : null);
		
		Intent i = new Intent(this, MatriceViewActivity.class);
		i.putExtra("ArticleID", pageIndex);
		startActivityForResult(i, REQUEST_CODE_MATRICE_VIEW);
		// Fades the grid in, with no exit animation for the reader.
		overridePendingTransition(android.R.anim.fade_in, 0);
	}

	/**
	 * Labels loaded from resources on the first call to getPageLabelDisplay and reused afterwards.
	 */
	String menuBarLabelPage;
	String menuBarLabelPageOf;

	/**
	 * With PageIndex captions, the label reads: page label, caption, of label, total. For example,
	 * caption 3 with 12 pages gives the localized page word, then 3, then the localized of word,
	 * then 12. Other caption modes return just the caption.
	 */
	@Override
	public String getPageLabelDisplay() {
		LayoutContainer layoutContainer = _readerView.getCurrentLayoutContainer();
		String indexCurrentPage = SpreadHelper.getPageCaptionForDisplay(layoutContainer.getPageModel());

		String totalPages = String.valueOf(_aveDocument.getNbrTotalPages());
		StringBuilder stringBuilder = new StringBuilder();

		if (menuBarLabelPage == null) {
			menuBarLabelPage = getResources().getString(R.string.afdpreadermodel_menubar_label_page);
		}

		if (menuBarLabelPageOf == null) {
			menuBarLabelPageOf = getResources().getString(R.string.afdpreadermodel_menubar_label_page_of);
		}

		if (layoutContainer.getPageModel().getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex)) {
			stringBuilder.append(menuBarLabelPage).append(" ");
		}

		stringBuilder.append(indexCurrentPage);

		if (layoutContainer.getPageModel().getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex)) {
			stringBuilder.append(" ").append(menuBarLabelPageOf).append(" ").append(totalPages);
		}

		return stringBuilder.toString();
	}

	// ///////////////////////////
	// /**********************************************
	// * StackBarListener
	// */
	// ///////////////////////////
	@Override
	public void onPagedItemClick(View view, int indexArticle, int indexPage) {
		// Tapping the current page only collapses the bar. Tapping another page collapses it only
		// when it is fullscreen, and onPageSelected collapses it after the jump in any case.
		if (indexArticle == _readerView.getCurrentArticleIndex() && indexPage == _readerView.getCurrentPageIndex()) {
			if (_stackBar != null) {
				_stackBar.collapse();
			}
		} else {
			if (_stackBar != null && _stackBar.isFullScreenExpanded()) {
				_stackBar.collapse();
			}
			_readerView.goToPageInArticle(indexArticle, indexPage);
		}
	}

	// ///////////////////////////
	// /**********************************************
	// * CreateMenuItemListener
	// */
	// ///////////////////////////

	/**
	 * Opens the search panel over the document, with the index built for it.
	 */
	@Override
	public boolean onSearchRequested() {
		// SearchActivity receives the reader view and the index through ActivityExtraReference,
		// keyed by its class. Returning true marks the search request as handled.
		ActivityExtraReference.getInstance().putExtras(SearchActivity.class, _readerView, _documentsIndex);
		startActivity(new Intent(this, SearchActivity.class));
		return true;
	}

	@Override
	public View createView(int action) {
		// The bookmark controller builds the view for the given menu action.
		return _bookmarkController.createView(action);
	}

	// ///////////////////////////
	// /**********************************************
	// * ReaderView
	// */
	// ///////////////////////////

	public ReaderGlobalListener getGlobalListener() {
		return _readerView.getGlobalListener();
	}

	@Override
	public void goToArticle(int article) {
		_readerView.goToPageInArticle(article, -1);
	}

	@Override
	public void goToLocation(ReaderLocation loc, boolean withAnimation) {
		_readerView.goToLocation(loc, withAnimation);
	}

	@Override
	public void dialogCancelled(Object tag) {
		// Any answer to the fatal error dialog, or cancelling it, closes the activity.
		if (tag.equals(ACTION_DIALOG_ERROR)) {
			finish();
		}
	}

	@Override
	public void dialogResponse(boolean response, Object tag) {
		if (tag.equals(ACTION_DIALOG_ERROR)) {
			finish();
		}
	}
	
	
	/**
	 * Handles the start of each gesture a layout container catches. It stores the container and
	 * the point for onCatchEndGesture. Outside glasspane mode, it then drives guided navigation,
	 * smart zoom, the reflow title bar, the popup and the spinner according to the gesture type.
	 * Scale and confirmed single taps also act in glasspane mode. Exceptions are printed and
	 * swallowed, so a failure here does not reach the caller.
	 */
	@Override
	public void onCatchBeginGesture(LayoutContainer parent, ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point p) {
		try {
			_currentLayoutContainer = parent;
			_currentPoint = p;
			
			if (!_enableGlasspane) {
				// A double tap hides the browser bar. It then either acts on the running
				// navigation according to the detected motion's type, or starts navigation or
				// smart zoom when a reading motion lies under the point. The reflow popup is
				// removed in every case.
				if (type.equals(ITouchEventWell.GestureType.DoubleTap)) {
					if (_isBrowserBarShowed) {
						_reflowManager.hideBrowserBar(DisplayStateType.ADDING);
					}
	
					if (_readerView.getReadingMotionNavigator().isRunning()) {
						ReadingMotion rm = _readerGuidedNavigation.getDetectedReadingMotion();
						if (rm != null) {
							// Type "711" hides the title and closes the navigation bar. Type "730"
							// smart-zooms only when a reading motion lies under the point.
							if (rm.getType().equals("711")) {
								_reflowManager.enableTitleBar(false);
								_readerGuidedNavigation.closeBar(parent);
							}
	
							else if (rm.getType().equals("730") && parent.isAvailableReadingMotion(_currentPoint)) {
								_readerGuidedNavigation.startSmartZooming(_currentPoint, parent);
							}
						}
					} else if (parent.isAvailableReadingMotion(_currentPoint)) {
						ReadingMotion rm = _readerGuidedNavigation.getDetectedReadingMotion();
						if (rm != null) {
							if (!rm.getType().equals("730")) {
								_readerGuidedNavigation.startGuidedNavigation(false, ReadingMotionNavigator.ReadingMotionDirection.NONE);
							} else {
								_readerGuidedNavigation.startSmartZooming(_currentPoint, parent);
							}
						}
	
						// When a reflow is detected, the article title goes to the title bar and
						// the popup, and the title bar is shown.
						if (_reflowController.isReflowDetected()) {
							_articleTitle = _reflowController.getArticleTitle();
							_reflowManager.setTitleBarText(_articleTitle);
							_reflowManager.setPopupTitle(_articleTitle);
							_reflowManager.enableTitleBar(true);
						}
					}
					_reflowManager.removeReflowPopup();
				}
	
				else if (type.equals(ITouchEventWell.GestureType.LongPress)) {
	
					// A long press on a reading motion with a detected reflow prepares the popup
					// title and the spinner, unless a scale gesture is in progress.
					if (parent.isAvailableReadingMotion(p) && _reflowController.isReflowDetected()) {
						_articleTitle = _reflowController.getArticleTitle();
						if (!_isScaleGesture) {
							_reflowManager.enableTitleBar(false);
							_reflowManager.setPopupTitle(_articleTitle);
							_reflowManager.enablePopupSpinner(true);
						}
					}
				}
	
				else if (type.equals(ITouchEventWell.GestureType.TouchUp)) {
					// A finger lifting ends any scale gesture, which lets later taps change the
					// title again.
					_isScaleGesture = false;
					_reflowManager.enablePopupSpinner(false);
				}
	
				else if (type.equals(ITouchEventWell.GestureType.Scale) || type.equals(ITouchEventWell.GestureType.ScrollHorizontal) || type.equals(ITouchEventWell.GestureType.ScrollVertical)) {
					_reflowManager.enablePopupSpinner(false);
					
					if (_isBrowserBarShowed) {
						_reflowManager.hideBrowserBar(DisplayStateType.ADDING);
					}
					
					// A running navigation is paused. In guided mode, with the detector on and a
					// motion type other than "730", the detector bar is shown and the guided bar
					// hidden. When zoomed on a detected reflow without running navigation,
					// startGuidedNavigationWithoutReadingNextSplitedRZ is called instead.
					if (_readerView.getReadingMotionNavigator().isRunning()) {
						ReadingMotion rm = _readerGuidedNavigation.getDetectedReadingMotion();
						_readerView.getReadingMotionNavigator().pause();
	
						if (_aveDocument.getReaderSettings().isRMDetectorActivated()) {
							if (_readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE) {
								if (!rm.getType().equals("730")) {
									_readerBarManager.showDetectorGuidedNavBar(true);
								}
							}
						}
						
						_readerBarManager.showGuidedNavBar(false);
					} else if (!_isOriginalSize && _reflowController.isReflowDetected()) {
						_readerGuidedNavigation.startGuidedNavigationWithoutReadingNextSplitedRZ(false);
					}
	
					_reflowManager.removeReflowPopup();
				}
			}
	
			// A scale gesture removes the current container's mask in either mode.
			if (type.equals(ITouchEventWell.GestureType.Scale)) {
				_readerView.getCurrentLayoutContainer().removeMask();
			}
	
			if (type.equals(ITouchEventWell.GestureType.SingleTapUpConfirmed)) {
				parent.invalidate();
	
				if (!_enableGlasspane) {
					if (_readingMode == ReflowSettings.GUIDED_NAVIGATION_MODE || !parent.isAvailableReadingMotion(p) || !_reflowController.isReflowDetected()) {
						_readerBarManager.toggleMenuBrowseBar();
					}
	
					if (_stackBar != null) {
						_stackBar.collapse();
					}
					
					// Outside a scale gesture, the title bar is hidden. Without a reflow the popup
					// is removed; with one, the popup gets the article title.
					if (!_isScaleGesture) {
						_reflowManager.enableTitleBar(false);
						if (!_reflowController.isReflowDetected()) {
							_reflowManager.removeReflowPopup();
						} else {
							_articleTitle = _reflowController.getArticleTitle();
							_reflowManager.setPopupTitle(_articleTitle);
						}
					}
				}
				else if(_enableGlasspane){
					_glasspane.toggleVisibility();
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After a scale or scroll on a zoomed page with a detect event, the reading motion under the
	 * gesture's start point selects the reflow title, and titles are pushed only when they change.
	 * Without a detect event, or at the original size, the title bar is hidden. Double taps and
	 * glasspane mode are left alone.
	 */
	@Override
	public void onCatchEndGesture(LayoutContainer parent, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
		/** Manage REFLOW : check if reflow mode and reflow available in current scene **/
		try {
			if (!_enableGlasspane) {
				if (gestureType != ITouchEventWell.GestureType.DoubleTap) {
					if (gestureType.equals(ITouchEventWell.GestureType.Scale) || gestureType.equals(ITouchEventWell.GestureType.ScrollHorizontal) || gestureType.equals(ITouchEventWell.GestureType.ScrollVertical)) {
						if (_readerGuidedNavigation.getLastRMDetectEvent() != null && !_isOriginalSize) {
							ReadingMotion readingMotion = parent.getReadingMotion(_currentPoint);

							if (_reflowController.isReflowMode() && _reflowController.isAvailableReaderReflowHtml() && !_isOriginalSize && readingMotion != null) {
								_reflowManager.enableTitleBar(true);
								_reflowController.setCurrentReadingMotion(readingMotion);
								String title = _reflowController.getArticleTitle();
								if (!_articleTitle.equals(title)) {
									_articleTitle = title;
									_reflowManager.setTitleBarText(_articleTitle);
									_reflowManager.setPopupTitle(_articleTitle);
								}
							}
						} else {
							_reflowManager.enableTitleBar(false);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getDocumentPath() {
		return _aveDocument.getDocumentPath();
	}

	/**
	 * A horizontal page swipe clears the reflow popup, the guided bar and the browser bar. It also
	 * stops any bookmark bar in progress and marks the bookmark controller as scrolling until
	 * onGestureEnded. A scale hides the guided bar and sets _isScaleGesture, which the next
	 * TouchUp clears.
	 */
	@Override
	public void onGestureHandled(ITouchEventWell eventWell, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point pPrecision) {
		try {
			if (!_enableGlasspane) {
				if (eventWell instanceof PagerLayoutEventWell) {
					if (gestureType == ITouchEventWell.GestureType.ScrollHorizontal) {
						_reflowManager.removeReflowPopup();

						if (_readerBarManager != null) {
							_readerBarManager.showGuidedNavBar(false);
						}

						if (_isBrowserBarShowed) {
							_reflowManager.hideBrowserBar(DisplayStateType.ADDING);
						}

						// to reset
						if (!_enableGlasspane && _bookmarkController != null && _readerBarManager != null && _readerBarManager.getBookmarkBar() != null) {
							// A bookmark bar that is still animating in has its animation
							// cancelled before it is detached.
							if (_readerBarManager.getBookmarkBar().getDisplayStateType() == DisplayStateType.ADDING
									&& _readerBarManager.getBookmarkBar().getAnimation() != null)
								_readerBarManager.getBookmarkBar().getAnimation().cancel();
							_readerBarManager.getBookmarkBar().removeFromParentView();
							_readerBarManager.cancelRemovingBookmarkBar();
							_bookmarkController.cancelShowingBookmarBar();
							_bookmarkController.setScolling(true);
						}
					}
				}
			}

			if (gestureType == ITouchEventWell.GestureType.Scale) {
				if (!_enableGlasspane && _readerBarManager != null) {
					_readerBarManager.showGuidedNavBar(false);
				}
				_isScaleGesture = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the scrolling state set in onGestureHandled and lets the bookmark bar show for the page
	 * the swipe landed on.
	 */
	@Override
	public void onGestureEnded(ITouchEventWell eventWell, ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
		if (!_enableGlasspane) {
			try {

				if (!_enableGlasspane) {
					if (eventWell instanceof PagerLayoutEventWell) {
						if (gestureType == ITouchEventWell.GestureType.ScrollHorizontal) {
							if (!_enableGlasspane && _bookmarkController != null && _readerBarManager != null && _readerBarManager.getBookmarkBar() != null) {
								_bookmarkController.setScolling(false);
								_bookmarkController.showBookmarkBarOnPageScrolled();
							}

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirrors the browser bar state into the reflow manager. REMOVING and ADDED clear the shown
	 * flag and hide the bar. ADDING shows it once, until the flag is cleared again.
	 */
	@Override
	public void onBrowserBarStateTypeChanged(DisplayStateType displayStateType) {
		if (_reflowManager != null) {
			_browserBarStateType = displayStateType;
			if (displayStateType == DisplayStateType.REMOVING || displayStateType == DisplayStateType.ADDED) {
				_isBrowserBarShowed = false;
				_reflowManager.hideBrowserBar(displayStateType);
			} else if (displayStateType == DisplayStateType.ADDING && !_isBrowserBarShowed) {
				_isBrowserBarShowed = true;
				_reflowManager.showBrowserBar(displayStateType);
			}
		} else {
			if (displayStateType == DisplayStateType.ADDING && !_isBrowserBarShowed) {
				_isBrowserBarShowed = true;
				_reflowManager.showBrowserBar(displayStateType);
			}
		}
	}

	/**
	 * Copies the document's reflow settings into the fields that buildReaderUI, the gesture
	 * handlers and the page handlers read.
	 */
	private void initReflowSettings() {
		_readingMode = _aveDocument.getReflowSettings().getReadingMode();
		_isMenuBarButtonEnabled = _aveDocument.getReflowSettings().isMenuBarButtonEnabled();
		_isReflowToPDFZoomedEnabled = _aveDocument.getReflowSettings().isReflowToPDFZoomedEnabled();
		_isChainedSceneUsed = _aveDocument.getReflowSettings().isChainedSceneUsed();
	}

	public GuidedNavigationController getReaderGuidedNavigation() {
		return _readerGuidedNavigation;
	}

	public LayoutContainer getCurrentLayoutContainer() {
		return _currentLayoutContainer;
	}

	public Constants.Point getCurrentPoint() {
		return _currentPoint;
	}

	public ReflowController getReflowController() {
		return _reflowController;
	}

	public BookmarkController getBookmarkController() {
		return _bookmarkController;
	}

	/**
	 * When a layout element goes fullscreen, this hides all bars, or fades out the glasspane in
	 * glasspane mode.
	 */
	@Override
	public void onLEStartFullscreen() {
		if (!_enableGlasspane) {
			_readerBarManager.hideAllBars();
		}
		else {
			_glasspane.startFadeAnimation(false);
		}
	}

	/**
	 * Forwards connectivity changes to the OnConnectivityChangedListener listeners registered with
	 * DispatchListenersManager. It is added in onCreate and removed in finish.
	 */
	private ConnectivityListener.OnConnectivityChangedListener _connectivityListener = new ConnectivityListener.OnConnectivityChangedListener() {
		@Override
		public void onConnectivityChanged(final boolean isActive) {
			DispatchListenersManager.getInstance().perform(new DispatchEvent<ConnectivityListener.OnConnectivityChangedListener>(ConnectivityListener.OnConnectivityChangedListener.class) {
				@Override
				public void dispatch(ConnectivityListener.OnConnectivityChangedListener event) {
					event.onConnectivityChanged(isActive);
				}
			});
		}
	};

	/* Nested Readers Handling */
	public boolean isRootDocument() {
		// An empty history means there is no earlier document to reopen when this one closes.
		return _docStack.isEmpty();
	}
	
	/**
	 * The root document closes as a user exit. A nested reader finishes plainly, so finish reopens
	 * the previous document.
	 */
	@Override
	public void onQuitCurrentReaderRequest() {
		if (isRootDocument()) {
			finishReader();
		} else {
			finish();
		}
	}
	
	/**
	 * Emptying the history first makes finish reopen nothing.
	 */
	@Override
	public void onQuitAllReadersRequest() {
		_docStack.clear();
		finishReader();
	}
	
	@Override
	public void onQuitNestedReadersRequest() {
		// setSize(1) keeps only the oldest entry, which finish then pops and reopens. For example,
		// with entries A, B and C, only A remains and A opens.
		if (!isRootDocument()) {
			_docStack.setSize(1);
			finish();
		}
	}
	
	Runnable _endScaleGestureRunnable = new Runnable() {

		@Override
		public void run() {
			_isScaleGesture = false;
		}
	};
	
	/**
	 * A glasspane that is not GONE fades out before the clipping activity opens with the reader
	 * view and the current selection.
	 */
	@Override
	public void requestClippingTool(Rect currentSelection) {
		if (_glasspane != null && _glasspane.getVisibility() != View.GONE) {
			_glasspane.startFadeAnimation(false);
		}
		ClippingToolActivity.start(this, _readerView, currentSelection);
	}
}
