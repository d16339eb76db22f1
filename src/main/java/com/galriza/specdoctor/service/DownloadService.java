/*
 * Runs one APK download per start request. onStartCommand picks the target file, raises the
 * updating and downloading flags in MyAppUpdateUtil and the application, and hands the copy to a
 * new thread. The thread posts its outcome back to the main thread, where finishDownload lowers
 * those flags and records success or a break-off for DownloadBinder to report. Success then opens
 * the installer and failure shows a toast, and both paths end with stopSelf.
 */
package com.galriza.specdoctor.service;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.galriza.specdoctor.SpecDoctorApplication;
import com.galriza.specdoctor.data.VersionInfo;
import com.galriza.specdoctor.utils.MyAppUpdateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK ("updateUrl", for the "versionInfo" version) on a worker thread, then offers
 * to install it and stops. MyAppUpdateUtil.isUpdating is true while it downloads.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";

	private final DownloadBinder mBinder = new DownloadBinder();
	private final Handler mHandler = new Handler();
	private boolean mCanceled;

	public class DownloadBinder extends Binder {
		/** True once a download has broken off; the service can then be stopped. */
		public boolean isCanceled() {
			return mCanceled;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("updateUrl");
		VersionInfo versionInfo = (VersionInfo) intent.getSerializableExtra("versionInfo");
		// The APK goes under a "GalriZa" folder on external storage when that is mounted, and in
		// the app's private files folder otherwise; a version of "12" gives "specdoctor_12.apk".
		File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? new File(Environment.getExternalStorageDirectory(), "GalriZa") : getFilesDir();
		dir.mkdirs();
		final File apk = new File(dir, "specdoctor_" + versionInfo.getVersion() + ".apk");

		// Reset for this run, so a break-off from an earlier start is not reported again.
		mCanceled = false;
		MyAppUpdateUtil.getInstance(this).setUpdating(true);
		SpecDoctorApplication.app.setDownload(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					download(url, apk);
					// The handler was created with the service on the main thread, so
					// finishDownload, the toast and the installer run there and not on the worker.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							finishDownload(true);
							install(apk);
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "download of " + url + " failed", e);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							finishDownload(false);
							Toast.makeText(DownloadService.this, "下载失败", Toast.LENGTH_SHORT).show();
							stopSelf();
						}
					});
				}
			}
		}).start();
		// The system does not restart the service if it is killed mid-download.
		return START_NOT_STICKY;
	}

	private void download(String url, File apk) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status but 200 becomes an IOException, so it takes the same failure path as a
			// broken connection.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Closed in finally so that the file and stream are released even when a read or
				// write throws.
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private void finishDownload(boolean success) {
		mCanceled = !success;
		// One instance: getInstance hands its context over to this service once updating is off.
		MyAppUpdateUtil updateUtil = MyAppUpdateUtil.getInstance(this);
		if (success) {
			updateUtil.setDownloaded(true);
		}
		updateUtil.setUpdating(false);
		SpecDoctorApplication.app.setDownload(false);
	}

	/** Opens the package installer on the APK, then stops the service. */
	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可以安装应用的程序", Toast.LENGTH_SHORT).show();
		}
		stopSelf();
	}
}
