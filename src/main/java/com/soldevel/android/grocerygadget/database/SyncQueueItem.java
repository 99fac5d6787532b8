package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Sync operations tracking table
 */
public class SyncQueueItem implements BaseColumns {

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of syncs.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.syncqueueitem";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single sync entry.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.syncqueueitem";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/syncqueueitem");

	/**
	 * This class constant represents the syncid of a sync operation
	 */
	public static final String SYNCID = "syncid";
	
	/**
	 * This class constant represents the cabinet id of the record being synced
	 */
	public static final String CABINET = "cabinet";
	
	
	/**
	 * This class constant represents the sync mask of the record being synced
	 */
	public static final String SYNCMASK = "syncmask";
	
	
	/**
	 * This class constant represents the table id of the record being synced
	 */
	public static final String TABLEID = "tableid";
	
	/**
	 * This class constant represents the record name of the record being synced
	 */
	public static final String RECORDNAME = "recordname";
	
	/**
	 * This class constant represents the sub record name of the subrecord being synced
	 */
	public static final String SUBRECORDNAME = "subrecordname";
	
	
	/**
	 * This class constant represents the column name of the column value being synced
	 */
	public static final String COLUMNNAME = "columnname";
	
	/**
	 * This class constant represents the encoded column value being synced
	 */
	public static final String COLUMNENCODEDVALUE = "columnencodedvalue";
	
	/**
	 * This class constant represents the action id.
	 */
	public static final String ACTIONID = "actionid";
	
	/**
	 * This class constant represents the encoded sync packet for this sync action.
	 */
	public static final String SYNCPACKET = "syncpacket";

	
}
