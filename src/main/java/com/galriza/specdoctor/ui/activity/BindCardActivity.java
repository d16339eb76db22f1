/*
 * Lets the user bind a bank card. onCreate shows an empty bank spinner and asks the server for the
 * bank list, and mBankListHandler puts the bank names into the adapter's list. The bind button
 * checks the three inputs in order and sends them with the login auth. mBindHandler shows a
 * progress dialog meanwhile; on an "ok" status it copies the same three values into the stored
 * UserInfo, saves it and closes the screen.
 */
package com.galriza.specdoctor.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.data.UserInfo;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定银行卡：开户银行（服务器的银行列表）、持卡人、卡号
 */
public class BindCardActivity extends BaseActivity implements View.OnClickListener {

	private Spinner sp_bank;
	private EditText et_card_holder, et_card_number;
	/**
	 * The adapter is built on this same list, so filling the list and calling notifyDataSetChanged
	 * is all the spinner needs.
	 */
	private List<String> bankList = new ArrayList<String>();
	private ArrayAdapter<String> bankAdapter;
	/**
	 * Kept in fields because the bind handler saves exactly these sent values once the server
	 * answers.
	 */
	private String bankName, holder, number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_card);
		((TextView) findViewById(R.id.tv_title)).setText("绑定银行卡");
		sp_bank = (Spinner) findViewById(R.id.sp_bank);
		et_card_holder = (EditText) findViewById(R.id.et_card_holder);
		et_card_number = (EditText) findViewById(R.id.et_card_number);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_bind_card).setOnClickListener(this);

		bankAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bankList);
		bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_bank.setAdapter(bankAdapter);
		HttpRequestApi.getBinkList(mBankListHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_bind_card:
			// This is null while the bank list has not arrived or is empty; TextUtils.isEmpty
			// treats null as empty, so the user is asked to choose a bank.
			bankName = (String) sp_bank.getSelectedItem();
			holder = et_card_holder.getText().toString().trim();
			number = et_card_number.getText().toString().trim();
			if (TextUtils.isEmpty(bankName)) {
				ToastUtil.showToast(this, "请选择开户银行");
				return;
			}
			if (TextUtils.isEmpty(holder)) {
				ToastUtil.showToast(this, "请输入持卡人姓名");
				return;
			}
			if (TextUtils.isEmpty(number)) {
				ToastUtil.showToast(this, "请输入银行卡号");
				return;
			}
			HttpRequestApi.bindBankCard(getAuth(), bankName, holder, number, mBindHandler);
			break;
		default:
			break;
		}
	}

	private JsonHttpResponseHandler mBankListHandler = new JsonHttpResponseHandler() {
		public void onSuccess(JSONObject response) {
			try {
				// On "ok", each object of "data" gives its "name", and the list is cleared first
				// so the spinner holds only this answer's names. Any other status shows the
				// server's "message".
				if (response.getString("status").equals("ok")) {
					JSONArray array = response.getJSONArray("data");
					bankList.clear();
					for (int i = 0; i < array.length(); i++) {
						bankList.add(array.getJSONObject(i).getString("name"));
					}
					bankAdapter.notifyDataSetChanged();
				} else {
					ToastUtil.showToast(BindCardActivity.this, response.getString("message"));
				}
			} catch (JSONException e) {
				// A missing key or wrong type is only printed, and the spinner stays as it was.
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			ToastUtil.showToast(BindCardActivity.this, "获取银行列表失败");
		}
	};

	private JsonHttpResponseHandler mBindHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(BindCardActivity.this, "正在提交...", Toast.LENGTH_LONG, true);
		}

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				// The server's message is shown for every parsed answer, ok or not; only "ok"
				// changes the stored card.
				ToastUtil.showToast(BindCardActivity.this, response.getString("message"));
				if (response.getString("status").equals("ok")) {
					// 保存到本地，个人信息页 onResume 时显示卡号
					SpecDoctorApplication.app.getUserInfo().bank_card_address = bankName;
					SpecDoctorApplication.app.getUserInfo().bank_card_host = holder;
					SpecDoctorApplication.app.getUserInfo().bank_card_no = number;
					UserInfo.saveUser();
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(BindCardActivity.this, "绑定失败");
		}
	};
}
