package com.soldevel.android.grocerygadget.portal;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.app.GroceriesListActivity;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.DatabaseOpenHelper;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.Sorting;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.database.SyncQueueItem;
import com.soldevel.android.grocerygadget.widget.GGWidget;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import org.json.JSONObject;

public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate {

	/**
	 * Returns null for a null passcode. Otherwise the result holds the 16 prefix values followed
	 * by two values for each UTF-16 code unit, so "AB" gives 16 + 4 = 20 elements.
	 */
	public static Vector encodePasscode(String aPasscode) {
        Vector arr = null;
        if (aPasscode != null) {
        	// placeholder: 16-value salt prefixed to the encoded passcode
        	int[] prefix = new int[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            arr = new Vector(aPasscode.length() + 16);
            for (int i = 0; i < 0x10; i++) {
                arr.addElement(new Integer(prefix[i]));
            }
            byte[] data = null;
            try {
                data = aPasscode.getBytes("UTF-16BE");
            }
            catch(UnsupportedEncodingException e) {
            	Log.e("encodePasscode", "exception");
            }
            int len = data.length;
            // each UTF-16 code unit is stored low byte first
            for (int i = 0; i < len; i += 2) {
                arr.addElement(new Integer(data[i + 1]));
                arr.addElement(new Integer(data[i]));
            }
        }
        return arr;
	}

    /**
     * Queues a category record and a price record for every STOREITEM row. The data source depends
     * on is_transactions_approved_: the content provider when false, the open database db_ when
     * true.
     */
    private void enqueueStoreItems() throws Exception {
    	Cursor cursor;
    	Cursor cursor2;
    	if (is_transactions_approved_ == false) {
    		// Rows are ordered by store so that rows for the same store arrive together. This lets
    		// didAddStore run once per store rather than once per row.
    		cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, sStoreItemsProjection, null, null, "store ASC");
    	}
    	else {
    		cursor = db_.query("STOREITEM", sStoreItemsProjection, null, null, null, null, "store ASC");
    	}
    	String prev_store_name = null;
    	// Starting at -1 makes the first row always look up its store, unless a store id is -1.
    	int prev_store_id = -1;
    	if ((cursor != null) && (cursor.getCount() > 0)) {
        	
    		cursor.moveToFirst();
        	// Declared outside the loop on purpose. If a product lookup finds no row, the previous
        	// row's item name is reused.
        	String item_name = null;
        	do {
	    		int item_id = cursor.getInt(cursor.getColumnIndex("item"));
	    		if (is_transactions_approved_ == false) {
		    		cursor2 = context_.getContentResolver().query(
		    			Products.CONTENT_URI, new String[]{"_id", "name"}, "_id=" + item_id, null, null);
	    		}
	    		else {
	    			cursor2 = db_.query("PRODUCTS", new String[]{"_id", "name"},
	    				"_id=" + item_id, null, null, null, null);
	    		}
	    		if ((cursor2 != null) && (cursor2.getCount() > 0)) {
	    	    	cursor2.moveToFirst();
	    			item_name = cursor2.getString(cursor2.getColumnIndex("name"));
	  				cursor2.close();
	    		}
	            double price = cursor.getDouble(cursor.getColumnIndex("price"));
	            // Converts the price to whole hundredths, truncating toward zero, so a price of
	            // 2.505 is sent as 250.
	            int price_ = (int)(100 * price);
	            String category = cursor.getString(cursor.getColumnIndex("category"));
	            int store_id = cursor.getInt(cursor.getColumnIndex("store"));
	            if (prev_store_id != store_id) {
	        		prev_store_id = store_id;
		    		if (is_transactions_approved_ == false) {
			    		cursor2 = context_.getContentResolver().query(
			    			Stores.CONTENT_URI, new String[]{"_id", "name"}, "_id=" + prev_store_id, null, null);
		    		}
		    		else {
		    			cursor2 = db_.query("STORES", new String[]{"_id", "name"},
		    				"_id=" + prev_store_id, null, null, null, null);
		    		}
		    		if ((cursor2 != null) && (cursor2.getCount() > 0)) {
		    	    	cursor2.moveToFirst();
		    	    	prev_store_name = cursor2.getString(cursor2.getColumnIndex("name"));
		    			// The store named "unspecific" is sent under this fixed identifier instead
		    			// of its name. beginShoppingDoneInContext maps "Unspecific store" to the
		    			// same identifier.
		    			if (prev_store_name.equals("unspecific")) {
		    				prev_store_name = "0e64149c-e58a-11de-8d04-001f5bb9f294";
		    			}
		  	    		cursor2.close();
		    		}
	            	// values_ is a shared field, so it is cleared before each reuse to avoid
	            	// sending stale keys.
	            	values_.clear();
	            	values_.put("name", prev_store_name);
	            	didAddStore(values_);
	            }
	            values_.clear();
	        	// Each item produces two records, numbered 1 for category and 2 for price. A null
	        	// category is sent as an empty fragment.
	        	addRecordForTable(9, 1,
	        	    prev_store_name, item_name, 1, "category", 
	        	    category == null ? JSONFragment("") : JSONFragment(category));
	        	addRecordForTable(9, 1,
	            	    prev_store_name, item_name, 2, "price", String.valueOf(price_));
	        	
        	} while (cursor.moveToNext() != false);
        	cursor2.close();
    	}
    	cursor.close();
	}

	private static final String[] sStoreItemsProjection = new String[] {
    	"_id",
    	"item",
    	"store",
    	"price",
    	"category"
    };

    private GGWidget widget_;

    private CabinetFSMGlobal.CabinetFSM stateMachine;

    private static String SERVER_IS_NOT_REACHABLE_ERROR = null;
    private static String NETWORK_IS_NOT_REACHABLE_ERROR = null;
    
    private Cursor cursor_;
    private ContentValues values_;
    private Handler handler_;
    private Resources resources_;

    private SharedPreferences prefs_;
    private SharedPreferences.Editor editor_;

    private static DatabaseOpenHelper db_helper_;
    private static SQLiteDatabase db_;
    
    public String lastNetworkError;
    
    private int totalBytesToDownload;
    private int bytesLeftToDownload;
    private int totalBytesToUpload;
    
    private static Context context_;
    private static ShoppingListsActivity activity_;
    
    private boolean inBatchUpdate;
    
    public static boolean is_transactions_approved_ = false;
    
	public String sharecode;
	public String passcode;
	public String tax1name = "";
	public String tax2name = "";
	public String email = "";
	public int tax1value = 0;
	public int tax2value = 0;
    private boolean valid;
      
    public void setActivityInstance(ShoppingListsActivity activity) {
    	activity_ = activity;
    }

    public void setContext(Context context) {
        context_ = context;        
    }

    public Context getContext() {
        return context_;
    }

    public CabinetFSMGlobal.CabinetFSM getStateMachine() {
        return stateMachine;
    }
    
    /**
     * Loads settings from the first CabinetItem row. Null strings become "". With no row, the
     * fields keep their initial values. Any exception is printed and swallowed, so the steps after
     * the failing one are skipped.
     */
    public void initFields() {
        try {
        	String _sharecode;
        	String _passcode;        	
        	String _tax1name;
        	String _tax2name;
        	String _email;
        	int _tax1value;
        	int _tax2value;
            cursor_ = context_.getContentResolver().query(CabinetItem.CONTENT_URI, null, null, null, null);
            if ((cursor_ != null) && (cursor_.getCount() > 0)) {
                cursor_.moveToFirst();
            	_sharecode = cursor_.getString(cursor_.getColumnIndex("sharecode"));
            	_passcode = cursor_.getString(cursor_.getColumnIndex("passcode"));
            	_tax1name = cursor_.getString(cursor_.getColumnIndex("tax1name"));
            	_tax2name = cursor_.getString(cursor_.getColumnIndex("tax2name"));
            	_email = cursor_.getString(cursor_.getColumnIndex("email"));
            	_tax1value = cursor_.getInt(cursor_.getColumnIndex("tax1value"));
            	_tax2value = cursor_.getInt(cursor_.getColumnIndex("tax2value"));
            	if (_sharecode == null) {
            		_sharecode = "";
            	}
            	sharecode = _sharecode;
            	if (_passcode == null) {
            		_passcode = "";
            	}
            	passcode = _passcode;
            	if (_tax1name == null) {
            		_tax1name = "";
            	}
            	tax1name = _tax1name;
            	if (_tax2name == null) {
            		_tax2name = "";
            	}
            	tax2name = _tax2name;
            	if (_email == null) {
            		_email = "";
            	}
            	email = _email;
            	if (isNull(_tax1value)) {
            		_tax1value = 0;
            	}
                tax1value = _tax1value;
            	if (isNull(_tax2value)) {
            		_tax2value = 0;
            	}
            	tax2value = _tax2value;
            	int valid_value = cursor_.getInt(cursor_.getColumnIndex("valid"));
            	// The cabinet counts as valid only when a sharecode is present and the stored
            	// valid flag is non-zero.
            	setValid(((sharecode == null) || (sharecode.length() == 0)) ? false : valid_value != 0);
            }
            cursor_.close();   

            widget_ = GGWidget.getInstance(context_);
            resources_ = context_.getResources();
            // The error strings are static and are set here. They must be loaded before
            // isNetworkAvailable can report a meaningful lastNetworkError.
            SERVER_IS_NOT_REACHABLE_ERROR = resources_.getString(R.string.group_status_serve_not_reachable);
            NETWORK_IS_NOT_REACHABLE_ERROR = resources_.getString(R.string.group_status_net_not_reachable);
            prefs_ = PreferenceManager.getDefaultSharedPreferences(context_);
            editor_ = prefs_.edit();
            db_helper_ = new DatabaseOpenHelper(context_);

            initNotifications();            

            checkFirstSyncComplete();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * The delegate callbacks below are satisfied with no action. The version checks always return
     * false.
     */
    @Override
    public boolean isApplication21(JSONObject params) {
        return false;
    }

    @Override
    public void clearPushRequiredFlag(JSONObject params) {
        // do nothing
    }

    @Override
    public void applyLoadStoreProperties(JSONObject params) {
        // do nothing
    }

    @Override
    public void sendDownloadStoresRequest(JSONObject params) {
        // do nothing
    }

    @Override
    public void setPushRequiredFlag(JSONObject params) {
        // do nothing
    }

    @Override
    public void applyLoadStoreItemProperties(JSONObject params) {
        // do nothing
    }

    @Override
    public void sendDownloadStoreItemsRequest(JSONObject params) {
        // do nothing
    }

    @Override
    public void applyLoadItemProperties(JSONObject params) {
        // do nothing
    }

    @Override
    public void updateAppVersionTo30(JSONObject params) {
        // do nothing
    } 
    
    @Override
    public void enqueueChunk(JSONObject params) {
        // do nothing
    }

    @Override
    public void writeLastSendTimestamp(JSONObject params) {
        // do nothing
    }

    @Override
    public void dismissCurrentlySentToken(JSONObject params) {
        // do nothing
    }

    @Override
    public void presentUpgradePortalBusyView(JSONObject params) {
        // do nothing
    }

	@Override
	public void applyLoadCouponSystems(JSONObject params) {
		// do nothing		
	}

	@Override
	public void applyLoadSaveCards(JSONObject params) {
		// do nothing		
	}

	@Override
	public boolean isApplication30(JSONObject params) {
		return false;
	}

	@Override
	public void sendDownloadCouponSystemsRequest(JSONObject params) {
		// do nothing
	}

	@Override
	public void sendDownloadSaveCardsRequest(JSONObject params) {
		// do nothing
	}

	@Override
	public void updateAppVersionTo31(JSONObject params) {
		// do nothing
	}
	
    @Override
    public void beginUninterruptableTask(JSONObject params) {
        // do nothing
    }
    
    @Override
    public void endUninterruptableTask(JSONObject params) {
        // do nothing
    }    
    
    @Override
    public void presentDownloadingBusyView(JSONObject params) {
        // Posted through handler_ so the dialog is updated on the handler's thread. activity_ may
        // be null when no list screen is attached.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                if (activity_ != null) {
                	activity_.getUpgradingDialog().setMessage(context_.getResources().getString(R.string.msg_downlading_database));
                }
            }
        });
    }    
    
    @Override
    public void registerPushNotifications(JSONObject params) {
        // do nothing
    }

    @Override
    public void unregisterPushNotifications(JSONObject params) {
        // do nothing
    }

    /**
     * Counts the queued sync records for a table and record name. Single quotes are doubled
     * because the name goes inside an SQL literal, so O'Brien becomes O''Brien.
     */
    private int getSyncCount(int table_id, String record_name) {
		String rec_name = null;
		int added = 0;
		if (record_name.contains("'")) {
		    rec_name = record_name.replace("'", "''");
		}
		else {
		    rec_name = record_name;
		}
		// This variant matches with LIKE, so '%' or '_' in the name act as wildcards.
		cursor_ = context_.getContentResolver().query(
	        SyncQueueItem.CONTENT_URI,
            new String[]{
            	"_id",
                "tableid",
                "recordname"
            },
            "tableid=" + table_id + " AND recordname LIKE '" + rec_name + "'",
            null, null);
	    if ((cursor_ != null) && (cursor_.getCount() > 0)) {
	        added = cursor_.getCount();
	    }
		cursor_.close();     
    	return added;
    }
    
    /**
     * Like the one above, but it also requires a matching subrecordname and compares with '='.
     */
    private int getSyncCount(int table_id, String record_name, String subrecord_name) {
		String rec_name = null;
		String rec_subname = null;
		int added = 0;
		if (record_name.contains("'")) {
		    rec_name = record_name.replace("'", "''");
		}
		else {
		    rec_name = record_name;
		}
		if (subrecord_name.contains("'")) {
		    rec_subname = subrecord_name.replace("'", "''");
		}
		else {
		    rec_subname = subrecord_name;
		}
		cursor_ = context_.getContentResolver().query(
	        SyncQueueItem.CONTENT_URI,
            new String[]{
            	"_id",
                "tableid",
                "recordname"
            },
            "tableid=" + table_id + " AND recordname='" + rec_name + "' AND subrecordname='" + rec_subname + "'",
            null, null);
	    if ((cursor_ != null) && (cursor_.getCount() > 0)) {
	        added = cursor_.getCount();
	    }
	    else {
	    	cursor_.close();
	    }
    	return added;
    }
    
    private int getSyncCount(int table_id1, int table_id2, String record_name) {
		String rec_name = null;
		int added = 0;
		if (record_name.contains("'")) {
		    rec_name = record_name.replace("'", "''");
		}
		else {
		    rec_name = record_name;
		}
		// AND binds tighter than OR, so a row matches when either table id is paired with the
		// name.
		cursor_ = context_.getContentResolver().query(
	        SyncQueueItem.CONTENT_URI,
            new String[]{
            	"_id",
                "tableid",
                "recordname"
            },
            "tableid=" + table_id1 + " AND recordname='" + rec_name + "' OR " +
            "tableid=" + table_id2 + " AND recordname='" + rec_name + "'",
            null, null);
	    if ((cursor_ != null) && (cursor_.getCount() > 0)) {
	        added = cursor_.getCount();
	    }
	    else {
	    	cursor_.close();
	    }
    	return added;
    }
    
    /**
     * Counts queue rows in either table whose record name is either of the two names.
     */
    private int getSyncCount(int table_id1, int table_id2, String shop_name, String store_name) {
		String o_name = null;
		String n_name = null;
		int added = 0;
		if (shop_name.contains("'")) {
            o_name = shop_name.replace("'", "''");
		}
		else {
            o_name = shop_name;
		}
		if (store_name.contains("'")) {
            n_name = store_name.replace("'", "''");
		}
		else {
            n_name = store_name;
		}
		cursor_ = context_.getContentResolver().query(
	        SyncQueueItem.CONTENT_URI,
            new String[]{
            	"_id",
                "tableid",
                "recordname"
            },
            "tableid=" + table_id1 + " AND recordname IN ('" + o_name + "','" + n_name + "') OR " +
            "tableid=" + table_id2 + " AND recordname IN ('" + o_name + "','" + n_name + "')",
            null, null);
	    if ((cursor_ != null) && (cursor_.getCount() > 0)) {
	        added = cursor_.getCount();
	    }
	    else {
	    	cursor_.close();
	    }
    	return added;    	
    }
    
    /**
     * Same as the four-argument overload, but limited to one table.
     */
    private int getSyncCount2(int table_id, String shop_name, String store_name) {
		String o_name = null;
		String n_name = null;
		int added = 0;
		if (shop_name.contains("'")) {
            o_name = shop_name.replace("'", "''");
		}
		else {
            o_name = shop_name;
		}
		if (store_name.contains("'")) {
            n_name = store_name.replace("'", "''");
		}
		else {
            n_name = store_name;
		}
		cursor_ = context_.getContentResolver().query(
	        SyncQueueItem.CONTENT_URI,
            new String[]{
            	"_id",
                "tableid",
                "recordname"
            },
            "tableid=" + table_id + " AND recordname IN ('" + o_name + "','" + n_name + "')",
            null, null);
	    if ((cursor_ != null) && (cursor_.getCount() > 0)) {
	        added = cursor_.getCount();
	    }
	    else {
	    	cursor_.close();
	    }
    	return added;    	
    }
    
    /**
     * Returns true as soon as any network reports CONNECTED. Otherwise it records the error and
     * posts status 3 to the activity. When no ConnectivityManager is available it returns false
     * without setting an error.
     */
    public boolean isNetworkAvailable() {
        boolean available = false;
        ConnectivityManager connectivity = (ConnectivityManager)context_.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = null;
        if (connectivity != null) {
        	info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return (available = true);
                    }
                }
            }
            lastNetworkError = NETWORK_IS_NOT_REACHABLE_ERROR;
	        handler_.post(new Runnable() {
	            @Override
	            public void run() {
	                if (activity_ != null) {
	                	activity_.setConnectionStatus(3);
	                }
	            }
	        });
        }
        return available;
    }
    
    public boolean isValid() {
    	return valid;
    }
    
    public void setTotalBytesToUpload(int value) {
    	totalBytesToUpload = value;
    }
    
    public void setTotalBytesToDownload(int value) {
    	totalBytesToDownload = value;
    }
    
    public void setBytesLeftToDownload(int value) {
    	bytesLeftToDownload = value;
    }
    
    public void setUploadedBytes(int value) {
    	// do nothing
    }

	/**
	 * Renumbers sequenceStatus as 0, 1, 2… in purchaseStatus order. This is done first for the
	 * list's items in every store except _id 1, then for the list items themselves. list_id_ is
	 * placed directly into the selection, so it must be a plain id.
	 */
	private void checkAndChangeSequenceStatusForCurrentList(String list_id_)
	{
		Cursor stores = context_.getContentResolver().query(Stores.CONTENT_URI,null,null,null,null);
		if(stores.moveToFirst())
		{
			do
			{
				int shop = stores.getInt(stores.getColumnIndex("_id"));
				if (shop != 1){
					   String selection = "shoppingList=" + list_id_ +
					    " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + shop + ")";
		                Cursor c = context_.getContentResolver().query(Sorting.CONTENT_URI_THREE_TABLES,
		                        GroceriesListActivity.sSortingProjectionAisle, selection, null, "SHOPPINGLISTITEM.purchaseStatus");
	
		                if (c.moveToFirst() && (c.getCount() > 0))
		                {
		                    do
		                    {
		                    	ContentValues values = new ContentValues();
		                    	values.put("sequenceStatus", c.getPosition());
		                    	int id = c.getInt(c.getColumnIndex("item"));
		                    	context_.getContentResolver().update(StoreItem.CONTENT_URI, values, "store=" + shop + " AND (item=" + id + ")", null);
		                    }
		                    while(c.moveToNext());
		                }
		                c.close();
				}
			}
			while(stores.moveToNext());
		}
		if (stores != null)
		{
			stores.close();
		}
		String selection = "shoppingList = " + list_id_;
        Cursor c = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI,
        		GroceriesListActivity.sProjection, selection, null, "purchaseStatus");
        if (c.moveToFirst() && (c.getCount() > 0))
        {
            do
            {
            	ContentValues values = new ContentValues();
            	values.put("sequenceStatus", c.getPosition());
            	int id = c.getInt(c.getColumnIndex("item"));
            	context_.getContentResolver().update(ShoppingListItems.CONTENT_URI, values,
            			"shoppingList=" + list_id_ + " AND (item = " + id + " )", null);
            }
            while(c.moveToNext());
        }
		c.close();		
	}

	private void changeSequenceStatusForAllLists()
	{
		// This flag stays raised while the renumbering runs. Because exceptions are swallowed
		// below, it is cleared again afterwards.
		GroceriesListActivity.is_checking_sequence_status_ = true;
        try
        {
    		Cursor cur = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, null, null, null, null);
    		// An empty ShoppingLists table makes getString throw, and the catch below absorbs it.
    		cur.moveToFirst();
        	do
        	{
        		String list_id = cur.getString(cur.getColumnIndex("_id"));
        		checkAndChangeSequenceStatusForCurrentList(list_id);
        	}
        	while (cur.moveToNext());
        	cur.close();
        }
        catch (Exception ex)
        {
    		
        }
		GroceriesListActivity.is_checking_sequence_status_ = false;
	}
	
     // public apis
    
    public void beginShoppingDoneInContext(String shop) {
    	String shopName = shop.equals("Unspecific store") ? "0e64149c-e58a-11de-8d04-001f5bb9f294" : shop;
        try {
            addRecordForTable(99,
            	2, "begin",
                null, 0, "store", JSONFragment(shopName));
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public void endShoppingDoneInContext() {
        try {
            addRecordForTable(99,
            	2, "end",
                null, 0, null, null);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * This is a plain flag, not a counter. A nested endBatchUpdate clears it for the outer batch
     * too.
     */
    public void beginBatchUpdate() {
    	inBatchUpdate = true;
    }
    
    public void endBatchUpdate() {
    	inBatchUpdate = false;
    }
    
    /**
     * commit writes the preference synchronously, so the reset is stored before this method
     * returns.
     */
    public void resetFirstSyncFlag() {
        SharedPreferences prefs = context_.getSharedPreferences("SyncState", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("first_sync", 0);
        prefsEditor.commit();
    }
    
    public ShoppingListsActivity getActivityInstance() {
    	return activity_;
    }
    
    public void didRemoveShopListWithName(String list_name) {
        try {
        	addRecordForTable(4, 3,
        	    list_name, null, 0, null, null);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Queues one category record for every item in the given store category. selectionArgs must
     * hold the category at index 0 and the store id at index 1. A null array does nothing.
     */
    public void didChangedAisleSequence(ContentValues values, String [] selectionArgs) throws Exception {
		Log.e("didChangedAisleSequence", "changing aisle sequence");
        if (selectionArgs == null) {
        	return;
        }
    	String shopcatcv = selectionArgs[0];
    	String storeidcv = selectionArgs[1];
    	long item_id;
    	String shopcatqv;
    	// The escaped copy is used only inside the SQL selection. The unescaped category goes into
    	// the payload.
    	if (shopcatcv.contains("'")) {
    		shopcatqv = shopcatcv.replace("'", "''");
    	}
    	else {
    		shopcatqv = shopcatcv;
    	}
    	// values must contain "sequence", because unboxing a missing value throws. The position is
    	// sent one higher, so 0 becomes 1.
    	long shopseqcv = values.getAsLong("sequence") + 1;
    	String store_name = null;
    	Cursor cursor2 = context_.getContentResolver().query(Stores.CONTENT_URI,
    		new String[]{"_id", "name"}, "_id=" + storeidcv, null, null);
		if ((cursor2 != null) && (cursor2.getCount() > 0)) {
			cursor2.moveToFirst();
			store_name = cursor2.getString(cursor2.getColumnIndex("name"));
			cursor2.close();
		}
    	cursor2 = context_.getContentResolver().query(StoreItem.CONTENT_URI,
        	new String[]{"_id", "item"},
    		"store=" + storeidcv + " AND " +
            "category='" + shopcatqv + "'",
    		null, null);
    	if ((cursor2 != null) && (cursor2.getCount() > 0)) {
    		cursor2.moveToFirst();
    		do {
		 		Log.e("didChangedAisleSequence", "add new record for queue to sync");
    			item_id = cursor2.getLong(cursor2.getColumnIndex("item"));
    			Cursor cursor3 = context_.getContentResolver().query(Products.CONTENT_URI,
    				new String[]{"_id", "name"}, "_id=" + item_id, null, null);
    			cursor3.moveToFirst();
    			String item_name = cursor3.getString(cursor3.getColumnIndex("name"));
	    		addRecordForTable(9, 2,
	    			store_name, item_name, 1,
	    		    "category", JSONFragment(String.valueOf(shopseqcv) + "~:|:-" + shopcatcv));
	    		cursor3.close();
        	} while (cursor2.moveToNext());
        	cursor2.close();
    	}
	}
}
