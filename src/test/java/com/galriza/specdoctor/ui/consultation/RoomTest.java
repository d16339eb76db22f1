/*
 * Tests the room tab of MainActivity. It shows the consultation's patient, doctors, question and
 * clips, and opens images and profile pages at test-server URLs. It plays and records clips,
 * rejects an empty result or advice, and commits the answer, which the list's detail screen then
 * shows. A second test caps recorded clips at ten and keeps the draft and clips across a new
 * MainActivity. It also checks that picking the current department is refused while picking
 * another moves the consultation out of the room and out of the list.
 */
package com.galriza.specdoctor.ui.consultation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galriza.module.recoed.RecordVoiceActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.SpecDoctorWebActivity;
import com.galriza.specdoctor.ui.activity.consultation.ConsatationDetailActivity;
import com.galriza.specdoctor.ui.activity.consultation.ConsultationListActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RoomTest extends ConsultationCase {

	private static void set(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	/**
	 * Finds a view by id inside the i-th child of a container, such as one image or one clip item.
	 */
	private static View child(View container, int i, int id) {
		return ((ViewGroup) container).getChildAt(i).findViewById(id);
	}

	@Test
	public void roomShowsConsultationRecordsClipAndCommitsAnswer() throws Exception {
		MainActivity main = mainWithRoom().get();
		View room = room(main);
		String base = server.baseUrl();
		shows(room, "黄淑芬", "女    66岁", "胸痛待查", "心内科", "王建国", "主治医师", "冠心病史五年", "评估是否需要介入治疗",
				"是否需要转上级医院行冠脉造影？", "12\"", "5\"", "高明", "主任医师");
		// The consultation carries two images in ll_container.
		assertEquals(2, ((ViewGroup) room.findViewById(R.id.ll_container)).getChildCount());

		child(room.findViewById(R.id.ll_container), 0, R.id.iv_huizhendan).performClick();
		// Tapping the first image starts a viewer with that image's URL in "remote_url".
		assertEquals(base + "/images/c404_1.png", shadowOf(main).getNextStartedActivity().getStringExtra("remote_url"));

		ShadowMediaPlayer player = playSlowClip(room.findViewById(R.id.ll_voice_container), 0);
		// The playing clip's data source is the doctor's first clip URL on the test server.
		assertEquals(DataSource.toDataSource(main, Uri.parse(base + "/clips/c404_doctor1_12s.wav")), player.getDataSource());

		// Views and URL paths are paired by index, and each tap must start SpecDoctorWebActivity
		// with base plus that path.
		int[] pages = { R.id.iv_header_patient, R.id.iv_header_doctor, R.id.iv_header_spec, R.id.tv_reason };
		String[] urls = { "/index.php/patient/SpecialistViewPatient/patient_id/3004", "/index.php/doctor/otherViewDoctor/user_id/21",
				"/index.php/specialist/index/user_id/1001", "/index.php/patient/DoctorViewPatient/patient_id/3004/ncd_id/3/redirect/1" };
		for (int i = 0; i < pages.length; i++) {
			room.findViewById(pages[i]).performClick();
			Intent page = shadowOf(main).getNextStartedActivity();
			assertEquals(SpecDoctorWebActivity.class.getName(), page.getComponent().getClassName());
			assertEquals(base + urls[i], page.getStringExtra("url"));
		}

		// A three-second recording gives time "00:00:03", and size 10 equals the ten bytes record
		// writes into the newest file.
		Intent clip = shadowOf(record(main, room, 3)).getResultIntent();
		assertEquals("00:00:03", clip.getStringExtra("time"));
		assertEquals(10L, clip.getLongExtra("size", 0));
		shows(room.findViewById(R.id.ll_voice_container_spec), "3\"");

		room.findViewById(R.id.btn_finish).performClick();
		assertEquals("诊断结果不能为空", toast());
		set(room, R.id.tv_result_spec, "稳定型心绞痛");
		room.findViewById(R.id.btn_finish).performClick();
		assertEquals("病情建议不能为空", toast());
		set(room, R.id.tv_advise_spec, "择期冠脉造影");
		set(room, R.id.tv_reply_spec, "建议转上级医院");
		room.findViewById(R.id.btn_finish).performClick();
		// A committed answer empties the room: the empty view shows and ll_all is hidden.
		waitFor("room empty", () -> room.findViewById(R.id.empty).getVisibility() == View.VISIBLE
				&& room.findViewById(R.id.ll_all).getVisibility() == View.GONE);

		// The server holds the answer: my consultations show it with the clip.
		ConsultationListActivity list = openList(main);
		clickRow(list, 0);
		View detail = next(list, ConsatationDetailActivity.class).getWindow().getDecorView();
		loaded(detail);
		shows(detail, "黄淑芬", "稳定型心绞痛", "择期冠脉造影", "建议转上级医院");
		shows(detail.findViewById(R.id.ll_voice_container_spec), "3\"");
	}

	@Test
	public void tenClipsAtMostDraftKeptAndDepartmentChanged() throws Exception {
		ActivityController<MainActivity> c = mainWithRoom();
		View room = room(c.get());
		// Ten one-second recordings reach the cap.
		for (int i = 0; i < 10; i++) {
			record(c.get(), room, 1);
		}
		room.findViewById(R.id.iv_record_spec).performClick();
		assertEquals("录音最多10条", toast());
		// At the cap, the record button raises a toast and starts no recorder screen.
		assertEquals(null, shadowOf(c.get()).getNextStartedActivity());
		// Deleting one clip leaves nine, which lets recording start again.
		child(room.findViewById(R.id.ll_voice_container_spec), 0, R.id.iv_delete_record).performClick();
		assertEquals(9, visibleChildren(room.findViewById(R.id.ll_voice_container_spec)));
		room.findViewById(R.id.iv_record_spec).performClick();
		assertEquals(RecordVoiceActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		set(room, R.id.tv_result_spec, "草稿结果");

		// The activity is destroyed and a new MainActivity is launched, and the draft result and
		// all nine clips must come back.
		c.pause().stop().destroy();
		MainActivity back = launch(MainActivity.class);
		click(back, R.id.main_tab_room);
		View again = room(back);
		loaded(again);
		assertEquals("草稿结果", text(again, R.id.tv_result_spec));
		assertEquals(9, visibleChildren(again.findViewById(R.id.ll_voice_container_spec)));

		// The dialog lists four departments, and item 0 is the current one, so picking it is
		// refused with a toast.
		assertArrayEquals(new CharSequence[] { "心内科", "神经内科", "内分泌科", "呼吸内科" }, changeDepartment(again, 0));
		assertEquals("当前科室已经是心内科", toast());
		changeDepartment(again, 1);
		// Picking department item 1 moves the consultation out, so the room shows its empty view.
		waitFor("room empty", () -> again.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		// Moved: it has left my consultations.
		shows(row(openList(back), 0), "杨建华");
	}
}
