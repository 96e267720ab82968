/*
 * Builds one page of an issue pager in code: a cover image, a horizontal progress bar, title, date
 * or subtitle, price and an action panel inside a RelativeLayout. computeSizes derives cover,
 * padding, text and progress-bar sizes from screen size, device type, orientation and a
 * cover-orientation string resource, and stores them in static fields shared by every instance.
 * updateUI creates the child views and gives them ids, then calls adjustLayout, which puts the
 * cover beside the text column in landscape and stacks them in portrait. On a configuration change
 * the sizes are recomputed and the layout rules rebuilt, and updateModel fills the price and
 * optional subtitle.
 */
package com.ralvavan.dp.template.kiosk.ui.pageview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DeviceUtils.DeviceType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.widgets.AsyncAnimImageView;
import com.ralvavan.utils.widgets.viewpager.PagerItemListener;
import com.postkolik.vdp.R;

public class IssuePageCellView extends IssueView implements PagerItemListener<IssueKiosk> {

	/**
	 * Fifteen dips in pixels, computed once in the constructor and used for most margins in
	 * adjustLayout and for the cover-size reduction in getCoverSize.
	 */
	private int _dips15;
	private RelativeLayout _container;
	/**
	 * Invisible anchor: in landscape the cover is placed left of it and the text column right of
	 * it, so its id must be set before any rule names it.
	 */
	private View _centeredView;

	/**
	 * Starts GONE in updateUI and is made visible or hidden again by updateModel.
	 */
	private TextView _priceView;
	
	// Size of cover (defined below)
	private static int coverWidth = 600;
	// Padding of "contener" (defined below)
	private static int contenerPadding = 50;
	// Size of title and price text size (defined below)
	private static int titleSize = 24;
	/**
	 * Kept one below titleSize; computeSizes resets it after each recomputation.
	 */
	private static int dateSize = titleSize-1;
	private static int priceSize = 20;

	/**
	 * All sizing fields are static, so each computeSizes call, from any instance or from
	 * computePageMargin, changes the values every cell reads next. coverWidth, coverHeight and
	 * progressBarSize are pixels, contenerPadding is dips, and the text sizes go straight to
	 * setTextSize.
	 */
	private static int coverHeight = 750;
	
	// Progress bar size
	private static int progressBarSize = 300;
	
	/**
	 * 
	 * Default constructor
	 * 
	 * @param context
	 */
	public IssuePageCellView(Context context) {
		super(context);
		// Sizes are computed before any view is built, so updateUI and getCoverSize read values
		// for the current orientation.
		computeSizes(context, context.getResources().getConfiguration().orientation);
		_dips15 = Pixels.convertDipsToPixels(getContext(), 15);
		// Placeholder anchor; updateUI replaces it with a fresh view carrying the same id.
		_centeredView = new View(getContext());
		_centeredView.setId(42);
	}
	
	/**
	 * Picks one of four branches from the cover-orientation resource and the given orientation.
	 * Each branch starts from phone values, switches to larger padding and text on tablets,
	 * derives the cover's other side from a fixed aspect factor, and drops to the smallest text
	 * sizes when the space left for the cover (hOther) is smaller than that side. progressBarSize
	 * follows the final cover width.
	 */
	public static void computeSizes(Context context, int orientation){
		// Screen size
		int screenHeight = DeviceUtils.getDisplaySize(context).y;
		int screenWidth = DeviceUtils.getDisplaySize(context).x;
		// Simple sizes
		if (context.getResources().getString(R.string.afdptek_public_cover_orientation).equalsIgnoreCase("vertical")){
			// Vertical covers
			if (orientation == Configuration.ORIENTATION_LANDSCAPE){
				// Example on a 1920x1080 phone: coverHeight 1060, hOther 940, coverWidth 689
				// (1060*0.65); 940 is not below 689, so the sizes stay and progressBarSize becomes
				// 454.
				coverHeight = screenHeight - 20;
				// Half the screen width, because in landscape the cover sits in the left half
				// beside the text column.
				int hOther = screenWidth/2 - 20;
				contenerPadding = 10;
				titleSize = 18;
				priceSize = 16;
				if (DeviceUtils.getDeviceType(context) == DeviceType.TABLET){
					coverHeight = Pixels.convertDipsToPixels(context, 600);
					contenerPadding = 50;
					titleSize = 24;
					priceSize = 20;
				}
				coverWidth = (int)(coverHeight * 0.65f);
				// If it's too small, change all values to small
				if (hOther < coverWidth)
				{
					titleSize = 16;
					priceSize = 14;
					coverWidth = hOther;
					coverHeight = (int)(coverWidth * 1.45f);
				}
				progressBarSize = (int)(coverWidth*0.66f);
				
			} else {
				coverWidth = screenWidth - 20;
				// Height available for the cover: the screen height less 300 dips.
				int hOther = screenHeight - Pixels.convertDipsToPixels(context, 300);
				contenerPadding = 10;
				titleSize = 18;
				priceSize = 16;
				if (DeviceUtils.getDeviceType(context) == DeviceType.TABLET){
					coverWidth = Pixels.convertDipsToPixels(context, 600);
					contenerPadding = 50;
					titleSize = 24;
					priceSize = 20;
				}
				coverHeight = (int)(coverWidth * 1.45);
				// If it's too small, change all values to small
				if (hOther < coverHeight)
				{
					// The cover is fitted to the available height and its width taken from a 0.7
					// ratio.
					titleSize = 16;
					priceSize = 14;
					coverHeight = hOther;
					coverWidth = (int)(coverHeight * 0.7f);
				}
				progressBarSize = (int)(coverWidth*0.66f);
			}
		} else {
			// Horizontal covers
			if (orientation == Configuration.ORIENTATION_LANDSCAPE){
				coverWidth = (int)(screenWidth * 0.6f);
				int hOther = screenHeight - 20;
				contenerPadding = 10;
				titleSize = 18;
				priceSize = 16;
				if (DeviceUtils.getDeviceType(context) == DeviceType.TABLET){
					contenerPadding = 50;
					titleSize = 24;
					priceSize = 20;
				}
				coverHeight = (int)(coverWidth * 0.7f);
				// If it's too small, change all values to small
				if (hOther < coverHeight)
				{
					titleSize = 16;
					priceSize = 14;
					coverHeight = hOther;
					coverWidth = (int)(coverWidth * 1.45f);
				}
				progressBarSize = coverWidth/2;
				
			} else {
				coverWidth = screenWidth - 20;
				// hOther is the phone width before any tablet override, so on a phone coverHeight
				// (1.45 times that width) is larger and the fallback below runs: a 1080 px wide
				// screen gives width 1060 and height 1537, which become height 1060 and width
				// 1378.
				int hOther = coverWidth;
				contenerPadding = 10;
				titleSize = 18;
				priceSize = 16;
				if (DeviceUtils.getDeviceType(context) == DeviceType.TABLET){
					coverWidth = Pixels.convertDipsToPixels(context, 600);
					contenerPadding = 50;
					titleSize = 24;
					priceSize = 20;
				}
				coverHeight = (int)(coverWidth * 1.45);
				// If it's too small, change all values to small
				if (hOther < coverHeight)
				{
					titleSize = 16;
					priceSize = 14;
					coverHeight = hOther;
					coverWidth = (int)(coverHeight * 1.3);
				}
				progressBarSize = (int)(coverWidth*0.66f);
			}
		}
		
		
		// Runs after every branch, so the date text stays one size below the title.
		dateSize = titleSize - 1;
	}
	
	@Override
	protected void initButtonsListeners() {
		super.initButtonsListeners();
		// Removes any click listener from the whole cell after the base setup, so a tap on the
		// page itself triggers nothing.
		setOnClickListener(null);
	}

	@Override
	public int getXMLLayoutId() {
		// No XML layout id is given; the whole view tree is built in code by updateUI.
		return -1;
	}

	@Override
	public void updateUI() {
		super.updateUI();

		// A fresh container is built on each call and added to this view at the end.
		_container = new RelativeLayout(getContext());
		_container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		_container.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// contenerPadding is in dips and is converted here; no top padding is applied.
		int paddingPx = Pixels.convertDipsToPixels(getContext(), contenerPadding);
		_container.setPadding(paddingPx, 0, paddingPx, paddingPx);


		//centered view
		_centeredView = new View(getContext());
		_centeredView.setId(42);

		_coverView = new AsyncAnimImageView(getContext());
		_coverView.getDefaultImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
		_coverView.getDefaultImageView().setImageResource(R.drawable.pb_wait);
		// The default image view shows a placeholder drawable, while the async view passes loaded
		// covers through the image processor built by CoverManager.
		_coverView.getAsyncImageView().setImageProcessor(CoverManager.buildShadowImageProcessor(getContext()));

		// Determinate horizontal bar, hidden until needed; it is handed to the panel below.
		_dualProgressView = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		_dualProgressView.setProgressDrawable(getContext().getResources().getDrawable(R.drawable.afdptek_issues_item_progressbar_color));
		_dualProgressView.setIndeterminate(false);
		_dualProgressView.setVisibility(View.INVISIBLE);

		_titleView = new TextView(getContext());
		_titleView.setTypeface(Typeface.DEFAULT_BOLD);
		_titleView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
		_titleView.setTextSize(titleSize);

		_dateView = new TextView(getContext());
		_dateView.setTypeface(Typeface.DEFAULT_BOLD);
		_dateView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
		_dateView.setTextSize(dateSize);

		_priceView = new TextView(getContext());
		_priceView.setTextSize(priceSize);
		_priceView.setTextColor(getContext().getResources().getColor(R.color.afdptek_public_text_issue));
		_priceView.setVisibility(View.GONE);

		// buttonspanel
		_panelView = new PageIssueActionPanelView(getContext(), R.layout.issue_panelview_page);
		// The panel's own updateUI sets its gravity from the orientation at this moment.
		_panelView.updateUI();

		_panelView.setDualProgressBar(_dualProgressView);


		// Ids must be set before adjustLayout, because its rules refer to views through getId().
		_titleView.setId(R.id.AF_issueTitle);
		_dateView.setId(R.id.AF_issueDate);
		_priceView.setId(R.id.AF_issuePrice);
		_coverView.setId(R.id.AF_issueCover);
		_panelView.setId(R.id.AF_issueButtonsPanelView);
		_dualProgressView.setId(R.id.AF_issueDualProgressBar);

		int filterColor = getContext().getResources().getColor(R.color.afdptek_public_text_issue);

		// _downloadProgressView is not built here, so both bars are null-checked before being
		// tinted with the issue text color.
		if (_downloadProgressView != null && _downloadProgressView.getProgressDrawable() != null) {
			_downloadProgressView.getProgressDrawable().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
		}
		if (_dualProgressView != null && _dualProgressView.getProgressDrawable() != null) {
			_dualProgressView.getProgressDrawable().setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
		}


		// Layout params are set before the views are added, so the container lays them out with
		// the current orientation's rules from the start.
		adjustLayout(getResources().getConfiguration().orientation);
		
		_container.addView(_centeredView);
		_container.addView(_coverView);
		_container.addView(_dualProgressView);
		_container.addView(_titleView);
		_container.addView(_dateView);
		_container.addView(_priceView);
		_container.addView(_panelView);

		// Draws the invisible anchor above its siblings.
		_container.bringChildToFront(_centeredView);



		addView(_container);

	}

	/**
	 * Builds a new set of RelativeLayout rules for every child, so all views from updateUI must
	 * exist. Landscape: a 1 px anchor at the centre, the cover left of it and a column right of
	 * it, stacked upward from the panel aligned to the cover's bottom: progress bar, price, date,
	 * title. Portrait: the anchor collapses, the panel sits bottom-right and the cover fills the
	 * space above the progress bar.
	 */
	private void adjustLayout(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			
			// Fix parent
			_container.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			
			// Fix hidden separator
			RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(1, 50);
			separatorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			_centeredView.setLayoutParams(separatorLayoutParams );
			
			// Fix cover view
			RelativeLayout.LayoutParams coverViewLayoutParams=new RelativeLayout.LayoutParams(coverWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
			coverViewLayoutParams.setMargins(_dips15, 0, 0, _dips15);
			coverViewLayoutParams.addRule(RelativeLayout.LEFT_OF, _centeredView.getId());
			coverViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			coverViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			_coverView.setLayoutParams(coverViewLayoutParams);
			_coverView.getAsyncImageView().setEnableFitBottom(false);
			_coverView.getAsyncImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			// Fix button view
			RelativeLayout.LayoutParams panelViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			panelViewLayoutParams.setMargins(_dips15, 0, 0, 6);
			panelViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, _centeredView.getId());
			panelViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, _coverView.getId());
			_panelView.setLayoutParams(panelViewLayoutParams);
			
			// Fix progress bar
			RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(progressBarSize, Pixels.convertDipsToPixels(getContext(), 5));
			progressLayoutParams.setMargins(_dips15+3, _dips15, 0, _dips15);
			// Each text view is placed ABOVE the view configured just before it, so the column
			// grows upward from the panel.
			progressLayoutParams.addRule(RelativeLayout.ABOVE, _panelView.getId());
			progressLayoutParams.addRule(RelativeLayout.RIGHT_OF, _centeredView.getId());
			_dualProgressView.setLayoutParams(progressLayoutParams);
			
			// Fix price
			RelativeLayout.LayoutParams priceViewLayoutParams = new	RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			priceViewLayoutParams.setMargins(_dips15+3, _dips15, 0, 0);
			priceViewLayoutParams.addRule(RelativeLayout.ABOVE, _dualProgressView.getId());
			priceViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, _centeredView.getId());
			_priceView.setLayoutParams(priceViewLayoutParams);	
			
		
			// Fix date
			RelativeLayout.LayoutParams dateLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dateLayoutParams.setMargins(_dips15+3, 0, 0, 0);
			dateLayoutParams.addRule(RelativeLayout.ABOVE, _priceView.getId());
			dateLayoutParams.addRule(RelativeLayout.RIGHT_OF, _centeredView.getId());
			_dateView.setLayoutParams(dateLayoutParams);	
			
			
			// Fix title
			RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			titleLayoutParams.setMargins(_dips15+3, _dips15, 0, 0);
			titleLayoutParams.addRule(RelativeLayout.ABOVE, _dateView.getId());
			titleLayoutParams.addRule(RelativeLayout.RIGHT_OF, _centeredView.getId());
			_titleView.setLayoutParams(titleLayoutParams);			
			
		} else {
			_container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

			RelativeLayout.LayoutParams panelViewLayoutParams = new	RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			panelViewLayoutParams.setMargins(_dips15, _dips15, _dips15, _dips15);
			panelViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			panelViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			_panelView.setLayoutParams(panelViewLayoutParams);

			// The anchor shrinks to nothing because no portrait rule refers to it.
			RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(0, 0);
			_centeredView.setLayoutParams(separatorLayoutParams);
			RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(progressBarSize, Pixels.convertDipsToPixels(getContext(), 5));
			progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			titleLayoutParams.setMargins(6, _dips15, 0, 0);
			titleLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, _coverView.getId());

			RelativeLayout.LayoutParams dateLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			dateLayoutParams.setMargins(6, 0, 0, 0);
			dateLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, _coverView.getId());

			RelativeLayout.LayoutParams priceViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			priceViewLayoutParams.setMargins(_dips15 + 6, 0, 0, 0);

			DeviceUtils.DeviceType type = DeviceUtils.getDeviceType(getContext());
			// Tablets put the bar above the panel and stack title, date and price downward under
			// it; phones stack price, date, title and bar upward from the panel.
			if (type == DeviceType.TABLET) {
				//tablet !
				progressLayoutParams.addRule(RelativeLayout.ABOVE, _panelView.getId());
				titleLayoutParams.addRule(RelativeLayout.BELOW, _dualProgressView.getId());
				dateLayoutParams.addRule(RelativeLayout.BELOW, _titleView.getId());
				priceViewLayoutParams.addRule(RelativeLayout.BELOW, _dateView.getId());
			} else {
				//phone
				priceViewLayoutParams.addRule(RelativeLayout.ABOVE, _panelView.getId());
				dateLayoutParams.addRule(RelativeLayout.ABOVE, _priceView.getId());
				titleLayoutParams.addRule(RelativeLayout.ABOVE, _dateView.getId());
				progressLayoutParams.addRule(RelativeLayout.ABOVE, _titleView.getId());
			}
			_dateView.setLayoutParams(dateLayoutParams);
			_titleView.setLayoutParams(titleLayoutParams);
			_dualProgressView.setLayoutParams(progressLayoutParams);
			_priceView.setLayoutParams(priceViewLayoutParams);

			RelativeLayout.LayoutParams coverViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			coverViewLayoutParams.setMargins(_dips15, 0, _dips15, _dips15);
			// The cover takes the remaining height above the progress bar, and fit-bottom is
			// enabled only in this orientation.
			coverViewLayoutParams.addRule(RelativeLayout.ABOVE, _dualProgressView.getId());
			_coverView.setLayoutParams(coverViewLayoutParams);
			_coverView.getAsyncImageView().setEnableFitBottom(true);
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Static sizes are refreshed before the rules are rebuilt, so the new cover and bar widths
		// apply; text sizes, padding and the panel's gravity set in updateUI are not touched here.
		computeSizes(getContext(), newConfig.orientation);
		adjustLayout(newConfig.orientation);
	}

	@Override
	public void updateModel(IssueKiosk issue) {
		super.updateModel(issue);

		// Shown first; the paid branch hides it again when no formatted price is available.
		_priceView.setVisibility(View.VISIBLE);
		
		// A paid issue with a price text shows the price formatted by the product controller; an
		// empty price, or an empty formatted result, hides the view; a free issue shows the free
		// string.
		if (!issue.isFree()) {
			String price = "";
			if (!TextUtils.isEmpty(issue.getPrice())) {
				price = KioskKitProductController.getInstance().getFormatedPriceForIssue(getContext(), issue);

			}

			if (!StringUtils.isNullOrEmpty(price)) {
				_priceView.setText(price);
				_priceView.setVisibility(View.VISIBLE);
			} else {
				_priceView.setText("");
				_priceView.setVisibility(View.GONE);
			}
		} else {
			if (_priceView != null) {
				_priceView.setText(R.string.free);
			}
		}
		
		// A missing "subtitle" entry shows as empty text.
		if (_displaySetting.contentEquals("subtitle")){
			// When the display setting asks for a subtitle, the date view's text is replaced by
			// the subtitle metadata.
			Object subtitle = _issue.getMetaDatas().get("subtitle");
			_dateView.setText(subtitle != null ? String.valueOf(subtitle) : "");
		}
	}
	
	/**
	 * Recomputes the shared static sizes as a side effect, then returns twice 15 dips in pixels,
	 * matching 2*_dips15.
	 */
	public static int computePageMargin(Context contex, int orientation){
		computeSizes(contex, orientation);
		return Pixels.convertDipsToPixels(contex, 15)*2;
	}
	
	@Override
	protected Point getCoverSize(){
		// Return accomodated size
		Point size = DeviceUtils.getDisplaySize(getContext());
		// Uses the shorter screen side less 15 dips on each side; only when that is wider than
		// coverWidth does the cover grow to it, keeping its aspect ratio and rounding to nearest.
		// Example with coverWidth 689, coverHeight 1060, a 1920x1080 screen and _dips15 of 45 px:
		// width 990, height 1060*990/689+0.5, truncated to 1523.
		int onScreenSize = Math.min(size.x, size.y);
		int onScreenSizeDecreased = onScreenSize - (_dips15*2);
		int nWidth  = coverWidth;
		int nHeight = coverHeight;
		if (onScreenSizeDecreased > coverWidth){
			nWidth =  onScreenSizeDecreased;
			float ratio = 1.0f / coverWidth;
			nHeight = (int)((coverHeight*ratio*nWidth)+0.5f);
		}
		return new Point(nWidth, nHeight);
	}
	
	/**
	 * Empty: price visibility is handled in updateModel.
	 */
	@Override
	public void displayPrice(boolean display) {
	}

	
	@Override
	protected void buildPanelView() {
		// Builds the panel with its default layout; updateUI later replaces _panelView with one
		// built from the page panel layout.
		_panelView = new PageIssueActionPanelView(getContext());
	}

	
}
