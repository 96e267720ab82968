/*
 * Shows one shared issue list two ways: as an auto-fit grid and as a zooming ViewPager, held as
 * the two children of a ViewSwitcher that fades between them. Both adapters are built over the
 * same list object, so a caller that changes that list and then calls notifyDataSetChange
 * refreshes both views. Each page the pager selects is written to SettingsManager in
 * onPageSelected, and notifyDataSetChange reads it back to put the pager on that page again after
 * a refresh. showId flips to the other child only when the requested mode differs from the mode it
 * last recorded.
 */
package com.ralvavan.dp.template.kiosk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.ViewSwitcher;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.template.kiosk.component.issues.KioskIssuesController;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridAdapter;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridCellView;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridSizeManager;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePageCellView;
import com.ralvavan.dp.template.kiosk.ui.pageview.IssuePagerAdapter;
import com.ralvavan.dp.template.kiosk.widget.actionbar.KioskActionTab;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.viewpager.transformer.ZoomOutPageTransformer;
import com.postkolik.vdp.R;

import java.util.List;

@SuppressLint("ViewConstructor")
public class ListIssueViewSwitcher extends ViewSwitcher implements ViewPager.OnPageChangeListener {

    /**
     * Mode ids for showId. They are only compared with currentDisplayID and never used to pick a
     * child, so the starting value DISPLAY_MODE_GRID must stay in step with the grid being the
     * child shown first.
     */
    public static final int DISPLAY_MODE_GRID = 20;
    public static final int DISPLAY_MODE_PAGE = 21;
    private GridView _gridView;
    private IssueGridAdapter<Issue> _gridAdapter;
    // Index positions
    private static final int GRID_CHILD_INDEX = 0;
    /**
     * Child slots passed to addView. The switcher first shows child 0, the grid, which is why
     * currentDisplayID starts as grid mode.
     */
    private static final int PAGER_CHILD_INDEX = 1;
    // Issues related
    private List<Issue> _issuesList;
    private IssuePagerAdapter<Issue> _pagerAdapter;
    private ViewPager _pagerView;
    // current displayModeID (to be switched) (default is grid)
    private int currentDisplayID = ListIssueViewSwitcher.DISPLAY_MODE_GRID;

    /**
     * The listener goes to both adapters, but sectionType goes only to the grid adapter, so only
     * grid cells change with the section.
     */
    public ListIssueViewSwitcher(Context context, List<Issue> issuesList, IssueView.IssueViewListener listener,
            KioskIssuesController.SectionType sectionType) {

        super(context);
        _issuesList = issuesList;

        // === Grid View ===
        // Create grid adapter and apply it to the grid
        _gridAdapter = new IssueGridAdapter<Issue>(context, _issuesList, IssueGridCellView.class, sectionType);
        _gridAdapter.setListener(listener);

        _gridView = new GridView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _gridView.setLayoutParams(params);
        // A colour of 0 is fully transparent, so whatever is behind the switcher shows through the
        // grid and its scrolling cache.
        _gridView.setBackgroundColor(0);
        _gridView.setFastScrollEnabled(true);
        _gridView.setCacheColorHint(0);
        _gridView.setSelector(android.R.color.transparent);

        // Only the text "true", in any case, turns fading on; any other value in the resource
        // turns it off.
        boolean scrollbarFading = context.getResources().getString(R.string.afdptek_public_scrollbars_fading_enable)
                .equalsIgnoreCase("true");
        _gridView.setScrollbarFadingEnabled(scrollbarFading);

        // Columns are sized from the shared IssueGridSizeManager. With AUTO_FIT and
        // STRETCH_COLUMN_WIDTH the grid fits as many columns of this width as it can, then widens
        // them to fill the rest: 700 px of room and 220 px columns give three columns sharing the
        // spare 40 px.
        _gridView.setColumnWidth(IssueGridSizeManager.getInstance(getContext()).getItemWidth());
        _gridView.setNumColumns(GridView.AUTO_FIT);
        _gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        _gridView.setGravity(Gravity.CENTER);
        _gridView.setLongClickable(true);
        _gridView.setAdapter(_gridAdapter);

        int horizontalPadding = Pixels.convertDipsToPixels(getContext(), 4);
        int verticalPadding = 0;
        _gridView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

        // === Pager View ===
        // Create pager adapter and apply it to the pager
        _pagerAdapter = new IssuePagerAdapter<Issue>(context, issuesList, IssuePageCellView.class);
        _pagerAdapter.setListener(listener);

        _pagerView = new ViewPager(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _pagerView.setLayoutParams(params);
        _pagerView.setBackgroundColor(0);
        // Size of pager cache
        _pagerView.setOffscreenPageLimit(2);
        _pagerView.setAdapter(_pagerAdapter);
        // listen on page changes for current page saving
        _pagerView.setOnPageChangeListener(this);
        // Top padding equal to the action tab height keeps pages clear of the tab bar;
        // IssueGridAdapter pads grid cells by the same amount.
        _pagerView.setPadding(0, KioskActionTab.ITEM_HEIGHT, 0, 0);
        _pagerView.setPageTransformer(true, new ZoomOutPageTransformer());
        // A negative margin draws neighbouring pages overlapping the current one. The margin
        // depends on orientation, so onConfigurationChanged computes it again.
        _pagerView.setPageMargin(-IssuePageCellView.computePageMargin(context,
                context.getResources().getConfiguration().orientation));

        addView(_gridView, GRID_CHILD_INDEX);
        addView(_pagerView, PAGER_CHILD_INDEX);

        // starts with the grid
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        // Only the pager margin depends on orientation here; the grid column width was fixed when
        // the view was built.
        super.onConfigurationChanged(newConfig);

        int sideMargins = IssuePageCellView.computePageMargin(getContext(), newConfig.orientation);
        _pagerView.setPageMargin(-sideMargins);
    }

    // Refreshes the child views
    public void notifyDataSetChange(int state) {
        // Both adapters are refreshed first so that getCount below reflects the new list. With a
        // saved position of 5 and only 3 issues, the check fails and the pager stays where it is;
        // a position equal to the current page is skipped as well.
        _pagerAdapter.notifyDataSetChanged();
        _gridAdapter.notifyDataSetChanged();
        // recall last saved position in pager
        int position = SettingsManager.getInstance(getContext()).getLastCoverFlowPosition();
        // put the pager at the same position (if valid) (in case of "refresh
        // items" after login/logout for example)
        if (position >= 0 && position < _pagerAdapter.getCount() && position != _pagerView.getCurrentItem()) {
            // set the current item to the saved position of last display
            _pagerView.setCurrentItem(position);
        }
    }

    // Select the given display mode
    public void showId(int displayModeId) {
        // switch only if different from current display mode
        if (displayModeId != currentDisplayID) {
            // With exactly two children, showNext always lands on the other one, which is why
            // recording the new id is enough.
            currentDisplayID = displayModeId;
            this.showNext();
        }
    }

    /**
     * Required by OnPageChangeListener; scroll state is not used here.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    /**
     * Required by OnPageChangeListener; scroll offsets are not used here.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int position) {
        // Saves every selected page, including ones set by notifyDataSetChange, so the stored
        // position always follows the pager.
        SettingsManager.getInstance(getContext()).setLastCoverFlowPosition(position);
    }
}
