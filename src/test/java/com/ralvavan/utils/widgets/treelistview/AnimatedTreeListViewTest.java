/*
 * Builds a three-level tree of Entry titles in an AnimatedTreeListView and clicks rows to check
 * expanding, collapsing and what reaches the item click listener. EntryAdapter gives one TextView
 * per entry and a child adapter per group, and the list wraps it in a TreeGlueAdapter that
 * flattens expanded groups into rows. Each click is followed by idle, which advances the main
 * looper and lays the list out at 480x800 so that rows exist as child views for the next click.
 * Collapsing slides rows out first, so idle(400) lets that end before the rows go.
 */
package com.ralvavan.utils.widgets.treelistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnimatedTreeListViewTest {

    static class Entry {
        final String _title;
        final List<Entry> _children;

        Entry(String title, Entry... children) {
            _title = title;
            // With no children given, the list is empty, which makes the entry a leaf.
            _children = Arrays.asList(children);
        }
    }

    static class EntryAdapter extends BaseTreeAdapter<Entry> {
        EntryAdapter(Context ctx, List<Entry> entries, int offsetX) {
            super(ctx, entries, offsetX);
        }

        @Override
        public View abstractGetView(int absolutePosition, int adapterPosition, View view, ViewGroup viewGroup) {
            // Reuses the old view when given one; it is a TextView because this adapter makes no
            // other kind.
            TextView text = view != null ? (TextView) view : new TextView(_context);
            text.setText(_boundItems.get(adapterPosition)._title);
            return text;
        }

        @Override
        public BaseTreeAdapter<Entry> abstractGetChildAdapter(int position, int offsetX) {
            // Each group's children get their own EntryAdapter over that entry's list, with the
            // offset passed down.
            return new EntryAdapter(_context, _boundItems.get(position)._children, offsetX);
        }
    }

    private AnimatedTreeListView _list;
    private final List<Object> _clicked = new ArrayList<Object>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        _list = new AnimatedTreeListView(activity);
        _list.setTreeAdapter(new EntryAdapter(activity, Arrays.asList(
                new Entry("A", new Entry("A1", new Entry("A1a")), new Entry("A2")),
                new Entry("B"),
                new Entry("C", new Entry("C1"))), 0));
        // as TocView: the listener reads the item of the clicked row
        _list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are those of the flattened rows, expanded children included, so the
                // title comes from the list's own adapter.
                _clicked.add(((Entry) _list.getAdapter().getItem(position))._title);
            }
        });
        activity.setContentView(_list);
        idle(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        _list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        _list.layout(0, 0, 480, 800);
    }

    private void click(int position) {
        clickOnly(position);
        idle(0);
    }

    private void clickOnly(int position) {
        // performItemClick needs the child view, which is counted from the first visible row
        // rather than by adapter position.
        _list.performItemClick(_list.getChildAt(position - _list.getFirstVisiblePosition()), position, position);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < _list.getAdapter().getCount(); i++) {
            // Titles are read through the glue adapter, so the list matches the rows currently
            // shown.
            titles.add(((Entry) _list.getAdapter().getItem(i))._title);
        }
        return titles;
    }

    @Test
    public void clickExpandsAndCollapsesAfterTheSlideOut() {
        click(0);
        assertEquals(Arrays.asList("A", "A1", "A2", "B", "C"), rows());
        TreeGlueAdapter glue = (TreeGlueAdapter) _list.getAdapter();
        assertTrue(glue.isExpanded(0));
        // After A expands, its children A1 and A2 take rows 1 to 2, held as _left and _right.
        assertEquals(1, glue.getChildrenNode(0)._left);
        assertEquals(2, glue.getChildrenNode(0)._right);
        // Row 2, A2, is at place 1 in the node found for it, counting from 0.
        assertEquals(1, glue.getPositionInNode(glue.getNodeForPosition(2), 2));

        click(1);
        assertEquals(Arrays.asList("A", "A1", "A1a", "A2", "B", "C"), rows());
        // the range of a group covers its expanded descendants
        assertEquals(3, glue.getChildrenNode(0)._right);

        clickOnly(0);
        // the rows stay while they slide out
        assertEquals(6, glue.getCount());
        // 400 ms lets the slide-out end; then A's rows are removed and only the top level is left.
        idle(400);
        assertEquals(Arrays.asList("A", "B", "C"), rows());
        assertFalse(glue.isExpanded(0));
        // Clicks on groups reach the listener as well as toggling them: A, A1, then A again.
        assertEquals(Arrays.asList("A", "A1", "A"), _clicked);
    }

    @Test
    public void leafClickOnlyReachesTheListener() {
        click(1);
        // B has no children, so clicking it adds no rows.
        assertEquals(Arrays.asList("A", "B", "C"), rows());
        assertEquals(Collections.<Object>singletonList("B"), _clicked);
    }

    @Test
    public void expandDispatchesAPendingCollapseFirst() {
        click(2);
        clickOnly(2);
        // The second click on C starts its collapse without idling, so C1 is still listed.
        assertEquals(Arrays.asList("A", "B", "C", "C1"), rows());
        // C's rows are still sliding out: expanding A first ends C's collapse
        click(0);
        // C1 is gone: C's pending collapse is carried out before A's children are inserted.
        assertEquals(Arrays.asList("A", "A1", "A2", "B", "C"), rows());
    }
}
