/*
 * Shows the details of one consultation, fetched by the id in the launching intent, and lets the
 * user send a receive request for it. onCreate builds the image options, initView binds the views
 * and click listeners, and initData starts the detail request. mResponseHandler passes the "data"
 * object to handleData, which fills each section and adds image tiles and voice rows. Tapping a
 * voice row calls playMedia. playMedia shares the single mediaPlayer field with onDestroy, so at
 * most one player exists at a time. initView has to run before any response arrives, because
 * handleData writes into the fields it binds.
 */
package com.galriza.specdoctor.ui.activity.consultation;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wjq.lib.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener: the back and finish buttons both route to onClick, which
 * tells them apart by view id.
 */
public class ReceiveConsultationActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_header_patient;
	private TextView tv_name_patient;
	private TextView tv_gender_old;
	private TextView tv_reason;
	private TextView tv_keshi;
	private View rl_explain_top;

	private ImageView iv_header_doctor;
	private ImageView iv_header_doctor_2;
	private TextView tv_name_doctor;
	private TextView tv_name_doctor_2;
	private TextView tv_zhicheng;
	private TextView tv_zhicheng_2;
	private TextView tv_fenxi;
	private TextView tv_explain;
	private TextView tv_yaodian;

	private ImageView iv_header_spec;
	private TextView tv_name_spec;
	private TextView tv_zhicheng_spec;
	private TextView tv_fenxi_spec;
	private TextView tv_yaodian_spec;

	private View ll_fenxi_spec;
	private View ll_yaodin_spec;
	private View ll_explain_text;
	private View rl_spec;

	private LinearLayout ll_container;
	private LinearLayout ll_container_spec;
	private Spinner spinner;

	/**
	 * Parallel lists: entry i of audioList is a clip URL and entry i of audioTimeList is the
	 * length text for that clip. handleData fills them from the requesting doctor's "audio" array.
	 */
	private List<String> audioList=new ArrayList<String>();
	private List<String> audioTimeList=new ArrayList<String>();
	/**
	 * Taken from the "id" extra; it keys the detail request, the receive request and the
	 * preferences file name.
	 */
	private String id;

	/**
	 * The default doctor photo is shown while an image loads, for an empty URI and on failure;
	 * images are cached in memory and on disk and fade in over 100 ms.
	 */
	private DisplayImageOptions options;
	private LinearLayout ll_container_voice;
	private LinearLayout ll_container_voice_spec;
	private LinearLayout ll_container_voice_explain;

	/**
	 * Holds the current player or null; playMedia replaces it and onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer;

	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_consultation);
		// Built before the request starts, because every displayImage call in handleData and
		// handleImage passes these options.
		options=new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.doctor_default_man_photo)
				.showImageOnFail(R.drawable.doctor_default_man_photo)
				.showStubImage(R.drawable.doctor_default_man_photo)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();
		// Views must be bound before initData fires the request, since the response handler writes
		// straight into them.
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
		id=getIntent().getStringExtra("id");
		// The preferences file is named after the consultation id, so each consultation gets its
		// own file.
		sp = getSharedPreferences(id, MODE_PRIVATE);
		// The call returns at once; the result arrives later in mResponseHandler, which calls
		// handleData.
		HttpRequestApi.getConsulationDetail(getAuth(),id,mResponseHandler);
	}

	private void initView() {
		TextView tv_title=(TextView) findViewById(R.id.tv_title);
		tv_title.setText("会诊详情");
		ImageView iv_back=(ImageView) findViewById(R.id.btn_back);
		iv_header_patient=(ImageView) findViewById(R.id.iv_header_patient);
		tv_name_patient=(TextView) findViewById(R.id.tv_name_patient);
		tv_gender_old=(TextView) findViewById(R.id.tv_gender_old);
		tv_reason=(TextView) findViewById(R.id.tv_reason);
		tv_keshi=(TextView) findViewById(R.id.tv_keshi);

		iv_header_doctor=(ImageView) findViewById(R.id.iv_header_doctor);
		tv_name_doctor=(TextView) findViewById(R.id.tv_name_doctor);
		tv_zhicheng=(TextView) findViewById(R.id.tv_zhicheng);
		tv_fenxi=(TextView) findViewById(R.id.tv_fenxi);
		tv_yaodian=(TextView) findViewById(R.id.tv_yaodian);

		tv_fenxi_spec=(TextView) findViewById(R.id.tv_result_spec);
		tv_yaodian_spec=(TextView) findViewById(R.id.tv_advise_spec);
		ll_fenxi_spec=findViewById(R.id.ll_spec_summary);
		ll_yaodin_spec=findViewById(R.id.ll_advise_spec);

		ll_explain_text=findViewById(R.id.ll_explain_text);
		rl_explain_top=findViewById(R.id.rl_explain_top);
		iv_header_doctor_2=(ImageView) findViewById(R.id.iv_header_doctor_2);
		tv_name_doctor_2=(TextView) findViewById(R.id.tv_name_doctor_2);
		tv_zhicheng_2=(TextView) findViewById(R.id.tv_zhicheng_2);
		tv_explain=(TextView) findViewById(R.id.tv_explain);

		ll_container=(LinearLayout) findViewById(R.id.ll_container);
		ll_container_spec=(LinearLayout) findViewById(R.id.ll_container_spec);
		ll_container_voice=(LinearLayout) findViewById(R.id.ll_voice_container);
		ll_container_voice_spec=(LinearLayout) findViewById(R.id.ll_voice_container_spec);
		ll_container_voice_explain=(LinearLayout) findViewById(R.id.ll_voice_container_explain);

		rl_spec=findViewById(R.id.rl_spec);
		iv_header_spec=(ImageView) findViewById(R.id.iv_header_spec);
		tv_name_spec=(TextView) findViewById(R.id.tv_name_spec);
		tv_zhicheng_spec=(TextView) findViewById(R.id.tv_zhicheng_spec);
		findViewById(R.id.btn_finish).setOnClickListener(this);
		iv_back.setOnClickListener(this);

	}

	private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(JSONObject jsonObj) {
			if (dialog!=null) {
				dialog.dismiss();
			}

			try {
				// Only a body whose "status" is exactly "ok" reaches handleData. A missing
				// "status" or "data" key throws JSONException, which is logged, and the screen
				// stays unfilled.
				if (jsonObj != null && jsonObj.getString("status").equals("ok")) {
					JSONObject data = jsonObj.getJSONObject("data");
					handleData(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			// A failed request leaves the views empty; nothing beyond dismissing the dialog
			// happens here.
			if (dialog!=null) {
				dialog.dismiss();
			}
		}
	};


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_finish:
			// Sends the receive request for the same id; its response goes to mReceiveHandler, not
			// to the detail handler.
			HttpRequestApi.receiveConsulation(getAuth(),id,mReceiveHandler);
			break;
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	private JsonHttpResponseHandler mReceiveHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		@Override
		public void onStart() {
		}

		@Override
		public void onSuccess(JSONObject jsonObj) {
			if (dialog!=null) {
				dialog.dismiss();
			}
			if (jsonObj != null) {
				// A response without a "status" key throws here; the exception is logged and
				// nothing else changes.
				try {
					jsonObj.getString("status").equals("ok");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(Throwable error) {
			if (dialog!=null) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Adds one image tile per call to ll_container, in call order. The tile's delete icon is
	 * hidden, so tiles can only be viewed.
	 */
	private void handleImage(String url) {
		View rl=getLayoutInflater().inflate(R.layout.view_huizhen_image, null);
		ImageView iv_image=(ImageView) rl.findViewById(R.id.iv_huizhendan);
		ImageView iv_delete=(ImageView) rl.findViewById(R.id.iv_huizhendan_delete);
		iv_delete.setVisibility(View.GONE);
		ImageLoader.getInstance().displayImage(url, iv_image, options);
		// Width and height are both 300 pixels, whatever the image's own size.
		ll_container.addView(rl, 300, 300);

	}
	/**
	 * Appends one voice row to the given container, so one method serves the doctor, specialist
	 * and explanation sections. The length text gets a trailing double quote; for example, "12"
	 * shows as 12". Tapping the blue icon plays the row's URL.
	 */
	private void handleVoice(final String url,String time,LinearLayout ll_contain) {
		View view=getLayoutInflater().inflate(R.layout.view_huizhendan_record, null);
		ImageView iv_blue=(ImageView) view.findViewById(R.id.iv_blue);
		TextView tv_time=(TextView) view.findViewById(R.id.tv_record_time);
		tv_time.setText(time+"\"");
		ImageView iv_del=(ImageView) view.findViewById(R.id.iv_delete_record);
		iv_del.setVisibility(View.GONE);

		iv_blue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playMedia(url);
			}
		});

		ll_contain.addView(view);

	}
	/**
	 * Each call releases any earlier player and builds a new one, so only one clip plays at a
	 * time. The clip is loaded in the background and starts once it is prepared; a clip that
	 * cannot be loaded shows a message.
	 */
	private void playMedia(String urlStr) {
		// An earlier player is released before a new one is made, so a clip already playing stops
		// and its resources are freed.
		if(mediaPlayer==null){
			mediaPlayer=new MediaPlayer();
		}else{
			mediaPlayer.release();
			mediaPlayer=null;
			mediaPlayer=new MediaPlayer();
		}
		try {
			// Any of the three exceptions caught below shows the same toast and leaves this player
			// unprepared, so it never starts.
			mediaPlayer.setDataSource(ReceiveConsultationActivity.this,Uri.parse(urlStr));
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Toast.makeText(ReceiveConsultationActivity.this, getString(R.string.common_recode_tip_3), Toast.LENGTH_SHORT).show();
					// Returning false means MediaPlayer also calls the completion listener, so a
					// player that fails still gets released in onCompletion.
					return false;
				}
			});
			// Preparing happens off the calling thread; onPrepared above starts playback once it
			// is done.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Toast.makeText(ReceiveConsultationActivity.this, getString(R.string.common_recode_tip_3), Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Toast.makeText(ReceiveConsultationActivity.this, getString(R.string.common_recode_tip_3), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(ReceiveConsultationActivity.this, getString(R.string.common_recode_tip_3), Toast.LENGTH_SHORT).show();
		}
		// This sits in its own try after the first one, so the completion listener is attached
		// even when setDataSource failed.
		try {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
		} catch (IllegalArgumentException e) {
			Toast.makeText(ReceiveConsultationActivity.this, getString(R.string.common_recode_tip_3), Toast.LENGTH_SHORT).show();
		} catch (IllegalStateException e) {
			Toast.makeText(ReceiveConsultationActivity.this, getString(R.string.common_recode_tip_3), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Fills the patient, doctor, image, audio, specialist and explanation sections in that order.
	 * One catch covers all of it, so the first missing key or bad number stops everything after
	 * it.
	 */
	protected void handleData(JSONObject data) {
		try {
			JSONObject patient = data.getJSONObject("patient");
			JSONObject patientInfo = patient.getJSONObject("info");
			String avatar=patientInfo.getString("avatar");
			String name=patientInfo.getString("realname");
			String gender=patientInfo.getString("gender");
			String age=patientInfo.getString("age");
			String reason=data.getJSONObject("patient").getString("reason");
			// Only a gender of exactly "1" takes the first branch for both the default photo and
			// the label; any other text takes the second branch.
			boolean isMan="1".equals(gender);
			// Android's org.json returns a JSON null through getString as the text "null", so that
			// case and an empty string both fall back to a gender-based default drawable.
			if ("null".equals(avatar)||TextUtils.isEmpty(avatar)) {
				if (isMan) {
					iv_header_patient.setImageResource(R.drawable.petient_default_man_photo);
				}else{
					iv_header_patient.setImageResource(R.drawable.patient_default_women_photo);
				}
			}else{
				ImageLoader.getInstance().displayImage(avatar, iv_header_patient, options);
			}
			tv_name_patient.setText(name);
			if (isMan) {
				// The label is a gender word, four spaces, the age and a suffix; an age of "45"
				// shows the age as 45 between them.
				tv_gender_old.setText("男    "+age+"岁");
			}else{
				tv_gender_old.setText("女    "+age+"岁");
			}
			tv_reason.setText(reason);

			JSONObject doctor = data.getJSONObject("doctor");
			JSONObject doctorInfo = doctor.getJSONObject("info");
			String avatarUrl=doctorInfo.getString("avatar");
			String zhicheng=doctorInfo.getString("grade");
			String docName=doctorInfo.getString("realname");
			tv_name_doctor.setText(docName);
			// The doctor's avatar goes straight to the loader; an empty URI shows the default from
			// options.
			ImageLoader.getInstance().displayImage(avatarUrl, iv_header_doctor, options);
			
			// gradeArr is a 1-based title lookup shared by the doctor, specialist and explanation
			// sections.
			JSONArray gradeArr = data.getJSONArray("gradeArr");
			List<String> gradeArrList=new ArrayList<String>();
			for (int i = 0; i < gradeArr.length(); i++) {
				gradeArrList.add(gradeArr.getString(i));
			}
			if (!"null".equals(zhicheng) && !TextUtils.isEmpty(zhicheng)) {
				// A grade of "2" selects gradeArrList.get(1). Non-numeric text throws
				// NumberFormatException, which the outer catch takes, so every later section is
				// skipped too.
				int index=Integer.parseInt(zhicheng);
				// A grade of 0 or below, or past the end of the list, leaves the title empty.
				if (index>0 && index<=gradeArrList.size()) {
					tv_zhicheng.setText(gradeArrList.get(index-1));
				}
			}


			JSONObject consultation = data.getJSONObject("consultation");
			// "department" is the only optional consultation key here; "summary", "target" and
			// "summary_img" must all be present.
			if (consultation.has("department")) {
				String keshi=consultation.getString("department");
				tv_keshi.setText(keshi);
			}

			tv_fenxi.setText(consultation.getString("summary"));

			tv_yaodian.setText(consultation.getString("target"));
			// Each element must be an object with a "src" key; two elements give two tiles, in
			// array order.
			JSONArray summary_img = consultation.getJSONArray("summary_img");
			List<String> imageList=new ArrayList<String>();
			for (int i = 0; i < summary_img.length(); i++) {
				imageList.add(summary_img.getJSONObject(i).getString("src"));
			}
			for (int i = 0; i < imageList.size(); i++) {
				handleImage(imageList.get(i));
			}
			//doctor中音频
			JSONArray array = data.getJSONObject("doctor").getJSONArray("audio");
			int len = array.length();
			for (int i = 0; i < len; i++) {
				// Each element needs both "audio" (the URL) and "size" (the length text shown on
				// the row).
				audioList.add(array.getJSONObject(i).getString("audio"));
				audioTimeList.add(array.getJSONObject(i).getString("size"));
			}
			for (int i = 0; i < audioList.size(); i++) {
				handleVoice(audioList.get(i),audioTimeList.get(i), ll_container_voice);
			}
			//专家部分
			JSONObject specialist = data.getJSONObject("specialist");
			// Without an "info" key the specialist views are left as the layout has them, and
			// "result", "suggestion" and the specialist audio are never read.
			if (specialist.has("info")) {
				ll_container_spec.setVisibility(View.VISIBLE);
				ll_container_voice_spec.setVisibility(View.VISIBLE);
				rl_spec.setVisibility(View.VISIBLE);
				ll_fenxi_spec.setVisibility(View.VISIBLE);
				ll_yaodin_spec.setVisibility(View.VISIBLE);
				JSONObject specInfo = data.getJSONObject("specialist").getJSONObject("info");
				String specAvatar = specInfo.getString("avatar");
				ImageLoader.getInstance().displayImage(specAvatar, iv_header_spec, options);
				// The specialist's title key is "doctor_grade", but it indexes the same gradeArr
				// list with the same 1-based range check.
				String specZhicheng=specInfo.getString("doctor_grade");
				if (!"null".equals(specZhicheng) && !TextUtils.isEmpty(specZhicheng)) {
					int index=Integer.parseInt(specZhicheng);
					if (index>0 && index<=gradeArrList.size()) {
						tv_zhicheng_spec.setText(gradeArrList.get(index-1));
					}
				}
				tv_name_spec.setText(specInfo.getString("realname"));
				// The specialist's findings come from the consultation object, not from the
				// specialist object.
				tv_fenxi_spec.setText(consultation.getString("result"));
				tv_yaodian_spec.setText(consultation.getString("suggestion"));

				JSONArray specAudioArray = specialist.getJSONArray("audio");
				len=specAudioArray.length();
				List<String> specAudioList=new ArrayList<String>();
				List<String> specAudioTimeList=new ArrayList<String>();
				for (int i = 0; i < len; i++) {
					specAudioList.add(specAudioArray.getJSONObject(i).getString("audio"));
					specAudioTimeList.add(specAudioArray.getJSONObject(i).getString("size"));
				}
				for (int i = 0; i < specAudioList.size(); i++) {
					handleVoice(specAudioList.get(i),specAudioTimeList.get(i),ll_container_voice_spec);
				}

			}
			//被会诊医生说明模块
			//			7被会诊医生说明
			String status=consultation.getString("status");
			// The explanation section appears only when status is exactly the text "7". It reuses
			// docName, avatarUrl and zhicheng from the doctor part instead of reading them again.
			if ("7".equals(status)) {
				rl_explain_top.setVisibility(View.VISIBLE);
				ll_explain_text.setVisibility(View.VISIBLE);
				ll_container_voice_explain.setVisibility(View.VISIBLE);

				tv_name_doctor_2.setText(docName);
				ImageLoader.getInstance().displayImage(avatarUrl, iv_header_doctor_2, options);
				if (!"null".equals(zhicheng) && !TextUtils.isEmpty(zhicheng)) {
					int index=Integer.parseInt(zhicheng);
					if (index>0 && index<=gradeArrList.size()) {
						tv_zhicheng_2.setText(gradeArrList.get(index-1));
					}
				}
				tv_explain.setText(consultation.getString("doctor_explain"));
				// "doctor_task_audio" must exist whenever status is "7"; without it the exception
				// skips the voice rows.
				JSONArray docExplainAudio = consultation.getJSONArray("doctor_task_audio");
				len=docExplainAudio.length();
				List<String> docExplainAudioList=new ArrayList<String>();
				List<String> docExplainAudioTimeList=new ArrayList<String>();
				for (int i = 0; i < len; i++) {
					docExplainAudioList.add(docExplainAudio.getJSONObject(i).getString("audio"));
					docExplainAudioTimeList.add(docExplainAudio.getJSONObject(i).getString("size"));
				}
				for (int i = 0; i < docExplainAudioList.size(); i++) {
					handleVoice(docExplainAudioList.get(i),docExplainAudioTimeList.get(i),ll_container_voice_explain);
				}


			}


		} catch (Exception e) {
			// malformed data leaves the remaining views as they are
		}
	}


}
