/* Stand-in: a JSON array, as a List. */
package org.apache.commons.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public String getString(int index) throws JSONException {
		Object value = get(index);
		if (value instanceof String) {
			return (String) value;
		}
		throw new JSONException("Not a string at " + index + ": " + value);
	}
}
