package com.soldevel.android.grocerygadget.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List that keeps the header of the section at the top of the list pinned above the rows. The
 * header follows the list's adapter when that adapter is a PinnedHeaderAdapter;
 * configureHeaderView must be called on each scroll.
 */
public class PinnedHeaderListView extends ListView
{
	// States returned by PinnedHeaderAdapter.getPinnedHeaderState
	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	// the last row of a section: the next section's header pushes the pinned one up
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	/**
	 * Adapter side of the pinned header.
	 */
	public interface PinnedHeaderAdapter
	{
		/**
		 * One of PINNED_HEADER_GONE, PINNED_HEADER_VISIBLE, PINNED_HEADER_PUSHED_UP.
		 */
		int getPinnedHeaderState(int position);

		/**
		 * Fills the header for the section of position; alpha is 255 unless the header is being
		 * pushed up.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private PinnedHeaderAdapter adapter_ = null;
	private View header_view_ = null;
	private boolean header_visible_ = false;
	private int header_width_;
	private int header_height_;

	public PinnedHeaderListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * null removes the pinned header.
	 */
	public void setPinnedHeaderView(View view)
	{
		header_view_ = view;
		header_visible_ = false;
		if (header_view_ != null)
		{
			// measureChild needs layout params; a header inflated without the list as parent has none.
			if (header_view_.getLayoutParams() == null)
				header_view_.setLayoutParams(generateDefaultLayoutParams());
			// Rows must not fade out under the header.
			setFadingEdgeLength(0);
		}
		requestLayout();
		invalidate();
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		adapter_ = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter)adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (header_view_ != null)
		{
			measureChild(header_view_, widthMeasureSpec, heightMeasureSpec);
			header_width_ = header_view_.getMeasuredWidth();
			header_height_ = header_view_.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (header_view_ != null)
		{
			header_view_.layout(0, 0, header_width_, header_height_);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Shows, fills, hides or pushes up the header for the first visible position.
	 */
	public void configureHeaderView(int position)
	{
		if (header_view_ == null || adapter_ == null)
			return;

		switch (adapter_.getPinnedHeaderState(position))
		{
		case PINNED_HEADER_GONE:
			header_visible_ = false;
			break;
		case PINNED_HEADER_VISIBLE:
			adapter_.configurePinnedHeader(header_view_, position, 255);
			if (header_view_.getTop() != 0)
				header_view_.layout(0, 0, header_width_, header_height_);
			header_visible_ = true;
			break;
		case PINNED_HEADER_PUSHED_UP:
			View first_view = getChildAt(0);
			if (first_view == null)
			{
				header_visible_ = false;
				break;
			}
			// The header moves up with the bottom of the section's last row and fades out.
			int bottom = first_view.getBottom();
			int y = bottom < header_height_ ? bottom - header_height_ : 0;
			int alpha = header_height_ > 0 ? 255 * (header_height_ + y) / header_height_ : 255;
			adapter_.configurePinnedHeader(header_view_, position, alpha);
			if (header_view_.getTop() != y)
				header_view_.layout(0, y, header_width_, header_height_ + y);
			header_visible_ = true;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (header_view_ != null && header_visible_)
			drawChild(canvas, header_view_, getDrawingTime());
	}
}
