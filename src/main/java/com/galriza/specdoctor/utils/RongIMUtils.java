/*
 * Wraps the RongIM chat SDK in a lazily created singleton that stores the login token in shared
 * preferences, connects with it, and registers itself as the listener for connection status,
 * incoming messages and user info. The listeners are registered only from connect's success
 * callback or from a direct setDefaultListener call. Status changes are logged. When another
 * client takes over the account, one dialog appears on the most recently listed activity and logs
 * the user out. User info comes from the local UserDao table; a missing user is fetched over HTTP,
 * stored, and pushed into RongIM's cache.
 */
package com.galriza.specdoctor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.galriza.specdoctor.R;
import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.data.User;
import com.galriza.specdoctor.data.db.CommonDaoMaster;
import com.galriza.specdoctor.data.db.UserDao;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.ui.activity.MainActivity;
import com.wjq.lib.http.JsonHttpResponseHandler;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RongIMUtils implements RongIMClient.ConnectionStatusListener, RongIMClient.OnReceiveMessageListener, RongIM.UserInfoProvider {
  /**
   * Single shared instance. It is not synchronized, and it keeps the context from the first
   * getInstance call for its whole life.
   */
  private static RongIMUtils rongIm;
  private  Context mContext;
  /**
   * Dialog shown after a kick by another client; while it is non-null, no second dialog is built
   * until its button clears it.
   */
  private AlertDialog dialog;
  private RongIMUtils(Context context){
    mContext = context;
  }
  /**
   * Later calls ignore the context argument and return the instance created first.
   */
  public  static RongIMUtils getInstance(Context context){
    if(rongIm == null){
      rongIm = new RongIMUtils(context);
    }
    return rongIm;
  }
  public void disConnect(Context context ,boolean isReciveMsg){
    if (RongIM.getInstance() != null) {
      RongIM.getInstance().disconnect();
      RongIM.getInstance().logout();
    }
  }

  /**
   * Stored under the key "Token"; commit writes synchronously, so checkToken can read it
   * immediately afterwards.
   */
  public void cacheToken(Context context,String token){
    SharedPreferences spf = context.getSharedPreferences(Contans.PERFERENCE_NAME,Context.MODE_PRIVATE);
    spf.edit().putString("Token",token).commit();
  }

  /**
   * Returns true when a cached token existed and a connection attempt was started, not when the
   * connection succeeded; false means no token is stored and no attempt was made.
   */
  public boolean checkToken(Context context){
    SharedPreferences spf = context.getSharedPreferences(Contans.PERFERENCE_NAME,Context.MODE_PRIVATE);
    String token = spf.getString("Token",null);
    boolean hasToken = false;
    if(token!=null){
      connect(token);
      hasToken = true;
    }
    return hasToken;
  }

  public void connect(String token){
    try {
      RongIM.connect(token, new RongIMClient.ConnectCallback() {
        @Override
        public void onSuccess(String userId) {
          Log.d("Connect:", "Login successfully.");
          setDefaultListener();
          InputProvider.ExtendProvider[] provider = {
              new ImageInputProvider(RongContext.getInstance()),
              new CameraInputProvider(RongContext.getInstance())
          };
          RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE,provider);
        }

        @Override
        public void onTokenIncorrect() {
          Log.e("Connect","onTokenIncorrect");
        }

        @Override
        public void onError(RongIMClient.ErrorCode errorCode) {
          Log.e("Connect","aaa " + errorCode);
        }

      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  public void setDefaultListener(){
    RongIMClient.setConnectionStatusListener(this);
    RongIM.setUserInfoProvider(this, true);
    RongIM.setOnReceiveMessageListener(this);

  }

  @Override
  @SuppressLint("NewApi") 
  public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
    if(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED == status){
      Log.e("IMClient", "连接成功");
    }else if(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING == status){
      Log.e("IMClient", "连接中");
    }else if(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED == status){
      Log.e("IMClient", "断开连接");
    }else if(RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE==status){
      Log.e("IMClient", "网络不可用");
    }else if(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT==status){
      Log.e("IMClient", "其他设备登陆");
      // mList is read as a stack of activities, and the last entry is the one the dialog attaches
      // to.
      if(SpecDoctorApplication.mList.size()>0){
        // This status can arrive more than once; only one dialog is built while one is pending.
        if (dialog == null) {
          if(SpecDoctorApplication.mList.get(SpecDoctorApplication.mList.size()-1)!=null){
            final Activity activity = SpecDoctorApplication.mList.get(SpecDoctorApplication.mList.size()-1);
            
            // The listener callback may not run on the UI thread, so building the dialog is posted
            // to the activity.
            activity.runOnUiThread(new Runnable() {
              
              @Override
              public void run() {
                dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle(SpecDoctorApplication.mList.get(SpecDoctorApplication.mList.size()-1).getResources().getString(R.string.app_name));
                dialog.setMessage("\r\n" + "您的账号已经在别处登陆，为了您的账户安全，请您重新登陆！" + "\r\n");
                
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
                    new DialogInterface.OnClickListener() {
                      @Override
                      @SuppressLint("NewApi") 
                      public void onClick(DialogInterface dialog,
                          int which) {
                        dialog.dismiss();
                        ((SpecDoctorApplication) mContext.getApplicationContext()).exitLogin(SpecDoctorApplication.mList.get(SpecDoctorApplication.mList.size()-1));
                        // Clearing the field lets a later kick show a new dialog.
                        RongIMUtils.this.dialog = null;
                      }
                    });
                dialog.show();
              }
            });
          }
        }
       }
    }else{
      Log.e("IMClient", "其他错误");
    }

  }
  
  
  
  //重新读取融云好友信息
  @Override
  public UserInfo getUserInfo(final String id) {
    // Returns the local record straight away. When there is none, a lookup starts and this call
    // returns null; the result arrives later through refreshUserInfoCache.
    UserDao userDao = CommonDaoMaster.getDefaultDaoSession(mContext).getUserDao();
    User user = userDao.queryBuilder().where(UserDao.Properties.UserId.eq(id)).unique();
    if (user == null) {
        // The request sends the stored "auth" value, or an empty string when none is stored.
        HttpRequestApi.getUserPhoto(id, SpecDoctorApplication.app.getApplicationContext().getSharedPreferences(Contans.PERFERENCE_NAME, Context.MODE_PRIVATE).getString("auth", ""), new JsonHttpResponseHandler(){
              @Override
              public void onSuccess(JSONObject rsp) {
                super.onSuccess(rsp);
                if (rsp != null) {
                  try {
                    if(rsp.getString("status").equals("ok")){
                      // Integer.valueOf throws NumberFormatException for a non-numeric id, and
                      // that exception is not caught here. The name is stored empty and only the
                      // avatar is filled in.
                      insertOrUpdateUserInfo(Integer.valueOf(id), "", rsp.getJSONObject("data").getString("avatar"));
                      RongIM.getInstance().refreshUserInfoCache(getUserInfoById(id));
                    }
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              } 
        });
    }
    return getUserInfoById(id);
  }

  /**
   * Maps a stored User to RongIM's UserInfo, or returns null when no row matches; Uri.parse needs
   * a non-null photo string.
   */
  public UserInfo getUserInfoById(final String social_id) {
    UserDao userDao = CommonDaoMaster.getDefaultDaoSession(mContext).getUserDao();
    User user = userDao.queryBuilder().where(UserDao.Properties.UserId.eq(social_id)).unique();
    if (user == null) {
      return null;
    }
    return new UserInfo(user.getUserId(), user.getUserName(), Uri.parse(user.getUserPhoto()));
  }
  
  public int getUnreadMsg(){
    int unReadCount = 0;
    // Returns 0 when RongIM has no client object.
    if(RongIM.getInstance().getRongIMClient()!=null){
      unReadCount = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
    }
    return unReadCount;
  }
  @Override
  public boolean onReceived(Message message, int left) {
    if(MainActivity.mHand != null){
      MainActivity.mHand.sendEmptyMessage(19);
    }
    return false;
  }
  
  /**
   * The numeric id serves as the row's primary key and, as text, as the UserId column. update
   * rewrites the whole row, so a stored name is replaced with the given value, which is blank when
   * the call comes from getUserInfo.
   */
  public void insertOrUpdateUserInfo(int id,String name,String photo){
    User user = new User();
    user.setId(Long.valueOf(id));
    user.setUserId(id+"");
    user.setUserName(name);
    user.setUserPhoto(photo);
    UserDao dao = CommonDaoMaster.getDefaultDaoSession(
        SpecDoctorApplication.app.getApplicationContext()).getUserDao();
    User quUser = dao.queryBuilder().where(UserDao.Properties.UserId.eq(id)).unique();
    if (quUser == null) {
      Log.d("database userdao", "not record");
      dao.insert(user);
    }else {
      Log.d("database userdao", "has record");
      dao.update(user);
    }
  }
  
}
