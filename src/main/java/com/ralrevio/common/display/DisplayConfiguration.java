package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A whole display layout: its pages, sounds and global strings. JSON form:
 * {"pages": [page...], "sounds": [{"key", "value"}...], "strings": [{"key", "constant", "value"}...]}.
 * <p>
 * Reading numbers the pages by their order (page index and binary key), and gives each element
 * its position in its page's flattened element list as index and binary key. A sound or global
 * string whose key names a {@link SystemSound} or {@link SystemString} takes the SYSTEM source and
 * that code; the others take the DEFAULT source and their position in their list.
 */
public class DisplayConfiguration extends DisplayObject {

	private static final Logger log = new Logger("DisplayConfiguration");

	private final List<DisplayPage> pages = new ArrayList<DisplayPage>();

	private final List<DisplaySound> sounds = new ArrayList<DisplaySound>();

	private final List<DisplayGlobalString> strings = new ArrayList<DisplayGlobalString>();

	/**
	 * The version byte, then each section: its code, a count byte and its objects. Sounds and
	 * global strings are sent from version 3, the version whose pages carry a sound.
	 */
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		output.write(version);
		writeSection(output, DisplaySection.WF_DISPLAY_SECTION_PAGES, pages, version);
		if (version >= 3) {
			writeSection(output, DisplaySection.WF_DISPLAY_SECTION_SOUNDS, sounds, version);
			writeSection(output, DisplaySection.WF_DISPLAY_SECTION_STRINGS, strings, version);
		}

		return output.toByteArray();
	}

	/** The sound with this key, or null */
	public DisplaySound getDisplaySound(String key) {
		for (DisplaySound sound : sounds) {
			if (sound.getKey().equals(key)) {
				return sound;
			}
		}
		return null;
	}

	/** The page with this index, or null */
	public DisplayPage getPage(int pageIndex) {
		for (DisplayPage page : pages) {
			if (page.getPageIndex() == pageIndex) {
				return page;
			}
		}
		return null;
	}

	public List<DisplayPage> getPages() {
		return new ArrayList<DisplayPage>(pages);
	}

	/** The pages that are not hidden, in page order */
	public List<DisplayPage> getVisiblePages() {
		List<DisplayPage> visiblePages = new ArrayList<DisplayPage>();
		for (DisplayPage page : pages) {
			if (!page.isHidden()) {
				visiblePages.add(page);
			}
		}
		return visiblePages;
	}

	/** False when there is no page with this index */
	public boolean setPageHidden(int pageIndex, boolean hidden) {
		DisplayPage page = getPage(pageIndex);
		if (page == null) {
			return false;
		}
		page.setHidden(hidden);
		return true;
	}

	private void readJson(JSONObject json) throws JSONException {
		super.populateFromJson(json);

		JSONArray soundsJson = json.optJSONArray("sounds");
		for (int i = 0; soundsJson != null && i < soundsJson.length(); i++) {
			DisplaySound sound = DisplaySound.fromJson(soundsJson.getJSONObject(i));
			SystemSound systemSound = SystemSound.fromString(sound.getKey());
			setBinaryKey(sound, systemSound != SystemSound.UNKNOWN, systemSound.getCode(), i);
			sounds.add(sound);
		}

		JSONArray stringsJson = json.optJSONArray("strings");
		for (int i = 0; stringsJson != null && i < stringsJson.length(); i++) {
			DisplayGlobalString string = DisplayGlobalString.fromJson(stringsJson.getJSONObject(i));
			SystemString systemString = SystemString.fromString(string.getKey());
			setBinaryKey(string, systemString != SystemString.UNKNOWN, systemString.getCode(), i);
			strings.add(string);
		}

		JSONArray pagesJson = json.optJSONArray("pages");
		for (int i = 0; pagesJson != null && i < pagesJson.length(); i++) {
			DisplayPage page = DisplayPage.fromJson(pagesJson.getJSONObject(i));
			page.setPageIndex(i);
			page.setBinaryKey(i);

			// A page's sound is one of the sounds above, else a system sound (UNKNOWN, code 0,
			// for none).
			DisplaySound sound = getDisplaySound(page.getSoundKey());
			if (sound != null) {
				page.setSoundSource(sound.getSource()).setSoundBinaryKey(sound.getBinaryKey());
			} else {
				page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM)
						.setSoundBinaryKey(SystemSound.fromString(page.getSoundKey()).getCode());
			}

			int index = 0;
			for (DisplayElement element : page.getElements()) {
				if (element instanceof DisplayElementGroup) {
					DisplayElementGroup group = (DisplayElementGroup) element;
					group.hydrate(-1, page, null);
					for (DisplayElement child : group.getElements()) {
						child.hydrate(index, page, group);
						child.setBinaryKey(index++);
					}
				} else {
					element.hydrate(index, page, null);
					element.setBinaryKey(index++);
				}
			}
			pages.add(page);
		}
	}

	private static void setBinaryKey(DisplayObject object, boolean system, int systemCode, int position) {
		if (system) {
			object.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
			object.setBinaryKey(systemCode);
		} else {
			object.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT);
			object.setBinaryKey(position);
		}
	}

	private static void writeSection(ByteArrayOutputStream output, DisplaySection section,
			List<? extends DisplayObject> objects, int version) throws Exception {
		output.write(section.getCode());
		output.write(objects.size());
		for (DisplayObject object : objects) {
			output.write(object.binaryRepresentationForVersion(version));
		}
	}

	/** Null when the string is not valid JSON */
	public static DisplayConfiguration fromJson(String jsonStr) {
		try {
			DisplayConfiguration displayConfiguration = new DisplayConfiguration();
			displayConfiguration.readJson(new JSONObject(jsonStr));
			return displayConfiguration;
		} catch (JSONException e) {
			log.e("fromJson " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
}
