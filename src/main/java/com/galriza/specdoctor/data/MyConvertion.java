package com.galriza.specdoctor.data;

import io.rong.imlib.model.Conversation;

/**
 * A row of the chat list: the chat SDK's conversation with a doctor plus what the server tells of
 * that doctor (name, avatar, whether a consultation with them is under way, whether to show it).
 */
public class MyConvertion {
	private Conversation conversation;
	private String targetId;
	/** 1 while a consultation with this doctor is under way. */
	private int isConsulating;
	/** 1 when the conversation is to be listed. */
	private int isShow;
	private String avatar;
	private String name;

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public int getIsConsulating() {
		return isConsulating;
	}

	public void setIsConsulating(int isConsulating) {
		this.isConsulating = isConsulating;
	}

	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
