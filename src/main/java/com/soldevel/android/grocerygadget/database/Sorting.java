package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URIs and MIME types for joined sorting queries; it defines no columns of its own.
 */
public class Sorting implements BaseColumns {
	private Sorting() {
	}
    /**
     * This class constant represents the MIME type of {@link #CONTENT_URI_THREE_TABLES} joining three tables.
     */
    public static final String CONTENT_TYPE_THREE_TABLES = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.sort_by_three_tables";
    /**
     * Pairs with CONTENT_URI_THREE_TABLES_STORES.
     */
    public static final String CONTENT_TYPE_THREE_TABLES_STORES = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.sort_by_three_tables_stores";
    /**
     * This class constant represents the MIME type of {@link #CONTENT_URI_TWO_TABLES} joining two tables.
     */
    public static final String CONTENT_TYPE_TWO_TABLES = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.sort_by_two_tables";
    
    /**
     * ShoppingListItems content URI for this joined table.
     */
    public static final Uri CONTENT_URI_TWO_TABLES = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/sort_by_two_tables");
    /**
     * Each join URI pairs with the CONTENT_TYPE of the same suffix.
     */
    public static final Uri CONTENT_URI_THREE_TABLES = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/sort_by_three_tables");
    public static final Uri CONTENT_URI_THREE_TABLES_STORES = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/sort_by_three_tables_stores");
    
}
