/*
 * Stand-in for the maker's media library (com.wjq.lib.media), which no registry serves: facts about
 * audio files, read with android.media.MediaPlayer.
 */
package com.wjq.lib.media;

import android.media.MediaPlayer;
import android.util.Log;

public class MediaPlayerUtils {
	private static MediaPlayerUtils instance;

	public static synchronized MediaPlayerUtils getInstance() {
		if (instance == null) {
			instance = new MediaPlayerUtils();
		}
		return instance;
	}

	/** The length of the audio file at path in milliseconds; 0 when it cannot be read. */
	public int getLength(String path) {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			return player.getDuration();
		} catch (Exception e) {
			Log.w("MediaPlayerUtils", "cannot read " + path, e);
			return 0;
		} finally {
			player.release();
		}
	}
}
