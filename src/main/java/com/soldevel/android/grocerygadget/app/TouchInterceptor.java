package com.soldevel.android.grocerygadget.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import com.soldevel.android.grocerygadget.R;

/**
 * List that lets the user reorder its rows by drag and drop. Dragging is on only while a
 * DropListener is set, and a drag starts only with a press on a visible drag handle of a row (the
 * view with id dragndrop_icon). Releasing the row over another row calls drop(from, to) with the
 * two list positions; the listener writes the new order and refreshes the list.
 */
public class TouchInterceptor extends ListView
{
	/**
	 * Receives the positions of a finished drag.
	 */
	public interface DropListener
	{
		void drop(int from, int to);
	}

	// Height of the bar that marks where the dragged row will land
	private static final int TARGET_MARK_HEIGHT = 4;
	// Distance scrolled per move while the finger is near the top or the bottom of the list
	private static final int SCROLL_STEP = 16;

	private DropListener drop_listener_ = null;
	// list position of the row being dragged, INVALID_POSITION when no drag runs
	private int drag_from_ = INVALID_POSITION;
	private int drag_to_ = INVALID_POSITION;

	private Paint source_paint_;
	private Paint target_paint_;

	public TouchInterceptor(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		source_paint_ = new Paint();
		source_paint_.setColor(0x60000000);
		target_paint_ = new Paint();
		target_paint_.setColor(0xFFFF8800);
	}

	/**
	 * A null listener turns dragging off and ends a running drag without a drop.
	 */
	public void setDropListener(DropListener listener)
	{
		drop_listener_ = listener;
		if (listener == null)
			stopDrag();
	}

	/**
	 * Returns the listener that takes the drops; null while dragging is off.
	 */
	public DropListener getDragListener()
	{
		return drop_listener_;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// A press on a drag handle is kept from the row and the list, so it neither clicks nor
		// scrolls; the following events come to onTouchEvent.
		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
				&& startDrag((int)ev.getX(), (int)ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		int x = (int)ev.getX();
		int y = (int)ev.getY();

		if (action == MotionEvent.ACTION_DOWN && drag_from_ == INVALID_POSITION)
			startDrag(x, y);

		if (drag_from_ == INVALID_POSITION)
			return super.onTouchEvent(ev);

		switch (action)
		{
		case MotionEvent.ACTION_MOVE:
			drag_to_ = getTargetPosition(x, y);
			scrollAtEdge(y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = drag_from_;
			int to = getTargetPosition(x, y);
			DropListener listener = drop_listener_;
			stopDrag();
			if (listener != null && to != INVALID_POSITION)
				listener.drop(from, to);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		if (drag_from_ == INVALID_POSITION)
			return;

		// The dragged row is dimmed and a bar marks the side of the target row it will take.
		View source = getChildAt(drag_from_ - getFirstVisiblePosition());
		if (source != null)
			canvas.drawRect(source.getLeft(), source.getTop(), source.getRight(), source.getBottom(), source_paint_);

		View target = getChildAt(drag_to_ - getFirstVisiblePosition());
		if (target != null && drag_to_ != drag_from_)
		{
			int top = drag_to_ > drag_from_ ? target.getBottom() - TARGET_MARK_HEIGHT : target.getTop();
			canvas.drawRect(target.getLeft(), top, target.getRight(), top + TARGET_MARK_HEIGHT, target_paint_);
		}
	}

	/**
	 * Starts a drag when dragging is on and (x, y) lies on the visible drag handle of a row.
	 */
	private boolean startDrag(int x, int y)
	{
		if (drop_listener_ == null)
			return false;

		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION)
			return false;

		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || !isOnDragHandle(row, x - row.getLeft(), y - row.getTop()))
			return false;

		drag_from_ = position;
		drag_to_ = position;
		invalidate();
		return true;
	}

	private void stopDrag()
	{
		if (drag_from_ == INVALID_POSITION)
			return;
		drag_from_ = INVALID_POSITION;
		drag_to_ = INVALID_POSITION;
		invalidate();
	}

	/**
	 * (x, y) are in the row's coordinates. The handle must be visible together with every view
	 * between it and the row.
	 */
	private boolean isOnDragHandle(View row, int x, int y)
	{
		View handle = row.findViewById(R.id.dragndrop_icon);
		if (handle == null)
			return false;

		int left = 0;
		int top = 0;
		View view = handle;
		while (view != row)
		{
			if (view.getVisibility() != View.VISIBLE)
				return false;
			left += view.getLeft();
			top += view.getTop();
			ViewParent parent = view.getParent();
			if (!(parent instanceof View))
				return false;
			view = (View)parent;
			left -= view.getScrollX();
			top -= view.getScrollY();
		}

		return x >= left && x < left + handle.getWidth()
				&& y >= top && y < top + handle.getHeight();
	}

	/**
	 * The row under (x, y); between rows, beside or beyond them, the row nearest to y.
	 */
	private int getTargetPosition(int x, int y)
	{
		int position = pointToPosition(x, y);
		if (position != INVALID_POSITION)
			return position;

		int count = getChildCount();
		if (count == 0)
			return INVALID_POSITION;

		int first = getFirstVisiblePosition();
		for (int i = 0; i < count; i++)
		{
			if (y < getChildAt(i).getBottom())
				return first + i;
		}
		return first + count - 1;
	}

	// Scrolls the list while the dragged row is held near its top or bottom edge
	private void scrollAtEdge(int y)
	{
		int edge = getHeight() / 6;
		if (y < edge)
			smoothScrollBy(-SCROLL_STEP, 0);
		else if (y > getHeight() - edge)
			smoothScrollBy(SCROLL_STEP, 0);
	}
}
