/*
 * Checks how JSONUtils turns JSON text into nested HashMaps and Lists, how it answers empty, null
 * and malformed input, and how StringUtils.strcpy copies into a fixed-size byte buffer.
 */
package com.ralvavan.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JSONUtilsTest {

	@Test
	@SuppressWarnings("unchecked")
	public void nestedObjectsAndArraysBecomeMapsAndLists() {
		HashMap<String, Object> map = JSONUtils.dictionaryWithJSONString("{\"a\":{\"b\":[{\"c\":1},\"x\"]},\"n\":null}");
		List<Object> list = (List<Object>) ((HashMap<String, Object>) map.get("a")).get("b");
		// The literal 1 is boxed as an Integer, so integral JSON numbers are expected back as
		// Integer, not Long or Double.
		assertEquals(1, ((HashMap<String, Object>) list.get(0)).get("c"));
		assertEquals("x", list.get(1));
		// A JSON null is kept as a key whose value is null, not dropped.
		assertTrue(map.containsKey("n"));
		assertEquals(null, map.get("n"));
		assertEquals(Arrays.asList("1", "2"), JSONUtils.createListFromJsonArray("[\"1\",\"2\"]"));
	}

	@Test
	public void badInputGivesEmptyResults() {
		assertTrue(JSONUtils.dictionaryWithJSONString("").isEmpty());
		assertTrue(JSONUtils.dictionaryWithJSONString(null).isEmpty());
		// Malformed text gives an empty list instead of an exception.
		assertTrue(JSONUtils.createListFromJsonArray("{oops").isEmpty());
	}

	@Test
	public void strcpyCopiesAtMostNBytes() {
		byte[] key = new byte[4];
		StringUtils.strcpy(key, "abcdef".getBytes(), 4);
		assertArrayEquals("abcd".getBytes(), key);
		byte[] longKey = new byte[4];
		StringUtils.strcpy(longKey, "ab".getBytes(), 4);
		// A two-byte source fills only the first two bytes; the last two stay 0.
		assertArrayEquals(new byte[] { 'a', 'b', 0, 0 }, longKey);
	}
}
