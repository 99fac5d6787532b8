/*
 * Contract constants for the shopping lists table: its name, provider Uri, dir and item MIME
 * types, and the name column, with _ID from BaseColumns.
 */
package com.soldevel.android.grocerygadget.database.invite;

import android.net.Uri;
import android.provider.BaseColumns;

public class ShoppingListsIA  implements BaseColumns{
  /**
   * The private constructor keeps this constants holder from being instantiated.
   */
  private ShoppingListsIA(){};
  
  public static final String TABLE_NAME = "SHOPPINGLISTS";
  
  public static final Uri CONTENT_URI = Uri.parse("content://"+ InviteApi.AUTHORITY+ "/shoppinglists"); 
  
  public static final String CONTENT_TYPE =
         "vnd.android.cursor.dir/"
         + InviteApi.CONTENT_TYPE_BASE + ".shoppinglist";

  public static final String CONTENT_ITEM_TYPE =
         "vnd.android.cursor.item/"
         + InviteApi.CONTENT_TYPE_BASE + ".shoppinglist";

  public static final String NAME = "name";
}
