/*
 * Builds an IssuePagerView from a hand-made attribute set, feeds it numbered IssueKiosk lists and
 * inspects the ViewPager and page indicator inside it. Each page is a ViewGroup of issue cells,
 * and each cell's first child carries its IssueKiosk as a tag. That tag lets the test find a page
 * by its content rather than by child position. The main looper is idled after every model change
 * so the pager can rebuild its pages.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The issue pager of a kiosk screen: four issues a page, as its layout attributes say.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuePagerViewTest {

    /**
     * Ids and names count from 1, so issues(10) yields issue-1 to issue-10.
     */
    private static List<IssueKiosk> issues(int count) {
        List<IssueKiosk> issues = new ArrayList<IssueKiosk>();
        for (int i = 1; i <= count; i++) {
            IssueKiosk issue = new IssueKiosk();
            issue.setId("issue-" + i);
            issue.setName("Issue " + i);
            issues.add(issue);
        }
        return issues;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesThroughTheIssuesFourAtATime() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // the names shown in red, titles and dates hidden
        IssuePagerView view = new IssuePagerView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.issue_pager_d_name_visible, "true").addAttribute(R.attr.issue_pager_e_name_color, "#FFFF0000").build());
        activity.setContentView(view);
        AtomicReference<String> selected = new AtomicReference<String>();
        view.addRootActionListener((v, issue) -> selected.set(issue.getId()));
        View indicator = view.findViewById(R.id.issue_pager_pageindicator);
        ViewPager pager = (ViewPager) view.findViewById(R.id.issue_pager_viewpager);

        view.updateModel(issues(10));
        idle();
        // Ten issues at four a page give ceil(10 / 4) = 3 pages, holding 4, 4 and 2 issues.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        assertEquals(4, page.getChildCount());
        ViewGroup first = (ViewGroup) page.getChildAt(0);
        TextView name = (TextView) first.getChildAt(1);
        assertEquals("Issue 1", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals(0xFFFF0000, name.getCurrentTextColor());
        assertEquals(View.GONE, first.getChildAt(2).getVisibility());

        pager.setCurrentItem(2);
        idle();
        ViewGroup last = null;
        // Looks for the page whose first cell is issue-9, the first issue of page three (2 * 4 + 1
        // = 9).
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) pager.getChildAt(i);
            if (((IssueKiosk) child.getChildAt(0).getTag()).getId().equals("issue-9")) {
                last = child;
            }
        }
        // The last page holds only the two remaining issues, 9 and 10, so its second cell is
        // issue-10.
        assertEquals(2, last.getChildCount());
        last.getChildAt(1).performClick();
        assertEquals("issue-10", selected.get());

        view.updateModel(issues(3));
        idle();
        // Three issues fit on one page, and with one page the indicator is made INVISIBLE rather
        // than GONE.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }
}
