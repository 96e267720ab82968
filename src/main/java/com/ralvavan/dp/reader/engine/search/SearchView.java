/*
 * Empty FrameLayout subclass that adds nothing beyond the base constructor.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.widget.FrameLayout;

public class SearchView extends FrameLayout
{
	public SearchView(Context context)
	{
		super(context);
	}
}
