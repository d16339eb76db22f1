// Stand-in for the chat SDK: an image message body (the image's uri).
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
	private final Uri mUri;

	public ImageMessage(Uri uri) {
		mUri = uri;
	}

	public Uri getUri() {
		return mUri;
	}
}
