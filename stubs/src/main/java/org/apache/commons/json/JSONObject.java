/* Stand-in: a JSON object, as a Map; org.json writes it. */
package org.apache.commons.json;

import java.util.HashMap;

public class JSONObject extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public boolean has(String key) {
		return containsKey(key);
	}

	public String toString() {
		return new org.json.JSONObject(this).toString();
	}
}
