package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.mail.MailSender;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GroceriesListActivity extends BaseActivity implements
			 AdapterView.OnItemClickListener,
			 AdapterView.OnItemLongClickListener,
             ContextMenuDialog.OnItemClickListener,
             AbsListView.OnScrollListener
{
	//logging
	private static final String CLASSNAME = "GroceriesListActivity";
	
	// intent request codes
	private final static int REQUEST_PRODUCTS_LIST = 0x0100;
	private final static int REQUEST_PRODUCT_EDIT = 0x0101;
	private final static int REQUEST_BARCODE = 0x0102;
	private final static int REQUEST_CREATE_NEW_PRODUCT = 0x0103;
	
	//layout controls
    private LinearLayout button_bar_;
    private LinearLayout group_panel_;
    private static TextView title_list_name;
    private static TextView title_store_name;
    private TextView title_store_head;
	private static Drawable drb_shop_arrow_;
    private TextView summary_in_list_;
    private TextView summary_in_cart_;
    private TextView summary_title_cart_;
	private static Button btn_shop_mode_;
    private Button btn_prepare_mode_;
    private ImageButton btn_barcode;
	
	private static ListView list_;
	private static ListView list_add_;
	private static ImageView flyingCell;
    public static final String[] sProjection = new String[] {
			"_id",
			"item",
			"memo",
			"purchaseStatus",
			"quantity",
			"shoppingList",
            "sequence",
            "sequenceStatus" };
	
	private static final String[] sSortingProjection = { "(PRODUCTS.name)",
		"(PRODUCTS.category)",
		"(SHOPPINGLISTITEM._id)",
		"(SHOPPINGLISTITEM.item)",
		"(SHOPPINGLISTITEM.memo)",
		"(SHOPPINGLISTITEM.purchaseStatus)",
		"(SHOPPINGLISTITEM.quantity)",
		"(SHOPPINGLISTITEM.shoppingList)",
		"(SHOPPINGLISTITEM.sequence)",
		"(SHOPPINGLISTITEM.sequenceStatus)"};
	
	/**
	 * Aliases Cat and _idStore give the STOREITEM columns names that differ from PRODUCTS.category
	 * and SHOPPINGLISTITEM._id in the result cursor.
	 */
	public static final String[] sSortingProjectionAisle = { "(PRODUCTS.name)",
			 									 "(PRODUCTS.category)",
			 									 "(STOREITEM.category) AS Cat",
			 									 "(SHOPPINGLISTITEM._id)",
			 									 "(SHOPPINGLISTITEM.item)",
			 									 "(SHOPPINGLISTITEM.memo)",
			 									 "(SHOPPINGLISTITEM.purchaseStatus)",
			 									 "(SHOPPINGLISTITEM.quantity)",
			 									 "(SHOPPINGLISTITEM.shoppingList)",
			 									 "(SHOPPINGLISTITEM.sequence)",
			 									 "(STOREITEM.sequenceStatus)",
			 									 "(STOREITEM.store)",
			 									 "(STOREITEM._id) AS _idStore" };
	
    private static final int INVALID_ITEM_POSITION = -1;
    
	private static final int ABC_SORTING_TOKEN = 55;
    private static final int CATEGORIES_SORTING_TOKEN = 56;
    private static final int PREFFERED_SORTING_TOKEN = 57;
	private static final int STATUS_SORTING_TOKEN = 58;

    private static final int UPDATE_DB_AFTER_QUANTITY_CHANGING_DELAY = 500;
    
    private static SectionIndexer indexer_;
    
    private static final int MODE_PREPARE = 1;
    private static final int MODE_SHOP = 2;

    // menu contant IDs
    private static final int SORT_SHOP_PRODUCT_ACTION = 100;
    private static final int DELETE_PRODUCT_ACTION = 2;
    private static final int SHOPPING_DONE_ACTION = 10;
    private static final int SORT_MODE_ABC = 1;
    private static final int SORT_MODE_CATEGORIES = 2;
    private static final int SORT_MODE_PREFERRED = 3;
	private static final int SORT_MODE_STATUS = 4;
	private static final int REMOVE_ALL_SELECTED_ITEMS_ACTION = 12;
	private static final int REMOVE_ALL_ITEMS_ACTION = 14;
	private static final int ZERO_ALL_ITEMS_ACTION = 13;
	private static final int CLEAR_ALL_CHECKBOXES_ACTION = 11;

	public static final int UNSPESIFIC_STORE_ID = 1;
	
    private static final int DLG_UPGRADE_TO_FULL_INFO = 11;

    // handler message codes
    private static final int MSG_DELETE_ITEM = 513;
    public static final int MSG_UPDATE_AFTER_SYNC = 514;
    public static final int MSG_SET_SUMMARY = 515;
    public static final int MSG_COMPOSE_EMAIL = 516;
    public static final int MSG_UPDATE_SEQUENCES = 517;
	private static final int MSG_SAVE_MOMENT = 518;

    public static Handler msg_handler_;
    
	//intent extras
	public static final String EXTRA_ID = ".ListId";

	//dialog box IDs
	private static final int DLG_ITEMOPERATIONS = 1;
	private static final int DLG_DELETE_ITEM = 2;
	private static final int DLG_SHOPSLIST = 3;
	private static final int DLG_EDIT_BY_ITEM_STATUS_SHOP = 4;
	private static final int DLG_EDIT_BY_ITEM_STATUS_PREPARE = 5;
	private static final int DLG_DELETE_ITEMS_STATUS_WARNING_SHOP = 6;
	private static final int DLG_DELETE_ITEMS_STATUS_WARNING_PREPARE = 7;
	private static final int DLG_WAIT = 8;
	private static final int DLG_USE_MULTISCAN = 9;
	private static final int DLG_MOTO_USERS_WARNING = 10;
	

	private static Object[][] queueCheckItem= new Object [12][];
	
	// Animate images
	static GroceriesAdapter.OnCheckBoxClickListner.AnimateThread at;
	private static int currentCheckItem = 0;
	private static int countCheckItem = -1;
	private static int offset = 0;
	private static int countBind = 0;
	
	private static boolean isBlock = false;
	private static boolean isPause = false;
	private static boolean isClear = false;
	private static boolean isNotChange = false;

	private static int firstPos = -1;
	private static int lastPos = -1;
	private static int curPos = -1;

	private static ArrayList<Integer[]> arrList;
	
	//map for save status 
	private static HashMap<Integer, Integer> saveStatus = new HashMap<Integer, Integer>(); 

	private static boolean visible_images_;
    private static double tax1_percent_;
    private static double tax2_percent_;
    
    private static String[] _categories_;
    private static int[] _positions_;
    private ArrayList<String> categories_;
    private ArrayList<Integer> positions_;
    
    // save and restore shopping mode and id
    private static int current_mode_ = -1;
    /**
     * The mode in use starts out as status sorting. Shop and prepare modes each keep their own
     * last choice: status for shop, alphabetical for prepare.
     */
    private static int sort_mode_ = SORT_MODE_STATUS;
    private static int sort_mode_shop_ = SORT_MODE_STATUS;
    private static int sort_mode_prepare_ = SORT_MODE_ABC;
    private static int choosed_item_position_ = INVALID_ITEM_POSITION;
    private static long choosed_item_id_ = -1;
    private static Integer SORT_SHOP_ID = 1;
    private static int uncpecific_store_id_ = 0;
    
	private static long list_id_;
	private static Context context_;
	private static Cabinet cabinet_;
	private UpdateEngine uengine_;
	
	private static boolean is_waiting_for_update_ = false;
	public static boolean is_checking_sequence_status_ = false;

    private Cursor groceries_cursor_ = null;
    private QueryHandler async_query_handler_;
    private ListAdapter groceries_adapter_;
    private LayoutInflater inflater_;

    public AlertDialog edit_quantity_dialog_;
    private AlertDialog edit_item_status_dialog_prepare;
    private AlertDialog edit_item_status_dialog_shop;
    private AlertDialog context_menu_;
    private ContextMenuDialog list_shop_dialog_;
    private ArrayList<Integer> checked_store_;

    // internal vars
    private boolean use_multiscan_;
    private boolean use_zxing_;
    private boolean is_updating_quantity_ = false;
    private boolean is_changing_items_order_ = false;
    private Uri uri_new_product_ = Uri.EMPTY;
    private String shoppinglist_id_ = "";
    private boolean is_context_dialog_visible_ = false;

    // barcose recognition related
    private static final String ZXING_PACKAGE = "com.google.zxing.client.android";
	
    // these variables are used to pass id's to edit
    // dialog after update product from barcode was selected by user
    private long edit_quantity_product_id_ = -1;
    private long edit_quantity_item_id_ = -1;
    private double edit_quantity_before_edition_quantity_ = -1;

    private boolean is_zxing_used_ = false;

    // flag indicates if multiscan should be started upon preferences saved or not
    public static boolean is_should_show_multiscan_dialog_ = true;

    // check box value for preferences
    public static String DONT_SHOW_PREFS = "DontShowPrefs";
    /**
     * These strings are keys inside the SharedPreferences file named by DONT_SHOW_PREFS.
     */
    private static String DONT_SHOW_BARCODE_MSG = "DontShowBarcodeMsg";
    private static String DONT_SHOW_START_MSG = "DontShowStartMsg";
    private boolean is_dont_show_choose_barcode_dialog_ = false;

    private static int current_shop_ = UNSPESIFIC_STORE_ID;

    private int uncheckedCounter = 0;
    private int quantityChangedCounter = 0;
    private int checkedOffItemsCounter = 0;
    
    public static boolean isAnimate = false; 

    // writes the new order of the items into the database after an item was dragged
    private TouchInterceptorPlusPinnedHeader.DropListener dropListener_ = new TouchInterceptorPlusPinnedHeader.DropListener() {
        @Override
        public void drop(int from, int to) {
            long secs = new Date().getTime();
            Cursor c = ((GroceriesAdapter) list_.getAdapter()).getCursor();
            ContentValues values = new ContentValues();
            ContentResolver resolver = getContentResolver();
            int colidx = c.getColumnIndexOrThrow("sequence");
            int idcolidx = c.getColumnIndexOrThrow("_id");
            Log.w("drop", "time passed before from - to: " + (new Date().getTime() - secs));
            String where;
            // Moving down: the dragged row takes the target row's old sequence, and each row in
            // between is written with its new position (i - 1) as its sequence. Example: from=2,
            // to=5 gives row 2 the sequence of row 5, and rows 3, 4 and 5 get 2, 3 and 4. When
            // from == to, nothing is written but the cursor is still requeried.
            if (from < to) {
                // The target's sequence must be read before any update. Until the requery below,
                // the cursor keeps showing the pre-drop values, so every read in this method sees
                // the old order.
                c.moveToPosition(to);
                long toidx = c.getLong(colidx);
                c.moveToPosition(from);
                values.put("sequence", toidx);
                where = "_id=" + c.getString(idcolidx);
                resolver.update(ShoppingListItems.CONTENT_URI, values, where, null);
                for (int i = from + 1; i <= to; i++) {
                    c.moveToPosition(i);
                    values.put("sequence", i - 1);
                    where = "_id=" + c.getString(idcolidx);
                    resolver.update(ShoppingListItems.CONTENT_URI, values, where, null);
                }
            } else if (from > to) {
                c.moveToPosition(to);
                long toidx = c.getLong(colidx);
                c.moveToPosition(from);
                values.put("sequence", toidx);
                where = "_id=" + c.getString(idcolidx);
                resolver.update(ShoppingListItems.CONTENT_URI, values, where, null);
                for (int i = from - 1; i >= to; i--) {
                    c.moveToPosition(i);
                    values.put("sequence", i + 1);
                    where = "_id=" + c.getString(idcolidx);
                    resolver.update(ShoppingListItems.CONTENT_URI, values, where, null);
                }
            }
            Log.w("drop", "time passed before requery: " + (new Date().getTime() - secs));
            c.requery();
            // The flag is true only while notifyDataSetChanged runs, so code reached from that
            // call can tell a reorder apart from other data changes.
            GroceriesListActivity.this.is_changing_items_order_ = true;
            GroceriesListActivity.this.notifyDataSetChanged();
            GroceriesListActivity.this.is_changing_items_order_ = false;
            Log.w("drop", "time passed after notify: " + (new Date().getTime() - secs));
        }
    };

    private Runnable set_summary_task_ = new Runnable() {
        @Override
        public void run() {
            setSummary();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	GroceryGadgetLog.Log("GroceriesListActivity onCreate()  Start");
    	
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.screen_groceries);

    	// get engines
    	cabinet_ =  Cabinet.getInstance();
		uengine_ = UpdateEngine.getInstance();

		prepareViews();

		// current_mode_ is static, so it survives recreating the activity. Shop mode is only the
		// default the first time this runs in the process.
		if (current_mode_ == -1)
			current_mode_ = MODE_SHOP;

		// list to show
		Intent intent = getIntent();
		// The list id must arrive as an extra. The -1 default marks it as absent, and onCreate
		// refuses to continue without it.
		list_id_ = intent.getLongExtra("com.soldevel.android.grocerygadget.ListId", -1);

		if (-1 == list_id_) {
			throw new IllegalArgumentException("Shopping list not defined");
		}

		// A tax preference that is not a number makes parseDouble throw here, which aborts
		// onCreate.
		tax1_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax1",this));
		tax2_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax2",this));
        use_zxing_ = Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_use_zxing_barcode_scanner",this));
		// Every creation starts on the unspecific store. Only a saved store id above 1 replaces
		// it; getInt returns 0 when the key is absent, and 1 is the unspecific store itself.
		SORT_SHOP_ID=UNSPESIFIC_STORE_ID;

        if (savedInstanceState != null) {
            int store_id = savedInstanceState.getInt("store_id");
			if (store_id > 1)
				SORT_SHOP_ID=store_id;
        }

		// The handler is a public static field, so other classes post to it. Each onCreate
		// replaces it, and messages then reach the newest instance.
		msg_handler_ = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what) {
                    case MSG_DELETE_ITEM:
                        choosed_item_position_ = msg.arg1;
                        choosed_item_id_ = list_.getItemIdAtPosition(choosed_item_position_);
                        showDialog(DLG_DELETE_ITEM);
                        break;
                    case MSG_UPDATE_AFTER_SYNC:
                        updateAfterSync();
                        break;
                    case MSG_SET_SUMMARY:
                        setSummary();
                        break;
                    case MSG_COMPOSE_EMAIL:
                        // The message can come in after the activity's views are gone, so it is
                        // dropped when there is no context or list.
                        if (context_ == null || list_ == null) break;
                        MailSender.SendShoppinListItems(context_,
                                ((GroceriesAdapter) list_.getAdapter()).getCursor(),
                                current_mode_ == MODE_PREPARE ? UNSPESIFIC_STORE_ID : current_shop_);
                        break;
                    case MSG_UPDATE_SEQUENCES:
                        Log.v("MSG_UPDATE_SEQUENCES", "msg.arg1 " + msg.arg1 + " msg.arg2 " + msg.arg2);
                        // The sequence update works on the adapter's cursor, which may already be
                        // closed, stale or replaced when the message is handled. These failures
                        // are logged and the message is dropped.
                        try {
                            updateSequences(msg.arg1, msg.arg2);
                        } catch (java.lang.NullPointerException e) {
                            e.printStackTrace();
                        } catch (java.lang.IllegalStateException e) {
                            e.printStackTrace();
                        } catch (StaleDataException e){
                        	e.printStackTrace();
                        }
                        break;

					case MSG_SAVE_MOMENT:
						if(GroceryGadgetApplication.VERSION==0) {
							// arg1 == 1 carries the boolean flag, and obj is turned into the
							// string to save.
							saveMoment(msg.obj.toString(), (msg.arg1 == 1 ? true : false));
							Log.e(getLocalClassName(), "Saving moment");
						}
						break;

					// A layout resource id doubles as a message code here. The Intent in obj is
					// handled exactly like a successful barcode scan result.
					case R.id.return_scan_result:
						Intent r_intent = (Intent) msg.obj;
						onActivityResult(REQUEST_BARCODE, RESULT_OK, r_intent);
						break;
                    default:
                        break;
                }
            }
        };

        async_query_handler_ = new QueryHandler(this);
        visible_images_ = Boolean.valueOf(GroceryGadgetPreference.getPreferenceByName("preference_show_images",this));
        // This is a single-section indexer starting at position 0, used until the real categories
        // are known.
        indexer_ = new MasterSectionIndexer(new String[] { "" }, new int[] { 0 });

        list_ = (ListView) findViewById(android.R.id.list);
        list_.setOnItemClickListener(this);
        list_.setOnItemLongClickListener(this);
        list_.setOnScrollListener(this);
        // Returns 0 when no store is named exactly "unspecific".
        uncpecific_store_id_ = getUncpecificStoreID();

        setTitle();
        setEnabledShopButton();
        


        context_=this;
        list_add_ = list_;
        flyingCell=(ImageView) findViewById(R.id.img_flying_cell);
		 categories_=new ArrayList<String>(); 
		 positions_=new ArrayList<Integer>(); 

    	inflater_ = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	// groceries_cursor_ is still null here, so the list starts out empty until a cursor is
    	// supplied.
    	groceries_adapter_ = new GroceriesAdapter(this, groceries_cursor_);
 		list_.setAdapter(groceries_adapter_);

         // The upgrade notice is shown only when VERSION is 0 and the user has not set the
         // don't-show option in the DONT_SHOW_PREFS file.
         if (GroceryGadgetApplication.VERSION == 0) {
             SharedPreferences prefs = getSharedPreferences(DONT_SHOW_PREFS, MODE_PRIVATE);
             boolean dont_show = prefs.getBoolean(DONT_SHOW_START_MSG, false);

             if (!dont_show) {
                 showDialog(DLG_UPGRADE_TO_FULL_INFO);
             }
         }
        
    } //onCreate()
    
    
    
    public static long getListId() {
		return list_id_;
	}
    
    /**
     * The store name must match "unspecific" exactly, case included. The first match wins, and 0
     * is returned if none is found.
     */
    private int getUncpecificStoreID(){
		int id_unspec_store = 0;
    	Cursor cursor = getContentResolver().query(Stores.CONTENT_URI, null, null, null, null);
		cursor.moveToFirst();
		// The count check keeps the do-while from reading an empty cursor, where moveToFirst
		// leaves no current row.
		if(cursor.getCount()>0){
	    	do {
	    		if(cursor.getString(cursor.getColumnIndex("name")).compareTo("unspecific")==0){
	    			id_unspec_store=cursor.getInt(cursor.getColumnIndex("_id"));
	    			break;
	    		}
			}while(cursor.moveToNext());
		}

    	cursor.close();
    	return id_unspec_store;
	}
    /**
     * In prepare mode this always gives the unspecific store, whatever store is selected for
     * shopping.
     */
    static int getCurrentStore() {
    	return current_mode_ == MODE_SHOP ? SORT_SHOP_ID : UNSPESIFIC_STORE_ID;
    }
    
    /**
     * The shopping list row for list_id_ must exist; reading the name from an empty cursor throws.
     */
    private void setTitle() {
        Cursor cursor = getContentResolver().query(ShoppingLists.CONTENT_URI,
                null,
                "_id = " + list_id_,
                null,
                null);
        cursor.moveToFirst();
        title_list_name.setText(cursor.getString(cursor.getColumnIndex("name")));
    	// Stores are compared by id only, so the unspecific store's title comes from a string
    	// resource and not from the database.
    	if(SORT_SHOP_ID==UNSPESIFIC_STORE_ID){
    		title_store_name.setText(R.string.unspecific_store);
        	cursor.close();
    	}else{
    		cursor.close();
    		cursor = getContentResolver().query(Stores.CONTENT_URI, 
    				null,  "_id="+SORT_SHOP_ID,
    				null, null);
    		cursor.moveToFirst();
    		title_store_name.setText(cursor.getString(cursor.getColumnIndex("name")));
        	cursor.close();
    	}
    }
    
	/**
	 * Prepare mode, and the unspecific store, take the price from the row's own "price" column.
	 * Otherwise the price comes from the StoreItem row for this item and SORT_SHOP_ID, and it is 0
	 * when no such row exists.
	 */
	private double getProductPriceFromStore(int position, Cursor current_cursor) {
		int id_product;
		Cursor cursor;
		double price=0;
		if (SORT_SHOP_ID == UNSPESIFIC_STORE_ID || current_mode_ == MODE_PREPARE) {
			price = current_cursor.getDouble(current_cursor.getColumnIndex("price"));
		}else{ //find price in store_price_table
			// The current row's "_id" is used as the product id in the StoreItem lookup.
			id_product = current_cursor.getInt(current_cursor.getColumnIndex("_id"));
			cursor = getContentResolver().query(StoreItem.CONTENT_URI, 
							null, 
							"item="+id_product+" AND(store="+SORT_SHOP_ID+")", 
							null,
							null);
			if(cursor!=null){
				cursor.moveToFirst();
				if(cursor.getCount()==0){
					cursor.close();
				}else{
	    			price=cursor.getDouble(cursor.getColumnIndex("price"));
	    			cursor.close();
				}
			}
		}
		return price;
	}
	
   
}
