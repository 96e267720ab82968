package com.ralvavan.dp.reader.persistance;

import android.content.SharedPreferences;

import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.model.AVEDocument;

/**
 * The reading position of the open document: the article and page last selected in the reader,
 * saved on each page change.
 */
public class ReaderPersistance implements OnPageChangeListener {

    private static final String KEY_ARTICLE_INDEX = "ArticleIndex";
    private static final String KEY_PAGE_INDEX = "PageIndex";

    private SharedPreferences _preferences;

    private ReaderPersistance(SharedPreferences preferences) {
        _preferences = preferences;
    }

    /**
     * @return the position store of the document Persistor was initialized with, listening to the
     *         reader's page changes.
     */
    public static ReaderPersistance getInstance(ReaderView readerView, AVEDocument document) {
        ReaderPersistance persistance = new ReaderPersistance(Persistor.getInstance(readerView.getContext()).getPreferences());
        readerView.addPageChangeListener(persistance);
        return persistance;
    }

    public int getArticleIndex() {
        return _preferences.getInt(KEY_ARTICLE_INDEX, 0);
    }

    public int getPageIndex() {
        return _preferences.getInt(KEY_PAGE_INDEX, 0);
    }

    @Override
    public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
        _preferences.edit().putInt(KEY_ARTICLE_INDEX, articleIndex).putInt(KEY_PAGE_INDEX, pageIndex).apply();
    }
}
