/*
 * Follows a red-packet chat message from delivery to the packet screen. It logs in and connects
 * chat, then pushes a packet from user "22" to "1001" and waits for the conversation row. It opens
 * the conversation and checks the message preview, then taps the message and checks the sender,
 * comment, amount and avatar on OpenRpActivity. Each step starts from the activity the previous
 * step opened.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.OpenRpActivity;

import io.rong.imkit.ConversationActivity;
import io.rong.imkit.RpMessage;
import io.rong.imlib.RongCloud;

import org.junit.Test;

public class RedPacketTest extends ChatCase {

	@Test
	public void tappedRedPacketOpensWithSenderCommentAmountAndAvatar() throws Exception {
		MainActivity main = loginAndConnect();
		// The message carries the sender name, comment, avatar path on the test server and amount,
		// and the packet screen later shows these same values.
		RongCloud.deliver("22", "1001", new RpMessage("刘德明", "谢谢高医生", server.baseUrl() + "/images/p3001.png", "8.88"));
		waitRows(main, "李秀梅|你收到一个会员红包|1");
		ListView rows = chatList(main).getRefreshableView();
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Activity chat = next(main, ConversationActivity.class);

		// The message list is found by position: it is the second child of the first child of the
		// content frame, so reordering that layout breaks these casts.
		ViewGroup root = (ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
		ListView messages = (ListView) root.getChildAt(1);
		assertEquals("[会员红包] 谢谢高医生", ((TextView) messages.getChildAt(0)).getText().toString());
		messages.performItemClick(messages.getChildAt(0), 0, 0);
		OpenRpActivity rp = next(chat, OpenRpActivity.class);
		// The expected string has one visible text per line, each followed by a newline.
		assertEquals("会员红包\n刘德明的酬谢\n谢谢高医生\n8.88\n元\n", texts(rp.findViewById(android.R.id.content)));
		waitAvatar((ImageView) rp.findViewById(R.id.photo), "/images/p3001.png");
	}
}
