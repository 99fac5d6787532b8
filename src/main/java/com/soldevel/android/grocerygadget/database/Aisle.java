package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URIs for the aisle table. NAME maps to "category", the same string as
 * Categories.NAME. MIN_ID is an SQL expression for a projection.
 */
public class Aisle implements BaseColumns {
	/**
	 * The private constructor blocks instances; the class only holds constants.
	 */
	private Aisle() {
	}

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of aisle names.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.aisle";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single aisle entry.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.aisle";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/aisle");

	/**
	 * This class constant represents minimum id of aisle names
	 */
	public static final String MIN_ID = "MIN ("+_ID+")";
	/**
	 * This class constant represents name of category
	 */
	public static final String NAME = "category";
	/**
	 * This class constant represents name of aisle
	 */
	public static final String ITEM = "item";
	/**
	 * This class constant represents sequence of item
	 */
	public static final String SEQUENCE = "sequence";
	/**
	 * This class constant represents store id to sort items by store
	 */
	public static final String STORE = "store";
	/**
	 * The default sort order for named items
	 */
	public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
}
