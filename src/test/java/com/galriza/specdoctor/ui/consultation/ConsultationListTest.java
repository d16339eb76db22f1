/*
 * Tests ConsultationListActivity and the screens its rows open. Rows show the patient, sex and
 * age, complaint and a status icon. Row 1 opens the detail screen, and row 0 opens the handling
 * screen, whose finish changes row 0's icon, even in a list recreated meanwhile. Pulling up
 * appends the next page and pulling down reloads the first, and both pulls are refused, keeping
 * the rows, while the stored auth is expired. Detail screens show the answer, the clips and, when
 * present, the explanation.
 */
package com.galriza.specdoctor.ui.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.ui.activity.consultation.ConsatationDetailActivity;
import com.galriza.specdoctor.ui.activity.consultation.ConsultationListActivity;
import com.galriza.specdoctor.ui.activity.consultation.HandleConsultationActitivty;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ConsultationListTest extends ConsultationCase {

	@Test
	public void rowsShowStatusAndOpenDetailOrHandling() throws Exception {
		ConsultationListActivity list = openList(login());
		shows(row(list, 0), "黄淑芬", "女   66岁", "胸痛待查");
		// Expected status icons for rows 0 to 4 in order; rows 2 and 3 share one icon.
		int[] icons = { R.drawable.icon_consultation_3, R.drawable.icon_consultation_4, R.drawable.icon_consultation_5_6,
				R.drawable.icon_consultation_5_6, R.drawable.icon_consultation_7 };
		for (int i = 0; i < icons.length; i++) {
			assertEquals(icons[i], statusIcon(row(list, i)));
		}
		shows(row(list, 7), "何建军", "胸闷"); // his ncd_case is null
		clickRow(list, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(ConsatationDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Row 1 opens the detail screen with id "405".
		assertEquals("405", detail.getStringExtra("id"));

		// Row 0, unlike row 1, opens the handling screen.
		clickRow(list, 0);
		HandleConsultationActitivty handle = next(list, HandleConsultationActitivty.class);
		loaded(handle.getWindow().getDecorView());
		shows(handle.getWindow().getDecorView(), "黄淑芬", "胸痛待查");
		// Checks that a slow clip on the handling screen plays without blocking the tap.
		playSlowClip(handle.findViewById(R.id.ll_voice_container), 0);
		type(handle, R.id.tv_result_spec, "稳定型心绞痛");
		type(handle, R.id.tv_advise_spec, "择期冠脉造影");
		click(handle, R.id.btn_finish);
		waitFor("handled", () -> handle.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(handle).getResultCode());
		// Robolectric does not deliver activity results by itself, so the handler's result is
		// passed to the list by hand. Row 0's icon then moves from icon_consultation_3 to
		// icon_consultation_4.
		shadowOf(list).receiveResult(handle.getIntent(), Activity.RESULT_OK, shadowOf(handle).getResultIntent());
		assertEquals(R.drawable.icon_consultation_4, statusIcon(row(list, 0)));
	}

	@Test
	public void handledResultReachesAListCreatedAnew() {
		login();
		ActivityController<ConsultationListActivity> c = Robolectric.buildActivity(ConsultationListActivity.class).setup();
		rows(c.get(), 12);
		clickRow(c.get(), 0);
		HandleConsultationActitivty handle = next(c.get(), HandleConsultationActitivty.class);
		loaded(handle.getWindow().getDecorView());
		type(handle, R.id.tv_result_spec, "稳定型心绞痛");
		type(handle, R.id.tv_advise_spec, "择期冠脉造影");
		click(handle, R.id.btn_finish);
		waitFor("handled", () -> handle.isFinishing());
		c.recreate(); // e.g. the phone was turned meanwhile
		// No data intent is passed, so the refresh must come from request code 100 and RESULT_OK
		// alone.
		shadowOf(c.get()).callOnActivityResult(100, Activity.RESULT_OK, null);
		rows(c.get(), 12);
		assertEquals(R.drawable.icon_consultation_4, statusIcon(row(c.get(), 0)));
	}

	@Test
	public void refusedPullsKeepRowsAndPage() {
		ConsultationListActivity list = openList(login());
		SharedPreferences sp = list.getSharedPreferences(Contans.PERFERENCE_NAME, 0);
		String auth = sp.getString("auth", "");
		// The real auth is kept for restoring, and "expired" makes the server refuse both pulls.
		sp.edit().putString("auth", "expired").commit();
		for (boolean down : new boolean[] { true, false }) {
			// The count taken before each pull lets the wait notice the refusal toast that pull
			// raises.
			int toasts = ShadowToast.shownToastCount();
			pull(list, down);
			waitFor("refused", () -> ShadowToast.shownToastCount() > toasts);
			assertEquals("请重新登录", toast());
			// 13 adapter items are the 12 rows plus the header that rows() leaves out of its
			// count.
			assertEquals(13, listView(list).getAdapter().getCount());
			// No "refreshing" label may stay on screen after a refused pull.
			assertFalse(texts(list.findViewById(R.id.list)).contains("正在刷新..."));
		}
		sp.edit().putString("auth", auth).commit();
		pull(list, false);
		// With auth restored, a pull up succeeds and loads three more rows, going from 12 to 15.
		rows(list, 15);
	}

	@Test
	public void pullUpAddsNextPagePullDownReloadsFirst() {
		ConsultationListActivity list = openList(login());
		// Pull up appends page two: 15 rows, the last at index 14.
		pull(list, false);
		rows(list, 15);
		shows(row(list, 14), "胡国庆");
		// Pull down replaces everything with the 12 rows of page one.
		pull(list, true);
		rows(list, 12);
		shows(row(list, 0), "黄淑芬");
		// After the reload, pulling up yields 15 again, not 18, so the next page is page two once
		// more.
		pull(list, false);
		rows(list, 15);
	}

	@Test
	public void detailShowsAnswerAndExplanation() {
		ConsultationListActivity list = openList(login());
		clickRow(list, 1);
		View d4 = next(list, ConsatationDetailActivity.class).getWindow().getDecorView();
		loaded(d4);
		shows(d4, "杨建华", "男    55岁", "血压控制不佳", "心内科", "李秀梅", "副主任医师", "服用两种降压药，血压仍160/100。", "调整降压方案",
				"高明", "主任医师", "原发性高血压3级（高危）", "加用利尿剂，低盐饮食，两周后复查。", "暂不需要住院。");
		// Exactly one child of ll_container is visible for this consultation.
		assertEquals(1, visibleChildren(d4.findViewById(R.id.ll_container)));
		shows(d4.findViewById(R.id.ll_voice_container), "7\"");
		shows(d4.findViewById(R.id.ll_voice_container_spec), "15\"");
		// This consultation has no explanation, while row 4's detail below shows one.
		assertEquals(View.GONE, d4.findViewById(R.id.ll_explain_text).getVisibility());

		clickRow(list, 4);
		View d7 = next(list, ConsatationDetailActivity.class).getWindow().getDecorView();
		loaded(d7);
		shows(d7, "朱丽华", "冠心病随访", "继续双抗治疗至术后一年，之后改单抗。", "可在社区复查血脂。", "已按专家意见调整用药，患者知情同意。");
		assertEquals("李秀梅", text(d7, R.id.tv_name_doctor_2));
		assertEquals("副主任医师", text(d7, R.id.tv_zhicheng_2));
		shows(d7.findViewById(R.id.ll_voice_container_spec), "10\"");
		shows(d7.findViewById(R.id.ll_voice_container_explain), "8\"");
		// The explanation clip must also play without blocking the tap.
		playSlowClip(d7.findViewById(R.id.ll_voice_container_explain), 0);
	}
}
