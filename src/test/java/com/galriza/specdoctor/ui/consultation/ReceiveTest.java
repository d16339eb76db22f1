package com.galriza.specdoctor.ui.consultation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.SpecDoctorWebActivity;
import com.galriza.specdoctor.ui.activity.consultation.ReceiveConsultationActivity;
import com.galriza.specdoctor.web.ZybJsInterface;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ReceiveTest extends ConsultationCase {

	@Test
	public void webPageOpensReceiveAndAcceptAssigns() throws Exception {
		ActivityController<MainActivity> c = mainWithRoom();
		MainActivity main = c.get();
		((EditText) room(main).findViewById(R.id.tv_result_spec)).setText("404的草稿");
		click(main, R.id.main_tab_more);
		click(main, R.id.my_message);
		c.pause();
		SpecDoctorWebActivity web = next(main, SpecDoctorWebActivity.class);
		ZybJsInterface page = (ZybJsInterface) shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("android");
		page.startActivity("com.galriza.specdoctor.action.RECEIVE_CONSULTATION", false,
				Base64.encodeToString("{\"id\":\"403\"}".getBytes("UTF-8"), Base64.NO_WRAP));
		Intent in = shadowOf(web).getNextStartedActivity();
		ResolveInfo target = web.getPackageManager().resolveActivity(in, 0);
		assertEquals(ReceiveConsultationActivity.class.getName(), target.activityInfo.name);
		ReceiveConsultationActivity receive = launch(ReceiveConsultationActivity.class, in.setClassName(web, target.activityInfo.name));
		View v = receive.getWindow().getDecorView();
		loaded(v);
		shows(v, "马志强", "男    71岁", "心悸伴气短", "心内科", "赵立", "住院医师", "夜间心悸，心电图示房性早搏。", "调整用药");
		assertEquals(View.GONE, v.findViewById(R.id.rl_spec).getVisibility());

		click(receive, R.id.btn_finish);
		// Assigned to me: the room (403 before 404) shows it, without the draft kept for 404.
		final View[] room = new View[1];
		waitFor("403 in the room", () -> {
			if (room[0] == null) {
				MainActivity m = launch(MainActivity.class);
				room[0] = room(m);
			}
			String name = text(room[0], R.id.tv_name_patient);
			if (name.length() > 0 && !name.equals("马志强")) {
				room[0] = null;
			}
			return name.equals("马志强");
		});
		assertEquals("", text(room[0], R.id.tv_result_spec));
	}
}
