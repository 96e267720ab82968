/*
 * Shows a GenPagerAdapter of strings in a ViewPager and checks which pages it builds and rebuilds.
 * The adapter makes each page from the Page class it is given and passes the item to updateModel,
 * which Page shows as its text. pageTexts reads the pager's child views in order, so it lists the
 * pages that currently exist.
 */
package com.ralvavan.utils.widgets.viewpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GenPagerAdapterTest {

    public static class Page extends TextView implements PagerItemListener<String> {
        public Page(Context context) {
            super(context);
        }

        @Override
        public void updateModel(String item) {
            // Showing the item as text lets pageTexts read back which item each page was given.
            setText(item);
        }
    }

    private static List<CharSequence> pageTexts(ViewPager pager) {
        List<CharSequence> texts = new ArrayList<CharSequence>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            texts.add(((TextView) pager.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void makesPagesAndRemakesThemWhenTheItemsChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> items = new ArrayList<String>(Arrays.asList("one", "two", "three"));
        GenPagerAdapter<String> adapter = new GenPagerAdapter<String>(activity, items, Page.class);
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(adapter);
        activity.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        // At position 0 the pager keeps only the current page and its neighbour, so of three items
        // just "one" and "two" are built.
        assertEquals(Arrays.<CharSequence>asList("one", "two"), pageTexts(pager));

        // as IssuePagerView: the list is refilled in place
        items.clear();
        items.add("four");
        // The adapter holds the very list that was refilled, so notifyDataSetChanged alone must
        // make it rebuild its pages.
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // Only "four" is left, so the pages for the removed items are dropped rather than kept.
        assertEquals(Arrays.<CharSequence>asList("four"), pageTexts(pager));
    }
}
