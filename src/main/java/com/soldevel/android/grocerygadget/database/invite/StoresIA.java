/*
 * Contract constants for the stores table: its name, provider Uri and name column, with _ID from
 * BaseColumns.
 */
package com.soldevel.android.grocerygadget.database.invite;

import android.net.Uri;
import android.provider.BaseColumns;

public class StoresIA  implements BaseColumns{
  private StoresIA(){};
  
  public static final String TABLE_NAME = "STORES";
  
  public static final Uri CONTENT_URI = Uri.parse("content://"+ InviteApi.AUTHORITY+ "/stores"); 
  
  public static final String NAME = "name";
}
