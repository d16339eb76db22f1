/*
 * Loads the specialist's current consultation from the server in one request and fills the
 * patient, the referring doctor, the attached images and the doctor's recordings. It also takes
 * the specialist's diagnosis, advice, reply and voice clips, and submits them together. The call
 * order is onCreateView, then initView, which registers with MainActivity for recordings, then
 * initData, whose response reaches handleData, which ends by calling initCache. Each recorded clip
 * is uploaded first and only then added to voiceUrl and voiceLength. Those two maps, keyed by
 * local path, are what submitting, saving the draft in onPause and restoring it in initCache all
 * read. A successful submit or department transfer switches the screen to the empty view.
 */
package com.galriza.specdoctor.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.galriza.specdoctor.BaseFragment;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.network.Api;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.ui.activity.ImageShowActivity;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.galriza.specdoctor.ui.activity.SpecDoctorWebActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ToastUtils;

import io.rong.imkit.RongIM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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
 * 会诊室（专家端）
 */
public class ConsultationRoomFragment extends BaseFragment implements
		View.OnClickListener, MainActivity.OnRecordSuccessed {
	private TextView tv_name_patient, tv_gender_old,
	tv_keshi, tv_name_doctor, tv_zhicheng,
			tv_zhicheng_spec, tv_name_spec;
	private TextView tv_question;
	private TextView tv_fenxi, tv_yaodian;
	private EditText et_fenxi_spec, et_yaodian_spec, et_reply_spec;
	private TextView tv_reason;
	private LinearLayout ll_container;
	private ImageView iv_header_patient, iv_header_doctor, iv_header_spec;
	/**
	 * Preference file named after the consultation id, assigned in handleData. It stays null until
	 * a consultation has loaded, so onPause saves nothing before then.
	 */
	private SharedPreferences sp;

	/**
	 * Parallel lists of the doctor's clip URLs and durations: entry i of one pairs with entry i of
	 * the other. handleData clears and refills both on every load.
	 */
	private List<String> audioList = new ArrayList<String>();
	private List<String> audioTimeList = new ArrayList<String>();

	private DisplayImageOptions options;

	private ImageView iv_tang;
	/**
	 * Filled from the detail response in handleData and used to build the web page URLs and the
	 * commit and transfer requests. id and i_id both take the consultation's "id" field.
	 */
	private String patient_id, ncd_id, id, doctor_user_id, reason_type, i_id,
			spec_doctor_id,doctor_id;

	/**
	 * Department titles in response order. The transfer dialog shows them, and the tapped index is
	 * mapped back to a title here.
	 */
	private List<String> list = new ArrayList<String>();

	// 储存科室对应的id
	private Map<String, String> keshiMap = new HashMap<String, String>();

	/**
	 * Title of the department currently shown. A transfer to this same title is refused with a
	 * toast.
	 */
	private String keshiName;

	/**
	 * Always toggled as a pair: the detail layout is visible and the empty view gone, or the
	 * reverse.
	 */
	private View ll_all, empty;

	// 专家端
	private LinearLayout ll_container_voice, ll_container_voice_spec;

	private View ll_question, ll_reply_spec;// 专家的回复标签
	// 此处是为了将多个录音文件传入.整合为一个http请求
	private Map<String, String> voiceUrl = new TreeMap<String, String>();
	/**
	 * Shares its keys with voiceUrl. Both are TreeMaps sorted by local path, so their values come
	 * out in the same order, and the two comma lists sent on submit or cached stay aligned item by
	 * item.
	 */
	private Map<String, String> voiceLength = new TreeMap<String, String>();
	/**
	 * Doctor's real name, passed to the chat screen as its title.
	 */
	private String doctor_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Image options built once here serve every avatar and attachment in the fragment. The
		// thumbnail placeholder covers an empty URI, a failed load and a load in progress, and
		// images fade in over 100 ms from memory or disc cache.
		super.onCreate(savedInstanceState);
		// 配置imageLoader
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.pic_thumb)
				.showImageOnFail(R.drawable.pic_thumb)
				.showStubImage(R.drawable.pic_thumb).cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_consultation_zoom,
				null);
		initView(rootView);
		// Must follow initView, because the response handler writes into the views that initView
		// looks up.
		initData();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saves the draft on every pause, but only after handleData has opened the consultation's
		// preference file.
		if (sp != null) {
			saveCache();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// The clips' rows go with the view, so a clip still playing stops and its player is freed.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroyView();
	}

	/**
	 * Handles the department transfer reply. Status "ok" switches to the empty view; any other
	 * status, a parse error or a failure leaves the screen as it is.
	 */
	private JsonHttpResponseHandler mChangeHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		public void onStart() {
		};

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (null != response) {
					String status = response.getString("status");
					if (status.equals("ok")) {
						empty.setVisibility(View.VISIBLE);
						ll_all.setVisibility(View.GONE);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * 获取详情状态,空的话还是显示默认,非空的话按照response去显示
	 */
	private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		// The loading dialog opened here is dismissed on both success and failure.
		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(getActivity(), "加载中...",
					Toast.LENGTH_LONG, true);
		};

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (null != response) {
					String status = response.getString("status");
					if (status.equals("ok")) {
						if (response.getJSONObject("data").has("consultation")) {
							empty.setVisibility(View.GONE);
							ll_all.setVisibility(View.VISIBLE);
							handleData(response.getJSONObject("data"));
						} else {
							empty.setVisibility(View.VISIBLE);
							ll_all.setVisibility(View.GONE);
						}
					} else {
						// A non-ok status shows the server's own message and leaves both views
						// unchanged.
						ToastUtil.showToast(getActivity(),
								response.getString("message"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(getActivity(), "加载数据出错");
		}
	};

	/**
	 * Sends the single detail request with the app's auth value; the outcome arrives in
	 * mResponseHandler.
	 */
	private void initData() {
		HttpRequestApi
				.consultationRoom(SpecDoctorApplication.app.getAuth(),
						mResponseHandler);
	}

	private void initView(View v) {
		((TextView) v.findViewById(R.id.tv_title)).setText("会诊室");
		ImageView iv_back = (ImageView) v.findViewById(R.id.btn_back);
		empty = v.findViewById(R.id.empty);
		ll_all = v.findViewById(R.id.ll_all);
		iv_header_patient = (ImageView) v.findViewById(R.id.iv_header_patient);
		tv_name_patient = (TextView) v.findViewById(R.id.tv_name_patient);
		tv_gender_old = (TextView) v.findViewById(R.id.tv_gender_old);
		tv_reason = (TextView) v.findViewById(R.id.tv_reason);
		iv_tang = (ImageView) v.findViewById(R.id.iv_tang);
		tv_keshi = (TextView) v.findViewById(R.id.tv_keshi);
		iv_header_doctor = (ImageView) v.findViewById(R.id.iv_header_doctor);
		tv_name_doctor = (TextView) v.findViewById(R.id.tv_name_doctor);
		tv_zhicheng = (TextView) v.findViewById(R.id.tv_zhicheng);
		tv_fenxi = (TextView) v.findViewById(R.id.tv_fenxi);
		tv_yaodian = (TextView) v.findViewById(R.id.tv_yaodian);
		tv_question = (TextView) v.findViewById(R.id.tv_question);
		ll_question = v.findViewById(R.id.ll_question);
		et_fenxi_spec = (EditText) v.findViewById(R.id.tv_result_spec);
		et_yaodian_spec = (EditText) v.findViewById(R.id.tv_advise_spec);
		et_reply_spec = (EditText) v.findViewById(R.id.tv_reply_spec);
		ll_reply_spec = v.findViewById(R.id.ll_reply_spec);

		ll_container = (LinearLayout) v.findViewById(R.id.ll_container);
		ll_container_voice = (LinearLayout) v
				.findViewById(R.id.ll_voice_container);
		// 专家端
		ll_container_voice_spec = (LinearLayout) v
				.findViewById(R.id.ll_voice_container_spec);
		iv_header_spec = (ImageView) v.findViewById(R.id.iv_header_spec);
		tv_name_spec = (TextView) v.findViewById(R.id.tv_name_spec);
		tv_zhicheng_spec = (TextView) v.findViewById(R.id.tv_zhicheng_spec);

		v.findViewById(R.id.btn_finish).setOnClickListener(this);
		v.findViewById(R.id.iv_communicate).setOnClickListener(this);
		v.findViewById(R.id.iv_record_spec).setOnClickListener(this);

		tv_keshi.setOnClickListener(this);
		tv_reason.setOnClickListener(this);
		iv_header_patient.setOnClickListener(this);
		iv_header_doctor.setOnClickListener(this);
		iv_header_spec.setOnClickListener(this);
		// Hides the back button and registers this fragment as MainActivity's record callback, so
		// each finished recording arrives in onRecordSuccess. The cast requires the host activity
		// to be MainActivity.
		iv_back.setVisibility(View.GONE);

		((MainActivity) getActivity()).setOnRecordSuccessed(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish: // 完成（专家端按钮）
			// 传文字和语音
			// voiceUrl与voiceLength一一对应,均以,分隔
			String result = et_fenxi_spec.getEditableText().toString();
			String suggestion = et_yaodian_spec.getEditableText().toString();
			String specialist_reply = et_reply_spec.getEditableText()
					.toString();
			// The diagnosis is checked before the advice, so only the first empty one is reported;
			// the reply may stay empty. Clips travel as two comma lists drawn from the maps, for
			// example uploaded paths "a.amr,b.amr" with lengths "12,5".
			if (TextUtils.isEmpty(result)) {
				ToastUtil.showToast(getActivity(), "诊断结果不能为空");
			} else if (TextUtils.isEmpty(suggestion)) {
				ToastUtil.showToast(getActivity(), "病情建议不能为空");
			} else {
				// 服务器上返回的音频地址
				HttpRequestApi.consultationSpeialistCommit(
						SpecDoctorApplication.app.getAuth(), id, result,
						suggestion, specialist_reply, getMapValues(voiceUrl),
						getMapValues(voiceLength), mCommitHandler);
			}
			break;
		case R.id.iv_header_patient: // 病人头像
			Intent intent2 = new Intent(getActivity(),
					SpecDoctorWebActivity.class);
			String url_temp = Api.HOST_HTML5
					+ "/index.php/patient/SpecialistViewPatient/patient_id/"
					+ patient_id;
			intent2.putExtra("title", "会员详情");
			intent2.putExtra("url", url_temp);
			startActivity(intent2);

			break;
		// Reason type "1" builds a URL from ncd_id and "2" from i_id. Any other value starts the
		// web activity with no url or title extras.
		case R.id.tv_reason: // 来源：慢病详情或者慢病随访
			Intent intent = new Intent(getActivity(),
					SpecDoctorWebActivity.class);
			if ("1".equals(reason_type)) {// 慢病随访
				String url = Api.HOST_HTML5
						+ "/index.php/patient/DoctorViewPatient/patient_id/"
						+ patient_id + "/ncd_id/" + ncd_id + "/redirect/1";
				intent.putExtra("url", url);
				intent.putExtra("title", "慢病随访");
			} else if ("2".equals(reason_type)) {// 慢病详情
				String url = Api.HOST_HTML5
						+ "/index.php/patient/DoctorViewPatient/patient_id/"
						+ patient_id + "/i_id/" + i_id + "/redirect/2";
				intent.putExtra("url", url);
				intent.putExtra("title", "慢病详情");
			}
			startActivity(intent);
			break;
		case R.id.tv_keshi: // 转科
			// The transfer asks for confirmation first; only "确定" opens the department list.
			alertDialog();
			break;
		case R.id.iv_header_doctor: // 医生
			Intent doctor = new Intent(getActivity(),
					SpecDoctorWebActivity.class);
			String url_doc = Api.HOST_HTML5
					+ "/index.php/doctor/otherViewDoctor/user_id/"
					+ doctor_id;
			doctor.putExtra("title", "医生详情");
			doctor.putExtra("url", url_doc);
			startActivity(doctor);
			break;
		case R.id.iv_header_spec: // 专家
			Intent spec = new Intent(getActivity(), SpecDoctorWebActivity.class);
			String url_spec = Api.HOST_HTML5
					+ "/index.php/specialist/index/user_id/" + spec_doctor_id;
			spec.putExtra("title", "医生详情");
			spec.putExtra("url", url_spec);
			startActivity(spec);
			break;
		case R.id.iv_communicate: // 沟通
			// Chat opens only once handleData has supplied the doctor's user id.
			if (!TextUtils.isEmpty(doctor_user_id)) {
				RongIM.getInstance().startPrivateChat(getActivity(),
						doctor_user_id, doctor_name);
			}
			break;
		case R.id.iv_record_spec: // 专家录音
			// Counts only clips still in the map, since deleting one removes its key. With 9 clips
			// the recorder opens and a tenth can be added; with 10 the toast appears instead.
			if (voiceUrl.size() > 9) {
				ToastUtil.showToast(getActivity(), "录音最多10条");
			} else {
				Intent intent3 = new Intent(getActivity(),
						RecordVoiceActivity.class);
				startActivityForResult(intent3, 3);
			}

			break;
		default:
			break;
		}
	}


	/**
	 * Shows every department title. Picking the current one only toasts. Any other pick looks up
	 * its id by title in keshiMap and sends the transfer, whose result goes to mChangeHandler. If
	 * titles repeat, the id put last wins.
	 */
	private void changeDepartment() {
		Dialog builder = new AlertDialog.Builder(getActivity()).setItems(
				list.toArray(new String[list.size()]),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (list.get(which).equals(keshiName)) {
							ToastUtil.showToast(getActivity(), "当前科室已经是"
									+ keshiName);
						} else {
							String department_id = keshiMap.get(list.get(which));
							HttpRequestApi.changeDepartment(
									SpecDoctorApplication.app.getAuth(), id,
									department_id, mChangeHandler);
						}
					}

				}).create();
		builder.show();
	}

	/** 弹出提示dialog */
	private void alertDialog() {
		// Cancel only closes the dialog; confirm chains to changeDepartment.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("你确定转诊吗？\n\n");
		// 自定义取消按钮
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// 自定义提交按钮
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						changeDepartment();
					}
				});
		builder.create().show();
	}
	/**
	 * Adds one read-only thumbnail row to ll_container with its delete icon hidden. Tapping the
	 * image opens the full picture from its remote URL. Rows sit side by side with a 20 pixel
	 * right margin.
	 */
	private void handleImage(final String imageUrl) {
		// 只展示图片，隐藏删除按钮
				View itemView = getActivity().getLayoutInflater().inflate(
						R.layout.view_huizhen_image, null);
				ImageView iv_image = (ImageView) itemView
						.findViewById(R.id.iv_huizhendan);
				ImageView iv_delete_image = (ImageView) itemView
						.findViewById(R.id.iv_huizhendan_delete);
				iv_delete_image.setVisibility(View.GONE);

				iv_image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(getActivity(), ImageShowActivity.class);
						intent.putExtra("remote_url", imageUrl);
						startActivity(intent);
					}
				});

				ImageLoader.getInstance().displayImage(imageUrl, iv_image,
						options);
				ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				marginLayoutParams.setMargins(0, 0, 20, 0);
				ll_container.addView(itemView, marginLayoutParams);
	}

	// 只读的录音条目（隐藏删除按钮）
	private void handleVoice(final String url, String time,
			LinearLayout ll_contain) {
		// Builds a read-only row for one of the doctor's clips; tapping the bar streams the clip's
		// URL through playMedia.
		View itemView = getActivity().getLayoutInflater().inflate(
				R.layout.view_huizhendan_record, null);
		ImageView iv_blue = (ImageView) itemView.findViewById(R.id.iv_blue);
		TextView tv_record_time = (TextView) itemView
				.findViewById(R.id.tv_record_time);
		tv_record_time.setText(time + "\"");
		ImageView iv_delete_record = (ImageView) itemView
				.findViewById(R.id.iv_delete_record);
		iv_delete_record.setVisibility(View.GONE);
		// 设置录音的长度
		float len = Float.parseFloat(time);
		// time must parse as a number. A NumberFormatException here propagates to handleData,
		// which shows the load error and stops filling the rest of the view.
		float density = ScreenUtil.getScreenDensity(getActivity());
		// 此处确立最大值
		int maxLen = (int) (ScreenUtil.getScreenWidth(getActivity()) * 0.7);

		// The bar grows 10 dp per second on a 150 px base and is capped at 70% of the screen
		// width. At density 2, a 5 s clip gives 150 + 5×2×10 = 250 px, while a 60 s clip gives
		// 1350 px, capped to 756 px on a 1080 px wide screen. The height is 40 dp, or 80 px at
		// density 2.
		int width = (int) (150 + len * density * 10);
		width = width > maxLen ? maxLen : width;
		int height = (int) (40 * density);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		iv_blue.setLayoutParams(layoutParams);
		iv_blue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				playMedia(url);
			}
		});
		ll_contain.addView(itemView);

	}

	/**
	 * Only one player exists at a time, so starting any clip stops and frees the one playing
	 * before.
	 */
	private MediaPlayer mediaPlayer;

	private void playMedia(String url) {
		// The previous player is released before a new one is made, so two clips never overlap.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else {
			mediaPlayer.release();
			mediaPlayer = null;
			mediaPlayer = new MediaPlayer();
		}
		try {
			mediaPlayer.setDataSource(getActivity(), Uri.parse(url));
			// The clip loads in the background and starts once it is prepared. Failures are logged
			// and nothing plays.
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// 需要进行捕获
		try {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// Frees the player once a clip ends. The field still refers to it until the
					// next playMedia call or onDestroyView replaces it.
					mp.release();
				}
			});
		} catch (IllegalArgumentException e) {
			Toast.makeText(getActivity(), getString(R.string.common_recode_tip_3), Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			Toast.makeText(getActivity(), getString(R.string.common_recode_tip_3), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fills every section from the detail response in order. Any exception, such as a missing key
	 * or a non-numeric grade or duration, stops filling at that point and shows the load error.
	 * Later sections then keep their previous content, and the cached draft is not loaded.
	 */
	protected void handleData(JSONObject jsonObject) {
		// The department list is rebuilt from scratch, while keshiMap keeps old titles and
		// overwrites matching ones.
		try {
			JSONArray departments = jsonObject.getJSONArray("departments");
			list.clear();
			int len = departments.length();
			for (int i = 0; i < len; i++) {
				JSONObject department = departments.getJSONObject(i);
				list.add(department.getString("title"));
				keshiMap.put(department.getString("title"),
						department.getString("id"));

			}

			JSONObject patient = jsonObject.getJSONObject("patient");
			JSONObject info = patient.getJSONObject("info");
			String avatar = info.getString("avatar");
			String name = info.getString("realname");
			// 1为男，其余按女处理
			String gender = info.getString("gender");
			String age = info.getString("age");
			// The literal text "null" for age is shown as 0.
			age = "null".equals(age) ? "0" : age;
			String reason = patient.getString("reason");
			boolean isMan = "1".equals(gender);
			// An avatar that is the text "null" or empty falls back to a default picture chosen by
			// gender: "1" picks the male picture, and any other value the female one.
			if (!avatar.equals("null") && !TextUtils.isEmpty(avatar)) {
				ImageLoader.getInstance().displayImage(avatar,
						iv_header_patient, options);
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

			// iv_tang is visible only when ncd_case is a non-empty array. A missing key, a value
			// that is not an array, or an empty array all hide it.
			if (jsonObject.getJSONObject("patient").has("ncd_case")) {
				JSONArray ncd_array = jsonObject.getJSONObject("patient")
						.optJSONArray("ncd_case");
				if (ncd_array == null) {
					iv_tang.setVisibility(View.GONE);
				} else if (ncd_array.length() > 0) {
					iv_tang.setVisibility(View.VISIBLE);
				} else {
					iv_tang.setVisibility(View.GONE);
				}
			} else {
				iv_tang.setVisibility(View.GONE);
			}

			JSONObject doctor = jsonObject.getJSONObject("doctor");
			JSONObject doctorinfo = doctor.getJSONObject("info");
			String doctor_avater = doctorinfo.getString("avatar");
			String doctor_grade = doctorinfo.getString("grade");
			String doctor_name = doctorinfo.getString("realname");
			this.doctor_name = doctor_name;
			tv_name_doctor.setText(doctor_name);
			ImageLoader.getInstance().displayImage(doctor_avater,
					iv_header_doctor, options);

			JSONArray gradeArr = jsonObject.getJSONArray("gradeArr");
			List<String> gradeList = new ArrayList<String>();
			for (int i = 0; i < gradeArr.length(); i++) {
				gradeList.add(gradeArr.getString(i));
			}
			// grade is a 1-based index into gradeArr, so "2" shows gradeArr[1]. Zero or below
			// leaves the title text unchanged, and a value past the array's end throws and ends
			// filling through the catch.
			if (!"null".equals(doctor_grade) && !TextUtils.isEmpty(doctor_grade)) {
				int grade = Integer.parseInt(doctor_grade);
				if (grade > 0) {
					tv_zhicheng.setText(gradeList.get(grade - 1));
				}
			}

			// 主要内容
			JSONObject consultation = jsonObject.getJSONObject("consultation");
			reason_type = consultation.getString("reason_type");
			i_id = consultation.getString("id");
			patient_id = consultation.getString("patient_user_id");
			doctor_id = consultation.getString("doctor_user_id");
			spec_doctor_id = consultation.getString("specialist_user_id");
			// 每个会诊单单独缓存专家填写的内容
			sp = getActivity().getSharedPreferences(i_id, Context.MODE_PRIVATE);			
			// When ncd_id is absent, the value from an earlier load stays in place.
			if (jsonObject.getJSONObject("patient").has("ncd_id")) {
				ncd_id = jsonObject.getJSONObject("patient").getString("ncd_id");
			}

			// When department is absent, both the label and keshiName keep their earlier values.
			if (consultation.has("department")) {
				String keshi = consultation.getString("department");
				tv_keshi.setText(keshi);
				this.keshiName = keshi;
			}

			doctor_user_id = consultation.getString("doctor_user_id");
			id = consultation.getString("id");
			tv_fenxi.setText(consultation.getString("summary"));
			tv_yaodian.setText(consultation.getString("target"));
			String question = consultation.getString("doctor_question");
			// The doctor's question and the specialist's reply field are shown or hidden together,
			// so a reply can be entered only when a question exists.
			if (!TextUtils.isEmpty(question) && !"null".equals(question)) {
				ll_question.setVisibility(View.VISIBLE);
				ll_reply_spec.setVisibility(View.VISIBLE);
				tv_question.setText(question);
			} else {
				ll_question.setVisibility(View.GONE);
				ll_reply_spec.setVisibility(View.GONE);
			}

			// 会诊单图片
			if (ll_container.getChildCount() > 0) {
				ll_container.removeAllViews();
			}
			JSONArray iamgeArr = consultation.getJSONArray("summary_img");
			List<String> images = new ArrayList<String>();
			for (int i = 0; i < iamgeArr.length(); i++) {
				JSONObject image = iamgeArr.getJSONObject(i);
				images.add(image.getString("src"));
			}
			for (int i = 0; i < images.size(); i++) {
				handleImage(images.get(i));
			}

			// 展示医生录音列表
			if (ll_container_voice.getChildCount() > 0) {
				ll_container_voice.removeAllViews();
			}
			audioList.clear();
			audioTimeList.clear();
			// Each clip needs "audio" and "size" keys, and its size is later parsed as a float for
			// the bar width.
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

			// 解析专家信息
			JSONObject specialist = jsonObject.getJSONObject("specialist");
			// Specialist details are optional; without "info" the specialist's avatar, title and
			// name stay as they were.
			if (specialist.has("info")) {
				JSONObject specInfo = jsonObject.getJSONObject("specialist")
						.getJSONObject("info");
				String av = specInfo.getString("avatar");
				ImageLoader.getInstance().displayImage(av, iv_header_spec,
						options);
				String grade_spec = specInfo.getString("doctor_grade");
				if (!"null".equals(grade_spec) && !TextUtils.isEmpty(grade_spec)) {
					int grade = Integer.parseInt(grade_spec);
					if (grade > 0) {
						tv_zhicheng_spec.setText(gradeList.get(grade - 1));
					}
				}

				tv_name_spec.setText(specInfo.getString("realname"));
			}
			//读取缓存的值
			initCache();
		} catch (Exception e) {
			ToastUtil.showToast(getActivity(), "加载数据出错");
		}
	}

	// 将HH:mm:ss类型的字符串转换为int秒的字符串
	private String transTime(String oldtime) {
		// Converts "HH:mm:ss" to whole seconds, so "00:01:05" becomes "65". Empty input returns
		// "". Fewer than three parts or a non-numeric part throws, and the exception reaches the
		// caller.
		if (TextUtils.isEmpty(oldtime))
			return "";
		String[] times = oldtime.trim().split(":");
		int hour = Integer.parseInt(times[0]);
		int min = Integer.parseInt(times[1]);
		int sec = Integer.parseInt(times[2]);
		return (hour * 60 * 60 + min * 60 + sec) + "";
	}

	// 专家结束会诊
	private JsonHttpResponseHandler mCommitHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(getActivity(), "正在上传...",
					Toast.LENGTH_LONG, true);
		};

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (null != response
						&& response.getString("status").equals("ok")) {
					// 返回为空
					empty.setVisibility(View.VISIBLE);
					ll_all.setVisibility(View.GONE);
				} else {
					ToastUtil.showToast(getActivity(), "上传录音失败，请重新录入");
				}
			} catch (JSONException e) {
				ToastUtil.showToast(getActivity(), "上传录音失败，请重新录入");
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(getActivity(), "上传录音失败，请重新录入");
		}
	};

	/**
	 * 提取map中的key,以","分隔开来
	 * 
	 * @param map
	 */
	private String getMapKey(Map<String, String> map) {
		// Joins the keys in map order with commas and no trailing comma, so keys "/a","/b" give
		// "/a,/b" and an empty map gives "".
		StringBuilder builder = new StringBuilder();
		Set<String> keySet = map.keySet();
		List<String> array = new ArrayList<String>(keySet);
		for (int i = 0; i < array.size(); i++) {
			if (i == array.size() - 1) {
				builder.append(array.get(i));
			} else {
				builder.append(array.get(i));
				builder.append(",");
			}
		}

		return builder.toString();
	}

	/**
	 * 提取map中的value，以","分隔开来
	 * 
	 * @param map
	 */
	private String getMapValues(Map<String, String> map) {
		// Uses the same join as getMapKey. For one TreeMap, keys and values come out in matching
		// order, which keeps the three cached lists aligned.
		StringBuilder builder = new StringBuilder();
		Collection<String> values = map.values();
		List<String> array = new ArrayList<String>(values);
		for (int i = 0; i < array.size(); i++) {
			if (i == array.size() - 1) {
				builder.append(array.get(i));
			} else {
				builder.append(array.get(i));
				builder.append(",");
			}
		}

		return builder.toString();
	}

	private void handleVoice(final String voicePath, String remoteVoice,
			String time) {
		// Adds a deletable row for a freshly uploaded clip and stores it in both maps under its
		// local path. An empty path adds nothing. The same path added twice replaces its map
		// entries but shows a second row.
		if (TextUtils.isEmpty(voicePath))
			return;
		// 含有一个X号的执行删除操作
		final View itemView = getActivity().getLayoutInflater().inflate(
				R.layout.view_huizhendan_record, null);
		ImageView iv_blue = (ImageView) itemView.findViewById(R.id.iv_blue);
		TextView tv_record_time = (TextView) itemView
				.findViewById(R.id.tv_record_time);
		tv_record_time.setText(time + "\"");
		ImageView iv_delete_record = (ImageView) itemView
				.findViewById(R.id.iv_delete_record);
		iv_blue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playMedia(voicePath);
			}
		});
		// Deleting only hides the row. Dropping both keys is what keeps the clip out of the
		// submit, the draft and the 10-clip count.
		iv_delete_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemView.setVisibility(View.GONE);
				if (voiceUrl.containsKey(voicePath)) {
					voiceUrl.remove(voicePath);
				}
				if (voiceLength.containsKey(voicePath)) {
					voiceLength.remove(voicePath);
				}

			}
		});
		ll_container_voice_spec.addView(itemView);
		voiceUrl.put(voicePath, remoteVoice);
		voiceLength.put(voicePath, time);
	}

	/**
	 * Holds the latest recording between onRecordSuccess and the upload reply. A second recording
	 * finished before the first reply arrives overwrites both values.
	 */
	private String currentVoice, currentTime;

	@Override
	public void onRecordSuccess(String url, String time) {
		// The duration is converted to seconds before the upload starts, so a malformed time
		// throws here and no upload is sent.
		currentVoice = url;
		currentTime = transTime(time);
		HttpRequestApi.uploadAudio(url,
				SpecDoctorApplication.app.getAuth(), mAudioHandler);
	}

	/**
	 * On status "ok", data.relative_file becomes the clip's server path and the row is added
	 * through handleVoice. Any other outcome toasts, and the recording never enters the maps.
	 */
	private JsonHttpResponseHandler mAudioHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(getActivity(), "正在上传...",
					Toast.LENGTH_LONG, true);
		};

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (null != response
						&& response.getString("status").equals("ok")) {
					String relative_file = response.getJSONObject("data")
							.getString("relative_file");
					handleVoice(currentVoice, relative_file, currentTime);

				} else {
					ToastUtil.showToast(getActivity(), "上传录音失败，请重新录入");
				}

			} catch (JSONException e) {
				ToastUtil.showToast(getActivity(), "上传录音失败，请重新录入");
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(getActivity(), "上传录音失败，请重新录入");
		}
	};

	/**
	 * 保存到本地
	 */
	private void saveCache(){
		// Stores the three texts plus three comma lists: voiceUrl's keys as local paths, its
		// values as server paths and voiceLength's values as durations. commit writes them before
		// onPause returns.
		String result = et_fenxi_spec.getEditableText().toString();
		String advice = et_yaodian_spec.getEditableText().toString();
		String reply = et_reply_spec.getEditableText().toString();
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("result", result);
		editor.putString("advice", advice);
		editor.putString("reply", reply);
		editor.putString("audio_local", getMapKey(voiceUrl));
		editor.putString("audio_http", getMapValues(voiceUrl));
		editor.putString("audio_time", getMapValues(voiceLength));
		editor.commit();
	}
	/**
	 * 从本地读取缓存的会诊单内容
	 */
	private void initCache(){
		String result = sp.getString("result", "");
		String advice = sp.getString("advice", "");
		String reply = sp.getString("reply", "");
		et_fenxi_spec.setText(result);
		et_yaodian_spec.setText(advice);
		et_reply_spec.setText(reply);
		//处理服务器音频和本地音频和时间长度
		String audio_http = sp.getString("audio_http", "");
		String audio_local = sp.getString("audio_local", "");
		String audio_time = sp.getString("audio_time", "");
		// The maps then hold this consultation's recordings alone, not those of one shown before.
		voiceUrl.clear();
		voiceLength.clear();
		parseList(audio_local, audio_http, audio_time);
		// Rows are rebuilt from voiceLength, so each one plays its local path and shows the cached
		// duration.
		if(voiceUrl.size() > 0){
			Iterator<Map.Entry<String, String>> entries = voiceLength.entrySet().iterator();
			while(entries.hasNext()){
				Map.Entry<String, String> entry = entries.next();
				System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue()+"");
				initVoice(entry.getKey(), entry.getValue(),ll_container_voice_spec);
			}
		}
	}
	/**
	 * Like the read-only row in width and height, but deletable and playing the local file. It
	 * writes nothing to the maps, because parseList has already filled them.
	 */
	private void initVoice(final String localVoic, String time,LinearLayout container) {
		// 含有一个X号的执行删除操作
		final View itemView = getActivity().getLayoutInflater().inflate(
				R.layout.view_huizhendan_record, null);
		ImageView iv_blue = (ImageView) itemView.findViewById(R.id.iv_blue);
		TextView tv_record_time = (TextView) itemView
				.findViewById(R.id.tv_record_time);
		tv_record_time.setText(time + "\"");
		ImageView iv_delete_record = (ImageView) itemView
				.findViewById(R.id.iv_delete_record);
		
		// 设置录音的长度
		float len = Float.parseFloat(time);
		float density = ScreenUtil.getScreenDensity(getActivity());
		// 此处确立最大值
		int maxLen = (int) (ScreenUtil.getScreenWidth(getActivity()) * 0.7);

		int width = (int) (150 + len * density * 10);
		width = width > maxLen ? maxLen : width;
		int height = (int) (40 * density);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		iv_blue.setLayoutParams(layoutParams);
		
		iv_blue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playMedia(localVoic);
			}
		});
		iv_delete_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemView.setVisibility(View.GONE);
				voiceUrl.remove(localVoic);
				voiceLength.remove(localVoic);
			}
		});
		container.addView(itemView);
	}
	
	/**
	 * Pairs the three comma lists by index. For example, local "/a,/b", http "u1,u2" and length
	 * "12,5" give voiceUrl {/a=u1, /b=u2} and voiceLength {/a=12, /b=5}. An empty local list adds
	 * nothing. The http and length lists need at least as many items as the local list, or an
	 * index past their end throws.
	 */
	private void parseList(String voiceLocal,String voiceHttp,String voiceLength){
		if(!TextUtils.isEmpty(voiceLocal)){
			String[] local = voiceLocal.split(",");
			String[] http = voiceHttp.split(",");
			String[] length = voiceLength.split(",");
			for (int i = 0; i < local.length; i++) {
				this.voiceUrl.put(local[i], http[i]);
				this.voiceLength.put(local[i], length[i]);
			}
		}
	}
}
