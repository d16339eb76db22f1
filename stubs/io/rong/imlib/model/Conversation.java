// Stand-in for the chat SDK: one user's conversation with another, holding its messages in memory.
package io.rong.imlib.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	public enum ConversationType {
		PRIVATE
	}

	private final ConversationType mType;
	private final String mTargetId;
	private final List<Message> mMessages = new ArrayList<Message>();
	private int mUnread;

	public Conversation(ConversationType type, String targetId) {
		mType = type;
		mTargetId = targetId;
	}

	public ConversationType getConversationType() {
		return mType;
	}

	public String getTargetId() {
		return mTargetId;
	}

	public int getUnreadMessageCount() {
		return mUnread;
	}

	/** The newest message's time, 0 while the conversation has none. */
	public long getSentTime() {
		return mMessages.isEmpty() ? 0 : mMessages.get(mMessages.size() - 1).getSentTime();
	}

	/** The newest message's content, null while the conversation has none. */
	public MessageContent getLatestMessage() {
		return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1).getContent();
	}

	/** Oldest first; the live list (RongCloud hands out copies). */
	public List<Message> getMessages() {
		return mMessages;
	}

	public void addMessage(Message message, boolean unread) {
		mMessages.add(message);
		if (unread) {
			mUnread++;
		}
	}

	public void clearUnread() {
		mUnread = 0;
	}
}
