package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Categories table
 */
public class Categories implements BaseColumns {
	/**
	 * The private constructor blocks instances. NAME is "category", the same string Aisle.NAME
	 * uses, so joins over both need table-qualified names.
	 */
	private Categories() {
	}

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of category names.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.category";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single category entry.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.category";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/categories");

	/**
	 * This class constant represents minimum id of category names
	 */
	public static final String MIN_ID = "MIN ("+_ID+")";
	/**
	 * This class constant represents name of category
	 */
	public static final String NAME = "category";
	/**
	 * The default sort order for named items
	 */
	public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
}
