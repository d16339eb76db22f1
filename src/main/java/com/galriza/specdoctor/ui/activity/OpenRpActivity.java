/*
 * Shows a red-packet reward screen. onCreate builds the image options, binds the views, wires the
 * back button and then fills the sender name, message, amount and avatar from intent extras. The
 * avatar is fetched with loadImage, so imgLoaderListener receives the bitmap, scales it to a 72dp
 * square, rounds it with a white border and places it in mPhotoView itself. mOpenHandler handles a
 * JSON reply. It shows a loading dialog on start; on status "ok" it writes data.info.amount into
 * the price view and loads data.payer.url through the same listener, and on any other status it
 * shows a failure toast.
 */
package com.galriza.specdoctor.ui.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galriza.module.utils.ToastUtil;
import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.wjq.lib.http.JsonHttpResponseHandler;
import com.wjq.lib.util.ImageUtil;
import com.wjq.lib.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenRpActivity extends BaseActivity implements View.OnClickListener {

	private ImageView         mBackView;
	private ImageView         mPhotoView;
	private TextView          mNameView;
	private TextView          mContentView;
	private TextView          mPriceView;
	/**
	 * Built in onCreate and shared by both avatar load paths; an empty URI falls back to
	 * ic_launcher, and results are cached in memory and on disk.
	 */
	private DisplayImageOptions options;
	/**
	 * Created on the first onStart and reused, re-shown, on later requests.
	 */
	private Dialog              mRedPackDialog;
	
	/**
	 * 抢红包的回调接口
	 */
	private JsonHttpResponseHandler mOpenHandler = new JsonHttpResponseHandler() {
		@Override
		public void onStart() {
			if (mRedPackDialog == null)
				mRedPackDialog = ToastUtils.showToastDialogNoClose(OpenRpActivity.this, "正在加载...", Toast.LENGTH_LONG, false);
			else
				mRedPackDialog.show();
		
		}

		@Override
		public void onSuccess(JSONObject response) {
			mRedPackDialog.dismiss();
			try {
				// A missing "status" key throws JSONException, which ends in the catch below with
				// the same toast as a non-"ok" status.
				if (response.getString("status").equals("ok")) {
					// Expects the nesting data.payer.url and data.info.amount; a missing level or
					// key also lands in the catch.
					String avatar = response.getJSONObject("data").getJSONObject("payer").getString("url");
					String amount = response.getJSONObject("data").getJSONObject("info").getString("amount");
					mPriceView.setText(amount);
					// loadImage binds no view, so the bitmap reaches mPhotoView only through
					// imgLoaderListener.onLoadingComplete.
					ImageLoader.getInstance().loadImage(avatar, options, imgLoaderListener);
				} else {
					ToastUtil.showToast(OpenRpActivity.this, "获取红包信息红包失败");
				}
			} catch (JSONException e) {
				ToastUtil.showToast(OpenRpActivity.this, "获取红包信息红包失败");
				e.printStackTrace();
			}	
		}

		@Override
		public void onFailure(Throwable error, String content) {
			mRedPackDialog.dismiss();
			ToastUtil.showToast(OpenRpActivity.this, "获取红包信息红包失败");
		
		}
	};

	/***头像加载完成后裁成圆形的回调接口***/
	private ImageLoadingListener imgLoaderListener =new ImageLoadingListener(){
		      
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
			Log.d("failed", "on Failed" + failReason);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
			Log.d("onComplete:", "mAvatar.getMeasuredHeight():" + mPhotoView.getMeasuredHeight());
			if (loadedImage != null && !loadedImage.isRecycled()) {
				// getDimension returns pixels for the current density and the cast truncates, e.g.
				// 72dp at density 1.5 gives 108, so the bitmap becomes 108x108; false skips
				// filtering.
				Bitmap btm = Bitmap.createScaledBitmap(loadedImage, (int)getResources().getDimension( R.dimen.img_size_72dp), (int)getResources().getDimension( R.dimen.img_size_72dp), false);
				// A radius of half the width makes a full circle, e.g. 54 for a 108-pixel bitmap.
				Bitmap btm1 = ImageUtil.toRoundBitmapWitchBord(btm,  btm.getWidth() / 2, Color.WHITE);
				// At the same size createScaledBitmap hands back loadedImage itself, which the
				// loader's memory cache still holds.
				if (btm != loadedImage) {
					btm.recycle();
				}
				mPhotoView.setImageBitmap(null);
				mPhotoView.setImageBitmap(btm1);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			Log.d("failed", "on Cancel");
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_rp_layout);
		// Must be built before initData runs, since initData passes it to loadImage.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new FadeInBitmapDisplayer(100)).build();
		// initView has to come first because initEvent and initData use the view fields it
		// assigns.
		initView();
		initEvent();
		initData();
	}

	private void initData() {
		//发送者名称
		String name    = getIntent().getExtras().getString("sender_name");
		//红包留言
		String comment = getIntent().getExtras().getString("sender_comment");
		//用户头像
		String avatar  =getIntent().getExtras().getString("url");
		//红包金额
		String amount  = getIntent().getExtras().getString("rp_amount");
		
		mPriceView.setText(amount);
		ImageLoader.getInstance().loadImage(avatar, options, imgLoaderListener);
		mNameView.setText(name + "的酬谢");
		mContentView.setText(comment);
	}

	private void initEvent() {
		// Only the back button is wired; onClick finishes the activity for it and ignores other
		// ids.
		mBackView.setOnClickListener(this);
	}

	private void initView() {
		mBackView = (ImageView) findViewById(R.id.btn_back);
		mPhotoView = (ImageView) findViewById(R.id.photo);
		mNameView = (TextView) findViewById(R.id.name);
		mContentView = (TextView) findViewById(R.id.content);
		mPriceView = (TextView) findViewById(R.id.commit_acount);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;

		default:
			break;
		}

	}

}
