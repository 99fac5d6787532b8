package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The CouponProfiles table contains rules and formats for a given coupon product.
 */
public class CouponProfiles implements BaseColumns {
	/**
	 * The private constructor blocks instances. Its column names are mixed case and no MIME types
	 * are defined.
	 */
	private CouponProfiles() {
	}

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/couponprofiles");

	/**
	 * This class constant represents coupon product name
	 */
	public static final String SYSTEMNAME = "SystemName";
	
	/**
	 * This class constant represents characteristics about a coupon.
	 */
	public static final String ATTRIBUTES = "Attributes";
}
