/*
 * Models a rectangle element with a stroke color (BLACK by default) and a fill color (NONE by
 * default). Its binary record is the base element header followed by one code byte for each color,
 * stroke first and then fill. JSON reading and writing add the two colors to the base element
 * fields.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementRect extends DisplayElement {
	
	private static final Logger log = new Logger("DisplayElementRect");
	
	private DisplayColor color = DisplayColor.BLACK; 
	
	private DisplayColor fillColor = DisplayColor.NONE;
	
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		
		// The base header comes first and holds the type, key, hidden flag and frame bytes; the
		// two color bytes must follow it in this order.
		baos.write(super.binaryRepresentationForVersion(version));
		
		baos.write(getDisplayColor().getCode());		// DISPLAY_COLOR color
		baos.write(getFillDisplayColor().getCode());	// DISPLAY_COLOR fillColor
		
		return baos.toByteArray();
	}
	
	@Override
	protected DisplayElementType getDisplayElementType() {
		return DisplayElementType.WF_DISPLAY_ELEMENT_RECT;
	}
	
	/**
	 * Return the color
	 * @return
	 */
	@Deprecated
	public String getColor() {
		return color.getString();
	}
	
	/**
	 * Return the stroke color
	 * @return
	 */
	public DisplayColor getDisplayColor() {
		return color;
	}
	
	/**
	 * Sets the stroke {@link DisplayColor}.
	 * @param color
	 */
	public void setDisplayColor(DisplayColor color) {
		// Rejecting null keeps getCode() in the binary encoding from being called on a missing
		// color.
		if (color == null) throw new IllegalArgumentException("color cannot be null");
		this.color = color;
	}
	
	@Override
	public DisplayFrame getDisplayFrame() {
		// Builds a new DisplayFrame from the frame list on each call instead of returning the
		// stored frame; the base contains() goes through this method.
		return new DisplayFrame(getFrame()); 
	}
	
	/**
	 * Return the fill color.
	 * @return
	 */
	@Deprecated
	public String getFillColor() {
		return fillColor.getString();
	}
	
	/**
	 * Return the fill color
	 * @return
	 */
	public DisplayColor getFillDisplayColor() {
		return fillColor;
	}
	
	/**
	 * Sets the fill {@link DisplayColor}.
	 * @param color
	 */
	public void setFillDisplayColor(DisplayColor color) {
		if (color == null) throw new IllegalArgumentException("color cannot be null");
		fillColor = color;
	}
	
	@Override
	public String getType() {
		return "rect";
	}
	
	@Override
	public void populateFromJson(JSONObject obj) {
		super.populateFromJson(obj);

		// The current color is passed as the fallback, so a missing or unknown name keeps the
		// default or the value set earlier.
		color = DisplayColor.fromString(obj.optString("color", ""), color);
		fillColor = DisplayColor.fromString(obj.optString("fillColor", ""), fillColor);
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = null;
		
		try {
			jsonObject = super.toJson();
			jsonObject.put("color", this.color);
			jsonObject.put("fillColor", this.fillColor);
			
		} catch (JSONException e) {
			// On failure the method returns null, so callers have to check for it.
			log.e("toJson JSONException", e); 
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(); 
		
		sb.append("DisplayElementRect [");
		sb.append("rect");
		sb.append(", key=");
		sb.append(this.getKey());
		sb.append(", color=");
		sb.append(this.color);
		sb.append(", fillColor=");
		sb.append(this.fillColor);
		sb.append("]");
		
		return sb.toString();
	}
}
