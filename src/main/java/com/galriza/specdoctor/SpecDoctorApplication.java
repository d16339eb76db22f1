/*
 * Application subclass that, when each app process starts, selects the online server and sets up
 * Rong IM messaging, the HTTP API, the image loader and the storage utilities, then exposes itself
 * through the static app field. It caches the logged-in UserInfo, loading it from storage through
 * UserInfo.loadLoginUser using the user id kept in shared preferences. It also reads the remote
 * auth code from that preferences file. exitLogin ends the session: it stops push, clears the
 * login flag, and clears the chat token when an IM instance exists. It then opens LoginActivity,
 * finishes the activities in mList and removes all notifications.
 */
package com.galriza.specdoctor;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.data.UserInfo;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.ui.activity.LoginActivity;
import com.galriza.specdoctor.utils.Constans;
import com.galriza.specdoctor.utils.RongIMUtils;
import com.galriza.specdoctor.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.BuildUtil;
import com.wjq.lib.util.ValueStorage;

import io.rong.imkit.RongIM;
import io.rong.imkit.RpMessage;
import io.rong.imkit.RpMessageItemProvider;

import java.util.ArrayList;
import java.util.List;

public class SpecDoctorApplication extends Application {
	/**
	 * Cached profile of the logged-in user; it stays null until setUserInfo is called or
	 * getUserInfo loads it from storage.
	 */
	private UserInfo userInfo;
	
	private boolean isDownload;
	/**
	 * Set to this instance in onCreate; UserInfo's static methods read and write the profile
	 * through it, so they depend on onCreate having run.
	 */
	public static SpecDoctorApplication app;

	/**
	 * Shared across the process; exitLogin finishes every activity held here, but nothing in this
	 * class removes entries.
	 */
	public  static List<Activity> mList = new ArrayList<Activity>();

	public static String headPath = "";

	@Override
	public void onCreate() {
		super.onCreate();
		Constans.initServer(Constans.ONLINE);
		app = this;

		// Application.onCreate runs once in every process of the app, so Rong IM is initialised
		// only in the main process and the push process.
		if(Utils.getCurProcessName(getApplicationContext()).equals("com.galriza.specdoctor")
				||Utils.getCurProcessName(getApplicationContext()).equals("io.rong.push")){
			RongIM.init(getApplicationContext());

			//注册自定义消息类型
			RongIM.registerMessageType(RpMessage.class);
			//注册自定义消息展示内容的类
			RongIM.registerMessageTemplate(new RpMessageItemProvider());
		}


		HttpRequestApi.initHttpRequestApi(getApplicationContext());
		
	      ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getApplicationContext());
	        ImageLoader.getInstance().init(config);
		
		ValueStorage.init(getApplicationContext());
		BuildUtil.init(getApplicationContext());
	}

	/**
	 * 退出登录
	 */
	public void exitLogin(Activity activity) {
		//极光关闭
		JPushInterface.stopPush(this);
		// The same file that getUserInfo and getAuth read.
		SharedPreferences sp = activity.getSharedPreferences(
				Contans.PERFERENCE_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is stored before LoginActivity starts.
		sp.edit().putBoolean(Contans.IS_LOGIN, false).commit();
		Intent intent = new Intent(activity, LoginActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.push_right_in,
				R.anim.push_left_out);
		if (RongIMUtils.getInstance(getApplicationContext()) != null) {
			RongIMUtils.getInstance(getApplicationContext()).disConnect(
					getApplicationContext(), true);
			// Blanks the stored chat token only when an IM utility instance exists.
			sp.edit().putString("Token", "").commit();
		}

		// logoutHandler overrides nothing, so the server's reply to the logout request is not acted
		// on.
		HttpRequestApi.LoginOut(logoutHandler);
		ValueStorage.init(getApplicationContext());
		// Closes every activity registered in mList so none of the logged-out screens stay in the
		// back stack.
		for (int i = 0; i < mList.size(); i++) {
			Activity ac = mList.get(i);
			ac.finish();
		}

		// 获取一个Notification管理器
		NotificationManager notiMang = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 取消所以的Notification
		notiMang.cancelAll();
	}
	private JsonHttpResponseHandler logoutHandler = new JsonHttpResponseHandler(){


	};

	/**
	 * 获取用户信息
	 * 
	 * @return
	 */
	public UserInfo getUserInfo() {
		// On the first call loadLoginUser creates and installs a new UserInfo before filling it,
		// so userInfo is non-null afterwards; with no saved USER_ID it uses -1 and looks up the
		// key user_-1.
		if (userInfo == null) {
			SharedPreferences sp = getSharedPreferences(
					Contans.PERFERENCE_NAME, Context.MODE_PRIVATE);
			UserInfo.loadLoginUser(sp.getInt(Contans.USER_ID, -1));
		}
		return userInfo;
	}

	/**
	 * 获取远程授权码
	 * @return
     */
	public String getAuth(){
		SharedPreferences sp = getSharedPreferences(
				Contans.PERFERENCE_NAME, Context.MODE_PRIVATE);
		// Returns an empty string when no auth code has been saved.
		return sp.getString("auth","");
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
}
