/*
 * Groups an article's Layout objects, one per layout description it appears in, and answers page
 * lookups by picking the layout for the current orientation.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * An article: its pages in each layout of the document.
 */
public class Article {

    private String _title;
    private List<Layout> _layouts = new ArrayList<Layout>();

    public Article(String title) {
        _title = title;
    }

    public String getTitle() {
        return _title;
    }

    public List<Layout> getLayouts() {
        return _layouts;
    }

    public Layout getLayout(LayoutDescription layoutDescription) {
        for (Layout layout : _layouts) {
            // Matches by identity, so the caller must pass the same description instance the
            // layout was built with; no match gives null.
            if (layout.getLayoutDescription() == layoutDescription) {
                return layout;
            }
        }
        return null;
    }

    public LayoutDescription getBestLayout(Context context) {
        LayoutDescription vertical = null;
        LayoutDescription horizontal = null;
        for (Layout layout : _layouts) {
            // Any orientation other than vertical counts as horizontal, and a later layout of the
            // same orientation replaces an earlier one.
            if (layout.getLayoutDescription().getOrientation() == LayoutDescription.LAYOUT_ORIENTATION_VERTICAL) {
                vertical = layout.getLayoutDescription();
            } else {
                horizontal = layout.getLayoutDescription();
            }
        }
        return AVEDocument.chooseLayout(context, vertical, horizontal);
    }

    public Page getPage(Context context, int index) {
        // Expects a layout for the chosen description; with none, getLayout returns null and this
        // throws.
        return getLayout(getBestLayout(context)).getPages().get(index);
    }

    /**
     * @return the number of screens of the article in its first layout.
     */
    public int getNbrTotalScreen() {
        return _layouts.isEmpty() ? 0 : _layouts.get(0).getPages().size();
    }
}
