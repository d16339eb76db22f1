/*
 * Stand-in for the pull-to-refresh widget library (com.handmark.pulltorefresh.library), which no
 * registry serves: a view wrapping a scrollable view, which a drag down at its top or a drag up at
 * its bottom turns into a refresh callback.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which pulls refresh: down at the start of the content, up at its end, or both. */
	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean allowsStart() {
			return this != PULL_FROM_END;
		}

		boolean allowsEnd() {
			return this != PULL_FROM_START;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final String TEXT_PULL = "下拉刷新";
	private static final String TEXT_RELEASE = "松开刷新";
	private static final String TEXT_REFRESHING = "正在刷新...";
	private static final int NONE = 0, FROM_START = 1, FROM_END = 2;

	protected final T mRefreshableView;
	/** Holds the refreshable view and, once set, its empty view. */
	protected final FrameLayout mWrapper;
	/** The pull indicator: a row with a text telling the state of a pull down. */
	protected final LinearLayout mIndicatorRow;
	private final TextView mIndicator;
	private final int mTouchSlop;
	private final int mRefreshDistance;

	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> mListener;
	private float mDownY;
	private int mPull = NONE;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshDistance = (int) (60 * density);

		mIndicator = new TextView(context);
		mIndicator.setText(TEXT_PULL);
		mIndicator.setTextColor(0xFF757575);
		mIndicator.setGravity(Gravity.CENTER);
		mIndicator.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
		mIndicatorRow = new LinearLayout(context);
		mIndicatorRow.addView(mIndicator, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		mRefreshableView = createRefreshableView(context, attrs);
		mWrapper = new FrameLayout(context);
		mWrapper.addView(mRefreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(mWrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the content shows its very start, so a drag down pulls. */
	protected abstract boolean isReadyForPullStart();

	/** True when the content shows its very end, so a drag up pulls. */
	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	/** Whether the pull indicator's text shows; its row stays in place either way. */
	public void setShowIndicator(boolean show) {
		mIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	/** Called by the owner when the refresh it was asked for is done. */
	public void onRefreshComplete() {
		mIndicator.setText(TEXT_PULL);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPull = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			startPullIfDragged(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPull = NONE;
			break;
		}
		return mPull != NONE;
	}

	/**
	 * Gets the rest of a gesture once onInterceptTouchEvent took it, or all of it when no child
	 * took its down (an empty list).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPull = NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			startPullIfDragged(ev.getY());
			if (mPull == FROM_START) {
				mIndicator.setText(dy > mRefreshDistance ? TEXT_RELEASE : TEXT_PULL);
			}
			return true;
		case MotionEvent.ACTION_UP:
			startPullIfDragged(ev.getY());
			int pull = mPull;
			mPull = NONE;
			if (pull == FROM_START && dy > mRefreshDistance) {
				mIndicator.setText(TEXT_REFRESHING);
				if (mListener != null) {
					mListener.onPullDownToRefresh(this);
				}
			} else if (pull == FROM_END && -dy > mRefreshDistance) {
				if (mListener != null) {
					mListener.onPullUpToRefresh(this);
				}
			} else {
				mIndicator.setText(TEXT_PULL);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			mPull = NONE;
			mIndicator.setText(TEXT_PULL);
			return true;
		}
		return true;
	}

	private void startPullIfDragged(float y) {
		if (mPull != NONE) {
			return;
		}
		float dy = y - mDownY;
		if (dy > mTouchSlop && mMode.allowsStart() && isReadyForPullStart()) {
			mPull = FROM_START;
		} else if (-dy > mTouchSlop && mMode.allowsEnd() && isReadyForPullEnd()) {
			mPull = FROM_END;
		}
	}
}
