package com.galriza.specdoctor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.galriza.specdoctor.BaseActivity;
import com.galriza.specdoctor.R;
import com.galriza.specdoctor.ui.fragment.ChattingFragment;
import com.galriza.specdoctor.ui.fragment.ConsultationRoomFragment;
import com.galriza.specdoctor.ui.fragment.MoreFragment;
import com.galriza.specdoctor.utils.MyAppUpdateUtil;
import com.galriza.specdoctor.utils.RongIMUtils;

/**
 * 主界面：交流、会诊室、更多三个标签
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 19: a chat message arrived (badge, and 18 to the chat list); 20: refresh the unread badge.
	 */
	public static Handler mHand;

	/**
	 * Gets a finished recording ("path", "time") that RecordVoiceActivity returned.
	 */
	public interface OnRecordSuccessed {
		void onRecordSuccess(String url, String time);
	}

	private OnRecordSuccessed mOnRecordSuccessed;
	private Handler mMainHandler;
	private Fragment[] mFragments;
	private TextView[] mTabs;
	private TextView tv_unread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mMainHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 19:
					refreshUnread();
					if (ChattingFragment.mUiHandler != null) {
						ChattingFragment.mUiHandler.sendEmptyMessage(18);
					}
					break;
				case 20:
					refreshUnread();
					break;
				default:
					break;
				}
			}
		};
		mHand = mMainHandler;

		tv_unread = (TextView) findViewById(R.id.main_tab_badge);
		mTabs = new TextView[] { (TextView) findViewById(R.id.main_tab_chat),
				(TextView) findViewById(R.id.main_tab_room),
				(TextView) findViewById(R.id.main_tab_more) };
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setOnClickListener(this);
		}

		// A restored activity gets its fragments back from the manager; they are added only once.
		FragmentManager fm = getSupportFragmentManager();
		mFragments = new Fragment[] { fm.findFragmentByTag("tab0"),
				fm.findFragmentByTag("tab1"), fm.findFragmentByTag("tab2") };
		if (mFragments[0] == null) {
			mFragments = new Fragment[] { new ChattingFragment(),
					new ConsultationRoomFragment(), new MoreFragment() };
			FragmentTransaction ft = fm.beginTransaction();
			for (int i = 0; i < mFragments.length; i++) {
				ft.add(R.id.main_content, mFragments[i], "tab" + i);
			}
			ft.commit();
		}
		showTab(0);
		// Run now, before the views are created, so that only the chosen tab builds its view.
		fm.executePendingTransactions();

		// 被动检测新版本
		MyAppUpdateUtil.getInstance(this).needToast = false;
		MyAppUpdateUtil.getInstance(this).checkNewAppVersion();
	}

	/**
	 * Only the chosen tab is attached: the others are detached, so their views are created anew when
	 * they are chosen again.
	 */
	private void showTab(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < mFragments.length; i++) {
			if (i == index) {
				ft.attach(mFragments[i]);
				mTabs[i].setTextColor(getResources().getColor(R.color.title_bar));
			} else {
				ft.detach(mFragments[i]);
				mTabs[i].setTextColor(getResources().getColor(R.color.text_dark));
			}
		}
		ft.commit();
	}

	private void refreshUnread() {
		int count = RongIMUtils.getInstance(this).getUnreadMsg();
		if (count > 0) {
			tv_unread.setText(count + "");
			tv_unread.setVisibility(View.VISIBLE);
		} else {
			tv_unread.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_tab_chat:
			showTab(0);
			break;
		case R.id.main_tab_room:
			showTab(1);
			break;
		case R.id.main_tab_more:
			showTab(2);
			break;
		default:
			break;
		}
	}

	public void setOnRecordSuccessed(OnRecordSuccessed onRecordSuccessed) {
		mOnRecordSuccessed = onRecordSuccessed;
	}

	/**
	 * super hands the fragments' own request codes on to them first. A recording's result is then
	 * passed to the registered listener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null && data.hasExtra("path") && mOnRecordSuccessed != null) {
			mOnRecordSuccessed.onRecordSuccess(data.getStringExtra("path"),
					data.getStringExtra("time"));
		}
	}
}
