/*
 * Groups a flat list of issues into pages of at most four and shows them in a ViewPager, with a
 * dot indicator shown only when there are at least two pages. During construction the styled XML
 * attributes are read into an attribute set, then the page list and adapter are created, and then
 * the layout is inflated and filled with one empty placeholder page. Later calls to updateModel
 * rebuild the page list in place and notify the adapter. Root-action listeners are kept here
 * without duplicates, and the full list is handed to the adapter after every add or remove.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.pagedview.PageIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IssuePagerView extends LinearLayout implements  ViewPager.OnPageChangeListener{
    protected  IssuePagerViewAttributesSet _attributes;

    /**
     * Each entry is one pager page of up to four issues. updateCells clears and refills this list
     * object rather than replacing it, and it is the same object that was passed to the adapter's
     * constructor.
     */
    protected List<FourIssuesItem> _issues ;
    
    /**
     * A copy-on-write list, so the list can be iterated while listeners are added or removed
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<IssuePagerListener> _rootActionListeners;

    private PageIndicator _pagerIndicator;
    private ViewPager _pager;

    private IssuePagerAdapter _issuesAdapter;

    public IssuePagerView(Context context) {
        this(context, null, 0);
    }

    public IssuePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public IssuePagerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle){
        _attributes = new IssuePagerViewAttributesSet(context);

        // When attrs is null, nothing is read from the array, and the attribute set keeps the
        // defaults from its own constructor.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.issue_pager, defStyle, 0);
        if (attrs != null) {
            try {
                // Colors that are missing from the XML fall back to black, visibility flags fall
                // back to false, and drawables fall back to null.
                _attributes.setNameColor(a.getColor(R.styleable.issue_pager_issue_pager_e_name_color, Color.BLACK));
                _attributes.setTitleColor(a.getColor(R.styleable.issue_pager_issue_pager_g_title_color, Color.BLACK));
                _attributes.setDateColor(a.getColor(R.styleable.issue_pager_issue_pager_i_date_color, Color.BLACK));

                _attributes.setIsDateVisible(a.getBoolean(R.styleable.issue_pager_issue_pager_h_date_visible, false));
                _attributes.setIsNameVisible(a.getBoolean(R.styleable.issue_pager_issue_pager_d_name_visible, false));
                _attributes.setIsTitleVisible(a.getBoolean(R.styleable.issue_pager_issue_pager_f_title_visible, false));
                _attributes.setDefaultCoverDrawable(a.getDrawable(R.styleable.issue_pager_issue_pager_a_default_cover));
                _attributes.setPagerIndicatorDrawable(a.getDrawable(R.styleable.issue_pager_issue_pager_b_indicator));
            }
            finally {
                // Recycles the styled array once all values are read, because the array must not
                // be used after recycle().
                a.recycle();
            }
        }

        // The order matters: instantiateIssuesAdapter reads _issues and _attributes, so both must
        // exist first, and buildUI in turn needs the adapter.
        _rootActionListeners = new CopyOnWriteArrayList<IssuePagerListener>();
        _issues = new ArrayList<FourIssuesItem>();
        // This call runs from the constructor, so an override in a subclass runs before that
        // subclass's own field initializers.
        _issuesAdapter =  instantiateIssuesAdapter();
        buildUI();
    }
    
    private void buildUI() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this LinearLayout, so the findViewById lookups below find the
        // pager and the indicator as its children.
        inflater.inflate(R.layout.issue_pager, this);

        _pager = (ViewPager) findViewById(R.id.issue_pager_viewpager);
        _pagerIndicator = (PageIndicator) findViewById(R.id.issue_pager_pageindicator);

        _pager.setOnPageChangeListener(this);
        _pager.setCurrentItem(0);
        _pager.setAdapter(_issuesAdapter);

        // The margin is given in dp and converted to pixels for the current display.
        _pager.setPageMargin(Pixels.convertDipsToPixels(getContext(), IssuePagerCellView.MARGIN_BETWEEN_CELLS_IN_DP));

        _pagerIndicator.setDotDrawable(_attributes.getPagerIndicatorDrawable());

        // The indicator stays hidden until updateCells finds more than one page.
        _pagerIndicator.setVisibility(View.INVISIBLE);

        updateCells(createEmptyIssuesItemList());
    }


    public void addRootActionListener(IssuePagerListener issuePagerListener) {
        // Skips duplicates, then passes the whole current list to the adapter rather than just the
        // new listener.
        if(!_rootActionListeners.contains(issuePagerListener)) {
            _rootActionListeners.add(issuePagerListener);
            _issuesAdapter.addRootActionListeners(_rootActionListeners);
        }
    }

    public void removeRootActionListener(IssuePagerListener issuePagerListener) {
        if(_rootActionListeners.contains(issuePagerListener)) {
            _rootActionListeners.remove(issuePagerListener);
            // Removal also calls addRootActionListeners, handing the adapter the list after the
            // listener was taken out.
            _issuesAdapter.addRootActionListeners(_rootActionListeners);
        }
    }

    protected IssuePagerAdapter instantiateIssuesAdapter() {
    	return new IssuePagerAdapter(this.getContext(), _issues, _attributes);
    }

    public void notifyDataSetChanged(){
        // Only the adapter is notified; the indicator's dot count is left unchanged.
        _issuesAdapter.notifyDataSetChanged();
    }

    public void updateModel(List<IssueKiosk> issues){
        // issues must not be null, because calling iterator() on null throws a
        // NullPointerException. An empty list gives zero pages, so the placeholder page from
        // buildUI is dropped and the indicator is hidden.
        updateCells(createFourIssuesItemList(issues));
    }

    private void updateCells(List<FourIssuesItem> fourIssuesItem){
        _issues.clear();

        if (fourIssuesItem != null && fourIssuesItem.size() > 0){
            _issues.addAll(fourIssuesItem);
        }

        // Example: 3 pages show 3 dots, with the active dot set to the pager's current item. With
        // 0 or 1 page the indicator is hidden.
        if(_issues.size() > 1){
            _pagerIndicator.setVisibility(View.VISIBLE);
            _pagerIndicator.setDotCount(_issues.size());
            _pagerIndicator.setActiveDot(_pager.getCurrentItem());
        }
        else{
            _pagerIndicator.setVisibility(View.INVISIBLE);
        }

        _issuesAdapter.notifyDataSetChanged();
    }

    /*
    * Builds a list holding a single empty item, so the ViewPager has one page
    * to show when there is no issue yet.
    * */
    private List<FourIssuesItem> createEmptyIssuesItemList(){
        List<FourIssuesItem> res = new ArrayList<FourIssuesItem>();
        List<IssueKiosk> tempList = new ArrayList<IssueKiosk>();
        res.add(new FourIssuesItem(tempList));

        return res;
    }

    private List<FourIssuesItem> createFourIssuesItemList(List<IssueKiosk> issues){
        List<FourIssuesItem> res = new ArrayList<FourIssuesItem>();

        // Splits the issues into pages of four in their order. For example, 10 issues give pages
        // of 4, 4 and 2 issues, and 0 issues give no pages.
        Iterator<IssueKiosk> iterator = issues.iterator();
        while (iterator.hasNext()) {
            List<IssueKiosk> tempList = new ArrayList<IssueKiosk>();
            // The hasNext check lets the last page be shorter than four instead of throwing
            // NoSuchElementException.
            for(int i=0; i<4; i++){
                if(iterator.hasNext()){
                    tempList.add(iterator.next());
                }
            }
            res.add(new FourIssuesItem(tempList));
        }
        
        return res;
    }

    private List<FourIssuesItem> createMockupList(List<IssueKiosk> issues){
        List<FourIssuesItem> res = new ArrayList<FourIssuesItem>();
        // Always builds 4 pages of 4 issues each (i = 0, 4, 8, 12), cycling through issues with
        // the modulo. For example, 6 issues fill the slots as 0–5, 0–5, 0–3. An empty list throws
        // ArithmeticException from the modulo by zero.
        for(int i=0; i <15; i=i+4){
            List<IssueKiosk> tempList = new ArrayList<IssueKiosk>();
            for(int j=0; j<4; j++){
                tempList.add(issues.get((i+j)%issues.size()));
            }
            res.add(new FourIssuesItem(tempList));
        }
        return res;
    }

    // region OnPageChangeListener
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    
    @Override
    public void onPageSelected(int position) {
        // Keeps the active dot in step with the page the user swipes to.
        _pagerIndicator.setActiveDot(position);
    }
    // endregion OnPageChangeListener
   
}
