/*
 * Exercises the settings screen. The first test checks each password-change validation message,
 * and then that only the new password logs in. The second test answers the update offer, runs
 * DownloadService on the captured intent and opens the APK offered for install. It then marks
 * version 2 as installed and expects the "already latest" toast.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.service.DownloadService;
import com.galriza.specdoctor.ui.activity.*;
import com.wjq.lib.util.BuildUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.zip.ZipFile;

public class SettingsTest extends MoreTabCase {

	@Test
	public void changedPasswordIsTheOneThatLogsIn() throws Exception {
		SettingsActivity settings = open(login(), R.id.my_setting, SettingsActivity.class);
		// Each row holds the old, new and confirm fields and the expected toast, and the rows run
		// in order. Only the last row succeeds, which leaves "654321" as the password the rest of
		// the test relies on; the fourth row gives a wrong old password.
		String[][] tries = { { "", "", "", "请输入原密码" }, { "123456", "", "", "请输入新密码" },
				{ "123456", "654321", "654320", "两次输入的新密码不一致" }, { "111111", "654321", "654321", "原密码错误" },
				{ "123456", "654321", "654321", "修改成功" } };
		for (String[] t : tries) {
			type(settings, R.id.et_old_pwd, t[0]);
			type(settings, R.id.et_new_pwd, t[1]);
			type(settings, R.id.et_confirm_pwd, t[2]);
			click(settings, R.id.btn_change_pwd);
			waitForToast(t[3]);
		}
		// A successful change clears the old-password field.
		assertEquals("", ((EditText) settings.findViewById(R.id.et_old_pwd)).getText().toString());

		click(settings, R.id.btn_logout);
		LoginActivity login = next(settings, LoginActivity.class);
		type(login, R.id.et_input_pwd, PASSWORD);
		click(login, R.id.btn_login);
		// The original PASSWORD is refused once it has been changed.
		waitForToast("用户名或密码错误");
		login("654321");
	}

	@Test
	public void updateCheckDownloadsTheNewerApkOrSaysLatest() throws Exception {
		SettingsActivity settings = open(login(), R.id.my_setting, SettingsActivity.class);
		// The main screen's own check has offered it already.
		waitFor("passive check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Kept so that the next wait can tell the dialog opened by the button apart from the one
		// the main screen already showed.
		AlertDialog passive = ShadowAlertDialog.getLatestAlertDialog();
		click(settings, R.id.btn_check_update);
		waitFor("the newer version offered", () -> ShadowAlertDialog.getLatestAlertDialog() != passive);
		assertEquals("发现新版本：1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		answer(AlertDialog.BUTTON_POSITIVE);

		// Robolectric records started services instead of running them, so the test builds
		// DownloadService from the captured intent and starts it itself, with flags 0 and start id
		// 1.
		Intent download = shadowOf(settings).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so the lambda stores the first
		// non-null result in the one-slot array for the assertions that follow.
		waitFor("install offered", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		ZipFile apk = new ZipFile(new File(Uri.parse(install[0].getDataString()).getPath()));
		// The downloaded archive must carry versionCode=2 in its META-INF/version.txt entry.
		assertTrue(new String(apk.getInputStream(apk.getEntry("META-INF/version.txt")).readAllBytes()).contains("versionCode=2"));
		apk.close();

		// With version 2 installed, the check finds nothing newer.
		shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionCode = 2;
		BuildUtil.init(settings);
		click(settings, R.id.btn_check_update);
		waitForToast("当前已是最新版本");
	}
}
