package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names for stored product images. The constant imageData is lower camel case, unlike the
 * other classes' constants.
 */
public class ProductImage implements BaseColumns {
    private ProductImage() {
	}

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/productimage");

    /**
     * Name of column with image data
     */    
    public static final String imageData = "imageData";    
}
