/*
 * Drives the login screen end to end against AppCase's test server. It covers a login that reaches
 * the main screen and connects chat, a series of refusals each checked through its toast, and
 * logins whose reply carries zero or two callback entries (server.callbacks). refused reuses one
 * LoginActivity for every attempt and checks that each attempt ends with the loading dialog
 * closed, nothing started and the login screen still open. The no-network case runs last because
 * the cleared network info stays cleared for the rest of that test.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.galriza.specdoctor.AppCase;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.ui.activity.LoginActivity;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.utils.RongIMUtils;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class LoginTest extends AppCase {

	@Test
	public void specialistLogsInToMainScreen() {
		final MainActivity main = login();
		// The main screen can appear before chat finishes connecting, so this polls the connection
		// status before the user id is read from the chat client.
		waitFor("chat connected", new Callable<Boolean>() {
			public Boolean call() {
				return RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus() == ConnectionStatus.CONNECTED;
			}
		});
		assertEquals("1001", RongIM.getInstance().getRongIMClient().getCurrentUserId());
		// The chat screens name the user from the stored row; the More tab shows the stored profile.
		assertEquals("高明", RongIMUtils.getInstance(main).getUserInfoById("1001").getName());
		// Switching to the More tab shows the stored profile name, which must match the name the
		// chat lookup returned.
		click(main, R.id.main_tab_more);
		assertEquals("高明", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
	}

	@Test
	public void loginIsRefusedWithItsMessage() {
		LoginActivity login = launch(LoginActivity.class);
		refused(login, "", PASSWORD, "请输入手机号码");
		refused(login, PHONE, "", "请输入密码");
		// The phone is known, so this refusal comes from the server's password check rather than
		// from a local empty-field check.
		refused(login, PHONE, "654321", "用户名或密码错误");
		// Accounts ending 0002 to 0005 each hold a different account state on the test server, and
		// each state has its own refusal text.
		refused(login, "13800000002", PASSWORD, "必须是专科才能登陆！");
		refused(login, "13800000003", PASSWORD, "该账号还未进行审核，不能登录");
		refused(login, "13800000004", PASSWORD, "该账号未通过审核，不能登录");
		refused(login, "13800000005", PASSWORD, "该账号正在审核中，不能登录");
		// With no active network info the app refuses before sending anything and shows its
		// network_not_available string; this comes last because it is never restored.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		refused(login, PHONE, PASSWORD, login.getString(R.string.network_not_available));
	}

	/** A login reply may name no callback site or several: the login goes on, once. */
	@Test
	public void loginGoesOnOnceWhateverItsCallbackCount() throws Exception {
		// Each round logs in with the server set to return that many callback entries, then calls
		// exitLogin so the next round starts logged out.
		for (int callbacks : new int[] { 0, 2 }) {
			server.callbacks = callbacks;
			LoginActivity login = launch(LoginActivity.class);
			type(login, R.id.et_input_num, PHONE);
			type(login, R.id.et_input_pwd, PASSWORD);
			click(login, R.id.btn_login);
			MainActivity main = next(login, MainActivity.class);
			// next has already taken the single start of the main screen, so any further started
			// activity after this wait means the login went on a second time.
			settle(500);
			assertNull(callbacks + " callbacks", shadowOf(login).getNextStartedActivity());
			SpecDoctorApplication.app.exitLogin(main);
		}
	}

	/** Typed and sent, the login ends in the message, the loading dialog closed and no main screen. */
	private static void refused(final LoginActivity login, String phone, String pwd, final String message) {
		// Clearing the toast record makes the wait below match only a toast raised by this
		// attempt.
		ShadowToast.reset();
		type(login, R.id.et_input_num, phone);
		type(login, R.id.et_input_pwd, pwd);
		click(login, R.id.btn_login);
		waitFor(message, new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(toast());
			}
		});
		// The latest dialog can be null when no dialog has been shown yet, as when a local
		// empty-field check refuses before any request.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(message, loading == null || !loading.isShowing());
		assertNull(message, shadowOf(login).getNextStartedActivity());
		assertFalse(message, login.isFinishing());
	}
}
