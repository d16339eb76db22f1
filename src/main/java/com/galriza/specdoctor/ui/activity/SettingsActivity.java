/*
 * Settings screen for changing the password, checking for an app update and logging out. onCreate
 * binds the three password fields and routes all four buttons to onClick, which picks the action
 * by view id. A password change is checked locally in changePwd, then sent with
 * HttpRequestApi.setpsw, whose reply comes back through mPwdHandler: a progress dialog shows in
 * onStart and is dismissed on success or failure, and the fields are cleared only when the server
 * answers with status "ok".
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
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.utils.MyAppUpdateUtil;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置：修改密码、检查更新、退出登录
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Assigned in onCreate; read by changePwd and emptied by mPwdHandler after a successful
	 * change.
	 */
	private EditText et_old_pwd, et_new_pwd, et_confirm_pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		((TextView) findViewById(R.id.tv_title)).setText("设置");
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_confirm_pwd = (EditText) findViewById(R.id.et_confirm_pwd);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_change_pwd).setOnClickListener(this);
		findViewById(R.id.btn_check_update).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_change_pwd:
			changePwd();
			break;
		case R.id.btn_check_update:
			// 主动检测，结果都要提示
			MyAppUpdateUtil updateUtil = MyAppUpdateUtil.getInstance(this);
			// The flag is set on the instance getInstance returns before checkNewAppVersion runs,
			// so the check sees it.
			updateUtil.needToast = true;
			updateUtil.checkNewAppVersion();
			break;
		case R.id.btn_logout:
			SpecDoctorApplication.app.exitLogin(this);
			break;
		default:
			break;
		}
	}

	/**
	 * The checks run in order (old password empty, new password empty, confirmation differs) and
	 * the first that fails toasts and returns, so no request is sent. TextUtils.isEmpty counts a
	 * lone space as filled, so " " passes. Example: new "abc" with confirm "abd" stops at the
	 * third check.
	 */
	private void changePwd() {
		String oldPwd = et_old_pwd.getText().toString();
		String newPwd = et_new_pwd.getText().toString();
		if (TextUtils.isEmpty(oldPwd)) {
			ToastUtil.showToast(this, "请输入原密码");
			return;
		}
		if (TextUtils.isEmpty(newPwd)) {
			ToastUtil.showToast(this, "请输入新密码");
			return;
		}
		if (!newPwd.equals(et_confirm_pwd.getText().toString())) {
			ToastUtil.showToast(this, "两次输入的新密码不一致");
			return;
		}
		// The auth value from getAuth goes with both passwords; the reply is handled by
		// mPwdHandler.
		HttpRequestApi.setpsw(getAuth(), oldPwd, newPwd, mPwdHandler);
	}

	/**
	 * One handler serves every change request from this screen; its dialog field keeps the dialog
	 * opened by the latest onStart.
	 */
	private JsonHttpResponseHandler mPwdHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(SettingsActivity.this, "正在提交...", Toast.LENGTH_LONG, true);
		}

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				// The server's message is shown whatever the status. If "message" or "status" is
				// missing, getString throws, the exception is printed and the fields stay filled.
				ToastUtil.showToast(SettingsActivity.this, response.getString("message"));
				if (response.getString("status").equals("ok")) {
					et_old_pwd.setText("");
					et_new_pwd.setText("");
					et_confirm_pwd.setText("");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// A fixed text is shown here, not anything from the error.
			ToastUtil.showToast(SettingsActivity.this, "修改密码失败");
		}
	};
}
