/*
 * Stores a sound as a text tone list and encodes it as a binary global sound element. parseTones
 * turns the text into frequency and duration pairs, reading the comma-separated form when the text
 * has a comma and the space-only form otherwise. binaryRepresentationForVersion writes source
 * code, binary key, tone count and each pair into a body, then prefixes the body with the element
 * code and its length. JSON round trips carry only the key and the value string.
 */
package com.ralrevio.common.display;

import android.util.Pair;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sound made of a sequence of tones, each a frequency and a duration.
 */
public class DisplaySound extends DisplayObject {

	private static final Logger log = new Logger("DisplaySound");

	private String value;

	/** Binary representation of the sound for the given app version */
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The body is built apart so its length can be written right after the element code,
		// before the body itself.
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		List<Pair<Integer, Integer>> tones = parseTones();
		int tonesCount = tones.size();

		// Sound Body
		body.write(getSource().getCode());
		// ByteArrayOutputStream.write(int) keeps only the low eight bits, so binary keys above 255
		// wrap.
		body.write(getBinaryKey());
		body.write(Encode.uint16_LE(tonesCount));
		for (Pair<Integer, Integer> tone : tones) {
			body.write(Encode.uint16_LE(tone.first));
			body.write(Encode.uint16_LE(tone.second));
		}

		// Element Code
		output.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_SOUND.getCode());
		byte[] bodyBinaryArray = body.toByteArray(); // create byte[]
		// The length covers only the body, not the element code or this length field.
		output.write(Encode.uint16_LE(bodyBinaryArray.length));
		output.write(bodyBinaryArray);

		return output.toByteArray(); // create byte[]
	}

	// JSON
	// JSON
	// JSON

	@Override
	public void populateFromJson(JSONObject json) {
		super.populateFromJson(json);
		this.value = json.optString("value", "");
	}

	public static DisplaySound fromJson(JSONObject json) {
		DisplaySound element = new DisplaySound();
		// readJson sets the same key and value fields as populateFromJson.
		element.readJson(json);
		return element;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = null;
		try {
			json = super.toJson();
			json.put("value", value);
		} catch (JSONException e) {
			log.e("toJson" + e.getMessage());
			e.printStackTrace();
			json = null;
		}
		return json;
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer("DisplaySound [");
		sb.append("value=").append(value);
		sb.append(", getBinaryKey()=").append(getBinaryKey());
		sb.append(", getKey()=").append(getKey());
		sb.append("]");
		return sb.toString();
	}

	private void readJson(JSONObject json) {
		super.populateFromJson(json);
		this.value = json.optString("value", "");
	}

	// TONE SEQUENCE BUILDER
	// TONE SEQUENCE BUILDER
	// TONE SEQUENCE BUILDER

	private List<Pair<Integer, Integer>> parseTones() {
		// A value with no comma, such as "C4 200 P 100", is read as alternating frequency and
		// duration words.
		if (!this.value.contains(",")) {
			log.d("tones need to use tonesOld");
			return parseOldTones();
		} else {
			log.d("tones using new method");
			List<Pair<Integer, Integer>> rawTones = new ArrayList<Pair<Integer, Integer>>();

			// Each "/s" sequence becomes "0" before splitting; "C4 200, P 100" then gives the sets
			// "C4 200" and "P 100", and any set that does not split into exactly two words, for
			// example because of a doubled space, is dropped without a log.
			String rawSlash = value.replaceAll("/s", "0").trim();
			String[] rawComma = rawSlash.split(",");
			for (String rawSet : rawComma) {
				String[] rawSpace = rawSet.trim().split(" ");
				if (rawSpace.length == 2) {
					String rawFrequencyString = rawSpace[0];

					int frequency = 0;
					// A word naming a ToneNote uses its frequency cut to an int (C4 gives 261);
					// unknown words come back as P, whose frequency 0 sends the word to
					// Integer.valueOf, and an unparseable number leaves 0.
					int index = (int) ToneNote.fromString(rawFrequencyString).getFrequency();
					if (index != 0) {
						frequency = index;
					} else {
						try {
							frequency = Integer.valueOf(rawFrequencyString);
						} catch (Exception ignored) {
						}
					}

					String rawDurationString = rawSpace[1];
					// A duration that is not an integer becomes 0 instead of dropping the tone.
					int duration = 0;

					try {
						duration = Integer.valueOf(rawDurationString);
					} catch (Exception ignored) {
					}
					rawTones.add(new Pair(frequency, duration));

				}
			}

			return rawTones;
		}
	}

	private List<Pair<Integer, Integer>> parseOldTones() {
		List<Pair<Integer, Integer>> rawTones = new ArrayList<Pair<Integer, Integer>>();

		String rawString = value.replaceAll("/s", "0");
		String[] values = rawString.split(" ");

		// An odd word count, as in "C4 200 D4" or an empty value that splits into one word, logs
		// an error and returns an empty list, so the sound is encoded with zero tones.
		if ((values.length % 2) != 0) {
			log.e("tonesOld error decoding tones");
		} else {
			for (int i = 0; i < values.length; i += 2) {
				String rawFrequencyString = values[i];
				int frequency = 0;
				int index = (int) ToneNote.fromString(rawFrequencyString).getFrequency();
				if (index != 0) {
					frequency = index;
				} else {
					try {
						frequency = Integer.valueOf(rawFrequencyString);
					} catch (Exception ignored) {
					}
				}

				String rawDurationString = values[i + 1];
				int duration = 0;

				try {
					duration = Integer.valueOf(rawDurationString);
				} catch (Exception ignored) {
				}
				rawTones.add(new Pair(frequency, duration));
			}
		}
		return rawTones;
	}
}
