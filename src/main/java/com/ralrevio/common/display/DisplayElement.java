package com.ralrevio.common.display;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for all drawable items. The JSON form uses getType() names and the binary form uses
 * getDisplayElementType() codes.
 */
public abstract class DisplayElement extends DisplayObject {

	private static final Logger log = new Logger("DisplayElement");
	
	/**
	 * Codes are cast to byte, so INVALID(255) is stored as -1 but still goes out as the single
	 * byte 0xFF.
	 */
	public enum Type {
		
		BITMAP(6),
		
		INVALID(255),
		
		PAGE(1),
		
		RECT(3),
		
		STRING(4),
		
		TIMER(5),
		;
		
		private final byte code;		// DISPLAY_ELEMENT_TYPE
		
		Type(int code) {
			this.code = (byte) code;
		}
		
		public byte getCode() {
			return code;
		}
		
		/**
		 * Case-insensitive, but only "rect", "string" and "bitmap" map to a value. Null, "page",
		 * "timer" and anything else give INVALID.
		 */
		public static Type fromString(String type) {
			if (type != null) {
				if (type.equalsIgnoreCase("rect"))
					return RECT;
				else if (type.equalsIgnoreCase("string"))
					return STRING;
				else if (type.equalsIgnoreCase("bitmap"))
					return BITMAP;
			}
			
			return INVALID;
		}
	}
	
	/**
	 * Return the type enum type -
	 * 
	 * e.x. {@link DisplayElementRect} returns "rect" 
	 * and {@link DisplayElementString} returns "string", etc.
	 * 
	 * Used in writing the JSON representation.
	 */
	public abstract String getType();
	
	/**
	 * The position of the {@link DisplayElement} as it appears in the current layout.
	 */
	private int cfgIndex;
	
	private DisplayElementGroup parentGroup = null;
	
	private DisplayPage parentPage = null;
	
	private DisplayFrame frame;

	private boolean hidden;
	
	private Map<String, String> custom = new HashMap<String, String>();

	/**
	 * Null means "not set here", so isEditable() falls back to the group, then the page, then
	 * true.
	 */
	private Boolean canEdit = null;
	
	public int getCfgIndex() {
		return cfgIndex;
	}
	
	/**
	 * Common header: type code, key byte, hidden flag (1 or 0), then one byte per frame value.
	 * Subclasses append their own fields after it. The frame must be set before this is called.
	 */
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write(getDisplayElementType().getCode());				// DISPLAY_ELEMENT_TYPE type
		baos.write(this.getBinaryKey());							// byte key
		
		baos.write(hidden ? 1 : 0);
		
		// Only the low 8 bits of each coordinate are written, so values must stay within 0..255;
		// for example 300 goes out as 44.
		for (Integer integer : frame.asList()) {
			baos.write(integer.byteValue());
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Return whether or not the {@link DisplayElement} contains the coordinates.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean contains(int x, int y) {
		return getDisplayFrame().contains(x, y);
	}
	
	/**
	 * Return the {@link DisplayFrame} for this {@link DisplayElement}- the
	 * coordinates defining the bounds of the element.
	 * 
	 * @return
	 */
	public DisplayFrame getDisplayFrame() {
		return frame;
	}

	/**
	 * Return the coordinates defining the bounds of the element.
	 * 
	 * @return
	 */
	public List<Integer> getFrame() {
		return frame.asList();
	}

	/**
	 * Return the parent {@link DisplayElementGroup} - null if not a child of an
	 * enclosing group.
	 * 
	 * @return
	 */
	public DisplayElementGroup getParentGroup() {
		return parentGroup;
	}

	/**
	 * Return the parent {@link DisplayPage}.
	 * 
	 * @return
	 */
	public DisplayPage getParentPage() {
		return parentPage;
	}

	/**
	 * Provides a key format that uniquely identifies the element if it's part of a
	 * group.
	 * 
	 * @return
	 */
	public String getUpdateKey() {
		if (parentGroup != null) {
			return parentGroup.getKey() + "." + this.getKey();
		} else {
			return this.getKey();
		}
	}

	/**
	 * Return whether or not the element is currently visible.
	 * 
	 * @return true if visible (if {@link DisplayElement#hidden} is false)
	 */
	public boolean isVisible() {
		return !hidden;
	}

	/**
	 * Return whether or not the element is currently hidden.
	 * 
	 * @return true if hidden (if {@link DisplayElement#hidden} is true)
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * A missing "frame" keeps the current frame instead of clearing it. "canEdit" is set only when
	 * the key is present, so an absent key still inherits.
	 */
	@Override
	public void populateFromJson(JSONObject object) {
		super.populateFromJson(object);

		JSONArray frameArray = object.optJSONArray("frame");
		if (frameArray != null) {
			frame = DisplayFrame.fromJson(frameArray);
		}

		hidden = JsonHelper.bool(object, "hidden", false);

		if (object.has("canEdit")) {
			canEdit = JsonHelper.bool(object, "canEdit", true);
		}
		// The current map is passed as the fallback for when "custom" is missing.
		this.custom = DisplayJsonHelper.readStringMap(object, "custom", this.custom);
	}

	/**
	 * Replaces the frame
	 * @param frame
	 */
	public void setFrame(List<Integer> frame) {
		this.frame = new DisplayFrame(frame);
	}

	/**
	 * Sets the visibility of the element.
	 * 
	 * @param visible
	 * @return the element for chaining.
	 */
	public DisplayElement setVisible(boolean visible) {
		this.hidden = !visible;
		return this;
	}

	/**
	 * Sets the display state of the element. Changing this doesn't trigger any events.
	 * 
	 * @param hidden
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	/**
	 * Return the {@link JSONObject} representation.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = null;

		try {
			jsonObject = super.toJson();

			if (frame != null) {
				jsonObject.put("frame", frame.toJson());
			}

			jsonObject.put("hidden", hidden);

			if (canEdit != null) {
				jsonObject.put("canEdit", canEdit.booleanValue());
			}

			jsonObject.put("type", getType());
			jsonObject.put("custom", DisplayJsonHelper.writeStringMap(custom));
		} catch (JSONException e) {
			log.e("fromJson " + e.getMessage());
			e.printStackTrace();
			jsonObject = null;
		}

		return jsonObject;
	}

	/**
	 * Layout: key byte, update-type code, then the payload. Only FRAME and HIDDEN are handled
	 * here; any other type returns null.
	 */
	public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType displayUpdateType) throws Exception {
		ByteArrayOutputStream baos = null;

		switch (displayUpdateType) {
		case FRAME:
			log.i("updateDataForProperty", displayUpdateType);
			
			baos = new ByteArrayOutputStream();
			
			baos.write(getBinaryKey());						// byte key;
			baos.write(displayUpdateType.getCode());		// DISPLAY_UPDATE_TYPE updateType
			
			for (Integer integer : frame.asList()) {
				baos.write(integer.byteValue());
			}
			break;

		case HIDDEN:
			log.i("updateDataForProperty", displayUpdateType);
			
			baos = new ByteArrayOutputStream();

			baos.write(getBinaryKey());						// byte key
			baos.write(displayUpdateType.getCode());		// DISPLAY_UPDATE_TYPE updateType

			baos.write(hidden ? 1 : 0);
			
			break;
		}

		return baos;
	}

	/**
	 * Sets the position and parents used by getUpdateKey() and isEditable().
	 */
	protected void hydrate(int index, DisplayPage parentPage, DisplayElementGroup parentGroup) {
		this.cfgIndex = index;
		this.parentPage = parentPage;
		this.parentGroup = parentGroup;
	}

	/**
	 * Type matching is case-sensitive and accepts "group", unlike Type.fromString. Unknown or
	 * missing "type" returns null.
	 */
	public static DisplayElement fromJson(JSONObject obj) {
		DisplayElement displayElement = null;

		try {
			String type = obj.getString("type");
			if (type.equals("bitmap")) {
				displayElement = new DisplayElementBitmap();
			} else if (type.equals("group")) {
				displayElement = new DisplayElementGroup();
			} else if (type.equals("rect")) {
				displayElement = new DisplayElementRect();
			} else if (type.equals("string")) {
				displayElement = new DisplayElementString();
			} else {
				log.e("fromJson unexpected class", type);
			}

			if (displayElement != null) {
				displayElement.populateFromJson(obj);
			}

		} catch (JSONException e) {
			log.e("fromJson " + e.getMessage());
			e.printStackTrace();
		}

		return displayElement;
	}
	
	/**
	 * Return the custom value for the given key or null if the key or value is missing.
	 * @param key
	 * @return
	 */
	public String getCustom(String key) {
		return custom.get(key);
	}

	/**
	 * @return whether editing has been explicitly allowed/disallowed
	 */
	public boolean isEditable() {
		if (this.canEdit != null) {
			return this.canEdit;
		} else if (parentGroup != null) {
			return parentGroup.isEditable();
		} else if (parentPage != null) {
			return parentPage.isEditable();
		}

		return true;
	}
	
	/**
	 * Return the {@link DisplayElementType}.
	 * @return
	 */
	protected abstract DisplayElementType getDisplayElementType();

}
