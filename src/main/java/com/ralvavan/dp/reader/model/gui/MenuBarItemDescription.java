package com.ralvavan.dp.reader.model.gui;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;

/**
 * An item of the menu bar. Its type is the reader's action code: -2 next article, -1 previous
 * article, 1 back, 2 settings, 3 help, 4 and 14 stack bar, 7 summary, 8 bookmarks, 10 user action
 * (its action), 19 gallery, 20 table of contents, -10 grid of all pages.
 */
public class MenuBarItemDescription {

    private int _type;
    private String _label;
    private int _textColor;
    private AveActionDescription _action;

    public MenuBarItemDescription(int type, String label, int textColor, AveActionDescription action) {
        _type = type;
        _label = label;
        _textColor = textColor;
        _action = action;
    }

    public int getType() {
        return _type;
    }

    public String getLabel() {
        return _label;
    }

    public int getTextColor() {
        return _textColor;
    }

    /**
     * @return the action of a user action item (type 10), else null.
     */
    public AveActionDescription getAction() {
        return _action;
    }
}
