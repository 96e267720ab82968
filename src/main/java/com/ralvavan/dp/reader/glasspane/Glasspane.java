package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Simple Glasspane invoking, managing and placing Glasspane bars over the
 * completed Reader.
 */
@SuppressLint("ViewConstructor")
public class Glasspane extends GlasspaneEffects {

    /**
     * Default bar classes list for the default glasspane creator.
     */
    public static String[] defaultBars = new String[] {
        "com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserBar",
        "com.ralvavan.dp.reader.glasspane.MenuBar",
    };

    /**
     * <p>
     * An abstract helper to configure and create GlasspaneBars.
     */
    public static abstract class GlasspaneBar {

        /**
         * Field for linking a GlasspaneBar with its Glasspane.
         */
        Glasspane _associatedGlasspane;

        /**
         * Kept constructor.
         */
        public GlasspaneBar(Glasspane parentGlasspane) {
            // Bars are instantiated by reflection through this exact signature, so subclasses need
            // a public constructor taking only a Glasspane.
            _associatedGlasspane = parentGlasspane;
        }

        public Glasspane getGlasspane() {
            return _associatedGlasspane;
        }

        /**
         * Creates the Glasspane bar to add in the Glasspane.
         */
        public abstract View createGlasspaneBar(Context context, String abstractIssueID,
                AVEDocument document, ReaderView readerView);

        /**
         * Callback invoked when the bar is faded in, keep <b>it only</b> if you
         * have <b>programmatic</b> behaviors to add.
         */
        public void onBarFadeIn() {
        }

        /**
         * Callback invoked when the bar is faded out, keep <b>it only</b> if
         * you have <b>programmatic</b> behaviours to add.
         */
        public void onBarFadeOut() {
        }

    }

    /**
     * Storage for the current bars.
     */
    public List<GlasspaneBar> _currentBars = new ArrayList<GlasspaneBar>();

    public BrowseBarDescription _browBarDescription;

    public Glasspane(
            Context context,
            String currentUserID, AVEDocument document,
            ReaderView readerView,
            String[] bars) {
        super(context);

        // Read before the bars are built, so createGlasspaneBar can already reach it through
        // getGlasspane().getBrowseBarDescription().
        _browBarDescription = document.getBestLayout(context).getBrowseBar();

        // Construct the bars by reflection.
        for (String barString : bars) {
            try {
                // Each name must be a fully qualified GlasspaneBar subclass. Any failure, such as
                // a missing class, a wrong type or a throwing createGlasspaneBar, is printed and
                // the remaining names are still tried, in array order.
                Class<?> barClass = Class.forName(barString);
                Constructor<?> barConstructor = barClass.getConstructor(Glasspane.class);
                GlasspaneBar bar = (GlasspaneBar) barConstructor.newInstance(this);
                // The bar is recorded before its view is created, so it still receives fade
                // callbacks if creation throws.
                _currentBars.add(bar);
                addConfiguredView(bar.createGlasspaneBar(context, currentUserID, document, readerView));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Overriden for launching the onBarFadeIn callback to the contained bars.
     */
    @Override
    public void onFadeIn() {
        // Base fade handling runs before the bars are notified, in bar creation order; onFadeOut
        // follows the same order.
        super.onFadeIn();
        for (GlasspaneBar bar : _currentBars) {
            bar.onBarFadeIn();
        }
    }

    /**
     * Overriden for launching the onBarFadeOut callback to the contained bars.
     */
    @Override
    public void onFadeOut() {
        super.onFadeOut();
        for (GlasspaneBar bar : _currentBars) {
            bar.onBarFadeOut();
        }
    }

    /**
     * Gets the browse bar description.
     *
     * @return the browse bar description.
     */
    public BrowseBarDescription getBrowseBarDescription() {
        return _browBarDescription;
    }

    /**
     * Sets the browse bar description.
     *
     * @param browseBarDesc
     *            the browse bar description.
     */
    public void setBrowseBarDescription(BrowseBarDescription browseBarDesc) {
        _browBarDescription = browseBarDesc;
    }
}
