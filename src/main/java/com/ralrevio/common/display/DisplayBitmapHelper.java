package com.ralrevio.common.display;

import android.graphics.Bitmap;

class DisplayBitmapHelper {

	/** Scaled without filtering, so the pixels of an icon stay sharp */
	public static Bitmap resize(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, false);
	}
}
