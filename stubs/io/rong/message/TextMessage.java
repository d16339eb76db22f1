// Stand-in for the chat SDK: a text message body.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {
	private final String mContent;

	private TextMessage(String content) {
		mContent = content;
	}

	public static TextMessage obtain(String content) {
		return new TextMessage(content);
	}

	public String getContent() {
		return mContent;
	}
}
