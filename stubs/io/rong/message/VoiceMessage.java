// Stand-in for the chat SDK: a voice clip message body (the clip's uri and its length in seconds).
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class VoiceMessage extends MessageContent {
	private final Uri mUri;
	private final int mDuration;

	public VoiceMessage(Uri uri, int duration) {
		mUri = uri;
		mDuration = duration;
	}

	public Uri getUri() {
		return mUri;
	}

	public int getDuration() {
		return mDuration;
	}
}
