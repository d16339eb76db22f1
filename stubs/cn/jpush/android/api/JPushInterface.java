// Stand-in for the push service's client API (the push service itself cannot be had here): it only records
// whether push was stopped.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
	private static boolean sStopped;

	/** Stops push for this app: from now on no notification would arrive. */
	public static void stopPush(Context context) {
		sStopped = true;
	}

	public static boolean isPushStopped(Context context) {
		return sStopped;
	}
}
