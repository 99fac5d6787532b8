/*
 * Holds the content provider authority and the MIME type base that the invite contract classes
 * build on.
 */
package com.soldevel.android.grocerygadget.database.invite;

public final class InviteApi {

  public static final String AUTHORITY = 
      "com.soldevel.android.grocerygadget.inviteapiprovider";  
  protected static final String CONTENT_TYPE_BASE = "vnd.soldevel." + "android.grocerygadget.inviteapiprovider"; 

  private InviteApi() {}
}
