/*
 * Stand-in for the maker's media library (com.wjq.lib.media), which no registry serves: records the
 * microphone to an AMR file with android.media.MediaRecorder, one recording at a time.
 */
package com.wjq.lib.media;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class MediaRecorderUtils {
	private static final String TAG = "MediaRecorderUtils";
	private static MediaRecorderUtils instance;

	private MediaRecorder recorder;
	private FileOutputStream output;

	public static synchronized MediaRecorderUtils getInstance() {
		if (instance == null) {
			instance = new MediaRecorderUtils();
		}
		return instance;
	}

	/** Starts recording into the file at path, created (or emptied) here. */
	public void start(String path) {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		try {
			output = new FileOutputStream(path);
			recorder.setOutputFile(output.getFD());
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.e(TAG, "cannot record to " + path, e);
			stop();
		}
	}

	/** Ends the recording and closes its file. */
	public void stop() {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// MediaRecorder throws when stopped before any audio was written; the file stays empty.
			Log.w(TAG, "nothing recorded", e);
		}
		recorder.release();
		recorder = null;
		if (output != null) { // null when start could not open the file
			try {
				output.close();
			} catch (IOException e) {
				Log.e(TAG, "cannot close the recording", e);
			}
			output = null;
		}
	}
}
