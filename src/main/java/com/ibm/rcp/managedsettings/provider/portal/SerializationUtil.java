package com.ibm.rcp.managedsettings.provider.portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Allows artifacts to be more easily serialised. This mainly targets the use of
 * maps and lists, allowing a list or map to be converted into a string array.
 * 
 */
public class SerializationUtil {

	/**
	 * Escape marker. In the serialized array a "!" entry means the next entry is a type tag or a
	 * literal "!", never plain data.
	 */
	private static final String DELIMITER_STRING = "!";

	/**
	 * Serializes the specified list.
	 * 
	 * @param list
	 *            the list to be converted into a string array
	 * @return a string array representing the list
	 */
	public static String[] serializeList(final List list) {
		return serializeSpecials(list);
	}

	/**
	 * Deserializes a string array formed from a list into the resultant list.
	 * 
	 * @param listArray
	 *            a string array representing a list
	 * @return the list
	 */
	public static List deserializeList(final String[] listArray) {
		return deserializeSpecials(listArray);
	}

	/**
	 * Serializes the map by putting the keys and values into a list and
	 * converting the list to a string array.
	 * 
	 * @param map
	 *            the map to be converted
	 * @return a string array representing the map
	 */
	public static String[] serializeMap(final Map map) {
		// Pairs are flattened as key, value, key, value in the map's own iteration order. Keys
		// must be Strings or the cast throws ClassCastException.
		final List list = new ArrayList(map.size() * 2);
		final Collection keys = map.keySet();

		for (final Iterator iterator = keys.iterator(); iterator.hasNext();) {
			final String key = (String) iterator.next();
			list.add(key);
			list.add(map.get(key));
		}
		return serializeSpecials(list);
	}

	/**
	 * Determines the map which the specified string array contains.
	 * 
	 * @param mapAry
	 *            the string array to read into a map
	 * @return a map representing the string array
	 */
	public static Map deserializeMap(final String[] mapAry) {
		// Reads consecutive entries as key then value. An odd entry count makes the second next()
		// throw NoSuchElementException, and a repeated key keeps the last value.
		final Iterator iterator = deserializeSpecials(mapAry).iterator();
		final Map map = new HashMap();
		while (iterator.hasNext()) {
			map.put(iterator.next(), iterator.next());
		}
		return map;
	}

	/**
	 * Serializes the specified map of maps.
	 * 
	 * @param map
	 *            a map of maps to convert to a string array
	 * @return a string array representing the map of maps
	 */
	@SuppressWarnings("unchecked")
	public static String[] serializeMapOfMaps(final Map map) {

		// Layout per outer key is the key, then subkey/value pairs, then the terminate marker, or
		// the key then the null marker. For example {"a": {"x": TRUE}, "b": null} gives "a", "x",
		// "!", "+", "!", "&", "b", "!", "@", though the outer order may differ.
		final List list = new LinkedList();
		final Collection keys = map.keySet();
		for (final Iterator outer = keys.iterator(); outer.hasNext();) {
			final String key = (String) outer.next();
			list.add(key);

			final Map subMap = (Map) map.get(key);
			if (subMap == null) {
				list.add(MAP_NULL);
			} else {
				final Collection subKeys = subMap.keySet();
				for (final Iterator sub = subKeys.iterator(); sub.hasNext();) {
					final String subKey = (String) sub.next();
					list.add(subKey);
					list.add(subMap.get(subKey));
				}
				list.add(MAP_TERMINATE);
			}
		}
		return serializeSpecials(list);
	}

	/**
	 * Deserialises a string array which represents a map of maps.
	 * 
	 * @param mapMapAry
	 *            a string array representing a map of maps.
	 * @return a map of maps
	 */
	@SuppressWarnings("unchecked")
	public static Map deserializeMapOfMaps(final String[] mapMapAry) {
		final List list = deserializeSpecials(mapMapAry);

		final Map map = new HashMap();
		final ListIterator outer = list.listIterator();
		while (outer.hasNext()) {
			final Object key = outer.next();
			Map subMap = new HashMap();
			// Marker tests match only the singleton objects restored by deserializeSpecials, so a
			// plain "&" or "@" string is read as data. If the input ends before a marker, the
			// partial inner map is still stored.
			while (outer.hasNext()) {
				final Object subKey = outer.next();
				if (MAP_TERMINATE.equals(subKey)) {
					break; // we have the full inner map
				} else if (MAP_NULL.equals(subKey)) {
					// we have encountered a null map marker
					subMap = null;
					break;
				}
				final Object subValue = outer.next();
				subMap.put(subKey, subValue);
			}
			map.put(key, subMap);
		}
		return map;
	}

	/**
	 * Just a random object to mark the end of an inner map.
	 */
	private static final Object MAP_TERMINATE = new Object();

	/**
	 * A string specifying a map termination.
	 */
	private static final String MAP_TERMINATE_STRING = "&";

	/**
	 * Just a random object to mark a null map.
	 */
	private static final Object MAP_NULL = new Object();

	/**
	 * A string specifying a null map.
	 */
	private static final String MAP_NULL_STRING = "@";

	/**
	 * A special string indicating a true boolean.
	 */
	private static final String BOOLEAN_TRUE_STRING = "+";

	/**
	 * A special string indicating a false boolean.
	 */
	private static final String BOOLEAN_FALSE_STRING = "-";

	/**
	 * A special string indicating a integer.
	 */
	private static final String INTEGER_DELIMITER_STRING = "#";

	/**
	 * Map of a special map object to a string.
	 */
	private static final Map specialToString;

	/**
	 * Map of a string to a special map object.
	 */
	private static final Map stringToSpecial;

	/*
	 * Lookup tables between the special objects and their string forms.
	 */
	static {
		specialToString = new HashMap();
		specialToString.put(MAP_TERMINATE, MAP_TERMINATE_STRING);
		specialToString.put(Boolean.TRUE, BOOLEAN_TRUE_STRING);
		specialToString.put(Boolean.FALSE, BOOLEAN_FALSE_STRING);
		specialToString.put(MAP_NULL, MAP_NULL_STRING);

		stringToSpecial = new HashMap();
		stringToSpecial.put(MAP_TERMINATE_STRING, MAP_TERMINATE);
		stringToSpecial.put(BOOLEAN_TRUE_STRING, Boolean.TRUE);
		stringToSpecial.put(BOOLEAN_FALSE_STRING, Boolean.FALSE);
		stringToSpecial.put(MAP_NULL_STRING, MAP_NULL);
	}

	// converts raw list into string array, prefixing special values and
	// literal delimiters with a bang delimiter
	private static String[] serializeSpecials(final List raw) {

		// Copies into a LinkedList so escape entries can be inserted while iterating without
		// changing the caller's list.
		final List escaped = new LinkedList();
		escaped.addAll(raw);

		ListIterator iterator = escaped.listIterator();

		while (iterator.hasNext()) {

			// For example ["!", 7, TRUE, "x"] becomes ["!", "!", "!", "#", "7", "!", "+", "x"].
			// Elements other than String, null, Integer, Boolean and the two map markers reach
			// toArray unconverted and cause ArrayStoreException.
			final Object original = iterator.next();

			// escape the delimiter if present
			if (DELIMITER_STRING.equals(original)) {
				// Inserts the extra "!" in front, then next() steps back over the original so the
				// loop moves past it instead of escaping it again.
				iterator.previous();
				iterator.add(DELIMITER_STRING);
				iterator.next();
				continue;
			} else if (original != null && original instanceof Integer) {
				final Integer integer = (Integer) original;
				iterator.previous();
				iterator.add(DELIMITER_STRING);
				iterator.next();
				// The Integer slot becomes the "#" tag and its decimal text is inserted after it,
				// so each Integer takes three entries.
				iterator.set(INTEGER_DELIMITER_STRING);
				iterator.add(integer.toString());
			} else if (specialToString.keySet().contains(original)) {
				iterator.previous();
				iterator.add(DELIMITER_STRING);
				iterator.next();
				iterator.set(specialToString.get(original));
			}
		}

		return (String[]) escaped.toArray(new String[escaped.size()]);
	}

	// converts string array into a raw list, removing bang delimeters as it
	// goes
	private static List deserializeSpecials(final String[] escaped) {

		final List raw = new LinkedList();
		// Works on a LinkedList copy because the list from Arrays.asList does not support remove.
		raw.addAll(Arrays.asList(escaped));

		ListIterator iterator = raw.listIterator();

		while (iterator.hasNext()) {

			final Object original = iterator.next();

			// remove the delimiter
			if (DELIMITER_STRING.equals(original)) {

				final Object next;
				if (iterator.hasNext()) {
					next = iterator.next();
				} else {
					continue;
				}
				if (DELIMITER_STRING.equals(next)) {
					// Removes the second "!", leaving one literal "!".
					iterator.remove();
				} else if (INTEGER_DELIMITER_STRING.equals(next)) {
					// Drops the "#" and the "!" before it, then turns the following text into an
					// Integer. A missing entry throws NoSuchElementException and non-numeric text
					// throws NumberFormatException.
					iterator.remove();
					iterator.previous();
					iterator.remove();

					final String padded = (String) iterator.next();
					final Integer integer = new Integer(padded);
					iterator.set(integer);
				} else if (stringToSpecial.keySet().contains(next)) {
					// Removes the tag and replaces the "!" before it with the special object.
					iterator.remove();
					iterator.previous();
					iterator.set(stringToSpecial.get(next));
				}
			}
		}

		return raw;
	}
}
