package com.galriza.specdoctor.ui.activity.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** The app's folder on external storage and the image files it keeps there. */
public class FileUtils {
	/** The app's folder on external storage, ending with a separator. */
	public static String SDPATH = Environment.getExternalStorageDirectory() + File.separator + "GalriZa"
			+ File.separator;

	/** Makes the folder and any missing parents. */
	public static void createFileDir(String dirPath) {
		new File(dirPath).mkdirs();
	}

	/**
	 * Writes the image at srcPath again as a new JPEG in dir (which ends with a separator), turned
	 * upright as its camera orientation says, and returns the new file's path.
	 */
	public static String newImagePath(Context context, String srcPath, String dir) throws IOException {
		Bitmap bitmap;
		FileInputStream in = new FileInputStream(srcPath);
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		if (bitmap == null) {
			throw new IOException("not an image: " + srcPath);
		}
		int degrees = readDegrees(srcPath);
		if (degrees != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		String path = dir + System.currentTimeMillis() + ".jpg";
		FileOutputStream out = new FileOutputStream(path);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return path;
	}

	private static int readDegrees(String path) throws IOException {
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}
}
