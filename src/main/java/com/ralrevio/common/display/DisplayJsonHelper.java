package com.ralrevio.common.display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that read and write the button settings and flat string maps kept inside display
 * JSON objects.
 */
class DisplayJsonHelper {

	/**
	 * A missing buttons key yields a default DisplayButtonCfg, while a present key that
	 * DisplayButtonCfg.fromJson cannot turn into a config raises JSONException.
	 */
	public static DisplayButtonCfg readButtonCfg(JSONObject json) throws JSONException {
		DisplayButtonCfg buttonCfg;

		// Handle Button
		if (json.has("buttons")) {
			buttonCfg = DisplayButtonCfg.fromJson(json.get("buttons"));
			if (buttonCfg == null) {
				throw new JSONException("buttons FAILED");
			}
		} else {
			buttonCfg = new DisplayButtonCfg();
		}

		return buttonCfg;
	}

	public static Map<String, String> toStringMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();

		// Values are read with optString, so nested objects, arrays and numbers are stored as
		// their string form.
		for (Iterator<?> keys = json.keys(); keys.hasNext(); ) {
			String key = (String) keys.next();
			map.put(key, json.optString(key));
		}

		return map;
	}

	public static Map<String, String> readStringMap(JSONObject json, String key, Map<String, String> fallback) {
		JSONObject customMap = json.optJSONObject(key);
		// Only a JSONObject under the key replaces the fallback; a missing key or a value of
		// another type returns the fallback unchanged.
		if (customMap != null) {
			return toStringMap(customMap);
		}
		return fallback;
	}

	public static JSONObject writeStringMap(Map<String, String> map) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}
		return json;
	}
}
