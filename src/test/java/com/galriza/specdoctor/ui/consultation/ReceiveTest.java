/*
 * Tests ReceiveConsultationActivity as opened by the web page's script. Accepting while the room
 * still holds consultation 404 is refused, and the room keeps 404. After that consultation moves
 * to another department the room is empty, and accepting fills it without 404's draft text or
 * clip. A second test opens consultation 419 directly and checks the explanation by a doctor with
 * no title, and that its clip stops when the screen is destroyed. receive pauses the shared main
 * controller and backToRoom resumes it.
 */
package com.galriza.specdoctor.ui.consultation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.SpecDoctorWebActivity;
import com.galriza.specdoctor.ui.activity.consultation.ReceiveConsultationActivity;
import com.galriza.specdoctor.web.ZybJsInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ReceiveTest extends ConsultationCase {

	@Test
	public void webPageOpensReceiveAndAcceptFillsTheEmptyRoom() throws Exception {
		ActivityController<MainActivity> c = mainWithRoom();
		MainActivity main = c.get();
		((EditText) room(main).findViewById(R.id.tv_result_spec)).setText("404的草稿");
		// The draft result and this recorded clip belong to 404, and the end of the test checks
		// that neither carries over.
		record(main, room(main), 2);
		View v = receive(c, "403");
		shows(v, "马志强", "男    71岁", "心悸伴气短", "心内科", "赵立", "住院医师", "夜间心悸，心电图示房性早搏。", "调整用药");
		// The receive screen hides the specialist's section.
		assertEquals(View.GONE, v.findViewById(R.id.rl_spec).getVisibility());

		// 404 still holds the room: the accept is refused, and the room, shown anew, keeps 404.
		v.findViewById(R.id.btn_finish).performClick();
		// Gives the refused accept time to complete before going back.
		settle(500);
		assertEquals("黄淑芬", backToRoom(c));
		// Moving 404 to department item 1 takes it out of the room.
		changeDepartment(room(main), 1);
		waitFor("room empty", () -> room(main).findViewById(R.id.empty).getVisibility() == View.VISIBLE);

		// Accepted into the empty room: back on the main screen, the room tab shows it, without 404's draft.
		receive(c, "403").findViewById(R.id.btn_finish).performClick();
		settle(500);
		assertEquals("马志强", backToRoom(c));
		// The draft and clip entered for 404 are gone from the newly filled room.
		assertEquals("", text(room(main), R.id.tv_result_spec));
		assertEquals(0, visibleChildren(room(main).findViewById(R.id.ll_voice_container_spec)));
	}

	@Test
	public void explanationOfADoctorWithoutTitleAndItsClipStopsWithTheScreen() {
		login();
		ActivityController<ReceiveConsultationActivity> c = Robolectric.buildActivity(ReceiveConsultationActivity.class,
				new Intent().putExtra("id", "419")).setup();
		View v = c.get().getWindow().getDecorView();
		loaded(v);
		assertEquals("周平", text(v, R.id.tv_name_doctor_2));
		assertEquals("患者愿先调整饮食，一月后复测。", text(v, R.id.tv_explain));
		assertEquals(1, ((ViewGroup) v.findViewById(R.id.ll_voice_container_spec)).getChildCount());
		shows(v.findViewById(R.id.ll_voice_container_explain), "4\"");
		ShadowMediaPlayer player = playSlowClip(v.findViewById(R.id.ll_voice_container_explain), 0);
		// Taking the screen through pause, stop and destroy must release the player, which the
		// shadow reports as State.END.
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	/** Opens the More tab's 我的消息 page, whose script opens the receive screen for id; returns it loaded. */
	private static View receive(ActivityController<MainActivity> c, String id) throws Exception {
		click(c.get(), R.id.main_tab_more);
		click(c.get(), R.id.my_message);
		// Pausing the main screen as the web page opens matches the lifecycle, so that the later
		// resume follows a pause.
		c.pause();
		SpecDoctorWebActivity web = next(c.get(), SpecDoctorWebActivity.class);
		// The page's bridge is the object registered on the WebView under the name "android".
		ZybJsInterface page = (ZybJsInterface) shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("android");
		page.startActivity("com.galriza.specdoctor.action.RECEIVE_CONSULTATION", false,
				Base64.encodeToString(("{\"id\":\"" + id + "\"}").getBytes("UTF-8"), Base64.NO_WRAP));
		Intent in = shadowOf(web).getNextStartedActivity();
		// The started intent is resolved through the package manager to check that the manifest
		// routes it to ReceiveConsultationActivity. The intent is then given that class explicitly
		// for launch.
		ResolveInfo target = web.getPackageManager().resolveActivity(in, 0);
		assertEquals(ReceiveConsultationActivity.class.getName(), target.activityInfo.name);
		View v = launch(ReceiveConsultationActivity.class, in.setClassName(web, target.activityInfo.name)).getWindow().getDecorView();
		loaded(v);
		return v;
	}

	/** Returns to the main screen, taps 会诊室 and gives the patient the room shows. */
	private static String backToRoom(ActivityController<MainActivity> c) {
		// Resuming the same controller brings the main screen back, so the room fragment shows
		// whatever the server now holds.
		c.resume();
		click(c.get(), R.id.main_tab_room);
		View room = room(c.get());
		loaded(room);
		return text(room, R.id.tv_name_patient);
	}
}
