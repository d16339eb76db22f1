/*
 * Edits one profile text through four overridable hooks. getLabel names the field in the title,
 * the hint and the empty-input toast; getValue and setValue read and write the UserInfo field;
 * upload sends the text. Saving trims the input, refuses it when empty and uploads it, and
 * mSaveHandler writes it into UserInfo and saves only after an "ok" status.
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
import com.galriza.specdoctor.data.UserInfo;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑擅长（UserInfo.be_good_at，服务器字段 speciality）；EditDetailActivity 以同一界面编辑个人简介
 */
public class EditTitleActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_edit_title;
	/**
	 * The trimmed text that was sent, kept until the answer arrives so that setValue stores
	 * exactly that.
	 */
	private String text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_title);
		((TextView) findViewById(R.id.tv_title)).setText(getLabel());
		et_edit_title = (EditText) findViewById(R.id.et_edit_title);
		et_edit_title.setHint("请输入" + getLabel());
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_save_title).setOnClickListener(this);
		String current = getValue();
		// A stored value that is empty or the literal text "null" leaves the box empty so the hint
		// shows; otherwise the text is filled in with the cursor after it.
		if (!TextUtils.isEmpty(current) && !current.equals("null")) {
			et_edit_title.setText(current);
			et_edit_title.setSelection(current.length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save_title:
			text = et_edit_title.getText().toString().trim();
			if (TextUtils.isEmpty(text)) {
				ToastUtil.showToast(this, "请输入" + getLabel());
				return;
			}
			upload(text, mSaveHandler);
			break;
		default:
			break;
		}
	}

	protected String getLabel() {
		return "擅长";
	}

	protected String getValue() {
		return SpecDoctorApplication.app.getUserInfo().be_good_at;
	}

	protected void setValue(String value) {
		SpecDoctorApplication.app.getUserInfo().be_good_at = value;
	}

	protected void upload(String value, JsonHttpResponseHandler handler) {
		// The text travels as the second of the three text arguments, with the others empty;
		// EditDetailActivity puts it third.
		HttpRequestApi.upDateUserInfo(getAuth(), "", value, "", handler);
	}

	private JsonHttpResponseHandler mSaveHandler = new JsonHttpResponseHandler() {
		private Dialog dialog;

		public void onStart() {
			dialog = ToastUtils.showToastDialogNoClose(EditTitleActivity.this, "正在保存...", Toast.LENGTH_LONG, true);
		}

		public void onSuccess(JSONObject response) {
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				if (response.getString("status").equals("ok")) {
					setValue(text);
					UserInfo.saveUser();
					ToastUtil.showToast(EditTitleActivity.this, "修改成功");
					finish();
				} else {
					ToastUtil.showToast(EditTitleActivity.this, response.getString("message"));
				}
			} catch (JSONException e) {
				// A reply without a string "status" is only printed: the dialog is already gone
				// and the screen stays open.
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable error) {
			if (dialog != null) {
				dialog.dismiss();
			}
			ToastUtil.showToast(EditTitleActivity.this, "修改失败");
		}
	};
}
