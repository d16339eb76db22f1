package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriza.specdoctor.AppCase;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongCloud;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import org.junit.Before;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The main screen's chat tab, with the chat cloud stand-in emptied before each test. */
public abstract class ChatCase extends AppCase {

	@Before
	public void emptyChatCloud() throws Exception {
		Field f = RongCloud.class.getDeclaredField("sConversations");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	/** Logs in and waits until the chat stand-in has connected the specialist. */
	static MainActivity loginAndConnect() {
		MainActivity main = login();
		waitFor("chat connected", () -> RongIM.getInstance().getRongIMClient()
				.getCurrentConnectionStatus() == ConnectionStatus.CONNECTED);
		return main;
	}

	static Fragment tab(MainActivity main, int i) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("tab" + i);
	}

	static PullToRefreshListView chatList(MainActivity main) {
		return (PullToRefreshListView) tab(main, 0).getView().findViewById(R.id.listview);
	}

	/** A finger drags the chat list down from near its top and lets go. */
	static void pullDown(MainActivity main) {
		View v = chatList(main);
		long t = SystemClock.uptimeMillis();
		int[] ys = { 20, 60, 120, 200, 200 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, action, v.getWidth() / 2f, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The chat list's rows on screen (after the header): "name|last message|unread badge or -". */
	static List<String> rows(MainActivity main) {
		ListView list = chatList(main).getRefreshableView();
		List<String> rows = new ArrayList<String>();
		for (int i = 1; list.isShown() && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView badge = (TextView) row.findViewById(R.id.number);
			rows.add(text(row, R.id.name) + "|" + text(row, R.id.content) + "|"
					+ (badge.isShown() ? badge.getText() : "-"));
		}
		return rows;
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}

	/** Waits until v shows the image the server serves at url (compared by its colour off the diagonal). */
	void waitAvatar(ImageView v, String url) throws Exception {
		InputStream in = new URL(server.baseUrl() + url).openStream();
		int want = colour(BitmapFactory.decodeStream(in));
		in.close();
		waitFor("avatar " + url, () -> v.getDrawable() instanceof BitmapDrawable
				&& near(colour(((BitmapDrawable) v.getDrawable()).getBitmap()), want));
	}

	private static boolean near(int a, int b) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 12) {
				return false;
			}
		}
		return true;
	}

	/** The colour at three quarters across, a quarter down, where the round crop leaves it. */
	private static int colour(Bitmap b) {
		return b.getPixel(b.getWidth() * 3 / 4, b.getHeight() / 4);
	}

	static void waitRows(MainActivity main, String... expected) {
		try {
			waitFor("chat list rows", () -> rows(main).equals(Arrays.asList(expected)));
		} catch (AssertionError e) {
			assertEquals(Arrays.asList(expected), rows(main));
		}
	}
}
