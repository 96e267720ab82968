/*
 * Builds the reader's overlay bars (menu, browse, table of contents, guided-navigation detector
 * and navigation, bookmark) and shows or hides them inside one FrameLayout. The constructor
 * creates every view once and starts in NoneBarState. Public show, hide and toggle calls go to the
 * current BarState, whose transitions call setState; updateView then attaches or detaches each bar
 * to match the new state's visibility flags. A Handler hides the menu and browse bars
 * HIDE_BAR_DELAY ms after they are shown or touched, unless the Hideable condition refuses.
 * Document-status listeners drive a download progress indicator in the bottom layout, and most
 * menu and guided-bar calls are skipped while any bar is ADDING or REMOVING.
 */
package com.ralvavan.dp.reader;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.bookmarks.menubar.BookmarkBar;
import com.ralvavan.dp.reader.glasspane.OnTocRequest;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.gui.browsebar.TocBarOld;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar.OnRMDetectorBarListener;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar.OnRMNavigationBarListener;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.AVEDocumentStatus;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Silences the lint warning for the non-static anonymous Handler declared below.
 */
@SuppressLint("HandlerLeak")
public class ReaderBarManager implements OnTocRequest {

	/**
	 * Height in dips shared by both guided-navigation bars; buildUI converts it to pixels.
	 */
	public static final int NAVIGATION_BAR_HEIGHT = 55;
	/**
	 * Message code for the pending auto-hide, so removeMessages can cancel exactly that message.
	 */
	private static final int HIDE_BAR = 0;
	/**
	 * Auto-hide delay in milliseconds (3 seconds) for the menu and browse bars.
	 */
	private static final int HIDE_BAR_DELAY = 3000;
	/**
	 * Delay in milliseconds passed to removeBookmarkBarAfter in showBookmarkBarOnPageSelected.
	 */
	private static final int HIDE_BOOKMARK_BAR_DELAY = 2000;

	/**
	 * Manage the state of the bars
	 */
	private BarState _state;

	/**
	 * The activity serves as context and also as listener for several bars (menu bar, browse bar,
	 * TOC bar).
	 */
	private ReaderActivity _controller;
	/**
	 * Container that every bar is added to and removed from; a later addView draws above earlier
	 * children, so re-adding a bar puts it on top.
	 */
	private FrameLayout _barLayout;
    /**
     * True only when the best layout describes a browse bar that is not a StackBarDescription;
     * most browse-bar code checks this flag before touching _browseBar.
     */
    private boolean _isBrowseBarDisplayed;

    /**
     * Created only when the document's TOC has at least one child; otherwise null, and updateView
     * skips it.
     */
    private TocBarOld _tocBar;

	private MenuBar _menuBar;
	/**
	 * Non-null only if the bookmark manager was initialized when buildUI ran; it is never created
	 * later.
	 */
	private BookmarkBar _bookmarkBar;
	/**
	 * Null whenever _isBrowseBarDisplayed is false.
	 */
	private BrowseBar _browseBar;
	private RMNavigationBar _rmNavigationBar;
	private RMDetectorBar _rmDetectorBar;
    private  AVEDocument _aveDoc;

    /**
     * Asked by the auto-hide handler whether the bars may hide now; installed through
     * setHideableCondition.
     */
    public interface Hideable {
        boolean isHideable();
    };
    /**
     * Handler used to hide the menu bar
     */
    private Handler _hideMenuBarHandler = new Handler() {
        // Runs on the looper of the thread that built this manager.
        @Override
        public void handleMessage(Message msg) {
            // We must hide the menu-bar and the browse bar
            if (msg.what == HIDE_BAR) {
                // Reports the browse bar's current display state to its listener before deciding
                // whether to hide.
                if (null != _browseBar) {
                    _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());
                }
                // setHideableCondition must have been called before the first timeout fires; the
                // constructor already schedules one through updateView. When hiding is refused, a
                // fresh 3 s timeout is posted, so the check repeats until hiding is allowed.
                if(_hideListener.isHideable())
                {
                    hideMenuBrowseBar();
                }
                else
                {
                    sendMenuBrowseBarDisplayTimeout();
                }


            }
        }
    };

    /**
     * Handle the visibilty of the bottomLayout
     */
    private RemoveableLinearLayout _bottomLinearLayout;
    /**
     * Holds the progress bar and percentage text; the whole row is GONE once document resources
     * are available.
     */
    private LinearLayout _linearLayoutProgressBar;
    private ProgressBar _progressiveDownloadProgressBar;
    private TextView _progressTextView;
    private Hideable _hideListener;

    /**
	 * Initialize the BarManager
	 */
	public ReaderBarManager(ReaderActivity controller, FrameLayout barLayout, AVEDocument aveDoc) {
		_controller = controller;
		_barLayout = barLayout;
        _aveDoc = aveDoc;
		// buildUI must run before setState, because updateView reads the bar fields it creates.
		// The state fields declared further down are already set here, since instance initializers
		// run before the constructor body.
		buildUI();

		// Starts with every bar hidden; updateView still schedules an auto-hide because the menu
		// bar exists.
		setState(NoneBarState);
        // Registers for OnTocRequest dispatches, which arrive in setTocVisibility and toggleToc.
        DispatchListenersManager.getInstance().addListener(OnTocRequest.class, this);
	}

	/**
	 * Creates every bar view once but attaches none of them to _barLayout; updateView does the
	 * attaching later, according to the current state.
	 */
	@SuppressLint("NewApi")
	protected void buildUI() {
		_isBrowseBarDisplayed = (_aveDoc.getBestLayout(_controller).getBrowseBar() != null) &&
				!(_aveDoc.getBestLayout(_controller).getBrowseBar() instanceof  StackBarDescription);

		// Full-width, 55-dip, bottom-aligned params shared by the navigation and detector bars.
		FrameLayout.LayoutParams paramsNavBar = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(_controller, NAVIGATION_BAR_HEIGHT));

		paramsNavBar.gravity = Gravity.BOTTOM;

        // Vertical column at the bottom of the frame: the progress row first, then the browse bar
        // if one exists.
        FrameLayout.LayoutParams paramsBottomLinearLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        _bottomLinearLayout = new RemoveableLinearLayout(_controller);
        _bottomLinearLayout.setLayoutParams(paramsBottomLinearLayout);
        _bottomLinearLayout.setOrientation(LinearLayout.VERTICAL);

		// Right-aligned progress row; the 10-pixel margins are raw pixels, not dips.
		LinearLayout.LayoutParams paramsRelativeLayoutProgressBar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsRelativeLayoutProgressBar.gravity = Gravity.RIGHT;
		paramsRelativeLayoutProgressBar.setMargins(0, 0, 10, 10);

		// An 80 x 8 dip bar.
		LinearLayout.LayoutParams paramsProgressBar = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(_controller, 80), Pixels.convertDipsToPixels(_controller, 8));
		paramsProgressBar.gravity = Gravity.CENTER;

        _linearLayoutProgressBar = new LinearLayout(_controller);
		paramsProgressBar.setMargins(15, 7, 5, 7);
        _linearLayoutProgressBar.setBackgroundResource(R.drawable.afdpreader_background_progress_bar);
        _linearLayoutProgressBar.setLayoutParams(paramsRelativeLayoutProgressBar);
        _linearLayoutProgressBar.setOrientation(LinearLayout.HORIZONTAL);



		_progressiveDownloadProgressBar = new ProgressBar(_controller, null, android.R.attr.progressBarStyleHorizontal);
		// A maximum of 100 lets the percentage from RESOURCESPROGRESS be used directly as the
		// progress value.
		_progressiveDownloadProgressBar.setMax(100);
		_progressiveDownloadProgressBar.setProgressDrawable(_controller.getResources().getDrawable(R.drawable.afdpreader_progressbar));
		_progressiveDownloadProgressBar.setLayoutParams(paramsProgressBar);

		LinearLayout.LayoutParams paramsTextProgressBar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		_progressTextView = new TextView(_controller);
		_progressTextView.setLayoutParams(paramsTextProgressBar);
		_progressTextView.setTypeface(null, Typeface.BOLD);
		_progressTextView.setTextColor(Color.WHITE);
		
		// These params were attached by reference on the text view above, so the margins and
		// gravity set now still apply at the next layout pass.
		paramsTextProgressBar.setMargins(15, 7, 15, 7);
		
		paramsTextProgressBar.gravity = Gravity.CENTER;
		

		        // Initial visibility comes from the current status; the RESOURCESAVAILABLE
		        // listener below changes it afterwards.
		        _linearLayoutProgressBar.setVisibility(_aveDoc.getDocumentStatus().isResourcesAvailable() ? View.GONE : View.VISIBLE);
        
        _linearLayoutProgressBar.addView(_progressiveDownloadProgressBar);
        _linearLayoutProgressBar.addView(_progressTextView);
 
        
		// Expects an Integer percentage as the new value; for example, 42 shows "42%" and fills 42
		// of the bar's 100 steps.
		_aveDoc.getDocumentStatus().addPropertyChangeListener(AVEDocumentStatus.Properties.RESOURCESPROGRESS.toString(), new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				
				_progressTextView.setText( (Integer) event.getNewValue() +"%");
				_progressiveDownloadProgressBar.setProgress( (Integer) event.getNewValue());
				
			}
		});
		
		_aveDoc.getDocumentStatus().addPropertyChangeListener(AVEDocumentStatus.Properties.RESOURCESAVAILABLE.toString(), new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// The new value is unboxed as a Boolean: true hides the progress row, false shows
				// it.
				boolean isAvailable = (Boolean) event.getNewValue();
				
				if (isAvailable == true) {
					_linearLayoutProgressBar.setVisibility(View.GONE);
				} else {
					_linearLayoutProgressBar.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		_bottomLinearLayout.addView(_linearLayoutProgressBar, paramsRelativeLayoutProgressBar);
		
		// The item count decides the menu layout in getLayoutToUse.
		List<MenuBarItemDescription> menuItems = _aveDoc.getMenuBar().getItems();

        MenuBar.LayoutType layoutType = getLayoutToUse(menuItems.size());

		// MenuBar creation
		_menuBar = new MenuBar(_controller,
                layoutType,

                _aveDoc.getMenuBar() == null ? MenuBarDescription.getDefaultPDFMenubar(_aveDoc) : _aveDoc.getMenuBar(),
				_controller, _controller);
		// Registering any click listener makes the view clickable, so taps between items are
		// consumed by the menu itself.
		_menuBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// We don't want the menu to be dismissed if it is clicked on an empty
				// area
				// between items
			}
		});
		// Any touch on the menu restarts the 3 s hide countdown; returning false lets the menu
		// handle the touch normally.
		_menuBar.setOnActivityListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				_hideMenuBarHandler.removeMessages(HIDE_BAR);
				_hideMenuBarHandler.sendEmptyMessageDelayed(HIDE_BAR, HIDE_BAR_DELAY);
				return false;
			}
		});
		_menuBar.setLayoutParams(_menuBar.createLayoutParams());

		FrameLayout.LayoutParams paramsWithGravityBottom = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsWithGravityBottom.gravity = Gravity.BOTTOM;

		// The browse bar sits inside the bottom column, below the progress row, so both are
		// attached and detached together.
		if (_isBrowseBarDisplayed) {
			// BrowseBar
			_browseBar = BrowseBar.createBrowseBarFromDescription(_controller,
                    _aveDoc.getBestLayout(_controller).getBrowseBar());
            _browseBar.setLayoutParams(_browseBar.createLayoutParams());
			_browseBar.setBrowseBarListener(_controller);
            _bottomLinearLayout.addView(_browseBar);
		}

		// A TOC bar is built only when the TOC has at least one child.
		if(_aveDoc.getTocContent() != null && _aveDoc.getTocContent().getChildren().size() > 0) {
			_tocBar = new TocBarOld(_controller, _aveDoc, _controller);
			_tocBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// Pads the full-screen TOC so its content is not covered by the menu or browse bar;
			// for example, a 60 px menu and an 80 px browse bar give padding (0, 60, 0, 80).
			int menuBarHeight = 0;
			int browseBarHeight = 0;
			if (null != _menuBar) {
				menuBarHeight = _menuBar.getLayoutParams().height;
			}
			if (null != _browseBar) {
				browseBarHeight = _browseBar.getLayoutParams().height;
			}
			_tocBar.setPadding(0, menuBarHeight, 0, browseBarHeight);
			_tocBar.setBackgroundFromDescription(_aveDoc.getMenuBar());
		}
		// RMNavigationBar
		_rmNavigationBar = new RMNavigationBar(_controller);
		// Both guided bars reuse the same params object, so they occupy the same bottom strip.
		_rmNavigationBar.setLayoutParams(paramsNavBar);
		_rmNavigationBar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// we don't want the menu to be dismissed if it is clicked on an empty
				// area
			}
		});
		_rmDetectorBar = new RMDetectorBar(_controller);
		_rmDetectorBar.setLayoutParams(paramsNavBar);

		// Gives the bookmark bar the menu bar's height from MenuBarDescription.
		if (_controller.getBookmarkController().isBookmarkManagerInitialized()) {
			_bookmarkBar = new BookmarkBar(_controller, MenuBarDescription.sMenuBarHeight);
		}

	}

    /**
     * Tablets get DEFAULT_LAYOUT; phones get PHONE_LAYOUT, or PHONE_DROPDOWN when a V layout is
     * available and there are more than four items (for example, 5 items give a dropdown, 4 items
     * do not).
     */
    private MenuBar.LayoutType getLayoutToUse(final int numberOfItems) {

        MenuBar.LayoutType result = MenuBar.LayoutType.DEFAULT_LAYOUT;

        DeviceUtils.DeviceType deviceType = DeviceUtils.getDeviceType(_controller);

        if (deviceType == DeviceUtils.DeviceType.PHONE) {

            result = MenuBar.LayoutType.PHONE_LAYOUT;


            if (_aveDoc.isAvailableVLayout() && numberOfItems > 4) {

                result = MenuBar.LayoutType.PHONE_DROPDOWN;
            }

        }

        return result;

    }

	/**
	 * Add OnRMDetectorBar and OnRMNavigationBarListener listeners
	 * 
	 * @param onRMDetectorBarListener
	 * @param onRMNavigationBarListener
	 */
	public void setNavigationBarsListener(OnRMDetectorBarListener onRMDetectorBarListener, OnRMNavigationBarListener onRMNavigationBarListener) {
		// Listeners are attached only when guided navigation is activated; otherwise the bars keep
		// whatever listeners they already had.
		if (_aveDoc.getReaderSettings().isGuidedNavigationActivated()) {
			_rmDetectorBar.setOnRMDetectorBarListener(onRMDetectorBarListener);
			_rmNavigationBar.setOnRMNavigationBarListener(onRMNavigationBarListener);
		}
	}

    public void setHideableCondition(Hideable hideListener) {
        _hideListener = hideListener;
    }

	/**
	 * Reset the last bar state
	 */
	public void setLastBarTypeToNone() {
		// Clearing the return target makes MenuBrowseBarState.hideMenuBrowseBar fall back to
		// NoneBarState instead of returning to a guided bar.
		_state._previousState = null;
	}

	/**
	 * To let the bar know what article currently is displayed
	 * 
	 * @param indexArticle
	 */
	public void setArticleIndex(int indexArticle) {
		// The browse bar is updated only when it exists; the menu bar always is.
		if (_isBrowseBarDisplayed) {
			_browseBar.isAtArticle(indexArticle);
		}
		_menuBar.isAtArticle(indexArticle);
	}
	
	public void setPreviousRMButtonEnabled(boolean isEnabled){
		_rmNavigationBar.enableGoToPreviousRMButton(isEnabled);
	}
	
	public void setNextRMButtonEnabled(boolean isEnabled){
		_rmNavigationBar.enableGoToNextRMButton(isEnabled);
	}
	
	public void setDecreaseZoomRMButtonEnabled(boolean isEnabled){
		_rmNavigationBar.enableDecreaseZoomRMButton(isEnabled);
	}
	
	public void setIncreaseZoomRMButtonEnabled(boolean isEnabled){
		_rmNavigationBar.enableIncreaseZoomRMButton(isEnabled);
	}
	
	
	public RMDetectorBar getRMDetectorBar(){
		return _rmDetectorBar;
	}
	
	public RMNavigationBar getRMNavigationBar(){
		return _rmNavigationBar;
	}

	public int getHeightMenuBar() {
		// Converts the menu description's height from dips to pixels on each call.
		return Pixels.convertDipsToPixels(_controller, _aveDoc.getMenuBar().getHeight());
	}

	/**
	 * Show or hide the menu and browse bar
	 *  
	 */
	public void showMenuAndBrowseBar(boolean visible) {
		// While any bar is animating, the state change is skipped, but the browse-bar listener
		// below is still notified.
		if (!isRunningAnimation()) {
			if (visible) {
				_state.showMenuBrowseBar();
			} else {
				_state.hideMenuBrowseBar();
			}
		}
		if(_browseBar != null)
		{
		    _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());
		}
	}

	/**
	 * Toggle the menu and browse bar
	 */
	public void toggleMenuBrowseBar() {
		// Same skip-while-animating rule as showMenuAndBrowseBar.
		if (!isRunningAnimation()) {
			_state.toggleMenuBrowseBar();
		}
        if(_browseBar != null)
        {
            _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());
        }
	}
	
	/**
	 * Hide the menu and browse bar
	 */
	public void hideMenuBrowseBar() {
		if (!isRunningAnimation()) {
			_state.hideMenuBrowseBar();

		}
        if(_browseBar != null)
        {
            _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());

            // Any open browse-bar popup is dismissed even when the state change itself was
            // skipped.
            _browseBar.dismissPopup();
        }
	}

	/**
	 * Check if animation is in progress
	 */
	protected boolean isRunningAnimation() {
		// True when any bar is ADDING or REMOVING; the browse bar counts only when one is expected
		// (_isBrowseBarDisplayed).
		boolean result = false;
		DisplayStateType detectorStateType = _rmDetectorBar.getDisplayStateType();
		DisplayStateType navigationStateType = _rmNavigationBar.getDisplayStateType();
		DisplayStateType menuStateType = _menuBar.getDisplayStateType();
		DisplayStateType browseStateType = _browseBar != null ? _browseBar.getDisplayStateType() : null;

		result = (detectorStateType == DisplayStateType.REMOVING) || (detectorStateType == DisplayStateType.ADDING) ||

				(navigationStateType == DisplayStateType.REMOVING) || (navigationStateType == DisplayStateType.ADDING) ||

				(menuStateType == DisplayStateType.REMOVING) || (menuStateType == DisplayStateType.ADDING) ||

				(_isBrowseBarDisplayed && (_browseBar == null || browseStateType == DisplayStateType.REMOVING)) ||

				(_isBrowseBarDisplayed && (_browseBar == null || browseStateType == DisplayStateType.ADDING));
		return result;
	}

	/**
	 * Return if BrowseBar is removed. Also true if it should never be displayed
	 */
	public boolean isBrowseBarRemoved() {
		// For example, a document with no browse bar configured returns true here.
		return (_browseBar == null) || !_isBrowseBarDisplayed || _browseBar.getDisplayStateType() == DisplayStateType.REMOVED;
	}

	/**
	 * Return if BrowseBar is added. Also false if the browse bar does not exist
	 */
	public boolean isBrowseBarAdded() {
		// False when the bar is null; otherwise true only if the bar is not marked for display or
		// is fully ADDED.
		boolean isAdded = (_browseBar != null) ?
				!_isBrowseBarDisplayed || (_browseBar.getDisplayStateType() == DisplayStateType.ADDED) : false;
		return isAdded;
	}
	
	public DisplayStateType getMenuBarDisplayStateType(){
		return _menuBar.getDisplayStateType();
	}

	/**
	 * Show or hide the guided navbar
	 * 
	 * @param visible
	 */
	public void showGuidedNavBar(boolean visible) {
		// Skipped while animating; the force variant below applies the change unconditionally.
		if (!isRunningAnimation()) {
			forceShowGuidedNavBar(visible);
		}
	}

	/**
	 * Show or hide the detector
	 * 
	 * @param visible
	 */
	public void showDetectorGuidedNavBar(boolean visible) {
		if (!isRunningAnimation()) {
			forceShowDetectorGuidedNavBar(visible);
		}
	}

	/**
	 * Show or hide the guided navbar without check the animation
	 * 
	 * @param visible
	 */
	protected void forceShowGuidedNavBar(boolean visible) {
		// Forwards to the current state, which decides whether a transition happens.
		if (visible) {
			_state.showNavBar();
		} else {
			_state.hideNavBar();
		}
	}

	/**
	 * Show or hide the detector without check the animation
	 * 
	 * @param visible
	 */
	protected void forceShowDetectorGuidedNavBar(boolean visible) {
		if (visible) {
			_state.showDetectorBar();
		} else {
			_state.hideDetectorBar();
		}
	}

	/**
	 * Return if one of the bars is displayed
	 */
	public boolean isShowing() {
		// TOC and bookmark bars are not considered here.
		return (_rmNavigationBar.getDisplayStateType() == DisplayStateType.ADDED) ||
				(_rmDetectorBar.getDisplayStateType() == DisplayStateType.ADDED) ||
				(_isBrowseBarDisplayed && _browseBar.getDisplayStateType() == DisplayStateType.ADDED) ||
				(_menuBar.getDisplayStateType() == DisplayStateType.ADDED);
	}

	/**
	 * Hide all bars
	 */
	public void hideAllBars() {
		_state.hideAllBars();
	}
	
	/**
	 * The only place _state changes; every transition ends in updateView.
	 */
	protected void setState(BarState browseBarState) {
		_state = browseBarState;
		updateView();
	}

	private void updateView() {
		// Collects whether the auto-hide countdown should be restarted once the menu, browse and
		// TOC bars are reconciled.
		boolean sendDisplayTimeOut = false;
		if (_browseBar != null) {
			// A browse bar described as always visible stays attached whatever the state says.
			if(_state.isBrowseBarVisible() || _browseBar.getBrowseBarDescription().isAlwaysVisible()) {
				// removeView before addView avoids adding a view that already has a parent, which
				// Android rejects, and moves the column to the top of the stack.
				if (isBrowseBarRemoved() && _isBrowseBarDisplayed){
                    _barLayout.removeView(_bottomLinearLayout);
                    _barLayout.addView(_bottomLinearLayout);
                }
				sendDisplayTimeOut = true;
			}
			else if(!_browseBar.getBrowseBarDescription().isAlwaysVisible() && isBrowseBarAdded() && _isBrowseBarDisplayed) {
                _bottomLinearLayout.removeFromParentView();
            }
		}
		if (_menuBar != null) {
			if(_state.isMenuBarVisible()) {
				// Acts only on a fully REMOVED menu bar, not one still animating out.
				if(_menuBar.getDisplayStateType() == DisplayStateType.REMOVED){
                    // The bookmark bar is brought up together with the menu bar.
                    showBookmarkBar();
                    _barLayout.removeView(_menuBar);
                    _barLayout.addView(_menuBar);
                    // Without a browse bar, the bottom column (and its progress row) follows the
                    // menu bar's visibility.
                    if (_browseBar == null) {
                        _barLayout.removeView(_bottomLinearLayout);
                        _barLayout.addView(_bottomLinearLayout);
                    }

				}
			}
			else if (_menuBar.getDisplayStateType() == DisplayStateType.ADDED) {
				_menuBar.removeFromParentView();
                if (_browseBar == null) {
                    _bottomLinearLayout.removeFromParentView();
                }
				if (_bookmarkBar != null) {
					_bookmarkBar.forceHide();
				}
			}
			// Set whenever a menu bar exists, even in NoneBarState, which is why the constructor's
			// first setState already schedules an auto-hide.
			sendDisplayTimeOut = true;
		}

		if (_tocBar != null) {
			if (_state.isTocBarVisible()) {
				// The TOC is attached once; later it is only shown or hidden with setState so it
				// stays in the layout.
				if (_barLayout.indexOfChild(_tocBar) == -1) {
					_barLayout.addView(_tocBar);
					_tocBar.setState(true, true);
				}
				else if(_barLayout.indexOfChild(_tocBar) != -1 && !_tocBar.isShown()){
					_tocBar.setState(true, true);
				}
				// With the TOC open, the countdown is not restarted, so the menu does not hide
				// underneath it.
				sendDisplayTimeOut = false;
			}
			else if (_barLayout.indexOfChild(_tocBar) != -1 && _tocBar.isShown()) {
				_tocBar.setState(false, true);
			}
		}
		
		if (sendDisplayTimeOut) {
			sendMenuBrowseBarDisplayTimeout();
		}

		// The guided bars are reconciled last, so when re-added in the same pass they sit above
		// the menu and bottom column.
		if(_rmDetectorBar != null) {
			if(_state.isDetectorBarVisible()) {
				if(_rmDetectorBar.getDisplayStateType() == DisplayStateType.REMOVED)
				{
					_barLayout.removeView(_rmDetectorBar);
					_barLayout.addView(_rmDetectorBar);
				}
			}
			else if(_rmDetectorBar.getDisplayStateType() == DisplayStateType.ADDED) {
				_rmDetectorBar.removeFromParentView();
			}
		}

		if(_rmNavigationBar != null) {
			if(_state.isNavBarVisible()) {
				if(_rmNavigationBar.getDisplayStateType() == DisplayStateType.REMOVED)
				{
					_barLayout.removeView(_rmNavigationBar);
					_barLayout.addView(_rmNavigationBar);
				}
			}
			else if(_rmNavigationBar.getDisplayStateType() == DisplayStateType.ADDED) {
				_rmNavigationBar.removeFromParentView();
			}
		}
	}

	
	/**
	 * Cancelling before posting keeps at most one HIDE_BAR pending; each call pushes the hide 3 s
	 * further out.
	 */
	public void sendMenuBrowseBarDisplayTimeout() {
		_hideMenuBarHandler.removeMessages(HIDE_BAR);
        _hideMenuBarHandler.sendEmptyMessageDelayed(HIDE_BAR, HIDE_BAR_DELAY);
	}
	
	public void removeDisplayTimeout() {
        _hideMenuBarHandler.removeMessages(HIDE_BAR);
	}

	public RMDetectorBar get_rmDetectorBar() {
		return _rmDetectorBar;
	}

	public void set_rmDetectorBar(RMDetectorBar rmDetectorBar) {
		this._rmDetectorBar = rmDetectorBar;
	}

	public MenuBar getMenuBar() {
		return _menuBar;
	}

	public BookmarkBar getBookmarkBar() {
		return _bookmarkBar;
	}

	public BrowseBar getBrowseBar() {
		return _browseBar;
	}

	/**
	 * Shows the bookmark bar alongside the menu bar and tells the bookmark controller it is
	 * showing.
	 */
	private void showBookmarkBar() {
		if (_bookmarkBar != null) {
			_controller.getBookmarkController().cancelShowingBookmarBar();
			_controller.getBookmarkController().setBookmarkBarShowed(true);
			_bookmarkBar.updateBookmarkBarVisibility();
			// A bar that is still leaving is forced to REMOVED so it is re-initialized and
			// re-added below, instead of finishing its exit.
			if(_bookmarkBar.getDisplayStateType() == DisplayStateType.REMOVING){
				_bookmarkBar.setDisplayStateType(DisplayStateType.REMOVED);
			}
			if (_bookmarkBar.getDisplayStateType() == DisplayStateType.REMOVED) {
				_bookmarkBar.initBookmarkBar(true);
				_barLayout.removeView(_bookmarkBar);
				_barLayout.addView(_bookmarkBar);
			} else {
				_bookmarkBar.cancelRemovingBookmarkBar();
				_bookmarkBar.moveBookmarkBarDown();
			}
		}
	}

	/**
	 * Brings up the bookmark bar after a page selection and schedules its removal after 2000 ms.
	 */
	public void showBookmarkBarOnPageSelected() {
		if (_bookmarkBar != null) {

			_bookmarkBar.initBookmarkBar(false);
			_bookmarkBar.updateBookmarkBarVisibility();

			// A detached bar is added; an attached one is only animated back in.
			if (_bookmarkBar.getParent() == null) {
				_barLayout.addView(_bookmarkBar);
			} else {
				_bookmarkBar.displayWithAnimation();
			}

			_bookmarkBar.removeBookmarkBarAfter(HIDE_BOOKMARK_BAR_DELAY);
		}

	}

	public void cancelRemovingBookmarkBar() {
		if (_bookmarkBar != null) {
			_bookmarkBar.cancelRemovingBookmarkBar();
		}
	}

    @Override
    public void setTocVisibility(boolean visible, boolean withAnimation) {
        // Only MenuBrowseBarState reacts to showTOC and hideTOC; in the other states the base
        // no-ops leave the flag false, so the TOC stays hidden.
        if (visible) {
            _state.showTOC();
        } else {
            _state.hideTOC();
        }
        // Called directly because showTOC and hideTOC change flags on the current state object
        // without going through setState.
        updateView();
    }

    @Override
    public void toggleToc() {
        // Flips the current state's TOC flag, with animation requested.
        setTocVisibility(!_state.isTocBarVisible(),  true);
    }
	/**
	 * Define the state of the bars and the transitions between states
	 */
	public abstract class BarState {
		/**
		 * is Visible ?
		 */
		protected boolean _isMenuBarVisible = false;
		/**
		 * These flags are read only by updateView; each state fixes them in its initializer, and
		 * only MenuBrowseBarState changes _isTocBarVisible afterwards.
		 */
		protected boolean _isBrowseBarVisible = false;
		protected boolean _isNavBarVisible = false;
		protected boolean _isDetectorBarVisible = false;
		protected boolean _isTocBarVisible = false;

		/**
		 * Last BarState used
		 */
		protected BarState _previousState;
		/**
		 * The states are inner instances of this manager, so this is the manager that created
		 * them.
		 */
		protected ReaderBarManager _barManager;

		BarState(ReaderBarManager barManager) {
			_barManager = barManager;
		}

		/**
		 * The base versions do nothing, so a request that has no meaning in a state is ignored.
		 */
		public void toggleMenuBrowseBar() {
		}

		public void showMenuBrowseBar() {

		}

		public void showDetectorBar() {
		}

		public void showNavBar() {
		}

		public void showTOC() {

		}

		public void hideTOC() {

		}

		public void hideMenuBrowseBar() {

		}
		
		public void hideDetectorBar() {
		}
		
		public void hideNavBar() {
		}
		
		/**
		 * hide all bars
		 */
		public void hideAllBars() {
			// The base version only hides the TOC; NoneBarState inherits it.
			hideTOC();
		}
		
		/**
		 * is MenuBar visible
		 * @return true if the menu bar is visible
		 */
		public boolean isMenuBarVisible() {
			return _isMenuBarVisible;
		}
		
		/**
		 * is BrowseBar visible
		 * @return true if the browse bar is visible
		 */
		public boolean isBrowseBarVisible() {
			return _isBrowseBarVisible;
		}

		/**
		 * is NavBar visible
		 * @return true if the navigation bar is visible
		 */
		public boolean isNavBarVisible() {
			return _isNavBarVisible;
		}

		/**
		 * is DetectorBar visible
		 * @return true if the detector is visible
		 */
		public boolean isDetectorBarVisible() {
			return _isDetectorBarVisible;
		}

		/**
		 * is TocBar visible
		 * @return true if the TocBar is visible
		 */
		public boolean isTocBarVisible() {
			return _isTocBarVisible;
		}

		/**
		 * Return the previous state
		 */
		public BarState getPreviousState() {
			return _previousState;
		}
		
		/**
		 * Records this state as the target's return point. For example,
		 * NavigationBarState.showMenuBrowseBar sets MenuBrowseBarState._previousState to
		 * NavigationBarState, so hiding the menu returns to the navigation bar. The state objects
		 * are singletons, so this value persists until overwritten.
		 */
		protected void setState(BarState state){
			state._previousState = this;
			_barManager.setState(state);
		}
	}

	/**
	 * BarState None : all bars is not visible
	 */
	private final BarState NoneBarState = new BarState(this) {

		{
			// Everything hidden; showing any bar moves to that bar's state.
			_isMenuBarVisible = false;
			_isBrowseBarVisible = false;
			_isNavBarVisible = false;
			_isDetectorBarVisible = false;
			_isTocBarVisible = false;
		}
		
		@Override
		public void showNavBar() {
			setState(NavigationBarState);
		}
		
		@Override
		public void toggleMenuBrowseBar() {
			showMenuBrowseBar();
		}
		
		@Override
		public void showMenuBrowseBar() {
			setState(MenuBrowseBarState);
		}

		@Override
		public void showDetectorBar() {
			setState(DetectorBarState);
		}

	};

	/**
	 * BarState MenuBrowseBar, menu and browsebar is visible<br/>
	 * we can show navbar and detector
	 */
	private final BarState MenuBrowseBarState = new BarState(this) {
		{
			// Menu and browse bars are on; the TOC flag starts off and is toggled by showTOC and
			// hideTOC.
			_isMenuBarVisible = true;
			_isBrowseBarVisible = true;
			_isNavBarVisible = false;
			_isDetectorBarVisible = false;
			_isTocBarVisible = false;
		}
		
		@Override
		public void toggleMenuBrowseBar() {
			hideMenuBrowseBar();
		}

		@Override
		public void showNavBar() {
			setState(NavigationBarState);
		}
		
		// Hiding the nav bar while the menu is open removes it as the return target, so hiding the
		// menu later goes to NoneBarState.
		@Override
		public void hideNavBar() {
			if (_previousState == NavigationBarState) { 
				_previousState = null;
			}
		}

		@Override
		public void showDetectorBar() {
			setState(DetectorBarState);
		}
		
		@Override
		public void hideDetectorBar() {
			if (_previousState == DetectorBarState) { 
				_previousState = null;
			}
		}
		
		@Override
		public void hideMenuBrowseBar() {
			// Clears the TOC flag and restarts the countdown before leaving this state.
			hideTOC();
			// Returns to the guided bar the menu was opened from, or to NoneBarState otherwise.
			if(_previousState == DetectorBarState || _previousState == NavigationBarState) {
				setState(_previousState);
			}
			else {
				setState(NoneBarState);
			}
		}

		@Override
		public void hideAllBars() {
			hideTOC();
			setState(NoneBarState);
		}

		@Override
		public void showTOC() {
			// Opening the TOC cancels any pending auto-hide so the menu stays while the TOC is
			// shown.
			_isTocBarVisible = true;
			removeDisplayTimeout();
		}

		@Override
		public void hideTOC() {
			// Closing the TOC restarts the 3 s auto-hide for the menu.
			_isTocBarVisible = false;
			sendMenuBrowseBarDisplayTimeout();
		}

	};
	
	/**
	 * BarState NavigationBar, all bars are invisible except the navbar
	 */
	private final BarState NavigationBarState = new BarState(this) {
		{
			// Only the navigation bar is visible.
			_isMenuBarVisible = false;
			_isBrowseBarVisible = false;
			_isDetectorBarVisible = false;
			_isNavBarVisible = true;
			_isTocBarVisible = false;
		}
		
		@Override
		public void toggleMenuBrowseBar() {
			showMenuBrowseBar();
		}
		
		@Override
		public void showMenuBrowseBar() {
			setState(MenuBrowseBarState);
		}

		@Override
		public void showDetectorBar() {
			setState(DetectorBarState);
		}
		
		@Override
		public void hideNavBar() {
			// The navigation bar was the only visible bar, so hiding it leaves none.
			setState(NoneBarState);
		}
		
		@Override
		public void hideAllBars() {
			setState(NoneBarState);
		}
	};
	/**
	 * BarState DetectorBar, all bars are invisible except de detector bar
	 */
	private final BarState DetectorBarState = new BarState(this) {
		{
			// Only the detector bar is visible.
			_isMenuBarVisible = false;
			_isBrowseBarVisible = false;
			_isNavBarVisible = false;
			_isDetectorBarVisible = true;
			_isTocBarVisible = false;
		}
		
		@Override
		public void showNavBar() {
			setState(NavigationBarState);
		}
		
		@Override
		public void toggleMenuBrowseBar() {
			showMenuBrowseBar();
		}
		
		@Override
		public void showMenuBrowseBar() {
			setState(MenuBrowseBarState);
		}
		
		@Override
		public void hideDetectorBar() {
			// The detector bar was the only visible bar, so hiding it leaves none.
			setState(NoneBarState);
		}
		
		@Override
		public void hideAllBars() {
			setState(NoneBarState);
		}

	};
}
