package com.ralvavan.dp.reader.model.gui;

/**
 * A bar of page stacks, one per article, that unfolds under the menu bar.
 */
public class StackBarDescription extends BrowseBarDescription {

    public StackBarDescription(int height, int position, boolean alwaysVisible) {
        super(height, position, alwaysVisible);
    }
}
