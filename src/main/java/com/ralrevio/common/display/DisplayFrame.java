package com.ralrevio.common.display;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The bounds of a {@link DisplayElement}: x, y, width and height in pixels, in that order in the
 * JSON array and in the binary form.
 */
public class DisplayFrame {

	private final List<Integer> frame;

	public DisplayFrame(List<Integer> frame) {
		this.frame = new ArrayList<Integer>(frame);
	}

	/** A copy of x, y, width and height */
	public List<Integer> asList() {
		return new ArrayList<Integer>(frame);
	}

	/** True when the point lies inside the frame, its right and bottom edges excluded */
	public boolean contains(int x, int y) {
		int left = frame.get(0);
		int top = frame.get(1);
		return x >= left && x < left + frame.get(2) && y >= top && y < top + frame.get(3);
	}

	public JSONArray toJson() {
		return new JSONArray(frame);
	}

	/** Reads the first four numbers; missing or non-numeric entries read as 0. */
	public static DisplayFrame fromJson(JSONArray json) {
		List<Integer> frame = new ArrayList<Integer>();
		for (int i = 0; i < 4; i++) {
			frame.add(json.optInt(i, 0));
		}
		return new DisplayFrame(frame);
	}
}
