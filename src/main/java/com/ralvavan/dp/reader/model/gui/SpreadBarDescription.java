package com.ralvavan.dp.reader.model.gui;

/**
 * A strip of page thumbnails; its screen view describes the grid of all pages.
 */
public class SpreadBarDescription extends BrowseBarDescription {

    private SpreadScreenViewDescription _spreadScreenViewDescription;

    /**
     * The default bar: 90 dips at the bottom, hidden with the menu bar.
     */
    public SpreadBarDescription() {
        this(90, 0, false, null);
    }

    public SpreadBarDescription(int height, int position, boolean alwaysVisible, SpreadScreenViewDescription spreadScreenViewDescription) {
        super(height, position, alwaysVisible);
        _spreadScreenViewDescription = spreadScreenViewDescription;
    }

    /**
     * @return the grid's description, or null for the default one.
     */
    public SpreadScreenViewDescription getSpreadScreenViewDescription() {
        return _spreadScreenViewDescription;
    }
}
