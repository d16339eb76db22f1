// Stand-in for the chat SDK's UI kit context: the application context, set up by RongIM.init.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {
	private static RongContext sContext;

	private RongContext(Context base) {
		super(base);
	}

	static void init(Context context) {
		sContext = new RongContext(context);
	}

	public static RongContext getInstance() {
		return sContext;
	}
}
