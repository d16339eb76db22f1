/*
 * Stand-in for the maker's utility library (com.wjq.lib.util), which no registry serves: a
 * key/value store that lasts across restarts, kept in the app's SharedPreferences.
 */
package com.wjq.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ValueStorage {
	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getSharedPreferences("value_storage", Context.MODE_PRIVATE);
	}

	/** The stored string, or null when nothing was put under the key. */
	public static String getString(String key) {
		return preferences.getString(key, null);
	}

	public static void put(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
