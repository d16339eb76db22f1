/*
 * Stand-in for the maker's utility library (com.wjq.lib.util), which no registry serves: bitmap
 * helpers for round avatars.
 */
package com.wjq.lib.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class ImageUtil {

	/**
	 * A new bitmap, radius * 2 square: the centre square of the source cut to a circle, ringed by a
	 * border of borderColor (an ARGB int).
	 */
	public static Bitmap toRoundBitmapWitchBord(Bitmap bitmap, int radius, int borderColor) {
		int size = radius * 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(radius, radius, radius, paint);

		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);

		float border = Math.max(2f, radius / 20f);
		paint.setXfermode(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(border);
		paint.setColor(borderColor);
		canvas.drawCircle(radius, radius, radius - border / 2, paint);
		return output;
	}
}
