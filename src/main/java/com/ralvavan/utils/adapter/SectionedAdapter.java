/*
 * Concatenates several child adapters into one flat list. locate maps a flat position to a section
 * and a local index, and getItemViewType, getItem and getView use it. View type 0 is headers;
 * after it come consecutive ranges, one per section. addSection and clearSections change the lists
 * without notifying observers.
 */
package com.ralvavan.utils.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after another, each under a header row made by getHeaderView.
 * Headers are not enabled (not clickable).
 */
public abstract class SectionedAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;

	private final List<String> _captions = new ArrayList<String>();
	private final List<Adapter> _sections = new ArrayList<Adapter>();

	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	public void addSection(String caption, Adapter adapter) {
		_captions.add(caption);
		_sections.add(adapter);
	}

	public void clearSections() {
		_captions.clear();
		_sections.clear();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter adapter : _sections) {
			// Each section adds a header row plus its items, so an empty section still shows its
			// header.
			count += adapter.getCount() + 1;
		}
		return count;
	}

	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter adapter : _sections) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	/**
	 * Finds the section of a flat position: returns its index and stores the position inside it
	 * (-1 for the header) in local[0].
	 */
	private int locate(int position, int[] local) {
		// Subtracts each section's size, header included, until the position falls inside one.
		// E.g. sections of 2 and 3 items: position 4 skips the first (size 3) to 1 in the second,
		// so local is 0.
		for (int i = 0; i < _sections.size(); i++) {
			int size = _sections.get(i).getCount() + 1;
			if (position < size) {
				local[0] = position - 1;
				return i;
			}
			position -= size;
		}
		// A position past the last row, or any position when there are no sections, throws.
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int getItemViewType(int position) {
		int[] local = new int[1];
		int section = locate(position, local);
		if (local[0] < 0) {
			return TYPE_HEADER;
		}
		// Section types start after header type 0 and the ranges of earlier sections, e.g. the
		// second section's type 0 becomes 1 plus the first section's type count.
		int type = 1;
		for (int i = 0; i < section; i++) {
			type += _sections.get(i).getViewTypeCount();
		}
		return type + _sections.get(section).getItemViewType(local[0]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only headers are disabled, so they take no clicks.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public Object getItem(int position) {
		int[] local = new int[1];
		int section = locate(position, local);
		return local[0] < 0 ? _captions.get(section) : _sections.get(section).getItem(local[0]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] local = new int[1];
		int section = locate(position, local);
		if (local[0] < 0) {
			return getHeaderView(_captions.get(section), section, convertView, parent);
		}
		// convertView is passed on unchanged; it suits the child because types are offset per
		// section.
		return _sections.get(section).getView(local[0], convertView, parent);
	}
}
