/*
 * Fixed Uris under the products path, with ids -2 and -3, that callers can compare by equality
 * against Uris returned by the provider.
 */
package com.soldevel.android.grocerygadget.database.invite;

import android.net.Uri;

public final class InviteApiErrors {

  public static final Uri PRODUCT_ALREADY_EXISTS_ERROR_URI = Uri.parse("content://"+InviteApi.AUTHORITY+"/products/-2");
  
  public static final Uri INCORRECT_PRODUCT_DATA_ENTERED_ERROR_URI = Uri.parse("content://"+InviteApi.AUTHORITY+"/products/-3");
}
