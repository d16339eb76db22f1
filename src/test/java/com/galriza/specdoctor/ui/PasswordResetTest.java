/*
 * Walks the find-password screen opened from login. The first test requests an SMS code, submits
 * with the code the test server issued, then shows the old password refused and the new one
 * accepted on the same login screen. The second test checks the order in which empty fields and a
 * wrong code are refused. send clears the toast record, clicks, and waits for that exact message.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.galriza.specdoctor.AppCase;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.LoginActivity;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.RegisterOrFindPwdActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class PasswordResetTest extends AppCase {

	@Test
	public void newPasswordFromSmsCodeLogsInAndOldIsRefused() {
		LoginActivity login = launch(LoginActivity.class);
		final Activity reset = openReset(login);
		type(reset, R.id.et_phone, PHONE);
		send(reset, R.id.btn_get_code, "验证码已发送");
		// smsCodeFor returns the code the server issued for this phone, so the reset succeeds.
		type(reset, R.id.et_verify_code, server.smsCodeFor(PHONE));
		type(reset, R.id.et_new_pwd, "abc789");
		send(reset, R.id.btn_submit_pwd, "密码重置成功");
		assertEquals(true, reset.isFinishing());

		type(login, R.id.et_input_num, PHONE);
		type(login, R.id.et_input_pwd, PASSWORD);
		// The reset screen has closed and the old password no longer matches on the server.
		send(login, R.id.btn_login, "用户名或密码错误");
		type(login, R.id.et_input_pwd, "abc789");
		click(login, R.id.btn_login);
		next(login, MainActivity.class);
	}

	@Test
	public void emptyFieldOrWrongCodeIsRefused() {
		Activity reset = openReset(launch(LoginActivity.class));
		// With every field empty, both buttons are refused on the phone number first.
		send(reset, R.id.btn_get_code, "请输入手机号码");
		send(reset, R.id.btn_submit_pwd, "请输入手机号码");
		type(reset, R.id.et_phone, PHONE);
		// Submit checks the code before the new password, so the code is refused first.
		send(reset, R.id.btn_submit_pwd, "请输入验证码");
		type(reset, R.id.et_verify_code, "000000");
		send(reset, R.id.btn_submit_pwd, "请输入新密码");
		type(reset, R.id.et_new_pwd, "abc789");
		// Only with all three fields filled does the request reach the server, which refuses the
		// unissued code and leaves the screen open.
		send(reset, R.id.btn_submit_pwd, "验证码错误");
		assertFalse(reset.isFinishing());
	}

	private static Activity openReset(LoginActivity login) {
		click(login, R.id.tv_find_back);
		return next(login, RegisterOrFindPwdActivity.class);
	}

	/** Clicks and waits for the message it ends in. */
	private static void send(Activity a, int button, final String message) {
		ShadowToast.reset();
		click(a, button);
		waitFor(message, new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(toast());
			}
		});
	}
}
