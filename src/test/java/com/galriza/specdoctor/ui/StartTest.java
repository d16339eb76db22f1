/*
 * Checks that the launcher intent targets LoginActivity and that the launched screen has the
 * number field, the password field and a button labelled 登录.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.galriza.specdoctor.AppCase;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppCase {

	@Test
	public void launcherShowsLoginScreen() {
		// The launch intent is resolved from the manifest through the package manager, so this
		// fails if another activity becomes the launcher.
		Intent main = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(LoginActivity.class.getName(), main.getComponent().getClassName());
		Activity screen = launch(LoginActivity.class, main);
		assertTrue(screen.findViewById(R.id.et_input_num) instanceof EditText);
		assertTrue(screen.findViewById(R.id.et_input_pwd) instanceof EditText);
		assertEquals("登录", ((Button) screen.findViewById(R.id.btn_login)).getText().toString());
	}
}
