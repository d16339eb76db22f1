/*
 * A shared update checker that asks the server for the latest APK version and, if the user agrees,
 * starts DownloadService to fetch it. getInstance creates the single instance and swaps in the
 * caller's context unless an update is in progress. checkNewAppVersion sends the request only when
 * neither isUpdating nor isCheckVersion is set. The response handler sets isCheckVersion in
 * onStart and clears it when the reply or a failure arrives. needToast decides whether the
 * progress dialog and result toasts appear. destory unbinds or stops the service through the
 * context that started it and clears the singleton, so the next getInstance builds a new one.
 */
package com.galriza.specdoctor.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.data.VersionInfo;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.service.DownloadService;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.BuildUtil;
import com.wjq.lib.util.L;
import com.wjq.lib.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAppUpdateUtil {
    private static MyAppUpdateUtil appUpdateUtil = null;

    private VersionInfo mVersionInfo = null;
    private Context context;
    /**
     * Static, so it outlives destory clearing the instance; it becomes true once the user taps
     * update in either alert.
     */
    private static boolean haveNewVersion = false;
    private boolean isUpdating = false;// 是否正在下载更新
    private boolean isDownloaded = false;// 下载成功
    public boolean needToast = false;// 是否需要显示检测弹出
    private Dialog dialog;// 显示提示框
    public boolean isCheckVersion = false;// 是否正在检测新版本

    private Context binderServiceContext = null;
    private DownloadService.DownloadBinder binder;
    private boolean isBinded;

    /**
     * While isUpdating is true the context passed in is ignored and the earlier one is kept, so
     * service and dialog calls keep using the context of the update that is running.
     */
    public static MyAppUpdateUtil getInstance(Context ct) {
        if (appUpdateUtil == null) {
            appUpdateUtil = new MyAppUpdateUtil();
        }
        if (!appUpdateUtil.isUpdating) {
            appUpdateUtil.context = ct;
        }
        return appUpdateUtil;
    }

    public void checkNewAppVersion() {
        if (isUpdating) {
            ToastUtil.showToast(context, "正在更新，请稍后再试");
        } else if (isCheckVersion) {
            ToastUtil.showToast(context, "正在检测，请稍后再试");
        } else {
            // The two flags guard this call: isUpdating is set only through setUpdating, and
            // isCheckVersion is set by the handler's onStart.
            HttpRequestApi.upDateVersion(mResponseHandler);
        }
    }

    private JsonHttpResponseHandler mResponseHandler = new JsonHttpResponseHandler() {

        public void onStart() {
            // Marking the check as busy here makes a second checkNewAppVersion call show a toast
            // instead of sending another request.
            isCheckVersion = true;
            if (needToast) {
                dialog = ToastUtils.showToastDialogNoClose(context, "正在进行版本检测。。。", Toast.LENGTH_LONG, true);
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            super.onSuccess(response);
            L.d(response.toString());
            if (dialog != null) {
                dialog.dismiss();
            }

            try {
                // The reply must contain an object under "android_specialist_doctor" whose
                // apkVersionCode is a numeric string. A server code of "42" against an installed
                // 41 leads to the prompt; "41" does not.
                JSONObject json = response.getJSONObject("android_specialist_doctor");
                int newVersion = Integer.valueOf(json.getString("apkVersionCode"));
                if (newVersion > BuildUtil.getAppVersionCode()) {
                    String des = json.getString("apkUpdateContent");
                    String app_version = json.getString("apkVersionName");
                    mVersionInfo = new VersionInfo();
                    mVersionInfo.setUpGradeUrl(json.getString("apkDownloadUrl"));
                    // The numeric version code is stored, not the display name; the name is only
                    // used in the alert title.
                    mVersionInfo.setVersion(json.getString("apkVersionCode"));
                    // 主动或非主动检测都先提示，用户确认后才下载
                    showAlert(app_version, des);
                } else {
                    if (needToast) {
                        Toast.makeText(context, R.string.latest_version, Toast.LENGTH_SHORT).show();
                    }
                    // needToast is reset only on this up-to-date path; when a newer version is
                    // found it keeps its value.
                    needToast = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The finally clears the busy flag even when a key is missing and the JSON parsing
                // throws.
                isCheckVersion = false;
            }
        }

        @Override
        public void onFailure(Throwable e, JSONObject errorResponse) {
            if (dialog != null) {
                dialog.dismiss();
            }
            isCheckVersion = false;
            if (needToast) {
                Toast.makeText(context, R.string.get_update_fail, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            if (dialog != null) {
                dialog.dismiss();
            }
            isCheckVersion = false;
            if (needToast) {
                Toast.makeText(context, R.string.get_update_fail, Toast.LENGTH_SHORT).show();
            }
        }

    };
    /**
     * Records the download binder and the bound state that destory reads; it does not start the
     * service itself.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isBinded = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (DownloadService.DownloadBinder) service;
            System.out.println("服务启动!!!");
            isBinded = true;
        }
    };

    /**
     * Confirming marks haveNewVersion and starts DownloadService with the VersionInfo and its URL
     * as extras. The starting context is also saved in binderServiceContext so that destory can
     * use it. Cancel only closes the alert.
     */
    protected void showAlert(String newVersion, String description) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.latest_version3) + newVersion)
                .setMessage(context.getString(R.string.new_version_hint) + description)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        haveNewVersion = true;
                        // 下载APK
                        Intent it = new Intent(context, DownloadService.class);
                        it.putExtra("versionInfo", mVersionInfo);
                        it.putExtra("updateUrl", mVersionInfo.getUpGradeUrl());
                        binderServiceContext = context;
                        context.startService(it);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    /**
     * This alert cannot be cancelled and has no cancel button, so the only way out is to start the
     * download; it shows nothing when no context is held.
     */
    protected void showForceUpdateAlert(String newVersion, String description) {
        if (context != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(context.getString(R.string.latest_version3) + newVersion)
                    .setMessage(context.getString(R.string.new_version_hint) + description)
                    .setCancelable(false)
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            haveNewVersion = true;
                            // 下载APK
                            Intent it = new Intent(context, DownloadService.class);
                            it.putExtra("versionInfo", mVersionInfo);
                            it.putExtra("updateUrl", mVersionInfo.getUpGradeUrl());
                            binderServiceContext = context;
                            context.startService(it);
                        }
                    });
            alert.create().show();
        }
    }

    /**
     * Uses the context that started the download if there is one, otherwise the current one.
     * Unbinding and stopping sit in separate try blocks, so a failure in the first still lets the
     * second run before everything is cleared.
     */
    public void destory() {
        Context ct = context;
        if (binderServiceContext != null) {
            ct = binderServiceContext;
        }
        try {
            if (isBinded) {
                System.out.println(" onDestroy   unbindservice");
                ct.unbindService(conn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (binder != null) {
                // The service is stopped only when the binder reports the download as cancelled.
                if (binder.isCanceled()) {
                    System.out.println(" onDestroy  stopservice");
                    Intent it = new Intent(ct, DownloadService.class);
                    ct.stopService(it);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        context = null;
        binderServiceContext = null;
        // Clearing the singleton lets the next getInstance build a fresh instance with all flags
        // reset, except the static haveNewVersion.
        appUpdateUtil = null;
    }

    public static boolean isHaveNewVersion() {
        return haveNewVersion;
    }

    public VersionInfo getmVersionInfo() {
        return mVersionInfo;
    }

    public boolean isUpdating() {
        return isUpdating;
    }

    public void setUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

}
