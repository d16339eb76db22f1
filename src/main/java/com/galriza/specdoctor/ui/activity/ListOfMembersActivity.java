/*
 * Shows a paged, pull-to-refresh list of member records fetched with the stored auth. initData
 * sends the current pageNo and pageSize, and mResponseHandler parses each reply through handleData
 * into listData, which MyAdapter renders. Both pull directions share that handler, which reads
 * pageNo when the reply arrives to decide whether to clear the rows first. Tapping a row opens a
 * follow-up web page, the avatar opens a detail page, and the chat area starts a RongIM private
 * chat with the member's doctor.
 */
package com.galriza.specdoctor.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.network.Api;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ToastUtils;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOfMembersActivity extends BaseActivity implements
		View.OnClickListener,AdapterView.OnItemClickListener {

	/**
	 * Built once in onCreate and passed to every avatar load in getView. It shows the placeholder
	 * drawable for an empty URL, on failure and while loading.
	 */
	private DisplayImageOptions options;
	private PullToRefreshListView list;
	private MyAdapter adapter;
	/**
	 * 1-based page number sent by initData. The refresh listeners set it before each request.
	 */
	private int pageNo = 1;
	/**
	 * Rows asked for per request; onPullUpToRefresh also divides by it to find the next page.
	 */
	private int pageSize = 12;
	/**
	 * Backs the adapter. A page-1 reply replaces its rows, and a later page's reply appends to it.
	 */
	private List<ItemBean> listData = new ArrayList<ItemBean>();

	/**
	 * One handler serves every list request, so its dialog and the pageNo it reads are shared
	 * between pull-down and pull-up requests.
	 */
	private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {
		// The dialog shown by the most recent onStart, dismissed by whichever reply comes next.
		private Dialog dialog;

		@Override
		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(
					ListOfMembersActivity.this, "加载中...", Toast.LENGTH_LONG, true);
		};

		@Override
		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Ending the pull indicator on every reply, ok or not, lets the user pull again.
			list.onRefreshComplete();
			try {
				// An ok reply carries its rows under data.data. Any other status shows the
				// server's message instead.
				if (response != null && response.getString("status").equals("ok")) {
					// Page 1 replaces the rows only now that it has come; later pages are appended,
					// so earlier pages stay visible.
					if (pageNo == 1) {
						listData.clear();
					}
					handleData(response.getJSONObject("data").getJSONArray("data"));
				} else {
					ToastUtil.showToast(ListOfMembersActivity.this,
							response.getString("message"));
				}
			} catch (JSONException e) {
				// Exceptions from individual rows are caught inside handleData, so this catch
				// covers a missing status, message or data path.
				ToastUtil.showToast(ListOfMembersActivity.this, "加载数据出错");
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			list.onRefreshComplete();
			// listData is left untouched, so the rows already shown stay after a failed request.
			ToastUtil.showToast(ListOfMembersActivity.this, "加载数据出错");
		};

	};

	private PullToRefreshBase.OnRefreshListener2<ListView> refreshListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Ask for page 1 again. Its reply replaces the loaded rows, so a failed reload keeps them.
			pageNo = 1;
			initData();
			
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The page after the rows held, so a page that failed to load is asked for again.
			pageNo = (listData.size() + pageSize - 1) / pageSize + 1;
			initData();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.user_header_photo)
        .showImageOnFail(R.drawable.user_header_photo)
        .showStubImage(R.drawable.user_header_photo)
        .cacheInMemory(true).cacheOnDisc(true)
        .displayer(new FadeInBitmapDisplayer(100))
        .build();
		// initView must run before initData, because the response handler calls
		// list.onRefreshComplete and handleData notifies the adapter.
		setContentView(R.layout.activity_list_members);
		initView();
		initData();
	}

	private void initData() {
		HttpRequestApi.getCaseUserListOfSpec(getAuth(), pageNo + "", pageSize
				+ "", mResponseHandler);
	}

	private void initView() {
		ImageView iv_btn = (ImageView) findViewById(R.id.btn_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("慢病会员");
		iv_btn.setOnClickListener(this);
		View empty = findViewById(R.id.empty);
		list = (PullToRefreshListView) findViewById(R.id.list);
		// BOTH enables pull-down and pull-up, which reach the two methods of refreshListener2.
		list.setMode(PullToRefreshBase.Mode.BOTH);
		list.setShowIndicator(false);
		// Shown in place of the list while the adapter reports zero rows.
		list.setEmptyView(empty);
		list.setOnRefreshListener(refreshListener2);
		list.setOnItemClickListener(this);
		adapter = new MyAdapter();
		list.setAdapter(adapter);
	}

	/**
	 * Turns each JSON object into an ItemBean appended to listData, then refreshes the adapter.
	 * Every field is read with getString, so a row missing any key throws, and the loop stops at
	 * that row. The rows added before it remain in listData. A null array changes nothing.
	 */
	private void handleData(JSONArray jsonArray) {
		try {
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					ItemBean bean = new ItemBean();
					bean.setAge(object.getString("age"));
					bean.setAvatar(object.getString("avatar"));
					bean.setDoctor_id(object.getString("doctor_uid"));
					bean.setDoctor_name(object.getString("doctor_name"));
					bean.setGender(object.getString("gender"));
					bean.setName(object.getString("realname"));
					bean.setReason(object.getString("ncd_name"));
					bean.setUser_id(object.getString("user_id"));
					bean.setNcd_id(object.getString("ncd_id"));
					String need_config = object.getString("need_config");
					// Only the string "1" sets the flag. Any other value, including "0", clears
					// it.
					if("1".equals(need_config)){
						bean.setHasfangan(true);
					}else{
						bean.setHasfangan(false);
					}
					listData.add(bean);
				}
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Reads listData directly, so every change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final ItemBean bean;
			// A recycled row reuses the view references stored in its tag instead of looking them
			// up again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.lsit_member_item, null);
				holder.iv_header = (ImageView) convertView
						.findViewById(R.id.iv_avatar);
				holder.iv_has_fangan = (ImageView) convertView
						.findViewById(R.id.iv_has_fangan);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_doctor_name = (TextView) convertView
						.findViewById(R.id.tv_doctor_name);
				holder.tv_reason = (TextView) convertView
						.findViewById(R.id.tv_reason);
				holder.ll_chat = convertView.findViewById(R.id.ll_chat);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// bean is final so that the click listeners below capture this row's own record. The
			// listeners are reset on every bind, so a recycled view never acts for its previous
			// row.
			bean = listData.get(position);
			ImageLoader.getInstance().displayImage(bean.getAvatar(),
					holder.iv_header, options);
			holder.tv_reason.setText(bean.getReason());
			holder.tv_doctor_name.setText(bean.getDoctor_name());
			String name = bean.getName();
			String gender = bean.getGender();
			String age = bean.getAge();
			// Gender "1" gets the male label; any other value, including an empty one, gets the
			// female label.
			if("1".equals(gender)){
				holder.tv_name.setText(name+"  男   "+age+"岁");
			}else{
				holder.tv_name.setText(name+"  女   "+age+"岁");
			}
			boolean need_config = bean.isHasfangan();
			// Visibility is set in both branches because a recycled view may still carry the
			// previous row's state.
			if(need_config){
				holder.iv_has_fangan.setVisibility(View.VISIBLE);
			}else{
				holder.iv_has_fangan.setVisibility(View.GONE);
			}
			holder.iv_header.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ListOfMembersActivity.this,
							SpecDoctorWebActivity.class);
					// The detail page URL is the H5 host plus a fixed path ending in the member's
					// user id.
					String url = Api.HOST_HTML5
							+ "/index.php/patient/SpecialistViewPatient/patient_id/"
							+ bean.getUser_id();
					intent.putExtra("title","会员详情");
					intent.putExtra("url", url);
					startActivity(intent);
				}
			});
			holder.ll_chat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// getString turns a JSON null doctor_uid into the text "null". Such a member
					// gets a toast instead of a chat.
					if("null".equals(bean.getDoctor_id())){
						ToastUtil.showToast(ListOfMembersActivity.this, "医生不存在");
					}else{
						RongIM.getInstance().startPrivateChat(ListOfMembersActivity.this,bean.getDoctor_id(),bean.getDoctor_name());
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches a row's child views so that getView looks them up only once per inflated row.
	 */
	class ViewHolder {
		ImageView iv_header,iv_has_fangan;
		TextView tv_name, tv_doctor_name, tv_reason;
		View ll_chat;
	}
	
	/**
	 * One member row as parsed by handleData. All fields are kept as the server's strings except
	 * hasfangan, which comes from need_config.
	 */
	private class ItemBean {
		private String avatar;
		private String name;
		private String gender;//0女1男
		private String age;
		private String reason;
		private String doctor_name;
		private boolean hasfangan;
		private String user_id;
		private String doctor_id;
		private String ncd_id;
		public String getNcd_id() {
			return ncd_id;
		}
		public void setNcd_id(String ncd_id) {
			this.ncd_id = ncd_id;
		}
		public String getAvatar() {
			return avatar;
		}
		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getGender() {
			return gender;
		}
		public void setGender(String gender) {
			this.gender = gender;
		}
		public String getAge() {
			return age;
		}
		public void setAge(String age) {
			this.age = age;
		}
		public String getReason() {
			return reason;
		}
		public void setReason(String reason) {
			this.reason = reason;
		}
		public String getDoctor_name() {
			return doctor_name;
		}
		public void setDoctor_name(String doctor_name) {
			this.doctor_name = doctor_name;
		}
		public boolean isHasfangan() {
			return hasfangan;
		}
		public void setHasfangan(boolean hasfangan) {
			this.hasfangan = hasfangan;
		}
		public String getUser_id() {
			return user_id;
		}
		public void setUser_id(String user_id) {
			this.user_id = user_id;
		}
		public String getDoctor_id() {
			return doctor_id;
		}
		public void setDoctor_id(String doctor_id) {
			this.doctor_id = doctor_id;
		}
	}

	/**
	 * position is offset by one from listData: position 1 maps to index 0, because of the header
	 * row that the pull-to-refresh list places before the data.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		Intent it =new Intent(ListOfMembersActivity.this, SpecDoctorWebActivity.class);
		// The URL carries both the member's user id and the disease id, and ends with redirect/1.
		String url=Api.HOST_HTML5+"/index.php/patient/DoctorViewPatient/patient_id/"+listData.get(position-1).getUser_id()+"/ncd_id/"+listData.get(position-1).getNcd_id()+"/redirect/1";
		it.putExtra("url", url);
		it.putExtra("title","慢病随访");
		startActivity(it);
	}

}
