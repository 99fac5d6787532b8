package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Shopping list items database table
 */
public class ShoppingListItems implements BaseColumns {
	/**
	 * The private constructor blocks instances. TABLE_NAME is "SHOPPINGLISTITEM" while the URI
	 * path is "shoppinglistitems".
	 */
	private ShoppingListItems() {
	}
	/**
	 * TABLE_NAME.  Table name. 
	 */
    public static final String TABLE_NAME     = "SHOPPINGLISTITEM";
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of items.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.shoppinglistitem";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.shoppinglistitem";

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/shoppinglistitems");

    /**
     * Name of column with the connected product item to this list
     */
    public static final String ITEM     = "item";
    /**
     * Name of column with the connected shopping list id to this item
     */    
    public static final String SHOPPINGLIST     = "shoppingList";

    /**
     * Name of column with the item's quantity 
     */
    public static final String QUANTITY    = "quantity";

    /**
     * Name of column with the item's sequence
     */
    public static final String SEQUENCE    = "sequence";

    /**
     * Name of column with the memo about item
     */
    public static final String MEMO    = "memo";         
    
    /**
     * Name of column with the purchase status about item
     */
    public static final String  PURCHASESTATUS = "purchaseStatus";
    /**
     * Purchase status values are distinct powers of two, 1, 2 and 4, so each has its own bit. For
     * example, IPS_INLIST | IPS_DEFERRED is 5.
     */
    public static final int IPS_INLIST = 1;
    public static final int IPS_INCART = 2;
    public static final int IPS_DEFERRED = 4;
    
    /**
     * Name of column with the sequenceStatus of item
     */
    public static final String SEQUENCESTATUS = "sequenceStatus";
    
    /**
     * The default sort order for named items
     */
    public static final String DEFAULT_SORT_ORDER = "";
}
