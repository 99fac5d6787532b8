package com.soldevel.android.grocerygadget.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.soldevel.android.grocerygadget.database.DatabaseOpenHelper;
import com.soldevel.android.grocerygadget.database.invite.InviteApiErrors;
import com.soldevel.android.grocerygadget.database.invite.ProductsIA;
import com.soldevel.android.grocerygadget.database.invite.ShoppingListItemsIA;
import com.soldevel.android.grocerygadget.database.invite.StoreItemIA;
import com.soldevel.android.grocerygadget.database.invite.SyncQueueItemIA;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.Cabinet;

import java.util.HashMap;

public class InviteApiProvider extends ContentProvider
{
    private static final String CLASSNAME = "InviteApiProvider";

    // The incoming request is for shopping lists view.
    private static final int SHOPPINGLISTS = 1;

    // The incoming URI matches the shopping list ID URI pattern
    private static final int SHOPPINGLIST_ID = 2;

    private static final String SHOPPINGLISTS_TABLE_NAME = "SHOPPINGLISTS";
    private static final String SHOPPINGLISTITEM_TABLE_NAME = "SHOPPINGLISTITEM";
    private static final String PRODUCTS_TABLE_NAME = "PRODUCTS";
    private static final String STORES_TABLE_NAME = "STORES";
    private static final String STOREITEM_TABLE_NAME = "STOREITEM";
    private static final String SYNCQUEUEITEM_TABLE_NAME = "SYNCQUEUEITEM";

    private static final int PRODUCTS = 3;
    private static final int PRODUCT_ID = 4;

    private static final int SHOPPINGLISTITEMS = 5;
    private static final int SHOPPINGLISTITEM_ID = 6;

    private static final int STORES = 7;
    private static final int STORES_ID = 8;

    private static final int STOREITEM = 9;
    private static final int STOREITEM_ID = 10;

    private static final int SYNCQUEUEITEM = 11;
    private static final int SYNCQUEUEITEM_ID = 12;

    private static HashMap<String, String> sShoppinglistsProjectionMap_;
    private static HashMap<String, String> sProductsProjectionMap_;
    private static HashMap<String, String> sShoppinglistItemProjectionMap_;
    private static HashMap<String, String> sStoresProjectionMap_;
    private static HashMap<String, String> sStoreItemProjectionMap_;
    private static HashMap<String, String> sSyncQueueItemProjectionMap_;

    //Notification handler.
    static Handler db_events_handler_ = null;

    /**
     * A UriMatcher instance
     */
    private static final UriMatcher sUriMatcher_;

    private DatabaseOpenHelper dbOpenHelper_;
    private Cabinet cabinet_;

    /**
     * Handle incoming URIs.
     *
     * @param uri            - The URI to query. This can potentially have a record ID if this is a query for a specific record.
     * @param projection     - The list of columns to put into the cursor. If null, provide all columns
     * @param selection      - An optional restriction to apply to rows when querying
     * @param selectionArgs  - You may include ?s in selection, which will be replaced by the values from selectionArgs.
     * @param sortOrder      - How the rows in the cursor should be sorted.
     * @return The cursor containing the results of the query.  The list will be empty if there are no results.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String groupBy = null;

        // Constructs a new query builder and sets its table name
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Opens the database object in "read" mode, since no writes need to be done.
        SQLiteDatabase db = dbOpenHelper_.getReadableDatabase();

        switch (sUriMatcher_.match(uri))
        {
            // Shopping lists table, all rows or by ID
            case SHOPPINGLISTS:
                qb.setTables(SHOPPINGLISTS_TABLE_NAME);
                qb.setProjectionMap(sShoppinglistsProjectionMap_);
                break;

            case SHOPPINGLIST_ID:
                qb.setTables(SHOPPINGLISTS_TABLE_NAME);
                qb.setProjectionMap(sShoppinglistsProjectionMap_);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            // Shopping list items table, all rows or by ID
            case SHOPPINGLISTITEMS:
                qb.setTables(SHOPPINGLISTITEM_TABLE_NAME);
                qb.setProjectionMap(sShoppinglistItemProjectionMap_);
                break;

            case SHOPPINGLISTITEM_ID:
                qb.setTables(SHOPPINGLISTITEM_TABLE_NAME);
                qb.setProjectionMap(sShoppinglistItemProjectionMap_);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            // Stores table, all rows or by ID
            case STORES:
                qb.setTables(STORES_TABLE_NAME);
                qb.setProjectionMap(sStoresProjectionMap_);
                break;

            case STORES_ID:
                qb.setTables(STORES_TABLE_NAME);
                qb.setProjectionMap(sStoresProjectionMap_);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            // Store item table, all rows or by ID
            case STOREITEM:
                qb.setTables(STOREITEM_TABLE_NAME);
                qb.setProjectionMap(sStoreItemProjectionMap_);
                break;

            case STOREITEM_ID:
                qb.setTables(STOREITEM_TABLE_NAME);
                qb.setProjectionMap(sStoreItemProjectionMap_);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            // Products table, all rows or by ID
            case PRODUCTS:
                qb.setTables(PRODUCTS_TABLE_NAME);
                qb.setProjectionMap(sProductsProjectionMap_);
                break;

            case PRODUCT_ID:
                qb.setTables(PRODUCTS_TABLE_NAME);
                qb.setProjectionMap(sProductsProjectionMap_);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            // Sync queue item table, all rows or by ID
            case SYNCQUEUEITEM:
                qb.setTables(SYNCQUEUEITEM_TABLE_NAME);
                qb.setProjectionMap(sSyncQueueItemProjectionMap_);
                break;

            case SYNCQUEUEITEM_ID:
                qb.setTables(SYNCQUEUEITEM_TABLE_NAME);
                qb.setProjectionMap(sSyncQueueItemProjectionMap_);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Run the query against the database table
        Cursor c = qb.query(db, projection, // The columns to return from the query
                selection, // The columns for the where clause
                selectionArgs, // The values for the where clause
                groupBy, // don't group the rows
                null, // don't filter by row groups
                sortOrder // The sort order
            );

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * This is called when a client calls {@link android.content.ContentResolver#insert(Uri, ContentValues)}.
     * Inserts a new row into the database. This method sets up default values for any
     * columns not included in the incoming values map. Then it opens a
     * database object in "write" mode, and performs the insert.
     *
     * @param uri    - The content URI for the insertion.
     * @param values - A set of column_name/value pairs to insert into the database.
     * @return The URI of the inserted row.
     * @throws SQLException if the insertion fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Uri insertResultUri = null;

        switch (sUriMatcher_.match(uri))
        {
            case PRODUCTS:
                insertResultUri = insertProducts(uri, values);
                break;

            case SHOPPINGLISTITEMS:
                insertResultUri = insertShoppingListItems(uri, values);
                break;

            case STOREITEM:
                insertResultUri = insertStoreItem(uri, values);
                break;

            case SYNCQUEUEITEM:
                insertResultUri = insertSyncQueueItem(uri, values);
                break;

            default:
                // If the URI is not a valid URI, throw an IllegalArgumentException.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return insertResultUri;
    }

    private Uri insertProducts(Uri uri, ContentValues initialValues)
    {
        ContentValues values;

        // A map to hold the new record's values.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // If the values map doesn't contain the name, sets the value to the default name.
        if (values.containsKey("name") == false)
        {
            values.put("name",
                    Resources.getSystem().getString(android.R.string.untitled));
        }

        // If the values map doesn't contain the category, sets the value to the default category.
        if (values.containsKey("category") == false)
        {
            values.put("category",
                    Resources.getSystem().getString(android.R.string.untitled));
        }

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        long rowId = 0;

        //Added to catch failures in multiple tables transaction chain - all or nothing.
        db.beginTransaction();

        try
        {
            String check_name = values.getAsString("name");

            // See if product already exists in database.
            Cursor cursor = db.query(PRODUCTS_TABLE_NAME, new String[]{"_id"},
                    "name LIKE ?", new String[]{check_name}, null, null, null);

            //If product already exists, return error
            if (cursor.getCount() > 0)
            {
                cursor.close();
                return InviteApiErrors.PRODUCT_ALREADY_EXISTS_ERROR_URI;
            }
            cursor.close();

            //Do price check
            if (values.containsKey("price"))
            {
                try
                {
                    if (values.get("price") != null && values.getAsDouble("price") == null) return InviteApiErrors.INCORRECT_PRODUCT_DATA_ENTERED_ERROR_URI;
                }
                catch (java.lang.NumberFormatException e)
                {
                    return InviteApiErrors.INCORRECT_PRODUCT_DATA_ENTERED_ERROR_URI;
                }
            }

            //Do barcode check
            if (values.containsKey("barcode"))
            {
                try
                {
                    if (values.get("barcode") != null && values.getAsLong("barcode") == null) return InviteApiErrors.INCORRECT_PRODUCT_DATA_ENTERED_ERROR_URI;
                }
                catch (java.lang.NumberFormatException e)
                {
                    return InviteApiErrors.INCORRECT_PRODUCT_DATA_ENTERED_ERROR_URI;
                }
            }

            if (cabinet_.isValid() == true)
            {
                cabinet_.didAddProductIA(values);
            }

            // Performs the insert and returns the ID of the new row.
            rowId = db.insert(PRODUCTS_TABLE_NAME,           // The table to insert into.
                    "name",  // A hack, SQLite sets this column value to null
                    // if values is empty.
                    values                           // A map of column names, and the values to insert
                    // into the columns.
            );

            // If the insert succeeded, the row ID exists.
            if (rowId > 0)
            {
                // Creates a URI with the product ID pattern and the new row ID appended to it.
                Uri productUri = ContentUris.withAppendedId(ProductsIA.CONTENT_URI, rowId);

                // Notifies observers registered against this provider that the data changed.
                getContext().getContentResolver().notifyChange(productUri, null);

                db.setTransactionSuccessful();
                Log.v("Content Provider insert product", "Transaction committed successfully");

                return productUri;
            }
        }
        catch (Exception e)
        {
            GroceryGadgetLog.Log("ERROR: InviteApiProvider insertProducts(): .insert() failed: uri =" + uri.toString() + " values = " + initialValues.toString() + ": " + e.toString());
            Log.e("Content Provider insert product", "Transaction failed");
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    private Uri insertShoppingListItems(Uri uri, ContentValues initialValues)
    {
        ContentValues values;

        // A map to hold the new record's values.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // If the values map doesn't contain the shopping list ID, aborts the insert
        if (values.containsKey("shoppingList") == false)
        {
            throw new SQLException("Shooping list ID doesn't defined. Failed to insert row into " + uri);
        }

        // If the values map doesn't contain the product ID, aborts the insert
        if (values.containsKey("item") == false)
        {
            throw new SQLException("Product ID doesn't defined. Failed to insert row into " + uri);
        }

        // If the values map doesn't contain the quantity, sets the quantity value to default, one item.
        if (values.containsKey("quantity") == false)
        {
            values.put("quantity", 1);
        }

        // If the values map doesn't contain the purchase status, sets the purchase status value to default.
        if (values.containsKey("purchaseStatus") == false)
        {
            values.put("purchaseStatus", 1);
        }

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        long rowId;

        //Added to catch failures in multiple tables transaction chain - all or nothing.
        db.beginTransaction();

        try
        {
            //Do quantity check
            if (values.containsKey("quantity"))
            {
                try
                {
                    if (values.get("quantity") != null && values.getAsDouble("quantity") == null) return null;
                }
                catch (java.lang.NumberFormatException e)
                {
                    return null; //Quantity has to be a number
                }
            }

            if (cabinet_.isValid() == true)
            {
                long product_id = values.getAsLong("item");

                Cursor cursor = db.query(PRODUCTS_TABLE_NAME, new String[]{"_id", "name"},
                        "_id=" + product_id, null, null, null, null);

                // Pass the product name along to the cabinet
                if (cursor != null && cursor.getCount() > 0)
                {
                    cursor.moveToFirst();

                    String productName = cursor.getString(cursor.getColumnIndex("name"));

                    values.put("name", productName);
                }
                if (cursor != null) cursor.close();

                cabinet_.didAddShopListItemIA(values);

                values.remove("name");
            }

            // Performs the insert and returns the ID of the new row.
            rowId = db.insert(SHOPPINGLISTITEM_TABLE_NAME,           // The table to insert into.
                    "memo",  // A hack, SQLite sets this column value to null
                    // if values is empty.
                    values                           // A map of column names, and the values to insert
                    // into the columns.
            );

            // If the insert succeeded, the row ID exists.
            if (rowId > 0)
            {
                // Creates a URI with the shopping list items URI and the new row ID appended to it.
                Uri shoppingListItemUri = ContentUris.withAppendedId(ShoppingListItemsIA.CONTENT_URI, rowId);

                // Notifies observers registered against this provider that the data changed.
                getContext().getContentResolver().notifyChange(shoppingListItemUri, null);

                db.setTransactionSuccessful();
                Log.v("Content Provider insert shopping listitem", "Transaction committed successfully");

                return shoppingListItemUri;
            }
        }
        catch (Exception e)
        {
            GroceryGadgetLog.Log("ERROR: InviteApiProvider insertShoppingListItems(): .insert() failed: uri =" + uri.toString() + " values = " + initialValues.toString() + ": " + e.toString());
            Log.e("Content Provider insert shopping listitem", "Transaction failed");
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    private Uri insertStoreItem(Uri uri, ContentValues initialValues)
    {
        ContentValues values;

        // A map to hold the new record's values.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // If the values map doesn't contain the product, aborts the insert
        if (values.containsKey("item") == false)
        {
            throw new SQLException("Store name doesn't defined. Failed to insert row into " + uri);
        }

        // If the values map doesn't contain the store, aborts the insert
        if (values.containsKey("store") == false)
        {
            throw new SQLException("Store name doesn't defined. Failed to insert row into " + uri);
        }

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();
        long rowId;

        //Added to catch failures in multiple tables transaction chain - all or nothing.
        db.beginTransaction();

        try
        {
            long product_id = values.getAsLong("item");
            String productName = null;
            String productCategory = null;

            Cursor cursor = db.query(PRODUCTS_TABLE_NAME, new String[]{"_id", "name", "price", "category"},
                    "_id=" + product_id, null, null, null, null);

            if(cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                productName = cursor.getString(cursor.getColumnIndex("name"));
                productCategory = cursor.getString(cursor.getColumnIndex("category"));
                String productPrice = cursor.getString(cursor.getColumnIndex("price"));

                values.put("category", productCategory);

                values.put("price", productPrice);
            }
            if (cursor != null) cursor.close();

            if (cabinet_.isValid() == true)
            {
                values.put("name", productName);

                cabinet_.didAddStoreItemIA(values);

                values.remove("name");
            }

            // Performs the insert and returns the ID of the new row.
            rowId = db.insert(STOREITEM_TABLE_NAME,           // The table to insert into.
                    "item", // A hack, SQLite sets this column value to null
                    // if values is empty.
                    values                           // A map of column names, and the values to insert
                    // into the columns.
            );

            // If the insert succeeded, the row ID exists.
            if (rowId > 0)
            {
                // Creates a URI with the store item ID pattern and the new row ID appended to it.
                Uri shoppingStoreItemUri = ContentUris.withAppendedId(StoreItemIA.CONTENT_URI, rowId);

                // Notifies observers registered against this provider that the data changed.
                getContext().getContentResolver().notifyChange(shoppingStoreItemUri, null);

                db.setTransactionSuccessful();
                Log.v("Content Provider insert store item", "Transaction committed successfully");

                return shoppingStoreItemUri;
            }
        }
        catch (Exception e)
        {
            GroceryGadgetLog.Log("ERROR: InviteApiProvider insertStoreItem(): .insert() failed: uri =" + uri.toString() + " values = " + initialValues.toString() + ": " + e.toString());
            Log.e("Content Provider insert store item", "Transaction failed");
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    private Uri insertSyncQueueItem(Uri uri, ContentValues initialValues)
    {
        ContentValues values;

        // A map to hold the new record's values.
        if (initialValues != null)
        {
            values = new ContentValues(initialValues);
        }
        else
        {
            values = new ContentValues();
        }

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbOpenHelper_.getWritableDatabase();

        // Performs the insert and returns the ID of the new row.
        long rowId = db.insert(SYNCQUEUEITEM_TABLE_NAME, // The table to insert into.
                "cabinet", // A hack, SQLite sets this column value to null
                // if values is empty.
                values                          // A map of column names, and the values to insert
                // into the columns.
        );

        // If the insert succeeded, the row ID exists.
        if (rowId > 0)
        {
            // Creates a URI with the sync queue item ID pattern and the new row ID appended to it.
            Uri syncItemUri = ContentUris.withAppendedId(SyncQueueItemIA.CONTENT_URI, rowId);

            // Notifies observers registered against this provider that the data changed.
            getContext().getContentResolver().notifyChange(syncItemUri, null);

            return syncItemUri;
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * This is called when a client calls {@link android.content.ContentResolver#delete(Uri, String, String[])}.
     * Deleting is not supported; nothing is removed.
     *
     * @return Always 0.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        return 0;
    }

    /**
     * This is called when a client calls
     * {@link android.content.ContentResolver#update(Uri, ContentValues, String, String[])}
     * Updating is not supported; nothing is changed.
     *
     * @return Always 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
        return 0;
    }

    /*
     * Static block to instantiate the UriMatcher and to create the projection maps.
     */
    static
    {
        // Creates and initializes the URI matcher
        sUriMatcher_ = new UriMatcher(UriMatcher.NO_MATCH);

        // Create and initialize URI patterns that map content URIs to the items
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "shoppinglists", SHOPPINGLISTS);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "shoppinglists/#", SHOPPINGLIST_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "products", PRODUCTS);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "products/#", PRODUCT_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "shoppinglistitems", SHOPPINGLISTITEMS);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "shoppinglistitems/#", SHOPPINGLISTITEM_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "stores", STORES);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "stores/#", STORES_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "storeitem", STOREITEM);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "storeitem/#", STOREITEM_ID);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "syncqueueitem", SYNCQUEUEITEM);
        sUriMatcher_.addURI("com.soldevel.android.grocerygadget.inviteapiprovider", "syncqueueitem/#", SYNCQUEUEITEM_ID);

        // Creates a new projection map instance. The map returns a column names for a given alias. In this case, the
        // alias and column name are the same.
        sShoppinglistsProjectionMap_ = new HashMap<String, String>();
        sShoppinglistsProjectionMap_.put("_id", "_id");
        sShoppinglistsProjectionMap_.put("name", "name");

        sProductsProjectionMap_ = new HashMap<String, String>();
        sProductsProjectionMap_.put("_id", "_id");
        sProductsProjectionMap_.put("name", "name");
        sProductsProjectionMap_.put("category", "category");
        sProductsProjectionMap_.put("barcode", "barcode");
        sProductsProjectionMap_.put("brand", "brand");
        sProductsProjectionMap_.put("price", "price");
        sProductsProjectionMap_.put("unitOfMeasure", "unitOfMeasure");

        sShoppinglistItemProjectionMap_ = new HashMap<String, String>();
        sShoppinglistItemProjectionMap_.put("_id", "_id");
        sShoppinglistItemProjectionMap_.put("item", "item");
        sShoppinglistItemProjectionMap_.put("memo", "memo");
        sShoppinglistItemProjectionMap_.put("purchaseStatus", "purchaseStatus");
        sShoppinglistItemProjectionMap_.put("quantity", "quantity");
        sShoppinglistItemProjectionMap_.put("shoppingList", "shoppingList");

        sStoresProjectionMap_ = new HashMap<String, String>();
        sStoresProjectionMap_.put("_id", "_id");
        sStoresProjectionMap_.put("name", "name");

        sStoreItemProjectionMap_ = new HashMap<String, String>();
        sStoreItemProjectionMap_.put("_id", "_id");
        sStoreItemProjectionMap_.put("item", "item");
        sStoreItemProjectionMap_.put("store", "store");
        sStoreItemProjectionMap_.put("category", "category");
        sStoreItemProjectionMap_.put("price", "price");
        sStoreItemProjectionMap_.put("sequence", "sequence");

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
    }

    /**
     * Return a content provider MIME type based on the URI.
     *
     * @param uri - The incoming request URI.
     * @return - The MIME type of the URI.
     */
    @Override
    public String getType(Uri uri)
    {
        // Return a content provider MIME type based on the URI.
        switch (sUriMatcher_.match(uri))
        {
            case SHOPPINGLISTS:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.inviteapiprovider.shoppinglist";

            case SHOPPINGLIST_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.inviteapiprovider.shoppinglist";

            case SHOPPINGLISTITEMS:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.inviteapiprovider.shoppinglistitem";

            case SHOPPINGLISTITEM_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.inviteapiprovider.shoppinglistitem";

            case PRODUCTS:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.inviteapiprovider.product";

            case PRODUCT_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.inviteapiprovider.product";

            case SYNCQUEUEITEM:
                return "vnd.android.cursor.dir/vnd.soldevel.android.grocerygadget.inviteapiprovider.syncqueueitem";

            case SYNCQUEUEITEM_ID:
                return "vnd.android.cursor.item/vnd.soldevel.android.grocerygadget.inviteapiprovider.syncqueueitem";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Creates and initializes the ContentProvider
     */
    @Override
    public boolean onCreate()
    {
        GroceryGadgetLog.Log(CLASSNAME + " onCreate() " + " Start");

        // Creates a new helper object. Note that the database itself isn't opened until something tries to access it,
        // and it's only created if it doesn't already exist.
        dbOpenHelper_ = new DatabaseOpenHelper(getContext());

        cabinet_ = Cabinet.getInstance();

        return true;
    }
}
