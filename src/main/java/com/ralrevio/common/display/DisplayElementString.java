package com.ralrevio.common.display;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text element. A keyed, non-constant string takes its value from live updates; otherwise its
 * value is fixed.
 */
public class DisplayElementString extends DisplayElement {
	
	private final static Logger log = new Logger("DisplayElementString");
	
	private DisplayAlignment align;			// DISPLAY_ALIGNMENT
	
	private boolean bold;
	
	private DisplayColor color;				// DISPLAY_COLOR
	
	private boolean constant;
	
	private DisplayFont font;				// DISPLAY_FONT
	
	private String value;
	
	/**
	 * The maximum string length used on the display.
	 */
	private byte maxLength = 18;
	
	/**
	 * Versions 1 and 2 use the legacy layout. Version 3 and any unknown version use the v3 layout.
	 */
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		byte[] bitmap;
		switch (version) {
		case 3:
			bitmap = binaryRepresentationV3(version);
			break;
			
		case 1:
		case 2:
			bitmap = binaryRepresentationLegacy(version);
			break;
			
		default:
			log.e("binaryRepresentationForVersion unexpected version", version, "using v3");
			bitmap = binaryRepresentationV3(version);
			break;
		}
		return bitmap;
	}

	/**
	 * Return the alignment
	 * @return
	 */
	public DisplayAlignment getAlignment() {
		return align;
	}

	/**
	 * Return the color
	 * @return
	 */
	public DisplayColor getColor() {
		return color;
	}
	
	/**
	 * Return the font
	 * @return
	 */
	public DisplayFont getFont() {
		return font;
	}

	/**
	 * Return the maximum possible length as used on the display
	 * @return
	 */
	public int getMaxLength() {
		return maxLength;
	}
	
	@Override
	public String getType() {
		return "string";
	}
	
	/**
	 * Return the value 
	 * @return
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Return whether or not this is rendered in bold.
	 * @return
	 */
	public boolean isBold() {
		return bold;
	}
	
	/**
	 * Return whether or not this has a constant value or a value provided by a source.
	 * @return
	 */
	public boolean isConstant() {
		String key = getKey();
		if (key == null || key.isEmpty()) {
			return true;
		}
		else {
			return constant;
		}
	}

	@Override
	public void populateFromJson(JSONObject object) {
		super.populateFromJson(object);
		
		align = DisplayAlignment.fromString(object.optString("align", ""));
		bold = JsonHelper.bool(object, "bold", false);
		color = DisplayColor.fromString(object.optString("color", ""), DisplayColor.BLACK);
		constant = JsonHelper.bool(object, "constant", false);
		font = DisplayFont.fromString(object.optString("font", ""));
		value = object.optString("value", "");
		// The value is cast to byte, so only 0..127 survive unchanged. For example, 200 becomes
		// -56.
		maxLength = (byte) object.optInt("maxLength", 18);
	}
	
	public DisplayElementString setAlign(DisplayAlignment align) {
		this.align = align;
		return this;
	}

	public DisplayElementString setBold(boolean bold) {
		this.bold = bold;
		return this;
	}
	
	public DisplayElementString setConstant(boolean constant) {
		this.constant = constant;
		return this;
	}
	
	public DisplayElementString setFont(DisplayFont font) {
		this.font = font;
		return this;
	}
	
	public DisplayElementString setValue(String value) {
		this.value = value;
		return this;
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = null;
		try {
			jsonObject = super.toJson();
			jsonObject.put("align",align.getString());
			jsonObject.put("bold",bold);
			jsonObject.put("color",color.getString());
			jsonObject.put("constant",isConstant());
			jsonObject.put("font",font.getString());
			jsonObject.put("value",value);
			jsonObject.put("maxLength",maxLength);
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
		
		sb.append("DisplayElementString [");
		sb.append("type=string");
		sb.append(", key=");
		sb.append(this.getKey());
		sb.append(", bold=");
		sb.append(bold);
		sb.append(", constant=");
		sb.append(constant);
		sb.append(", align=");
		sb.append(this.align);
		sb.append(", font=");
		sb.append(this.font);
		sb.append(", color=");
		sb.append(this.color);
		sb.append(", value=");
		sb.append(this.value);
		sb.append("]");
		
		return sb.toString();
	}
	
	@Override
	public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType displayUpdateType)  throws Exception {
		ByteArrayOutputStream baos = null;
		
		switch (displayUpdateType) {
		case VALUE:
			baos = new ByteArrayOutputStream(); 
			
			baos.write(this.getBinaryKey());					// byte key
			baos.write(updateDataForString(value, maxLength));  // DISPLAY_UPDATE_TYPE updateType, ENCODED_STRING string
			
			log.v("updateDataForProperty data=", Arrays.toString(baos.toByteArray()));
			
			break;
			
		default:
			return super.updateDataForProperty(displayUpdateType);
		}
		
		return baos;
	}

	@Override
	protected DisplayElementType getDisplayElementType() {
		return DisplayElementType.WF_DISPLAY_ELEMENT_STRING;
	}
	
	/**
	 * Sets the binary key permanently on the element, not just for this call.
	 */
	private byte[] binaryRepresentationLegacy(int version) throws Exception {
		// Constant or unkeyed strings use -1 as the binary key.
		String key = getKey();
		if (key == null || key.isEmpty() || isConstant()) {
			setBinaryKey(-1);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		baos.write(super.binaryRepresentationForVersion(version));
		
		byte[] valueBytes = value.getBytes();
		baos.write(getAlignment().getCode());										// DISPLAY_ALIGNMENT alignment;
		
		int fontAndBold = (getFont().getCode());
		// Bold is packed into the top bit of the font byte; for example, font 2 in bold becomes
		// 0x82. Font codes must stay below 0x80.
		baos.write(isBold() ? (0x80 | fontAndBold) : fontAndBold);	// enum DISPLAY_FONT font; packed with bold
		baos.write(getColor().getCode());											// enum DISPLAY_COLOR color; 
		
		baos.write(105);				// uint8 source;
		
		baos.write(0);					// uint16_LE stringLength;
		// The length goes out as a 0 byte followed by the low byte of the byte count.
		baos.write(valueBytes.length);	// uint16_LE stringLength;
		
		baos.write(valueBytes);			// uint8* stringBuffer;	// One byte per character in the buffer
		
		return baos.toByteArray();
	}
	
	/**
	 * Permanently marks unkeyed or constant strings as constant with key 0xFF, so later toJson()
	 * calls report constant=true.
	 */
	private byte[] binaryRepresentationV3(int version) throws Exception {
		String key = getKey();
		if (key == null || key.isEmpty() || isConstant()) {
			setConstant(true);
			setBinaryKey(0xFF);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		
		baos.write(super.binaryRepresentationForVersion(version));
		
		// getBytes() counts bytes, not characters, so non-ASCII text takes more than one byte per
		// character.
		byte[] valueBytes = value.getBytes();
		baos.write(getAlignment().getCode());									// DISPLAY_ALIGNMENT alignment;
		
		int fontAndBold = (getFont().getCode());
		baos.write(isBold() ? (0x80 | fontAndBold) : fontAndBold);	// enum DISPLAY_FONT font; packed with bold
		baos.write(getColor().getCode());										// enum DISPLAY_COLOR color; 
		
		baos.write(isConstant() ? 0 : maxLength);								// maxLength is only sent for dynamic strings
		baos.write(getSource().getCode());										// enum DISPLAY_SOURCE 
		
		baos.write(valueBytes.length);											// uint16_LE stringLength;
		baos.write(valueBytes);													// uint8* stringBuffer;	// One byte per character in the buffer
		
		return baos.toByteArray();
	}
	
	/**
	 * Static so this can be re-used for {@link DisplayGlobalString}s as well.
	 * @param value
	 * @param maxLength
	 * @return
	 * @throws Exception
	 */
	public static byte[] updateDataForString(String value, byte maxLength) throws Exception {
		Integer wholeValue = null;
		Float fractionalValue = null;
		
		try {
			wholeValue = Integer.parseInt(value);
			// Normalises the text, so "007" is sent as "7" if it falls through to the string form.
			value = "" + wholeValue;
		}
		catch (NumberFormatException ignore) {
			// Only tried when the integer parse fails, so an out-of-range whole number like "300"
			// never becomes a decimal.
			try {
				fractionalValue = Float.parseFloat(value);
				value = "" + fractionalValue;
			}
			catch (NumberFormatException ignore2) {
			}
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		if (wholeValue != null && wholeValue >=0 && wholeValue <= 0xFF) {

			baos.write(DisplayUpdateType.VALUE_UINT8.getCode());
			baos.write(wholeValue);
			
			log.v("updateDataForString WHOLE", value, wholeValue);
		} 
		else if (fractionalValue != null) {
			
			int[] bytes = splitDecimal(fractionalValue);

			if (bytes != null) {
				baos.write(DisplayUpdateType.VALUE_DECIMAL8.getCode());
				baos.write((byte)bytes[0]);
				baos.write((byte)bytes[1]);				
				
				log.v("updateDataForString FRACTIONAL", value, Arrays.toString(bytes));
			}
		}
		
		if (baos.size() == 0) {
			baos.write(DisplayUpdateType.VALUE.getCode());
			
			byte[] strBytes = value.getBytes();
			
			baos.write(strBytes.length);
			baos.write(strBytes);
			
			log.v("updateDataForString STRING", value, Arrays.toString(strBytes));
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Splits on the float's text form: 12.5 becomes [12, 5]. Returns null if either part is
	 * outside 0..255 or cannot be parsed; for example, 1.0E10 gives "0E10".
	 */
	private static int[] splitDecimal(float val) {
		int[] bytes = null;
		
		String str = "" + val;
		String[] parts = str.split("\\.");
		
		// The fractional part must not have a leading zero unless it is a single digit
		if (parts.length == 2 && (parts[1].length() <= 1 || !parts[1].startsWith("0"))) {
			
			try {
				int[] split = new int[2];
				split[0] = Integer.parseInt(parts[0]);
				if (split[0] >= 0 && split[0] <= 255) {
					split[1] = Integer.parseInt(parts[1]);
					if (split[1] >= 0 && split[1] <= 255) {
						bytes = split;
					}
				}
			} catch (NumberFormatException e) {

			}
		}
		
		return bytes;
	}

}
