/*
 * Logs a specialist in by phone number and password through a chain of requests before opening
 * MainActivity. onCreate skips the form when preferences record a login within the timeout. A
 * login reply with userid and modelid 13 stores id and auth, and one request is sent per callback
 * URL. The first callback success sends the device-info, user-info and chat-token requests with
 * that auth. mTokenHandler caches the chat token and connects with it, while mUserInfoHandler
 * checks the account's review status and, only for status "1", records the login and opens
 * MainActivity. The dialog, eauth and callback fields are shared across these handlers.
 */
package com.galriza.specdoctor.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.data.UserInfo;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.utils.RongIMUtils;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.NetUtil;
import com.wjq.lib.util.ToastUtils;
import com.wjq.lib.util.ValueStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	public Button mLoginBtn;
	public EditText mNumEt;
	public EditText mPwdEt;

	String mPhoneNum = null;
	boolean isNumEmpty = true;
	boolean isPwdEmpty = true;

	/**
	 * The progress dialog shown by login(). The handlers dismiss it on failure, on rejection, or
	 * after the user info has been handled.
	 */
	private Dialog dialog = null;
	/**
	 * These fields are filled from the login reply and kept for the handlers that run after it.
	 */
	String euserName;
	String ephoto;
	String eUid;
	String ephone;
	String eauth;

	int modelid;
	/**
	 * Callback URLs from the login reply. Setting it to null after the first callback success
	 * makes the follow-up requests go out only once.
	 */
	JSONArray callback;
	
	String mThirdUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A user still logged in within USER_LOGIN_STATUS_TIME_OUT days goes straight to the main
		// screen, reconnecting chat with the cached token.
		SharedPreferences sp = getSharedPreferences(Contans.PERFERENCE_NAME, Context.MODE_PRIVATE);
		// The timeout is counted in days. Each day adds 86,400,000 ms, and the 24L keeps the
		// product in long arithmetic. A missing LAST_LOGIN_TIME defaults to 0, which counts as
		// long expired.
		if (sp.getBoolean(Contans.IS_LOGIN, false) && System.currentTimeMillis()
				- sp.getLong(Contans.LAST_LOGIN_TIME, 0) < Contans.USER_LOGIN_STATUS_TIME_OUT * 24L * 60 * 60 * 1000) {
			RongIMUtils.getInstance(getApplicationContext()).checkToken(this);
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		mLoginBtn = (Button) findViewById(R.id.btn_login);
		mLoginBtn.setOnClickListener(this);
		mNumEt = (EditText) findViewById(R.id.et_input_num);
		// Both fields share the static listener below, which hides the hint while a field has
		// focus.
		mNumEt.setOnFocusChangeListener(onFocusAutoClearHintListener);
		mPwdEt = (EditText) findViewById(R.id.et_input_pwd);
		mPwdEt.setOnFocusChangeListener(onFocusAutoClearHintListener);
		findViewById(R.id.tv_register).setOnClickListener(this);
		findViewById(R.id.tv_find_back).setOnClickListener(this);
		// Prefills the last phone number. The preference name and key must match what mLoginHandler
		// writes.
		SharedPreferences spf=getSharedPreferences("spec_doctor_acount", Context.MODE_PRIVATE);
		// The field stays empty when no number has been saved yet.
		mNumEt.setText(spf.getString("acount",""));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_login:
			login();
			break;
		case R.id.tv_find_back:
			Intent intentFindback = new Intent(this,
					RegisterOrFindPwdActivity.class);
			startActivity(intentFindback);
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
			break;

		default:
			break;
		}		
	}

	/**
	 * Checks the network first, then that both fields are non-empty, and only then sends the
	 * request and shows the dialog.
	 */
	private void login() {
		if (!NetUtil.isNetworkAvailable(LoginActivity.this)) {
			Toast.makeText(this, getResources().getString(R.string.network_not_available),
					Toast.LENGTH_SHORT).show();
			return;
		}
		mPhoneNum = mNumEt.getEditableText().toString();
		String pwd = mPwdEt.getEditableText().toString();

		if (TextUtils.isEmpty(mPhoneNum)) {
			ToastUtil.showToast(this, "请输入手机号码");
			return;
		}

		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showToast(this, "请输入密码");
			return;
		}

		HttpRequestApi.login(mPhoneNum, pwd, mLoginHandler);
		dialog = ToastUtils.showToastDialogNoClose(LoginActivity.this, getResources().getString(R.string.in_the_login),
				Toast.LENGTH_LONG, true);
	}

	JsonHttpResponseHandler mLoginHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			try {
				// A userid key marks success. Without it, the server's message is shown.
				if (response.has("userid")) {
					// 登陆成功后将手机号码保存
					SharedPreferences spf=getSharedPreferences("spec_doctor_acount", Context.MODE_PRIVATE);
					// Saves the number as it is in the field when the reply arrives, which is what
					// initView prefills next time.
					spf.edit().putString("acount", mNumEt.getEditableText().toString()).commit();
					if (response.has("modelid")) {
						// Only modelid 13 is accepted; any other value dismisses the dialog and
						// stops the chain.
						if (response.getInt("modelid") != 13) {
							Toast.makeText(LoginActivity.this, "必须是专科才能登陆！",
									Toast.LENGTH_SHORT).show();
							if (dialog != null)
								dialog.dismiss();
							return;
						}
						// eauth must be set here, because mCallbackHandler reads it when the callback
						// requests return.
						eUid = response.getString("userid");
						euserName = response.getString("nickname");
						ephoto = response.getString("avatar");
						ephone = response.getString("telphone");
						eauth = response.getString("auth");
						modelid = response.getInt("modelid");
						callback = response.getJSONArray("callback");

						SharedPreferences sp = getSharedPreferences(
								Contans.PERFERENCE_NAME, Context.MODE_PRIVATE);
						// Each value is written and committed separately.
						sp.edit().putString(Contans.USER_ID, eUid).commit();
						sp.edit().putString("auth", eauth).commit();
						sp.edit().putInt("modelid", modelid).commit();
						
						// Each entry gets "http:" prepended and is requested with
						// mCallbackHandler.
						for (int i = 0; i < callback.length(); i++) {
							Log.d("login", callback.getString(i));
							HttpRequestApi.regixCallBack(
									"http:" + callback.getString(i),
									mCallbackHandler);
						}
						// With no callback to wait for, the login goes on at once.
						if (callback.length() == 0) {
							mCallbackHandler.onSuccess(new JSONObject());
						}
					} else {
						// A reply with userid but no modelid is rejected the same way.
						if (dialog != null)
							dialog.dismiss();
						Toast.makeText(LoginActivity.this, "必须是专科才能登陆！",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					if (dialog != null)
						dialog.dismiss();
					Toast.makeText(LoginActivity.this, response.getString("message"),
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				// A malformed reply only dismisses the dialog, with no message.
				e.printStackTrace();
				if (dialog != null)
					dialog.dismiss();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			// Both failure forms only dismiss the dialog.
			if (dialog != null)
				dialog.dismiss();
		}

		@Override
		public void onFailure(Throwable error, String content) {
			if (dialog != null)
				dialog.dismiss();
		}

	};

	JsonHttpResponseHandler mCallbackHandler = new JsonHttpResponseHandler() {

		// Runs once per successful callback request. The first one sends the device info, user info
		// and token requests with eauth, and drops the callback array so that the others send none.
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			Log.d("login1111", response.toString());
			if (callback == null) {
				return;
			}
			callback = null;
			// The device-info, user-info and token requests are sent together, and their replies
			// may arrive in any order.
			HttpRequestApi.uploadDeviceInfo(eauth, "1",
					mEmptyHandler);
			HttpRequestApi.getUserInfo(eauth, mUserInfoHandler);
			HttpRequestApi.getToken(eauth, mTokenHandler);
		}

	};

	/**
	 * The device-info reply gets the library's default handling, and its result is not used.
	 */
	JsonHttpResponseHandler mEmptyHandler = new JsonHttpResponseHandler() {
	};
	
	/**
	 * Reads the token at data.token, caches it, and then connects with it. The cache is what
	 * onCreate's checkToken uses on later starts.
	 */
	JsonHttpResponseHandler mTokenHandler = new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
			if (response != null) {
				try {
					String token = response.getJSONObject("data").getString(
							"token");
					RongIMUtils.getInstance(getApplicationContext())
							.cacheToken(LoginActivity.this, token);
					// 登陆融云服务器
					RongIMUtils.getInstance(getApplicationContext()).connect(
							token);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	JsonHttpResponseHandler mUserInfoHandler = new JsonHttpResponseHandler() {

		@Override
		public void onSuccess(JSONObject response) {
			super.onSuccess(response);
            Log.d("getUserInfo", response.toString());
			// Replies without user_id are ignored.
			if (response != null && response.has("user_id")) {
				try {
					String status=response.getString("status");
					// The review status decides the outcome: "0", "2" and "3" refuse with their
					// own messages, and only "1" completes the login. Any other value just
					// dismisses the dialog.
					if(status.equals("0")){
						ToastUtil.showToast(LoginActivity.this, "该账号还未进行审核，不能登录");
						dialog.dismiss();
						return;
					}else if(status.equals("2")){
						ToastUtil.showToast(LoginActivity.this, "该账号未通过审核，不能登录");
						dialog.dismiss();
						return;
					}else if(status.equals("3")){
						ToastUtil.showToast(LoginActivity.this, "该账号正在审核中，不能登录");
						dialog.dismiss();
						return;
					}else if(status.equals("1")){
						SharedPreferences sp = getSharedPreferences(
								Contans.PERFERENCE_NAME, Context.MODE_PRIVATE);
						// IS_LOGIN and LAST_LOGIN_TIME are the two values onCreate checks to skip
						// this screen.
						sp.edit().putBoolean(Contans.IS_LOGIN, true).commit();
						sp.edit().putLong(Contans.LAST_LOGIN_TIME,
								System.currentTimeMillis()).commit();
						// This overwrites the string stored earlier under USER_ID with an int.
						sp.edit().putInt(Contans.USER_ID, response.getInt("user_id"))
								.commit();
						// Caches the whole reply text under "user_" plus the numeric id.
						ValueStorage.put("user_" + response.getInt("user_id"),
								response.toString());
						// 登录时正常的获取用户信息
						UserInfo.loadLoginUser(response.getInt("user_id"));
						// 缓存融云登录信息到本地
						UserInfo.saveUser();
						// 缓存登录信息到融云服务器
						RongIMUtils.getInstance(getApplicationContext())
								.insertOrUpdateUserInfo(
										SpecDoctorApplication.app.getUserInfo().user_id,
										SpecDoctorApplication.app.getUserInfo().realname,
										SpecDoctorApplication.app.getUserInfo().avatar);
						Intent it = new Intent(LoginActivity.this,
								MainActivity.class);
						startActivity(it);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "出错了，请重新登陆！", Toast.LENGTH_SHORT).show();
					finish();
				}
				// Reached after status "1", after an unknown status, or after a JSON error. The
				// refusing branches return earlier and dismiss the dialog themselves.
				dialog.dismiss();
			}
		}

		@Override
		public void onFailure(Throwable error) {
			if (dialog != null)
				dialog.dismiss();
			Toast.makeText(LoginActivity.this, "出错了，请重新登陆！", Toast.LENGTH_SHORT)
					.show();
		}

	};

	/**
	 * Static and shared by both fields. Gaining focus moves the hint into the view's tag, clears
	 * the hint and shows the keyboard. Losing focus restores the hint from the tag, which requires
	 * that the view gained focus first.
	 */
	public static View.OnFocusChangeListener onFocusAutoClearHintListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText textView = (EditText) v;
			if (hasFocus) {
				String hint = textView.getHint().toString();
				textView.setTag(hint);
				textView.setHint("");
				InputMethodManager imm = (InputMethodManager) textView
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(textView, 0);
			} else {
				String hint = textView.getTag().toString();
				textView.setHint(hint);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
}
