/*
 * Intercepts vertical drags and sets its first child's height directly, between zero and the
 * height that child had at the first touch. onInterceptTouchEvent decides whether a move belongs
 * to the header: an upward move past touch slop is taken while the header has any height left, a
 * downward one only while it is folded and the listener agrees. Once taken, onTouchEvent applies
 * each move's delta to the header's layout height.
 */
package com.lanviren.cloudscan.quick_cc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical layout whose first child is a header: dragging up folds the header away; dragging
 * down unfolds it again, but only when the listener gives the touch up (e.g. the list below is at
 * its top), so the content scrolls otherwise.
 */
public class StickyLayout extends LinearLayout {

	public interface OnGiveUpTouchEventListener {
		boolean giveUpTouchEvent(MotionEvent event);
	}

	private OnGiveUpTouchEventListener mGiveUpTouchEventListener;
	private int mTouchSlop;
	/**
	 * -1 means not read yet; the first intercepted event stores the header's height then as the
	 * fully open height.
	 */
	private int mOriginalHeaderHeight = -1;
	private int mHeaderHeight;
	private int mLastY;

	public StickyLayout(Context context) {
		this(context, null);
	}

	public StickyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener l) {
		mGiveUpTouchEventListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		View header = getChildAt(0);
		if (header == null) {
			return false;
		}
		if (mOriginalHeaderHeight < 0) {
			mOriginalHeaderHeight = header.getHeight();
		}
		mHeaderHeight = header.getHeight();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// A negative dy is the finger moving up; it must pass the touch slop so taps and small
			// jitter stay with the children.
			int dy = y - mLastY;
			if (dy < -mTouchSlop && mHeaderHeight > 0) {
				return true;
			}
			if (dy > mTouchSlop && mHeaderHeight < mOriginalHeaderHeight
					&& mGiveUpTouchEventListener != null
					&& mGiveUpTouchEventListener.giveUpTouchEvent(event)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View header = getChildAt(0);
		int y = (int) event.getY();
		if (header != null && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Clamped to the open range, e.g. with an open height of 200 and a current 150, a move
			// of 80 down gives 230, cut to 200, and a move of 180 up gives -30, raised to 0.
			mHeaderHeight = Math.max(0, Math.min(mOriginalHeaderHeight, mHeaderHeight + y - mLastY));
			header.getLayoutParams().height = mHeaderHeight;
			header.requestLayout();
		}
		// Updated on every event so each move adds only its own delta.
		mLastY = y;
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
