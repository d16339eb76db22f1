// Stand-in for the chat SDK: one message as stored in a conversation of its owner.
package io.rong.imlib.model;

public class Message {
	private final String mTargetId;
	private final String mSenderUserId;
	private final MessageContent mContent;
	private final long mSentTime;

	/** targetId is the other side of the owner's conversation; senderUserId who wrote it. */
	public Message(String targetId, String senderUserId, MessageContent content, long sentTime) {
		mTargetId = targetId;
		mSenderUserId = senderUserId;
		mContent = content;
		mSentTime = sentTime;
	}

	public String getTargetId() {
		return mTargetId;
	}

	public String getSenderUserId() {
		return mSenderUserId;
	}

	public MessageContent getContent() {
		return mContent;
	}

	public long getSentTime() {
		return mSentTime;
	}
}
