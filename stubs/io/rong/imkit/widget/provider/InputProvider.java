// Stand-in for the chat SDK's input extensions: each ExtendProvider is a button of the conversation screen that
// picks an image (through another activity) to send as an ImageMessage.
package io.rong.imkit.widget.provider;

import android.content.Intent;
import android.net.Uri;

import io.rong.imkit.RongContext;

public abstract class InputProvider {
	protected final RongContext mContext;

	protected InputProvider(RongContext context) {
		mContext = context;
	}

	public static abstract class ExtendProvider extends InputProvider {
		protected ExtendProvider(RongContext context) {
			super(context);
		}

		public abstract String getTitle();

		/** The intent the conversation screen starts for a result. */
		public abstract Intent getPickIntent();

		/** The picked image, from that result's data. */
		public abstract Uri getPickedUri(Intent data);
	}
}
