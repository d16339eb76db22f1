package com.galriza.specdoctor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galriza.specdoctor.data.db.CommonDaoMaster;
import com.galriza.specdoctor.ui.activity.LoginActivity;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.fragment.ChattingFragment;
import com.galriza.specdoctor.utils.MyAppUpdateUtil;
import com.galriza.specdoctor.utils.RongIMUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import apiserver.ApiServer;

/**
 * The app as a user runs it: the application built from the manifest, the API server stand-in on
 * loopback with Api's hosts pointed at it, screens driven by typing and clicking.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppCase {
	public static final String PHONE = "13800000001";
	public static final String PASSWORD = "123456";

	protected ApiServer server;

	@Before
	public void startServer() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = ApiServer.start();
		server.pointApiAtThis();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		forgetMemory();
	}

	/**
	 * The app started again in a new process: what it stored stays, what it held only in memory
	 * (the user, chat connection, screens, singletons) is gone; launch the launcher screen next.
	 */
	public void restart() throws Exception {
		forgetMemory();
		SpecDoctorApplication.app.setUserInfo(null);
		SpecDoctorApplication.app.onCreate();
		server.pointApiAtThis();
	}

	private static void forgetMemory() throws Exception {
		ImageLoader.getInstance().destroy();
		// The app's own singletons outlive one test's application.
		SpecDoctorApplication.mList.clear();
		MainActivity.mHand = null;
		ChattingFragment.mUiHandler = null;
		clearStatic(RongIMUtils.class, "rongIm");
		clearStatic(CommonDaoMaster.class, "defaultDaoSession");
		clearStatic(MyAppUpdateUtil.class, "appUpdateUtil");
		// A conversation screen a test left open would go on reading its messages as they arrive.
		clearStatic(io.rong.imkit.ConversationActivity.class, "sShown");
	}

	private static void clearStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until cond holds: HTTP replies arrive only while it runs. */
	public static void waitFor(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 10000;
		try {
			do {
				shadowOf(Looper.getMainLooper()).idle();
				if (cond.call()) {
					return;
				}
				Thread.sleep(10);
			} while (System.currentTimeMillis() < end);
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper for a while, for replies that change nothing a test can wait on. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits until from starts an activity of cls, and launches it as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(final Activity from, final Class<T> cls) {
		final Intent[] started = new Intent[1];
		waitFor(cls.getSimpleName() + " started", new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				while ((i = shadowOf(from).getNextStartedActivity()) != null) {
					if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
						started[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		return launch(cls, started[0]);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in as the seed specialist from the start screen and opens the main screen. */
	public static MainActivity login() {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_input_num, PHONE);
		type(login, R.id.et_input_pwd, PASSWORD);
		click(login, R.id.btn_login);
		return next(login, MainActivity.class);
	}

	/** The texts a user sees on a screen, one a line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) {
				sb.append(s).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Draws the screen into a PNG. */
	public static File screenshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target", name + ".png").getAbsoluteFile();
		out.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(out);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return out;
	}
}
