/*
 * Exposes methods to a WebView's JavaScript. A page can use them to open a private chat, close the
 * hosting activity, or start an activity in this app by action name. Calls that touch the UI are
 * posted to the activity's UI thread through excute.
 */
package com.galriza.specdoctor.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.rong.imkit.RongIM;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ZybJsInterface {
  private Activity mContext;
  @SuppressWarnings("unused")
  private WebView mWebView;
  public ZybJsInterface(Activity activity, WebView webview){
    this.mContext = activity;
    this.mWebView  = webview;
  }
  
  @JavascriptInterface
  @Deprecated
  public void startChat(final String userId, final String userName){
    excute(new Runnable() {
      @Override
      public void run() {
        if(RongIM.getInstance()!=null){
          RongIM.getInstance().startPrivateChat(mContext, userId, userName);
        }
      }
    });
  }
  
  @JavascriptInterface
  public void finishWebActivity(){
    mContext.finish();
  }
  
  @JavascriptInterface
  public void startActivity(final String action,final boolean isFinish,final String params){
    excute(new Runnable() {
      @Override
      public void run() {
        if(isFinish){
          finishWebActivity();
        }
          try {
            Intent intent = new Intent();
            intent.setAction(action);
            // Restricting the intent to this package means the action resolves only to the app's
            // own activities.
            intent.setPackage(mContext.getPackageName());
            if(!TextUtils.isEmpty(params)){
              try {
                String paramStr = new String(Base64.decode(params,Base64.DEFAULT));
                JSONObject obj = new JSONObject(paramStr);
                Iterator<String> keys = obj.keys();
                while(keys.hasNext()){
                  String key = keys.next();
                  intent.putExtra(key, obj.getString(key));
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
            // Started for a result with request code 10000; an action that matches no activity is
            // ignored by the empty catch.
            mContext.startActivityForResult(intent, 10000);
          } catch (ActivityNotFoundException e) {
          }
      }
    });
  }
  /**
   * JavascriptInterface methods run on a WebView thread rather than the UI thread, so UI work is
   * passed to runOnUiThread.
   */
  private void excute(Runnable runnable){
    mContext.runOnUiThread(runnable);
  }

}
