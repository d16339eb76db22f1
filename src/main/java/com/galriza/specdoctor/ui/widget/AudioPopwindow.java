/*
 * A hold-to-record popup for voice notes that are sent to a web page. The constructor shows a
 * microphone image centred over the activity and dims the window. Pressing the image starts
 * recording to a new .amr file in the audio directory. Releasing it stops the recording, throws
 * away clips that are too short or too long, and otherwise uploads the file with the stored "auth"
 * token. The upload handler shows a progress dialog, then calls the page's JavaScript addAudio
 * with the returned paths and the clip length. The path and time fields carry one recording from
 * the press through to the upload callback.
 */
package com.galriza.specdoctor.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.data.Contans;
import com.galriza.specdoctor.network.HttpRequestApi;
import com.galriza.specdoctor.ui.activity.photo.FileUtils;
import com.galriza.specdoctor.utils.WindowUtils;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.media.MediaPlayerUtils;
import com.wjq.lib.media.MediaRecorderUtils;
import com.wjq.lib.util.ToastUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPopwindow extends PopupWindow {
    private Activity context;
    private WebView mWebView;
    /**
     * Set on every press and read on release and again in the upload callback; it is empty until
     * the first press.
     */
    private String path = "";
    private long time = 0;

    public AudioPopwindow(final Activity context, WebView webView) {
        super(context);
        this.context = context;
        this.mWebView = webView;

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setImageResource(R.drawable.microphone);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        this.setContentView(image);
        // 子Popupwindow例如选择菜单的布局的宽与高
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置点击popupwindow外屏幕其它地方消失
        this.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
        this.setFocusable(true);
        // The popup shows itself as soon as it is built and dims the activity to half alpha;
        // dismissListener puts the alpha back to 1.
        this.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        WindowUtils.setWindowApla(0.5f, context);
        // listener and dismissListener are field initializers, which Java runs before this
        // constructor body, so neither is null when it is attached here.
        image.setOnTouchListener(listener);
        this.setOnDismissListener(dismissListener);
    }

    private View.OnTouchListener listener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ToastUtil.showToast(context, "开始录音");
                time = System.currentTimeMillis();
                // The file is named by the current millisecond timestamp, so each press gets a new
                // file; the directory is created before the recorder opens the path.
                path = FileUtils.SDPATH + "audio" + File.separator + System.currentTimeMillis() + ".amr";
                FileUtils.createFileDir(FileUtils.SDPATH + "audio" + File.separator);
                MediaRecorderUtils.getInstance().start(path);
                break;

            case MotionEvent.ACTION_UP:
                // The press length decides the outcome: 1200 ms is rejected as too short, 150000
                // ms goes over the 120000 ms limit, and 30000 ms is uploaded. The recorder is
                // stopped before the check, so the upload only ever sees a finished file.
                long temp = System.currentTimeMillis() - time;
                MediaRecorderUtils.getInstance().stop();
                if (temp < 1500) {
                    ToastUtil.showToast(context, "录音结束，录音时间太短，请重新录入");
                } else if (temp > 2 * 60 * 1000) {
                    ToastUtil.showToast(context, "录音结束，录音最大时长为2分钟");
                } else {
                    SharedPreferences sp = context.getSharedPreferences(Contans.PERFERENCE_NAME,
                            Activity.MODE_PRIVATE);
                    ToastUtil.showToast(context, "录音结束");
                    HttpRequestApi.uploadAudio(path, sp.getString("auth", ""), mAudioHandler);
                }
                // Every release closes the popup, whatever the outcome, and that fires
                // dismissListener; the upload callbacks run after this and use only the fields.
                dismiss();
                break;

            // A cancelled gesture only stops the recorder; nothing is uploaded and the popup stays
            // open.
            case MotionEvent.ACTION_CANCEL:
                MediaRecorderUtils.getInstance().stop();
                break;
            }
            // Returning true consumes the press, so the later UP or CANCEL events of the same
            // gesture reach this listener.
            return true;
        }
    };

    private OnDismissListener dismissListener = new OnDismissListener() {

        @Override
        public void onDismiss() {
            WindowUtils.setWindowApla(1f, context);
        }
    };

    private JsonHttpResponseHandler mAudioHandler = new JsonHttpResponseHandler() {
        // Holds the progress dialog from onStart so that the success and failure callbacks can
        // close it.
        private Dialog dialog;

        public void onStart() {
            dialog = ToastUtils.showToastDialogNoClose(context, "正在上传...", Toast.LENGTH_LONG, true);
        }

        public void onSuccess(JSONObject response) {
            if (dialog != null) {
                dialog.dismiss();
            }

            try {
                // The upload counts as a success only when status is exactly "ok"; a missing key
                // throws JSONException and shows the same failure toast.
                if (null != response && response.getString("status").equals("ok")) {
                    // Integer division gives whole seconds, so a 95400 ms clip is reported as 95.
                    int time = MediaPlayerUtils.getInstance().getLength(path) / 1000;
                    String file = response.getJSONObject("data").getString("file");
                    String relativefile = response.getJSONObject("data").getString("relative_file");
                    // The three values are put unchanged inside single-quoted JavaScript string
                    // literals.
                    mWebView.loadUrl("javascript:addAudio('" + file + "','" + relativefile + "','" + time + "')");
                } else {
                    ToastUtil.showToast(context, "上传录音失败，请重新录入");
                }
            } catch (JSONException e) {
                ToastUtil.showToast(context, "上传录音失败，请重新录入");
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            if (dialog != null) {
                dialog.dismiss();
            }
            ToastUtil.showToast(context, "上传录音失败，请重新录入");
        }
    };

    /**
     * Dismissing also runs dismissListener, which restores the window alpha.
     */
    public void close() {
        dismiss();

    }
}
