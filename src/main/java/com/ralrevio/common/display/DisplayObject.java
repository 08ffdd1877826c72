package com.ralrevio.common.display;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display data base model.
 */
public abstract class DisplayObject {

	private String key;
	private int binaryKey;
	/**
	 * Defaults to a non-null source so getSourceCode works unless setSource(null) is called.
	 */
	private DisplayDataSource source = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT;

	/** Abstract method for conversion to numeric binary representation */
	public abstract byte[] binaryRepresentationForVersion(int version) throws Exception;

	/** User readable string key */
	public String getKey() {
		return key;
	}

	/** Integer that represents the binary representation of the string key */
	public final int getBinaryKey() {
		return this.binaryKey;
	}

	/** Source of the binary key */
	public final DisplayDataSource getSource() {
		return this.source;
	}

	/** Code for the source */
	public final byte getSourceCode() {
		return this.source.getCode();
	}

	/** Set the user readable string key */
	public final void setKey(String displayKey) {
		this.key = displayKey;
	}

	/** Set the binary key index */
	public final void setBinaryKey(int displayKeyBinary) {
		this.binaryKey = displayKeyBinary;
	}

	/** Set the binary key source */
	public final void setSource(DisplayDataSource displaySource) {
		this.source = displaySource;
	}

	// JSON CONVERSION
	// JSON CONVERSION
	// JSON CONVERSION

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			// Only the string key is written. The binary key and source are not kept across a JSON
			// round trip.
			json.put("key", key);
			return json;
		} catch (JSONException e) {
			throw new AssertionError("fromJson " + e.getMessage());
		}
	}

	public void populateFromJson(JSONObject json) {
		// A missing key reads as an empty string, not null.
		this.key = json.optString("key", "");
	}
}
