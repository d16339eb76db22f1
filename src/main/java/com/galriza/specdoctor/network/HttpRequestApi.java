/*
 * Wraps each server endpoint the app calls in a static method that builds one HTTP request and
 * hands it to a shared asynchronous client, with the outcome delivered only through the handler
 * the caller passes in. Every method follows the same path: it takes the client from
 * Api.getHttpClientInstance(), starts from Api.createBaseRequestParams with the stored context,
 * adds its own fields, and sends to an Api host constant joined with an endpoint constant. The
 * only shared state is the static context, so initHttpRequestApi must run before any request
 * method. Most calls are POSTs; regixCallBack and upDateVersion send GETs.
 */
package com.galriza.specdoctor.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.wjq.lib.http.AsyncHttpClient;
import com.wjq.lib.http.AsyncHttpResponseHandler;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.http.RequestParams;
import com.wjq.lib.util.L;

import java.io.File;
import java.io.FileNotFoundException;

public class HttpRequestApi {
	/**
	 * Read by every request method when building base params; until initHttpRequestApi runs, it is
	 * null and is passed to Api.createBaseRequestParams as null.
	 */
	private static Context mContext;

	/**
	 * Only stores the reference; calling it again replaces the context used by every later request
	 * from this class.
	 */
	public static void initHttpRequestApi(Context context) {
		mContext = context;
	}

	/**
	 * 退出登录
	 * 
	 * @param responseHandler
	 */
	public static void LoginOut(AsyncHttpResponseHandler<?> responseHandler) {
		// Sends nothing beyond the base params, not even an auth value, so logging out depends
		// entirely on what createBaseRequestParams adds.
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		String url = Api.HOST_HTML5 + Api.METHOD_LOGIN_OUT;
		client.post(url, params, responseHandler);
	}

	/**
	 * 获取用户个人头像
	 * 
	 * @param uid
	 * @param responseHandler
	 */
	public static void getUserPhoto(String uid, String auth, AsyncHttpResponseHandler<?> responseHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("uid", uid);
		params.put("auth", auth);
		String url = Api.HOST_HTML5 + Api.METHOD_GET_USER_PHOTO;
		client.post(url, params, responseHandler);
	}

	/**
	 * 修改用户信息
	 * 
	 * @param auth
	 * @param picUrl
	 * @param responseHandler
	 */
	public static void upDateUserInfo(String auth, String picUrl, String begoodat, String detail,
			AsyncHttpResponseHandler<?> responseHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		// Only non-empty optional fields are sent, so the server sees just the fields the caller
		// changed; for example ("a1", "", "surgery", null) sends speciality and auth but no avatar
		// or resume.
		if (!TextUtils.isEmpty(picUrl))
			try {
				// The avatar is attached as a file upload read from the local path, so picUrl must
				// be a path on the device, not a remote URL.
				params.put("avatar", new File(picUrl));
			} catch (FileNotFoundException e) {
				// A missing file fails the update, as a failed request would, and nothing is sent.
				e.printStackTrace();
				responseHandler.sendFailureMessage(0, null, null, e);
				return;
			}
		if (!TextUtils.isEmpty(begoodat)) {
			params.put("speciality", begoodat);
		}
		if (!TextUtils.isEmpty(detail)) {
			params.put("resume", detail);
		}
		// Unlike the optional fields, auth is added unconditionally, even when empty.
		params.put("auth", auth);
		String url = Api.HOST_HTML5 + Api.METHOD_UPDATE_USERINFO;
		client.post(url, params, responseHandler);

	}

	/**
	 * 获取token
	 * 
	 * @param auth
	 * @param mTokenHandler
	 */
	public static void getToken(String auth, JsonHttpResponseHandler mTokenHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		String url = Api.HOST_HTML5 + Api.METHOD_GET_CHAT_TOKEN;
		// Takes a JsonHttpResponseHandler rather than the generic handler, so the caller must
		// expect a JSON reply.
		client.post(url, params, mTokenHandler);
	}

	public static void getUserInfo(String auth, AsyncHttpResponseHandler<?> responseHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		String url = Api.HOST_HTML5 + Api.METHOD_GET_USERINFO;
		client.post(url, params, responseHandler);
	}

	/**
	 * 绑定银行卡
	 * 
	 * @param auth
	 * @param bank_card_address
	 * @param name
	 *            持卡人
	 * @param number
	 *            卡号
	 * @param responseHandler
	 */
	public static void bindBankCard(String auth, String bank_card_address, String name, String number,
			AsyncHttpResponseHandler<?> responseHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		// The argument order differs from the key order: name is sent as bank_card_host and number
		// as bank_card_no.
		params.put("auth", auth); // 参数的key不要改
		params.put("bank_card_address", bank_card_address); // 参数的key不要改
		params.put("bank_card_no", number); // 参数的key不要改
		params.put("bank_card_host", name); // 参数的key不要改

		String url = Api.HOST_HTML5 + Api.METHOD_SAVE_BANK_NUMBER;
		client.post(url, params, responseHandler);

	}

	/**
	 * 上传音频
	 * 
	 * @param audioPath
	 *            音频文件的路径
	 * @param auth
	 *            http auth
	 * @param responseHandler
	 */
	public static void uploadAudio(String audioPath, String auth, AsyncHttpResponseHandler<?> responseHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		// Unlike the avatar in upDateUserInfo, there is no emptiness check here: the audio file is
		// required, and without it no request is made.
		try {
			params.put("audio", new File(audioPath));
		} catch (FileNotFoundException e) {
			// A missing file fails the upload, as a failed request would, and nothing is sent.
			e.printStackTrace();
			responseHandler.sendFailureMessage(0, null, null, e);
			return;
		}
		String url = Api.HOST_HTML5 + Api.METHOD_UPLOAD_AUDIO;
		client.post(url, params, responseHandler);
	}

	/**
	 * 获取服务器的银行列表
	 * 
	 * @param responseHandler
	 */
	public static void getBinkList(AsyncHttpResponseHandler<?> responseHandler) {
		// Carries only the base params; the bank list does not depend on a logged-in user.
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		String url = Api.HOST_HTML5 + Api.METHOD_GET_BANK_INFO;
		client.post(url, params, responseHandler);
	}

	/**
	 * 登录
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码
	 * @param handler
	 */
	public static void login(String username, String password, AsyncHttpResponseHandler<?> handler) {
		// This method and setpsw, getVerifyCode and setNewPwd go to Api.HOST_LOGIN rather than
		// Api.HOST_HTML5, so changing one host leaves the other group untouched.
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("username", username);
		params.put("password", password);
		client.post(Api.HOST_LOGIN + Api.METHOD_LOGIN, params, handler);
	}

	/**
	 * 修改 登陆密码
	 * 
	 * @param auth
	 *            权限id
	 * @param old_password
	 *            旧密码
	 * @param new_password
	 *            新密码
	 * @param handler
	 */
	public static void setpsw(String auth, String old_password, String new_password,
			AsyncHttpResponseHandler<?> handler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		params.put("old_password", old_password);
		params.put("new_password", new_password);
		// Logs only the endpoint URL under the "ttt" tag, not the parameters.
		Log.d("ttt", "url:" + Api.HOST_LOGIN + Api.METHOD_EDIT_PASSWORD);
		client.post(Api.HOST_LOGIN + Api.METHOD_EDIT_PASSWORD, params, handler);
	}

	/**
	 * 请求注册回调地址
	 * 
	 * @param callbackUrl
	 *            回调地址
	 * @param handler
	 */
	public static void regixCallBack(String callbackUrl, AsyncHttpResponseHandler<?> handler) {
		// The caller supplies the complete URL, which is used as given with no host prefix, and
		// the request is a GET rather than a POST.
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		Log.d("aaa", callbackUrl);
		client.get(callbackUrl, params, handler);
	}

	/**
	 * 获取短信验证码
	 * 
	 * @param mobile
	 *            手机号码
	 * @param handler
	 */

	public static void getVerifyCode(String mobile, AsyncHttpResponseHandler<?> handler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("mobile", mobile);
		String url = Api.HOST_LOGIN + Api.METHOD_GET_VERIFY;
		// The request is only queued here; the URL is logged right after, before any response
		// arrives.
		client.post(url, params, handler);
		L.d(url);
	}

	/**
	 * 设置新密码
	 * 
	 * @param mobile
	 *            手机号码
	 * @param verify
	 *            验证码
	 * @param new_password
	 *            新密码
	 * @param handler
	 */
	public static void setNewPwd(String mobile, String verify, String new_password,
			AsyncHttpResponseHandler<?> handler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("mobile", mobile);
		params.put("verify", verify);
		params.put("new_password", new_password);
		String url = Api.HOST_LOGIN + Api.METHOD_FIND_PWD;
		// Completes the flow started by getVerifyCode: the verify value is the code sent to the
		// same mobile number, and no auth is needed.
		client.post(url, params, handler);
		L.d(url);
	}

	/**
	 * 检查更新
	 * 
	 * @param response
	 */
	public static void upDateVersion(AsyncHttpResponseHandler<?> response) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		// The version-check URL is a full constant with no endpoint suffix, fetched with GET.
		String url = Api.HOST_VERSION_CHECK;
		client.get(url, params, response);
	}

	public static void uploadPushParams(String uid, String baidu_channle, String get_jpush,
			AsyncHttpResponseHandler<?> responseHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("uid", uid);
		// The caller's values are sent under different key names: baidu_channle as channel_id and
		// get_jpush as is_jpush.
		params.put("channel_id", baidu_channle);
		params.put("is_jpush", get_jpush);
		// A fixed system value is sent with every call regardless of the arguments.
		params.put("system", "zhongyibangzhuankeyisheng");
		String url = Api.HOST_HTML5 + Api.pushParams;
		client.post(url, params, responseHandler);
	}

	/**
	 * 上传设备信息
	 * 
	 * @param auth
	 * @param baidu_device
	 *            未使用, 固定上传 "1"
	 * @param responseHandler
	 */

	public static void uploadDeviceInfo(String auth, String baidu_device, AsyncHttpResponseHandler<?> responseHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		// The key baidu_device always carries "1".
		params.put("baidu_device", "1");
		// Posts to Api.UPDATE_USERINFO, which is a different constant from the
		// Api.METHOD_UPDATE_USERINFO used by upDateUserInfo.
		String url = Api.HOST_HTML5 + Api.UPDATE_USERINFO;
		client.post(url, params, responseHandler);
	}

	public static void getDoctorList(String auth, String userList, AsyncHttpResponseHandler<?> mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		// userList is sent unchanged as uids, so the caller must already have it in whatever
		// joined format the server expects.
		params.put("uids", userList);
		String url = Api.HOST_HTML5 + Api.METHOD_GET_DOCTORLIST;
		client.post(url, params, mHandler);
	}

	/**
	 * 获取会诊详情
	 * 
	 * @param auth
	 * @param id
	 * @param mHandler
	 */

	public static void getConsulationDetail(String auth, String id, JsonHttpResponseHandler mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		params.put("id", id);
		// The consultation calls (detail, list, receive, room, department change and specialist
		// commit) all add device=android; the red-pack, case-list and message calls below do not.
		params.put("device", "android");
		client.post(Api.HOST_HTML5 + Api.getConsulationDetail, params, mHandler);

	}

	/**
	 * 获取会诊列表
	 * 
	 * @param auth
	 * @param patient_user_id
	 * @param doctor_user_id
	 * @param specialist_user_id
	 * @param pageSize
	 * @param pageNo
	 * @param mHandler
	 */

	public static void getConsulationList(String auth, String patient_user_id, String doctor_user_id,
			String specialist_user_id, String pageSize, String pageNo, JsonHttpResponseHandler mHandler) {
		// Every filter and paging value is put even when null or empty, and page numbers stay
		// strings, so the caller formats them.
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		params.put("patient_user_id", patient_user_id);
		params.put("doctor_user_id", doctor_user_id);
		params.put("specialist_user_id", specialist_user_id);
		params.put("pageSize", pageSize);
		params.put("pageNo", pageNo);
		params.put("device", "android");
		client.post(Api.HOST_HTML5 + Api.getConsulationList, params, mHandler);
	}

	public static void receiveConsulation(String auth, String id, JsonHttpResponseHandler mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		params.put("id", id);
		params.put("device", "android");
		client.post(Api.HOST_HTML5 + Api.receiveConsulation, params, mHandler);
	}

	public static void consultationRoom(String auth, JsonHttpResponseHandler mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		params.put("device", "android");
		client.post(Api.HOST_HTML5 + Api.consultationRoom, params, mHandler);
	}

	/**
	 * id names the consultation and department_id the target department; both pass through
	 * unchanged.
	 */
	public static void changeDepartment(String auth, String id, String department_id, JsonHttpResponseHandler mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		params.put("id", id);
		params.put("department_id", department_id);
		params.put("device", "android");
		client.post(Api.HOST_HTML5 + Api.changeDepartment, params, mHandler);
	}

	/**
	 * All seven text fields are sent as given; audioName and audioLength are only strings here,
	 * and no file is uploaded by this call.
	 */
	public static void consultationSpeialistCommit(String auth, String id, String result, String suggestion,
			String specialist_reply, String audioName, String audioLength, JsonHttpResponseHandler mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		params.put("id", id);
		params.put("result", result);
		params.put("suggestion", suggestion);
		params.put("specialist_reply", specialist_reply);
		params.put("audioName", audioName);
		params.put("audioLength", audioLength);
		params.put("device", "android");
		client.post(Api.HOST_HTML5 + Api.consultationSpeialistCommit, params, mHandler);
	}

	public static void openRedPack(String auth, String record_id, String dry_run, JsonHttpResponseHandler mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		params.put("record_id", record_id);
		// dry_run is passed through as a string, so the caller decides its exact form, such as "1"
		// or "0".
		params.put("dry_run", dry_run);
		client.post(Api.HOST_HTML5 + Api.openRedPack, params, mHandler);
	}

	public static void getCaseUserListOfSpec(String auth, String page, String pageSize,
			JsonHttpResponseHandler mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		// This endpoint uses the key page, whereas getConsulationList uses pageNo; each key must
		// match its own endpoint.
		params.put("page", page);
		params.put("pageSize", pageSize);
		client.post(Api.HOST_HTML5 + Api.getCaseUserListOfSpec, params, mHandler);
	}

	/**
	 * Sends only auth with the base params; the message counts come back through mHandler.
	 */
	public static void getSpecMsgNums(String auth, JsonHttpResponseHandler mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		client.post(Api.HOST_HTML5 + Api.getSpecMsgNums, params, mHandler);
	}

	/**
	 * Same shape as getSpecMsgNums, but it posts to the clearSysMsg endpoint, so calling it
	 * changes server-side message state rather than only reading it.
	 */
	public static void clearSysMsg(String auth, JsonHttpResponseHandler mHandler) {
		AsyncHttpClient client = Api.getHttpClientInstance();
		RequestParams params = Api.createBaseRequestParams(mContext);
		params.put("auth", auth);
		client.post(Api.HOST_HTML5 + Api.clearSysMsg, params, mHandler);
	}

}
