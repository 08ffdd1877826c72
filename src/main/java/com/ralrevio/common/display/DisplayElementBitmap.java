/*
 * Models a bitmap element whose image data is held as a base64 string in value, together with a
 * transparent color. It reads both fields from JSON and writes them back. Its binary record is the
 * base element header followed by the transparent color code, a 16-bit length and the decoded
 * image bytes. An element with no value is always encoded as hidden, but its own hidden state is
 * left as it was.
 */
package com.ralrevio.common.display;

import android.util.Base64;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementBitmap extends DisplayElement {

	private static final Logger log = new Logger("DisplayElementBitmap");

	private DisplayColor transparentColor = DisplayColor.NONE;

	private String value;

	/**
	 * Parses and returns the binary data enclosed in the {@link DisplayElementBitmap#value}.
	 * 
	 * It is expected that the value is encoded in a base64 string.
	 * @return null if the encoded value has a length not divisible by 4.
	 */
	public byte[] encodeBitmapString() {
		// Base64 text decodes in groups of 4 characters, so a value such as 10 characters long
		// returns null rather than being decoded; value must not be null here.
		if (value.length() % 4 != 0) {
			return null;
		}

		byte[] decoded = Base64.decode(value, Base64.DEFAULT);
		return decoded;
	}

	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		// Saved so the finally block can undo the temporary hide below, even when a write throws.
		boolean oldHiddenValue = isHidden();
		
		if (value == null || value.isEmpty()) {
			// The base header written next carries the hidden byte, so a null or empty value goes
			// out as hidden.
			setHidden(true);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 

		try {
			baos.write(super.binaryRepresentationForVersion(version));

			byte[] bitmapData = new byte[]{};

			if (isEncodable() && value != null) {
				bitmapData = encodeBitmapString();
			}
			// A value of bad length makes encodeBitmapString return null; it becomes an empty
			// array so the record still carries a length of 0 and no data.
			if (bitmapData == null) {
				bitmapData = new byte[]{};
			}

			baos.write(getTransparentDisplayColor().getCode());			// DISPLAY_COLOR transparentColor
			baos.write(Encode.uint16_LE(bitmapData.length));			// uint16 length
			baos.write(bitmapData);										// uint8[] bitmap
		
		} finally {
			setHidden(oldHiddenValue);
		}
		
		return baos.toByteArray();
	}
	
	@Deprecated
	public String getTransparentColor() {
		return transparentColor.getString();
	}

	public DisplayColor getTransparentDisplayColor() {
		return transparentColor;
	}
	
	@Override
	public String getType() {
		return "bitmap";
	}

	public String getValue() {
		return value;
	}

	@Override
	public void populateFromJson(JSONObject object) {
		super.populateFromJson(object);
		
		// A missing or unrecognised transparentColor falls back to NONE.
		transparentColor = DisplayColor.fromString(object.optString("transparentColor", ""), DisplayColor.NONE);
		// A missing value reads as an empty string, not null, which makes the element encode as
		// hidden.
		value = object.optString("value", "");
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = null;
		try {
			jsonObject = super.toJson();
			jsonObject.put("transparentColor", transparentColor);
			jsonObject.put("value", value);
		} catch (JSONException e) {
			log.e("toJson " + e.getMessage());
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(); 

		sb.append("DisplayElementBitmap [");
		sb.append("type=bitmap");
		sb.append(", key=");
		sb.append(this.getKey());
		sb.append(", value=");
		sb.append(this.value);
		sb.append(", transparentColor=");
		sb.append(this.transparentColor);
		sb.append("]");

		return sb.toString();
	}
	
	@Override
	protected DisplayElementType getDisplayElementType() {
		return DisplayElementType.WF_DISPLAY_ELEMENT_BITMAP;
	}

	private boolean isEncodable() {
		return true;
	}
	
}
