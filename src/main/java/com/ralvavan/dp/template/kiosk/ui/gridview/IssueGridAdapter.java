/*
 * Grid adapter that relies on AFGenAdapter to create each cell from the given item class, then
 * sets up the returned cell for the grid. It hides prices in the library section, passes on the
 * shared IssueView listener, and pads each cell below the action tab.
 */
package com.ralvavan.dp.template.kiosk.ui.gridview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.template.kiosk.component.issues.KioskIssuesController;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.List;

public class IssueGridAdapter<Issue> extends AFGenAdapter<Issue> {
    private IssueView.IssueViewListener _issueViewListener;
    private KioskIssuesController.SectionType _sectionType;

    public IssueView.IssueViewListener getListener() {
        return _issueViewListener;
    }

    public void setListener(IssueView.IssueViewListener listener) {
        _issueViewListener = listener;
    }

    public IssueGridAdapter(Context c, List<Issue> dataItems, Class<?> classItem,
            KioskIssuesController.SectionType type) {

        super(c, dataItems, classItem);
        _sectionType = type;
    }

    // ListView adapter overrides
    @Override
    public boolean areAllItemsEnabled() {
        // Every cell counts as enabled, so none is skipped for clicks or selection.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The item class given to the constructor must produce IssueView instances, or this cast
        // fails.
        IssueView v = (IssueView) super.getView(position, convertView, parent);
        // no price in the library section
        boolean displayPrice = true;
        // Only the LIBRARY section hides prices; every other section shows them.
        if (_sectionType == KioskIssuesController.SectionType.LIBRARY) {
            displayPrice = false;
        }
        v.displayPrice(displayPrice);
        v.setIssueViewListener(_issueViewListener);
        // Top padding equal to the action tab height, the same offset ListIssueViewSwitcher gives
        // the pager.
        v.setPadding(0, KioskActionTab.ITEM_HEIGHT, 0, 0);

        return v;
    }
}
