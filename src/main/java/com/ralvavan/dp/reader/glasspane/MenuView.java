/*
 * Builds the reader's top menu bar as a RelativeLayout. It holds a quit icon with a label on the
 * left, and a clipping button, a bookmark button and a TOC button chained leftwards from the right
 * edge. Every user action is forwarded to the MenuBar.MenuBarImplementation given to the
 * constructor, which also answers all bookmark queries. The bookmark button opens a
 * BookmarksPopup. The popup has a check row that toggles the bookmark on the current page and a
 * list of the document's bookmarks: tapping a row jumps to that page and swiping a row removes it.
 * update(articleId, pageId) records the current position and refreshes both the button icon and
 * the popup.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.ArrowPopup;
import com.ralvavan.utils.widgets.SwipeDismissListViewTouchListener;

@SuppressLint("ViewConstructor")
public class MenuView extends RelativeLayout  {

    ////////////////
    // Attributes //
    ////////////////

	// Bookmark
    protected BookmarkButton _bookmarkButton;
    /**
     * Created in buildUI before the bookmark button, because that button's click listener opens
     * and closes it. It is re-anchored to the button whenever it is resized.
     */
    protected BookmarksPopup _bookmarkPopup;
    protected boolean _popupNeedLayout = false;
    /**
     * Stays -1 until update(int, int) is called; fixPopup reads it with _currentArticle to find
     * the current page's row.
     */
    protected int _currentPage = -1;
    protected int _currentArticle = -1;
    
    /**
     * Every button, the popup and its list delegate to this object; none of them keeps bookmark
     * state of its own.
     */
    protected MenuBar.MenuBarImplementation _implementation;
    
    /**
     * 64 dip in pixels. It is the height of each bookmark row, the side of each thumbnail and the
     * minimum width of the popup's check icon.
     */
    protected int _bookmarkItemsHeight;
    
    /////////////////
    // Constructor //
    /////////////////
    
    public MenuView(Context ctx, MenuBar.MenuBarImplementation impl) {
        super(ctx);
        // Both this and the row height must be set before buildUI, because the popup fetches the
        // bookmark adapter from the implementation and sizes its list from the row height.
        _implementation = impl;
        _bookmarkItemsHeight = Pixels.convertDipsToPixels(ctx, 64);
        buildUI();
    }

    /////////////////////////////
    // UI building and binding //
    /////////////////////////////

    @SuppressLint("DefaultLocale") protected void buildUI() {
        // Return button
        OnClickListener quitListener = new OnClickListener() { @Override public void onClick(View v) {
            // The quit icon and its label share this listener, so tapping either one leaves the
            // reader.
            _implementation.quitReader();
        }};
        final MenuButton quit = new MenuButton(getContext(), R.drawable.afdpreader_home);
        quit.setId(R.id.afdpreader_menubar_quit);
        ((RelativeLayout.LayoutParams) quit.getLayoutParams()).addRule(ALIGN_PARENT_LEFT);
        // A 16 px left padding replaces MenuButton's default of 8 px, keeping the icon away from
        // the screen edge.
        quit.setPadding(16, quit.getPaddingTop(), quit.getPaddingRight(), quit.getPaddingBottom());
        quit.setOnClickListener(quitListener);

        final TextView quitHelp = new TextView(getContext());
        quitHelp.setId(R.id.afdpreader_menubar_quit_help);
        quitHelp.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) quitHelp.getLayoutParams()).addRule(CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) quitHelp.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, quit.getId());
        // Upper-cased with the default locale, which is why the method suppresses the
        // DefaultLocale lint warning.
        quitHelp.setText(getContext().getString(R.string.afdpreader_back_to_kiosk).toUpperCase());
        quitHelp.setPadding(0, 16, 0, 16);
        quitHelp.setTextColor(Color.WHITE);
        quitHelp.setTypeface(null, Typeface.BOLD);
        quitHelp.setOnClickListener(quitListener);
        // Imitates press feedback on the plain TextView: grey while the finger is down, white
        // again on release.
        quitHelp.setOnTouchListener(new View.OnTouchListener() {
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 switch (event.getActionMasked()) {
                     case MotionEvent.ACTION_DOWN:
                         quitHelp.setTextColor(0x99999999);
                         break;

                     case MotionEvent.ACTION_UP:
                         quitHelp.setTextColor(Color.WHITE);
                         break;
                 }
                 // Returning false leaves the event unconsumed, so the click listener still fires.
                 return false;
             }
        });

        // Page clipping
        MenuButton clip = new MenuButton(getContext(), R.drawable.afdpreader_clipping);
        clip.setId(R.id.afdpreader_menubar_clip);
        ((RelativeLayout.LayoutParams) clip.getLayoutParams()).addRule(ALIGN_PARENT_RIGHT);
        // Mirrors the quit button: a 16 px padding on the outer, right-hand side.
        clip.setPadding(clip.getPaddingLeft(), clip.getPaddingTop(), 16, quit.getPaddingBottom());
        clip.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            _implementation.startClippingTool();
        }});

        // Bookmark
        _bookmarkPopup = new BookmarksPopup(getContext());
        _bookmarkButton = new BookmarkButton(getContext());
        _bookmarkButton.setId(R.id.afdpreader_menubar_bookmark);
        ((RelativeLayout.LayoutParams) _bookmarkButton.getLayoutParams()).addRule(LEFT_OF, clip.getId());
        _bookmarkButton.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
	        // The same button both opens the popup, anchored below itself, and closes it.
	        if (!_bookmarkPopup.isShowing()) _bookmarkPopup.show(_bookmarkButton);
	        else _bookmarkPopup.dismiss();
        }});
        
        // TOC
        MenuButton toc = new MenuButton(getContext(), R.drawable.afdpreader_clipping);
        toc.setId(R.id.afdpreader_menubar_show_toc);
        ((RelativeLayout.LayoutParams) toc.getLayoutParams()).addRule(CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams) toc.getLayoutParams()).addRule(LEFT_OF, _bookmarkButton.getId());
        toc.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) {
            _implementation.toggleTOC();
        }});
        // RelativeLayout resolves the LEFT_OF and RIGHT_OF rules by id, so the order of the
        // addView calls only sets the drawing order.
        addView(toc);

        addView(quit);
        addView(quitHelp);
        addView(_bookmarkButton);
        addView(clip);
    }
    
    /////////////////
    // Data update //
    /////////////////

    public void update(int articleId, int pageId) {
        // Stored before refreshing, because fixPopup reads these values to scroll to the current
        // page's bookmark.
        _currentArticle = articleId;
        _currentPage = pageId;
        
        update();
    }
    
    /**
     * Refreshes the icon and the popup from the implementation's current answers without changing
     * the stored position.
     */
    public void update() {
    	_bookmarkButton.update();
    	_bookmarkPopup.update();
    }
    
    //////////////////
    // Layout tweak //
    //////////////////
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// The adapter is invalidated so its rows are rebuilt for the new configuration. The popup
    	// is then re-anchored with its last measured size, and update() remeasures it through
    	// fixPopup.
    	_bookmarkPopup.onConfigurationChanged(newConfig);
    	_bookmarkPopup.update(_bookmarkButton, _bookmarkPopup.getContentView().getMeasuredWidth(), _bookmarkPopup.getContentView().getMeasuredHeight());
    	update();
    }
    
    ///////////////////
    // Mode swapping //
    ///////////////////
    
    public void fadeOut() {
        // Closes the popup at once, so it does not linger while the bar fades.
        _bookmarkPopup.dismiss();
        postDelayed(new Runnable() { @Override public void run() {
            _bookmarkPopup.dismiss(); // Dismiss again once the fade delay has elapsed
        }}, 250);
    }
    
    ///////////////////////////
    // Button implementation //
    ///////////////////////////

    protected class MenuButton extends ImageView implements BitmapWrapper.BitmapWrapperListener {
        
        ////////////////
        // Attributes //
        ////////////////
        
        protected BitmapWrapper _bitmapWrapper;
        
        ///////////////////
        // Constructors ///
        ///////////////////
        
        public MenuButton(Context ctx, int drawableId) {
            super(ctx);
            // The wrapper hands the loaded bitmap back through onValidBitmap, which sets it as
            // this view's image.
            _bitmapWrapper = new BitmapWrapper(MenuView.this.getContext(), drawableId, this);
            _bitmapWrapper.load();
            // Default padding in raw pixels: 8 horizontally and 16 vertically. Callers override
            // individual sides afterwards.
            setPadding(8, 16, 8, 16);
            setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

        //////////////////
        // Touch system //
        //////////////////

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
            // The icon is tinted grey while pressed and the tint is cleared on release. super
            // still handles the event, so click listeners keep working.
            case MotionEvent.ACTION_DOWN: setColorFilter(0x99999999); break;
            case MotionEvent.ACTION_UP: setColorFilter(null); break;
            }
            return super.onTouchEvent(event);
        }
        
        ///////////////////////////
        // BitmapWrapperListener //
        ///////////////////////////
        @Override public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) { setImageBitmap(result); }
        /**
         * A failed load leaves whatever image was shown before.
         */
        @Override public void onInvalidBitmap(BitmapWrapper wrapper, Throwable problem) {} 
    }
    
    /**
     * A MenuButton whose icon switches between an empty and a filled bookmark, depending on
     * whether the current page is bookmarked.
     */
    protected class BookmarkButton extends MenuButton {
    	
        ///////////////////
        // Constructors ///
        ///////////////////
    	
        public BookmarkButton(Context ctx) {
            super(ctx, R.drawable.afdpreader_bookmark);
        }
        
        ////////////////////
        // Bitmap loading //
        ////////////////////

        protected void updateDrawable(boolean hasBookmark) {
            // reuse points the same wrapper at another drawable, and load then delivers that
            // bitmap through onValidBitmap.
            _bitmapWrapper.reuse(hasBookmark ? R.drawable.afdpreader_bookmark_on : R.drawable.afdpreader_bookmark);
            _bitmapWrapper.load();
        }
        
        ///////////////////
        // Data updating //
        ///////////////////

        public void update() {
            // The bookmark state is asked from the implementation on each call rather than cached.
            updateDrawable(_implementation.isCurrentPageBookmarked());
        }
    }
        
    /**
     * One row of the bookmark list: a square thumbnail followed by a line of text giving the
     * bookmark's position.
     */
    class BookmarkView extends LinearLayout implements BitmapWrapper.BitmapWrapperListener {
    	
        ////////////////
        // Attributes //
        ////////////////
    	
    	protected ImageView _thumbView;
    	protected TextView _positionView;
    	protected BitmapWrapper _thumbWrapper;
    	
        ////////////////
        // Constructors ///
        ////////////////
    	
    	public BookmarkView(Context ctx) {
    		super(ctx);
    		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, MeasureSpec.makeMeasureSpec(_bookmarkItemsHeight, MeasureSpec.EXACTLY)));
    		setGravity(Gravity.CENTER_VERTICAL);

    		// The wrapper is created without an image source; reuse supplies one for each bookmark
    		// shown.
    		_thumbWrapper = new BitmapWrapper(ctx, this);
    		
    		_positionView = new TextView(ctx);
    		_positionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		_positionView.setPadding(8, 0, 0, 0);
    		_positionView.setTextColor(Color.WHITE);
    		
    		_thumbView = new ImageView(ctx);
    		_thumbView.setLayoutParams(new LinearLayout.LayoutParams(MeasureSpec.makeMeasureSpec(_bookmarkItemsHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_bookmarkItemsHeight, MeasureSpec.EXACTLY)));
    		// The minimum size keeps the thumbnail area square and the row text aligned even
    		// before a bitmap has arrived.
    		_thumbView.setMinimumWidth(_bookmarkItemsHeight);
    		_thumbView.setMinimumHeight(_bookmarkItemsHeight);

    		addView(_thumbView);
    		addView(_positionView);
    	}
    	
    	///////////////////
    	// Data updating //
    	///////////////////
    	
    	public void reuse(String img, int articleId, int pageId) {
    		_thumbWrapper.reuse(img);
    		_thumbWrapper.load();
    		// The plural form is chosen by the number of pages in the article. The format
    		// arguments are 1-based: articleId 0 and pageId 2 are shown as article 1, page 3.
    		_positionView.setText(getContext().getResources().getQuantityString(R.plurals.afdpreader_article, _implementation.getNumPagesInArticle(articleId), articleId + 1, pageId + 1));
    	}
    	
    	/////////////////
    	// BitmapWrapperListener //
    	/////////////////
    	
		@Override
		public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
			// Places the thumbnail once its bitmap has loaded.
			_thumbView.setImageBitmap(result);
		}

		@Override
		public void onInvalidBitmap(BitmapWrapper wrapper, Throwable problem) {}
    }
    
    /**
     * An arrow popup anchored to the bookmark button. It holds the check row for the current page
     * and the list of document bookmarks, and it shows its check-icon bitmap through the listener.
     */
    protected class BookmarksPopup extends ArrowPopup implements BitmapWrapper.BitmapWrapperListener {

        ////////////////
        // Attributes //
        ////////////////

    	protected ListView _bookmarks;
    	protected TextView _bookmarkText;
    	protected ImageView _bookmarkCheck;
    	protected BitmapWrapper _wrapper;
    	
        ///////////////////
        // Constructors ///
        ///////////////////

        public BookmarksPopup(Context ctx) {
            super(ctx);
            buildUI(ctx);
        }
        
        ///////////////
        // Building  //
        ///////////////


		protected void buildUI(Context ctx) {
    		useOpaqueDrawables();
    		// Darkens the popup's opaque background drawables to a near-black tint.
    		setColorFilter(0xFF202020, PorterDuff.Mode.SRC_IN);
    		
    		LinearLayout contentView = new LinearLayout(ctx);
    		contentView.setOrientation(LinearLayout.VERTICAL);
    		contentView.setPadding(1, 1, 1, 1);
    		
    		LinearLayout checkbox = new LinearLayout(ctx);
    		checkbox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    		checkbox.setGravity(Gravity.CENTER_VERTICAL);
    		// The check icon and its text share this listener, so tapping either one toggles the
    		// bookmark on the current page.
    		OnClickListener toggleListener = new OnClickListener() { @Override public void onClick(View v) {
    			_implementation.toggleBookmarkForCurrentPage();
    		}};
    		_bookmarkCheck = new ImageView(ctx);
    		_bookmarkCheck.setOnClickListener(toggleListener);
    		_bookmarkCheck.setMinimumWidth(_bookmarkItemsHeight);
    		
    		_bookmarkText = new TextView(ctx);
    		// A fixed text width of 192 dip sets how wide the popup is, since the list below
    		// matches its parent's width.
    		_bookmarkText.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(ctx, 192),  LinearLayout.LayoutParams.WRAP_CONTENT));
    		_bookmarkText.setText(R.string.afdpreader_bookmark_this_page);
    		_bookmarkText.setTextColor(Color.WHITE);
    		_bookmarkText.setOnClickListener(toggleListener);
    		_bookmarkText.setGravity(Gravity.CENTER_VERTICAL);
    		_bookmarkText.setPadding(16, Pixels.convertDipsToPixels(ctx, 16), 0, Pixels.convertDipsToPixels(ctx, 16));
    		
    		_wrapper = new BitmapWrapper(ctx, this);
    		
    		checkbox.addView(_bookmarkCheck);
    		checkbox.addView(_bookmarkText);
    		
    		_bookmarks = new ListView(ctx);
    		// Pressed rows are highlighted in red; in every other state the selector is
    		// transparent.
    		StateListDrawable selector = new StateListDrawable();
    		selector.addState(new int [] {android.R.attr.state_pressed}, new ColorDrawable(0xFFCB384C));
    		selector.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
    		_bookmarks.setSelector(selector);
    		_bookmarks.setOverScrollMode(View.OVER_SCROLL_NEVER);
    		_bookmarks.setScrollbarFadingEnabled(false);
    		_bookmarks.setFadingEdgeLength(32);
    		_bookmarks.setVerticalFadingEdgeEnabled(true);
    		_bookmarks.setAdapter(_implementation.getDocumentBookmarks());
    		// Initial height fits every bookmark; fixPopup() adjusts it afterwards
    		_bookmarks.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (_bookmarkItemsHeight + _bookmarks.getDividerHeight()) * _bookmarks.getAdapter().getCount()));
    		_bookmarks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// Adapter items are Bookmark objects. Tapping a row jumps to that bookmark's
    				// page and then closes the popup.
    				Bookmark bookmark = (Bookmark) parent.getAdapter().getItem(position);
    				_implementation.gotoPage(bookmark.getArticleId(), bookmark.getPageId());
    				BookmarksPopup.this.dismiss();
    			}
    		});
            _bookmarks.setOnTouchListener(new SwipeDismissListViewTouchListener(_bookmarks, new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row can be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // The swiped positions are passed on unchanged, in reverse sorted order,
                        // and the adapter removes the matching bookmarks.
                        _implementation.getDocumentBookmarks().remove(reverseSortedPositions);
                    }
            }));

    		contentView.addView(checkbox);
    		contentView.addView(_bookmarks);
    		
    		setContentView(contentView);
    	}
        
        ///////////////////
        // Data updating //
        ///////////////////

        @Override
        public void update() {
            // Refreshes the check icon and its label to match the current page's state, then
            // resizes and re-anchors the popup through fixPopup.
            super.update();
            boolean isCurrentPageBookmarked = _implementation.isCurrentPageBookmarked();
            _wrapper.reuse(isCurrentPageBookmarked ? R.drawable.afdpreader_check_on : R.drawable.afdpreader_check_off);
            _wrapper.load();
            _bookmarkText.setText(isCurrentPageBookmarked ? R.string.afdpreader_unbookmark_this_page : R.string.afdpreader_bookmark_this_page);
            fixPopup();
        }

		///////////////////
		// Configuration //
		///////////////////
		
		@Override
		public void show(View anchor) {
			super.show(anchor);
			// Run after super.show, so the size and scroll position apply to the popup that is now
			// showing.
			fixPopup();
		}
		
		public void fixPopup() {
			// The list shows at most three rows. For example, with 128 px rows, 2 px dividers and
			// 5 bookmarks, the height is 130 × 3 = 390 px. With no bookmarks the height is 0, and
			// only the check row remains.
			_bookmarks.getLayoutParams().height = (_bookmarkItemsHeight + _bookmarks.getDividerHeight()) * Math.min(3, _bookmarks.getAdapter().getCount());
			// Measuring with an unspecified spec lets the content take its full natural size,
			// which is then passed to update.
			getContentView().measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			update(_bookmarkButton, getContentView().getMeasuredWidth(), getContentView().getMeasuredHeight());
			// If the current page is bookmarked, the list scrolls to that bookmark's row, looked
			// up from the stored article and page. Otherwise it scrolls back to the top.
			if (_implementation.isCurrentPageBookmarked()) _bookmarks.smoothScrollToPosition(((MenuBar.BookmarkAdapter) _bookmarks.getAdapter()).getAdapterPositionForDocumentPosition(_currentArticle, _currentPage));
			else _bookmarks.smoothScrollToPosition(0);
		}
		
		/**
		 * Invalidating the adapter makes the list rebuild its rows after a configuration change.
		 */
		public void onConfigurationChanged(Configuration newConfig) { ((MenuBar.BookmarkAdapter) _bookmarks.getAdapter()).notifyDataSetInvalidated(); }
    	
    	//////////////////////////////
    	// BitmapWrapper Management //
    	//////////////////////////////
    	
		@Override public void onInvalidBitmap(BitmapWrapper wrapper, Throwable problem) {}
		/**
		 * Shows the check icon once the bitmap chosen in update() has loaded.
		 */
		@Override public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) { _bookmarkCheck.setImageBitmap(result); }
		
    }
}
