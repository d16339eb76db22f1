/*
 * Shows one consultation record. initData requests it using the "id" intent extra, and the
 * response handler passes the "data" object to handleData. handleData fills the patient,
 * requesting-doctor, specialist and explanation sections, and stores the ids that the click
 * handlers later build into web-page URLs or a chat. Images and voice clips are added as inflated
 * rows. Each clip row plays through playMedia, which keeps a single MediaPlayer in a field so that
 * a new clip replaces the current one and onDestroy can release it. The specialist section is
 * filled only for status "4" or "7", and the explanation section only for "7".
 */
package com.galriza.specdoctor.ui.activity.consultation;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.module.utils.ScreenUtil;
import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 会诊详情
public class ConsatationDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Patient avatar; tapping it opens the patient page built from patient_id.
	 */
	private ImageView iv_header_patient;
	private TextView tv_name_patient;
	private TextView tv_gender_old;
	/**
	 * Shows the patient's reason text; tapping it opens a page whose URL depends on reason_type.
	 */
	private TextView tv_reason;
	/**
	 * Made visible only when the patient's ncd_case is a non-empty array.
	 */
	private ImageView iv_tang;
	private TextView tv_keshi;
	private ImageView iv_header_doctor;
	private TextView tv_name_doctor;
	private TextView tv_zhicheng;
	private TextView tv_fenxi;
	private TextView tv_yaodian;
	private TextView tv_question;
	/**
	 * Hidden when doctor_question is empty or a JSON null.
	 */
	private View ll_question;

	/**
	 * Shared by every ImageLoader call here: the default doctor photo is used for an empty URL,
	 * for a failed load and while loading, and results are cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Receives one thumbnail row per summary_img entry from handleImage.
	 */
	private LinearLayout ll_container;
	private LinearLayout ll_container_spec;

	private ImageView iv_header_spec;
	private TextView tv_name_spec;
	private TextView tv_zhicheng_spec;

	private TextView tv_fenxi_spec;
	private TextView tv_yaodian_spec;

	private View ll_fenxi_spec;
	private View ll_yaodin_spec;
	private View ll_reply_spec;

	/**
	 * Voice rows for the requesting doctor's audio; the _spec and _explain containers take the
	 * specialist's audio and the task_audio clips.
	 */
	private LinearLayout ll_container_voice;
	private LinearLayout ll_container_voice_spec;

	/**
	 * One player for every clip on the screen; playMedia replaces it and onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Requesting doctor's name, kept for the status-7 header and used as the chat title.
	 */
	private String name_doc;
	private TextView tv_reply_spec;
	/**
	 * These ids are set only by handleData, from the consultation object (ncd_id comes from the
	 * patient object when present). onClick reads them to build URLs or start a chat.
	 */
	private String patient_id;
	private String doctor_id;
	private String spec_doctor_id;
	private String ncd_id;
	/**
	 * Holds the consultation's own id, which goes into the URL used when reason_type is "2".
	 */
	private String i_id;

	/**
	 * Compared with "1" and "2" in onClick to choose the URL opened from the reason text.
	 */
	private String reason_type;
	private View rl_spec;

	/**
	 * Explanation section views, made visible only when the status is "7".
	 */
	private View rl_explain_top;
	private View ll_explain_text;
	private LinearLayout ll_container_voice_explain;
	private ImageView iv_header_doctor_2;
	private TextView tv_name_doctor_2;
	private TextView tv_zhicheng_2;
	private TextView tv_explain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consatation_detail);

		// Options must exist before initData, because the response path uses them for every image
		// it loads.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.doctor_default_man_photo)
				.showImageOnFail(R.drawable.doctor_default_man_photo)
				.showStubImage(R.drawable.doctor_default_man_photo)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();
		// Views are looked up before the request starts, since the response handler writes into
		// them.
		initView();
		initData();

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
		// The record id comes only from the "id" extra of the starting intent.
		String id = getIntent().getStringExtra("id");
		// mResponseHandler receives the start, success and failure callbacks for this request.
		HttpRequestApi.getConsulationDetail(getAuth(), id, mResponseHandler);
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("会诊详情");
		ImageView iv_back = (ImageView) findViewById(R.id.btn_back);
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

		// Specialist result, advice and reply are filled only in the status "4"/"7" branch of
		// handleData.
		tv_fenxi_spec = (TextView) findViewById(R.id.tv_result_spec);
		tv_yaodian_spec = (TextView) findViewById(R.id.tv_advise_spec);
		tv_reply_spec = (TextView) findViewById(R.id.tv_reply_spec);

		ll_fenxi_spec = findViewById(R.id.ll_spec_summary);
		ll_yaodin_spec = findViewById(R.id.ll_advise_spec);
		ll_reply_spec = findViewById(R.id.ll_reply_spec);
		ll_explain_text = findViewById(R.id.ll_explain_text);
		rl_explain_top = findViewById(R.id.rl_explain_top);

		iv_header_doctor_2 = (ImageView) findViewById(R.id.iv_header_doctor_2);
		tv_name_doctor_2 = (TextView) findViewById(R.id.tv_name_doctor_2);
		tv_zhicheng_2 = (TextView) findViewById(R.id.tv_zhicheng_2);
		tv_explain = (TextView) findViewById(R.id.tv_explain);

		ll_container = (LinearLayout) findViewById(R.id.ll_container);
		ll_container_spec = (LinearLayout) findViewById(R.id.ll_container_spec);
		ll_container_voice = (LinearLayout) findViewById(R.id.ll_voice_container);
		ll_container_voice_spec = (LinearLayout) findViewById(R.id.ll_voice_container_spec);
		ll_container_voice_explain = (LinearLayout) findViewById(R.id.ll_voice_container_explain);
		rl_spec = findViewById(R.id.rl_spec);
		iv_header_spec = (ImageView) findViewById(R.id.iv_header_spec);
		tv_name_spec = (TextView) findViewById(R.id.tv_name_spec);
		tv_zhicheng_spec = (TextView) findViewById(R.id.tv_zhicheng_spec);
		// Each clickable view routes to onClick below, which switches on the view id.
		iv_header_patient.setOnClickListener(this);
		iv_header_doctor_2.setOnClickListener(this);
		iv_header_doctor.setOnClickListener(this);
		iv_header_spec.setOnClickListener(this);
		tv_reason.setOnClickListener(this);
		findViewById(R.id.iv_comm_doctor).setOnClickListener(this);
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every branch except iv_comm_doctor and btn_back opens SpecDoctorWebActivity with a
		// "title" extra and a "url" extra. The URL is built from Api.HOST_HTML5 and an id stored
		// by handleData.
		switch (v.getId()) {
		// 患者详情
		case R.id.iv_header_patient:
			Intent patientIntent = new Intent(this,
					SpecDoctorWebActivity.class);
			// Example: patient_id "12" gives HOST_HTML5 +
			// "/index.php/patient/SpecialistViewPatient/patient_id/12".
			String patientUrl = Api.HOST_HTML5
					+ "/index.php/patient/SpecialistViewPatient/patient_id/"
					+ patient_id;
			patientIntent.putExtra("title", "会员详情");
			patientIntent.putExtra("url", patientUrl);
			startActivity(patientIntent);
			break;
		// 慢病详情
		case R.id.tv_reason:
			Intent intent = new Intent(this, SpecDoctorWebActivity.class);
			// Both forms use the DoctorViewPatient path with patient_id. "1" appends ncd_id and
			// redirect 1; "2" appends the consultation id and redirect 2.
			if ("1".equals(reason_type)) {
				String url = Api.HOST_HTML5
						+ "/index.php/patient/DoctorViewPatient/patient_id/"
						+ patient_id + "/ncd_id/" + ncd_id + "/redirect/1";
				intent.putExtra("url", url);
				intent.putExtra("title", "慢病随访");
			} else if ("2".equals(reason_type)) {
				String url = Api.HOST_HTML5
						+ "/index.php/patient/DoctorViewPatient/patient_id/"
						+ patient_id + "/i_id/" + i_id + "/redirect/2";
				intent.putExtra("url", url);
				intent.putExtra("title", "慢病详情");
			}
			startActivity(intent);
			break;
		// 申请医生详情
		case R.id.iv_header_doctor:

			Intent doctorIntent = new Intent(this, SpecDoctorWebActivity.class);
			String doctorUrl = Api.HOST_HTML5
					+ "/index.php/doctor/otherViewDoctor/user_id/" + doctor_id;
			doctorIntent.putExtra("title", "医生详情");
			doctorIntent.putExtra("url", doctorUrl);
			startActivity(doctorIntent);
			break;
		case R.id.iv_comm_doctor:
			// Opens a RongIM private chat with the requesting doctor, titled with the name stored
			// by handleData.
			RongIM.getInstance().startPrivateChat(this, doctor_id, name_doc);
			break;
		// 专家医生详情
		case R.id.iv_header_spec:

			Intent specIntent = new Intent(this, SpecDoctorWebActivity.class);
			String specUrl = Api.HOST_HTML5
					+ "/index.php/specialist/index/user_id/" + spec_doctor_id;
			specIntent.putExtra("title", "医生详情");
			specIntent.putExtra("url", specUrl);
			startActivity(specIntent);
			break;
		// 申请医生状态7下的内容
		case R.id.iv_header_doctor_2:
			// Opens the same page as the iv_header_doctor case; this avatar belongs to the
			// status-7 explanation section.
			Intent doctorIntent2 = new Intent(this,
					SpecDoctorWebActivity.class);
			String doctorUrl2 = Api.HOST_HTML5
					+ "/index.php/doctor/otherViewDoctor/user_id/" + doctor_id;
			doctorIntent2.putExtra("title", "医生详情");
			doctorIntent2.putExtra("url", doctorUrl2);
			startActivity(doctorIntent2);
			break;
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Adds one tappable thumbnail for imageUrl to ll_container; tapping it passes the URL to
	 * ImageShowActivity as "remote_url".
	 */
	private void handleImage(final String imageUrl) {
		View view = getLayoutInflater().inflate(R.layout.view_huizhen_image,
				null);
		ImageView iv_image = (ImageView) view.findViewById(R.id.iv_huizhendan);
		ImageView iv_delete = (ImageView) view
				.findViewById(R.id.iv_huizhendan_delete);
		// The shared row layout has a delete button, hidden because this screen only displays
		// images.
		iv_delete.setVisibility(View.GONE);
		iv_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ConsatationDetailActivity.this,
						ImageShowActivity.class);
				intent.putExtra("remote_url", imageUrl);
				startActivity(intent);
			}
		});
		ImageLoader.getInstance().displayImage(imageUrl, iv_image, options);
		// A 20 px right margin separates thumbnails added one after another in the row.
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 20, 0);
		ll_container.addView(view, layoutParams);
	}

	/**
	 * Adds one voice row to ll_contain, labelled with the clip length and sized by it; tapping the
	 * bar plays url.
	 */
	private void handleVoice(final String url, String time,
			LinearLayout ll_contain) {
		View view = getLayoutInflater().inflate(
				R.layout.view_huizhendan_record, null);
		ImageView iv_blue = (ImageView) view.findViewById(R.id.iv_blue);
		TextView tv_record_time = (TextView) view
				.findViewById(R.id.tv_record_time);
		// A time of "5" is shown as 5 followed by a double quote.
		tv_record_time.setText(time + "\"");
		ImageView iv_delete = (ImageView) view
				.findViewById(R.id.iv_delete_record);
		iv_delete.setVisibility(View.GONE);
		// time must parse as a number. Otherwise a NumberFormatException leaves this method, and
		// inside handleData the catch-all shows the error message.
		float len = Float.parseFloat(time);
		float density = ScreenUtil.getScreenDensity(this);
		int width_max = (int) (0.7 * ScreenUtil.getScreenWidth(this));
		// Width grows by 10 density units per second from a 150 px base and is capped at 70% of
		// screen width. Example: a 5 s clip at density 2 gives 150 + 100 = 250 px. On a 1080 px
		// screen the cap is 756 px, so a 60 s clip (1350 px) is cut to 756.
		int width = (int) (150 + len * density * 10);
		if (width > width_max) {
			width = width_max;
		}
		// Height is a fixed 40 density units, for example 80 px at density 2.
		int height = (int) (40 * density);
		iv_blue.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		iv_blue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each tap goes through playMedia, so it restarts this clip and replaces whatever
				// was playing.
				playMedia(url);
			}
		});
		ll_contain.addView(view);
	}

	/**
	 * Releases any earlier player before creating a new one, so that starting a clip stops the one
	 * already playing. The clip is loaded in the background and starts once it is prepared; a
	 * failure to load it shows a message.
	 */
	private void playMedia(String voicePath) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			mediaPlayer.release();
			mediaPlayer = null;
			mediaPlayer = new MediaPlayer();
		}
		try {
			// The URL string from the audio entry is parsed as-is into a Uri for the player.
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
					// Returning false means MediaPlayer also calls the completion listener after
					// the error.
					Toast.makeText(ConsatationDetailActivity.this, getString(R.string.common_recode_tip_3),
							Toast.LENGTH_SHORT).show();
					return false;
				}
			});
			// prepareAsync returns at once; the prepared listener above starts playback later on
			// this same player.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			// Each failing setup step ends in one of these catches with the same message. The
			// player stays in the field until the next call or onDestroy releases it.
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

			// This listener is set outside the first try, so it is attached whichever branch ran
			// above; when playback completes, the finished player is released.
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							mediaPlayer.release();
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

	/**
	 * Fills every section from the "data" object. A missing key or bad value aborts the rest of
	 * the method at that point with a message, and views already filled keep their content. Each
	 * block writes to its own views, and the status-7 block reuses name_doc, avatar_doc, grade and
	 * gradeList read earlier, so the doctor block must stay ahead of it.
	 */
	protected void handleData(JSONObject jsonObject) {
		try {
			// Name, gender, age and avatar come from patient.info. getString turns a JSON null
			// into the text "null", so several checks below compare against that text.
			JSONObject patientInfo = jsonObject.getJSONObject("patient").getJSONObject("info");
			String avatar = patientInfo.getString("avatar");
			String name = patientInfo.getString("realname");
			String gender = patientInfo.getString("gender");
			String age = patientInfo.getString("age");
			// A JSON null age is displayed as 0.
			if ("null".equals(age)) {
				age = "0";
			}

			String reason = jsonObject.getJSONObject("patient").getString("reason");
			// Only gender "1" counts as male; any other value picks the female photo and label.
			boolean isMan = "1".equals(gender);
			// display avatar
			if ("null".equals(avatar) || TextUtils.isEmpty(avatar)) {
				// With no avatar URL, the default photo is chosen to match the gender.
				if (isMan) {
					iv_header_patient
							.setImageResource(R.drawable.petient_default_man_photo);
				} else {
					iv_header_patient
							.setImageResource(R.drawable.patient_default_women_photo);
				}

			} else {
				ImageLoader.getInstance().displayImage(avatar, iv_header_patient,
						options);
			}

			tv_name_patient.setText(name);
			if (isMan) {
				tv_gender_old.setText("男    " + age + "岁");
			} else {
				tv_gender_old.setText("女    " + age + "岁");
			}
			tv_reason.setText(reason);
			// has and optJSONArray together cover three cases: the key is missing, the value is
			// not an array (optJSONArray returns null), or the array is empty. The icon is shown
			// only for a non-empty array.
			if (jsonObject.getJSONObject("patient").has("ncd_case")) {
				JSONArray ncd_array = jsonObject.getJSONObject("patient").optJSONArray(
						"ncd_case");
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

			// The requesting doctor's avatar, grade and name are kept for the status-7 block
			// below.
			JSONObject doctorInfo = jsonObject.getJSONObject("doctor").getJSONObject("info");
			String avatar_doc = doctorInfo.getString("avatar");
			String grade = doctorInfo.getString("grade");
			name_doc = doctorInfo.getString("realname");
			tv_name_doctor.setText(name_doc);
			ImageLoader.getInstance().displayImage(avatar_doc, iv_header_doctor,
					options);
			// gradeList is built before the specialist and status-7 blocks, both of which look up
			// titles in it.
			JSONArray gradeArr = jsonObject.getJSONArray("gradeArr");
			List<String> gradeList = new ArrayList<String>();
			for (int i = 0; i < gradeArr.length(); i++) {
				gradeList.add(gradeArr.getString(i));
			}
			if (!"null".equals(grade) && !TextUtils.isEmpty(grade)) {
				// gradeArr is 1-based here: grade "1" picks gradeArr[0]. A grade of 0 or below, or
				// above gradeArr.length, leaves the title unchanged.
				int level = Integer.parseInt(grade);
				if (level > 0 && level <= gradeList.size()) {
					tv_zhicheng.setText(gradeList.get(level - 1));
				}
			}

			// These ids feed the URLs in onClick and stay set even if a later step throws.
			JSONObject consultation = jsonObject.getJSONObject("consultation");
			reason_type = consultation.getString("reason_type");
			i_id = consultation.getString("id");
			patient_id = consultation.getString("patient_user_id");
			doctor_id = consultation.getString("doctor_user_id");
			spec_doctor_id = consultation.getString("specialist_user_id");

			// When the key is absent, ncd_id keeps its previous value, which is null at first.
			if (jsonObject.getJSONObject("patient").has("ncd_id")) {
				ncd_id = jsonObject.getJSONObject("patient").getString("ncd_id");
			}

			// department is optional; without it, tv_keshi keeps its current text.
			if (consultation.has("department")) {
				String keshi = consultation.getString("department");
				tv_keshi.setText(keshi);
			}

			// summary and target are required; a missing key aborts the rest of the method.
			tv_fenxi.setText(consultation.getString("summary"));
			tv_yaodian.setText(consultation.getString("target"));

			String question = consultation.getString("doctor_question");
			if (TextUtils.isEmpty(question) || "null".equals(question)) {
				ll_question.setVisibility(View.GONE);
			} else {
				ll_question.setVisibility(View.VISIBLE);
				tv_question.setText(question);
			}

			// Each summary_img element must be an object with a "src" key. All URLs are collected
			// before any row is added, so a bad element means no images are added.
			JSONArray iamgeArr = consultation.getJSONArray("summary_img");
			List<String> images = new ArrayList<String>();
			for (int i = 0; i < iamgeArr.length(); i++) {
				images.add(iamgeArr.getJSONObject(i).getString("src"));
			}
			for (int i = 0; i < images.size(); i++) {
				handleImage(images.get(i));
			}

			// Each audio entry pairs a clip URL with its length in "size". Both go into the field
			// lists at the same index, so handleVoice gets matching pairs.
			JSONArray audio = jsonObject.getJSONObject("doctor").getJSONArray(
					"audio");
			int lenAudio = audio.length();
			for (int i = 0; i < lenAudio; i++) {
				audioList.add(audio.getJSONObject(i).getString("audio"));
				audioTimeList.add(audio.getJSONObject(i).getString("size"));
			}
			for (int i = 0; i < audioList.size(); i++) {
				handleVoice(audioList.get(i), audioTimeList.get(i),
						ll_container_voice);
			}

			// specialist is required for every status, even though its fields are read only in the
			// branch below.
			JSONObject specialist = jsonObject.getJSONObject("specialist");
			// Statuses "4" and "7" both show the specialist section; any other value leaves those
			// views unchanged.
			if ("4".equals(consultation.getString("status"))
					|| "7".equals(consultation.getString("status"))) {

				ll_container_spec.setVisibility(View.VISIBLE);
				ll_container_voice_spec.setVisibility(View.VISIBLE);
				rl_spec.setVisibility(View.VISIBLE);

				ll_fenxi_spec.setVisibility(View.VISIBLE);
				ll_yaodin_spec.setVisibility(View.VISIBLE);
				JSONObject specialistInfo = jsonObject.getJSONObject("specialist").getJSONObject(
						"info");
				ImageLoader.getInstance().displayImage(
						specialistInfo.getString("avatar"), iv_header_spec, options);
				// The specialist's grade is read from doctor_grade but looked up in gradeList with
				// the same 1-based rule.
				String grade_spec = specialistInfo.getString("doctor_grade");
				if (!"null".equals(grade_spec) && !TextUtils.isEmpty(grade_spec)) {
					int level = Integer.parseInt(grade_spec);
					if (level > 0 && level <= gradeList.size()) {
						tv_zhicheng_spec.setText(gradeList.get(level - 1));
					}
				}

				tv_name_spec.setText(specialistInfo.getString("realname"));
				tv_fenxi_spec.setText(consultation.getString("result"));
				tv_yaodian_spec.setText(consultation.getString("suggestion"));

				String specialist_reply = consultation.getString("specialist_reply");
				if (TextUtils.isEmpty(specialist_reply)
						|| "null".equals(specialist_reply)) {
					ll_reply_spec.setVisibility(View.GONE);
				} else {
					ll_reply_spec.setVisibility(View.VISIBLE);
					tv_reply_spec.setText(specialist_reply);
				}
				// The specialist's clips are collected into local lists first, so a bad entry adds
				// no rows to this container.
				JSONArray array = specialist.getJSONArray("audio");
				int lenSpec = array.length();
				List<String> specAudio = new ArrayList<String>();
				List<String> specAudioTime = new ArrayList<String>();
				for (int i = 0; i < lenSpec; i++) {
					specAudio.add(array.getJSONObject(i).getString("audio"));
					specAudioTime.add(array.getJSONObject(i).getString("size"));

				}
				for (int i = 0; i < specAudio.size(); i++) {
					handleVoice(specAudio.get(i), specAudioTime.get(i),
							ll_container_voice_spec);
				}

			}

			// Status "7" also shows the explanation section, reusing the requesting doctor's name,
			// avatar and grade read above.
			if ("7".equals(consultation.getString("status"))) {
				rl_explain_top.setVisibility(View.VISIBLE);
				ll_explain_text.setVisibility(View.VISIBLE);
				ll_container_voice_explain.setVisibility(View.VISIBLE);

				tv_name_doctor_2.setText(name_doc);
				ImageLoader.getInstance().displayImage(avatar_doc,
						iv_header_doctor_2, options);
				if (!"null".equals(grade) && !TextUtils.isEmpty(grade)) {
					int level = Integer.parseInt(grade);
					if (level > 0 && level <= gradeList.size()) {
						tv_zhicheng_2.setText(gradeList.get(level - 1));
					}
				}

				tv_explain.setText(consultation.getString("doctor_explain"));

				// Clips for this section come from the doctor's task_audio array rather than from
				// audio.
				JSONArray array = jsonObject.getJSONObject("doctor").getJSONArray(
						"task_audio");
				int lenSpec = array.length();
				List<String> specAudio = new ArrayList<String>();
				List<String> specAudioTime = new ArrayList<String>();
				for (int i = 0; i < lenSpec; i++) {
					specAudio.add(array.getJSONObject(i).getString("audio"));
					specAudioTime.add(array.getJSONObject(i).getString("size"));
				}
				for (int i = 0; i < specAudio.size(); i++) {
					handleVoice(specAudio.get(i), specAudioTime.get(i),
							ll_container_voice_explain);
				}
			}

		} catch (Exception e) {
			// Any failure above, including a NumberFormatException from a grade or clip length,
			// ends here with one generic message.
			e.printStackTrace();
			ToastUtil.showToast(ConsatationDetailActivity.this, "数据出错啦");
		}
	}

	/**
	 * Filled only by handleData and index-aligned: audioList at i is a clip URL and audioTimeList
	 * at i is its length.
	 */
	private List<String> audioList = new ArrayList<String>();
	private List<String> audioTimeList = new ArrayList<String>();

	/**
	 * Shows a loading dialog when the request starts and dismisses it in both outcome callbacks
	 * before reporting.
	 */
	private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {

		// Held between onStart and the result callbacks so that either result can dismiss it.
		private Dialog dialog;

		@Override
		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(
					ConsatationDetailActivity.this, "加载中...", Toast.LENGTH_LONG, true);
		}

		@Override
		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				// Only status "ok" passes "data" to handleData. Another status shows the server's
				// "message", and a null response shows the generic error.
				if (response != null
						&& response.getString("status").equals("ok")) {
					handleData(response.getJSONObject("data"));
				} else if (response == null) {
					ToastUtil.showToast(ConsatationDetailActivity.this, "数据出错啦");
				} else {
					ToastUtil.showToast(ConsatationDetailActivity.this,
							response.getString("message"));
				}

			} catch (JSONException e) {
				// Reached when status, data or message is missing from the response.
				ToastUtil.showToast(ConsatationDetailActivity.this, "数据出错啦");
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable throwable) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Any transport failure shows the same generic message used for bad data.
			ToastUtil.showToast(ConsatationDetailActivity.this, "数据出错啦");
		}

	};


}
