/*
 * Stand-in for the maker's utility library (com.wjq.lib.util), which no registry serves: a
 * one-line debug log.
 */
package com.wjq.lib.util;

import android.util.Log;

public class L {
	private static final String TAG = "SpecDoctor";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
