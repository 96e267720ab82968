/*
 * One row of the search result list: a 64dp preview image beside a gray title bar and a snippet.
 * updateModel fills the row from a SearchResult. A single BitmapWrapper per view is pointed at
 * each new preview path and then asked to load it.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.os.Task;

public class SearchItemView extends AFItem<SearchResult>
{
	Task<String, Bitmap> _task = null;
	TextView _titleTextView;
	TextView _textView;
	ImageView _preview;
	BitmapWrapper _bmpWrapper;
	
	public SearchItemView(Context context)
	{
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout linear;
		linear = new LinearLayout(getContext());
		_preview = new ImageView(context);
		_titleTextView = new TextView(getContext());
		_textView = new TextView(getContext());
		LinearLayout header = new LinearLayout(getContext());
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.addView(_preview, new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(context, 64), Pixels.convertDipsToPixels(context, 64)));
		_preview.setAdjustViewBounds(true);
		header.addView(linear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.addView(_titleTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linear.addView(_textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
		this.addView(header, linearParams);
		_titleTextView.setBackgroundColor(Color.GRAY);
				
		// The wrapper is bound to _preview once, so updateModel only swaps its source path instead
		// of creating a loader per result.
		_bmpWrapper = new BitmapWrapper(getContext(), new BitmapWrapper.SimpleImageViewProviderListener(_preview));
	}

	@Override
	public void updateModel(SearchResult model)
	{
		// Clearing the image first keeps the previous result's preview from showing until the new
		// one loads.
		_preview.setImageBitmap(null);
		_titleTextView.setTextColor(Color.WHITE);
		_titleTextView.setText("Page "+model.pageName);
		_textView.setTextColor(Color.BLACK);
		
		// The snippet comes from SQLite's snippet(), which by default wraps matches in HTML bold
		// tags, so it is rendered as HTML. Only CRLF pairs are turned into spaces.
		_textView.setText(Html.fromHtml(model.snippet.replaceAll("\\r\\n", " ")));

		// reuse must come before load so that the wrapper fetches the new previewPath.
		_bmpWrapper.reuse(model.previewPath);
		_bmpWrapper.load();
	}

}
