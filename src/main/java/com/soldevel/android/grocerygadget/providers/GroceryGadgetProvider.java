/*
 * Exposes the app's SQLite tables through one content provider. A static UriMatcher turns each
 * request URI into an int code, and query, insert, update, delete and getType switch on that code
 * to choose the table, the projection map and, for item URIs, an _id filter taken from the second
 * path segment. Writes to shopping lists, products, list items, stores and store items first call
 * into the Cabinet singleton, unless the values carry the incoming_update marker or a static flag
 * on Cabinet or on one of the activity classes is set. Those flags are read at call time, so
 * callers must set them before calling the resolver. Delete and update notify observers on the
 * request URI, inserts notify on the new row's URI, and shopping-list writes also refresh every
 * widget through GGWidget.
 */
package com.soldevel.android.grocerygadget.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.soldevel.android.grocerygadget.app.GroceriesListActivity;
import com.soldevel.android.grocerygadget.app.MasterGroceriesListActivity;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.CouponProfiles;
import com.soldevel.android.grocerygadget.database.DatabaseOpenHelper;
import com.soldevel.android.grocerygadget.database.PredefinedConstants;
import com.soldevel.android.grocerygadget.database.ProductImage;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.database.SyncQueueItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.widget.GGWidget;

import java.util.HashMap;

/**
 * The provider is stateless between calls apart from the three references set in onCreate and the
 * static flags it reads on other classes. Every public entry point opens the database through
 * dbOpenHelper_, so onCreate must have run before any query, insert, update or delete.
 */
public class GroceryGadgetProvider extends ContentProvider {
	
	static Handler db_events_handler_ = null; 
	
	private static final String CLASSNAME = "GroceryGadgetProvider";  // used for logging
	
	/**
	 * Match codes returned by sUriMatcher_. Each table has a collection code and, where
	 * registered, an item code one higher for the same path with "/#" appended. The codes only
	 * need to be distinct, because the switches compare them directly.
	 */
	private static final int SHOPPINGLISTS = 1;
	/**
	 * Table names are pasted straight into SQL text by the insert, update, delete and query calls,
	 * so they must match the schema created by DatabaseOpenHelper exactly.
	 */
	private static final String SHOPPINGLISTS_TABLE_NAME = "SHOPPINGLISTS";

	private static final int SHOPPINGLIST_ID = 2;
	
	private static final int PRODUCTS = 3;
	private static final String PRODUCTS_TABLE_NAME = "PRODUCTS";
	
	private static final int PRODUCT_ID = 4;
	
	private static final int SHOPPINGLISTITEMS = 5;
	private static final String SHOPPINGLISTITEM_TABLE_NAME = "SHOPPINGLISTITEM";
	
	private static final int SHOPPINGLISTITEM_ID = 6;

	private static final int CATEGORIES = 7;
	
	private static final int PREDEFINEDCONSTANTS = 8;	
	private static final String CONSTANTS_TABLE_NAME = "PREDEFINEDCONSTANT";	

	/**
	 * Codes for the SearchManager suggestion and shortcut paths. query answers the first with a
	 * MatrixCursor and the second with null, and getType returns the SearchManager MIME types for
	 * both.
	 */
	private static final int SEARCH_SUGGEST = 9;
	private static final int SHORTCUT_REFRESH = 10;
	
	/**
	 * Put with the value "true" into the price and category values that product updates pass to
	 * cabinet_.didChangeStoreItem. This class never writes it to a table.
	 */
	private static final String HAVE_PRODUCT_KEY = "have_product";

	private static final int STORES = 11;
	private static final String STORES_TABLE_NAME = "STORES";

	private static final int STORES_ID = 12;

	private static final int STOREITEM = 13;
	private static final String STOREITEM_TABLE_NAME = "STOREITEM";

	/**
	 * Marker key in ContentValues. When present, insert and update skip the cabinet call and
	 * remove the key before the SQL write, so it never becomes a column in the statement. When
	 * absent, the cabinet call runs if the other conditions allow it.
	 */
	private static final String INCOMING_UPDATE_KEY = "incoming_update";

	private static final int STOREITEM_ID = 14;

	private static final int CABINETITEM = 15;
	private static final String CABINETITEM_TABLE_NAME = "CABINETITEM";
	
	private static final int CABINETITEM_ID = 16;

	private static final int SYNCQUEUEITEM = 17;
	private static final String SYNCQUEUEITEM_TABLE_NAME = "SYNCQUEUEITEM";

	private static final int SYNCQUEUEITEM_ID = 18;

	private static final int SYNCPACKET = 19;
	private static final String SYNCPACKET_TABLE_NAME = "SYNCPACKET";

	private static final int SYNCPACKET_ID = 20;
	
	private static final int PRODUCTIMAGE = 21;
	private static final String PRODUCTIMAGE_TABLE_NAME = "PRODUCTIMAGE";

	private static final int PRODUCTIMAGE_ID = 22;

	private static final int COUPONPROFILES = 23;
	private static final String COUPONPROFILES_TABLE_NAME = "COUPONPROFILES";

	private static final int COUPONPROFILES_ID = 24;

	/**
	 * AISLES and BRANDS are query-only codes that group rows. query adds groupBy "category" for
	 * AISLES over STOREITEM and groupBy "brand" for BRANDS over PRODUCTS.
	 */
	private static final int AISLES = 25;
	
	private static final int BRANDS = 26;
	
	/**
	 * The three sort codes make query join two or three tables through db.query with a
	 * comma-separated table list. The caller's selection has to supply the join conditions.
	 */
	private static final int SORT_BY_TWO_TABLE = 27;
			
	private static final int SORT_BY_THREE_TABLE = 28;

	private static final int SORT_BY_THREE_TABLE_STORES = 29;

	/**
	 * Created in onCreate. Every call asks it for a readable or writable database instead of
	 * keeping one open in a field.
	 */
	private DatabaseOpenHelper dbOpenHelper_;  
	/**
	 * Column layout of the MatrixCursor that getSuggestions returns. columnValues must produce its
	 * four values in this same order: id, display text, intent data and query text.
	 */
	private static final String [] SUGGESTION_COLUMNS = {
        BaseColumns._ID,
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        SearchManager.SUGGEST_COLUMN_QUERY	// a chosen suggestion searches the catalogue for its name
    };

	/**
	 * Cabinet singleton fetched in onCreate. Its isValid() result gates every did* call that the
	 * write paths make before they touch a table.
	 */
	private Cabinet cabinet_;
	/**
	 * Widget helper fetched in onCreate. Shopping-list inserts, updates and deletes call
	 * updateAllWidgets on it after marking the transaction successful.
	 */
	private GGWidget widget_;
	/**
	 * Built once in the static block and shared by all instances. UriMatcher.match returns
	 * NO_MATCH for unregistered paths, and those requests fall through to each switch's default
	 * branch.
	 */
	private static final UriMatcher sUriMatcher_;

    /**
     * Projection maps for SQLiteQueryBuilder. Keys are the column names a caller may request and
     * values are the SQL that is emitted; here every value equals its key. A requested column that
     * is not a key makes SQLiteQueryBuilder throw IllegalArgumentException. A null projection
     * selects every value in the map.
     */
    private static HashMap<String, String> sShoppinglistsProjectionMap_;
    private static HashMap<String, String> sProductsProjectionMap_;
    private static HashMap<String, String> sCategoriesProjectionMap_;
    private static HashMap<String, String> sShoppinglistItemProjectionMap_;
    private static HashMap<String, String> sPredefinedConstantsProjectionMap_;
    private static HashMap<String, String> sStoresProjectionMap_;
    private static HashMap<String, String> sStoreItemProjectionMap_;
    private static HashMap<String, String> sCabinetItemProjectionMap_;
	private static HashMap<String, String> sSyncQueueItemProjectionMap_;
	private static HashMap<String, String> sSyncPacketProjectionMap_;
	private static HashMap<String, String> sProductImageProjectionMap_;
	private static HashMap<String, String> sCouponProfilesProjectionMap_;
	private static HashMap<String, String> sAislesProjectionMap_;
	private static HashMap<String, String> sBrandProjectionMap_;

	static {
		
		// The matcher is rooted with NO_MATCH, so any URI that matches none of the patterns added
		// below yields that code rather than a table code.
		sUriMatcher_ = new UriMatcher(UriMatcher.NO_MATCH);
        // All patterns share the provider's authority. "#" matches only a run of digits, so
        // ".../shoppinglists/12" gives SHOPPINGLIST_ID while ".../shoppinglists/abc" gives
        // NO_MATCH and ends in IllegalArgumentException.
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "shoppinglists", SHOPPINGLISTS);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "shoppinglists/#", SHOPPINGLIST_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "products", PRODUCTS);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "products/#", PRODUCT_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "shoppinglistitems", SHOPPINGLISTITEMS);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "shoppinglistitems/#", SHOPPINGLISTITEM_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "categories", CATEGORIES);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "predefinedconstants", PREDEFINEDCONSTANTS);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "stores", STORES);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "stores/#", STORES_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "storeitem", STOREITEM);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "storeitem/#", STOREITEM_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "cabinetitem", CABINETITEM);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "cabinetitem/#", CABINETITEM_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "syncqueueitem", SYNCQUEUEITEM);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "syncqueueitem/#", SYNCQUEUEITEM_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "productimage", PRODUCTIMAGE);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "productimage/#", PRODUCTIMAGE_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "syncpacket", SYNCPACKET);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "syncpacket/#", SYNCPACKET_ID);
        // Both the bare suggestion path and the path followed by the typed text map to
        // SEARCH_SUGGEST. getSuggestions reads the text from selectionArgs[0], not from the path.
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        // The shortcut path, with or without a trailing segment, maps to SHORTCUT_REFRESH, and
        // query answers it with null.
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "couponprofiles/#", COUPONPROFILES_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "couponprofiles", COUPONPROFILES);
        // The paths here are singular, "aisle" and "brand", unlike most collection paths above, so
        // callers must use these exact spellings.
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "aisle", AISLES);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "brand", BRANDS);
        // The three join paths. Each one gets its own code, and query returns early for each of
        // them.
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "sort_by_two_tables", SORT_BY_TWO_TABLE);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "sort_by_three_tables", SORT_BY_THREE_TABLE);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget", "sort_by_three_tables_stores", SORT_BY_THREE_TABLE_STORES);        
        
        sShoppinglistsProjectionMap_ = new HashMap<String, String>();
        sShoppinglistsProjectionMap_.put("_id", "_id");
        sShoppinglistsProjectionMap_.put("name", "name");
        sShoppinglistsProjectionMap_.put("sequence", "sequence");

        sProductsProjectionMap_ = new HashMap<String, String>();
        sProductsProjectionMap_.put("_id", "_id");
        sProductsProjectionMap_.put("name", "name");
        sProductsProjectionMap_.put("category", "category");
        sProductsProjectionMap_.put("barcode", "barcode");
        sProductsProjectionMap_.put("brand", "brand");
        sProductsProjectionMap_.put("coupon", "coupon");
        sProductsProjectionMap_.put("image", "image");
        sProductsProjectionMap_.put("packagingType", "packagingType");
        sProductsProjectionMap_.put("price", "price");
        sProductsProjectionMap_.put("size", "size");
        sProductsProjectionMap_.put("unitOfMeasure", "unitOfMeasure");
        sProductsProjectionMap_.put("useTax1", "useTax1");
        sProductsProjectionMap_.put("useTax2", "useTax2");
        sProductsProjectionMap_.put("imageUri", "imageUri");

        // Used for CATEGORIES queries, which query groups by category.
        sCategoriesProjectionMap_ = new HashMap<String, String>();
        sCategoriesProjectionMap_.put("_id", "_id");
        sCategoriesProjectionMap_.put("category", "category");
        // This key lets a caller request the aggregate "MIN (_id)" by its exact text. Combined
        // with groupBy category, each category yields one row that carries its smallest product
        // _id.
        sCategoriesProjectionMap_.put("MIN (_id)", "MIN (_id)");

        sShoppinglistItemProjectionMap_ = new HashMap<String, String>();
        sShoppinglistItemProjectionMap_.put("_id", "_id");
        sShoppinglistItemProjectionMap_.put("item", "item");
        sShoppinglistItemProjectionMap_.put("memo", "memo");
        sShoppinglistItemProjectionMap_.put("purchaseStatus", "purchaseStatus");
        sShoppinglistItemProjectionMap_.put("quantity", "quantity");
        sShoppinglistItemProjectionMap_.put("shoppingList", "shoppingList");
        sShoppinglistItemProjectionMap_.put("sequence", "sequence");
        sShoppinglistItemProjectionMap_.put("sequenceStatus", "sequenceStatus");
        
        sPredefinedConstantsProjectionMap_ = new HashMap<String, String>();
        sPredefinedConstantsProjectionMap_.put("_id", "_id");
        sPredefinedConstantsProjectionMap_.put("type", "type");
        sPredefinedConstantsProjectionMap_.put("value", "value");

        sStoresProjectionMap_ = new HashMap<String, String>();
        sStoresProjectionMap_.put("_id", "_id");
        sStoresProjectionMap_.put("name", "name");
        sStoresProjectionMap_.put("coupon", "coupon");
        sStoresProjectionMap_.put("storeAll", "storeAll");

        sStoreItemProjectionMap_ = new HashMap<String, String>();
        sStoreItemProjectionMap_.put("_id", "_id");
        sStoreItemProjectionMap_.put("item", "item");
        sStoreItemProjectionMap_.put("store", "store");
        sStoreItemProjectionMap_.put("category", "category");
        sStoreItemProjectionMap_.put("price", "price");
        sStoreItemProjectionMap_.put("sequence", "sequence");
        sStoreItemProjectionMap_.put("sequenceStatus", "sequenceStatus");

        // Columns of CABINETITEM that query can return for CABINETITEM.
        sCabinetItemProjectionMap_ = new HashMap<String, String>();
        sCabinetItemProjectionMap_.put("_id", "_id");
        sCabinetItemProjectionMap_.put("valid", "valid");
        sCabinetItemProjectionMap_.put("outgoingpacketcounter", "outgoingpacketcounter");
        sCabinetItemProjectionMap_.put("cabinetid", "cabinetid");
        sCabinetItemProjectionMap_.put("incomingpacketcounter", "incomingpacketcounter");
        sCabinetItemProjectionMap_.put("tax2value", "tax2value");
        sCabinetItemProjectionMap_.put("tax1value", "tax1value");
        sCabinetItemProjectionMap_.put("tax2name", "tax2name");
        sCabinetItemProjectionMap_.put("tax1name", "tax1name");
        sCabinetItemProjectionMap_.put("passcode", "passcode");
        sCabinetItemProjectionMap_.put("email", "email");
        sCabinetItemProjectionMap_.put("sharecode", "sharecode");
    	
        // Columns of SYNCQUEUEITEM that query can return for the SYNCQUEUEITEM code.
        sSyncQueueItemProjectionMap_ = new HashMap<String, String>();
        sSyncQueueItemProjectionMap_.put("_id", "_id");
        sSyncQueueItemProjectionMap_.put("syncmask", "syncmask");
        sSyncQueueItemProjectionMap_.put("tableid", "tableid");
        sSyncQueueItemProjectionMap_.put("syncid", "syncid");
        sSyncQueueItemProjectionMap_.put("actionid", "actionid");
        sSyncQueueItemProjectionMap_.put("syncpacket", "syncpacket");
        sSyncQueueItemProjectionMap_.put("cabinet", "cabinet");
        sSyncQueueItemProjectionMap_.put("columnencodedvalue", "columnencodedvalue");
        sSyncQueueItemProjectionMap_.put("recordname", "recordname");
        sSyncQueueItemProjectionMap_.put("columnname", "columnname");
        sSyncQueueItemProjectionMap_.put("subrecordname", "subrecordname");

        sSyncPacketProjectionMap_ = new HashMap<String, String>();
        sSyncPacketProjectionMap_.put("_id", "_id");
        sSyncPacketProjectionMap_.put("datasize", "datasize");
        sSyncPacketProjectionMap_.put("packetid", "packetid");

        sProductImageProjectionMap_ = new HashMap<String, String>();
        sProductImageProjectionMap_.put("_id", "_id");
        sProductImageProjectionMap_.put("imageData", "imageData");

        sCouponProfilesProjectionMap_ = new HashMap<String, String>();
        sCouponProfilesProjectionMap_.put("_id", "_id");
        sCouponProfilesProjectionMap_.put("Attributes", "Attributes");
        sCouponProfilesProjectionMap_.put("SystemName", "SystemName");
	}

	@Override
    public int delete(Uri uri, String where, String[] whereArgs) 
	{
        // The value returned to the caller. It stays at 0 when the delete is never reached, for
        // example when an exception is caught before db.delete runs.
        int count = 0;   
        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        switch (sUriMatcher_.match(uri)) 
        {

        	case SHOPPINGLISTS :

        		// The cabinet call and the row delete run in one transaction. If either throws
        		// before setTransactionSuccessful, endTransaction rolls the delete back.
        		db.beginTransaction();

        		try {
        			
        			count = 0;
        			String shopping_list_id;        			
        			shopping_list_id = null;
					try {
						
	        			// Takes the text after the first "=" as the list id. For where "_id=5",
	        			// indexOf gives 3 and substring(4) gives "5". A where with no "=" gives
	        			// indexOf -1, and the whole string is passed on. A null where leaves the
	        			// id null.
	        			if (where != null)
	       					shopping_list_id = where.substring(where.indexOf("=") + 1, where.length());
	        			// Cabinet.is_incoming_delete_ and ShoppingListsActivity.is_delete_list_
	        			// are static flags owned by other classes. Either one being true
	        			// suppresses the cabinet call while the row is still deleted.
	        			if (cabinet_.isValid() && !Cabinet.is_incoming_delete_ && !ShoppingListsActivity.is_delete_list_)
	        				cabinet_.didRemoveShopList(shopping_list_id);
	        			// With a null where, SQLiteDatabase.delete removes every row in the table,
	        			// and count is the number of rows removed.
	        			count = db.delete(SHOPPINGLISTS_TABLE_NAME, where, whereArgs);
	                	// Marked successful before the widget refresh, so a widget failure after
	                	// this point still lets the delete commit.
	                	db.setTransactionSuccessful();
	                	// Update all on-screen widgets
                    	widget_.updateAllWidgets();
					}
					catch (Exception e) {
						// Exceptions are logged and swallowed rather than rethrown, so the caller
						// only sees the returned count and the notifyChange after the switch still
						// fires.
						Log.e("Content Provider delete shoppinglist", "Transaction failed");
						e.printStackTrace();
					}
				}
                finally {
					// Commits if setTransactionSuccessful ran, otherwise rolls back. It runs on
					// every path out of the try.
					db.endTransaction();
				}
                break;

            case SHOPPINGLIST_ID:
            	
            	// For ".../shoppinglists/12", getPathSegments() is ["shoppinglists", "12"], so
            	// index 1 is the row id. The matcher's "#" pattern guarantees that segment is
            	// numeric.
            	String shopping_list_id = uri.getPathSegments().get(1);

            	db.beginTransaction();

        		try {
                  if (cabinet_.isValid() && !Cabinet.is_incoming_delete_ && !ShoppingListsActivity.is_delete_list_) 
	              	    cabinet_.didRemoveShopList(shopping_list_id);               		
	              // Pins the delete to the URI's row and ANDs in any extra where. Id 12 with where
	              // "name=?" becomes "_id=12 AND (name=?)", while an empty or null where leaves
	              // just "_id=12".
	              count = db.delete(SHOPPINGLISTS_TABLE_NAME,
                      "_id=" + shopping_list_id + 
                    		  (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	              db.setTransactionSuccessful();
	              // Update all on-screen widgets
	              widget_.updateAllWidgets();
				}catch (Exception e) {
					Log.e("Content Provider delete shoppinglist", "Transaction failed");
					e.printStackTrace();
				}
                finally {
					db.endTransaction();
				}
                break;

                
            case PRODUCTS:

            	// Same pattern as the shopping-list branch: the cabinet call and the delete share
            	// one transaction that rolls back if either throws.
            	db.beginTransaction();

        		try {
        			count = 0;
                    String product_id = null;
					try {
						// Parses the product id out of the where text exactly as the shopping-list
						// branch does, for example "_id=9" gives "9".
						if (where != null)
							product_id = where.substring(where.indexOf("=") + 1, where.length());
						// Only Cabinet.is_incoming_delete_ suppresses the product call.
						// ShoppingListsActivity.is_delete_list_ plays no part here.
						if (cabinet_.isValid() && !Cabinet.is_incoming_delete_)
							cabinet_.didRemoveProduct(product_id);
                    	count = db.delete(PRODUCTS_TABLE_NAME, where, whereArgs);
                    	db.setTransactionSuccessful();
					}catch (Exception e)
					{
						Log.e("Content Provider delete shoppinglist", "Transaction failed");
						e.printStackTrace();
					}
				}
                finally {
					db.endTransaction();
				}
                break;

        		
            case PRODUCT_ID:
            	
            	// Item id from the second path segment, for example "9" for ".../products/9".
            	String product_id = uri.getPathSegments().get(1);

            	db.beginTransaction();

        		try {
					
                    if (cabinet_.isValid() && !Cabinet.is_incoming_delete_) 
                    	cabinet_.didRemoveProduct(product_id);
                    count = db.delete(PRODUCTS_TABLE_NAME,
                            "_id=" + product_id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);                
                	db.setTransactionSuccessful();
				}catch (Exception e)
				{
					Log.e("Content Provider delete shoppinglist", "Transaction failed");
					e.printStackTrace();
				}
                finally {
					db.endTransaction();
				}
                break;

            case SHOPPINGLISTITEMS:

            	db.beginTransaction();

        		try {
		                // For list items the whole where string is handed to didRemoveShopListItem
		                // instead of a parsed id. A null where skips the call but still deletes
		                // every row.
		                if (where != null && cabinet_.isValid() && !Cabinet.is_incoming_delete_) 
		                	cabinet_.didRemoveShopListItem(where);
		                count = db.delete(SHOPPINGLISTITEM_TABLE_NAME, where, whereArgs);
		                db.setTransactionSuccessful();
				}catch (Exception e)
				{
					Log.e("Content Provider delete shoppinglistitem", "Transaction failed");
					e.printStackTrace();
				}
                finally {
					db.endTransaction();
				}
                break;

            case SHOPPINGLISTITEM_ID:
            	
            	// Unlike the collection branch, this branch passes didRemoveShopListItem the bare
            	// numeric id from the path.
            	String shoppinglistitem_id = uri.getPathSegments().get(1);

            	db.beginTransaction();
        		try {
					
                  if (cabinet_.isValid() && !Cabinet.is_incoming_delete_) 
                		cabinet_.didRemoveShopListItem(shoppinglistitem_id);
                  count = db.delete(SHOPPINGLISTITEM_TABLE_NAME,
                  "_id=" + shoppinglistitem_id + 
                		  (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                  db.setTransactionSuccessful();
				}catch (Exception e)
				{
					Log.e("Content Provider delete shoppinglistitem", "Transaction failed");
					e.printStackTrace();
				}
                finally {
					db.endTransaction();
				}
            	break;
               	
            case STORES:

            	// Stores follow the product pattern: a parsed id, a single
            	// Cabinet.is_incoming_delete_ check and one transaction.
            	db.beginTransaction();

        		try {
					
        			count = 0;
                    String store_id = null;
					try {
						if (where != null)
							store_id = where.substring(where.indexOf("=") + 1, where.length());
						if (cabinet_.isValid() && !Cabinet.is_incoming_delete_)
							cabinet_.didRemoveStore(store_id);
						count = db.delete(STORES_TABLE_NAME, where, whereArgs);
						db.setTransactionSuccessful();
					}catch (Exception e)
					{
						Log.e("Content Provider delete store", "Transaction failed");
						e.printStackTrace();
					}
				}
                finally {
					db.endTransaction();
				}
				break;

            case STORES_ID:
            	
            	String store_id = uri.getPathSegments().get(1);
            	db.beginTransaction();

            	try {
					
                    if (cabinet_.isValid() && !Cabinet.is_incoming_delete_) 
                    	cabinet_.didRemoveStore(store_id);
                    count = db.delete(STORES_TABLE_NAME,
                            "_id=" + store_id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                    db.setTransactionSuccessful();
				}catch (Exception e)
				{
					Log.e("Content Provider delete store", "Transaction failed");
					e.printStackTrace();
				}
                finally {
					db.endTransaction();
				}
				break;

            case STOREITEM:
            	
            	db.beginTransaction();

            	try {
					
            		// As with list items, the raw where string goes to didRemoveStoreItem, and
            		// only when it is non-null.
            		if (where != null && cabinet_.isValid() && !Cabinet.is_incoming_delete_)
            			cabinet_.didRemoveStoreItem(where);
            		count = db.delete(STOREITEM_TABLE_NAME, where, whereArgs);
            		db.setTransactionSuccessful();
				}catch (Exception e)
				{
					Log.e("Content Provider delete store item", "Transaction failed");
					e.printStackTrace();
				}
                finally {
					db.endTransaction();
				}
				break;

            case STOREITEM_ID:
            	
            	// This branch deletes without a transaction or a cabinet call. The id comes from
            	// the path and is combined with any extra where.
            	String storeitem_id = uri.getPathSegments().get(1);
            	count = db.delete(STOREITEM_TABLE_NAME,
                        "_id=" + storeitem_id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;
				
            // Cabinet, sync queue, sync packet and product image deletes are plain deletes with no
            // transaction and no cabinet call. The collection forms delete every row when where is
            // null.
            case CABINETITEM:
            	count = db.delete(CABINETITEM_TABLE_NAME, where, whereArgs);
            	break;
            	
            case CABINETITEM_ID:
            	String cabinetitem_id = uri.getPathSegments().get(1);
            	count = db.delete(CABINETITEM_TABLE_NAME,
                        "_id=" + cabinetitem_id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);            
            	break;

            case SYNCQUEUEITEM:
            	count = db.delete(SYNCQUEUEITEM_TABLE_NAME, where, whereArgs);
            	break;
            	
            case SYNCQUEUEITEM_ID:
            	String syncqueueitem_id = uri.getPathSegments().get(1);
            	count = db.delete(SYNCQUEUEITEM_TABLE_NAME,
                        "_id=" + syncqueueitem_id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);            
            	break;

            case SYNCPACKET:
            	count = db.delete(SYNCPACKET_TABLE_NAME, where, whereArgs);
            	break;
            	
            case SYNCPACKET_ID:
            	String syncpacket_id = uri.getPathSegments().get(1);
            	count = db.delete(SYNCPACKET_TABLE_NAME,
                        "_id=" + syncpacket_id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);            
            	break;
            	
            case PRODUCTIMAGE:
            	count = db.delete(PRODUCTIMAGE_TABLE_NAME, where, whereArgs);
            	break;
            	
            case PRODUCTIMAGE_ID:
            	String productimage_id = uri.getPathSegments().get(1);
            	count = db.delete(PRODUCTIMAGE_TABLE_NAME,
                        "_id=" + productimage_id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);            
            	break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }
        // Reached by every matched code, so observers registered on this URI or its descendants
        // are told to requery even when count is 0. The default branch throws before reaching
        // here.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	@Override
	public String getType(Uri uri) 

	{
        // Collection codes return a "vnd.android.cursor.dir/" type and item codes a
        // "vnd.android.cursor.item/" type over the same subtype, so ".../stores" and
        // ".../stores/3" differ only in that prefix. Any code without a case here throws
        // IllegalArgumentException.
        switch (sUriMatcher_.match(uri)) 
        {

        	case SHOPPINGLISTS:
        		return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.shoppinglist";

            case SHOPPINGLIST_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.shoppinglist";
                
            case PRODUCTS:
            	return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.product";

            case PRODUCT_ID:
                 return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.product";

            case SHOPPINGLISTITEMS:
            	return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.shoppinglistitem";
            	
            case SHOPPINGLISTITEM_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.shoppinglistitem";

            case SEARCH_SUGGEST:
                // The standard MIME type that the search framework expects for a suggestion
                // cursor.
                return SearchManager.SUGGEST_MIME_TYPE;

            case CABINETITEM:
            	return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.cabinetitem";

            case CABINETITEM_ID:
            	return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.cabinetitem";

            case SYNCQUEUEITEM:
            	return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.syncqueueitem";

            case SYNCQUEUEITEM_ID:
            	return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.syncqueueitem";

            case SYNCPACKET:
            	return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.syncpacket";
            	
            case SYNCPACKET_ID:
            	return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.syncpacket";
            	
            case SHORTCUT_REFRESH:
                 return SearchManager.SHORTCUT_MIME_TYPE;

            case SORT_BY_TWO_TABLE:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.sort_by_two_tables";
                
            case SORT_BY_THREE_TABLE:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.sort_by_three_tables";

            case STORES:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.store";

            case STORES_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.store";

            case STOREITEM:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.storeitem";

            case STOREITEM_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.storeitem";

            case PRODUCTIMAGE:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.productimage";

            case PRODUCTIMAGE_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.productimage";

            case COUPONPROFILES:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.couponprofile";

            case COUPONPROFILES_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.couponprofile";

            case PREDEFINEDCONSTANTS:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.predefinedconstant";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);

        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values)     
    {

        // Only collection URIs can be inserted into. An item URI such as ".../products/4" has no
        // case here and throws IllegalArgumentException. Each helper either returns the new row's
        // URI or throws SQLException.
        switch (sUriMatcher_.match(uri)) 
        {

            case SHOPPINGLISTS:
                return insertShoppingLists(uri, values);

            case PRODUCTS:
                return insertProducts(uri, values);

            case SHOPPINGLISTITEMS:
            	return insertShoppingListItems(uri, values);

            case PREDEFINEDCONSTANTS:
            	return insertPredefinedConstant(uri, values);

            case STORES:
                return insertStore(uri, values);

            case STOREITEM:
                return insertStoreItem(uri, values);

            case CABINETITEM:
                return insertCabinetItem(uri, values);

            case SYNCQUEUEITEM:
                return insertSyncQueueItem(uri, values);

            case SYNCPACKET:
                return insertSyncPacket(uri, values);

            case PRODUCTIMAGE:
                return insertProductImage(uri, values);

            case COUPONPROFILES:
                return insertCouponProfile(uri, values);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Insert a new predefined constant.
     */
	private Uri insertPredefinedConstant(Uri uri, ContentValues values) {
		
		// The caller's ContentValues is copied, so defaults added here and marker keys removed in
		// the other helpers never change the caller's object. A null argument becomes an empty
		// set.
		ContentValues allValues;
		
        if (values != null) 
        	allValues = new ContentValues(values);
        else 
        	allValues = new ContentValues();

        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        // The "_id" null-column hack lets SQLiteDatabase.insert add a row even when allValues is
        // empty. The returned rowId is -1 on failure.
        long rowId = db.insert(CONSTANTS_TABLE_NAME, "_id", allValues);
        // Success is only accepted when rowId is above 0. A -1 from a failed insert leads to the
        // SQLException below.
        if (rowId > 0) {
            // The returned URI is built from PredefinedConstants.CONTENT_URI and the new row id,
            // and observers of that URI are notified.
            Uri CategoryUri = ContentUris.withAppendedId(PredefinedConstants.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(CategoryUri, null);
            return CategoryUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

	private Uri insertCouponProfile(Uri uri, ContentValues values) {
		ContentValues allValues;
		long rowId;
		Uri couponProfileUri;
		
        if (values != null) 
        	allValues = new ContentValues(values);
        else 
        	allValues = new ContentValues();
        // Open the database in to write mode.
        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        // Begins database transaction section
        db.beginTransaction();
        // The insert runs in a transaction. On success it is marked successful before returning,
        // and the finally block commits it. Any other outcome rolls back and reaches the
        // SQLException after the finally.
        try {
        	// Exec insert statement
   		  	rowId = db.insert(COUPONPROFILES_TABLE_NAME, "Attributes", allValues);
   		  	// If insert operation successful execute this code block
   		  	if (rowId > 0) {
   		  		// Formate URI 
   		  		couponProfileUri = ContentUris.withAppendedId(CouponProfiles.CONTENT_URI, rowId);
   		  		// Notify UI about CONTENT change
   		  		getContext().getContentResolver().notifyChange(couponProfileUri, null);
   		  		// Transaction commited
   		  		db.setTransactionSuccessful();
   		  		// Returning from inside the try still runs the finally block, so endTransaction
   		  		// commits the marked transaction before the caller receives the URI.
   		  		return couponProfileUri;
   		  	}
		}
		catch (Exception e1) {
			// Catchin exception and printin stack trace
			Log.e("Content Provider insert coupon profile", "Transaction failed");
			// The exception is logged and swallowed, and control continues past the finally to the
			// SQLException, which becomes the only failure the caller sees.
			e1.printStackTrace();
		}
        finally {
        	// End Transaction section
        	db.endTransaction();
        }
        // If insert operation failed ...
        throw new SQLException("Failed to insert row into " + uri);
	}

	private Uri insertSyncPacket(Uri uri, ContentValues values) {
		ContentValues allValues;
		
        if (values != null) 
        	allValues = new ContentValues(values);
        else 
        	allValues = new ContentValues();

        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        // No transaction and no cabinet call for sync packets. "packetid" is the null-column hack
        // used when the values are empty.
        long rowId = db.insert(SYNCPACKET_TABLE_NAME, "packetid", allValues);
        if (rowId > 0) {
            // Unlike most helpers, this builds the URI from the request URI itself, so
            // ".../syncpacket" with row 5 returns ".../syncpacket/5".
            Uri syncpacketUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(syncpacketUri, null);
            return syncpacketUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

	private Uri insertSyncQueueItem(Uri uri, ContentValues values) {
		ContentValues allValues;
		
        if (values != null) 
        	allValues = new ContentValues(values);
        else 
        	allValues = new ContentValues();

        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        // Sync queue items are inserted without a transaction or a cabinet call, and the URI is
        // built from SyncQueueItem.CONTENT_URI.
        long rowId = db.insert(SYNCQUEUEITEM_TABLE_NAME, "cabinet", allValues);
        if (rowId > 0) {
            Uri syncqueueitemUri = ContentUris.withAppendedId(SyncQueueItem.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(syncqueueitemUri, null);
            return syncqueueitemUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

	private Uri insertCabinetItem(Uri uri, ContentValues values) {
		ContentValues allValues;
		
        if (values != null) 
        	allValues = new ContentValues(values);
        else 
        	allValues = new ContentValues();

        // A new cabinet item defaults to valid = 0 unless the caller supplies "valid".
        if (!allValues.containsKey("valid"))
        	allValues.put("valid",  0);

        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        long rowId = db.insert(CABINETITEM_TABLE_NAME, "email", allValues);
        if (rowId > 0) {
            Uri cabinetitemUri = ContentUris.withAppendedId(CabinetItem.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(cabinetitemUri, null);
            return cabinetitemUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

	private Uri insertProductImage(Uri uri, ContentValues values) {
		ContentValues allValues;
		
        // Product images are the one insert that rejects null values outright with SQLException
        // instead of inserting an empty row.
        if (values != null) 
        	allValues = new ContentValues(values);
        else
        	throw new SQLException("Product image is null. Failed to insert row into " + uri);

		SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        long rowId = db.insert(PRODUCTIMAGE_TABLE_NAME, "imageData", allValues);
        if (rowId > 0) {
            Uri productimageUri = ContentUris.withAppendedId(ProductImage.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(productimageUri, null);
            return productimageUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

    /* Insert a new row into the StoreItem table */
	private Uri insertStoreItem(Uri uri, ContentValues values) {
		
		ContentValues allValues;
		
        if (values != null) 
        	allValues = new ContentValues(values);
        else
        	allValues = new ContentValues();

        // A store item needs both "item" and "store". Either key missing throws SQLException
        // before the database is opened, and both checks use the same message text.
        if (!allValues.containsKey("item"))
        	throw new SQLException("Store name doesn't defined. Failed to insert row into " + uri);
        if (!allValues.containsKey("store"))
        	throw new SQLException("Store name doesn't defined. Failed to insert row into " + uri);

        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        db.beginTransaction();
        
        try {
        	
            // Without the marker, the cabinet hears about the new store item. With it, the marker
            // is only stripped. Either way the row is then inserted inside the same transaction.
            if (!allValues.containsKey(INCOMING_UPDATE_KEY)) {

              // MasterGroceriesListActivity.is_create_new_product_ is a static flag that
              // suppresses the cabinet call while it is true.
              if (cabinet_.isValid() && !MasterGroceriesListActivity.is_create_new_product_)
        	    cabinet_.didAddStoreItem(allValues);
            }
            else {
        	
              allValues.remove(INCOMING_UPDATE_KEY);
            }
       
            // "item" is the null-column hack, though the key checks above already make allValues
            // non-empty.
            long rowId = db.insert(STOREITEM_TABLE_NAME, "item", allValues);
            if (rowId > 0) {
            	Uri storeItemUri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, rowId);
            	getContext().getContentResolver().notifyChange(storeItemUri, null);
            	db.setTransactionSuccessful();
            	return storeItemUri;
            }
        	
        }
        catch (Exception e) {

        	Log.e("Content Provider insert store item", "Transaction failed");
			e.printStackTrace();
			
        }
        finally {

        	db.endTransaction();
        	
        }

        // Reached when rowId is not above 0 or when an exception was caught and logged. In both
        // cases the transaction was rolled back in the finally block.
        throw new SQLException("Failed to insert row into " + uri);
	}

    /* Insert a new row into the Stores table */
	private Uri insertStore(Uri uri, ContentValues values) {
		
		ContentValues allValues;
		
        if (values != null) 
        	allValues = new ContentValues(values);
        else
        	allValues = new ContentValues();

        // A store row needs "name". Without it, SQLException is thrown before any database work.
        if (!allValues.containsKey("name"))
        	throw new SQLException("Store name doesn't defined. Failed to insert row into " + uri);

        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        db.beginTransaction();

        try {
        	
            if (!allValues.containsKey(INCOMING_UPDATE_KEY)) {

               // Only cabinet_.isValid() gates the store call. None of the activity flags is
               // consulted for stores.
               if (cabinet_.isValid()) 
        	       cabinet_.didAddStore(allValues);
            }
            else
              allValues.remove(INCOMING_UPDATE_KEY);
        
            long rowId = db.insert(STORES_TABLE_NAME, "name", allValues);
            if (rowId > 0) {
            	Uri storeUri = ContentUris.withAppendedId(Stores.CONTENT_URI, rowId);
            	getContext().getContentResolver().notifyChange(storeUri, null);
                db.setTransactionSuccessful();
            	return storeUri;
            }
        	
        }
        catch (Exception e) {

        	Log.e("Content Provider insert store", "Transaction failed");
			e.printStackTrace();
			
        }
        finally {

        	db.endTransaction();
        	
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

    /* Insert a new row into the ShoppinglistItems table */
	private Uri insertShoppingListItems(Uri uri, ContentValues values) {
		
		ContentValues allValues;
		
        if (values != null) 
        	allValues = new ContentValues(values);
        else
        	allValues = new ContentValues();

        // Both the parent list id and the product id are required, and each missing key throws
        // SQLException with its own message.
        if (!allValues.containsKey("shoppingList"))
        	throw new SQLException("Shooping list ID doesn't defined. Failed to insert row into " + uri);
        if (!allValues.containsKey("item"))
        	throw new SQLException("Product ID doesn't defined. Failed to insert row into " + uri);

        // Defaults: quantity 1 and purchaseStatus 1 unless the caller supplies them.
        if (!allValues.containsKey("quantity"))
        	allValues.put("quantity",  1);

        if (!allValues.containsKey("purchaseStatus"))
        	allValues.put("purchaseStatus",  1);

        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        db.beginTransaction();

        try {
        	
            if (!allValues.containsKey(INCOMING_UPDATE_KEY)) {

              // The cabinet call for a list item is skipped while a new product is being created,
              // as with products and store items.
              if (cabinet_.isValid() && !MasterGroceriesListActivity.is_create_new_product_)
        	    cabinet_.didAddShopListItem(allValues);
            }
            else {
        	
              allValues.remove(INCOMING_UPDATE_KEY);
            }
        
            long rowId = db.insert(SHOPPINGLISTITEM_TABLE_NAME, "memo", allValues);
            if (rowId > 0) {
            	// The URI is built from the request URI, so inserting into ".../shoppinglistitems"
            	// gives ".../shoppinglistitems/<rowId>".
            	Uri shoppinglistItemUri = ContentUris.withAppendedId(uri, rowId);
            	getContext().getContentResolver().notifyChange(shoppinglistItemUri, null);
                db.setTransactionSuccessful();
            	return shoppinglistItemUri;
            }
        	
        }
        catch (Exception e) {

        	Log.e("Content Provider insert shopping listitem", "Transaction failed");
			e.printStackTrace();
			
        }
        finally {

        	db.endTransaction();
        	
        }

        throw new SQLException("Failed to insert row into " + uri);
	}

    /* Insert a new row into the Shoppinglists table */
	private Uri insertShoppingLists(Uri uri, ContentValues values) {
		
        ContentValues allValues;
        
        if (values != null) 
            allValues = new ContentValues(values);
        else 
            allValues = new ContentValues();

        // A list without a name gets the platform's "untitled" string from the system resources
        // rather than from the app's own resources.
        if (!allValues.containsKey("name"))
            allValues.put("name", Resources.getSystem().getString(android.R.string.untitled));

        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        db.beginTransaction();

        try {
        	
        	 if (!allValues.containsKey(INCOMING_UPDATE_KEY)) {

               // For shopping lists the suppressing flag is ShoppingListsActivity.is_delete_list_,
               // not the product-creation flag.
               if (cabinet_.isValid() && !ShoppingListsActivity.is_delete_list_)
            	  cabinet_.didAddShopList(allValues);
             }
             else
            	allValues.remove(INCOMING_UPDATE_KEY);
        
        	long rowId = db.insert(SHOPPINGLISTS_TABLE_NAME, "name", allValues);
            if (rowId > 0) {
            	
            	Uri shoppinglistUri = ContentUris.withAppendedId(ShoppingLists.CONTENT_URI, rowId);
            	getContext().getContentResolver().notifyChange(shoppinglistUri, null);
                // Success is marked before the widget refresh. As in the other helpers, if the
                // refresh throws after this point the transaction commits yet SQLException is
                // still thrown after the finally block.
                db.setTransactionSuccessful();
            	// Update all on-screen widgets
            	widget_.updateAllWidgets();
            	return shoppinglistUri;
            }
        	
        }
        catch (Exception e) {

        	Log.e("Content Provider insert shopping list", "Transaction failed");
			e.printStackTrace();
			
        }
        finally {

        	db.endTransaction();
        	
        }

        throw new SQLException("Failed to insert row into " + uri);
		
	}

    /* Insert a new row into the Products table */
	private Uri insertProducts(Uri uri, ContentValues values) {
		
        ContentValues allValues;
        
        if (values != null) 
            allValues = new ContentValues(values);
        else 
            allValues = new ContentValues();

        // Products default both name and category to the platform "untitled" string, so a product
        // inserted with no values still lands in a named category.
        if (!allValues.containsKey("name"))
            allValues.put("name", Resources.getSystem().getString(android.R.string.untitled));

        if (!allValues.containsKey("category"))
            allValues.put("category", Resources.getSystem().getString(android.R.string.untitled));

        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        db.beginTransaction();

        try {
        	
            if (!allValues.containsKey(INCOMING_UPDATE_KEY)) {

               // The product cabinet call receives allValues after the defaults were added, so it
               // sees the same name and category that the insert writes.
               if (cabinet_.isValid() && !MasterGroceriesListActivity.is_create_new_product_)
            	  cabinet_.didAddProduct(allValues);
             }
             else {
            	allValues.remove(INCOMING_UPDATE_KEY);
            }
        
            long rowId = db.insert(PRODUCTS_TABLE_NAME, "name", allValues);
            if (rowId > 0) {
            	
        	    Uri productUri = ContentUris.withAppendedId(Products.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(productUri, null);
                db.setTransactionSuccessful();
                return productUri;
            }
        }
        catch (Exception e) {

        	Log.e("Content Provider insert product", "Transaction failed");
			e.printStackTrace();
			
        }
        finally {

        	db.endTransaction();
        	
        }

        throw new SQLException("Failed to insert row into " + uri);
	}


	@Override
	public boolean onCreate() {
		
		// Logs the start, then creates the helper and fetches the two singletons. The database
		// itself is opened later, when a call first asks the helper for it.
		GroceryGadgetLog.Log(CLASSNAME + " onCreate()  Start");
        //create new DatabaseOpenHelper() to connect to database
		dbOpenHelper_ = new DatabaseOpenHelper(getContext());
		cabinet_ = Cabinet.getInstance();
		widget_ = GGWidget.getInstance(getContext());
		// Returning true reports that the provider loaded successfully.
		return true;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, 
                        String[] selectionArgs, String sort) 
    {
        // Most branches only configure this builder and break. The shared query after the switch
        // then runs it. Branches that return early build their cursors themselves.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = dbOpenHelper_.getReadableDatabase();
        Cursor c;
        // Stays null except for the grouping codes AISLES, BRANDS and CATEGORIES.
        String groupBy = null;

        switch (sUriMatcher_.match(uri)) 
        {

            case SHOPPINGLISTS:
                qb.setTables(SHOPPINGLISTS_TABLE_NAME);
                qb.setProjectionMap(sShoppinglistsProjectionMap_);
                break;
                
            // Groups STOREITEM rows by category, giving one row per category.
            case AISLES:
                qb.setTables(STOREITEM_TABLE_NAME);
                qb.setProjectionMap(sAislesProjectionMap_);
                groupBy = "category";
                break;

            // Groups PRODUCTS rows by brand, giving one row per brand.
            case BRANDS:
                qb.setTables(PRODUCTS_TABLE_NAME);
                qb.setProjectionMap(sBrandProjectionMap_);
                groupBy = "brand";
                break;

            case SHOPPINGLIST_ID:
                qb.setTables(SHOPPINGLISTS_TABLE_NAME);
                qb.setProjectionMap(sShoppinglistsProjectionMap_);
                // appendWhere puts the path id into the builder's WHERE clause, and
                // SQLiteQueryBuilder ANDs it with the caller's selection. For
                // ".../shoppinglists/3" with selection "name=?", the rows must satisfy both
                // conditions.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
                
            case PRODUCTS:
                qb.setTables(PRODUCTS_TABLE_NAME);
                qb.setProjectionMap(sProductsProjectionMap_);
                break;

            case PRODUCT_ID:
                qb.setTables(PRODUCTS_TABLE_NAME);
                qb.setProjectionMap(sProductsProjectionMap_);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            case SHOPPINGLISTITEMS:
            	qb.setTables(SHOPPINGLISTITEM_TABLE_NAME);
            	qb.setProjectionMap(sShoppinglistItemProjectionMap_);
                break;
                
            case SHOPPINGLISTITEM_ID:
                qb.setTables(SHOPPINGLISTITEM_TABLE_NAME);
                qb.setProjectionMap(sShoppinglistItemProjectionMap_);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
                
            // Reads PRODUCTS through sCategoriesProjectionMap_ and groups by category, so callers
            // list categories rather than products.
            case CATEGORIES:
                qb.setTables(PRODUCTS_TABLE_NAME);
                qb.setProjectionMap(sCategoriesProjectionMap_);
                groupBy = "category";                
                break;

            case PREDEFINEDCONSTANTS:
            	qb.setTables(CONSTANTS_TABLE_NAME);
            	qb.setProjectionMap(sPredefinedConstantsProjectionMap_);
            	break;
            	
            // The builder is configured, but getSuggestions builds its result from selectionArgs
            // alone and returns a cursor without a notification URI.
            case SEARCH_SUGGEST:
                qb.setTables(PRODUCTS_TABLE_NAME);
                qb.setProjectionMap(sProductsProjectionMap_);
                return getSuggestions(qb, projection, selection, selectionArgs, sort);

            // Shortcut refresh requests always get null.
            case SHORTCUT_REFRESH:
                return null;

            case STORES:
            	qb.setTables(STORES_TABLE_NAME);
            	qb.setProjectionMap(sStoresProjectionMap_);
            	break;
            	
            case STORES_ID:
                qb.setTables(STORES_TABLE_NAME);
            	qb.setProjectionMap(sStoresProjectionMap_);
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            	break;

            case STOREITEM:
            	qb.setTables(STOREITEM_TABLE_NAME);
            	qb.setProjectionMap(sStoreItemProjectionMap_);
            	break;

            case STOREITEM_ID:
                qb.setTables(STOREITEM_TABLE_NAME);
            	qb.setProjectionMap(sStoreItemProjectionMap_);
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
                
            case CABINETITEM:
            	qb.setTables(CABINETITEM_TABLE_NAME);
            	qb.setProjectionMap(sCabinetItemProjectionMap_);
            	break;
            	
            case SYNCQUEUEITEM:
            	qb.setTables(SYNCQUEUEITEM_TABLE_NAME);
            	qb.setProjectionMap(sSyncQueueItemProjectionMap_);
            	break;

            case SYNCPACKET:
            	qb.setTables(SYNCPACKET_TABLE_NAME);
            	qb.setProjectionMap(sSyncPacketProjectionMap_);
            	break;
            	
            case PRODUCTIMAGE:
            	qb.setTables(PRODUCTIMAGE_TABLE_NAME);
            	qb.setProjectionMap(sProductImageProjectionMap_);
            	break;

            case PRODUCTIMAGE_ID:
            	qb.setTables(PRODUCTIMAGE_TABLE_NAME);
            	qb.setProjectionMap(sProductImageProjectionMap_);
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            	break;
            	
            case COUPONPROFILES:
            	qb.setTables(COUPONPROFILES_TABLE_NAME);
            	qb.setProjectionMap(sCouponProfilesProjectionMap_);
            	break;
            	
            case COUPONPROFILES_ID:
            	qb.setTables(COUPONPROFILES_TABLE_NAME);
            	qb.setProjectionMap(sCouponProfilesProjectionMap_);
            	qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
                
            case SORT_BY_TWO_TABLE:
            	
            	// Comma-separated tables form a cross join in SQLite, so the selection must
            	// contain the join conditions. selectionArgs is passed as null, so the selection
            	// cannot use "?" placeholders. These cursors get no notification URI and do not
            	// requery on changes.
            	return db.query(PRODUCTS_TABLE_NAME + ", " + SHOPPINGLISTITEM_TABLE_NAME,
            			projection,
            			selection,
            			null,
            			null,
            			null,
            			sort);
            // The same raw join over products, list items and store items.
            case SORT_BY_THREE_TABLE:
            	
            	return db.query(PRODUCTS_TABLE_NAME + ", " + SHOPPINGLISTITEM_TABLE_NAME + ", " + STOREITEM_TABLE_NAME,
            			projection,
            			selection,
            			null,
            			null,
            			null,
            			sort);
            // This join covers list items, store items and stores, with the same rules on
            // selection and placeholders as the other joins.
            case SORT_BY_THREE_TABLE_STORES:
            	
            	return db.query(SHOPPINGLISTITEM_TABLE_NAME + ", " + STOREITEM_TABLE_NAME + ", " + STORES_TABLE_NAME,
            			projection,
            			selection,
            			null,
            			null,
            			null,
            			sort);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        
        // Runs the configured builder with the optional groupBy and no HAVING clause.
        c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sort);
        // Registers the request URI on the cursor, so a later notifyChange from insert, update or
        // delete on a matching URI tells the cursor's observers to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

    	// Shared by the SHOPPINGLISTS branch, which fills it by parsing the where text.
    	String shopping_list_id;
    	int count = 0;
        // As in delete, most table branches wrap the cabinet call and the update in one
        // transaction. Exceptions are logged and swallowed, so count may stay 0 while notifyChange
        // still fires.
        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();

        switch (sUriMatcher_.match(uri)) {
        
            case SHOPPINGLISTS:
            	
        		db.beginTransaction();

        		try 
        		{
        			count = 0;
                 	// Without the marker, the list id is parsed from the where text and reported
                 	// along with the new values. With it, the marker is removed so db.update does
                 	// not write it as a column.
                 	if (!values.containsKey(INCOMING_UPDATE_KEY)) {

                 		// Same parsing as delete: for where "_id=4" the id is "4". Any text after
                 		// the "=", such as " AND x=1", stays in the id.
                 		shopping_list_id = where.substring(where.indexOf("=") + 1, where.length());
                 		if (cabinet_.isValid() && !ShoppingListsActivity.is_delete_list_)
                 			cabinet_.didChangeShopList(values, shopping_list_id);
                 	}
                 	else
                 		values.remove(INCOMING_UPDATE_KEY);
                 	// Updates only the columns present in values. count is the number of rows
                 	// changed and remains 0 if nothing matched.
                 	count = db.update(SHOPPINGLISTS_TABLE_NAME, values, where, whereArgs);
                 	db.setTransactionSuccessful();
                 	// Update all on-screen widgets
                 	widget_.updateAllWidgets();
        		}
        		catch (Exception e) {

            		Log.e("Content Provider update shopping list", "Transaction failed");
        			e.printStackTrace();
        			
        		}
        		finally {

        			db.endTransaction();
        			
        		}
                break;

            case SHOPPINGLIST_ID:
            	
            	// The trailing underscore keeps this name distinct from the method-level
            	// shopping_list_id.
            	String shopping_list_id_ = uri.getPathSegments().get(1);
            	count = 0;
        		db.beginTransaction();
        		
        		try {
        			
                   	if (!values.containsKey(INCOMING_UPDATE_KEY)) {
                   		
                   		if (cabinet_.isValid() && !ShoppingListsActivity.is_delete_list_) 
                   			cabinet_.didChangeShopList(values, shopping_list_id_);
                   	}
                   	else
                   		values.remove(INCOMING_UPDATE_KEY);
                   	count = db.update(SHOPPINGLISTS_TABLE_NAME, values, "_id=" + shopping_list_id_
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                   	db.setTransactionSuccessful();
                   	// Update all on-screen widgets
                   	widget_.updateAllWidgets();
        		}
        		catch (Exception e) {

            		Log.e("Content Provider update shopping list", "Transaction failed");
        			e.printStackTrace();
        			
        		}
        		finally {

        			db.endTransaction();
        			
        		}
                break;
            
            // A product update also produces a store-item change carrying only the price and
            // category, so both records are reported from the one call.
            case PRODUCTS:
            	
        		db.beginTransaction();

        		try {
        			
        			count = 0;
                	if (!values.containsKey(INCOMING_UPDATE_KEY)) {

                		// trim() drops spaces around the id, so where "_id = 9" gives "9" rather
                		// than " 9".
                		String product_id = where.substring(where.indexOf("=") + 1, where.length()).trim();

                  	    if (cabinet_.isValid() && !MasterGroceriesListActivity.is_create_new_product_) {
                  	    	
                    	  // The full product values go to didChangeProduct first. The price and
                    	  // category part goes to didChangeStoreItem only afterwards.
                    	  cabinet_.didChangeProduct(values, product_id);
                    	  // Collects only "price" (read as a Double) and "category" from the
                    	  // product values. flag becomes 1 if either was present.
                    	  ContentValues _values = new ContentValues();
                    	  int flag = 0;

                    	  if (values.containsKey("price")) {
                    		  
                    		  _values.put("price", values.getAsDouble("price"));
                    		  flag = 1;
                    	  }
                    	  if (values.containsKey("category")) {
                    		  
                    		  _values.put("category", values.getAsString("category"));
                    		  flag = 1;
                    	  }
                    	  // With neither price nor category present, didChangeStoreItem is not
                    	  // called, so for example a name-only update reports only the product
                    	  // change.
                    	  if (flag == 1) {

                    		  _values.put(HAVE_PRODUCT_KEY, "true");
                    		  cabinet_.didChangeStoreItem(_values, product_id, whereArgs);
                    	  }
                      }
                   }
                   else
                	values.remove(INCOMING_UPDATE_KEY);
                   // The cabinet calls above run inside the transaction, so an exception from
                   // either prevents this update and rolls back.
                   count = db.update(PRODUCTS_TABLE_NAME, values, where, whereArgs);
                   db.setTransactionSuccessful();
        		}
        		catch (Exception e) {

            		Log.e("Content Provider update product", "Transaction failed");
        			e.printStackTrace();
        			
        		}
        		finally {

        			db.endTransaction();
        			
        		}
                break;
                
            case PRODUCT_ID:
            	
            	// Same product flow as the PRODUCTS branch, but the id comes from the path instead
            	// of the where text.
            	String product_id = uri.getPathSegments().get(1);
            	count = 0;
        		db.beginTransaction();

        		try {
        			
            	   if (!values.containsKey(INCOMING_UPDATE_KEY)) {
                   	
            		  if (cabinet_.isValid() && !MasterGroceriesListActivity.is_create_new_product_) {

            			cabinet_.didChangeProduct(values, product_id);
                  	    ContentValues _values = new ContentValues();
                  	    int flag = 0;

                  	    if (values.containsKey("price")) {
                    		
                  	    	_values.put("price", values.getAsDouble("price"));
                  	    	flag = 1;
                  	    }
                  	    if (values.containsKey("category")) {
                    		
                  	    	_values.put("category", values.getAsString("category"));
                  	    	flag = 1;
                  	    }
                  	    if (flag == 1) {

                  	      _values.put(HAVE_PRODUCT_KEY, "true");
                  	      cabinet_.didChangeStoreItem(_values, product_id, whereArgs);
                  	    }
            		  }
                   }
                   else
                	values.remove(INCOMING_UPDATE_KEY);

                   count = db.update(PRODUCTS_TABLE_NAME, values, "_id=" + product_id
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                   db.setTransactionSuccessful();
                   		
        		}
        		catch (Exception e) {

            		Log.e("Content Provider update product", "Transaction failed");
        			e.printStackTrace();
        			
        		}
        		finally {

        			db.endTransaction();
        			
        		}
            	break;
            	
            case SHOPPINGLISTITEMS:
            	
            	count = 0;
                db.beginTransaction();

                try {
        	
                  if (!values.containsKey(INCOMING_UPDATE_KEY)) {
                
            		// GroceriesListActivity.is_checking_sequence_status_ also suppresses list-item
            		// reporting, along with the product-creation flag. The where string is passed
            		// as is rather than parsed.
            		if (cabinet_.isValid() && !GroceriesListActivity.is_checking_sequence_status_ && !MasterGroceriesListActivity.is_create_new_product_)
            			cabinet_.didChangeShopListItem(values, where);
                  }
                  else {
                    
        	        values.remove(INCOMING_UPDATE_KEY);
                  }
                  count = db.update(SHOPPINGLISTITEM_TABLE_NAME, values, where, whereArgs);
                  db.setTransactionSuccessful();
                }
                catch (Exception e) {

            		Log.e("Content Provider update shoppinglist item", "Transaction failed");
        			e.printStackTrace();
        			
                }
                finally {
                
                   db.endTransaction();
                
        		}
                break;
                
            case SHOPPINGLISTITEM_ID:
            	
            	// The bare path id is passed to didChangeShopListItem and is ANDed with any extra
            	// where in the update.
            	String shoppinglistitem_id = uri.getPathSegments().get(1);
            	count = 0;
                db.beginTransaction();

                try {
                
                  if (!values.containsKey(INCOMING_UPDATE_KEY)) {
                
            		if (cabinet_.isValid() && !GroceriesListActivity.is_checking_sequence_status_ && !MasterGroceriesListActivity.is_create_new_product_)
            			cabinet_.didChangeShopListItem(values, shoppinglistitem_id);
                  }
                  else {

                	values.remove(INCOMING_UPDATE_KEY);
                  }
                  count = db.update(SHOPPINGLISTITEM_TABLE_NAME, values, "_id=" + shoppinglistitem_id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                  db.setTransactionSuccessful();
                }
                catch (Exception e) {

            		Log.e("Content Provider update shoppinglist item", "Transaction failed");
        			e.printStackTrace();
        			
                }
                finally {
                
                   db.endTransaction();
                
        		}
                break;
                

            case STORES:
            	
            	
        		db.beginTransaction();

            	try {
            		
        			count = 0;
                	// The store id is parsed after the first "=" as elsewhere, and only
                	// cabinet_.isValid() gates the store report.
                	if (!values.containsKey(INCOMING_UPDATE_KEY)) {
                		
                      String store_id = where.substring(where.indexOf("=") + 1, where.length());
            	      if (cabinet_.isValid()) 
            		     cabinet_.didChangeStore(values, store_id);
                	}
                	else
                	  values.remove(INCOMING_UPDATE_KEY);
                	count = db.update(STORES_TABLE_NAME, values, where, whereArgs);
                	db.setTransactionSuccessful();
            	}
        		catch (Exception e) {

            		Log.e("Content Provider update store", "Transaction failed");
        			e.printStackTrace();
        			
        		}
            	finally {

        			db.endTransaction();
        			
        		}
            	break;
            	
            case STORES_ID:
            	
            	String store_id = uri.getPathSegments().get(1);
        		db.beginTransaction();

            	try {
            		
            		count = 0;
                	if (!values.containsKey(INCOMING_UPDATE_KEY)) {
                		
            		   if (cabinet_.isValid()) 
            			  cabinet_.didChangeStore(values, store_id);
                	}
                	else
                	  values.remove(INCOMING_UPDATE_KEY);
                	count = db.update(STORES_TABLE_NAME, values, "_id=" + store_id
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                	db.setTransactionSuccessful();
        		}
        		catch (Exception e) {

            		Log.e("Content Provider update store", "Transaction failed");
        			e.printStackTrace();
        			
        		}
            	finally {

        			db.endTransaction();
        			
        		}
            	break;
            	
            case STOREITEM:
            	
            	count = 0;
                db.beginTransaction();

                try {
                
                  if (!values.containsKey(INCOMING_UPDATE_KEY)) {
                		
                	String item_id;
                	
                    // A where that mentions "_id" yields the text after "=", so "_id=6" gives "6".
                    // Any other where is passed whole, for example "item=4 AND store=2". whereArgs
                    // is forwarded so the cabinet can read bound values.
                    if (where.contains("_id"))
                    	item_id = where.substring(where.indexOf("=") + 1, where.length());
                    else
                    	item_id = where;
                	// The same two static flags as for list items suppress store-item reporting.
                	if (cabinet_.isValid() && !GroceriesListActivity.is_checking_sequence_status_ && !MasterGroceriesListActivity.is_create_new_product_)
                		cabinet_.didChangeStoreItem(values, item_id, whereArgs);
                }
                else
            	  values.remove(INCOMING_UPDATE_KEY);

                count = db.update(STOREITEM_TABLE_NAME, values, where, whereArgs);
                db.setTransactionSuccessful();
            	}
            	catch (Exception e) {

            		Log.e("Content Provider update store item", "Transaction failed");
        			e.printStackTrace();
        			
        		}
            	finally {

        			db.endTransaction();
        			
        		}
            	break;

            case STOREITEM_ID:
            	
            	String item_id = uri.getPathSegments().get(1);
            	count = 0;
                db.beginTransaction();

                try {
                
                  if (!values.containsKey(INCOMING_UPDATE_KEY)) {
                
            		if (cabinet_.isValid() && !GroceriesListActivity.is_checking_sequence_status_ && !MasterGroceriesListActivity.is_create_new_product_)
            			cabinet_.didChangeStoreItem(values, item_id, whereArgs);
                  }
                  else
            	    values.remove(INCOMING_UPDATE_KEY);

                  count = db.update(STOREITEM_TABLE_NAME, values, "_id=" + item_id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                  db.setTransactionSuccessful();
                }
                catch (Exception e) {

            		Log.e("Content Provider update store item", "Transaction failed");
        			e.printStackTrace();
        			
                }
                finally {
                
                   db.endTransaction();
                
        		}
            	break;

            	
            // Cabinet items are updated in a transaction with no cabinet report, since these rows
            // are not forwarded anywhere by this class.
            case CABINETITEM:

            	count = 0;
                db.beginTransaction();

                try {
                
            	    count = db.update(CABINETITEM_TABLE_NAME, values, where, whereArgs);
            	    db.setTransactionSuccessful();
                }
                catch (Exception e) {

            		Log.e("Content Provider update", "Transaction failed");
        			e.printStackTrace();
        			
                }
                finally {
                
                   db.endTransaction();
        		}
            	break;

            // The item form for cabinet items and the sync queue, sync packet, product image and
            // coupon profile branches all update without a transaction or a cabinet report.
            case CABINETITEM_ID:
            	
            	String cabinetitem_id = uri.getPathSegments().get(1);
            	count = db.update(CABINETITEM_TABLE_NAME, values, "_id=" + cabinetitem_id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            	break;

            case SYNCQUEUEITEM:
            	
            	count = db.update(SYNCQUEUEITEM_TABLE_NAME, values, where, whereArgs);
            	break;

            case SYNCQUEUEITEM_ID:
            	
            	String syncqueueitem_id = uri.getPathSegments().get(1);
            	count = db.update(SYNCQUEUEITEM_TABLE_NAME, values, "_id=" + syncqueueitem_id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            	break;


            case SYNCPACKET:
            	
            	count = db.update(SYNCPACKET_TABLE_NAME, values, where, whereArgs);
            	break;

            case SYNCPACKET_ID:
            	
            	String syncpacket_id = uri.getPathSegments().get(1);
            	count = db.update(SYNCPACKET_TABLE_NAME, values, "_id=" + syncpacket_id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            	break;
            	
            case PRODUCTIMAGE:
            	
            	count = db.update(PRODUCTIMAGE_TABLE_NAME, values, where, whereArgs);
            	break;

            case PRODUCTIMAGE_ID:
            	
            	String productimage_id = uri.getPathSegments().get(1);
            	count = db.update(PRODUCTIMAGE_TABLE_NAME, values, "_id=" + productimage_id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            	break;
            	
            case COUPONPROFILES:
            	
            	count = db.update(COUPONPROFILES_TABLE_NAME, values, where, whereArgs);
            	break;
            	
            default: {
            	
            	// Writes to the app's own log before throwing, so a rejected update URI is
            	// recorded even if the caller swallows the exception.
            	GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " update(): IllegalArgumentException uri =" + uri.toString());
                throw new IllegalArgumentException("Unknown URI " + uri);
            
            }
        }

   	    // Fires for every matched code, even when count is 0 or a caught exception stopped the
   	    // update.
   	    getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}
	
    /**
     * Builds search suggestions by matching product names against the typed text in
     * selectionArgs[0]. The builder, projection, selection and sort parameters do not affect the
     * result.
     */
    private Cursor getSuggestions(SQLiteQueryBuilder qb, String[] projection, String selection, 
            String[] selectionArgs, String sort) {
	
    	MatrixCursor cloneCursor = null;
    	String query;

    	SQLiteDatabase db = dbOpenHelper_.getReadableDatabase();
    	
    	// When the search text is null or empty, no query runs and cloneCursor stays null, which
    	// is what the method returns.
    	if ((selectionArgs[0] != null) && !selectionArgs[0].equals("")) 
    	{
        
    		// the search text is bound as an argument, not concatenated into the SQL
    		query = "select name from " + PRODUCTS_TABLE_NAME +
					" where name like ?"; 
    		// The text is wrapped in "%" on both sides, so "milk" matches any name containing it,
    		// such as "Almond Milk". SQLite's LIKE ignores case for ASCII letters by default.
    		Cursor c = db.rawQuery(query, new String[] { "%" + selectionArgs[0] + "%" });
    		// The MatrixCursor is created only after the raw query succeeds, using the four
    		// SUGGESTION_COLUMNS.
    		cloneCursor = new MatrixCursor(SUGGESTION_COLUMNS);
    		// Suggestion ids are a running count starting at 1, not product _id values, so the
    		// first match gets 1, the second 2, and so on.
    		long id = 0;
    		
    		if (c.moveToFirst())
    		{
    		  do {

    			// The column index is looked up by name on each row. The raw query selects only
    			// "name", so this is always the single column.
    			String product_name = c.getString(c.getColumnIndex("name"));
                id++;
                // ADD THE NEW ROW
                cloneCursor.addRow(columnValues(id, product_name));
              
    		  }while (c.moveToNext());
    		}
    		// The raw cursor is closed here because only the copied MatrixCursor rows leave this
    		// method.
    		c.close();
    	}
        return cloneCursor;
    }
    // THIS METHOD SETS THE COLUMN VALUES
    private Object[] columnValues(long index, String cursor_details)
    {
        // The product name fills the display text, the intent data and the query columns, so
        // choosing a suggestion passes that name on as both the data and the search query.
        return new Object[] { index, cursor_details, cursor_details, cursor_details};
    }
}
