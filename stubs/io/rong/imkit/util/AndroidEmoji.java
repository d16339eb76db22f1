// Stand-in for the chat SDK's emoji helper.
package io.rong.imkit.util;

import android.text.Spannable;

public class AndroidEmoji {
	/** The system font draws emoji itself, so the text is left as it is. */
	public static Spannable ensure(Spannable text) {
		return text;
	}
}
