package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Stores database table
 */
public class Stores implements BaseColumns {
    /**
     * The private constructor blocks instances. NAME is "name", as in Products and ShoppingLists.
     */
    private Stores() {
	}
    
    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/stores");

    /**
     * Name of column with store item's name
     */
    public static final String NAME     = "name";
    /**
     * Name of column with store item's coupon name
     */
    public static final String COUPON     = "coupon";
    /**
     * Column name "storeAll".
     */
    public static final String STOREALL ="storeAll";
}
