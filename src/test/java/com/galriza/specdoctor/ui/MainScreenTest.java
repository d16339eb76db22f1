/*
 * Checks the main screen after a login on a Wi-Fi network: the update offer at start-up, switching
 * between the three tabs, and the chat tab's badge as messages arrive through RongCloud.deliver.
 * assertShown idles the main looper so the fragment changes a tab click queued have run, then
 * requires that only the tab at the given index has a shown view.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.MainActivity;

import io.rong.imlib.RongCloud;
import io.rong.message.TextMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MainScreenTest extends ChatCase {

	@Test
	public void tabsSwitchAndChatBadgeCountsIncomingMessages() {
		ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Wi-Fi must be active before login so that the start-up update check sees it while making
		// its offer.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		MainActivity main = loginAndConnect();
		// The passive update check at start offers the server's newer version, on Wi-Fi too, and
		// downloads nothing before the user says so.
		waitFor("update offered", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// No service started before the user answers means no download began on its own.
		assertNull(shadowOf(main).getNextStartedService());
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本：1.1", shadowOf(update).getTitle().toString());
		// Declining the offer closes the dialog so the tab checks below see the screens
		// themselves.
		update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		assertShown(main, 0);
		click(main, R.id.main_tab_room);
		assertShown(main, 1);
		click(main, R.id.main_tab_more);
		assertShown(main, 2);
		click(main, R.id.main_tab_chat);
		assertShown(main, 0);

		View badge = main.findViewById(R.id.main_tab_badge);
		// The badge stays hidden until the first unread message arrives.
		assertFalse(badge.isShown());
		RongCloud.deliver("22", "1001", TextMessage.obtain("您好，有个病人想请您看看"));
		waitRows(main, "李秀梅|您好，有个病人想请您看看|1");
		RongCloud.deliver("23", "1001", TextMessage.obtain("在吗"));
		waitRows(main, "赵立|在吗|1", "李秀梅|您好，有个病人想请您看看|1");
		assertTrue(badge.isShown());
		// Two messages from two senders give a badge count of 2.
		assertEquals("2", ((android.widget.TextView) badge).getText().toString());
	}

	private static void assertShown(MainActivity main, int index) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 3; i++) {
			View v = tab(main, i).getView();
			// A tab that was never opened has no view yet, so a null view counts as not shown.
			assertEquals("tab " + i, i == index, v != null && v.isShown());
		}
	}
}
