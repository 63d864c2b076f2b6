/* Stand-in for the JSON parser; org.json does the parsing. */
package org.apache.commons.json;

import java.io.InputStream;

import org.json.JSONTokener;

public class JSON {

	public static Object parse(InputStream in) throws JSONException {
		try {
			return convert(new JSONTokener(in).nextValue());
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	private static Object convert(Object value) {
		if (value instanceof org.json.JSONObject) {
			org.json.JSONObject json = (org.json.JSONObject) value;
			JSONObject object = new JSONObject();
			for (String key : json.keySet()) {
				object.put(key, convert(json.get(key)));
			}
			return object;
		}
		if (value instanceof org.json.JSONArray) {
			JSONArray array = new JSONArray();
			for (Object element : (org.json.JSONArray) value) {
				array.add(convert(element));
			}
			return array;
		}
		return value == org.json.JSONObject.NULL ? null : value;
	}
}
