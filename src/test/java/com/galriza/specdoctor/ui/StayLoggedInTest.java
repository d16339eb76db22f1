/*
 * Checks what a restart does with a stored login. Within the time-out, LoginActivity hands
 * straight off to MainActivity and chat reconnects as user "1001". The profile then shows the
 * speciality edited before the restart. Once fifteen days and a minute have passed, the login
 * screen stays open with the phone number filled in and starts nothing. The @Config lets idling
 * the main looper advance LoginActivity's clock.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.galriza.specdoctor.AppCase;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.activity.EditTitleActivity;
import com.galriza.specdoctor.ui.activity.LoginActivity;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.SpecDoctorInfoDetailActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

// LoginActivity's clock is Robolectric's, so that days can pass.
@Config(instrumentedPackages = "com.galriza.specdoctor.ui.activity.LoginActivity")
public class StayLoggedInTest extends AppCase {

	/** The edited speciality is what a restart shows: the profile comes back from storage, not the server. */
	@Test
	public void restartGoesStraightToMainWithChatAndLastSavedProfile() throws Exception {
		MainActivity main = login();
		click(main, R.id.main_tab_more);
		click(main, R.id.my_info);
		Activity info = next(main, SpecDoctorInfoDetailActivity.class);
		// my_out opens the title editor that changes the speciality shown in tx_good.
		click(info, R.id.my_out);
		final Activity edit = next(info, EditTitleActivity.class);
		type(edit, R.id.et_edit_title, "心律失常的射频消融");
		click(edit, R.id.btn_save_title);
		// The editor finishes only after saving, so the new speciality is stored before restart()
		// runs.
		waitFor("saved", new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});

		restart();
		// next expects LoginActivity itself to start MainActivity, with no login typed.
		main = next(launch(LoginActivity.class), MainActivity.class);
		// The chat connection comes up asynchronously, so its status is polled until it reports
		// CONNECTED.
		waitFor("chat reconnected", new Callable<Boolean>() {
			public Boolean call() {
				return RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus() == ConnectionStatus.CONNECTED;
			}
		});
		assertEquals("1001", RongIM.getInstance().getRongIMClient().getCurrentUserId());
		click(main, R.id.main_tab_more);
		assertEquals("高明", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
		click(main, R.id.my_info);
		info = next(main, SpecDoctorInfoDetailActivity.class);
		assertEquals("心律失常的射频消融", ((TextView) info.findViewById(R.id.tx_good)).getText().toString());
	}

	@Test
	public void loginOlderThanTimeOutStartsAtLoginScreen() throws Exception {
		login();
		// Idles one minute beyond fifteen days on the main looper, taking the stored login past
		// its time-out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(15).plusMinutes(1));
		restart();
		LoginActivity login = launch(LoginActivity.class);
		assertFalse(login.isFinishing());
		assertEquals(PHONE, ((TextView) login.findViewById(R.id.et_input_num)).getText().toString());
		// settle gives LoginActivity time to start another screen if it were going to, and none
		// may be started.
		settle(300);
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
