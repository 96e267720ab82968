/*
 * Lays out one pager page as a row of issue columns, each a cover image above its name, title and
 * date, coloured and shown or hidden by the attributes set. updateModel rebuilds the row from
 * scratch and setAttributes redraws with the stored item, so either may come first. A click hands
 * the column's issue to every root action listener.
 */
package com.ralvavan.dp.kioskwidgets.view.issuepager;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.widgets.viewpager.PagerItemListener;

import java.util.List;

/**
 * A pager page: up to four issues side by side, each a cover with its name, title and date as the
 * attributes say. Touching an issue tells the root action listeners.
 */
public class IssuePagerCellView extends LinearLayout implements PagerItemListener<FourIssuesItem>, View.OnClickListener {

    /**
     * Gap between neighbouring columns, in dp; each column takes half of it on both sides, so two
     * columns sit this far apart.
     */
    public static int MARGIN_BETWEEN_CELLS_IN_DP = 10;

    private FourIssuesItem _item;
    private IssuePagerViewAttributesSet _attributes;
    private List<IssuePagerListener> _rootActionListeners;

    public IssuePagerCellView(Context context) {
        super(context);
        // A weight sum of four with weight one per column gives each issue a quarter of the width,
        // so a page of three issues leaves the last quarter empty.
        setWeightSum(4);
    }

    public void setAttributes(IssuePagerViewAttributesSet attributes, List<IssuePagerListener> rootActionListeners) {
        _attributes = attributes;
        _rootActionListeners = rootActionListeners;
        updateModel(_item);
    }

    @Override
    public void updateModel(FourIssuesItem item) {
        _item = item;
        removeAllViews();
        // Old views are already gone, so a null item, or a cell with no attributes yet, stays
        // blank.
        if (item == null || _attributes == null) {
            return;
        }
        int margin = Pixels.convertDipsToPixels(getContext(), MARGIN_BETWEEN_CELLS_IN_DP);
        for (IssueKiosk issue : item.getIssues()) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            // Half the margin on each side: if 10 dp converts to 20 px, each column gets 10 px
            // left and right, making 20 px between columns.
            params.setMargins(margin / 2, 0, margin / 2, 0);
            // The tag carries the issue to onClick, which reads it back from the clicked column.
            cell.setTag(issue);
            cell.setOnClickListener(this);

            AsyncImageView cover = new AsyncImageView(getContext());
            cover.setDefaultImageDrawable(_attributes.getDefaultCoverDrawable());
            cover.setUrl(KioskKitController.getInstance(getContext()).getCoverUrl(issue));
            // Zero height with weight one gives the cover all the height the texts leave.
            cell.addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

            // A missing title or publication date yields null text rather than an exception; the
            // date uses the device's date format.
            String title = issue.getTitle() != null ? issue.getTitle().getName() : null;
            String date = issue.getPublicationDate() != null ? DateFormat.getDateFormat(getContext()).format(issue.getPublicationDate()) : null;
            addText(cell, issue.getName(), _attributes.isNameVisible(), _attributes.getNameColor());
            addText(cell, title, _attributes.isTitleVisible(), _attributes.getTitleColor());
            addText(cell, date, _attributes.isDateVisible(), _attributes.getDateColor());
            addView(cell, params);
        }
    }

    /**
     * Hidden texts are still added, as GONE, so every column holds the same three text views in
     * the same order.
     */
    private void addText(LinearLayout cell, String text, boolean isVisible, int color) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(color);
        textView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        cell.addView(textView);
    }

    @Override
    public void onClick(View v) {
        for (IssuePagerListener listener : _rootActionListeners) {
            // Each listener gets the touched column view and the issue stored in its tag.
            listener.onIssueSelected(v, (IssueKiosk) v.getTag());
        }
    }
}
