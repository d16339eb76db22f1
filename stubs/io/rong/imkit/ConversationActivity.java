// Stand-in for the chat SDK's private conversation screen (RongIM.startPrivateChat; extras "targetId", "title"):
// views built in code; the connected user's messages with targetId, a text input and the input extensions.
package io.rong.imkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.MessageProvider;
import io.rong.imlib.RongCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class ConversationActivity extends Activity {
	/** The resumed conversation screen, if any. */
	static ConversationActivity sShown;

	private String mTargetId;
	private InputProvider.ExtendProvider[] mExtendProviders;
	private final List<Message> mMessages = new ArrayList<Message>();
	private BaseAdapter mAdapter;
	private EditText mInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTargetId = getIntent().getStringExtra("targetId");
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(getIntent().getStringExtra("title"));
		title.setTextSize(18);
		title.setPadding(24, 24, 24, 24);
		root.addView(title);

		ListView list = new ListView(this);
		mAdapter = new MessageAdapter();
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MessageContent content = mMessages.get(position).getContent();
				MessageProvider<MessageContent> template = RongIM.getInstance().getTemplate(content);
				if (template != null) {
					template.onItemClick(view, position, content);
				}
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(this);
		mExtendProviders = RongIM.getInstance().getExtendProviders(Conversation.ConversationType.PRIVATE);
		for (int i = 0; i < mExtendProviders.length; i++) {
			final int request = i;
			Button button = new Button(this);
			button.setText(mExtendProviders[i].getTitle());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(mExtendProviders[request].getPickIntent(), request);
				}
			});
			bar.addView(button);
		}
		mInput = new EditText(this);
		bar.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mInput.getText().toString();
				if (text.length() > 0) {
					send(TextMessage.obtain(text));
					mInput.setText("");
				}
			}
		});
		bar.addView(send);
		root.addView(bar);
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sShown = this;
		reload();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sShown = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			send(new ImageMessage(mExtendProviders[requestCode].getPickedUri(data)));
		}
	}

	/** A message for the connected user: shown (and so read) at once when it belongs to this conversation. */
	void onReceived(Message message) {
		if (mTargetId.equals(message.getTargetId())) {
			reload();
		}
	}

	private void send(MessageContent content) {
		RongIM im = RongIM.getInstance();
		String me = im.getRongIMClient().getCurrentUserId();
		if (im.mAttachUserInfo) {
			content.setUserInfo(im.getUserInfo(me));
		}
		RongCloud.deliver(me, mTargetId, content);
		reload();
	}

	/** Opening the conversation creates it when new and marks it read. */
	private void reload() {
		mMessages.clear();
		mMessages.addAll(RongCloud.open(RongIM.getInstance().getRongIMClient().getCurrentUserId(), mTargetId));
		mAdapter.notifyDataSetChanged();
	}

	private static String label(MessageContent content) {
		if (content instanceof TextMessage) {
			return ((TextMessage) content).getContent();
		} else if (content instanceof VoiceMessage) {
			return "[语音]";
		} else if (content instanceof ImageMessage) {
			return "[图片]";
		}
		return "[未知消息]";
	}

	private static String senderName(Message message) {
		UserInfo info = message.getContent().getUserInfo();
		if (info == null) {
			info = RongIM.getInstance().getUserInfo(message.getSenderUserId());
		}
		return info == null || TextUtils.isEmpty(info.getName()) ? message.getSenderUserId() : info.getName();
	}

	/** Rows are few and plain, so each is built anew. */
	private class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message message = mMessages.get(position);
			MessageProvider<MessageContent> template = RongIM.getInstance().getTemplate(message.getContent());
			if (template != null) {
				View view = template.newView(ConversationActivity.this, parent);
				template.bindView(view, position, message.getContent());
				return view;
			}
			TextView view = new TextView(ConversationActivity.this);
			view.setPadding(24, 16, 24, 16);
			view.setText(senderName(message) + ": " + label(message.getContent()));
			return view;
		}
	}
}
