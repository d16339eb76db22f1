/*
 * Chat-list renderer for RpMessage, registered for that type through super(RpMessage.class).
 * newView builds a bare TextView with a red background, bindView fills it with a fixed prefix and
 * the sender's comment, and onItemClick copies the message's four fields into extras and starts
 * OpenRpActivity from the tapped view's context.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galriza.specdoctor.ui.activity.OpenRpActivity;

import io.rong.imkit.widget.provider.MessageProvider;

/**
 * 自定义消息展示内容的类: shows a red packet in the chat as a red row with its comment; a tap opens it in
 * OpenRpActivity.
 */
public class RpMessageItemProvider extends MessageProvider<RpMessage> {

	public RpMessageItemProvider() {
		super(RpMessage.class);
	}

	@Override
	public View newView(Context context, ViewGroup group) {
		// bindView casts the row back to TextView, so it must stay a TextView.
		TextView view = new TextView(context);
		view.setBackgroundColor(Color.rgb(0xE0, 0x40, 0x30));
		view.setTextColor(Color.WHITE);
		// Padding is given in raw pixels, so it looks smaller on denser screens.
		view.setPadding(24, 24, 24, 24);
		return view;
	}

	@Override
	public void bindView(View view, int position, RpMessage content) {
		((TextView) view).setText("[会员红包] " + content.getComment());
	}

	@Override
	public void onItemClick(View view, int position, RpMessage content) {
		Intent intent = new Intent(view.getContext(), OpenRpActivity.class);
		intent.putExtra("sender_name", content.getSenderName());
		intent.putExtra("sender_comment", content.getComment());
		// The avatar address goes under the extra name "url"; the other three fields use their own
		// names.
		intent.putExtra("url", content.getAvatarUrl());
		intent.putExtra("rp_amount", content.getAmount());
		view.getContext().startActivity(intent);
	}
}
