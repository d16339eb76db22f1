/*
 * Covers SpecDoctorWebActivity's two links to native code. Its JavaScript interface starts app
 * screens from an action name with Base64 JSON extras, or opens a chat, and may finish the page.
 * Its 录音 control records audio, uploads the clip and calls the page's addAudio script with the
 * uploaded URL, path and length. record drives one press-and-hold on the microphone popup and
 * returns that popup.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.*;
import com.galriza.specdoctor.ui.activity.consultation.ReceiveConsultationActivity;
import com.galriza.specdoctor.web.ZybJsInterface;
import com.wjq.lib.media.MediaRecorderUtils;

import io.rong.imkit.ConversationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebPageTest extends MoreTabCase {

	@Test
	public void pageBridgeOpensScreensAndChatAndClosesThePage() throws Exception {
		SpecDoctorWebActivity web = open(login(), R.id.my_message, SpecDoctorWebActivity.class);
		ZybJsInterface bridge = bridge(web);
		bridge.startActivity("com.galriza.specdoctor.action.RECEIVE_CONSULTATION", false,
				Base64.getEncoder().encodeToString("{\"id\":\"403\"}".getBytes("UTF-8")));
		Intent receive = resolve(forResult(web));
		assertEquals(ReceiveConsultationActivity.class.getName(), receive.getComponent().getClassName());
		assertEquals("403", receive.getStringExtra("id"));
		// With false as the second argument, the page stays open after starting the screen.
		assertFalse(web.isFinishing());

		bridge.startChat("21", "王建国");
		assertTrue(screen(next(web, ConversationActivity.class)).contains("王建国"));

		// With true the page finishes after starting the screen, and empty extras are accepted.
		bridge.startActivity("com.galriza.specdoctor.action.MY_INFO", true, "");
		assertEquals(MyInfoActivity.class.getName(), resolve(forResult(web)).getComponent().getClassName());
		assertTrue(web.isFinishing());
	}

	@Test
	public void recordedClipIsUploadedAndHandedToThePage() throws Exception {
		login();
		SpecDoctorWebActivity web = launch(SpecDoctorWebActivity.class,
				new Intent().putExtra("url", server.baseUrl() + "/index.php/specialist/ladder"));
		WebView page = page(web);
		// Every clip reports a 2000 ms duration and no preparation delay, and this is the duration
		// addAudio later reports.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

		// A 0 ms hold is too short: the popup is gone and the "too short" toast shows.
		assertFalse(record(web, 0).isShowing());
		assertEquals("录音结束，录音时间太短，请重新录入", toast());
		// A gesture the system cancels ends the recording and frees the microphone.
		click(web, R.id.tv_web_record);
		PopupWindow mic = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		touch(mic.getContentView(), MotionEvent.ACTION_DOWN, 0);
		touch(mic.getContentView(), MotionEvent.ACTION_CANCEL, 0);
		// Reads MediaRecorderUtils' private recorder field by reflection, and null shows that the
		// cancelled gesture released the recorder.
		Field recorder = MediaRecorderUtils.class.getDeclaredField("recorder");
		recorder.setAccessible(true);
		assertNull(recorder.get(MediaRecorderUtils.getInstance()));
		mic.dismiss();
		// A 1600 ms hold passes the short-recording check.
		record(web, 1600);
		assertEquals("录音结束", toast());
		waitFor("addAudio", () -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
		// Group 1 is the full upload URL, group 2 its uploads/audio path, group 3 the second
		// argument and group 4 the length. Group 3 must equal the path. Group 4 is "2" because the
		// player reported 2000 ms, not because of the 1600 ms hold.
		Matcher js = Pattern.compile("javascript:addAudio\\('(http://[\\d.:]+/(uploads/audio/\\w+\\.amr))','(.*)','(\\d+)'\\)")
				.matcher(shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getLastLoadedUrl(), js.matches());
		assertEquals(js.group(2), js.group(3));
		assertEquals("2", js.group(4));
		// Opening the URL throws unless the uploaded file can be fetched from the test server.
		new URL(js.group(1)).openStream().close();
	}

	/** Opens the 录音 control and holds its microphone down for that long. */
	private static PopupWindow record(SpecDoctorWebActivity web, long millis) throws Exception {
		click(web, R.id.tv_web_record);
		PopupWindow mic = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		touch(mic.getContentView(), MotionEvent.ACTION_DOWN, 0);
		assertEquals("开始录音", toast());
		// Sleeps in real time, not looper time, while the finger is held down.
		Thread.sleep(millis);
		touch(mic.getContentView(), MotionEvent.ACTION_UP, 0);
		return mic;
	}
}
