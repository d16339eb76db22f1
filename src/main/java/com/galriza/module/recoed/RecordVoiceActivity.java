package com.galriza.module.recoed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.galriza.specdoctor.R;
import com.wjq.lib.media.MediaRecorderUtils;

import java.io.File;
import java.util.Locale;

/**
 * 录音: the first tap starts recording a new .amr file, the second stops it and returns RESULT_OK
 * with "path", "time" (the length as HH:mm:ss) and "size" (the file's length in bytes). Leaving
 * without stopping returns no data and deletes the unfinished file.
 */
public class RecordVoiceActivity extends Activity implements OnClickListener {
	private TextView mTimeView;
	private Button mRecordButton;
	private final Handler mHandler = new Handler();
	private boolean mRecording;
	private String mPath;
	private long mStartTime;

	/** Shows the time recorded so far, once a second while recording. */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mTimeView.setText(formatTime(SystemClock.elapsedRealtime() - mStartTime));
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_voice);
		mTimeView = (TextView) findViewById(R.id.tv_record_voice_time);
		mRecordButton = (Button) findViewById(R.id.btn_record_voice);
		mRecordButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (mRecording) {
			stopRecording();
		} else {
			startRecording();
		}
	}

	private void startRecording() {
		File dir = new File(Environment.getExternalStorageDirectory(), "GalriZa" + File.separator + "record");
		dir.mkdirs();
		mPath = new File(dir, System.currentTimeMillis() + ".amr").getPath();
		MediaRecorderUtils.getInstance().start(mPath);
		mStartTime = SystemClock.elapsedRealtime();
		mRecording = true;
		mRecordButton.setText("停止录音");
		mHandler.post(mTick);
	}

	private void stopRecording() {
		long length = SystemClock.elapsedRealtime() - mStartTime;
		mHandler.removeCallbacks(mTick);
		MediaRecorderUtils.getInstance().stop();
		mRecording = false;
		Intent data = new Intent();
		data.putExtra("path", mPath);
		data.putExtra("time", formatTime(length));
		data.putExtra("size", new File(mPath).length());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mTick);
		if (mRecording) {
			MediaRecorderUtils.getInstance().stop();
			new File(mPath).delete();
		}
		super.onDestroy();
	}

	private static String formatTime(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
