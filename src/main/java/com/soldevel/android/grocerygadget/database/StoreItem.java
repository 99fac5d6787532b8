package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Store items database table
 */
public class StoreItem implements BaseColumns {
    /**
     * The private constructor blocks instances. The STORE, CATEGORY and ITEM strings match columns
     * in other tables.
     */
    private StoreItem() {
	}
    
    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/storeitem");

    /**
     * Name of column with the store
     */
    public static final String STORE = "store";
    /**
     * Name of column with product item's category name
     */
    public static final String CATEGORY = "category";
    /**
     * Name of column with product item's aisle name
     */
    public static final String ITEM  = "item";
    /**
     * Name of column with product item's price of item
     */
    public static final String PRICE    = "price";
    /**
     * Name of column with product item's sequence 
     */     
    public static final String SEQUENCE    = "sequence";
    /**
     * Same column string as ShoppingListItems.SEQUENCESTATUS.
     */
    public static final String SEQUENCESTATUS    = "sequenceStatus";

}
