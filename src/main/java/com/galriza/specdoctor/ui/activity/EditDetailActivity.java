package com.galriza.specdoctor.ui.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.data.UserInfo;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人简介（UserInfo.introduce，服务器字段 resume）
 */
public class EditDetailActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_edit_detail;
	private String text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_detail);
		((TextView) findViewById(R.id.tv_title)).setText("个人简介");
		et_edit_detail = (EditText) findViewById(R.id.et_edit_detail);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_save_detail).setOnClickListener(this);
		String current = SpecDoctorApplication.app.getUserInfo().introduce;
		if (!TextUtils.isEmpty(current) && !current.equals("null")) {
			et_edit_detail.setText(current);
			et_edit_detail.setSelection(current.length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save_detail:
			text = et_edit_detail.getText().toString().trim();
			if (TextUtils.isEmpty(text)) {
				ToastUtil.showToast(this, "请输入个人简介");
				return;
			}
			HttpRequestApi.upDateUserInfo(getAuth(), "", "", text, mSaveHandler);
			break;
		default:
			break;
		}
	}

	private JsonHttpResponseHandler mSaveHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(EditDetailActivity.this, "正在保存...", 1, true);
		}

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (response.getString("status").equals("ok")) {
					SpecDoctorApplication.app.getUserInfo().introduce = text;
					UserInfo.saveUser();
					ToastUtil.showToast(EditDetailActivity.this, "修改成功");
					finish();
				} else {
					ToastUtil.showToast(EditDetailActivity.this, response.getString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(EditDetailActivity.this, "修改失败");
		}
	};
}
