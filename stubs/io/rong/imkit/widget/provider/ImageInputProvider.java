// Stand-in for the chat SDK's gallery input extension: picks an image from the gallery.
package io.rong.imkit.widget.provider;

import android.content.Intent;
import android.net.Uri;

import io.rong.imkit.RongContext;

public class ImageInputProvider extends InputProvider.ExtendProvider {
	public ImageInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public String getTitle() {
		return "图片";
	}

	@Override
	public Intent getPickIntent() {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
	}

	@Override
	public Uri getPickedUri(Intent data) {
		return data.getData();
	}
}
