/*
 * Compound layout that shows two labelled amounts, one for the list side and one for the cart
 * side. onFinishInflate looks up the four child TextViews from the inflated XML, then sets both
 * amounts to 0.00 and applies the multi-list labels. setMode, setInListSummary and
 * setInCartSummary depend on those lookups, since the fields stay null until inflation has
 * finished.
 */
package com.soldevel.android.grocerygadget.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.R;

public class SummaryView extends RelativeLayout {
	private TextView list_title_;
	private TextView list_sum_;
	private TextView cart_title_;
	private TextView cart_sum_;

	public final static int MODE_MULTI_LISTS = 0;
	public final static int MODE_SINGLE_LISTS = 1;
	public final static int MODE_TITLE_LISTS = 2;

	public SummaryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SummaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SummaryView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// ViewGroups skip drawing by default; clearing this flag lets onDraw run for this layout.
		setWillNotDraw(false);
	}

	public void setMode(int mode) {

		// Any mode other than the three constants leaves the labels as they were.
		switch( mode ){		
		case SummaryView.MODE_MULTI_LISTS:
			list_title_.setText(R.string.in_lists);
			cart_title_.setText(R.string.in_carts);
			break;
		case SummaryView.MODE_SINGLE_LISTS:
			list_title_.setText(R.string.in_list);
			cart_title_.setText(R.string.in_cart);
			break;
		case SummaryView.MODE_TITLE_LISTS:
			list_title_.setText("List:");
			cart_title_.setText("Store:");
			break;
		}
	}

	public void setInListSummary(Double value) {
		// Formats to two decimals in the default locale, so 3.456 shows as 3.46, or as 3,46 where
		// a comma is the decimal mark.
		list_sum_.setText(String.format("%.2f",value));
	}

	public void setInCartSummary(Double value) {
		cart_sum_.setText(String.format("%.2f",value));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		list_title_ = (TextView) findViewById(R.id.inlist_title);
		list_sum_ = (TextView) findViewById(R.id.inlist_sum);

		cart_title_ = (TextView) findViewById(R.id.incart_title);
		cart_sum_ = (TextView) findViewById(R.id.incart_sum);

		setInListSummary(0.0);
		setInCartSummary(0.0);
		setMode(SummaryView.MODE_MULTI_LISTS);

	}
}
