package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.gui.SpreadScreenViewDescription;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity displaying the pages of the document in a grid.
 */
public class MatriceViewActivity extends Activity implements AdapterView.OnItemClickListener
{

    /** The intent extra key of the clicked item. */
    public static final String INTENT_EXTRA_ARTICLE_INDEX = "ArticleID";

    /** The Constant PARAM_ARTICLE_INDEX. */
    public static final String PARAM_ARTICLE_INDEX = "ArticleID";

    /** The width for each item in the Matrice view grid. */
    public static int WIDTH_GRID_ITEM = -1;
    
    /** The products grid view. */
    private GridView _pagesGridView;

    /** The data Pages. */
    private List<PageView> _dataPages;

    /** The adapter Pages. */
    private AFGenAdapter<PageView> _adapterPages;

    private String _selectedArticleID;

    /** The displayed document. */
    private AVEDocument _aveDocument;

    /** The view description. */
    private SpreadScreenViewDescription _desc;

    /** The class that'll be used to display items. */
    private Class<?> _classItem;

    /**
     * Creates the default description.
     * 
     * @param context the context
     * @return the SpreadScreenViewDescription
     */
    public static SpreadScreenViewDescription createDefaultDescription(Context context)
    {
        // Used when the caller supplies no description. The cast requires the background resource
        // to be a bitmap drawable, which is tiled in both directions.
        SpreadScreenViewDescription result = new SpreadScreenViewDescription();
        // Background :
        result.setBackground(context.getResources().getDrawable(R.drawable.afdpreader_matrice_view_bg));
        ((BitmapDrawable) result.getBackground()).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return result;
    }

    /**
     * OnCreate method of the Activity.
     * 
     * @param savedInstanceState : the savedInstanceState bundle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        // Holds a page index string compared with Page.getIndex(). It stays null when the intent
        // has no extras.
        if(intent != null && intent.getExtras() != null)
            _selectedArticleID = intent.getExtras().getString(PARAM_ARTICLE_INDEX);

        // Document and description are handed over through ActivityExtraReference, keyed by this
        // class: index 0 is the document, index 1 is the description. The array needs at least two
        // entries.
        Object[] extras = ActivityExtraReference.getInstance().getExtras(MatriceViewActivity.class);
         _aveDocument = (AVEDocument)extras[0];
         _desc = (SpreadScreenViewDescription) extras[1];

        if (_desc == null)
        {
            _desc = createDefaultDescription(this);
        }
        // WIDTH_GRID_ITEM is set here, before buildUI, because both the grid column width and each
        // item's height read it.
        if (DeviceUtils.getDeviceType(MatriceViewActivity.this) == DeviceUtils.DeviceType.PHONE)
        {
            WIDTH_GRID_ITEM = Pixels.convertDipsToPixels(this, 160);
            _classItem = MatricePageGridItem.class;
        }
        else
        {
            WIDTH_GRID_ITEM = Pixels.convertDipsToPixels(this, 220);
            _classItem = MatricePageGridItemForTablet.class;
        }

        // Builds the interface.
        buildUI();
        // Order matters: buildUI creates the list and adapter, update fills them, and setPosition
        // needs the filled list.
        update();
        setPosition(_selectedArticleID);
    }

    /**
     * Builds the user interface.
     */
    protected void buildUI()
    {
        // Products GridView
        _pagesGridView = new GridView(this);
        LinearLayout.LayoutParams paramsPagesGridView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        _pagesGridView.setLayoutParams(paramsPagesGridView);

        ViewUtils.setBackgroundDrawable(_pagesGridView, _desc.getBackground());

        _pagesGridView.setFastScrollEnabled(true);
        _pagesGridView.setCacheColorHint(Color.TRANSPARENT);
        _pagesGridView.setSelector(android.R.color.transparent);
        _pagesGridView.setOnItemClickListener(this);

        // As many WIDTH_GRID_ITEM columns as fit, stretched to fill the row. Example: 720 px wide
        // with 160dp at 2x density (320 px) gives 2 columns.
        _pagesGridView.setNumColumns(GridView.AUTO_FIT);
        _pagesGridView.setColumnWidth(WIDTH_GRID_ITEM);
        _pagesGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        _dataPages = new ArrayList<PageView>();
        _adapterPages = new AFGenAdapter<PageView>(MatriceViewActivity.this, _dataPages, _classItem);
        _pagesGridView.setAdapter(_adapterPages);

        // Add the GridView to the contentView.
        setContentView(_pagesGridView);
    }

    /**
     * Flattens the pages of every article, using the best layout, into one list, so grid positions
     * count across articles. It appends, so a second call would duplicate pages.
     */
    public void update()
    {
        List<PageView> pages = new ArrayList<PageView>();
        if(_aveDocument != null)
        {
            LayoutDescription bestLayout = _aveDocument.getBestLayout(this);
            for (Article article : _aveDocument.getArticles())
            {
                for (Page page : article.getLayout(bestLayout).getPages())
                {
                    pages.add(new PageView(page, _desc));
                }
            }

            _dataPages.addAll(pages);
            _adapterPages.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the selected page for the items and redraws them, then scrolls to the first page
     * whose index matches. With no match, including a null pageID, position ends at
     * _dataPages.size().
     */
    public void setPosition(String pageID)
    {
        // Sets the selected item
        MatricePageGridItem.SELECTED_ITEM = pageID;
        _adapterPages.notifyDataSetChanged();
        
        if (_dataPages.size() > 0)
        {
            int position = 0;
            for (PageView currentPage : _dataPages)
            {
                if (currentPage._page.getIndex().equals(pageID))
                {
                    break;
                }
                position++;
            }

            _pagesGridView.setSelection(position);
        }
    }

    /**
     * (non-Javadoc).
     * 
     * @param parent the parent
     * @param view the view
     * @param position the position
     * @param id the id
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent();
        // Returns the grid position, an int counting pages across all articles, under the key
        // "ArticleID".
        intent.putExtra(INTENT_EXTRA_ARTICLE_INDEX, position);

        setResult(Activity.RESULT_OK, intent);

        finish();
        // No enter animation, only a fade-out, the same as on back.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public void onBackPressed()
    {
        // Override transitions : fade out
        super.onBackPressed();
        // Applied after super.onBackPressed, which finishes the activity, so the fade replaces the
        // default exit transition.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Inner class PageView (bindable Model class for MatricePageGridItem).
     */
    class PageView
    {

        /** The page. */
        public Page _page;

        /** The view desc. */
        public SpreadScreenViewDescription _viewDesc;

        /**
         * Constructor.
         * 
         * @param page the page
         * @param desc the desc
         */
        public PageView(Page page, final SpreadScreenViewDescription desc)
        {
            _page = page;
            _viewDesc = desc;
        }
    }
}
