package com.soldevel.android.grocerygadget.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Sync packet tracking table
 */
public class SyncPacket implements BaseColumns {

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of packets.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.syncpacket";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single packet entry.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.syncpacket";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + GroceryGadget.AUTHORITY + "/syncpacket");

	/**
	 * This class constant represents the packetid of a sync operation
	 */
	public static final String PACKETID = "packetid";
	
	/**
	 * This class constant represents the datasize of a sync operation
	 */
	public static final String DATASIZE = "datasize";

}
