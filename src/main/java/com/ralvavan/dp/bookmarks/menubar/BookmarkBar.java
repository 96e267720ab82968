/*
 * A bar with two buttons for the page on screen: one toggles the page's bookmark, the other opens
 * a dialog to write its note. Both go through the shared BookmarkManager and then refresh the
 * toggle's label. The remaining methods control when the bar shows. A top margin places it below
 * the menu bar, and a delayed runnable removes it. Each method that shows or hides the bar first
 * cancels that pending removal.
 */
package com.ralvavan.dp.bookmarks.menubar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.dp.reader.R;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

/**
 * The bar of the bar mode that bookmarks the current page and writes its note. It sits at the top of the
 * reader, under the menu bar when that one shows.
 */
public class BookmarkBar extends RemoveableLinearLayout {

    private final int _height;
    private final Button _bookmarkButton;
    private final Button _noteButton;
    /**
     * One shared runnable object, so removeCallbacks can find and cancel the pending removal.
     */
    private final Runnable _removeRunnable = new Runnable() {
        @Override
        public void run() {
            removeFromParentView();
        }
    };

    public BookmarkBar(Context context, int heightDips) {
        super(context);
        // Converted to pixels once. The same value becomes the top margin when the bar sits under
        // the menu bar.
        _height = Pixels.convertDipsToPixels(context, heightDips);
        setBackgroundColor(0xC0000000);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, _height, Gravity.TOP));
        _bookmarkButton = new Button(context);
        _bookmarkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BookmarkManager manager = BookmarkManager.getInstance(getContext());
                Bookmark bookmark = manager.getCurrentBookmark();
                // With no bookmark on this page, an empty note creates a plain Bookmark. Otherwise
                // the existing entry, including any note, is removed.
                if (bookmark == null) {
                    manager.createOrUpdateBookmark("");
                    manager.performBookmarkAdded();
                } else {
                    manager.remove(bookmark);
                    manager.performBookmarRemoved();
                }
                updateBookmarkBarVisibility();
            }
        });
        _noteButton = new Button(context);
        _noteButton.setText(R.string.afdpbm_note);
        _noteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editNote();
            }
        });
        addView(_bookmarkButton);
        addView(_noteButton);
    }

    /**
     * Asks the note of the current page, which bookmarks it.
     */
    private void editNote() {
        final BookmarkManager manager = BookmarkManager.getInstance(getContext());
        Bookmark current = manager.getCurrentBookmark();
        final EditText text = new EditText(getContext());
        // A page without a note opens the dialog with empty text.
        text.setText(current instanceof BookmarkNote ? ((BookmarkNote) current).getNote() : "");
        new AlertDialog.Builder(getContext()).setTitle(R.string.afdpbm_note).setView(text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving empty text turns the page into a plain Bookmark and drops its
                        // note; cancel changes nothing.
                        manager.createOrUpdateBookmark(text.getText().toString());
                        manager.performBookmarkAdded();
                        updateBookmarkBarVisibility();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Shows whether the current page is bookmarked.
     */
    public void updateBookmarkBarVisibility() {
        // Reads the current page from BookmarkManager, so isAtPage must have been called for the
        // label to match the page shown.
        boolean bookmarked = BookmarkManager.getInstance(getContext()).getCurrentBookmark() != null;
        _bookmarkButton.setText(bookmarked ? R.string.afdpreader_unbookmark_this_page : R.string.afdpreader_bookmark_this_page);
    }

    /**
     * @param underMenuBar true when the bar shows with the menu bar, under it
     */
    public void initBookmarkBar(boolean underMenuBar) {
        // Cancels a pending removal so an older timer does not take away a bar that is being shown
        // again.
        cancelRemovingBookmarkBar();
        ((FrameLayout.LayoutParams) getLayoutParams()).topMargin = underMenuBar ? _height : 0;
        // Needed because changing a margin inside the existing layout params does not lay the view
        // out again by itself.
        requestLayout();
    }

    public void moveBookmarkBarDown() {
        initBookmarkBar(true);
    }

    public void displayWithAnimation() {
        // Cancels any running animation, such as a fade-out, before fading in. The state becomes
        // ADDED only when the fade ends, and the view is not added to a parent here.
        _displayStateType = DisplayStateType.ADDING;
        animate().cancel();
        animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                _displayStateType = DisplayStateType.ADDED;
            }
        });
    }

    public void removeBookmarkBarAfter(int delay) {
        cancelRemovingBookmarkBar();
        // Only one removal is pending at a time: calling twice with 3000 removes the bar 3000 ms
        // after the second call.
        postDelayed(_removeRunnable, delay);
    }

    public void cancelRemovingBookmarkBar() {
        removeCallbacks(_removeRunnable);
    }

    /**
     * Removes the bar at once.
     */
    public void forceHide() {
        cancelRemovingBookmarkBar();
        animate().cancel();
        // Skips removal when the bar is not attached; the state becomes REMOVED either way.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        _displayStateType = DisplayStateType.REMOVED;
    }
}
