/*
 * Resets a password in two requests: the code button sends the phone number to get an SMS code,
 * and the submit button sends the phone, code and new password. mCodeHandler only shows the
 * server's message. mPwdHandler shows a progress dialog until the answer, then shows the message
 * and closes the screen when the status is "ok".
 */
package com.galriza.specdoctor.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码：手机号获取短信验证码后设置新密码
 */
public class RegisterOrFindPwdActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_phone, et_verify_code, et_new_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_or_find_pwd);
		((TextView) findViewById(R.id.tv_title)).setText("找回密码");
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_verify_code = (EditText) findViewById(R.id.et_verify_code);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_get_code).setOnClickListener(this);
		findViewById(R.id.btn_submit_pwd).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read before the switch because both requests need it; it is not trimmed, so only a truly
		// empty field is refused.
		String phone = et_phone.getText().toString();
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_get_code:
			if (TextUtils.isEmpty(phone)) {
				ToastUtil.showToast(this, "请输入手机号码");
				return;
			}
			HttpRequestApi.getVerifyCode(phone, mCodeHandler);
			break;
		case R.id.btn_submit_pwd:
			String code = et_verify_code.getText().toString();
			String pwd = et_new_pwd.getText().toString();
			// Checked in the order phone, code, password; the first empty one gets its toast and
			// nothing is sent.
			if (TextUtils.isEmpty(phone)) {
				ToastUtil.showToast(this, "请输入手机号码");
				return;
			}
			if (TextUtils.isEmpty(code)) {
				ToastUtil.showToast(this, "请输入验证码");
				return;
			}
			if (TextUtils.isEmpty(pwd)) {
				ToastUtil.showToast(this, "请输入新密码");
				return;
			}
			HttpRequestApi.setNewPwd(phone, code, pwd, mPwdHandler);
			break;
		default:
			break;
		}
	}

	private JsonHttpResponseHandler mCodeHandler = new JsonHttpResponseHandler() {
		public void onSuccess(JSONObject response) {
			try {
				// The server's message is shown whatever the status, and the screen stays open
				// either way so the user can go on to enter the code.
				ToastUtil.showToast(RegisterOrFindPwdActivity.this, response.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			ToastUtil.showToast(RegisterOrFindPwdActivity.this, "获取验证码失败");
		}
	};

	private JsonHttpResponseHandler mPwdHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		public void onStart() {
			// Opened when the request starts; both success and failure dismiss it before anything
			// else.
			dialog = ToastUtils.showToastDialogNoClose(RegisterOrFindPwdActivity.this, "正在提交...", Toast.LENGTH_LONG, true);
		}

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				ToastUtil.showToast(RegisterOrFindPwdActivity.this, response.getString("message"));
				// 重置成功后回到登录界面
				if (response.getString("status").equals("ok")) {
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// A failed request keeps the screen open with the typed values, so the user can submit
		// again.
		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(RegisterOrFindPwdActivity.this, "重置密码失败");
		}
	};
}
