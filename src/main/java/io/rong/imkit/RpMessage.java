package io.rong.imkit;

import io.rong.imlib.model.MessageContent;

/**
 * 自定义消息类型: a member's red packet (会员红包) thanking the specialist. It carries what OpenRpActivity
 * shows: the sender's name and avatar url, the sender's comment and the amount.
 */
public class RpMessage extends MessageContent {
	private String senderName;
	private String comment;
	private String avatarUrl;
	private String amount;

	public RpMessage(String senderName, String comment, String avatarUrl, String amount) {
		this.senderName = senderName;
		this.comment = comment;
		this.avatarUrl = avatarUrl;
		this.amount = amount;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getComment() {
		return comment;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public String getAmount() {
		return amount;
	}
}
