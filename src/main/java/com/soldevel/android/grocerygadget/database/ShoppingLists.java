package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Shopping Lists database table manager
 */
public class ShoppingLists implements BaseColumns {
	/**
	 * The private constructor blocks instances. NAME and SEQUENCE use the same strings as
	 * Products.NAME and ShoppingListItems.SEQUENCE, so joins over these tables need qualified
	 * names.
	 */
	private ShoppingLists() {
	}
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of items.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.shoppinglist";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.shoppinglist";

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/shoppinglists");

    /**
     * Name of column with shopping list's name 
     */
    public static final String NAME     = "name";

    /**
     * Name of column with the sequence of Shopping Lists
     */
    public static final String SEQUENCE    = "sequence";

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
}
