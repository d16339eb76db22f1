/*
 * Stand-in for the maker's utility library (com.wjq.lib.util), which no registry serves: a small
 * "please wait" dialog with a spinner and a message, shown until the caller dismisses it.
 */
package com.wjq.lib.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ToastUtils {

	/**
	 * Shows the dialog and returns it. duration is a Toast length (every caller passes
	 * Toast.LENGTH_LONG); unlike a toast this dialog does not close by itself, so it goes unused.
	 * cancelable says whether the back key may close it.
	 */
	public static Dialog showToastDialogNoClose(Context context, String message, int duration,
			boolean cancelable) {
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		content.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(message);
		text.setPadding(padding, 0, 0, 0);
		content.addView(text);

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
