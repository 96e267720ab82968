/*
 * Shows a search panel on the right edge over a nearly transparent backdrop, and tapping the
 * backdrop closes it. The reader view and the index manager arrive positionally through
 * ActivityExtraReference, keyed by this class. Each keystroke cancels the previous background
 * query and starts a new one, whose results replace the list adapter. Pressing the editor action
 * runs the same query on the calling thread instead. Picking a result moves the reader to that
 * page and highlights the searched text in its PDF background elements, either at once if the page
 * is already current or when a page next reports loading.
 */
package com.ralvavan.dp.reader.engine.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.os.Task;

import java.util.List;

public class SearchActivity extends Activity
{
	protected ListView _listView;

	protected AFGenAdapter<SearchResult> _adapter;
	protected ReaderView _readerView;
	protected DocumentsIndexManager _search;
	protected FrameLayout _rootLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		_rootLayout = new FrameLayout(this);
		_rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		// Alpha 1 out of 255 leaves the backdrop almost invisible while the root still fills the
		// whole window.
		_rootLayout.setBackgroundColor(Color.argb(1, 0, 0, 0));
		// Taps that reach the root layout close the activity, which also plays the exit animation
		// through the overridden finish.
		_rootLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// The UI is built before the extras are read. This works because the listeners only
		// dereference _search and _readerView when events arrive, after onCreate has returned.
		buildUI();
		
		setContentView(_rootLayout);
		
		// Extras are positional: index 0 must be the ReaderView and index 1 the
		// DocumentsIndexManager. A missing or differently typed entry fails here with an index or
		// cast exception.
		Object[] extras = ActivityExtraReference.getInstance().getExtras(SearchActivity.class);
		_readerView = (ReaderView)extras[0];
		_search = (DocumentsIndexManager)extras[1];
		
		overridePendingTransition(R.anim.afdpreader_slide_left_to_right, R.anim.afdpreader_slide_right_to_left);
	}
	
	protected void buildUI()
	{
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor(Color.WHITE);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The panel is 250dp wide, converted to pixels for this device, anchored to the right edge
		// and as tall as the root.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(this, 250), FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.RIGHT;
		_rootLayout.addView(linearLayout,params);
		
		final EditText text = new EditText(this);
		text.setTextColor(Color.BLACK);
		text.setInputType(InputType.TYPE_CLASS_TEXT);
		text.addTextChangedListener(new TextWatcher()
		{
			// Holds the query in flight so that the next keystroke can cancel it before starting
			// its own.
			Task<String, List<SearchResult>> _task;
			
			
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (_task  != null)
				{
					_task.cancel();
				}
				// The text of this keystroke becomes the task's data, read back as _data in
				// doInBackground. The query therefore uses this snapshot rather than whatever the
				// field holds later.
				_task = new Task<String, List<SearchResult>>(s.toString())
				{
					@Override
					public List<SearchResult> doInBackground()
					{
						// Runs on the shared multiple executor, off the main thread. The reader's
						// current document path selects which indexed document is queried.
						List<SearchResult> searchResults = _search.find(_readerView.getAVEDocument().getDocumentPath(), _data);
						return searchResults;
					}
					
					@Override
					public void postExecute(List<SearchResult> result)
					{
						// A fresh adapter is built for each result set rather than updating the
						// previous one.
						_adapter = new AFGenAdapter<SearchResult>(SearchActivity.this, result, SearchItemView.class);
						_listView.setAdapter(_adapter);
					}
				};
				_task.executeOnExecutor(Executors.getMultipleExecutor());
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			public void afterTextChanged(Editable s)
			{				
			}
		});
		text.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{  
			// Runs the query synchronously on the UI thread. It returns false, so the event is not
			// consumed and the default editor action still happens.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				List<SearchResult> searchResults = _search.find(_readerView.getAVEDocument().getDocumentPath(), v.getText().toString());
				_adapter = new AFGenAdapter<SearchResult>(SearchActivity.this, searchResults, SearchItemView.class);
				_listView.setAdapter(_adapter);
				return false;
			}
		});
		
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.addView(text, linearParams);
		_listView = new ListView(this);
		linearLayout.addView(_listView);		
		// The listener receives the EditText so it can hide the keyboard using that field's window
		// token.
		_listView.setOnItemClickListener(new OnItemClickListenerImplementation(text));
	}
	
	@Override
	public void finish()
	{
		// Overriding finish applies the slide animation on every close path, including the
		// backdrop tap.
		super.finish();
		
		overridePendingTransition(R.anim.afdpreader_slide_left_to_right, R.anim.afdpreader_slide_right_to_left);
	}
	
	private final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener
	{
		private final EditText _text;
		
		private OnItemClickListenerImplementation(EditText text)
		{
			_text = text;
		}
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			final SearchResult result = (SearchResult) parent.getAdapter().getItem(position);
			if (result != null)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_text.getApplicationWindowToken(), 0);
				Log.e("Debug", _search.getRects(result).toString());

				// Navigation may finish now or later, and the check below decides which. If the
				// reader already shows the result's article and page, the highlight is applied to
				// the current container immediately.
				_readerView.goToPageInSpreadInArticle(result.articleIndex, result.pageIndex, result.spreadIndex, null, true);
				if (_readerView.getCurrentArticleIndex() == result.articleIndex && _readerView.getCurrentPageIndex() == result.pageIndex)
				{
					// Only LEBackgroundPDF elements can highlight. Every such element in the
					// container receives the searched text, not just the first one.
					for (LayoutElement<?> le : _readerView.getCurrentLayoutContainer().getLayoutElements())
					{
						if (le instanceof LEBackgroundPDF)
						{
							((LEBackgroundPDF)le).highlightText(result.searchedText);
						}
					}
				}
				else
				{
					// The listener keeps the result captured from this click and highlights in
					// the first container that reports loading, then removes itself.
					_readerView.addOnPageLoadListener(new ReaderView.OnPageLoadListener()
					{
						@Override
						public void currentPageLoaded(LayoutContainer sender, int pageLoadedNump)
						{
							// Removing itself before highlighting makes this a one-shot, so later
							// page loads do not re-highlight this old result.
							_readerView.removeOnCurrentPageLoadListener(this);
							for (LayoutElement<?> le : sender.getLayoutElements())
							{
								if (le instanceof LEBackgroundPDF)
								{
									((LEBackgroundPDF)le).highlightText(result.searchedText);
								}
							}							}
					});
				}
			}
		}
	}
}
