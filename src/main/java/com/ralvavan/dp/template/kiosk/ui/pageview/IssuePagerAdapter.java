/*
 * Pager adapter that, after GenPagerAdapter instantiates a page, casts it to IssueView and
 * attaches the adapter's stored listener.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.view.ViewGroup;

import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.widgets.viewpager.GenPagerAdapter;

import java.util.List;

public class IssuePagerAdapter<Issue> extends GenPagerAdapter<Issue> {

    /**
     * Read only at instantiation, so pages created before setListener keep the earlier listener.
     */
    private IssueView.IssueViewListener   _issueViewListener;

    public IssuePagerAdapter(Context c, List<Issue> dataItems, Class<?> classItem) {
        super(c, dataItems, classItem);
    }
    
    public IssueView.IssueViewListener getListener() {
        return _issueViewListener;
    }

    public void setListener(IssueView.IssueViewListener listener) {
        this._issueViewListener = listener;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);

        // Each page object must be an IssueView, or this cast throws ClassCastException.
        IssueView issueView = (IssueView) obj;
        if (issueView != null) {
            issueView.setIssueViewListener(_issueViewListener);
        }

        return obj;
    }
}
