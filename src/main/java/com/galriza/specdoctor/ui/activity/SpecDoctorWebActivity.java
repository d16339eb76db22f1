/*
 * Shows a web page passed in the "url" extra, under the "title" extra, in a WebView with
 * JavaScript on and ZybJsInterface exposed to the page as "android". The back button and the
 * system back key both step back through the page history first and close the screen only when
 * there is none. The record button opens an AudioPopwindow bound to the same WebView, and
 * onDestroy destroys the WebView before the activity itself.
 */
package com.galriza.specdoctor.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.widget.AudioPopwindow;
import com.galriza.specdoctor.web.ZybJsInterface;

/**
 * H5页面：extras "url"、"title"，页面通过 "android" 调用 ZybJsInterface
 */
public class SpecDoctorWebActivity extends BaseActivity implements View.OnClickListener {

	private WebView mWebView;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_spec_doctor_web);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_web_record).setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页面内打开
		mWebView.setWebViewClient(new WebViewClient());
		// The interface is given the WebView as well as the activity.
		mWebView.addJavascriptInterface(new ZybJsInterface(this, mWebView), "android");
		// Some callers start this page without a url.
		String url = getIntent().getStringExtra("url");
		// With no url the WebView stays blank, though the back and record buttons still work.
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Going through onBackPressed makes the on-screen button walk the page history just
			// like the system key.
			onBackPressed();
			break;
		case R.id.tv_web_record:
			// 录音上传后交给页面的 addAudio
			new AudioPopwindow(this, mWebView);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy runs.
		mWebView.destroy();
		super.onDestroy();
	}
}
