/*
 * Keeps one extra header view that is never added as a child of the list, measures it with the
 * list, and draws it over the top rows after every normal draw. The listener supplies that view
 * once when it is set and is asked on each draw to fill it for the group of the first visible row,
 * so the pinned header follows the group being scrolled through.
 */
package com.lanviren.cloudscan.quick_cc;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that draws a group header pinned at its top when its listener gives one,
 * updated with the group of the first visible row.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

	public interface OnHeaderUpdateListener {
		/** The view to pin at the top, or null for none. */
		View getPinnedHeader();

		void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
	}

	private OnHeaderUpdateListener mHeaderUpdateListener;
	private View mHeaderView;

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
		mHeaderUpdateListener = listener;
		mHeaderView = listener == null ? null : listener.getPinnedHeader();
		// A view built in code may have no layout params, and measureChild reads them, so full
		// width and wrapped height are set as the default.
		if (mHeaderView != null && mHeaderView.getLayoutParams() == null) {
			mHeaderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		// Forces a new measure so the new header has a size before the next draw.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView != null) {
			// getFirstVisiblePosition is a flat row index; unpacking it gives the group whether
			// that row is a group or one of its children.
			long pos = getExpandableListPosition(getFirstVisiblePosition());
			mHeaderUpdateListener.updatePinnedHeader(mHeaderView, getPackedPositionGroup(pos));
			// Laid out at the top-left each time with its measured size; drawing after super puts
			// it over the rows.
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
