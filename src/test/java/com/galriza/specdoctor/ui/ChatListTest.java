package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.consultation.ConsultationListActivity;

import io.rong.imkit.ConversationActivity;
import io.rong.imlib.RongCloud;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import org.junit.Test;

public class ChatListTest extends ChatCase {

	@Test
	public void listShowsDoctorsFromServerConsultingFirstAndOpensChats() throws Exception {
		MainActivity main = loginAndConnect();
		RongCloud.deliver("23", "1001", TextMessage.obtain("请看一下化验单"));
		RongCloud.deliver("22", "1001", new VoiceMessage(Uri.parse("file:///sdcard/v.amr"), 6));
		RongCloud.deliver("21", "1001", new ImageMessage(Uri.parse("file:///sdcard/p.jpg")));
		RongCloud.deliver("24", "1001", TextMessage.obtain("陈思不在列表"));
		// Newest first, but 24 is hidden (is_show 0) and 21, who has a consultation under way, leads.
		waitRows(main, "王建国|[图片]|1", "李秀梅|[语音消息]|1", "赵立|请看一下化验单|1");
		ListView list = chatList(main).getRefreshableView();
		String[] avatars = { "/images/d21.png", "/images/d22.png", "/images/d23.png" };
		for (int i = 0; i < avatars.length; i++) {
			ImageView huizhen = (ImageView) list.getChildAt(i + 1).findViewById(R.id.huizhen);
			assertEquals(i == 0 ? R.drawable.icon_current_consultation : R.drawable.see_patient_selector,
					shadowOf(huizhen.getDrawable()).getCreatedFromResId());
			waitAvatar((ImageView) list.getChildAt(i + 1).findViewById(R.id.photo), avatars[i]);
		}

		// The icon opens that doctor's consultations.
		list.getChildAt(2).findViewById(R.id.huizhen).performClick();
		Activity consultations = next(main, ConsultationListActivity.class);
		waitFor("doctor 22's consultations", () -> texts(consultations.getWindow().getDecorView()).contains("罗美玲"));
		assertFalse(texts(consultations.getWindow().getDecorView()).contains("黄淑芬"));

		// A row opens the private chat, which reads it; a pull down then shows it read.
		View badge = main.findViewById(R.id.main_tab_badge);
		assertEquals("4", ((TextView) badge).getText().toString());
		list.performItemClick(list.getChildAt(3), 3, 3);
		Activity chat = next(main, ConversationActivity.class);
		assertTrue(texts(chat.getWindow().getDecorView()).startsWith("赵立\n赵立: 请看一下化验单\n"));
		pullDown(main);
		waitRows(main, "王建国|[图片]|1", "李秀梅|[语音消息]|1", "赵立|请看一下化验单|-");
		assertEquals("3", ((TextView) badge).getText().toString());
	}

	@Test
	public void emptyListUntilPullDownFindsAConversation() throws Exception {
		MainActivity main = loginAndConnect();
		TextView empty = (TextView) tab(main, 0).getView().findViewById(R.id.empty);
		assertTrue(empty.isShown());
		assertEquals("暂无会话", empty.getText().toString());
		// A pull with nothing to fetch ends at once.
		pullDown(main);
		assertEquals("下拉刷新\n", indicator(main));
		// Sent from the specialist's other device: the app hears nothing of it until pulled.
		RongCloud.deliver("1001", "23", TextMessage.obtain("明天上午我来看"));
		pullDown(main);
		waitRows(main, "赵立|明天上午我来看|-");
		assertFalse(empty.isShown());

		// Gone from the cloud: the next pull empties the list.
		emptyChatCloud();
		pullDown(main);
		waitRows(main);
		assertTrue(empty.isShown());
		assertEquals("下拉刷新\n", indicator(main));
	}

	/** The pull indicator's text: the list's header row. */
	private static String indicator(MainActivity main) {
		ListView list = chatList(main).getRefreshableView();
		return texts(list.getAdapter().getView(0, null, list));
	}
}
