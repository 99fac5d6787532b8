package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Products database table
 */
public class Products implements BaseColumns {
    /**
     * The private constructor blocks instances. TABLE_NAME is "PRODUCTS" while the URI path is
     * "products". Several constants differ from their column strings: PACKAGETYPE is
     * "packagingType", IMAGEID is "image", USETAX1 and USETAX2 are "useTax1" and "useTax2".
     * Queries see the string values, not the constant names.
     */
    private Products() {
	}
	/**
	 * TABLE_NAME.  Table name. 
	 */
    public static final String TABLE_NAME     = "PRODUCTS";
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of items.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.product";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single item.
     */
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.product";

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/products");

    /**
     * Name of column with product item's name
     */
    public static final String NAME     = "name";
    /**
     * Name of column with product item's brand name
     */
    public static final String BRAND    = "brand";
    /**
     * Name of column with product item's size of packet
     */
    public static final String SIZE     = "size";
    /**
     * Name of column with product item's packaging type
     */
    public static final String PACKAGETYPE    = "packagingType";
    /**
     * Name of column with product item's price of item
     */
    public static final String PRICE    = "price";
    /**
     * Name of column with product item's category name
     */
    public static final String CATEGORY = "category";
    /**
     * Name of column with product item's barcode
     */
    public static final String BARCODE  = "barcode";
    /**
     * Name of column with product item's img uri path
     */    
    public static final String IMAGEURI = "imageUri";
    /**
     * Name of column with product item's id of image
     */
    public static final String IMAGEID = "image";
    /**
     * Name of column with product item's usetax1
     */
    public static final String USETAX1   = "useTax1";
    /**
     * Name of column with product item's usetax2
     */
    public static final String USETAX2   = "useTax2";
    /**
     * Name of column with item's unit of measure.
     */
    public static final String UNITOFMEASURE   = "unitOfMeasure";
    
    /**
     * Name of column with item's coupon.
     */
    public static final String COUPON = "coupon";    

    /**
     * The default sort order for named items
     */
    public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
}
