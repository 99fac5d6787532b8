package com.soldevel.android.grocerygadget.database;

/**
 * Database for grocery gadget.
 */
public final class GroceryGadget {
    /** The authority for the grocery gadget provider */
    public static final String AUTHORITY = "com.soldevel.android.grocerygadget";

    /**
     * The vendor suffix; each table class writes it out in its MIME strings instead of using this
     * constant.
     */
    protected static final String CONTENT_TYPE_BASE = "vnd.soldevel.android.grocerygadget";

    /**
     * This utility class cannot be instantiated
     */
    private GroceryGadget() {}
}
