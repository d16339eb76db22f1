// Stand-in for the chat SDK's client: this app's connection to the in-memory chat cloud stand-in (RongCloud).
// Every callback is posted on the main looper.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class RongIMClient {
	public enum ErrorCode {
		/** connect was called while the network was reported unavailable. */
		NETWORK_UNAVAILABLE
	}

	public static abstract class ConnectCallback {
		public abstract void onSuccess(String userId);

		public abstract void onTokenIncorrect();

		public abstract void onError(ErrorCode errorCode);
	}

	public interface ConnectionStatusListener {
		enum ConnectionStatus {
			CONNECTED, CONNECTING, DISCONNECTED, NETWORK_UNAVAILABLE, KICKED_OFFLINE_BY_OTHER_CLIENT
		}

		void onChanged(ConnectionStatus status);
	}

	public interface OnReceiveMessageListener {
		/** left: how many received messages are still to come (always 0 here). */
		boolean onReceived(Message message, int left);
	}

	private static RongIMClient sClient;
	private String mUserId;
	private ConnectionStatus mStatus = ConnectionStatus.DISCONNECTED;
	private ConnectionStatusListener mStatusListener;
	private OnReceiveMessageListener mReceiveListener;

	/** A new client, as a freshly started process has: disconnected, no user, no listeners. */
	public static RongIMClient init(Context context) {
		sClient = new RongIMClient();
		return sClient;
	}

	public static RongIMClient getInstance() {
		return sClient;
	}

	/**
	 * Tokens look like "userId:anything" (the API server stand-in issues them); the part before ':' becomes
	 * the connected user, whose stored conversations are readable at once.
	 */
	public static void connect(String token, final ConnectCallback callback) {
		final RongIMClient client = sClient;
		int colon = token == null ? -1 : token.indexOf(':');
		if (colon <= 0) {
			post(new Runnable() {
				public void run() {
					callback.onTokenIncorrect();
				}
			});
			return;
		}
		if (client.mStatus == ConnectionStatus.NETWORK_UNAVAILABLE) {
			post(new Runnable() {
				public void run() {
					callback.onError(ErrorCode.NETWORK_UNAVAILABLE);
				}
			});
			return;
		}
		final String userId = token.substring(0, colon);
		client.mUserId = userId;
		client.setStatus(ConnectionStatus.CONNECTING);
		post(new Runnable() {
			public void run() {
				client.setStatus(ConnectionStatus.CONNECTED);
				callback.onSuccess(userId);
			}
		});
	}

	public static void setConnectionStatusListener(ConnectionStatusListener listener) {
		sClient.mStatusListener = listener;
	}

	public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		sClient.mReceiveListener = listener;
	}

	public String getCurrentUserId() {
		return mUserId;
	}

	public ConnectionStatus getCurrentConnectionStatus() {
		return mStatus;
	}

	public int getTotalUnreadCount() {
		return mUserId == null ? 0 : RongCloud.unreadCount(mUserId);
	}

	/** The connected user's conversations of these types, newest first; null before any connect. */
	public List<Conversation> getConversationList(Conversation.ConversationType... types) {
		return mUserId == null ? null : RongCloud.conversations(mUserId, types);
	}

	/** Goes offline; the last user's conversations stay readable until logout. */
	public void disconnect() {
		setStatus(ConnectionStatus.DISCONNECTED);
	}

	public void logout() {
		disconnect();
		mUserId = null;
	}

	boolean isConnectedAs(String userId) {
		return mStatus == ConnectionStatus.CONNECTED && userId.equals(mUserId);
	}

	void setStatus(final ConnectionStatus status) {
		if (status == mStatus) {
			return;
		}
		mStatus = status;
		final ConnectionStatusListener listener = mStatusListener;
		if (listener != null) {
			post(new Runnable() {
				public void run() {
					listener.onChanged(status);
				}
			});
		}
	}

	void received(final Message message) {
		final OnReceiveMessageListener listener = mReceiveListener;
		if (listener != null) {
			post(new Runnable() {
				public void run() {
					listener.onReceived(message, 0);
				}
			});
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
