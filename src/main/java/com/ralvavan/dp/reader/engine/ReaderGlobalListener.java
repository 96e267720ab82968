/*
 * Holds two lists of listeners, one for configuration changes and one for pages reached. Each
 * perform method calls the listeners of its list in order. The copy-on-write lists let a listener
 * add or remove listeners during a call without disturbing that call's loop. Adding a listener
 * that is already present does nothing, and only configuration listeners can be removed.
 */
package com.ralvavan.dp.reader.engine;

import android.content.res.Configuration;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of the reader as a whole: configuration changes and pages reached.
 */
public class ReaderGlobalListener {

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    public interface OnGoToPageInArticleListener {
        void onGoToPageInArticle(LayoutContainer sender, int articleIndex, int pageIndex);
    }

    private CopyOnWriteArrayList<OnConfigurationChangedListener> _configurationListeners = new CopyOnWriteArrayList<OnConfigurationChangedListener>();
    private CopyOnWriteArrayList<OnGoToPageInArticleListener> _goToPageListeners = new CopyOnWriteArrayList<OnGoToPageInArticleListener>();

    public void addOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        _configurationListeners.addIfAbsent(listener);
    }

    public void removeOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        _configurationListeners.remove(listener);
    }

    public void performConfigurationChanged(Configuration newConfig) {
        for (OnConfigurationChangedListener listener : _configurationListeners) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    public void addOnGoToPageInArticleListener(OnGoToPageInArticleListener listener) {
        _goToPageListeners.addIfAbsent(listener);
    }

    /**
     * ReaderView calls this after each page it shows, passing the new page's container.
     */
    public void performGoToPageInArticle(LayoutContainer sender, int articleIndex, int pageIndex) {
        for (OnGoToPageInArticleListener listener : _goToPageListeners) {
            listener.onGoToPageInArticle(sender, articleIndex, pageIndex);
        }
    }
}
