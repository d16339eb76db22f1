/*
 * Shows the signed-in doctor's profile from the application's shared UserInfo and lets the doctor
 * replace the avatar. Tapping the avatar opens PopupWindows: the camera path saves to a
 * timestamped file and returns request 1, the gallery path returns request 2, and both go to the
 * system crop screen, which returns a 100x100 bitmap as request 3. sentPicToNext writes that
 * bitmap to a JPEG, shows an upload dialog and sends it with upDateUserInfo; mRespondHandler then
 * stores the local file URI as the user's avatar. State is handed between steps through fields:
 * path from photo() to onActivityResult, and avatar and uploadDialog from sentPicToNext to the
 * handler. The other rows open edit screens, and onResume re-reads the card, specialty and
 * introduction so edits appear on return.
 */
package com.galriza.specdoctor.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.data.UserInfo;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.utils.Utils;
import com.imageview.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.L;
import com.wjq.lib.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecDoctorInfoDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView tv_name;
	private TextView tv_level;
	private TextView tv_keshi;
	private TextView tv_card_number;
	private TextView tv_good;
	private TextView tv_introduce;
	private CircleImageView iv_header;
	/**
	 * The default male photo is used for an empty URI, a failed load and while loading.
	 */
	private DisplayImageOptions options;
	/**
	 * Set by photo() before the camera starts and read when request 1 returns.
	 */
	private String path;
	/**
	 * Local path of the last saved crop; set before the upload so the handler can build its file
	 * URI.
	 */
	private String avatar;
	/**
	 * Created in sentPicToNext just before the request; each callback here dismisses it.
	 */
	private Dialog uploadDialog;
	
	/**异步上传用户数据的回调接口**/
	JsonHttpResponseHandler mRespondHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			L.d(response.toString());
			uploadDialog.dismiss();
			try {
				if (response.getString("status").equals("ok")) {
					//通过保存到本地的方式刷新个人头像
					SpecDoctorApplication.app.getUserInfo().avatar="file://"+avatar;
					UserInfo.saveUser();

					ImageLoader.getInstance().displayImage("file://"+avatar, iv_header,options);
					Toast.makeText(SpecDoctorInfoDetailActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SpecDoctorInfoDetailActivity.this, "修改失败",Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Both failure overloads show the same toast and dismiss the dialog; this one also logs
		// the JSON error body.
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			Toast.makeText(SpecDoctorInfoDetailActivity.this, "修改失败",
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			uploadDialog.dismiss();
			Log.d("ttttttttttttttt", errorResponse + ""); 

		}

		@Override
		public void onFailure(Throwable error, String content) {
			Toast.makeText(SpecDoctorInfoDetailActivity.this, "修改失败", Toast.LENGTH_SHORT)
					.show();
			uploadDialog.dismiss();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_info_detail);
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.doctor_default_man_photo)
				.showImageOnFail(R.drawable.doctor_default_man_photo)  
				.showStubImage(R.drawable.doctor_default_man_photo)  
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();
		initView();
		initData();

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Repeats the last three checks of initData so values changed in BindCardActivity or
		// EditDetailActivity show after returning. An empty value or the literal text "null"
		// leaves the view untouched.
		if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().bank_card_no)&&!SpecDoctorApplication.app.getUserInfo().bank_card_no.equals("null")) {
			tv_card_number.setText(Utils.formatBankCardString(SpecDoctorApplication.app.getUserInfo().bank_card_no, " "));
			tv_card_number.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().be_good_at)&&!SpecDoctorApplication.app.getUserInfo().be_good_at.equals("null")) {
			tv_good.setText(SpecDoctorApplication.app.getUserInfo().be_good_at);
			tv_good.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().introduce)&&!SpecDoctorApplication.app.getUserInfo().introduce.equals("null")) {
			tv_introduce.setText(SpecDoctorApplication.app.getUserInfo().introduce);
			tv_introduce.setVisibility(View.VISIBLE);
		}

	}

	private void initData() {

		// Any non-empty avatar other than the text "null" is loaded by URI; otherwise gender 1
		// gets the male default and every other value the female one.
		if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().avatar)&&!SpecDoctorApplication.app.getUserInfo().avatar.equals("null")) {
			ImageLoader.getInstance().displayImage(SpecDoctorApplication.app.getUserInfo().avatar, iv_header,options);
		} else  {
			if (SpecDoctorApplication.app.getUserInfo().gender==1) {
				iv_header.setImageResource(R.drawable.doctor_default_man_photo);
			}else{
				iv_header.setImageResource(R.drawable.doctor_default_women_photo);
			}
			
		}
		
		
		if (SpecDoctorApplication.app.getUserInfo() != null) {

			tv_name.setText(SpecDoctorApplication.app.getUserInfo().realname);
			if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().title)
					&&!SpecDoctorApplication.app.getUserInfo().title.equals("null")) {
				tv_level.setText(SpecDoctorApplication.app.getUserInfo().title);
			}
			if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().unit_name)
					&&!SpecDoctorApplication.app.getUserInfo().unit_name.equals("null")) {
				tv_keshi.setText(SpecDoctorApplication.app.getUserInfo().unit_name);
			}
			// The department is appended to whatever tv_keshi holds, unit name or layout text,
			// with two spaces, e.g. "City Hospital" and "Cardiology" give "City Hospital
			// Cardiology".
			if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().department_name)
					&&!SpecDoctorApplication.app.getUserInfo().department_name.equals("null")) {
				
				tv_keshi.setText(tv_keshi.getText().toString()+"  "+SpecDoctorApplication.app.getUserInfo().department_name);
			}
		}

		if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().bank_card_no)&&!SpecDoctorApplication.app.getUserInfo().bank_card_no.equals("null")) {
			tv_card_number.setText(Utils.formatBankCardString(SpecDoctorApplication.app.getUserInfo().bank_card_no, " "));
			tv_card_number.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().be_good_at)&&!SpecDoctorApplication.app.getUserInfo().be_good_at.equals("null")) {
			tv_good.setText(SpecDoctorApplication.app.getUserInfo().be_good_at);
			tv_good.setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(SpecDoctorApplication.app.getUserInfo().introduce)&&!SpecDoctorApplication.app.getUserInfo().introduce.equals("null")) {
			tv_introduce.setText(SpecDoctorApplication.app.getUserInfo().introduce);
			tv_introduce.setVisibility(View.VISIBLE);
		}

	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("我的信息");
		ImageView iv_back = (ImageView) findViewById(R.id.btn_back);
		iv_header = (CircleImageView) findViewById(R.id.my_pic);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_level = (TextView) findViewById(R.id.tv_level);
		tv_keshi = (TextView) findViewById(R.id.tv_keshi);

		// Rows open BindCardActivity, EditTitleActivity and EditDetailActivity respectively; see
		// onClick.
		View card = findViewById(R.id.my_card);
		View out = findViewById(R.id.my_out);
		View introduce = findViewById(R.id.my_introduce);

		tv_card_number = (TextView) findViewById(R.id.tx_card);
		tv_good = (TextView) findViewById(R.id.tx_good);
		tv_introduce = (TextView) findViewById(R.id.tx_introduce);

		iv_header.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		card.setOnClickListener(this);
		out.setOnClickListener(this);
		introduce.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_pic:
			// The constructor shows the popup itself, so no further call is needed.
			new PopupWindows(this, iv_header, iv_header);
			break;
		case R.id.my_card:
			Intent intent = new Intent(this, BindCardActivity.class);
			startActivity(intent);

			break;
		case R.id.my_out:
			Intent intent1 = new Intent(this, EditTitleActivity.class);
			startActivity(intent1);
			break;
		case R.id.my_introduce:
			Intent intent2 = new Intent(this, EditDetailActivity.class);
			startActivity(intent2);
			break;
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}

	}

	public class PopupWindows extends PopupWindow {

		public PopupWindows(Context mContext, View parent, ImageView iv) {

			View view = View.inflate(mContext,
					R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

			// Full-screen, focusable and outside-touchable, so a tap outside the sheet or the back
			// key closes it.
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			// The anchor supplies the window to attach to; Gravity.BOTTOM with zero offsets places
			// the sheet at the bottom of the screen.
			showAtLocation(iv, Gravity.BOTTOM, 0, 0);
			update();

			Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
			bt1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					photo();
					dismiss();
				}
			});
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			bt2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent local = new Intent();
					local.setType("image/*");
					local.setAction("android.intent.action.GET_CONTENT");
					// Request code 2; the picked image's Uri comes back in data.getData().
					startActivityForResult(local, 2);
					dismiss();
				}
			});
			Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			bt3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		}


	}
	/**
	 * Requests 1 (camera) and 2 (gallery) both go to the crop screen, whose result comes back as
	 * request 3.
	 */
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so no crop or upload starts.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// The camera wrote to the EXTRA_OUTPUT file, so the intent data is not read; the
				// Uri is rebuilt from path.
				Uri imgUri = Uri.parse("file://" + path);
				if (imgUri != null) {
					startPhotoZoom(imgUri);
				}
				break;
			case 2:
				Uri uri = data.getData();
				if (uri != null) {
					startPhotoZoom(uri);
				}
				break;
			case 3:
				sentPicToNext(data);
				break;
			}
		}
	}

	public void photo() {

		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// mkdir creates only the last level, under external storage's root.
		String saveDic = Environment.getExternalStorageDirectory() + "/photo/";
		File file = new File(saveDic);
		if (!file.exists()) {
			file.mkdir();
		}
		// Named by the current time in milliseconds; an existing file of that name is deleted
		// first.
		File file1 = new File(saveDic, String.valueOf(System.currentTimeMillis()) + ".jpg");
		if (file1.exists()) {
			file1.delete();
		}

		try {
			// The empty file is created before launch so the Uri handed to the camera refers to an
			// existing file.
			file1.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "保存图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
			return;
		}

		// path must be set before launching, since onActivityResult reads it when request 1
		// returns.
		path = file1.getPath();
		Uri imageUri = Uri.fromFile(file1);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, 1);
	}

	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例,这里设置正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
		System.out.println("22================");

		startActivityForResult(intent, 3);
	}

	@SuppressLint("SimpleDateFormat")
	private void sentPicToNext(Intent picdata) {
		Bundle bundle = picdata.getExtras();
		if (bundle != null) {
			// A missing bundle or bitmap ends here with nothing saved and no upload.
			Bitmap photo = bundle.getParcelable("data"); // 解析返回的图片成bitmap

			if (photo != null) {
				// Second-resolution name, 14 digits from yyyyMMddHHmmss, so two crops in the same
				// second share a file.
				String name = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(new Date());

				String fileNmae = Environment.getExternalStorageDirectory()
						.toString() + File.separator + "dong/image/"
						+ name + ".jpg";

				File myCaptureFile = new File(fileNmae);
				BufferedOutputStream bos = null;

				try {
					// Writes only when external storage is mounted; otherwise a centred toast and
					// return, with no upload.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						if (!myCaptureFile.getParentFile().exists()) {
							myCaptureFile.getParentFile().mkdirs();
						}
						bos = new BufferedOutputStream(new FileOutputStream(
								myCaptureFile));
					
						// JPEG at quality 80; flushed and closed before the path is uploaded, so
						// the file is complete when read.
						photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						bos.flush();
						bos.close();
						avatar = fileNmae;
						uploadDialog=ToastUtils.showToastDialogNoClose(this,
								"正在上传头像...请稍后", Toast.LENGTH_LONG, true);
						// The auth token is read from private preferences, empty if absent; the
						// two empty strings leave the other profile fields out of this update.
						String auth=getSharedPreferences(
								Contans.PERFERENCE_NAME, Context.MODE_PRIVATE).getString(
								"auth", "");
						HttpRequestApi.upDateUserInfo(auth,fileNmae, "", "", mRespondHandler);
						// Shows the new image at once, before the server replies; the success
						// handler displays it again.
						ImageLoader.getInstance().displayImage("file://" + fileNmae, iv_header,options);
					} else {
						Toast toast = Toast.makeText(this, "保存失败，SD卡无效",
								Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					}
				} catch (FileNotFoundException e) {

					e.printStackTrace();
					Toast.makeText(this, "保存图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
				} catch (IOException e) {

					e.printStackTrace();
					Toast.makeText(this, "保存图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
					// Only flush or close throws here; a failed flush leaves the file open until closed.
					try {
						bos.close();
					} catch (IOException e1) {
					}
				}
			}
		}
	}
	
}
