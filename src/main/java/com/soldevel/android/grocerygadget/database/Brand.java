package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Brands table
 */
public class Brand implements BaseColumns {
	/**
	 * The private constructor blocks instances. MIN_ID is an SQL aggregate for a projection, not a
	 * column name.
	 */
	private Brand() {
	}

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of brand names.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.brand";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single brand entry.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.brand";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/brand");

	/**
	 * This class constant represents minimum id of brand names
	 */
	public static final String MIN_ID = "MIN ("+_ID+")";
	/**
	 * This class constant represents name of brand
	 */
	public static final String NAME = "brand";
	
	/**
	 * The default sort order for named items
	 */
	public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
}
