/*
 * Contract constants for the store item table: its name, provider Uri and column names.
 */
package com.soldevel.android.grocerygadget.database.invite;

import android.net.Uri;
import android.provider.BaseColumns;

public class StoreItemIA  implements BaseColumns{
  private StoreItemIA(){};
  
  public static final String TABLE_NAME = "STOREITEM";
  
  public static final Uri CONTENT_URI = Uri.parse("content://"+ InviteApi.AUTHORITY+ "/storeitem"); 
  
  /**
   * Reuses the products price column name, so both tables read and write the same key "price".
   */
  public static final String PRICE = ProductsIA.PRICE;
  
  public static final String STORE = "store";
  public static final String ITEM = "item";
  public static final String CATEGORY = "category";  
  public static final String SEQUENCE = "sequence";
 
}
