package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link DisplayElementGroup}s reference a collection of contained {@link DisplayElement}s thus acting as a
 * group indicator for the containment of one or more {@link DisplayElement}s as children.
 * 
 */
public class DisplayElementGroup extends DisplayElement {

	private static final Logger log = new Logger("DisplayElementGroup");

	/**
	 * @see #getElements()
	 */
	private final List<DisplayElement> elements = new ArrayList<DisplayElement>();

	/**
	 * Groups aren't transmitted to the displays.
	 * @see DisplayElement#binaryRepresentationForVersion(int)
	 * @return null
	 */
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws IOException {
		return null;
	}

	/**
	 * Return the {@link DisplayElement} contained in the group matching the given key.
	 * @param key
	 * @return
	 */
	public DisplayElement getElement(String key) {
		for (DisplayElement element : elements) {
			if (element.getKey().equals(key)) {
				return element;
			}
		}
		
		return null;
	}
	
	/**
	 * Return the enclosed {@link DisplayElement}s - guaranteed not null but possibly empty.
	 * @return
	 */
	public List<DisplayElement> getElements() {
		return elements;
	}
	
	@Override
	public String getType() {
		return "group";
	}
	
	/**
	 * Children are appended, so populating twice duplicates them. Entries that fail to parse are
	 * skipped and logged, so list positions can differ from the JSON array positions.
	 */
	@Override
	public void populateFromJson(JSONObject object) {
		super.populateFromJson(object);
		try {
			if (object.has("elements") == true) {
				JSONArray elementArray = object.getJSONArray("elements");
				for (int i = 0; i < elementArray.length(); i++) {
					JSONObject elementObject = elementArray.optJSONObject(i);
					DisplayElement element = elementObject != null ? DisplayElement.fromJson(elementObject) : null;
					if (element != null) {
						elements.add(element);
					} else {
						log.e("populateFromJson failed to parse element index", i);
					}
				}
			}
		} catch (JSONException e) {
			log.e("populateFromJson " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = null;
		
		try {
			jsonObject = super.toJson();
			JSONArray elementArray = new JSONArray();
			
			for (DisplayElement elem : elements) {
				elementArray.put(elem.toJson());
			}
			
			jsonObject.put("elements", elementArray);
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

		sb.append("DisplayElementGroup [");
		sb.append("type=group");
		sb.append(", elements=");
		sb.append(this.elements);
		sb.append(", key=");
		sb.append(this.getKey());
		sb.append(", frame=");
		sb.append(this.getFrame());
		sb.append("]");

		return sb.toString();
	}

	@Override
	protected DisplayElementType getDisplayElementType() {
		// Groups map to the INVALID element type because they are never sent to the display.
		return DisplayElementType.WF_DISPLAY_ELEMENT_INVALID;
	}
}
