/*
 * Contract constants for the products table: its name, provider Uri, MIME types and column names,
 * with _ID inherited from BaseColumns.
 */
package com.soldevel.android.grocerygadget.database.invite;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProductsIA implements BaseColumns
{
  private ProductsIA(){};
  
  public static final String TABLE_NAME = "PRODUCTS";
  
  public static final Uri CONTENT_URI = Uri.parse("content://"+ InviteApi.AUTHORITY+ "/products"); 
  
  /**
   * The dir type describes a cursor of many rows and the item type a single row, following the
   * Android cursor MIME convention.
   */
  public static final String CONTENT_TYPE =
         "vnd.android.cursor.dir/"
         + InviteApi.CONTENT_TYPE_BASE + ".product";

  public static final String CONTENT_ITEM_TYPE =
         "vnd.android.cursor.item/"
         + InviteApi.CONTENT_TYPE_BASE + ".product";

  public static final String NAME = "name";
  public static final String BRAND = "brand";
  public static final String PRICE = "price";  
  public static final String CATEGORY = "category";  
  /**
   * Orders rows by the name column, ascending.
   */
  public static final String DEFAULT_SORT_ORDER = NAME + " ASC";
  public static final String BARCODE = "barcode";
  public static final String UNITOFMEASURE = "unitOfMeasure";
}
