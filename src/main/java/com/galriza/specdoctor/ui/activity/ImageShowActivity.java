/*
 * Shows the image at the "remote_url" extra full screen through Universal Image Loader, cached in
 * memory and on disk. pic_thumb stands in when the URL is empty or loading fails, and a tap on the
 * image closes the screen.
 */
package com.galriza.specdoctor.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 全屏显示 extra "remote_url" 的图片，点击关闭
 */
public class ImageShowActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before setContentView so the window is laid out without the status bar from the
		// start.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_image_show);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.pic_thumb)
				.showImageOnFail(R.drawable.pic_thumb)
				.cacheInMemory(true).cacheOnDisc(true).build();
		ImageView iv_image = (ImageView) findViewById(R.id.iv_image_show);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("remote_url"), iv_image, options);
		iv_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
