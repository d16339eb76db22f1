/*
 * Shows one doctor's consultations in a list that can be pulled down to reload and pulled up to
 * load more, with the doctor id taken from the launching intent. Every request goes through
 * initData and reports to the one shared mResponseHandler. The handler relies on pageNo and
 * loadedPageNo: page 1 replaces the rows, a later page appends to them, and a refused or failed
 * request rolls pageNo back. Tapping a row with status "3" opens the handling screen for a result,
 * which marks that row "4" locally; any other status opens the detail screen.
 */
package com.galriza.specdoctor.ui.activity.consultation;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.utils.DateUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的会诊列表
 * 
 */
public class ConsultationListActivity extends BaseActivity implements
		OnItemClickListener {
	private PullToRefreshListView listview;
	private List<ConsatationItem> listDatas = new ArrayList<ConsatationItem>();
	private MyAdapter adapter;
	private DisplayImageOptions options;
	/**
	 * Sent to the server as text, so each request asks for up to 12 rows.
	 */
	private String pageSize = "12";
	/**
	 * The page to request next, changed by the pull listeners before each request.
	 */
	private int pageNo = 1;
	/** The last page whose rows are shown; a refused or failed request goes back to it. */
	private int loadedPageNo = 1;
	/**
	 * Click position of the last tapped row; like every click position here, it is one above the
	 * row's index in listDatas.
	 */
	private int currentPosition;
	/**
	 * Set on every row tap and only checked for null in onActivityResult.
	 */
	private View currentView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_huizhen_list);
		// The default man photo is shown while an avatar loads, when its URI is empty and when it
		// fails; images are cached in memory and on disk and fade in over 100 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.doctor_default_man_photo)
				.showImageOnFail(R.drawable.doctor_default_man_photo)
				.showStubImage(R.drawable.doctor_default_man_photo)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();

		// initView must run first, because the response to initData's request uses listview and
		// adapter.
		initView();
		initData();
	}

	private void initData() {
		// The doctor id is read again on each call, so every page is requested for the same
		// doctor.
		String doctor_id = getIntent().getStringExtra("doctor_id");
		// The other query values are sent as empty strings and the page number as text, so pageNo
		// 3 is sent as "3".
		HttpRequestApi.getConsulationList(getAuth(), "", doctor_id, "",
				pageSize, pageNo + "",
				mResponseHandler);
	}

	private void initView() {
		TextView title_tv = (TextView) this.findViewById(R.id.tv_title);
		title_tv.setText("我的会诊");
		ImageView iv_back = (ImageView) findViewById(R.id.btn_back);
		iv_back.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});

		View view = findViewById(R.id.empty);
		listview = (PullToRefreshListView) findViewById(R.id.list);
		// The empty view is shown while the adapter reports no rows.
		listview.setEmptyView(view);
		// BOTH turns on pull-down and pull-up, which refreshListener2 maps to reload and next
		// page.
		listview.setMode(Mode.BOTH);
		listview.setOnRefreshListener(refreshListener2);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
	}

	/** 下拉刷新、上拉加载监听器 */
	private OnRefreshListener2<ListView> refreshListener2 = new OnRefreshListener2<ListView>() {

		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Restart from page 1. The rows shown stay until its response replaces them, instead
			// of appending to them.
			pageNo = 1;
			initData();
		}

		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// pageNo moves ahead before the request; if loaded page 2 is followed by a failed
			// request for page 3, the handler puts pageNo back to 2.
			pageNo++;
			initData();
		}
	};

	/** 查询我的会诊列表接口回调 */
	private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {
		// Created in onStart and dismissed in onSuccess or onFailure; a new request's onStart
		// replaces it.
		private Dialog dialog;

		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(
					ConsultationListActivity.this, "加载中...",
					Toast.LENGTH_LONG, true);
		};

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Ends the pull indicator whether or not the response holds usable rows.
			listview.onRefreshComplete();

			try {
				if (response != null
						&& response.getString("status").equals("ok")) {
					JSONArray jsonArray = response.getJSONArray("data");
					// Clearing happens only for page 1, so a pull-down replaces the rows while a
					// pull-up for page 2 adds up to 12 rows after those already shown.
					if (pageNo == 1) {
						listDatas.clear();
					}
					handleData(jsonArray);
					// Recorded only after the rows are handled, so a JSONException thrown by the
					// status or data lookup leaves the last shown page in place.
					loadedPageNo = pageNo;
				} else {
					ToastUtil.showToast(ConsultationListActivity.this,
							response.getString("message"));
					pageNo = loadedPageNo;
				}

			} catch (JSONException e) {
				pageNo = loadedPageNo;
				ToastUtil.showToast(ConsultationListActivity.this, "加载数据出错");
				e.printStackTrace();
			}
		};

		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			listview.onRefreshComplete();
			pageNo = loadedPageNo;

			ToastUtil.showToast(ConsultationListActivity.this, "加载数据出错");
		};
	};

	/** 处理返回的数据 */
	protected void handleData(JSONArray jsonArray) {
		// Each row is built from the patient object, its info object and the consultation object,
		// then added to the end of listDatas.
		int len = jsonArray.length();
		// A row missing a required key is skipped with a message; the rows after it are still
		// added, and the adapter is told of them.
		for (int i = 0; i < len; i++) {
			try {
				ConsatationItem item = new ConsatationItem();
				JSONObject object = jsonArray.getJSONObject(i);
				// Name, age, gender and avatar come from patient.info, while the reason comes from
				// patient itself.
				JSONObject patientInfo = object.getJSONObject("patient")
						.getJSONObject("info");
				// The tang marker is set only when the patient has a non-empty ncd_case array; a
				// missing key, a JSON null or an empty array leaves it off.
				if(object.getJSONObject("patient").has("ncd_case")){
					JSONArray ncd_array = object.getJSONObject("patient").optJSONArray("ncd_case");
					if(ncd_array == null){
						item.setHasTang(false);
					}else{
						if(ncd_array.length() > 0){
							item.setHasTang(true);
						}else{
							item.setHasTang(false);
						}
					}
				}else{
					item.setHasTang(false);
				}
				item.setReason(object.getJSONObject("patient").getString(
						"reason"));
				item.setAvatar(patientInfo.getString("avatar"));
				item.setAge(patientInfo.getString("age"));
				item.setGender(patientInfo.getString("gender"));
				item.setName(patientInfo.getString("realname"));
				JSONObject consatationInfo = object.getJSONObject("consultation");
				// create_time is kept as text and read as seconds when the row is drawn.
				item.setCreateTime(consatationInfo.getString("create_time"));
				item.setStatus(consatationInfo.getString("status"));
				item.setConsatationId(consatationInfo.getString("id"));
				listDatas.add(item);
			} catch (JSONException e) {
				ToastUtil.showToast(ConsultationListActivity.this, "加载数据出错");
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads listDatas directly, so its row count and order always match that list.
	 */
	private class MyAdapter extends BaseAdapter {

		public int getCount() {
			return listDatas.size();
		}

		public Object getItem(int position) {
			return listDatas.get(position);
		}

		public long getItemId(int position) {

			// The item id is just the position; no server id is used.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			// A new row view is inflated only when none is offered for reuse; its child views are
			// looked up once and kept in a ViewHolder tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.listview_consatation_item, null);

				holder = new ViewHolder();
				holder.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_avatar);
				holder.iv_status = (ImageView) convertView
						.findViewById(R.id.iv_status);
				holder.tv_name_gender_old = (TextView) convertView
						.findViewById(R.id.tv_name_gender_old);
				holder.tv_reason = (TextView) convertView
						.findViewById(R.id.tv_reason);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tv_gender_age = (TextView) convertView
						.findViewById(R.id.tv_gender_age);
				holder.iv_tang = (ImageView) convertView.findViewById(R.id.iv_tang);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			ConsatationItem consatationItem = listDatas.get(position);
			// getString returns the text "null" for a JSON null, so that text is treated like an
			// empty avatar and a gender placeholder is shown.
			if ("null".equals(consatationItem.getAvatar())
					|| TextUtils.isEmpty(consatationItem.getAvatar())) {
				// 性别：1 为男，其余为女
				if ("1".equals(consatationItem.getGender())) {// 男
					holder.iv_avatar
							.setImageResource(R.drawable.patient_square_man);
				} else {
					holder.iv_avatar
							.setImageResource(R.drawable.patient_square_woman);
				}

			} else {
				ImageLoader.getInstance().displayImage(
						consatationItem.getAvatar(), holder.iv_avatar, options);
			}

			// name+gender+old
			String name = consatationItem.getName();
			String age = consatationItem.getAge();
			// A JSON null age is shown as 0 years.
			if ("null".equals(age)) {
				age = "0";
			}
			String gender = consatationItem.getGender();
			// Gender "1" is shown as male; any other value, including "null", is shown as female.
			if ("1".equals(gender)) {
				holder.tv_name_gender_old.setText(name);
				holder.tv_gender_age.setText("男   " + age + "岁");
			} else {
				holder.tv_name_gender_old.setText(name);
				holder.tv_gender_age.setText("女   " + age + "岁");
			}
			
			// Both branches set the visibility, because a reused row view would otherwise keep the
			// previous row's marker.
			if(consatationItem.isHasTang()){
				holder.iv_tang.setVisibility(View.VISIBLE);
			}else{
				holder.iv_tang.setVisibility(View.GONE);
			}

			holder.tv_reason.setText(consatationItem.getReason());
			// The seconds value times 1000 gives milliseconds, so "1500" becomes 1500000 before it
			// is formatted as yyyy-MM-dd.
			String timeString = DateUtils.convertToDateString("yyyy-MM-dd",
					Long.parseLong(consatationItem.getCreateTime()) * 1000);
			holder.tv_time.setText(timeString);
			String status = consatationItem.getStatus();
			// Statuses 1 to 7 choose an icon, 5 and 6 sharing one; any other value clears the
			// image so a reused view does not keep an old icon.
			if ("1".equals(status)) {
				holder.iv_status
						.setImageResource(R.drawable.icon_consultation_1);
			} else if ("2".equals(status)) {
				holder.iv_status
						.setImageResource(R.drawable.icon_consultation_2);
			} else if ("3".equals(status)) {
				holder.iv_status
						.setImageResource(R.drawable.icon_consultation_3);
			} else if ("4".equals(status)) {
				holder.iv_status
						.setImageResource(R.drawable.icon_consultation_4);
			} else if ("5".equals(status)) {
				holder.iv_status
						.setImageResource(R.drawable.icon_consultation_5_6);
			} else if ("6".equals(status)) {
				holder.iv_status
						.setImageResource(R.drawable.icon_consultation_5_6);
			} else if ("7".equals(status)) {
				holder.iv_status
						.setImageResource(R.drawable.icon_consultation_7);
			} else {
				holder.iv_status.setImageDrawable(null);
			}
			return convertView;
		}

	}

	/**
	 * Holds a row's child views so getView can skip findViewById for reused rows.
	 */
	class ViewHolder {
		ImageView iv_avatar, iv_status,iv_tang;
		TextView tv_name_gender_old, tv_reason, tv_time, tv_gender_age;
	}

	/**
	 * Request code 100 comes only from onItemClick for a status "3" row.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A screen created anew while the handling screen was open has no tapped row (currentView is
		// null); its list, loaded after the commit, already shows the new status.
		if (resultCode == RESULT_OK && requestCode == 100 && currentView != null) {
			// The row is set to status "4" in memory and redrawn without asking the server again;
			// the minus one turns the click position into the list index.
			listDatas.get(currentPosition - 1).setStatus("4");
			adapter.notifyDataSetChanged();
		}
	}

	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long arg3) {
		currentView = view;
		currentPosition = position;
		// Status "3" opens the handling screen for a result with code 100; any other status opens
		// the detail screen with the consultation id as the "id" extra.
		if ("3".equals(listDatas.get(position - 1).getStatus())) {
			Intent in = new Intent(
					ConsultationListActivity.this,
					HandleConsultationActitivty.class);
			startActivityForResult(in, 100);
		} else {
			String consultationId = listDatas.get(position - 1)
					.getConsatationId();
			Intent intent = new Intent(ConsultationListActivity.this,
					ConsatationDetailActivity.class);
			intent.putExtra("id", consultationId);
			startActivity(intent);
		}

	}
}
