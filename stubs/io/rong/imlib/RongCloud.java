// Stand-in for the chat SDK's cloud: every user's private conversations, kept in memory (static, per user id,
// so logging out and in again as the same user finds the same conversations). deliver and reportStatus are
// what the real cloud would do to this app; tries and tests call them.
package io.rong.imlib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class RongCloud {
	/** Per owner, most recently active first. */
	private static final Map<String, List<Conversation>> sConversations = new HashMap<String, List<Conversation>>();

	/**
	 * fromUserId sends content to toUserId: it is stored in both users' private conversations with each
	 * other (unread for the recipient), and the app's receive listener hears of it when the recipient is
	 * the connected user.
	 */
	public static void deliver(String fromUserId, String toUserId, MessageContent content) {
		long now = System.currentTimeMillis();
		Message incoming = new Message(fromUserId, fromUserId, content, now);
		synchronized (RongCloud.class) {
			store(toUserId, fromUserId, incoming, true);
			store(fromUserId, toUserId, new Message(toUserId, fromUserId, content, now), false);
		}
		RongIMClient client = RongIMClient.getInstance();
		if (client != null && client.isConnectedAs(toUserId)) {
			client.received(incoming);
		}
	}

	/** The connection changes as the cloud says (e.g. KICKED_OFFLINE_BY_OTHER_CLIENT); the app's status listener hears it. */
	public static void reportStatus(ConnectionStatus status) {
		RongIMClient.getInstance().setStatus(status);
	}

	/** Opens owner's conversation with targetId (created when new), marks it read; its messages, oldest first. */
	public static synchronized List<Message> open(String owner, String targetId) {
		Conversation c = conversation(owner, targetId);
		c.clearUnread();
		return new ArrayList<Message>(c.getMessages());
	}

	static synchronized List<Conversation> conversations(String owner, Conversation.ConversationType... types) {
		List<Conversation> result = new ArrayList<Conversation>();
		for (Conversation c : list(owner)) {
			if (Arrays.asList(types).contains(c.getConversationType())) {
				result.add(c);
			}
		}
		return result;
	}

	static synchronized int unreadCount(String owner) {
		int count = 0;
		for (Conversation c : list(owner)) {
			count += c.getUnreadMessageCount();
		}
		return count;
	}

	private static void store(String owner, String targetId, Message message, boolean unread) {
		Conversation c = conversation(owner, targetId);
		c.addMessage(message, unread);
		list(owner).remove(c);
		list(owner).add(0, c);
	}

	private static Conversation conversation(String owner, String targetId) {
		for (Conversation c : list(owner)) {
			if (c.getTargetId().equals(targetId)) {
				return c;
			}
		}
		Conversation c = new Conversation(Conversation.ConversationType.PRIVATE, targetId);
		list(owner).add(c);
		return c;
	}

	private static List<Conversation> list(String owner) {
		List<Conversation> list = sConversations.get(owner);
		if (list == null) {
			list = new ArrayList<Conversation>();
			sConversations.put(owner, list);
		}
		return list;
	}
}
