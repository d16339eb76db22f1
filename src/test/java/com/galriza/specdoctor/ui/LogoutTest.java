package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.LoginActivity;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.SettingsActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongCloud;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.message.TextMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

public class LogoutTest extends ChatCase {
	private MainActivity main;

	@Test
	public void logoutClosesEveryScreenAndForgetsLogin() throws Exception {
		// A doctor's avatar is still loading as the user logs out.
		RongCloud.deliver("23", "1001", TextMessage.obtain("明天上午我来看"));
		ImageLoader.getInstance().pause();
		SettingsActivity settings = settingsOverMain("赵立|明天上午我来看|1");
		// A message arrives as the user logs out: the chat list's reply lands after the main screen is gone.
		RongCloud.deliver("22", "1001", TextMessage.obtain("在吗"));
		shadowOf(Looper.getMainLooper()).idle();
		// Tapped without running the looper (unlike click), so the reply is still to come.
		settings.findViewById(R.id.btn_logout).performClick();
		// The system destroys the finished main screen and removes its window.
		ReflectionHelpers.callInstanceMethod(main, "performDestroy");
		main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
		// The avatar lands after the main screen is gone.
		ImageLoader.getInstance().resume();
		settle(500);
		loggedOut(settings);
		settle(500);
	}

	@Test
	public void signedInElsewhereDialogOnTopScreenLogsOut() throws Exception {
		SettingsActivity settings = settingsOverMain();
		RongCloud.reportStatus(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
		waitFor("signed-in-elsewhere dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && shadowOf(d).getMessage().toString().contains("您的账号已经在别处登陆");
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loggedOut(settings);
	}

	/** Logged in with chat connected and these chat rows shown, the settings screen opened from the More tab over main. */
	private SettingsActivity settingsOverMain(String... rows) {
		main = loginAndConnect();
		waitRows(main, rows);
		click(main, R.id.main_tab_more);
		click(main, R.id.my_setting);
		return next(main, SettingsActivity.class);
	}

	/** The top screen opened the login screen, every screen is closed, chat is offline, a restart asks to log in. */
	private void loggedOut(Activity top) throws Exception {
		LoginActivity login = next(top, LoginActivity.class);
		assertEquals(PHONE, ((TextView) login.findViewById(R.id.et_input_num)).getText().toString());
		assertTrue(main.isFinishing());
		assertTrue(top.isFinishing());
		assertEquals(ConnectionStatus.DISCONNECTED, RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus());
		restart();
		assertFalse(launch(LoginActivity.class).isFinishing());
	}
}
