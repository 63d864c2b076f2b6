/*
 * Checks that SerializationUtil turns lists, maps and maps of maps into string arrays and back
 * without loss, including nulls, booleans, numbers and strings that may clash with its own
 * markers. It also checks that an array with an odd number of entries cannot be read as a map.
 */
package com.ibm.rcp.managedsettings.provider.portal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class SerializationUtilTest {

	@Test
	void listsMapsAndMapsOfMapsRoundTrip() {
		// The encoding of one list is pinned exactly: four values give eight strings. The round
		// trips below cover what this array does not, namely FALSE, null and the strings # and &.
		assertArrayEquals(new String[] { "!", "!", "!", "#", "7", "!", "+", "x" },
				SerializationUtil.serializeList(Arrays.asList("!", 7, Boolean.TRUE, "x")));
		List<Object> list = Arrays.asList("!", 7, Boolean.TRUE, Boolean.FALSE, null, "#", "&");
		assertEquals(list, SerializationUtil.deserializeList(SerializationUtil.serializeList(list)));

		Map<String, Object> map = new HashMap<>();
		map.put("bang", "!");
		map.put("count", -3);
		map.put("flag", Boolean.FALSE);
		assertEquals(map, SerializationUtil.deserializeMap(SerializationUtil.serializeMap(map)));

		Map<String, Object> mapOfMaps = new HashMap<>();
		mapOfMaps.put("group", map);
		mapOfMaps.put("none", null);
		// The outer map holds a null inner map and an empty one under the key "!", and each must
		// come back as it was, null or empty.
		mapOfMaps.put("!", new HashMap<>());
		assertEquals(mapOfMaps, SerializationUtil.deserializeMapOfMaps(SerializationUtil.serializeMapOfMaps(mapOfMaps)));
	}

	@Test
	void oddLengthMapArrayFails() {
		// Three strings cannot pair into keys and values, so reading the value for the last key
		// must fail with NoSuchElementException.
		assertThrows(NoSuchElementException.class,
				() -> SerializationUtil.deserializeMap(new String[] { "key", "value", "odd" }));
	}
}
