/*
 * Contract constants for the sync queue item table: its name, provider Uri, dir and item MIME
 * types, and the names of its columns.
 */
package com.soldevel.android.grocerygadget.database.invite;

import android.net.Uri;
import android.provider.BaseColumns;

public class SyncQueueItemIA implements BaseColumns
{
  public static final String TABLE_NAME = "SYNCQUEUEITEM";
  
  public static final Uri CONTENT_URI = Uri.parse("content://"+ InviteApi.AUTHORITY+ "/syncqueueitem"); 
  
  public static final String CONTENT_TYPE =
         "vnd.android.cursor.dir/"
         + InviteApi.CONTENT_TYPE_BASE + ".syncqueueitem";

  public static final String CONTENT_ITEM_TYPE =
         "vnd.android.cursor.item/"
         + InviteApi.CONTENT_TYPE_BASE + ".syncqueueitem";
  
  /**
   * Each column name is the constant's own name in lower case, e.g. COLUMNENCODEDVALUE is
   * "columnencodedvalue".
   */
  public static final String SYNCID = "syncid";
  public static final String SYNCMASK = "syncmask";
  public static final String ACTIONID = "actionid";
  public static final String CABINET = "cabinet";  
  public static final String TABLEID = "tableid";
  public static final String RECORDNAME = "recordname";
  public static final String SUBRECORDNAME = "subrecordname";
  public static final String COLUMNNAME = "columnname";
  public static final String COLUMNENCODEDVALUE = "columnencodedvalue";
  public static final String SYNCPACKET = "syncpacket";
}
