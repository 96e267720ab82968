package com.ralvavan.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionsUtils {

	/**
	 * Functional interface used to test the elements of a collection
	 * 
	 * @param <T>
	 */
	public interface Predicate<T> {
		boolean apply(T input);
	}

	/**
	 * Method to get the first element of a collection matching the given
	 * predicate
	 * 
	 * @param <T>
	 * @param col
	 * @param predicate
	 * @return the first matching element, or null if none matches
	 */
	public static <T> T find(Collection<T> col, Predicate<T> predicate) {
		// Returns null both when nothing matches and when the matching element is itself null. The
		// scan stops at the first match, so the predicate is not called on later elements.
		T res = null;
		for (T e : col) {

			if (predicate.apply(e)) {
				res = e;
				break;
			}
		}

		return res;
	}

	/**
	 * Method to get intersection between two collections
	 * 
	 * @param list1
	 * @param list2
	 * @param <T>
	 * @return Collection containing all elements presents in the two collections.
     */
	public static <T> Collection<T> intersection(Collection<T> list1, Collection<T> list2) {
		Collection<T> list = new ArrayList<T>();

		// Keeps list1's order and duplicates: [a, a, b] against [a] gives [a, a]. Each contains
		// call costs whatever list2's lookup costs.
		for (T t : list1) {
			if (list2.contains(t)) {
				list.add(t);
			}
		}
		return list;
	}

	/**
	 * Method to exclude elements of list2 in list1
	 * 
	 * @param list1
	 * @param list2
	 * @param <T>
	 * @return
     */
	public static <T> Collection<T> exclude(Collection<T> list1, Collection<T> list2) {
		Collection<T> list = new ArrayList<T>();

		// Keeps list1's order and duplicates: [a, b, a] minus [a] gives [b].
		for (T t : list1) {
			if (!list2.contains(t)) {
				list.add(t);
			}
		}
		return list;
	}

	/**
	 * Method that allow to get easily a List<HashMap<String, Object>> value from a Map<String, Object>
	 *
	 * @param infos
	 * @param key
	 * @param defValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<HashMap<String, Object>> optHashMapListFromMap(Map<String, Object> infos, String key, List<HashMap<String, Object>> defValue) {
		List<HashMap<String, Object>> res = defValue;
		// instanceof only checks the raw List type. Element types are erased, so a list of other
		// objects is returned as-is and fails only when an entry is read as a HashMap.
		if (infos != null && infos.containsKey(key) && infos.get(key) != null
				&& infos.get(key) instanceof List) {
			try {
				res = (List<HashMap<String, Object>>) infos.get(key);
			} catch (ClassCastException ex) {
				res = defValue;
			}
		}
		return res;
	}

	/**
	 * Method that allow to get easily a HashMap<String, Object> value from a Map<String, Object>
	 *
	 * @param infos
	 * @param key
	 * @param defValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> optHashMapFromMap(Map<String, Object> infos, String key, HashMap<String, Object> defValue) {
		HashMap<String, Object> res = defValue;
		// Only a HashMap instance qualifies. Any other Map implementation stored under the key
		// yields defValue.
		if (infos != null && infos.containsKey(key) && infos.get(key) != null
				&& infos.get(key) instanceof HashMap) {
			try {
				res = (HashMap<String, Object>) infos.get(key);
			} catch (ClassCastException ex) {
				res = defValue;
			}
		}
		return res;
	}

	/**
	 * Method that allow to get easily a String value from a Map<String, Object>
	 *
	 * @param infos
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static String optStringFromMap(Map<String, Object> infos, String key, String defValue) {
		String res = defValue;
		// Any non-null value is turned into text with toString(), so the number 3 gives "3". A
		// missing key or a null value gives defValue.
		if (infos != null && infos.containsKey(key) && infos.get(key) != null) {
			res = infos.get(key).toString();
		}
		return res;
	}

	/**
	 * Method that allow to get easily a boolean value from a Map<String, Object>
	 *
	 * @param infos
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static boolean optBooleanFromMap(Map<String, Object> infos, String key, boolean defValue) {
		boolean res = defValue;
		if (infos != null && infos.containsKey(key) && infos.get(key) != null ) {
			// Parses the value's text, where only "true" in any letter case gives true. So "yes"
			// or 1 give false, not defValue.
			res = Boolean.parseBoolean(infos.get(key).toString());
		}
		return res;
	}
}
