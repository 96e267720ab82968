/*
 * Older table-of-contents bar built on TocView: clicks on leaf entries go to the browse bar
 * listener, and the tree is filled from the document's top-level TOC children.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;

import com.ralvavan.dp.reader.glasspane.TocBar;
import com.ralvavan.dp.reader.glasspane.TocView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.ColorUtils;

public class TocBarOld extends TocView
{
	protected TocBar.TocContentAdapter _adapter;

	public TocBarOld(Context ctx, AVEDocument doc, final BrowseBar.BrowseBarListener browseBarListener)
	{
		super(ctx, new TocBar.TocBarImplementation()
		{
			@Override
			public void goToLocation(ReaderLocation loc)
			{
				// A null location is dropped rather than sent to the listener.
				if(loc != null)
					browseBarListener.goToLocation(loc, true);
			}
		});
	
		_listView.setTreeAdapter(_adapter = new TocBar.TocContentAdapter(ctx, this, doc.getTocContent().getChildren()));
	}

	public void setBackgroundFromDescription(MenuBarDescription desc)
	{
		// Keeps the description's RGB and sets alpha to 0xC0 when translucent, else 0xFF; e.g.
		// color 0x336699, translucent, gives 0xC0336699.
		_itemBackground = (desc.isTranslucent() ? 0xC0 : 0xFF) << 24 | desc.getColor() & 0xFFFFFF;
		_activeBackground = ColorUtils.scaleLuminosity(_itemBackground, 1.25f);
		for (MenuBarItemDescription item : desc.getItems())
		{
			// If several items have type 20, the last one sets the text colors.
			if (item.getType() == 20)
			{
				_itemTextColor = item.getTextColor();
				_activeTextColor = ColorUtils.scaleLuminosity(_itemTextColor, 1.25f);
			}
		}

		// Applies the new background to the list; rows pick up the colors when built or reused.
		initColors();
	}
    
	
}
