/*
 * Contract constants for the shopping list item table: its name, provider Uri, MIME types, column
 * names and purchase status codes.
 */
package com.soldevel.android.grocerygadget.database.invite;

import android.net.Uri;
import android.provider.BaseColumns;

public class ShoppingListItemsIA  implements BaseColumns{
  private ShoppingListItemsIA(){};

  public static final String TABLE_NAME = "SHOPPINGLISTITEM";
  
  public static final Uri CONTENT_URI = Uri.parse("content://"+ InviteApi.AUTHORITY+ "/shoppinglistitems"); 
  
  public static final String CONTENT_TYPE =
         "vnd.android.cursor.dir/"
         + InviteApi.CONTENT_TYPE_BASE + ".shoppinglistitem";

  public static final String CONTENT_ITEM_TYPE =
         "vnd.android.cursor.item/"
         + InviteApi.CONTENT_TYPE_BASE + ".shoppinglistitem";

  public static final String ITEM = "item";
  public static final String SHOPPINGLIST = "shoppingList";
  public static final String QUANTITY = "quantity";
  public static final String PURCHASESTATUS = "purchaseStatus";
  public static final String MEMO = "memo";
  
  //IPS_ = Item Purchase Status
  
  public static final int IPS_INLIST = 1;
  /**
   * The status codes take separate bits 1, 2 and 4, so they can be tested with a mask; e.g. status
   * & IPS_INCART is nonzero only when bit 2 is set.
   */
  public static final int IPS_INCART = 2;
  public static final int IPS_DEFERRED =4;
  
  public static final String DEFAULT_SORT_ORDER = "";
}
