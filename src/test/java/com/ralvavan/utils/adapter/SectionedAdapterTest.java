/*
 * Builds a SectionedAdapter from two AFGenAdapter sections and checks how it flattens them into
 * one list. Each section takes one header row followed by its items, so three monthly items and
 * one yearly item give 1+3+1+1 = 6 rows. Row records its model together with getItemTypePosition,
 * which shows the place the adapter gave each row within its section.
 */
package com.ralvavan.utils.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SectionedAdapterTest {

	public static class Row extends AFItemOptimized<String> {
		String _model;

		public Row(Context context) {
			super(context);
		}

		public void updateModel(String model) {
			// Appending getItemTypePosition() lets the assertions see each row's place as First,
			// Middle, Last or Alone.
			_model = model + ":" + getItemTypePosition();
		}
	}

	private final Context _context = RuntimeEnvironment.getApplication();

	@Test
	public void sectionsFollowTheirHeadersAndRowsKnowTheirPlace() {
		SectionedAdapter adapter = new SectionedAdapter() {
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				TextView header = new TextView(_context);
				header.setText(caption + index);
				return header;
			}
		};
		adapter.addSection("Monthly", new AFGenAdapter<String>(_context, Arrays.asList("1m", "3m", "6m"), Row.class));
		adapter.addSection("Yearly", new AFGenAdapter<String>(_context, Arrays.asList("1y"), Row.class));

		assertEquals(6, adapter.getCount());
		// Header rows, at 0 and 4 here, are disabled; item rows such as 5 are enabled.
		assertFalse(adapter.isEnabled(0));
		assertFalse(adapter.isEnabled(4));
		assertTrue(adapter.isEnabled(5));
		// Position 4 is the second header and is given index 1, giving "Yearly1", so section
		// indices count from 0.
		assertEquals("Yearly1", ((TextView) adapter.getView(4, null, null)).getText().toString());
		assertEquals("1m:First", ((Row) adapter.getView(1, null, null))._model);
		assertEquals("3m:Middle", ((Row) adapter.getView(2, null, null))._model);
		assertEquals("6m:Last", ((Row) adapter.getView(3, null, null))._model);
		// A section holding a single item marks it Alone rather than First or Last.
		assertEquals("1y:Alone", ((Row) adapter.getView(5, null, null))._model);
		// Flat position 2 maps back to the second item of the first section, after its header at
		// 0.
		assertEquals("3m", adapter.getItem(2));

		adapter.clearSections();
		assertEquals(0, adapter.getCount());
	}
}
