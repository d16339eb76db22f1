/*
 * Tests the More tab and the profile screens against the test server. It covers the tab's profile
 * text, unread count and the screen each entry opens, and edits to specialty, introduction and
 * bank card that survive a restart and a new login. Avatar changes go from camera or gallery
 * through crop and upload, including from MyInfoActivity started by a web page's bridge call. Some
 * uploads fail while Api.HOST_HTML5 points at a port nothing answers, until server.pointApiAtThis
 * restores it. Picture results are faked with receiveResult on the intent forResult took, and
 * cropped stands in for the crop screen's reply.
 */
package com.galriza.specdoctor.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.network.Api;
import com.galriza.specdoctor.ui.activity.*;
import com.galriza.specdoctor.ui.activity.consultation.ConsultationListActivity;
import com.galriza.specdoctor.ui.activity.photo.PhotoChooseActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileTest extends MoreTabCase {

	@Test
	public void moreTabShowsProfileUnreadCountAndOpensEachEntry() throws Exception {
		MainActivity main = login();
		View more = moreTab(main);
		ImageView avatar = (ImageView) more.findViewById(R.id.my_pic);
		// The server's 48 px avatar replaces the 64 px default picture.
		waitFor("avatar and unread count", () -> avatar.getDrawable().getIntrinsicWidth() == 48
				&& more.findViewById(R.id.tv_count).getVisibility() == View.VISIBLE);
		assertTrue(texts(more).contains("高明\n主任医师\n市第一人民医院  心内科\n我的会诊\n慢病会员\n我的消息\n3\n"));
		// Each row holds an entry id and the screen it opens; a four-element row adds the page
		// title and the server path of a web page.
		Object[][] entries = { { R.id.my_info, SpecDoctorInfoDetailActivity.class }, { R.id.my_huizhen, ConsultationListActivity.class },
				{ R.id.my_members, ListOfMembersActivity.class }, { R.id.my_salary, MySalaryActivity.class },
				{ R.id.my_setting, SettingsActivity.class }, { R.id.my_message, SpecDoctorWebActivity.class, "我的消息", "/notification/view" },
				{ R.id.my_money_detail, SpecDoctorWebActivity.class, "账户记录", "/specialist/withdrawal_list" },
				{ R.id.my_chengjiu, SpecDoctorWebActivity.class, "我的成就", "/index.php/specialist/ladder" } };
		for (Object[] e : entries) {
			Activity a = open(main, (Integer) e[0], (Class<Activity>) e[1]);
			if (e.length == 4) {
				// The title followed by a newline at the start of the text shows the title is the
				// first text on the page.
				assertTrue(screen(a).startsWith(e[2] + "\n"));
				assertEquals(server.baseUrl() + e[3], shadowOf(page(a)).getLastLoadedUrl());
			} else if (a instanceof MySalaryActivity) {
				assertTrue(screen(a).contains("我的费用\n暂无费用记录"));
				assertNull("no back arrow that does nothing", a.findViewById(R.id.btn_back));
			}
		}
	}

	@Test
	public void profileEditsReachServerProfileAndRestart() throws Exception {
		SpecDoctorInfoDetailActivity profile = openProfile(login());
		// Before any card is bound, the card line is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.tx_card).getVisibility());
		click(profile, R.id.my_out);
		EditTitleActivity title = next(profile, EditTitleActivity.class);
		// An empty specialty is refused by a toast and the screen stays open.
		type(title, R.id.et_edit_title, "");
		click(title, R.id.btn_save_title);
		assertEquals("请输入擅长", toast());
		type(title, R.id.et_edit_title, "心律失常");
		click(title, R.id.btn_save_title);
		// The save goes through the server, so the screen closes only after the reply arrives.
		waitFor("saved", title::isFinishing);
		assertEquals("修改成功", toast());

		click(profile, R.id.my_introduce);
		EditDetailActivity detail = next(profile, EditDetailActivity.class);
		type(detail, R.id.et_edit_title, "心内科医生");
		click(detail, R.id.btn_save_title);
		waitFor("saved", detail::isFinishing);

		click(profile, R.id.my_card);
		BindCardActivity card = next(profile, BindCardActivity.class);
		Spinner banks = (Spinner) card.findViewById(R.id.sp_bank);
		// The bank list loads from the server; when the count reaches 5 the last bank, index 4,
		// can be selected.
		waitFor("banks", () -> banks.getCount() == 5);
		banks.setSelection(4);
		// Each row is holder, card number and the expected toast: the holder is checked before the
		// number, and only both filled binds the card.
		String[][] tries = { { "", "", "请输入持卡人姓名" }, { "高明", "", "请输入银行卡号" }, { "高明", "6222020200112233", "绑定成功" } };
		for (String[] t : tries) {
			type(card, R.id.et_card_holder, t[0]);
			type(card, R.id.et_card_number, t[1]);
			click(card, R.id.btn_bind_card);
			waitForToast(t[2]);
		}
		assertTrue(card.isFinishing());

		// Pausing and resuming the profile makes it show the edits made on the other screens.
		comeBack(profile);
		assertEdited(profile);
		// A restart reads the user that saveUser stored; a new login reads the server's.
		SpecDoctorApplication.app.setUserInfo(null);
		assertEdited(openProfile(next(launch(LoginActivity.class), MainActivity.class)));
		assertEdited(openProfile(logInAgain(profile)));
	}

	private static void assertEdited(Activity profile) {
		// The bound card number is shown in groups of four digits.
		assertTrue(screen(profile).contains("6222 0202 0011 2233\n擅长\n心律失常\n个人简介\n心内科医生\n"));
	}

	@Test
	public void avatarFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
		SpecDoctorInfoDetailActivity profile = openProfile(login());
		click(profile, R.id.my_pic);
		popup(R.id.item_popupwindows_Photo);
		Intent gallery = forResult(profile);
		// The gallery entry starts a GET_CONTENT picker for a result.
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked content URI becomes the data of the crop request that follows.
		assertEquals(picked, forResult(profile).getData());

		click(profile, R.id.my_pic);
		popup(R.id.item_popupwindows_camera);
		Intent camera = forResult(profile);
		// The camera returns no data, so crop must read the file named by the camera's
		// EXTRA_OUTPUT.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = forResult(profile);
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, cropped());
		waitForToast("修改成功");
		// The avatar recorded after upload is a local file URI, and its path names the file that
		// was uploaded.
		assertServedAvatar(profile, new File(Uri.parse(SpecDoctorApplication.app.getUserInfo().avatar).getPath()));
	}

	@Test
	public void myInfoFromPageTakesPhotoAndAsksToSaveItOnBack() throws Exception {
		login();
		SpecDoctorWebActivity web = launch(SpecDoctorWebActivity.class,
				new Intent().putExtra("url", server.baseUrl() + "/index.php/specialist/index/user_id/1001"));
		// The WebView runs no script, so the test makes the bridge call the page would make; the
		// app then starts the MY_INFO action for a result.
		bridge(web).startActivity("com.galriza.specdoctor.action.MY_INFO", false, "e30=");
		// resolve maps the implicit action to the activity the system would pick, so it can be
		// launched with the same intent.
		Intent action = resolve(forResult(web));
		MyInfoActivity info = launch(MyInfoActivity.class, action);
		assertTrue(screen(info).contains("高明\n职称\n主任医师\n单位\n市第一人民医院\n手机号\n13800000001\n"));

		// A camera photo, cropped; back asks, and cancel leaves without saving.
		click(info, R.id.my_pic);
		popup(R.id.item_popupwindows_camera);
		shadowOf(info).receiveResult(forResult(info), Activity.RESULT_OK, null);
		shadowOf(info).receiveResult(forResult(info), Activity.RESULT_OK, cropped());
		info.onBackPressed();
		// Cancel on the save prompt leaves without uploading, and answer returns the prompt's
		// message.
		assertTrue(answer(AlertDialog.BUTTON_NEGATIVE).contains("是否保存头像？"));
		assertTrue(info.isFinishing());

		// A picture from PhotoChooseActivity; back asks, and save uploads it.
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/ward.png");
		// The chooser lists pictures found in storage, so a 40 × 40 PNG is written under DCIM
		// first.
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		info = launch(MyInfoActivity.class, action);
		click(info, R.id.my_pic);
		popup(R.id.item_popupwindows_Photo);
		PhotoChooseActivity chooser = next(info, PhotoChooseActivity.class);
		GridView grid = (GridView) chooser.findViewById(R.id.gv_photo_choose);
		int i = 0;
		// Searches the grid for the position that holds this file.
		while (!photo.equals(grid.getItemAtPosition(i))) {
			i++;
		}
		grid.performItemClick(null, i, i);
		// Picking a picture closes the chooser and hands the picture back to the info screen.
		assertTrue(chooser.isFinishing());
		comeBack(info);
		info.onBackPressed();
		// Save uploads the chosen picture; a second back press then closes the screen without
		// asking.
		answer(AlertDialog.BUTTON_POSITIVE);
		waitForToast("修改成功");
		info.onBackPressed();
		assertTrue(info.isFinishing());
		assertServedAvatar(info, photo);
	}

	@Test
	public void avatarUploadWithoutNetworkFails() throws Exception {
		MainActivity main = login();
		SpecDoctorInfoDetailActivity profile = openProfile(main);
		// The avatar before the attempt, which a failed upload must leave unchanged.
		String avatar = SpecDoctorApplication.app.getUserInfo().avatar;
		click(profile, R.id.my_pic);
		popup(R.id.item_popupwindows_camera);
		shadowOf(profile).receiveResult(forResult(profile), Activity.RESULT_OK, null);
		// The network is down: nothing answers on port 1.
		Api.HOST_HTML5 = "http://127.0.0.1:1";
		shadowOf(profile).receiveResult(forResult(profile), Activity.RESULT_OK, cropped());
		waitForToast("修改失败");
		// The loading dialog must close on failure as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(avatar, SpecDoctorApplication.app.getUserInfo().avatar);

		// The More tab's own avatar fails the same way.
		ShadowToast.reset();
		// The More tab is still on main from openProfile, so its own avatar view can be clicked.
		click(main, R.id.my_pic);
		popup(R.id.item_popupwindows_camera);
		shadowOf(main).receiveResult(forResult(main), Activity.RESULT_OK, null);
		shadowOf(main).receiveResult(forResult(main), Activity.RESULT_OK, cropped());
		waitForToast("修改失败");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void myInfoAsksOnlyForAPictureAndShowsOneOfItsOwnSizeTwice() throws Exception {
		login();
		MyInfoActivity info = launch(MyInfoActivity.class);
		click(info, R.id.my_pic);
		popup(R.id.item_popupwindows_camera);
		shadowOf(info).receiveResult(forResult(info), Activity.RESULT_OK, null);
		// A cancelled crop leaves no picture, so back closes the screen without a save prompt.
		shadowOf(info).receiveResult(forResult(info), Activity.RESULT_CANCELED, null);
		info.onBackPressed();
		assertTrue("no picture, nothing to save", info.isFinishing());

		// A picture of the avatar's size, chosen twice; its save fails without network, then succeeds.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/square.png");
		picture.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		// The picture is filled with one colour so its centre pixel can tell it from whatever was
		// shown before.
		bmp.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(picture);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		info = launch(MyInfoActivity.class);
		ImageView pic = (ImageView) info.findViewById(R.id.my_pic);
		for (int n = 0; n < 2; n++) {
			// Each round waits for a new drawable, so choosing the same file a second time must
			// still redraw it.
			Object before = pic.getDrawable();
			choose(info, picture);
			waitFor("picture shown", () -> pic.getDrawable() != before && pic.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) pic.getDrawable()).getBitmap().getPixel(32, 32) == 0xFF3366CC);
		}
		// The first save fails against the dead port; once the host is restored the picture is
		// still pending and a second save succeeds.
		Api.HOST_HTML5 = "http://127.0.0.1:1";
		info.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitForToast("修改失败");
		server.pointApiAtThis();
		info.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		waitForToast("修改成功");
	}

	private static void choose(MyInfoActivity info, File picture) throws InterruptedException {
		click(info, R.id.my_pic);
		popup(R.id.item_popupwindows_Photo);
		GridView grid = (GridView) next(info, PhotoChooseActivity.class).findViewById(R.id.gv_photo_choose);
		int i = 0;
		while (!picture.equals(grid.getItemAtPosition(i))) {
			i++;
		}
		grid.performItemClick(null, i, i);
		// Pause and resume stand in for returning from the chooser.
		comeBack(info);
	}

	private static SpecDoctorInfoDetailActivity openProfile(MainActivity main) {
		SpecDoctorInfoDetailActivity profile = open(main, R.id.my_info, SpecDoctorInfoDetailActivity.class);
		// Every profile opened through this helper must show the name, title, hospital and
		// department header.
		assertTrue(screen(profile).contains("高明\n主任医师\n市第一人民医院  心内科\n"));
		return profile;
	}

	/** What the crop screen returns: the picture in extra "data". */
	private static Intent cropped() {
		// A 100 × 100 bitmap in one colour, sent in the "data" extra as the crop screen's result.
		Bitmap bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF3366CC);
		return new Intent().putExtra("data", bmp);
	}
}
