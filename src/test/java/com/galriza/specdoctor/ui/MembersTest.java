/*
 * Tests the members list fed by the test server. It covers paging by pulling up, reloading by
 * pulling down, a row's avatar, body and chat button, and how failed pulls leave the list. The
 * PullToRefreshListView wraps a ListView whose position 0 is the pull indicator, so a first page
 * of 12 rows gives a count of 13 and a second page of 2 rows raises it to 15. row scrolls to a
 * position and idles the looper 50 ms so the row is laid out before it is read. drag sends a touch
 * gesture from the middle of the view.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.network.Api;
import com.galriza.specdoctor.ui.activity.ListOfMembersActivity;
import com.galriza.specdoctor.ui.activity.SpecDoctorWebActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.rong.imkit.ConversationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MembersTest extends MoreTabCase {

	@Test
	public void membersPageByPullAndRowsOpenFollowUpMemberAndChat() throws Exception {
		ListOfMembersActivity members = open(login(), R.id.my_members, ListOfMembersActivity.class);
		View pull = members.findViewById(R.id.list);
		ListView list = ((PullToRefreshListView) pull).getRefreshableView();
		// Positions count the pull indicator above the rows.
		waitFor("first page", () -> list.getCount() == 13);
		assertTrue(texts(row(list, 1)).contains("刘德明  男   63岁\n高血压\n医生：\n王建国\n"));
		assertTrue(texts(row(list, 3)).contains("马志强  男   71岁\n冠心病\n"));

		// Scrolling to the last row puts the list at its bottom, so the upward drag pulls for the
		// next page.
		row(list, 12);
		drag(pull, -300);
		waitFor("second page", () -> list.getCount() == 15);
		assertTrue(texts(row(list, 14)).contains("宋春梅  女   45岁"));
		row(list, 14).findViewById(R.id.ll_chat).performClick();
		// The last member of the second page has no doctor on the server, so its chat button shows
		// a toast instead of opening a conversation.
		assertEquals("医生不存在", toast());

		// Scrolling back to position 0 puts the list at its top, so the downward drag reloads the
		// first page.
		row(list, 0);
		drag(pull, 300);
		waitFor("reloaded first page", () -> list.getCount() == 13);

		// Position 2 is the second member, whose patient_id 3002 appears in both page paths below.
		list.performItemClick(row(list, 2), 2, 2);
		assertPage(members, "慢病随访", "/index.php/patient/DoctorViewPatient/patient_id/3002/ncd_id/2/redirect/1");
		row(list, 2).findViewById(R.id.iv_avatar).performClick();
		assertPage(members, "会员详情", "/index.php/patient/SpecialistViewPatient/patient_id/3002");
		row(list, 2).findViewById(R.id.ll_chat).performClick();
		// The chat opens a conversation screen that shows the member's doctor name.
		assertTrue(screen(next(members, ConversationActivity.class)).contains("李秀梅"));
	}

	@Test
	public void failedPullsKeepTheRowsEndTheirRefreshAndSkipNoPage() throws Exception {
		ListOfMembersActivity members = open(login(), R.id.my_members, ListOfMembersActivity.class);
		View pull = members.findViewById(R.id.list);
		ListView list = ((PullToRefreshListView) pull).getRefreshableView();
		waitFor("first page", () -> list.getCount() == 13);
		TextView indicator = (TextView) ((ViewGroup) row(list, 0)).getChildAt(0);

		// The network is down: a pull down keeps the rows, a pull up gets its page later.
		Api.HOST_HTML5 = "http://127.0.0.1:1";
		// With the host pointing at port 1 nothing answers, so the reload fails with a toast.
		drag(pull, 300);
		waitForToast("加载数据出错");
		// The indicator returning to its idle pull-down label shows the failed refresh was ended
		// rather than left spinning.
		assertEquals("下拉刷新", indicator.getText().toString());
		View last = row(list, 12);
		assertTrue("rows kept", last != null && texts(last).contains("罗美玲"));
		ShadowToast.reset();
		// The first failed pull-up is retried once the server is back; a count of exactly 15 shows
		// that the failure did not move on to a later page.
		drag(pull, -300);
		waitForToast("加载数据出错");
		server.pointApiAtThis();
		drag(pull, -300);
		waitFor("second page", () -> list.getCount() == 15);

		// A reload the server refuses (the login has run out) ends its refresh too.
		members.getSharedPreferences(Contans.PERFERENCE_NAME, 0).edit().putString("auth", "expired").commit();
		row(list, 0);
		drag(pull, 300);
		// The stored auth value was replaced, so the server refuses the reload and the app asks
		// for a new login.
		waitForToast("请重新登录");
		assertEquals("下拉刷新", indicator.getText().toString());
	}

	private void assertPage(ListOfMembersActivity from, String title, String path) {
		SpecDoctorWebActivity web = next(from, SpecDoctorWebActivity.class);
		assertEquals(title, web.getIntent().getStringExtra("title"));
		// The web screen must load the server's base URL joined with the member's path.
		assertEquals(server.baseUrl() + path, shadowOf(page(web)).getLastLoadedUrl());
	}

	/** Scrolls the list to the row at position and returns the row's view. */
	private static View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// getChildAt counts only visible children, so the position is offset by the first visible
		// one; the result is null if that row is not laid out.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Drags from the middle of v by dy pixels (down > 0) and lets go. */
	private static void drag(View v, int dy) {
		// The y offsets from the middle: for dy = -300 they are 0, -30, -300 and -300, giving a
		// small move and then the full move before release.
		int[] steps = { 0, dy / 10, dy, dy };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < steps.length; i++) {
			touch(v, actions[i], v.getHeight() / 2 + steps[i]);
		}
	}
}
