/*
 * Runs the kiosk's tabbed home screen: an action bar whose store, library and web tabs are each
 * switched on by ActionBarSettings, and a content area holding one component (an issues view or a
 * web view) together with its controller. Selecting a tab starts this activity again with an
 * intent carrying the tab id and display mode. initialization reads that intent, builds the
 * matching component and applies the display mode, and is reached from onCreate, onNewIntent and
 * onRestoreInstanceState. Lifecycle calls are forwarded to the current controller. Opening an
 * issue locks touch, lets a reader factory resolve the reader activity, and unlocks once the
 * factory calls back.
 */
package com.ralvavan.dp.template.kiosk.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.ralvavan.dp.template.kiosk.component.issues.IssuesLayout;
import com.ralvavan.dp.template.kiosk.component.issues.KioskIssuesController;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewController;
import com.ralvavan.dp.template.kiosk.component.webview.WebViewLayout;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.ui.ListIssueViewSwitcher;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.dp.template.kiosk.widget.DisplayModeButton;
import com.ralvavan.dp.template.kiosk.widget.actionbar.ActionBarSettings;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.postkolik.vdp.R;

/**
 * Receives callbacks from four sources: issue actions and dialogs from the kiosk controllers,
 * display-mode changes from DisplayModeButton, tab selection from the action bar, and reader
 * resolution from IReaderFactory.
 */
public class KioskMainTabActivity extends KioskBaseActivity implements
		KioskIssuesController.IssueActionListener, KioskController.KioskDialogListener,
		DisplayModeButton.DisplayModeListener, ActionBar.TabListener,
		IReaderFactory.EventsListener<Intent>{

	/**
	 * These extra keys are used both in the intents that switch tabs and in the saved-instance
	 * bundle, so readIntent can parse either one.
	 */
	public static final String EXTRA_TAB_ID = "extra_tab";
	public static final String EXTRA_ISSUE_ID = "extra_issueId";
	public static final String EXTRA_DEFAULT_DISPLAYMODE = "extra_displayMode";
	public static final int REQUEST_CODE_PLAYER = 77;

	private static final String DEFAULT_TAB_TITLE = "";

	/**
	 * Display mode that configDisplayMode applies after each rebuild, taken from the intent or
	 * from the stored default.
	 */
	private int _extraDisplayMode;
	private LinearLayout _mainLayout;
	/**
	 * The component shown in the content area and its controller; both are replaced together by
	 * buildContentTab.
	 */
	private ViewGroup _componentLayout;
	private IComponentController _componentController;

	/**
	 * Two display-mode buttons, one from the issues layout and one from the action bar;
	 * onDisplayModeActivated keeps whichever of them exist in the same mode.
	 */
	private DisplayModeButton _displayModeButtonFromIssuesLayout;
	private DisplayModeButton _displayModeButtonFromActionBar;

	private ActionBar.Tab _actionBarTabStore;
	private ActionBar.Tab _actionBarTabLibrary;
	private ActionBar.Tab _actionBarTabWeb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 70 = store, 71 = library
		_currentTabID = isStoreEnabled() ? SECTION_ID_STORE : SECTION_ID_LIBRARY;
		// The start-up defaults above are overwritten by readIntent whenever the intent has
		// extras.
		_extraDisplayMode = ListIssueViewSwitcher.DISPLAY_MODE_GRID;
		_displayModeButtonFromIssuesLayout = null;

		// Gets the kiosk controller with the application context before any view or tab is built.
		KioskController.getInstance(getApplicationContext());

		buildActionBar();

		// A recreated activity skips this step, because onRestoreInstanceState rebuilds the
		// content from the saved bundle instead.
		if (savedInstanceState == null) {
			initialization(getIntent());
		}
	}

	@SuppressLint("NewApi")
	public void buildActionBar() {
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setLogo(R.drawable.afdptek_actionbar_logo);

		// Every tab below is tagged with its section id, and onTabSelected routes on that tag.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		_actionBarTabStore = null;
		_actionBarTabLibrary = null;
		_actionBarTabWeb = null;


		if (ActionBarSettings.getInstance().isStoreTabEnabled()) {
			_actionBarTabStore = getSupportActionBar().newTab();
			// When the configurable title resource matches DEFAULT_TAB_TITLE, the generic store
			// label is shown instead.
			if (getResources().getString(R.string.afdptek_public_store_tab_title).equals(DEFAULT_TAB_TITLE)) {
				_actionBarTabStore.setText(R.string.store);
			} else {
				_actionBarTabStore.setText(R.string.afdptek_public_store_tab_title);
			}
			// Tab icons appear only when ActionBarSettings turns them on and the device is not a
			// phone.
			if (ActionBarSettings.getInstance().isTabIconEnabled() && !(DeviceUtils.getDeviceType(this) == DeviceUtils.DeviceType.PHONE)) {
				_actionBarTabStore.setIcon(createTabDrawableIcon(R.drawable.afdptek_actionbar_ic_store_selector));
			}
			_actionBarTabStore.setTag(SECTION_ID_STORE);
			_actionBarTabStore.setTabListener(this);
			getSupportActionBar().addTab(_actionBarTabStore);
		}

		if (ActionBarSettings.getInstance().isLibTabEnabled()) {
			_actionBarTabLibrary = getSupportActionBar().newTab();
			if (getResources().getString(R.string.afdptek_public_lib_tab_title).equals(DEFAULT_TAB_TITLE)) {
				_actionBarTabLibrary.setText(R.string.library);
			} else {
				_actionBarTabLibrary.setText(R.string.afdptek_public_lib_tab_title);
			}
			if (ActionBarSettings.getInstance().isTabIconEnabled() && !(DeviceUtils.getDeviceType(this) == DeviceUtils.DeviceType.PHONE)) {
				_actionBarTabLibrary.setIcon(createTabDrawableIcon(R.drawable.afdptek_actionbar_ic_library_selector));
			}
			_actionBarTabLibrary.setTag(SECTION_ID_LIBRARY);
			_actionBarTabLibrary.setTabListener(this);
			getSupportActionBar().addTab(_actionBarTabLibrary);
		}

		if (ActionBarSettings.getInstance().isWebTabEnabled()) {
			_actionBarTabWeb = getSupportActionBar().newTab();
			_actionBarTabWeb.setText(R.string.afdptek_public_web_tab_title);
			if (ActionBarSettings.getInstance().isTabIconEnabled() && !(DeviceUtils.getDeviceType(this) == DeviceUtils.DeviceType.PHONE)) {
				_actionBarTabWeb.setIcon(createTabDrawableIcon(R.drawable.afdptek_actionbar_ic_website_selector));
			}
			_actionBarTabWeb.setTag(SECTION_ID_WEB);
			_actionBarTabWeb.setTabListener(this);
			getSupportActionBar().addTab(_actionBarTabWeb);
		}

		// Forces onCreateOptionsMenu to run again so the subscription and account items are
		// rebuilt.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Subscription is only visible if there is at least one subscription available
		if (KioskKitController.getInstance(this).getAvailableSubscriptions().size() > 0) {
			// Menu item ids reuse the section ids, so onOptionsItemSelected can hand them to
			// startActivity(int), which opens dialogs for these two sections.
			menu.add(0, SECTION_ID_SUBSCRIPTION, 0, R.string.afdptek_menu_item_subscription)
					.setIcon(createDrawableIcon(R.drawable.afdptek_actionbar_ic_subscribe_selector))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (ActionBarSettings.getInstance().isAccountMenuEnabled()) {
			menu.add(0, SECTION_ID_ACCOUNT, 1, R.string.afdptek_menu_item_account)
					.setIcon(createDrawableIcon(R.drawable.afdptek_actionbar_ic_account_selector))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Insets the icon by the tab padding on top, right and bottom, with double padding on the
	 * right and none on the left. For example, a padding of 4px gives insets of 0, 4, 8 and 4.
	 */
	private Drawable createTabDrawableIcon(int iconRes) {
		int padding = (int) this.getResources().getDimension(R.dimen.afdptek_actionbar_tab_item_padding);

		Drawable drawable = new InsetDrawable(this.
				getResources().getDrawable(iconRes), 0, padding, padding * 2, padding);

		// MULTIPLY tints the icon's colours with the configured filter colour.
		if (ActionBarSettings.getInstance().isIconColorFilterEnabled()) {
			drawable.setColorFilter(ActionBarSettings.getInstance().getIconColorFilter(), PorterDuff.Mode.MULTIPLY);
		}
		return drawable;
	}

	/**
	 * Same as createTabDrawableIcon, except the padding is even on all four sides.
	 */
	private Drawable createDrawableIcon(int iconRes) {
		int padding = (int) this.getResources().getDimension(R.dimen.afdptek_actionbar_tab_item_padding);
		Drawable drawable = new InsetDrawable(this.
				getResources().getDrawable(iconRes), padding, padding, padding, padding);
		if (ActionBarSettings.getInstance().isIconColorFilterEnabled()) {
			drawable.setColorFilter(ActionBarSettings.getInstance().getIconColorFilter(), PorterDuff.Mode.MULTIPLY);
		}
		return drawable;
	}

	/**
	 * Asking for the tab already shown does nothing. This is what stops the select() calls in
	 * buildContentTab from starting the activity again. The store, library and web sections start
	 * this activity again with CLEAR_TOP and the tab id, the account and subscription sections
	 * open dialogs, and any other id only logs a warning.
	 */
	public void startActivity(int sectionID) {
		if (sectionID != _currentTabID) {
			Intent i = null;
			switch (sectionID) {
				case SECTION_ID_STORE:
					i = new Intent(this, KioskMainTabActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra(EXTRA_TAB_ID, sectionID);
					break;
				case SECTION_ID_LIBRARY:
					i = new Intent(this, KioskMainTabActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra(EXTRA_TAB_ID, sectionID);
					// Only a library switch forces grid mode. The other tabs send no display mode,
					// so readIntent falls back to the stored default.
					i.putExtra(EXTRA_DEFAULT_DISPLAYMODE, ListIssueViewSwitcher.DISPLAY_MODE_GRID);
					break;
				case SECTION_ID_WEB:
					i = new Intent(this, KioskMainTabActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra(EXTRA_TAB_ID, sectionID);
					break;
				case SECTION_ID_ACCOUNT:
					openAccountDialog();
					return;
				case SECTION_ID_SUBSCRIPTION:
					openSubscribeDialog();
					return;
				default:
					break;
			}
			if (i != null) {
				this.startActivity(i);
				this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			} else {
				Log.w("KioskActivity", " switching to unknown TAB : id = " + sectionID);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (_componentController != null) {
			_componentController.onStart();
		}
	}

	/**
	 * The order matters. readIntent sets _currentTabID and _extraDisplayMode, buildContentTab uses
	 * the tab id and captures the issues-layout button, and configDisplayMode then needs that
	 * button and the display mode.
	 */
	public void initialization(Intent intent) {
		// Parsing values sent by the intent
		readIntent(intent);

		// -------------------------------//
		// ---- CONTENT TAB ----//
		// -------------------------------//
		// Loading the content tab for the current selected item
		buildContentTab();
		configDisplayMode();

		// Binds the controller to the current activity context
		KioskController.getInstance(this).updateContext(this);
	}

	/**
	 * Builds a fresh root layout every time, so an earlier component is dropped when
	 * setContentView replaces it. Any tab id other than web or library falls through to the store
	 * component.
	 */
	private void buildContentTab() {

		_mainLayout = new LinearLayout(getApplicationContext());
		_mainLayout.setOrientation(LinearLayout.VERTICAL);
		_mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		switch (_currentTabID) {

			case SECTION_ID_WEB:
				WebViewLayout webViewLayout = new WebViewLayout(this);
				webViewLayout.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				WebViewController webViewController = new WebViewController(webViewLayout);
				webViewController.initialize();
				// Selecting the tab here matches the action bar to the content. onTabSelected sees
				// the same id as _currentTabID and does not start the activity again.
				_actionBarTabWeb.select();
				_componentLayout = webViewLayout;
				_componentController = webViewController;
				break;
			case SECTION_ID_LIBRARY:
				IssuesLayout issuesLayout = new IssuesLayout(this, KioskIssuesController.SectionType.LIBRARY, KioskController.getInstance(this));
				issuesLayout.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				issuesLayout.setEmptyMessage(getString(R.string.use_the_store_tab_to_purchase_issues__they_will_then_appear_in_your_library_));

				KioskIssuesController issueController = new KioskIssuesController(issuesLayout);
				// The activity is passed twice, as the issue action listener and as the kiosk
				// dialog listener.
				issueController.initialize(KioskIssuesController.SectionType.LIBRARY, this, this);

				_displayModeButtonFromIssuesLayout = issuesLayout.getDisplayModeButton();
				_actionBarTabLibrary.select();

				_componentLayout = issuesLayout;
				_componentController = issueController;
				break;
			default: // => store
				IssuesLayout issuesStoreLayout = new IssuesLayout(this, KioskIssuesController.SectionType.STORE, KioskController.getInstance(this));
				issuesStoreLayout.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				issuesStoreLayout.setEmptyMessage(getString(R.string.afdptek_issues_empty));

				KioskIssuesController issueStoreController = new KioskIssuesController(issuesStoreLayout);
				issueStoreController.initialize(KioskIssuesController.SectionType.STORE, this, this);

				_displayModeButtonFromIssuesLayout = issuesStoreLayout.getDisplayModeButton();
				_actionBarTabStore.select();

				_componentLayout = issuesStoreLayout;
				_componentController = issueStoreController;
				break;
		}

		_mainLayout.addView(_componentLayout);
		setContentView(_mainLayout);
	}

	/**
	 * Both display-mode buttons are shown only on the store tab and hidden everywhere else,
	 * including the library.
	 */
	private void configDisplayMode() {
		if (_displayModeButtonFromActionBar != null) {
			_displayModeButtonFromActionBar.setDisplayModeListener(this);
			_displayModeButtonFromActionBar.setVisibility(_currentTabID == SECTION_ID_STORE ? View.VISIBLE
					: View.GONE);
		}

		if (_displayModeButtonFromIssuesLayout != null) {
			_displayModeButtonFromIssuesLayout.setDisplayModeListener(this);
			_displayModeButtonFromIssuesLayout.setVisibility(_currentTabID == SECTION_ID_STORE ?
							View.VISIBLE
							: View.GONE);
		}

		// Routing the mode through the listener method stores it, syncs both buttons and switches
		// the issues controller in one step.
		this.onDisplayModeActivated(_extraDisplayMode);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to a running instance rebuilds the whole content area for the
		// requested tab.
		initialization(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_componentController != null) {
			_componentController.onResume();
		}
	}

	@Override
	protected void onPause() {
		// The controller is paused before the activity's own onPause runs.
		if (_componentController != null) {
			_componentController.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Saving parameters
		SettingsManager.getInstance(this).save(this);
		super.onStop();
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving KioskMainTabActivity useful parameters
		outState.putInt(EXTRA_TAB_ID, _currentTabID);
		// The display mode is read from SettingsManager, which onDisplayModeActivated keeps
		// current, rather than from _extraDisplayMode.
		outState.putInt(EXTRA_DEFAULT_DISPLAYMODE, SettingsManager.getInstance(this).getDefaultDisplayMode());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restoring KioskActivity useful parameters
		_currentTabID = savedInstanceState.getInt(EXTRA_TAB_ID);
		_extraDisplayMode = savedInstanceState.getInt(EXTRA_DEFAULT_DISPLAYMODE);

		// Selecting the current TAB
		switch (_currentTabID) {
			case SECTION_ID_STORE:
				if (_actionBarTabStore != null) {
					_actionBarTabStore.select();
				}
				break;
			case SECTION_ID_LIBRARY:
				if (_actionBarTabLibrary != null) {
					_actionBarTabLibrary.select();
				}
				break;
			case SECTION_ID_WEB:
				if (_actionBarTabWeb != null) {
					_actionBarTabWeb.select();
				}
				break;
			default:
				if (isStoreEnabled()) {
					_actionBarTabStore.select();
				} else {
					_actionBarTabLibrary.select();
				}
				break;
		}
		// Re-init this activity using restored values
		Intent i = new Intent();
		i.putExtra(EXTRA_TAB_ID, _currentTabID);
		i.putExtra(EXTRA_DEFAULT_DISPLAYMODE, _extraDisplayMode);
		initialization(i);
	}

	/**
	 * With no extras, the tab from onCreate is kept and the display mode comes from settings. A
	 * missing tab extra reads as 0, and buildContentTab treats that as the store.
	 */
	private void readIntent(Intent intent) {
		if (intent == null || intent.getExtras() == null) {
			_extraDisplayMode = SettingsManager.getInstance(this).getDefaultDisplayMode();
		} else {
			_currentTabID = intent.getExtras().getInt(EXTRA_TAB_ID);
			// The two checks run in order. With "lib_only", a request for the store ends on the
			// library. With "store_only", a library request ends on the store.
			if (_currentTabID == SECTION_ID_LIBRARY && !isLibraryEnabled()) {
				_currentTabID = SECTION_ID_STORE;
			}
			if (_currentTabID == SECTION_ID_STORE && !isStoreEnabled()) {
				_currentTabID = SECTION_ID_LIBRARY;
			}
			int displayMode = intent.getExtras().getInt(EXTRA_DEFAULT_DISPLAYMODE);
			// A display mode of zero or less, including a missing extra, means the stored default.
			// Any positive value is saved as the new default.
			_extraDisplayMode = displayMode <= 0 ?
					SettingsManager.getInstance(this).getDefaultDisplayMode() : displayMode;
			SettingsManager.getInstance(this).setDefaultDisplayMode(_extraDisplayMode);
		}
	}

	@Override
	public void onStartReader(Issue issue) {
		String issueId = issue.getId();
		String zaveIssuePath = KioskConstants.buildIssueFilePath(
				(KioskApplication) getApplicationContext(), issueId);
		// The stored hash and the issue id travel with the reader request as integrity
		// information.
		String hash = SettingsManager.getIssueHash(this, issueId);

		IReaderFactory readerFactory = new ReaderFactory(this, zaveIssuePath);
		readerFactory.putExtraIntegrityInfo(hash, issueId);
		// Touch stays locked until onDocTypeDetermined schedules an unlock or
		// onDocTypeDeterminationException unlocks at once.
		TouchLocker.getInstance().lock();
		// start receives this activity as its events listener, so it answers through
		// onDocTypeDetermined or onDocTypeDeterminationException.
		readerFactory.start(this);
	}
	
	@Override
	public void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener) {
		DialogUtils.showSimpleQuestionDial(this, resourceIconID, title, content,
				getString(R.string.afdptek_dialog_yes),
				getString(R.string.afdptek_dialog_no), dialogListener);
	}
	
	@Override
	public void onDisplayModeActivated(int modeID) {
		// Saving the mode first means onSaveInstanceState and later launches pick it up.
		SettingsManager.getInstance(this).setDefaultDisplayMode(modeID);
		if (_displayModeButtonFromActionBar != null) _displayModeButtonFromActionBar.setSelectedDisplayMode(modeID);
		if (_displayModeButtonFromIssuesLayout != null) _displayModeButtonFromIssuesLayout.setSelectedDisplayMode(modeID);
		// Only an issues controller changes its layout; the web component has no display mode.
		if (_componentController instanceof KioskIssuesController) {
			((KioskIssuesController) _componentController).changeToDisplayMode(modeID);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		// Account and subscription items go through startActivity(int), which opens their dialogs.
		// All other items, such as home, are left to the superclass.
		switch (item.getItemId()) {
			case SECTION_ID_ACCOUNT:
				this.startActivity(SECTION_ID_ACCOUNT);
				break;
			case SECTION_ID_SUBSCRIPTION:
				this.startActivity(SECTION_ID_SUBSCRIPTION);
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tabs do not swap fragments: each selection goes through startActivity(int) with the
		// tab's section id, and the transaction is not used.
		this.startActivity((Integer) tab.getTag());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	@Override
	public void onDocTypeDetermined(Intent intent) {
		// When the factory picks ReaderActivity (matched by its full name as the short class
		// name), the intent is redirected to ReaderPrivateActivity.
		if (intent.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity")) {
			intent.setClass(this, ReaderPrivateActivity.class);
		}

		// The unlock is posted through the main layout's handler about two seconds later, and the
		// reader is started straight away.
		_mainLayout.getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				TouchLocker.getInstance().unlock();
			}
		}, 2000);
		// This is the Intent overload of startActivity, not the section-id method above.
		startActivity(intent);
	}

	@Override
	public void onDocTypeDeterminationException(Exception e) {
		// On failure, touch is unlocked at once and the exception message is filled into the error
		// text.
		TouchLocker.getInstance().unlock();
		String errorMessage = String.format(getString(R.string.afdpreader_fatal_error_cant_find_reader), e.getMessage());
		DialogUtils.showSimpleDialog(this, -1,
				getString(R.string.afdpreaderengine_dialog_title_error),
				errorMessage, null);
		e.printStackTrace();
	}
	


	/**
	 * Compares the tabs-enabled resource without regard to case. "store_and_lib" turns on both
	 * store and library, and any other value turns on neither.
	 */
	private boolean isStoreEnabled(){
		return getString(R.string.afdptek_public_tabs_enabled).equalsIgnoreCase("store_only") ||
				getString(R.string.afdptek_public_tabs_enabled).equalsIgnoreCase("store_and_lib");
	}

	private boolean isLibraryEnabled(){
		return getString(R.string.afdptek_public_tabs_enabled).equalsIgnoreCase("lib_only") ||
				getString(R.string.afdptek_public_tabs_enabled).equalsIgnoreCase("store_and_lib");
	}
}
