/*
 * Builds one list cell that shows a page thumbnail above its title, and refills the cell when it
 * receives a new AFPageItemData. The constructor gets the AFThumbLoader from getInstance and
 * builds the views once. Each call to updateModel then asks the loader to release the image the
 * thumbnail view holds. It tags the view with the new URL, passes the URL and the view to the
 * loader, and sets the title text.
 */
package com.ralvavan.playerscreen.pagesview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvavan.playerscreen.AFPlayerRessources;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFItem;

public class AFPageItem extends AFItem<AFPageItemData> {

	/**
	 * These fixed ids let the title's BELOW rule refer to the thumbnail frame, so the two must
	 * differ from each other within this cell.
	 */
	private final static int idImageViewThumb = 13244;
	private final static int idTextViewTitle = 13245;
	
	
	private ImageView _imageViewThumb;
	private TextView _textViewTitle;
	
	private AFThumbLoader _imageLoader;
	
	
	public AFPageItem(Context c){
		super(c);
		_imageLoader = AFThumbLoader.getInstance(getContext());
		buildUI();
	}
	
	public void buildUI(){
		RelativeLayout layoutItem = new RelativeLayout(getContext());
		// Applies 6 dp of padding, converted to pixels by Pixels, on every side of the cell's root
		// layout.
		int padding = Pixels.convertDipsToPixels(getContext(), 6);
		layoutItem.setPadding(padding, padding, padding, padding);
		layoutItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		
		FrameLayout layoutThumb = new FrameLayout(getContext());
		layoutThumb.setId(idImageViewThumb);
		
		// The thumbnail frame is a 120 dp square pinned to the top centre. The ImageView inside it
		// is capped to the same size and uses CENTER_INSIDE, so a wide or tall image keeps its
		// aspect ratio and is not cropped.
		int size = Pixels.convertDipsToPixels(getContext(), 120);
		RelativeLayout.LayoutParams paramsImageView = new RelativeLayout.LayoutParams(size, size);
		paramsImageView.alignWithParent = true;
		paramsImageView.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		paramsImageView.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layoutThumb.setLayoutParams(paramsImageView);
		
		_imageViewThumb = new ImageView(getContext());
		_imageViewThumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		_imageViewThumb.setMaxWidth(size);
		_imageViewThumb.setMaxHeight(size);
		_imageViewThumb.setAdjustViewBounds(true);
		
		FrameLayout.LayoutParams paramsImageViewThumb = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
		paramsImageViewThumb.gravity = Gravity.CENTER;
		_imageViewThumb.setLayoutParams(paramsImageViewThumb);
		// Shows the placeholder bitmap from AFPlayerRessources until the loader displays a model's
		// image.
		_imageViewThumb.setImageBitmap(AFPlayerRessources.getInstance(getContext()).no_thumb);
		layoutThumb.addView(_imageViewThumb);
		
		_textViewTitle = new TextView(getContext());
		_textViewTitle.setId(idTextViewTitle);
		_textViewTitle.setSingleLine(true);
		_textViewTitle.setTextSize(20);
		_textViewTitle.setShadowLayer(0.2f, 0, 1, Color.BLACK);
		_textViewTitle.setTextColor(Color.rgb(255, 252, 215));
		_textViewTitle.setTypeface(Typeface.create(_textViewTitle.getTypeface(), Typeface.BOLD));

		RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsTextView.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// getId is read at this point, so the thumbnail frame must have its id set before this
		// rule is added, or the title would not sit under it.
		paramsTextView.addRule(RelativeLayout.BELOW, layoutThumb.getId());
		_textViewTitle.setLayoutParams(paramsTextView);
		
		layoutItem.addView(layoutThumb);
		layoutItem.addView(_textViewTitle);
		
		addView(layoutItem);
	}
	
	public void releaseMemory(){
		_imageLoader.releaseMemoryImage(_imageViewThumb);
	}
	
	@Override
	public void updateModel(AFPageItemData model) {
		// The loader is asked to release the image tied to the previous model before the cell
		// shows the new one. The tag is set before DisplayImage, so the view carries the URL it
		// now expects.
		releaseMemory();
		
		_imageViewThumb.setTag(model.getUrl());
		_imageLoader.DisplayImage(model.getUrl(), _imageViewThumb);
		_textViewTitle.setText(model.getTitle());
	}
}
