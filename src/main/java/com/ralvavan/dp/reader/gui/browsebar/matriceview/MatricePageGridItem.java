/*
 * A grid cell that shows one page as a thumbnail with a caption underneath, and a page progression
 * overlay stacked over the thumbnail inside a FrameLayout. updateModel first shows a tinted
 * placeholder with the thumbnails' aspect ratio and sets the bookmark/note decorator, caption and
 * colours. It then posts a 500 ms delayed resumeImageView, which starts LoadThumbnailAsyncTask to
 * join the thumbnails and add a shadow. When that task completes, the bitmap replaces the
 * placeholder and the overlay is sized to fit it. The static decorators and SELECTED_ITEM are
 * shared by every cell.
 */
package com.ralvavan.dp.reader.gui.browsebar.matriceview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.navigation.overlay.PageProgressionOverlayView;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.adapter.AFIGenItem;
import com.ralvavan.utils.widgets.imageview.ImageView;

import java.util.ArrayList;
import java.util.List;

public class MatricePageGridItem extends FrameLayout implements AFIGenItem<MatriceViewActivity.PageView>
{
    /** The Handler. */
    protected Handler _handler = SafeHandler.getInstance().createHandler();

    /** The root layout. */
    protected LinearLayout _rootLayout;

    /** The thumb image view. */
    protected ImageView _thumbImageView;

    /** The num pages text view. */
    protected TextView _numPagesTextView;

    /** The progress. */
    protected ProgressBar _progress;

    /**
     * Stays hidden until a thumbnail has loaded and initPageProgressionOverlayView has fitted it
     * over the drawn image.
     */
    private PageProgressionOverlayView _pageProgressionOverlayView;

    /** The model. */
    private MatriceViewActivity.PageView _model;

    /** The paddings. */
    private int _paddingLR;
    /**
     * Pixel values computed in buildUI (12dp and 6dp), reused as the overlay's base margins.
     */
    private int _paddingTB;

    /**
     * Last task started by resumeImageView; updateModel flags it cancelled when the cell is
     * rebound to another page.
     */
    private LoadThumbnailAsyncTask _loadThumbnailAsyncTask;

    private BookmarksImageDecorator _bookmarksImageDecorator;

    /**
     * Index of the selected page, shared by all cells; updateModel compares it with
     * page.getIndex() to paint the selected background.
     */
    public static String SELECTED_ITEM = "";

    /**
     * Three decorators shared by every cell, created once in createBookmarksImageDecorator with
     * the context of the cell that first needs them.
     */
    private static BookmarksImageDecorator sBookmark = null;
    private static BookmarksImageDecorator sNote = null;
    private static BookmarksImageDecorator sBookmarkAndNote = null;

    /** The shadow padding. */
    private static int SHADOW_PADDING = 12;

    /**
     * Constructor.
     * 
     * @param context the context
     */
    public MatricePageGridItem(Context context)
    {
        super(context);

        // Must run before buildUI and updateModel, because getBookmarksImageDecorator only hands
        // out these shared instances.
        createBookmarksImageDecorator();

        buildUI();
    }

    private void createBookmarksImageDecorator()
    {
        if (sBookmark == null)
        {
            sBookmark = new BookmarksImageDecorator(getContext(), R.drawable.afdpbm_ic_bookmark, R.drawable.afdpbm_ic_post_it, true, false);
        }

        if (sNote == null)
        {
            sNote = new BookmarksImageDecorator(getContext(), R.drawable.afdpbm_ic_bookmark, R.drawable.afdpbm_ic_post_it, false, true);
        }

        if (sBookmarkAndNote == null)
        {
            sBookmarkAndNote = new BookmarksImageDecorator(getContext(), R.drawable.afdpbm_ic_bookmark, R.drawable.afdpbm_ic_post_it, true, true);
        }
    }

    /**
     * Maps the bookmark and note flags to one shared decorator and returns null when the page has
     * neither, so the null is what addBookmarksIcons passes on.
     */
    private BookmarksImageDecorator getBookmarksImageDecorator(boolean drawBookmark, boolean drawNote)
    {
        BookmarksImageDecorator bookmarksImageDecorator = null;

        if (drawBookmark && !drawNote)
        {
            bookmarksImageDecorator = sBookmark;
        }
        else if (!drawBookmark && drawNote)
        {
            bookmarksImageDecorator = sNote;
        }
        else if (drawBookmark && drawNote)
        {
            bookmarksImageDecorator = sBookmarkAndNote;
        }

        return bookmarksImageDecorator;
    }

    /**
     * Builds the user interface.
     */
    protected void buildUI()
    {
        _rootLayout = new LinearLayout(getContext());
        // The cell height equals WIDTH_GRID_ITEM, so the activity must set that width before any
        // cell is built.
        _rootLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, MatriceViewActivity.WIDTH_GRID_ITEM));
        _rootLayout.setOrientation(LinearLayout.VERTICAL);
        _rootLayout.setBackgroundResource(R.drawable.afdpreader_matrice_view_item_selector);

        _paddingLR = Pixels.convertDipsToPixels(getContext(), 12);
        _paddingTB = Pixels.convertDipsToPixels(getContext(), 6);

        _rootLayout.setPadding(_paddingLR, _paddingTB, _paddingLR, _paddingTB);
        _rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Image Thumbnail
        _thumbImageView = new ImageView(getContext());
        _thumbImageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        // The image height is the cell height minus 40dp, which leaves room for the 28dp caption
        // plus the 6dp top and 6dp bottom padding (28 + 12 = 40).
        LinearLayout.LayoutParams paramsImageViewThumbCover = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MatriceViewActivity.WIDTH_GRID_ITEM
                - Pixels.convertDipsToPixels(getContext(), 40));
        paramsImageViewThumbCover.gravity = Gravity.CENTER_HORIZONTAL;

        _thumbImageView.setLayoutParams(paramsImageViewThumbCover);

        // TextView : page caption
        _numPagesTextView = new TextView(getContext());
        _numPagesTextView.setSingleLine();
        _numPagesTextView.setEllipsize(TextUtils.TruncateAt.END);
        _numPagesTextView.setGravity(Gravity.CENTER);
        _numPagesTextView.setTextSize(12);

        // Sets the color on pressed state only for the text.
        ColorStateList colorsNumPages = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} }, new int[] {
            Color.BLACK, Color.WHITE });
        _numPagesTextView.setTextColor(colorsNumPages);
        _numPagesTextView.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams paramsTextViewNum = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Pixels.convertDipsToPixels(getContext(), 28));
        paramsTextViewNum.gravity = Gravity.CENTER_HORIZONTAL;

        _numPagesTextView.setLayoutParams(paramsTextViewNum);

        // Add the thumbnail and the TextView to the Rootlayout
        _rootLayout.addView(_thumbImageView);
        _rootLayout.addView(_numPagesTextView);

        // The overlay starts invisible with a determinate, reset bar; it is shown only once a
        // thumbnail's real size is known.
        _pageProgressionOverlayView = new PageProgressionOverlayView(getContext(), false);
        _pageProgressionOverlayView.setVisibility(View.INVISIBLE);
        _pageProgressionOverlayView.removeIndeterminateState();
        _pageProgressionOverlayView.resetProgressBar();

        LayoutParams glassPaneParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);
        // These margins match the root padding, so the overlay starts at the thumbnail's top-left
        // corner until initPageProgressionOverlayView replaces them.
        glassPaneParams.setMargins(_paddingLR, _paddingTB, 0, 0);
        _pageProgressionOverlayView.setLayoutParams(glassPaneParams);

        // The root is added first so that the overlay draws on top of the thumbnail.
        addView(_rootLayout);
        addView(_pageProgressionOverlayView);
    }

    /**
     * Update model.
     * 
     * @param model the page model
     */
    @Override
    public void updateModel(final MatriceViewActivity.PageView model)
    {
        _model = model;

        Page page = _model._page;
        List<String> thumbnails = SpreadHelper.splitString(page.getThumbnailFilePath());

        // The flag makes the old task recycle its bitmap instead of showing another page's
        // thumbnail in this rebound cell.
        if (_loadThumbnailAsyncTask != null)
        {
            _loadThumbnailAsyncTask.setCancel();
        }

        _pageProgressionOverlayView.setVisibility(View.INVISIBLE);

        // Loads the real thumbnail after a short delay
        _handler.removeCallbacks(resumeImageViewRunnable);
        // Removing the pending runnable first means repeated rebinds leave only one scheduled
        // load, which reads whatever _model holds when it runs.
        _handler.postDelayed(resumeImageViewRunnable, 500);

        _pageProgressionOverlayView.setModel(page);
        // The overlay is left GONE here and becomes visible only after the new thumbnail has
        // loaded.
        _pageProgressionOverlayView.setVisibility(View.GONE);

        // createBitmapWait returns null when either decoded dimension is not positive, so the
        // image is cleared in that case.
        int[] size = SpreadHelper.decodeSizeBitmaps(thumbnails);

        _thumbImageView.setImageBitmap(createBitmapWait(getContext(), size));

        requestLayout();

        addBookmarksIcons();
        _numPagesTextView.setText(SpreadHelper.getPageCaptionForDisplay(page));

        // Changes TextView colors
        ColorStateList colorsNumPages = new ColorStateList(new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} }, new int[] {
            model._viewDesc.getItemTextStrokeColor(), model._viewDesc.getItemTextColor() });
        _numPagesTextView.setTextColor(colorsNumPages);

        int strokeColor = model._viewDesc.getItemStrokeColor();
        // A stroke colour of -1 means no custom colour, so the selected page keeps the default
        // selector unless a colour is set.
        if (SELECTED_ITEM != null && SELECTED_ITEM.equals(page.getIndex()) && strokeColor != -1)
        {
            _rootLayout.setBackgroundColor(strokeColor);
        }
        else if (model._viewDesc.getItemStrokeColor() != -1)
        {
            // Pressed and selected states use the stroke colour; every other state is transparent.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(strokeColor));
            drawable.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(strokeColor));
            drawable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
            ViewUtils.setBackgroundDrawable(_rootLayout, drawable);
        }
        else
        {
            // Falls back to the default selector used in buildUI.
            _rootLayout.setBackgroundResource(R.drawable.afdpreader_matrice_view_item_selector);
        }
    }

    private Runnable resumeImageViewRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            resumeImageView();
        }
    };

    /**
     * Fits the overlay over the bitmap as FIT_CENTER draws it, using the image view's measured
     * size, minus the shadow band. Example: a 200x150 view and a 124x100 bitmap give a scaled
     * height of 161.3, which exceeds 150, so the height-bound branch runs. The scaled width is 186
     * and the shadow is 18 in each direction. The result is 169x133 at leftMargin _paddingLR + 7 +
     * 18 + 1.
     */
    private void initPageProgressionOverlayView(float bitmapWidth, float bitmapHeight)
    {
        float imageViewWidth = _thumbImageView.getMeasuredWidth();
        float imageViewHeight = _thumbImageView.getMeasuredHeight();
        float pageProgressionViewWidth = imageViewHeight * (bitmapWidth / bitmapHeight);
        float pageProgressionViewHeight = imageViewWidth * (bitmapHeight / bitmapWidth);

        LayoutParams glassPaneParams = (LayoutParams) _pageProgressionOverlayView.getLayoutParams();
        float shadowWidth;
        float shadowHeight;

        // The image fills the view height and is centred horizontally, so only the left margin is
        // offset.
        if (pageProgressionViewHeight > imageViewHeight)
        {
            shadowWidth = (float) SHADOW_PADDING * (pageProgressionViewWidth / bitmapWidth);
            shadowHeight = (float) SHADOW_PADDING * (imageViewHeight / bitmapHeight);

            glassPaneParams.width = (int) (pageProgressionViewWidth - shadowWidth + 1);
            glassPaneParams.height = (int) (imageViewHeight - shadowHeight + 1);
            glassPaneParams.topMargin = _paddingTB;
            glassPaneParams.leftMargin = (int) (_paddingLR + ((imageViewWidth - pageProgressionViewWidth) / 2) + shadowWidth + 1);
        }
        else
        {
            // The image fills the view width and is centred vertically, so only the top margin is
            // offset.
            shadowWidth = (float) SHADOW_PADDING * (imageViewWidth / bitmapWidth);
            shadowHeight = (float) SHADOW_PADDING * (pageProgressionViewHeight / bitmapHeight);

            glassPaneParams.width = (int) (imageViewWidth - shadowWidth + 1);
            glassPaneParams.height = (int) (pageProgressionViewHeight - shadowHeight + 1);
            glassPaneParams.topMargin = (int) (_paddingTB + ((imageViewHeight - pageProgressionViewHeight) / 2) + 1);
            glassPaneParams.leftMargin = (int) (_paddingLR + shadowWidth + 1);
        }

        _pageProgressionOverlayView.setLayoutParams(glassPaneParams);
        _pageProgressionOverlayView.requestLayout();
        _pageProgressionOverlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the bookmark and note by article index and index in article; when the manager is
     * not initialized, the decorator set for a previous page is left in place.
     */
    private void addBookmarksIcons()
    {
        Page page = _model._page;

        if (BookmarkManager.getInstance(getContext()).isInitialized())
        {
            Bookmark bookmark = BookmarkManager.getInstance(getContext()).getBookmark(page.getArticleIndex(), page.getIndexInArticle());
            BookmarkNote note = BookmarkManager.getInstance(getContext()).getBookmarkNote(page.getArticleIndex(), page.getIndexInArticle());

            _bookmarksImageDecorator = getBookmarksImageDecorator(bookmark != null, note != null);
            _thumbImageView.setImageDecorator(_bookmarksImageDecorator);
        }
    }

    /**
     * Runs from the delayed runnable and reads the current _model, so it always loads the
     * thumbnails of the page most recently bound.
     */
    public void resumeImageView()
    {
        Page page = _model._page;
        List<String> thumbnails = SpreadHelper.splitString(page.getThumbnailFilePath());

        _loadThumbnailAsyncTask = new LoadThumbnailAsyncTask();
        _loadThumbnailAsyncTask.execute(thumbnails.toArray());
    }

    /**
     * Creates the placeholder bitmap.
     * 
     * @param context the context
     * @param size the size
     * @return the bitmap
     */
    public static Bitmap createBitmapWait(Context context, int[] size)
    {
        Bitmap bitmap = null;

        // Builds a 100px-wide tinted bitmap with the thumbnails' aspect ratio, e.g. a 600x800 size
        // gives 100 x (int)(100 / 0.75) = 133.
        if (size[0] > 0 && size[1] > 0)
        {
            bitmap = Bitmap.createBitmap(100, (int) (100 / ((float) size[0] / size[1])), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.drawColor(Color.argb(65, 16, 27, 35));
        }
        return bitmap;
    }

    /**
     * Inner class LoadThumbnailAsyncTask.
     */
    public class LoadThumbnailAsyncTask extends AsyncTask<Object, Void, Bitmap>
    {
        /**
         * This is separate from AsyncTask.cancel and is checked only in onPostExecute, so the
         * background work always runs to the end.
         */
        private boolean _isCancelled = false;

        /**
         * (non-Javadoc).
         * 
         * @param params the params
         * @return the bitmap
         * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
         */
        @Override
        protected Bitmap doInBackground(Object... params)
        {
            // The varargs arrive as Object because resumeImageView passes toArray(); each one is
            // cast back to a path string.
            List<String> thumbnails = new ArrayList<String>();
            for (int i = 0; i < params.length; i++)
            {
                thumbnails.add((String) params[i]);
            }

            // Joins the page's thumbnails into one bitmap under a 160dp height constraint.
            Bitmap thumbnailBitmap = SpreadHelper.concatBitmaps(thumbnails, new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT,
                    Pixels.convertDipsToPixels(getContext(), 160), true));

            // SHADOW_PADDING is the same value that initPageProgressionOverlayView subtracts, so
            // the overlay lines up with the unshadowed image; the intermediate bitmap is recycled
            // once the copy exists.
            Bitmap finalThumbBitmap = BitmapUtils.addShadow(thumbnailBitmap, SHADOW_PADDING, Color.argb(192, 0, 0, 0));

            thumbnailBitmap.recycle();

            return finalThumbBitmap;
        }

        /**
         * Sets the cancel.
         */
        public void setCancel()
        {
            _isCancelled = true;
        }

        /**
         * (non-Javadoc).
         * 
         * @param result the result
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Bitmap result)
        {
            // Runs on the UI thread; a cancelled result is recycled because no view will ever
            // reference it.
            if (!_isCancelled)
            {
                _thumbImageView.setImageBitmap(result);
                initPageProgressionOverlayView(result.getWidth(), result.getHeight());
            }
            else
            {
                result.recycle();
            }
        }
    }

    /**
     * Rebinds the last model, which shows the placeholder again and schedules a fresh thumbnail
     * load; it does nothing before the first updateModel.
     */
    public void bindAllResources()
    {
        if (_model != null)
        {
            updateModel(_model);
        }
    }

    /**
     * Drops the displayed bitmap; bindAllResources brings it back by reloading the thumbnail.
     */
    public void unbindAllResources()
    {
        _thumbImageView.setImageBitmap(null);
    }
}
