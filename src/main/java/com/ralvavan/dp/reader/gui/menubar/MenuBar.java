package com.ralvavan.dp.reader.gui.menubar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

import java.util.List;

/**
 * The reader's menu bar: a button per item of its description, tagged with the item's action
 * code, and the label of the current page. On a phone the page label is left out, and the
 * dropdown layout keeps three items in the bar, those with a view of their own first, and puts
 * the others under a "more" button.
 */
@SuppressLint("ViewConstructor")
public class MenuBar extends RemoveableLinearLayout {

    public enum LayoutType {
        DEFAULT_LAYOUT, PHONE_LAYOUT, PHONE_DROPDOWN
    }

    public interface MenuBarListener {
        String getPageLabelDisplay();

        void onMenuAction(View sender, int item, AveActionDescription description);
    }

    public interface CreateMenuItemListener {
        /**
         * @return the view of an item the listener draws itself and whose clicks it handles, else null
         */
        View createView(int action);
    }

    private static final int DROPDOWN_BUTTONS = 3;

    private MenuBarDescription _description;
    private MenuBarListener _listener;
    private TextView _pageLabel;
    private OnTouchListener _activityListener;

    public MenuBar(Context context, LayoutType layoutType, MenuBarDescription description, MenuBarListener listener,
            CreateMenuItemListener createMenuItemListener) {
        super(context);
        _description = description;
        _listener = listener;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(description.isTranslucent() ? (description.getColor() & 0x00FFFFFF) | 0xC0000000 : description.getColor());

        List<MenuBarItemDescription> items = description.getItems();
        // an item with a view of its own stays in the bar, in place of one of the dropdown's buttons
        View[] views = new View[items.size()];
        int buttons = DROPDOWN_BUTTONS;
        for (int i = 0; i < items.size(); i++) {
            views[i] = createMenuItemListener.createView(items.get(i).getType());
            buttons -= views[i] == null ? 0 : 1;
        }
        PopupMenu more = null;
        for (int i = 0; i < items.size(); i++) {
            final MenuBarItemDescription item = items.get(i);
            View view = views[i];
            // each other item takes a button left, or goes under "more"
            if (view == null && layoutType == LayoutType.PHONE_DROPDOWN && --buttons < 0) {
                if (more == null) {
                    more = addMoreButton(item.getTextColor());
                }
                more.getMenu().add(0, i, i, getLabel(item));
                continue;
            }
            if (view == null) {
                Button button = new Button(context);
                button.setText(getLabel(item));
                button.setTextColor(item.getTextColor());
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _listener.onMenuAction(v, item.getType(), item.getAction());
                    }
                });
                view = button;
            }
            view.setTag(item.getType());
            // the "more" button, once there, stays the last
            addView(view, more == null ? -1 : getChildCount() - 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        if (layoutType == LayoutType.DEFAULT_LAYOUT) {
            _pageLabel = new TextView(context);
            _pageLabel.setTextColor(Color.WHITE);
            _pageLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            addView(_pageLabel, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    private PopupMenu addMoreButton(int textColor) {
        Button button = new Button(getContext());
        button.setText(R.string.afdpreader_menubar_item_more);
        button.setTextColor(textColor);
        button.setBackgroundColor(Color.TRANSPARENT);
        final PopupMenu more = new PopupMenu(getContext(), button);
        more.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                MenuBarItemDescription item = _description.getItems().get(menuItem.getItemId());
                _listener.onMenuAction(MenuBar.this, item.getType(), item.getAction());
                return true;
            }
        });
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                more.show();
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return more;
    }

    /**
     * @return the item's label, else the default one of its action code
     */
    private String getLabel(MenuBarItemDescription item) {
        if (item.getLabel() != null) {
            return item.getLabel();
        }
        switch (item.getType()) {
        case -2:
            return getContext().getString(R.string.afdpreader_menubar_item_next);
        case -1:
            return getContext().getString(R.string.afdpreader_menubar_item_previous);
        case 1:
            return getContext().getString(R.string.afdpreader_menubar_item_back);
        case 2:
            return getContext().getString(R.string.afdpreader_menubar_item_settings);
        case 3:
            return getContext().getString(R.string.afdpreader_menubar_item_help);
        case 4:
        case 14:
            return getContext().getString(R.string.afdpreader_menubar_item_stackbar);
        case 7:
            return getContext().getString(R.string.afdpreader_menubar_item_summary);
        case 19:
            return getContext().getString(R.string.afdpreader_menubar_item_gallery);
        case 20:
            return getContext().getString(R.string.afdpreader_menubar_item_toc);
        case -10:
            return getContext().getString(R.string.afdpreader_menubar_item_grid);
        default:
            return getContext().getString(R.string.afdpreader_menubar_item_action);
        }
    }

    /**
     * @param listener told of every touch on the bar before the bar handles it
     */
    public void setOnActivityListener(OnTouchListener listener) {
        _activityListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (_activityListener != null) {
            _activityListener.onTouch(this, event);
        }
        return super.dispatchTouchEvent(event);
    }

    public FrameLayout.LayoutParams createLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(getContext(), _description.getHeight()),
                Gravity.TOP);
    }

    /**
     * Shows the label of the page now displayed.
     */
    public void isAtArticle(int article) {
        if (_pageLabel != null) {
            _pageLabel.setText(_listener.getPageLabelDisplay());
        }
    }
}
