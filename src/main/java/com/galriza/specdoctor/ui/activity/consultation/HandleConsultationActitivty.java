/*
 * Shows a specialist the consultation waiting for them and collects their answer. onCreate builds
 * the views and requests the consultation room; the response handler either shows the empty view
 * or passes the data to handleData, which fills the patient, doctor and specialist sections and
 * opens a preferences file named by the consultation id. That file holds a draft: initCache
 * restores the editors and recorded clips after loading, and onPause writes them back. A new
 * recording returns through onActivityResult, is uploaded, and lands in the voiceUrl and
 * voiceLength maps, which the finish button sends with the typed diagnosis. Changing the
 * department runs through two dialogs and its own request handler.
 */
package com.galriza.specdoctor.ui.activity.consultation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.module.recoed.RecordVoiceActivity;
import com.galriza.module.utils.ScreenUtil;
import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.network.Api;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.ui.activity.ImageShowActivity;
import com.galriza.specdoctor.ui.activity.SpecDoctorWebActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ToastUtils;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every clickable view registered in initView is routed through the single onClick below, which
 * switches on the view id.
 */
public class HandleConsultationActitivty extends BaseActivity implements
		View.OnClickListener {

	private TextView tv_reason;
	private TextView tv_gender_old;
	private TextView tv_name_patient;
	private ImageView iv_header_patient;
	private ImageView iv_header_doctor;
	private TextView tv_keshi;
	private ImageView iv_tang;
	private ImageView iv_header_spec;

	private TextView tv_name_doctor;
	private TextView tv_zhicheng;
	private TextView tv_fenxi;
	private TextView tv_yaodian;
	private DisplayImageOptions options;
	private LinearLayout ll_container;
	private LinearLayout ll_container_voice;
	private LinearLayout ll_container_voice_spec;
	private EditText et_yaodian_spec;
	private EditText et_reply_spec;

	/**
	 * Parallel lists for the referring doctor's clips: index i of audioList is a clip address and
	 * index i of audioTimeList is its length, so both are cleared and refilled together in
	 * handleData.
	 */
	private List<String> audioList = new ArrayList<String>();
	private List<String> audioTimeList = new ArrayList<String>();
	private View ll_question;
	private TextView tv_question;
	private EditText et_fenxi_spec;
	private TextView tv_name_spec;
	private TextView tv_zhicheng_spec;
	private String id;
	private View empty;
	private View ll_all;
	private View ll_reply_spec;
	/**
	 * Department titles in server order, used as the dialog items; keshiMap maps each title to its
	 * id, so two departments with the same title share the id read last.
	 */
	private List<String> list = new ArrayList<String>();
	private String doctor_id;
	private String doctor_user_id;
	private Map<String, String> keshiMap = new HashMap<String, String>();
	private String keshiName;
	private MediaPlayer mediaPlayer;
	private String reason_type;
	private String patient_id;
	private String ncd_id;
	private String i_id;
	private String spec_doctor_id;

	/**
	 * Stays null until handleData reaches the consultation id, so onPause writes no draft for a
	 * screen whose data never loaded that far.
	 */
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consultation_zoom);

		// The thumbnail drawable stands in while loading, for an empty address and on failure;
		// images are cached in memory and on disk and fade in over 100 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.pic_thumb)
				.showImageOnFail(R.drawable.pic_thumb)
				.showStubImage(R.drawable.pic_thumb).cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();

		// initView must come first: the response handlers write into the views it looks up.
		initView();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		
		if (sp != null) {
			saveCache();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A clip still playing stops with the screen.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

	private void initData() {
		HttpRequestApi.consultationRoom(
				SpecDoctorApplication.app.getAuth(), mResponseHandler);
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("会诊室");
		ImageView iv_back = (ImageView) findViewById(R.id.btn_back);
		empty = findViewById(R.id.empty);
		ll_all = findViewById(R.id.ll_all);

		iv_header_patient = (ImageView) findViewById(R.id.iv_header_patient);
		tv_name_patient = (TextView) findViewById(R.id.tv_name_patient);
		tv_gender_old = (TextView) findViewById(R.id.tv_gender_old);
		tv_reason = (TextView) findViewById(R.id.tv_reason);
		iv_tang = (ImageView) findViewById(R.id.iv_tang);
		tv_keshi = (TextView) findViewById(R.id.tv_keshi);

		iv_header_doctor = (ImageView) findViewById(R.id.iv_header_doctor);
		tv_name_doctor = (TextView) findViewById(R.id.tv_name_doctor);
		tv_zhicheng = (TextView) findViewById(R.id.tv_zhicheng);
		tv_fenxi = (TextView) findViewById(R.id.tv_fenxi);
		tv_yaodian = (TextView) findViewById(R.id.tv_yaodian);
		tv_question = (TextView) findViewById(R.id.tv_question);
		ll_question = findViewById(R.id.ll_question);
		et_fenxi_spec = (EditText) findViewById(R.id.tv_result_spec);
		et_yaodian_spec = (EditText) findViewById(R.id.tv_advise_spec);
		et_reply_spec = (EditText) findViewById(R.id.tv_reply_spec);
		ll_reply_spec = findViewById(R.id.ll_reply_spec);

		ll_container = (LinearLayout) findViewById(R.id.ll_container);
		ll_container_voice = (LinearLayout) findViewById(R.id.ll_voice_container);
		ll_container_voice_spec = (LinearLayout) findViewById(R.id.ll_voice_container_spec);

		iv_header_spec = (ImageView) findViewById(R.id.iv_header_spec);
		tv_name_spec = (TextView) findViewById(R.id.tv_name_spec);
		tv_zhicheng_spec = (TextView) findViewById(R.id.tv_zhicheng_spec);

		findViewById(R.id.btn_finish).setOnClickListener(this);
		findViewById(R.id.iv_communicate).setOnClickListener(this);
		findViewById(R.id.iv_record_spec).setOnClickListener(this);

		tv_keshi.setOnClickListener(this);
		tv_reason.setOnClickListener(this);

		iv_header_patient.setOnClickListener(this);
		iv_header_doctor.setOnClickListener(this);
		iv_header_spec.setOnClickListener(this);

		// The screen shows no back arrow.
		iv_back.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:

			// The reply editor may be empty; only the diagnosis and the advice are required before
			// sending.
			String result = et_fenxi_spec.getEditableText().toString();
			String suggestion = et_yaodian_spec.getEditableText().toString();
			String specialist_reply = et_reply_spec.getEditableText()
					.toString();
			if (TextUtils.isEmpty(result)) {
				ToastUtil.showToast(HandleConsultationActitivty.this, "诊断结果不能为空");
				return;
			}
			if (TextUtils.isEmpty(suggestion)) {
				ToastUtil.showToast(HandleConsultationActitivty.this, "病情建议不能为空");
				return;
			}

			// The two joined strings line up index by index because voiceUrl and voiceLength are
			// TreeMaps with the same keys, so both iterate in the same key order.
			HttpRequestApi.consultationSpeialistCommit(
					SpecDoctorApplication.app.getAuth(), id, result,
					suggestion, specialist_reply, getMapValues(voiceUrl),
					getMapValues(voiceLength), mCommitHandler);
			break;
		case R.id.iv_header_patient:
			Intent patientIntent = new Intent(this, SpecDoctorWebActivity.class);
			String patientUrl = Api.HOST_HTML5
					+ "/index.php/patient/SpecialistViewPatient/patient_id/"
					+ patient_id;
			patientIntent.putExtra("title", "会员详情");
			patientIntent.putExtra("url", patientUrl);
			startActivity(patientIntent);
			break;
		case R.id.tv_reason:
			Intent reasonIntent = new Intent(this, SpecDoctorWebActivity.class);
			// Type "1" opens the chronic-case page using ncd_id, type "2" the record page using
			// the consultation id held in i_id.
			if ("1".equals(reason_type)) {
				String ncdUrl = Api.HOST_HTML5
						+ "/index.php/patient/DoctorViewPatient/patient_id/"
						+ patient_id + "/ncd_id/" + ncd_id + "/redirect/1";
				reasonIntent.putExtra("url", ncdUrl);
				reasonIntent.putExtra("title", "慢病随访");
			} else if ("2".equals(reason_type)) {
				String consultUrl = Api.HOST_HTML5
						+ "/index.php/patient/DoctorViewPatient/patient_id/"
						+ patient_id + "/i_id/" + i_id + "/redirect/2";
				reasonIntent.putExtra("url", consultUrl);
				reasonIntent.putExtra("title", "慢病详情");
			}
			startActivity(reasonIntent);
			break;
		case R.id.tv_keshi:
			alertDialog();
			break;
		case R.id.iv_header_doctor:
			Intent doctorIntent = new Intent(this, SpecDoctorWebActivity.class);
			String doctorUrl = Api.HOST_HTML5
					+ "/index.php/doctor/otherViewDoctor/user_id/" + doctor_id;
			doctorIntent.putExtra("title", "医生详情");
			doctorIntent.putExtra("url", doctorUrl);
			startActivity(doctorIntent);
			break;
		case R.id.iv_header_spec:
			Intent specIntent = new Intent(this, SpecDoctorWebActivity.class);
			String specUrl = Api.HOST_HTML5
					+ "/index.php/specialist/index/user_id/" + spec_doctor_id;
			specIntent.putExtra("title", "医生详情");
			specIntent.putExtra("url", specUrl);
			startActivity(specIntent);
			break;
		case R.id.iv_communicate:
			// Without a doctor user id, which handleData sets, the tap does nothing.
			if (!TextUtils.isEmpty(doctor_user_id))
				RongIM.getInstance().startPrivateChat(this, doctor_user_id,
						doctor_name);
			break;
		case R.id.iv_record_spec:
			// A size above 9 means ten clips are already attached; deleting a clip removes it from
			// voiceUrl and frees a slot.
			if (voiceUrl.size() > 9) {
				ToastUtil.showToast(HandleConsultationActitivty.this, "录音最多10条");
				return;
			}
			Intent intent = new Intent(this, RecordVoiceActivity.class);
			// onActivityResult does not check this code, so any returned Intent is handled as a
			// recording.
			startActivityForResult(intent, 3);
			break;
		}
	}

	private JsonHttpResponseHandler mChangeHandler = new JsonHttpResponseHandler() {

		private Dialog dialog;

		@Override
		public void onStart() {

		}

		@Override
		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (response != null
						&& response.getString("status").equals("ok")) {
					// After a successful department change the consultation is hidden and the
					// empty view shown, but the screen stays open.
					empty.setVisibility(View.VISIBLE);
					ll_all.setVisibility(View.GONE);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	private void changeDepartment() {

		// The items come from list, filled by handleData; before the data loads the dialog has no
		// items.
		Dialog alertDialog = new AlertDialog.Builder(this).setItems(
				list.toArray(new String[list.size()]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking the department already shown only shows a message; otherwise the
						// title is looked up in keshiMap for the id sent to the server.
						if (list.get(which).equals(keshiName)) {
							ToastUtil.showToast(HandleConsultationActitivty.this,
									"当前科室已经是" + keshiName);
						} else {
							String department_id = keshiMap.get(list.get(which));
							HttpRequestApi.changeDepartment(
									SpecDoctorApplication.app.getAuth(), id, department_id,
									mChangeHandler);
						}
					}
				}).create();
		alertDialog.show();

	}

	private void alertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("你确定转诊吗？\n\n");
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The department list only appears after the user confirms the referral prompt.
				changeDepartment();
			}
		});
		builder.create().show();
	}

	private void handleImage(String imageUrl) {

		final View view = getLayoutInflater().inflate(
				R.layout.view_huizhen_image, null);
		ImageView iv_image = (ImageView) view
				.findViewById(R.id.iv_huizhendan);
		ImageView iv_delete = (ImageView) view
				.findViewById(R.id.iv_huizhendan_delete);
		// Case images are read-only here, so their delete icon is hidden.
		iv_delete.setVisibility(View.GONE);

		iv_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HandleConsultationActitivty.this,
						ImageShowActivity.class);
				// The full-size viewer receives the remote address of the tapped image.
				intent.putExtra("remote_url", imageUrl);
				startActivity(intent);
			}
		});

		ImageLoader.getInstance()
				.displayImage(imageUrl, iv_image, options);

		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 20 px of right margin separates consecutive thumbnails in the row.
		layoutParams.setMargins(0, 0, 20, 0);
		ll_container.addView(view, layoutParams);

	}

	private void handleVoice(final String url, String time,
			LinearLayout ll_contain) {
		View view = getLayoutInflater().inflate(
				R.layout.view_huizhendan_record, null);
		ImageView iv_blue = (ImageView) view.findViewById(R.id.iv_blue);
		TextView tv_record_time = (TextView) view
				.findViewById(R.id.tv_record_time);
		tv_record_time.setText(time + "\"");
		ImageView iv_delete_record = (ImageView) view
				.findViewById(R.id.iv_delete_record);
		// The referring doctor's clips cannot be removed, so their delete icon is hidden.
		iv_delete_record.setVisibility(View.GONE);

		// 设置宽度
		float len = Float.parseFloat(time);
		float density = ScreenUtil.getScreenDensity(this);
		int width = (int) (ScreenUtil.getScreenWidth(this) * 0.7);
		// The bubble grows 10 dp per second from a 150 px base, capped at 70% of the screen width.
		// Example: 5 s at density 2 gives 150 + 5 × 2 × 10 = 250 px; 40 s at density 3 gives 1350
		// px, cut to 756 px on a 1080 px screen. A time that is not a number throws from
		// parseFloat.
		int size = (int) (150 + len * density * 10);
		if (size > width) {
			size = width;
		}
		int height = (int) (40 * density);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, height);
		iv_blue.setLayoutParams(params);

		iv_blue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				playMedia(url);
			}
		});
		ll_contain.addView(view);
	}

	/**
	 * Only one clip plays at a time: any earlier player is released before a new one is created.
	 * The clip is loaded in the background and starts once it is prepared; a clip that cannot be
	 * loaded shows a message.
	 */
	private void playMedia(String voicePath) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			// Releasing the old player stops a clip that is still playing before the new one is
			// loaded.
			mediaPlayer.release();
			mediaPlayer = null;
			mediaPlayer = new MediaPlayer();
		}
		try {
			mediaPlayer.setDataSource(this, Uri.parse(voicePath));
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Toast.makeText(HandleConsultationActitivty.this, getString(R.string.common_recode_tip_3),
							Toast.LENGTH_SHORT).show();
					// Returning false makes MediaPlayer call the completion listener, which
					// releases the player after the message.
					return false;
				}
			});
			// prepareAsync returns at once; playback starts from onPrepared when loading finishes.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.common_recode_tip_3),
					Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.common_recode_tip_3),
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.common_recode_tip_3),
					Toast.LENGTH_SHORT).show();
		}
		try {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// The player frees itself when a clip ends or fails.
					mp.release();
				}
			});
		} catch (IllegalArgumentException e) {
			Toast.makeText(this, getString(R.string.common_recode_tip_3),
					Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			Toast.makeText(this, getString(R.string.common_recode_tip_3),
					Toast.LENGTH_SHORT).show();
		}
	}

	private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {

		private Dialog dialog;

		@Override
		public void onStart() {
			// Each handler keeps its own dialog field, opened when the request starts and
			// dismissed in both outcomes.
			dialog = ToastUtils.showToastDialogNoClose(
					HandleConsultationActitivty.this, "加载中...", Toast.LENGTH_LONG,
					true);
		}

		@Override
		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (response != null
						&& response.getString("status").equals("ok")) {
					// An ok answer without a consultation entry means nothing is waiting for this
					// specialist, so the empty view is shown instead.
					if (response.getJSONObject("data").has("consultation")) {
						empty.setVisibility(View.GONE);
						ll_all.setVisibility(View.VISIBLE);
						handleData(response.getJSONObject("data"));
					} else {
						empty.setVisibility(View.VISIBLE);
						ll_all.setVisibility(View.GONE);
					}
				} else {
					// A non-ok status shows the server's own message text.
					ToastUtil.showToast(HandleConsultationActitivty.this,
							response.getString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(HandleConsultationActitivty.this, "加载数据出错");
		}
	};
	private String doctor_name;

	protected void handleData(JSONObject jsonObject) {
		// Any missing key or unparsable number jumps to the catch below. The screen then stays
		// filled only up to that point, a message is shown, and the draft is not restored.
		try {
			JSONArray departments = jsonObject.getJSONArray("departments");
			// The list is cleared so a reload does not repeat titles; keshiMap entries are
			// overwritten by the same titles.
			list.clear();
			for (int i = 0; i < departments.length(); i++) {
				JSONObject object = departments.getJSONObject(i);
				list.add(object.getString("title"));
				keshiMap.put(object.getString("title"), object.getString("id"));
			}

			JSONObject patientInfo = jsonObject.getJSONObject("patient")
					.getJSONObject("info");
			String avatar = patientInfo.getString("avatar");
			String name = patientInfo.getString("realname");
			String gender = patientInfo.getString("gender");
			String age = patientInfo.getString("age");
			// A JSON null comes back from getString as the text "null", so such an age shows as 0.
			if ("null".equals(age)) {
				age = "0";
			}
			String reason = jsonObject.getJSONObject("patient").getString(
					"reason");
			// Only gender "1" counts as male; any other value gets the female text and default
			// photo.
			boolean isMan = "1".equals(gender);

			if (!"null".equals(avatar) && !TextUtils.isEmpty(avatar)) {
				ImageLoader
						.getInstance()
						.displayImage(avatar, iv_header_patient, options);
			} else {
				if (isMan) {
					iv_header_patient
							.setImageResource(R.drawable.petient_default_man_photo);
				} else {
					iv_header_patient
							.setImageResource(R.drawable.patient_default_women_photo);
				}
			}
			tv_name_patient.setText(name);
			if (isMan) {
				tv_gender_old.setText("男    " + age + "岁");
			} else {
				tv_gender_old.setText("女    " + age + "岁");
			}
			tv_reason.setText(reason);

			if (jsonObject.getJSONObject("patient").has("ncd_case")) {
				// optJSONArray gives null when ncd_case is not an array; the marker is shown only
				// for a non-empty array.
				JSONArray ncd_array = jsonObject.getJSONObject("patient")
						.optJSONArray("ncd_case");
				if (ncd_array == null) {
					iv_tang.setVisibility(View.GONE);
				} else {
					if (ncd_array.length() > 0) {
						iv_tang.setVisibility(View.VISIBLE);
					} else {
						iv_tang.setVisibility(View.GONE);
					}
				}
			} else {
				iv_tang.setVisibility(View.GONE);
			}

			JSONObject doctorInfo = jsonObject.getJSONObject("doctor")
					.getJSONObject("info");
			String avatar_doc = doctorInfo.getString("avatar");
			String grade = doctorInfo.getString("grade");
			String name_doc = doctorInfo.getString("realname");
			doctor_name = name_doc;
			tv_name_doctor.setText(name_doc);
			ImageLoader.getInstance().displayImage(avatar_doc, iv_header_doctor,
					options);

			JSONArray gradeArr = jsonObject.getJSONArray("gradeArr");
			List<String> gradeList = new ArrayList<String>();
			for (int i = 0; i < gradeArr.length(); i++) {
				gradeList.add(gradeArr.getString(i));
			}
			// grade is 1-based into gradeArr: "2" shows gradeArr[1]. A value of 0 or less, or past
			// the end of gradeArr, leaves the title unchanged.
			if (!"null".equals(grade) && !TextUtils.isEmpty(grade)) {
				int level = Integer.parseInt(grade);
				if (level > 0 && level <= gradeList.size()) {
					tv_zhicheng.setText(gradeList.get(level - 1));
				}
			}
			JSONObject consultation = jsonObject.getJSONObject("consultation");
			reason_type = consultation.getString("reason_type");
			// i_id and id both hold the consultation id: i_id builds the record page address and
			// names the draft file, id goes to the commit and department requests.
			i_id = consultation.getString("id");
			patient_id = consultation.getString("patient_user_id");
			doctor_id = consultation.getString("doctor_user_id");
			spec_doctor_id = consultation.getString("specialist_user_id");

			// One preferences file per consultation id, so drafts of different consultations do
			// not mix.
			sp = getSharedPreferences(i_id, MODE_PRIVATE);

			// When the patient has no ncd_id, the field keeps its earlier value, null on first
			// load.
			if (jsonObject.getJSONObject("patient").has("ncd_id")) {
				ncd_id = jsonObject.getJSONObject("patient").getString("ncd_id");
			}
			if (consultation.has("department")) {
				String keshi = consultation.getString("department");
				tv_keshi.setText(keshi);
				keshiName = keshi;
			}
			doctor_user_id = consultation.getString("doctor_user_id");
			id = consultation.getString("id");
			tv_fenxi.setText(consultation.getString("summary"));
			tv_yaodian.setText(consultation.getString("target"));
			String question = consultation.getString("doctor_question");

			// The question row and the reply editor appear only when the doctor asked something;
			// "null" counts as no question.
			if (!TextUtils.isEmpty(question) && !"null".equals(question)) {
				ll_question.setVisibility(View.VISIBLE);
				ll_reply_spec.setVisibility(View.VISIBLE);
				tv_question.setText(question);
			} else {
				ll_question.setVisibility(View.GONE);
				ll_reply_spec.setVisibility(View.GONE);
			}

			// Old thumbnails are removed so a reload does not show images twice.
			if (ll_container.getChildCount() > 0) {
				ll_container.removeAllViews();
			}

			JSONArray iamgeArr = consultation.getJSONArray("summary_img");

			List<String> images = new ArrayList<String>();
			for (int i = 0; i < iamgeArr.length(); i++) {
				// Each entry in summary_img is an object whose src field holds the image address.
				images.add(iamgeArr.getJSONObject(i).getString("src"));
			}

			for (int i = 0; i < images.size(); i++) {
				handleImage(images.get(i));
			}

			if (ll_container_voice.getChildCount() > 0) {
				ll_container_voice.removeAllViews();
			}
			audioList.clear();
			audioTimeList.clear();
			JSONArray audio = jsonObject.getJSONObject("doctor").getJSONArray(
					"audio");
			int lenAudio = audio.length();
			for (int i = 0; i < lenAudio; i++) {
				audioList.add(audio.getJSONObject(i).getString("audio"));
				// size holds the clip length in seconds, parsed as a number by handleVoice for the
				// bubble width.
				audioTimeList.add(audio.getJSONObject(i).getString("size"));
			}

			for (int i = 0; i < audioList.size(); i++) {
				handleVoice(audioList.get(i), audioTimeList.get(i),
						ll_container_voice);
			}

			JSONObject specialist = jsonObject.getJSONObject("specialist");
			if (specialist.has("info")) {
				JSONObject specialistInfo = jsonObject
						.getJSONObject("specialist").getJSONObject("info");
				ImageLoader.getInstance().displayImage(
						specialistInfo.getString("avatar"), iv_header_spec,
						options);
				String grade_spec = specialistInfo.getString("doctor_grade");
				if (!"null".equals(grade_spec) && !TextUtils.isEmpty(grade_spec)) {
					int level_spec = Integer.parseInt(grade_spec);
					// The specialist's doctor_grade uses the same 1-based lookup into gradeArr as
					// the doctor's grade.
					if (level_spec > 0 && level_spec <= gradeList.size()) {
						tv_zhicheng_spec.setText(gradeList.get(level_spec - 1));
					}
				}
				tv_name_spec.setText(specialistInfo.getString("realname"));
			}
			// Runs only after every field above parsed, so the draft is put on a fully filled
			// screen.
			initCache();
		} catch (Exception e) {
			ToastUtil.showToast(HandleConsultationActitivty.this, "加载数据出错");
		}
	}

	private JsonHttpResponseHandler mAudioHandler = new JsonHttpResponseHandler() {

		private Dialog dialog;

		@Override
		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(
					HandleConsultationActitivty.this, "正在上传...", Toast.LENGTH_LONG,
					true);
		}

		@Override
		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (response != null
						&& response.getString("status").equals("ok")) {
					// relative_file is the server's path for the uploaded clip; it goes to
					// handleVoice as the remote value, with the local path and seconds kept from
					// onActivityResult.
					String file = response.getJSONObject("data").getString(
							"relative_file");
					handleVoice(currentVoice, file, currentTime);
				} else {
					ToastUtil.showToast(HandleConsultationActitivty.this,
							"上传录音失败，请重新录入");
				}
			} catch (JSONException e) {
				ToastUtil.showToast(HandleConsultationActitivty.this,
						"上传录音失败，请重新录入");
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(HandleConsultationActitivty.this, "上传录音失败，请重新录入");
		}
	};

	private JsonHttpResponseHandler mCommitHandler = new JsonHttpResponseHandler() {

		private Dialog dialog;

		@Override
		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(
					HandleConsultationActitivty.this, "正在上传...", Toast.LENGTH_LONG,
					true);
		}

		@Override
		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (response != null
						&& response.getString("status").equals("ok")) {
					empty.setVisibility(View.VISIBLE);
					ll_all.setVisibility(View.GONE);
					// RESULT_OK tells the calling screen the answer was committed before this
					// screen closes.
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtil.showToast(HandleConsultationActitivty.this,
							"上传录音失败，请重新录入");
				}
			} catch (JSONException e) {
				ToastUtil.showToast(HandleConsultationActitivty.this,
						"上传录音失败，请重新录入");
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(HandleConsultationActitivty.this, "上传录音失败，请重新录入");
		}
	};

	// Converts an "hh:mm:ss" duration into seconds
	private String transTime(String oldtime) {
		// An empty or null time gives an empty string.
		if (TextUtils.isEmpty(oldtime)) {
			return "";
		}
		String[] times = oldtime.trim().split(":");
		// The text must have three colon-separated numbers. Example: "00:01:05" gives 0 × 3600 + 1
		// × 60 + 5 = 65, returned as "65"; fewer parts or a non-number throw.
		int hour = Integer.parseInt(times[0]);
		int min = Integer.parseInt(times[1]);
		int sec = Integer.parseInt(times[2]);

		return hour * 60 * 60 + min * 60 + sec + "";
	}

	/**
	 * Both maps are keyed by the local recording path: voiceUrl holds the server path from the
	 * upload, voiceLength the length in seconds. Sharing keys in sorted maps keeps their values in
	 * the same order.
	 */
	private Map<String, String> voiceUrl = new TreeMap<String, String>();
	private Map<String, String> voiceLength = new TreeMap<String, String>();

	private String getMapKey(Map<String, String> map) {
		// Joins the keys with commas and no trailing comma: keys a and b give "a,b", an empty map
		// gives "". parseList splits on commas, so a key containing a comma would not come back as
		// the same entries.
		StringBuilder stringBuilder = new StringBuilder();

		Set<String> set = map.keySet();
		List<String> items = new ArrayList<String>(set);
		for (int i = 0; i < items.size(); i++) {
			if (i == items.size() - 1) {
				stringBuilder.append(items.get(i));
			} else {
				stringBuilder.append(items.get(i));
				stringBuilder.append(",");
			}
		}
		return stringBuilder.toString();
	}

	private String getMapValues(Map<String, String> map) {
		StringBuilder stringBuilder = new StringBuilder();

		// Values come out in key order for the TreeMaps used here, matching the order getMapKey
		// writes.
		List<String> items = new ArrayList<String>(map.values());
		for (int i = 0; i < items.size(); i++) {
			if (i == items.size() - 1) {
				stringBuilder.append(items.get(i));
			} else {
				stringBuilder.append(items.get(i));
				stringBuilder.append(",");
			}
		}
		return stringBuilder.toString();
	}

	private void handleVoice(final String voicePath, String remoteVoice,
			final String time) {
		// Reached after a successful upload; an empty local path adds no row and stores nothing.
		if (!TextUtils.isEmpty(voicePath)) {
			final View view = getLayoutInflater().inflate(
					R.layout.view_huizhendan_record, null);
			ImageView iv_blue = (ImageView) view.findViewById(R.id.iv_blue);
			TextView tv_record_time = (TextView) view
					.findViewById(R.id.tv_record_time);
			tv_record_time.setText(time + "\"");
			ImageView iv_delete_record = (ImageView) view
					.findViewById(R.id.iv_delete_record);
			// Playback uses the local file path, not the uploaded copy.
			iv_blue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					playMedia(voicePath);
				}
			});

			iv_delete_record.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The row is only hidden; dropping both map entries is what keeps the clip out
					// of the draft and the commit.
					view.setVisibility(View.GONE);
					if (voiceUrl.containsKey(voicePath)) {
						voiceUrl.remove(voicePath);
					}
					if (voiceLength.containsKey(voicePath)) {
						voiceLength.remove(voicePath);
					}
				}
			});
			ll_container_voice_spec.addView(view);
			// Stored only after the row is added, so a clip counts toward the ten-clip limit and
			// the commit once its upload succeeded.
			voiceUrl.put(voicePath, remoteVoice);
			voiceLength.put(voicePath, time);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without an Intent there is no path to upload, so the method stops.
		if (data == null) {
			return;
		}
		String voicePath = data.getStringExtra("path");
		String time = data.getStringExtra("time");
		long size = data.getLongExtra("size", -1);

		// The path and seconds are held in fields until mAudioHandler answers, since the upload
		// response carries only the server path.
		this.currentVoice = voicePath;
		this.currentTime = transTime(time);
		HttpRequestApi.uploadAudio(currentVoice,
				SpecDoctorApplication.app.getAuth(), mAudioHandler);
	}

	private String currentTime;
	private String currentVoice;

	private void saveCache() {
		String result = et_fenxi_spec.getEditableText().toString();
		String advice = et_yaodian_spec.getEditableText().toString();
		String reply = et_reply_spec.getEditableText().toString();
		// The three audio strings are comma-joined lists in key order of the maps; parseList
		// rebuilds the maps by pairing them by index.
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("result", result);
		editor.putString("advice", advice);
		editor.putString("reply", reply);
		editor.putString("audio_local", getMapKey(voiceUrl));
		editor.putString("audio_http", getMapValues(voiceUrl));
		editor.putString("audio_time", getMapValues(voiceLength));
		// commit writes synchronously, so the draft is on disk before the pause completes.
		editor.commit();
	}

	private void initCache() {
		String result = sp.getString("result", "");
		String advice = sp.getString("advice", "");
		String reply = sp.getString("reply", "");
		et_fenxi_spec.setText(result);
		et_yaodian_spec.setText(advice);
		et_reply_spec.setText(reply);

		String audio_http = sp.getString("audio_http", "");
		String audio_local = sp.getString("audio_local", "");
		String audio_time = sp.getString("audio_time", "");
		parseList(audio_local, audio_http, audio_time);

		// Rows are rebuilt from voiceLength, whose keys are the same local paths as voiceUrl's,
		// giving each clip its length.
		if (voiceUrl.size() > 0) {
			Iterator<Map.Entry<String, String>> iter = voiceLength.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				String key = entry.getKey();
				String val = entry.getValue();
				System.out.println("Key = " + key + ", Value = " + val);
				initVoice(key, val, ll_container_voice_spec);
			}
		}
	}

	/**
	 * Builds a removable row for a clip restored from the draft: the bubble is sized like the
	 * doctor's clips, tapping plays the local file, and delete drops it from both maps.
	 */
	private void initVoice(final String localVoic, String time,
			LinearLayout container) {
		final View view = getLayoutInflater().inflate(
				R.layout.view_huizhendan_record, null);
		ImageView iv_blue = (ImageView) view.findViewById(R.id.iv_blue);
		TextView tv_record_time = (TextView) view
				.findViewById(R.id.tv_record_time);
		tv_record_time.setText(time + "\"");
		ImageView iv_delete_record = (ImageView) view
				.findViewById(R.id.iv_delete_record);

		// 设置宽度
		float len = Float.parseFloat(time);
		float density = ScreenUtil.getScreenDensity(this);
		int width = (int) (ScreenUtil.getScreenWidth(this) * 0.7);
		// Same sizing as the doctor's bubbles: 150 px plus 10 dp per second, capped at 70% of the
		// screen width.
		int size = (int) (150 + len * density * 10);
		if (size > width) {
			size = width;
		}
		int height = (int) (40 * density);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, height);
		iv_blue.setLayoutParams(params);

		iv_blue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				playMedia(localVoic);
			}
		});

		iv_delete_record.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				view.setVisibility(View.GONE);
				voiceUrl.remove(localVoic);
				voiceLength.remove(localVoic);
			}
		});
		container.addView(view);

	}

	/**
	 * Pairs the three comma lists by position into the two maps; an empty local list leaves the
	 * maps untouched. The http and length lists need at least as many parts as the local one, or
	 * the index runs past their end and the exception reaches the catch in handleData.
	 */
	private void parseList(String voiceLocal, String voiceHttp, String voiceLength) {
		if (!TextUtils.isEmpty(voiceLocal)) {
			String[] local = voiceLocal.split(",");
			String[] http = voiceHttp.split(",");
			String[] length = voiceLength.split(",");
			for (int i = 0; i < local.length; i++) {
				voiceUrl.put(local[i], http[i]);
				// The parameter voiceLength hides the field of the same name, so the map is
				// reached through this.
				this.voiceLength.put(local[i], length[i]);
			}
		}
	}
}
