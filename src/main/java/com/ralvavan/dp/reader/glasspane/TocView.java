/*
 * Shows a document's table of contents as a sliding panel holding an animated tree list, and
 * supplies the row view used for each entry. Clicking a row looks up its TocContent through the
 * list's adapter and passes its location to the TocBarImplementation given at construction, but
 * only for entries without children. TocEntryView.reuse restyles a recycled row from its model and
 * expansion state and starts loading the arrow and preview images; the BitmapWrapper callbacks
 * then put each finished bitmap into the matching ImageView. The four color fields are shared by
 * the panel and every row, which read them when built or reused, so subclasses change them and
 * then call initColors.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.widgets.SlidingView;
import com.ralvavan.utils.widgets.treelistview.AnimatedTreeListView;
import com.ralvavan.utils.widgets.treelistview.TreeGlueAdapter;
import com.ralvavan.utils.widgets.treelistview.TreeListView;

public class TocView extends SlidingView
{
	/**
	 * Created in buildUI; subclasses attach their tree adapter to it after this constructor
	 * returns.
	 */
	protected TreeListView _listView;
	protected TocBar.TocBarImplementation _impl;

	protected int _itemTextColor = Color.LTGRAY;
	/**
	 * Derived once, when the field is initialized, from the starting gray; code that changes
	 * _itemTextColor has to recompute this one as well.
	 */
	protected int _activeTextColor = ColorUtils.scaleLuminosity(_itemTextColor, 1.2f);
	/**
	 * Half-transparent black: alpha byte 0x80, RGB all zero.
	 */
	protected int _itemBackground = 0x80000000;
	protected int _activeBackground = ColorUtils.scaleLuminosity(_itemBackground, 1.2f);

	public TocView(Context ctx, TocBar.TocBarImplementation impl)
	{
		super(ctx);
		
		_impl = impl;
		buildUI();
	}

	private void buildUI()
	{
		setContentView(_listView = new AnimatedTreeListView(getContext())
		{
			{
				// The 15dp left padding indents the whole list; the transparent selector and zero
				// divider leave row styling to the TocEntryView backgrounds.
				setPadding(Pixels.convertDipsToPixels(getContext(), 15), 0, 0, 0);
				setDividerHeight(0);
				setFadingEdgeLength(Pixels.convertDipsToPixels(getContext(), 16));
				setVerticalFadingEdgeEnabled(true);
				setSelector(android.R.color.transparent);
				setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						TocContent tocEntry = (TocContent) _listView.getAdapter().getItem(position);
						// Only leaves navigate; a click on an entry with children starts no
						// navigation here.
						if (tocEntry != null && tocEntry.getChildren().size() == 0)
							_impl.goToLocation(tocEntry.getLocation());
					}
				});
			}
		});
	}

	public void initColors()
	{
		// The list behind the rows takes the item background scaled by 0.8, so it differs from the
		// row color.
		_listView.setBackgroundColor(ColorUtils.scaleLuminosity(_itemBackground, 0.8f));
	}

	/**
	 * Row view for one TOC entry: an arrow handle, an optional preview image and a title with an
	 * optional subtitle, restyled for each model by reuse.
	 */
	public class TocEntryView extends LinearLayout implements BitmapWrapper.BitmapWrapperListener
	{
		protected LinearLayout _contents;
		protected ImageView _handle;
		protected BitmapWrapper _handleWrapper;
		protected TextView _subtitle;
		protected ImageView _preview;
		protected BitmapWrapper _previewWrapper;
		protected TextView _title;
		protected Drawable _backgroundDrawable;

		public TocEntryView(final Context context)
		{
			super(context);
			
			final int paddingPx = Pixels.convertDipsToPixels(context, 8);
			// Width of the preview column and minimum row height: 48dp on phones, 64dp on other
			// device types.
			final int previewWidthPx = Pixels.convertDipsToPixels(context, DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE ? 48 : 64);

			// Reads _activeBackground and _itemBackground once, when the row is built; later
			// changes to those fields do not reach this drawable.
			_backgroundDrawable = new StateListDrawable()
			{
				{
					addState(new int[]
					{ android.R.attr.state_pressed }, new ColorDrawable(_activeBackground));
					addState(StateSet.WILD_CARD, new ColorDrawable(_itemBackground));
				}
			};

			addView(_contents = new LinearLayout(context)
			{
				{
					setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					setPadding(0, paddingPx / 2, 0, paddingPx / 2);
					setMinimumHeight(previewWidthPx);

					ImageView handleView = new ImageView(context)
					{
						{
							// Starts with the right-pointing arrow; reuse swaps the resource for
							// each row.
							_handleWrapper = new BitmapWrapper(context, R.drawable.afau_popup_arrow_right, TocEntryView.this);

							// paddingPx * 4 gives a 32dp column, with 8dp padding on each side of
							// the centered arrow.
							setLayoutParams(new LayoutParams(paddingPx * 4, LayoutParams.MATCH_PARENT));
							setScaleType(ScaleType.CENTER);
							setPadding(paddingPx, 0, paddingPx, 0);
							setColorFilter(_itemTextColor);
						}
					};
					_handle = handleView;
					addView(handleView);

					ImageView previewView = new ImageView(context)
					{
						{
							// Has no image source until reuse hands it the model's preview.
							_previewWrapper = new BitmapWrapper(context, TocEntryView.this);

							setAdjustViewBounds(true);
							setMaxWidth(previewWidthPx);
							setLayoutParams(new LayoutParams(previewWidthPx, LayoutParams.MATCH_PARENT));
						}
					};
					_preview = previewView;
					addView(previewView);

					addView(new LinearLayout(getContext())
					{
						{
							setOrientation(LinearLayout.VERTICAL);
							setGravity(Gravity.CENTER_VERTICAL);
							setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
							setPadding(paddingPx, 0, paddingPx, 0);

							addView(_title = new TextView(context)
							{
								{
									setSingleLine();
									setEllipsize(TextUtils.TruncateAt.END);
								}
							});
							addView(_subtitle = new TextView(context)
							{
								{
									setSingleLine();
									setEllipsize(TextUtils.TruncateAt.END);
									setPadding(paddingPx, paddingPx, 0, 0);
								}
							});
						}
					});
				}
			});
		}

		public void reuse(TocContent model, int position)
		{
			if (model.getChildren().size() > 0)
			{
				_handle.setVisibility(View.VISIBLE);

                // Needs the list's adapter to be a TreeGlueAdapter, since expansion state is read
                // from it by position.
                if (((TreeGlueAdapter)_listView.getAdapter()).isExpanded(position))
				{
					_handleWrapper.reuse(R.drawable.afau_popup_arrow_down);

					// An expanded parent gets a flat active color with no pressed state, marking
					// it as the open branch.
					_contents.setBackgroundColor(_activeBackground);
					_title.setTextColor(_activeTextColor);
					_subtitle.setTextColor(_activeTextColor);
					_handle.setColorFilter(_activeTextColor);
				}
				else
				{
					_handleWrapper.reuse(R.drawable.afau_popup_arrow_right);

					ViewUtils.setBackgroundDrawable(_contents, _backgroundDrawable);
					_title.setTextColor(_itemTextColor);
					_subtitle.setTextColor(_itemTextColor);
					_handle.setColorFilter(_itemTextColor);
				}
				_handleWrapper.load();
			}
			else
			{
				// INVISIBLE rather than GONE keeps the 32dp column, so leaf titles line up with
				// those of parents.
				_handle.setVisibility(View.INVISIBLE);

				ViewUtils.setBackgroundDrawable(_contents, _backgroundDrawable);
				_title.setTextColor(_itemTextColor);
				_subtitle.setTextColor(_itemTextColor);
				_handle.setColorFilter(_itemTextColor);
			}

			if (!StringUtils.isNullOrEmpty(model.getPreview()))
			{
				_preview.setVisibility(View.VISIBLE);
				_previewWrapper.reuse(model.getPreview());
				_previewWrapper.load();
			}
			else
			{
				// GONE lets rows without a preview give that width to the text.
				_preview.setVisibility(View.GONE);
			}

			_title.setText(model.getTitle());
			if (StringUtils.isNullOrEmpty(model.getSubTitle()))
			{
				_subtitle.setVisibility(View.GONE);
			}
			else
			{
				_subtitle.setVisibility(View.VISIBLE);
				_subtitle.setText(model.getSubTitle());
			}
		}

		@Override
		public void onValidBitmap(BitmapWrapper wrapper, Bitmap result)
		{
			if (wrapper == _previewWrapper)
			{
				_preview.setImageBitmap(result);
				// Clears the dimming that onInvalidBitmap may have left on this recycled row.
				_preview.setColorFilter(null);
			}
			else if (wrapper == _handleWrapper)
			{
				_handle.setImageBitmap(result);
			}
		}

		@Override
		public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error)
		{
			// Only a failed preview is dimmed, with a half-transparent black filter; a failed
			// arrow load leaves the handle image as it was.
			if (wrapper == _previewWrapper)
				_preview.setColorFilter(0x80000000);
		}
		
		@Override
		public String toString()
		{
			return _title.getText().toString();
		}
	}
}
