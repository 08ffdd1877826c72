package com.ralrevio.common.display;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page's button settings: the action named for each {@link DisplayButtonPosition}. JSON form:
 * {"NORTH_EAST": "action", ...}.
 */
public class DisplayButtonCfg {

	private final Map<DisplayButtonPosition, String> actions =
			new EnumMap<DisplayButtonPosition, String>(DisplayButtonPosition.class);

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<DisplayButtonPosition, String> entry : actions.entrySet()) {
			json.put(entry.getKey().name(), entry.getValue());
		}
		return json;
	}

	/** Null unless json is an object whose keys all name a button position. */
	public static DisplayButtonCfg fromJson(Object json) {
		if (!(json instanceof JSONObject)) {
			return null;
		}
		JSONObject object = (JSONObject) json;
		DisplayButtonCfg buttonCfg = new DisplayButtonCfg();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			try {
				buttonCfg.actions.put(DisplayButtonPosition.valueOf(key), object.optString(key));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return buttonCfg;
	}
}
