package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/** 
 * Predefined constants table
 */
public class PredefinedConstants implements BaseColumns {
    /**
     * Column names. Unlike most table classes here, this one has no private constructor, so it can
     * be instantiated.
     */
    public static final String  TYPE     = "type";
    public static final String  VALUE    = "value";
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of items.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.predefinedconstant";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.predefinedconstant";

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/predefinedconstants");

    /**
     * The default sort order for this table
     */
    public static final String DEFAULT_SORT_ORDER = "";
}
