// Stand-in for the chat SDK: the base of every message body (text, voice, image, the app's own types).
package io.rong.imlib.model;

public abstract class MessageContent {
	private UserInfo mUserInfo;

	/** The sender's info carried in the message, when the sender attaches it (setMessageAttachedUserInfo). */
	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		mUserInfo = userInfo;
	}
}
