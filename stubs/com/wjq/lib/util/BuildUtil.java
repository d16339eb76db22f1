/*
 * Stand-in for the maker's utility library (com.wjq.lib.util), which no registry serves: the app's
 * own version name and code, as the PackageManager reports them from the manifest.
 */
package com.wjq.lib.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

public class BuildUtil {
	private static PackageInfo packageInfo;

	public static void init(Context context) {
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			// The app always finds its own package.
			throw new IllegalStateException(e);
		}
	}

	public static String getAppVersionName() {
		return packageInfo.versionName;
	}

	public static int getAppVersionCode() {
		return packageInfo.versionCode;
	}
}
