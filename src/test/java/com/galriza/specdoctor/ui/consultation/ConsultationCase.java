package com.galriza.specdoctor.ui.consultation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galriza.module.recoed.RecordVoiceActivity;
import com.galriza.specdoctor.AppCase;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.consultation.ConsultationListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** Steps the consultation screens share: the room tab, recording a clip, the list and its pulls. */
public abstract class ConsultationCase extends AppCase {

	/** Logs in, then opens the main screen (kept in a controller, so it can be left) on the room tab. */
	protected ActivityController<MainActivity> mainWithRoom() {
		login();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		click(c.get(), R.id.main_tab_room);
		loaded(room(c.get()));
		return c;
	}

	protected static View room(MainActivity main) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("tab1").getView();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits until a consultation screen has shown its patient. */
	protected static void loaded(final View root) {
		waitFor("consultation shown", () -> text(root, R.id.tv_name_patient).length() > 0);
	}

	protected static void shows(View root, String... expected) {
		String all = texts(root);
		for (String s : expected) {
			assertTrue(s + " in\n" + all, all.contains(s));
		}
	}

	protected static int visibleChildren(View container) {
		android.view.ViewGroup g = (android.view.ViewGroup) container;
		int n = 0;
		for (int i = 0; i < g.getChildCount(); i++) {
			n += g.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return n;
	}

	/** Taps clip i of container on a slow network (3 s to load): the tap returns at once; returns the player, playing. */
	protected static ShadowMediaPlayer playSlowClip(View container, int i) {
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(8000, 3000));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		long t = SystemClock.uptimeMillis();
		((ViewGroup) container).getChildAt(i).findViewById(R.id.iv_blue).performClick();
		assertEquals("ms the tap held the screen", 0, SystemClock.uptimeMillis() - t);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		return player[0];
	}

	/** Records a clip of the given seconds on a real recorder screen and returns it to host. */
	protected static RecordVoiceActivity record(Activity host, View screen, int seconds) throws Exception {
		final View clips = screen.findViewById(R.id.ll_voice_container_spec);
		final int before = visibleChildren(clips);
		screen.findViewById(R.id.iv_record_spec).performClick();
		RecordVoiceActivity rec = next(host, RecordVoiceActivity.class);
		click(rec, R.id.btn_record_voice);
		File[] files = new File(Environment.getExternalStorageDirectory(), "GalriZa/record").listFiles();
		Arrays.sort(files);
		FileOutputStream mic = new FileOutputStream(files[files.length - 1]); // what the microphone gives
		mic.write(new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2, 3, 4 });
		mic.close();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		click(rec, R.id.btn_record_voice);
		shadowOf(host).receiveResult(rec.getIntent(), shadowOf(rec).getResultCode(), shadowOf(rec).getResultIntent());
		waitFor("clip uploaded", () -> visibleChildren(clips) == before + 1);
		return rec;
	}

	/** Taps the room's department, confirms and picks the item-th department; returns the choices. */
	protected static CharSequence[] changeDepartment(View room, int item) {
		room.findViewById(R.id.tv_keshi).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog departments = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		departments.clickOnItem(item);
		return departments.getItems();
	}

	protected static ConsultationListActivity openList(Activity main) {
		click(main, R.id.main_tab_more);
		click(main, R.id.my_huizhen);
		ConsultationListActivity list = next(main, ConsultationListActivity.class);
		rows(list, 12);
		return list;
	}

	protected static ListView listView(Activity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
	}

	/** Waits until the list holds count rows. */
	protected static void rows(final Activity list, final int count) {
		waitFor(count + " rows", () -> listView(list).getAdapter().getCount() - 1 == count);
	}

	/** Scrolls the list to row i (0-based, the header row not counted) and returns its view. */
	protected static View row(Activity list, int i) {
		ListView lv = listView(list);
		lv.setSelection(i + 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	protected static void clickRow(Activity list, int i) {
		listView(list).performItemClick(row(list, i), i + 1, i + 1);
	}

	protected static int statusIcon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId();
	}

	/** Scrolls to the list's start (down) or end (up) and pulls there with a finger drag. */
	protected static void pull(Activity list, boolean down) {
		ListView lv = listView(list);
		lv.setSelection(down ? 0 : lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View v = list.findViewById(R.id.list);
		float y0 = v.getHeight() / 2f, y1 = y0 + (down ? 1 : -1) * v.getHeight() / 3f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 100, y1, 0));
	}
}
