/*
 * Holds one issue's bookmarks in memory and mirrors them to bookmarks/<issueId>.json in the app
 * files, rewriting the whole file after each change. A single shared instance is used. initialize
 * loads the issue, isAtPage records the page on screen, and getCurrentBookmark and
 * createOrUpdateBookmark act on that page. Listener calls are separate from the changes, so
 * callers fire performBookmarkAdded or performBookmarRemoved themselves after changing a bookmark.
 */
package com.ralvavan.dp.bookmarks;

import android.content.Context;

import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkIssue;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the bookmarks and notes of the issue being read, one JSON file per issue in the app's files, and the
 * page the reader shows, which the bookmark calls act on.
 */
public class BookmarkManager {

    public interface BookmarkItemListener {
        void onBookmarkNoteAdded(Bookmark bookmark);

        void onBookmarkNoteRemoved(Bookmark bookmark);

        void onBookmarkAdded(BookmarkNote bookmark);

        void onBookmarkRemoved(BookmarkNote bookmark);
    }

    private static BookmarkManager sInstance;

    private final File _directory;
    private String _issueId;
    private BookmarkIssue _issue;
    /**
     * Both stay -1 until isAtPage is first called, so getCurrentBookmark finds nothing before
     * then.
     */
    private int _article = -1;
    private int _page = -1;
    private String _articleTitle;
    private String _pageName;
    private BookmarkItemListener _listener;

    private BookmarkManager(Context context) {
        _directory = new File(context.getFilesDir(), "bookmarks");
    }

    public static synchronized BookmarkManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BookmarkManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Forgets the issue, so that the next reader initializes the manager with its own.
     */
    public static synchronized void releaseInstance() {
        // Dropping the instance discards the issue, the page and the listener. The next
        // getInstance builds a fresh manager whose isInitialized is false.
        sInstance = null;
    }

    public boolean isInitialized() {
        return _issueId != null;
    }

    public synchronized void initialize(String issueId) {
        _issueId = issueId;
        _issue = getBookmarkIssue(issueId);
        // Null means the issue has no file yet, so an empty list is started; the first save
        // creates the file.
        if (_issue == null) {
            _issue = new BookmarkIssue();
        }
    }

    /**
     * @return the bookmarks recorded for the issue, null when it never had any
     */
    public synchronized BookmarkIssue getBookmarkIssue(String issueId) {
        // The issue already in memory is returned as the same object, not reread from the file.
        if (issueId.equals(_issueId) && _issue != null) {
            return _issue;
        }
        File file = file(issueId);
        if (!file.exists()) {
            return null;
        }
        BookmarkIssue issue = new BookmarkIssue();
        try {
            // Each entry needs integer article and page fields; an entry without a note key
            // becomes a plain Bookmark.
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                int article = o.getInt("article");
                int page = o.getInt("page");
                String title = o.optString("articleTitle", null);
                String name = o.optString("pageName", null);
                issue.getBookmarks().add(o.has("note") ? new BookmarkNote(article, page, title, name, o.getString("note")) : new Bookmark(article, page, title, name));
            }
        } catch (Exception e) {
            // A parse error stops reading. Entries read before it are kept, and the partly filled
            // issue is still returned instead of null.
            e.printStackTrace();
        }
        return issue;
    }

    private File file(String issueId) {
        return new File(_directory, issueId + ".json");
    }

    /**
     * Rewrites the whole file from the list and needs initialize to have set the issue. Write
     * errors are only printed, so memory and file can differ afterwards.
     */
    private void save() {
        try {
            JSONArray array = new JSONArray();
            for (Bookmark bookmark : _issue.getBookmarks()) {
                JSONObject o = new JSONObject().put("article", bookmark.getArticleId()).put("page", bookmark.getPageId())
                        .put("articleTitle", bookmark.getArticleTitle()).put("pageName", bookmark.getPageName());
                if (bookmark instanceof BookmarkNote) {
                    o.put("note", ((BookmarkNote) bookmark).getNote());
                }
                array.put(o);
            }
            // The bookmarks folder may not exist before the first save.
            _directory.mkdirs();
            Files.write(file(_issueId).toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void remove(Bookmark bookmark) {
        // Looks the bookmark up by article and page, since Bookmark has no equals of its own. A
        // different object at the same position therefore removes the recorded one.
        Bookmark recorded = getBookmark(bookmark.getArticleId(), bookmark.getPageId());
        if (recorded != null) {
            _issue.getBookmarks().remove(recorded);
            save();
        }
    }

    /**
     * The page the reader shows.
     */
    public synchronized void isAtPage(int article, int page, String articleTitle, String pageName) {
        _article = article;
        _page = page;
        _articleTitle = articleTitle;
        _pageName = pageName;
    }

    public synchronized Bookmark getCurrentBookmark() {
        return getBookmark(_article, _page);
    }

    /**
     * Bookmarks the current page, with the note unless it is empty.
     */
    public synchronized void createOrUpdateBookmark(String note) {
        // Replacing instead of editing keeps one entry per page. The new entry goes to the end of
        // the list, so the file keeps insertion order, not sorted order.
        Bookmark old = getCurrentBookmark();
        if (old != null) {
            _issue.getBookmarks().remove(old);
        }
        // A null or empty note makes a plain Bookmark, so calling with "" drops a page's existing
        // note.
        _issue.getBookmarks().add(note == null || note.length() == 0 ? new Bookmark(_article, _page, _articleTitle, _pageName)
                : new BookmarkNote(_article, _page, _articleTitle, _pageName, note));
        save();
    }

    public synchronized Bookmark getBookmark(int article, int pageInArticle) {
        if (_issue != null) {
            // Linear search that returns the first match. Before initialize, _issue is unset and
            // the result is null.
            for (Bookmark bookmark : _issue.getBookmarks()) {
                if (bookmark.getArticleId() == article && bookmark.getPageId() == pageInArticle) {
                    return bookmark;
                }
            }
        }
        return null;
    }

    public synchronized BookmarkNote getBookmarkNote(int article, int pageInArticle) {
        Bookmark bookmark = getBookmark(article, pageInArticle);
        return bookmark instanceof BookmarkNote ? (BookmarkNote) bookmark : null;
    }

    public void setBookmarkItemListener(BookmarkItemListener listener) {
        _listener = listener;
    }

    public void performBookmarkAdded() {
        if (_listener != null) {
            // Passes the current page's entry only when it is a BookmarkNote; for a plain bookmark
            // the listener gets null.
            _listener.onBookmarkAdded(getBookmarkNote(_article, _page));
        }
    }

    public void performBookmarRemoved() {
        if (_listener != null) {
            // The listener is always given null here, not the removed bookmark.
            _listener.onBookmarkRemoved(null);
        }
    }
}
