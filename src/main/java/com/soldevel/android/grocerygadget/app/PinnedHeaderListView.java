package com.soldevel.android.grocerygadget.app;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The catalogue's list: keeps the header of the section at the top of the list pinned above the
 * rows, as TouchInterceptorPlusPinnedHeader does (PINNED_HEADER_* states, PinnedHeaderAdapter,
 * configureHeaderView on each scroll). Nothing sets a DropListener on it, so its rows are not
 * dragged.
 */
public class PinnedHeaderListView extends TouchInterceptorPlusPinnedHeader
{
	public PinnedHeaderListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
