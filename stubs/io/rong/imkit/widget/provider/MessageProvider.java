// Stand-in for the chat SDK's message template base: shows messages of one content class in the conversation
// screen (ConversationActivity) and handles taps on them. Registered with RongIM.registerMessageTemplate.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imlib.model.MessageContent;

public abstract class MessageProvider<T extends MessageContent> {
	private final Class<T> mMessageType;

	protected MessageProvider(Class<T> messageType) {
		mMessageType = messageType;
	}

	public Class<T> getMessageType() {
		return mMessageType;
	}

	public abstract View newView(Context context, ViewGroup group);

	public abstract void bindView(View view, int position, T content);

	public abstract void onItemClick(View view, int position, T content);
}
