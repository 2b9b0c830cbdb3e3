/*
 * Stand-in for the printer SDK's monochrome converter, which no registry serves: it turns a
 * picture into black and white, each pixel by its brightness.
 */
package com.printer.sdk.monochrome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapConvertor {

	public BitmapConvertor(Context context) {
	}

	public Bitmap convertBitmap(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
			pixels[i] = grey < 128 ? Color.BLACK : Color.WHITE;
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
