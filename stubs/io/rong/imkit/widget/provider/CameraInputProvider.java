// Stand-in for the chat SDK's camera input extension: takes a photo; the camera's picture is saved in the app's
// cache folder and sent from there.
package io.rong.imkit.widget.provider;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.rong.imkit.RongContext;

public class CameraInputProvider extends InputProvider.ExtendProvider {
	public CameraInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public String getTitle() {
		return "拍照";
	}

	@Override
	public Intent getPickIntent() {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	}

	/** Without EXTRA_OUTPUT the camera returns its picture as the "data" bitmap extra. */
	@Override
	public Uri getPickedUri(Intent data) {
		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
		File file = new File(mContext.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return Uri.fromFile(file);
	}
}
