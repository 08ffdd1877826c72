package com.ralrevio.common.display;

import android.graphics.Bitmap;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A display page consisting of any number of {@link DisplayElement} objects.
 * <p>
 * The {@link #binaryRepresentationForVersion(int)} method will create a binary representation of the display page and
 * all underlying elements.
 */
public class DisplayPage extends DisplayObject {

	private static final Logger log = new Logger("DisplayPage");

	private final List<DisplayElement> elements = new ArrayList<DisplayElement>();

	private boolean hidden = false;

	private String soundKey;
	private int soundBinaryKey;
	private DisplayDataSource soundSource;

	private String comment;
	private Bitmap bitmap;
	private int pageIndex = 0;
	private boolean editable = true;
	private Map<String, String> custom = new HashMap<String, String>();

	private DisplayButtonCfg buttonCfg = new DisplayButtonCfg();

	/** Binary representation of the page for the given app version */
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// Groups are flattened here. Group objects themselves are never encoded, only their
		// children, and the count below is the flattened count.
		List<DisplayElement> elements = getAllElements();

		output.write(DisplayElementType.WF_DISPLAY_ELEMENT_PAGE.getCode());
		// Each single-byte write keeps only the low 8 bits, so the binary key and element count
		// must be within 0 to 255.
		output.write(getBinaryKey());
		output.write(hidden ? 1 : 0);
		output.write(elements.size());

		// Version 3 and later add the sound source and key. soundSource has no default and must be
		// set before encoding at these versions.
		if (version >= 3) {
			output.write(soundSource.getCode());
			output.write(soundBinaryKey);
		}

		for (DisplayElement element : elements) {
			output.write(element.binaryRepresentationForVersion(version));
		}

		return output.toByteArray();
	}

	/** Return a copy of the page */
	public DisplayPage copy() {
		// The copy goes through JSON, so fields toJson does not write are not carried over:
		// bitmap, sound binary key, sound source, binary key and source.
		JSONObject json = toJson();
		return DisplayPage.fromJson(json);
	}

	// DisplayElement
	// DisplayElement
	// DisplayElement

	/** Return a list of all elements which have a reference to the exact updateKey provided */
	@Deprecated
	public List<DisplayElement> getElementsForKey(String updateKey) {
		return findElementsWithUpdateKey(updateKey);
	}

	/** Return a list of all elements which have a reference to the exact updateKey provided */
	public List<DisplayElement> findElementsWithUpdateKey(String updateKey) {
		List<DisplayElement> elementsWithKey = new ArrayList<DisplayElement>();
		List<DisplayElement> elements = getAllElements();
		for (DisplayElement e : elements) {
			// updateKey must not be null. Elements with a null update key never match.
			if (updateKey.equals(e.getUpdateKey()))
				elementsWithKey.add(e);
		}
		return elementsWithKey;
	}

	// Groups

	/** Return all groups contained in the page */
	public List<DisplayElementGroup> getGroups() {
		// Only top-level groups are returned. Groups are not searched for further groups.
		List<DisplayElementGroup> groups = new ArrayList<DisplayElementGroup>();

		for (DisplayElement e : elements) {
			if (e instanceof DisplayElementGroup) {
				DisplayElementGroup group = (DisplayElementGroup) e;
				groups.add(group);
			}
		}

		return groups;
	}

	// Get All Elements
	// Get All Elements
	// Get All Elements

	/** Get a list of all elements in the page */
	public List<DisplayElement> getAllElements() {
		List<DisplayElement> allElements = new ArrayList<DisplayElement>();
		for (DisplayElement element : elements) {
			if (element instanceof DisplayElementGroup) {
				DisplayElementGroup link = (DisplayElementGroup) element;
				// Group children are added exactly as returned, so only one level of grouping is
				// expanded.
				allElements.addAll(link.getElements());
			} else {
				allElements.add(element);
			}
		}
		return allElements;
	}

	// Getters
	// Getters
	// Getters

	/** List of all children elements */
	public List<DisplayElement> getElements() {
		// A new list is returned, so changing it does not change the page. The elements themselves
		// are shared.
		return new ArrayList<DisplayElement>(elements);
	}

	/** The background bitmap for the page */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/** The custom key value pairs for the display page */
	public String getCustom(String key) {
		return this.custom.get(key);
	}

	/** The sound that plays when the page is viewed */
	public String getSoundKey() {
		return soundKey;
	}

	/** The display buttons for the page */
	public DisplayButtonCfg getButtonCfg() {
		return buttonCfg;
	}

	/** The page index */
	public int getPageIndex() {
		return pageIndex;
	}

	/** The description of the page */
	public String getComment() {
		return comment;
	}

	// Setters
	// Setters
	// Setters

	/** Set or, with a null value, remove a custom key value pair */
	public DisplayPage setCustom(String key, String value) {
		if (value != null) {
			this.custom.put(key, value);
		} else {
			this.custom.remove(key);
		}
		return this;
	}

	public DisplayPage setSoundBinaryKey(int soundKey) {
		this.soundBinaryKey = soundKey;
		return this;
	}

	public DisplayPage setSoundSource(DisplayDataSource soundSource) {
		this.soundSource = soundSource;
		return this;
	}

	/** A {@link Bitmap} used as the page background image. */
	public DisplayPage setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		return this;
	}

	/**
	 * Package-private, so code outside this package cannot renumber a page.
	 */
	DisplayPage setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
		return this;
	}

	public DisplayPage setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public DisplayPage setHidden(boolean hidden) {
		this.hidden = hidden;
		return this;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public boolean isEditable() {
		return this.editable;
	}

	// TOSTRING
	// TOSTRING
	// TOSTRING

	@Override
	public String toString() {
		return "DisplayPage [pageIndex=" + pageIndex + "]";
	}

	// JSON
	// JSON
	// JSON

	/** Page JSON */
	@Override
	public JSONObject toJson() {
		JSONObject json = null;

		try {
			json = super.toJson();

			json.put("buttons", buttonCfg.toJson());
			json.put("custom", DisplayJsonHelper.writeStringMap(custom));

			JSONArray pagesJson = new JSONArray();
			for (DisplayElement element : elements) {
				JSONObject elementJson = element.toJson();
				pagesJson.put(elementJson);
			}
			json.put("elements", pagesJson);
			json.put("hidden", hidden);
			json.put("comment", comment);
			json.put("pageIndex", pageIndex);
			json.put("soundKey", this.soundKey);
			json.put("canEdit", this.editable);

		} catch (JSONException e) {
			log.e("toJson " + e.getMessage());
			e.printStackTrace();
			// Returns null on failure, so callers of toJson and copy must handle null.
			json = null;
		}

		return json;
	}

	/** Page JSON */
	@Override
	public void populateFromJson(JSONObject json) {
		super.populateFromJson(json);

		try {
			// This is read first, so if the buttons entry fails, none of the fields below are
			// read.
			buttonCfg = DisplayJsonHelper.readButtonCfg(json);

			// If "custom" is missing or is not an object, the current map is kept.
			custom = DisplayJsonHelper.readStringMap(json, "custom", custom);

			hidden = JsonHelper.bool(json, "hidden", false);
			comment = json.optString("comment", "");
			pageIndex = json.optInt("pageIndex", 0);

			soundKey = json.optString("soundKey", "");
			editable = JsonHelper.bool(json, "canEdit", true);

			// Elements are appended to the existing list, so populating twice duplicates them.
			// Elements that fail to parse are skipped, which shifts the later indices.
			if (json.has("elements")) {
				JSONArray elementsJson = json.getJSONArray("elements");
				for (int i = 0; i < elementsJson.length(); i++) {
					JSONObject elementJson = elementsJson.optJSONObject(i);
					DisplayElement element = elementJson != null ? DisplayElement.fromJson(elementJson) : null;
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

	/** Page JSON */
	public static DisplayPage fromJson(JSONObject json) {
		DisplayPage displayPage = new DisplayPage();
		displayPage.populateFromJson(json);
		return displayPage;
	}

	/** Page JSON */
	public static DisplayPage fromJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			return DisplayPage.fromJson(json);
		} catch (JSONException e) {
			log.e("fromJson (string) " + e.getMessage());
			e.printStackTrace();
		}
		// Returns null when the string is not valid JSON.
		return null;
	}
}
