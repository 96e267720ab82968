/*
 * Parses JSON text with org.json and converts it recursively: objects become HashMaps, arrays
 * become Lists, JSON null becomes Java null, and other values stay as parsed.
 * dictionaryWithJSONString goes through toMap and toValue, while createListFromJsonArray reads
 * each array element as a string.
 */
package com.ralvavan.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Turns JSON text into maps and lists; bad input gives an empty result.
 */
public class JSONUtils {

	public static HashMap<String, Object> dictionaryWithJSONString(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (Exception e) {
			return new HashMap<String, Object>();
		}
	}

	public static List<String> createListFromJsonArray(String json) {
		List<String> result = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				result.add(array.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, toValue(object.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
