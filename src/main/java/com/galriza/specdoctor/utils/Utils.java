package com.galriza.specdoctor.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

public class Utils {

	/**
	 * The name of the process this code runs in: "com.galriza.specdoctor" for the app's main
	 * process, "io.rong.push" for the chat SDK's push process. Null if the system does not list it.
	 */
	public static String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
			if (process.pid == pid) {
				return process.processName;
			}
		}
		return null;
	}

	/** The card number in groups of 4 digits: ("6222020200112233", " ") gives "6222 0202 0011 2233". */
	public static String formatBankCardString(String number, String separator) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < number.length(); i += 4) {
			if (i > 0) {
				result.append(separator);
			}
			result.append(number.substring(i, Math.min(i + 4, number.length())));
		}
		return result.toString();
	}
}
