package com.ralrevio.common.display;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A global string shown on the display, identified by its source and key.
 * 
 */
public class DisplayGlobalString extends DisplayObject {

	private static final Logger log = new Logger("DisplayGlobalString");
	
	private boolean constant;
	
	/**
	 * The current value to show in the global string.
	 */
	private String value;
	
	/**
	 * The maximum string length used on the display.
	 */
	private final byte maxLength = 18;
	
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		ByteArrayOutputStream baos2 = new ByteArrayOutputStream(); 
		
		baos2.write(getSource().getCode());
		baos2.write(getBinaryKey());
	
		baos2.write(constant ? 0 : maxLength);						// maxLength is only sent for dynamic strings
		
		byte[] valueBytes = value.getBytes();
		baos2.write(valueBytes.length);
		baos2.write(valueBytes);
		
		baos.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_STRING.getCode());
		baos.write(Encode.uint16_LE(baos2.size()));
		baos.write(baos2.toByteArray());
		
		return baos.toByteArray();
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = null;
		try {
			jsonObject = super.toJson();
			jsonObject.put("constant", constant);
			jsonObject.put("value", value);
		} catch (JSONException e) {
			log.e("toJson " + e.getMessage());
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
	}
	
	/**
	 * Generate and return a new {@link ByteArrayOutputStream} representing the contents of the {@link DisplayGlobalString} to be used
	 * in a display update.
	 * @return
	 * @throws Exception
	 */
	public ByteArrayOutputStream updateData() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(getSource().getCode());
		baos.write(getBinaryKey());
		baos.write(DisplayElementString.updateDataForString(value, maxLength));
		
		return baos;
	}
	
	private void loadFromJson(JSONObject object) { 
		super.populateFromJson(object);
		
		constant = JsonHelper.bool(object, "constant", false);
		value = object.optString("value", "");
	}
	
	/**
	 * Always returns an object. A missing "value" becomes empty and a missing "constant" becomes
	 * false.
	 */
	public static DisplayGlobalString fromJson(JSONObject json) {
		DisplayGlobalString s = new DisplayGlobalString();
		s.loadFromJson(json);
		return s;
	}
	
}
