package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Cabinet table
 */
public class CabinetItem implements BaseColumns {
	/**
	 * Private constructor to export just constants
	 */
	private CabinetItem() {
	}

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of cabinets.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.cabinetitem";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single cabinet entry.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.cabinetitem";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/cabinetitem");

	
	/**
	 * This class constant represents the sync addresses of the cabinet user
	 */
	public static final String EMAIL = "email";

	/**
	 * This class constant represents the validity of sync
	 */
	public static final String VALID = "valid";
	
	/**
	 * This class constant represents the passcode of the cabinet
	 */
	public static final String PASSCODE = "passcode";
	
	/**
	 * This class constant represents the sharecode of the cabinet
	 */
	public static final String SHARECODE = "sharecode";
	
	/**
	 * This class constant represents the tax1name of the cabinet
	 */
	public static final String TAX1NAME = "tax1name";
	
	/**
	 * This class constant represents the tax1value of the cabinet
	 */
	public static final String TAX1VALUE = "tax1value";
	
	/**
	 * This class constant represents the tax2name of the cabinet
	 */
	public static final String TAX2NAME = "tax2name";
	
	/**
	 * This class constant represents the tax2value of the cabinet
	 */
	public static final String TAX2VALUE = "tax2value";
	
	/**
	 * This class constant represents  id of the cabinet
	 */
	public static final String CABINETID = "cabinetid";
	
	/**
	 * This class constant represents the downstream outgoing counter.
	 */
	public static final String OUTGOINGPACKETCOUNTER = "outgoingpacketcounter";
	
	/**
	 * This class constant represents the upstream incoming counter.
	 */
	public static final String INCOMINGPACKETCOUNTER = "incomingpacketcounter";
}
