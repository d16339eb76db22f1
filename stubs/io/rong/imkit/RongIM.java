// Stand-in for the chat SDK's UI kit entry point: set-up, connection (through RongIMClient and the in-memory
// cloud stand-in io.rong.imlib.RongCloud), user info, message templates and the private chat screen.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.MessageProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class RongIM {
	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	private static RongIM sInstance;

	private final RongIMClient mClient;
	private final Set<Class<?>> mMessageTypes = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
			TextMessage.class, VoiceMessage.class, ImageMessage.class));
	private final Map<Class<?>, MessageProvider<?>> mTemplates = new HashMap<Class<?>, MessageProvider<?>>();
	private final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> mExtendProviders =
			new HashMap<Conversation.ConversationType, InputProvider.ExtendProvider[]>();
	private final Map<String, UserInfo> mUserInfoCache = new HashMap<String, UserInfo>();
	private UserInfoProvider mUserInfoProvider;
	private boolean mCacheUserInfo;
	boolean mAttachUserInfo;

	private RongIM(RongIMClient client) {
		mClient = client;
	}

	/** Starts afresh, as in a new process: disconnected, nothing registered. */
	public static void init(Context context) {
		RongContext.init(context);
		sInstance = new RongIM(RongIMClient.init(context));
	}

	public static RongIM getInstance() {
		return sInstance;
	}

	/** Content classes other than text, voice and image are shown only once registered. */
	public static void registerMessageType(Class<? extends MessageContent> type) {
		sInstance.mMessageTypes.add(type);
	}

	public static void registerMessageTemplate(MessageProvider<?> provider) {
		sInstance.mTemplates.put(provider.getMessageType(), provider);
	}

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		RongIMClient.connect(token, callback);
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		sInstance.mUserInfoProvider = provider;
		sInstance.mCacheUserInfo = isCacheUserInfo;
	}

	/** The open conversation screen sees a received message before the app's listener does. */
	public static void setOnReceiveMessageListener(final RongIMClient.OnReceiveMessageListener listener) {
		RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
			@Override
			public boolean onReceived(Message message, int left) {
				if (ConversationActivity.sShown != null) {
					ConversationActivity.sShown.onReceived(message);
				}
				return listener.onReceived(message, left);
			}
		});
	}

	/** The buttons the conversation screens of that type show beside the text input. */
	public static void resetInputExtensionProvider(Conversation.ConversationType type,
			InputProvider.ExtendProvider[] providers) {
		sInstance.mExtendProviders.put(type, providers);
	}

	public RongIMClient getRongIMClient() {
		return mClient;
	}

	public void disconnect() {
		mClient.disconnect();
	}

	public void logout() {
		mClient.logout();
	}

	/** Whether messages sent from the conversation screen carry the sender's UserInfo. */
	public void setMessageAttachedUserInfo(boolean attached) {
		mAttachUserInfo = attached;
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		mUserInfoCache.put(userInfo.getUserId(), userInfo);
	}

	/** Opens the conversation screen of the connected user's private chat with targetId. */
	public void startPrivateChat(Context context, String targetId, String title) {
		Intent intent = new Intent(context, ConversationActivity.class);
		intent.putExtra("targetId", targetId);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}

	UserInfo getUserInfo(String userId) {
		UserInfo info = mUserInfoCache.get(userId);
		if (info == null && mUserInfoProvider != null) {
			info = mUserInfoProvider.getUserInfo(userId);
			if (info != null && mCacheUserInfo) {
				mUserInfoCache.put(userId, info);
			}
		}
		return info;
	}

	InputProvider.ExtendProvider[] getExtendProviders(Conversation.ConversationType type) {
		InputProvider.ExtendProvider[] providers = mExtendProviders.get(type);
		return providers == null ? new InputProvider.ExtendProvider[0] : providers;
	}

	/** The template showing this content, if its class is registered and has one. */
	@SuppressWarnings("unchecked")
	MessageProvider<MessageContent> getTemplate(MessageContent content) {
		if (!mMessageTypes.contains(content.getClass())) {
			return null;
		}
		return (MessageProvider<MessageContent>) mTemplates.get(content.getClass());
	}
}
