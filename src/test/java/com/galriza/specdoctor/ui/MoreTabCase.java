package com.galriza.specdoctor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.*;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.galriza.specdoctor.AppCase;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.ui.activity.*;
import com.galriza.specdoctor.web.ZybJsInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;

/** Steps shared by the tests of the More tab and the screens it opens. */
abstract class MoreTabCase extends AppCase {

	/** Shows the More tab of the main screen and returns its view. */
	static View moreTab(MainActivity main) {
		click(main, R.id.main_tab_more);
		return main.getSupportFragmentManager().findFragmentByTag("tab2").getView();
	}

	/** Opens an entry of the More tab. */
	static <T extends Activity> T open(MainActivity main, int entry, Class<T> cls) {
		moreTab(main).findViewById(entry).performClick();
		return next(main, cls);
	}

	static MainActivity login(String password) {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_input_num, PHONE);
		type(login, R.id.et_input_pwd, password);
		click(login, R.id.btn_login);
		return next(login, MainActivity.class);
	}

	static String screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	static WebView page(Activity web) {
		return (WebView) web.findViewById(R.id.web_view);
	}

	/** The page's JS bridge: the WebView runs no JavaScript, so tests call it as the page would. */
	static ZybJsInterface bridge(Activity web) {
		return (ZybJsInterface) shadowOf(page(web)).getJavascriptInterface("android");
	}

	static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(toast()));
	}

	/** Clicks a button of the popup window shown last. */
	static void popup(int id) {
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		w.getContentView().findViewById(id).performClick();
	}

	/** What a started for a result (a camera, crop, gallery or page action). */
	static Intent forResult(Activity a) {
		assertNotNull("nothing started for a result", shadowOf(a).peekNextStartedActivityForResult());
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/** The screen an implicit intent opens, as the system resolves it. */
	static Intent resolve(Intent i) {
		ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
		assertNotNull("no screen for " + i, r);
		return new Intent(i).setClassName(r.activityInfo.packageName, r.activityInfo.name);
	}

	/** The user is back on a after another screen closed: it pauses and resumes. */
	static void comeBack(Activity a) throws InterruptedException {
		Instrumentation in = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		in.callActivityOnPause(a);
		in.callActivityOnResume(a);
		settle(100);
	}

	/** Presses a button of the alert dialog shown last and returns its message. */
	static String answer(int which) throws InterruptedException {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(which).performClick();
		settle(50);
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Logs out from any screen and in again: the app then shows what the server holds. */
	static MainActivity logInAgain(Activity any) {
		SpecDoctorApplication.app.exitLogin(any);
		return login();
	}

	/** After logging in again, the avatar the server gives is the file that was uploaded. */
	static void assertServedAvatar(Activity any, File uploaded) throws Exception {
		logInAgain(any);
		InputStream in = new URL(SpecDoctorApplication.app.getUserInfo().avatar).openStream();
		assertArrayEquals(Files.readAllBytes(uploaded.toPath()), in.readAllBytes());
		in.close();
	}

	static void touch(View v, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
