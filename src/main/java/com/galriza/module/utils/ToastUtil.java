package com.galriza.module.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	/** A short toast with the message. */
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
