package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.barcode.CaptureActivity;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.Sorting;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.mail.MailSender;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The activity is its own listener for row clicks, row long clicks, list scrolling and the
 * ContextMenuDialog menus built below, so every menu choice, from the store chooser to the bulk
 * status actions, arrives in onItemClick(ContextMenuAdapter.MenuItem).
 */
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
	/**
	 * These request codes equal 256 to 259, but onActivityResult and the startActivityForResult
	 * calls use those literal numbers. Changing a value here therefore has no effect unless the
	 * literals change with it.
	 */
	private final static int REQUEST_PRODUCT_EDIT = 0x0101;
	private final static int REQUEST_BARCODE = 0x0102;
	private final static int REQUEST_CREATE_NEW_PRODUCT = 0x0103;
	
	//layout controls
    private LinearLayout button_bar_;
    private LinearLayout group_panel_;
    /**
     * The title and summary views are static, so static helpers and the inner classes can reach
     * them without an activity reference; prepareViews rebinds them on every onCreate.
     */
    private static TextView title_list_name;
    private static TextView title_store_name;
    private TextView title_store_head;
	/**
	 * This arrow is drawn on the shop button when the list spans more than one store. prepareViews
	 * sets its bounds because setCompoundDrawables only draws within bounds that are already set.
	 */
	private static Drawable drb_shop_arrow_;
    private TextView summary_in_list_;
    private TextView summary_in_cart_;
    private TextView summary_title_cart_;
	private static Button btn_shop_mode_;
    private Button btn_prepare_mode_;
    private ImageButton btn_barcode;
	
	private static ListView list_;
	/**
	 * onCreate assigns this the same ListView as list_; the animation code reads visible child
	 * rows and their tops from it by child index.
	 */
	private static ListView list_add_;
	/**
	 * Overlay image that shows a bitmap copy of the clicked row while that copy is translated to
	 * the row's new place in status order.
	 */
	private static ImageView flyingCell;
    /**
     * Columns of plain SHOPPINGLISTITEM queries. They are used for preferred and status order when
     * no specific store is active, by insertSequenceStatus, and by the duplicate checks.
     */
    public static final String[] sProjection = new String[] {
			"_id",
			"item",
			"memo",
			"purchaseStatus",
			"quantity",
			"shoppingList",
            "sequence",
            "sequenceStatus" };
	
	/**
	 * Columns of the PRODUCTS and SHOPPINGLISTITEM join (Sorting.CONTENT_URI_TWO_TABLES); the
	 * product's category column feeds prepareSeparators in category order.
	 */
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
	 * Columns of the three-table join used while a specific store is active. The store's own
	 * category comes back as Cat, and the STOREITEM row id as _idStore so that row can be updated
	 * by id. sequenceStatus is taken from STOREITEM, so reading sequenceStatus from such a cursor
	 * yields the store's value, not the list item's.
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
	
    /**
     * This is the value of choosed_item_position_ when no row is picked.
     * GroceriesAdapter.getCursor still moves the cursor to it, which leaves the cursor before the
     * first row.
     */
    private static final int INVALID_ITEM_POSITION = -1;
    
	/**
	 * Query tokens. The sort methods pass them to startQuery as the literals 55 to 58, and
	 * QueryHandler.onQueryComplete switches on them to decide how the result becomes arrList,
	 * section data and the pinned header.
	 */
	private static final int ABC_SORTING_TOKEN = 55;
    private static final int CATEGORIES_SORTING_TOKEN = 56;
    private static final int PREFFERED_SORTING_TOKEN = 57;
	private static final int STATUS_SORTING_TOKEN = 58;

    private static final int UPDATE_DB_AFTER_QUANTITY_CHANGING_DELAY = 500;
    
    /**
     * onCreate creates the indexer with a single empty section at position 0, and setIndexer
     * refills it after every category query. The adapter forwards every SectionIndexer and
     * pinned-header lookup to it.
     */
    private static SectionIndexer indexer_;
    
    /**
     * Mode values. Most of the code compares current_mode_ with the literals 1 and 2 rather than
     * with these names.
     */
    private static final int MODE_PREPARE = 1;
    private static final int MODE_SHOP = 2;

    // menu contant IDs
    private static final int SORT_SHOP_PRODUCT_ACTION = 100;
    /**
     * Menu item ids delivered to onItemClick(ContextMenuAdapter.MenuItem). Id 2 asks to delete the
     * long-clicked row, 10 to 14 go to handleByStatusListEdition, and ids of 100 or more encode a
     * store as its id plus 100.
     */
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

	/**
	 * Store id 1 is the default store. getCurrentStore returns it outside shop mode, and a product
	 * added for any other store also gets a STOREITEM row for store 1 in
	 * saveStoreItemforNewProduct.
	 */
	public static final int UNSPESIFIC_STORE_ID = 1;
	
    private static final int DLG_UPGRADE_TO_FULL_INFO = 11;

    // handler message codes
    private static final int MSG_DELETE_ITEM = 513;
    /**
     * The public codes can be posted from other classes through the static msg_handler_; the
     * Handler built in onCreate handles each of them.
     */
    public static final int MSG_UPDATE_AFTER_SYNC = 514;
    public static final int MSG_SET_SUMMARY = 515;
    public static final int MSG_COMPOSE_EMAIL = 516;
    public static final int MSG_UPDATE_SEQUENCES = 517;
	private static final int MSG_SAVE_MOMENT = 518;

    /**
     * Created in onCreate, so it is null until the first instance exists; being static, each new
     * instance replaces it.
     */
    public static Handler msg_handler_;
    
	//intent extras
	public static final String EXTRA_ID = ".ListId";

	//dialog box IDs
	private static final int DLG_ITEMOPERATIONS = 1;
	/**
	 * Dialog ids. showDialog and onCreateDialog use the literal values 1 to 11, so these names and
	 * those numbers must stay equal.
	 */
	private static final int DLG_DELETE_ITEM = 2;
	private static final int DLG_SHOPSLIST = 3;
	private static final int DLG_EDIT_BY_ITEM_STATUS_SHOP = 4;
	private static final int DLG_EDIT_BY_ITEM_STATUS_PREPARE = 5;
	private static final int DLG_DELETE_ITEMS_STATUS_WARNING_SHOP = 6;
	private static final int DLG_DELETE_ITEMS_STATUS_WARNING_PREPARE = 7;
	private static final int DLG_WAIT = 8;
	private static final int DLG_USE_MULTISCAN = 9;
	private static final int DLG_MOTO_USERS_WARNING = 10;
	

	/**
	 * Queue of status-order clicks waiting to be animated and written. Each non-null slot holds
	 * [0] the cursor position, [1] a bitmap of the row, [2] the list item Uri, [3] ContentValues
	 * with the new purchaseStatus, [4] the row's top in pixels, [5] the product id string and [6]
	 * the arrList snapshot from getValues. Finished slots are set to null, and getNextCheckItem
	 * picks the lowest non-null one.
	 */
	private static Object[][] queueCheckItem= new Object [12][];
	
	// Animate images
	static GroceriesAdapter.OnCheckBoxClickListner.AnimateThread at;
	/**
	 * currentCheckItem is the queueCheckItem slot being animated. countCheckItem is the highest
	 * slot filled so far, -1 when the queue is empty. offset is the first visible list position
	 * from onScroll, and countBind is the last position bound by getView.
	 */
	private static int currentCheckItem = 0;
	private static int countCheckItem = -1;
	private static int offset = 0;
	private static int countBind = 0;
	
	/**
	 * isBlock disables the checkboxes in status order while queued rows animate. isPause, set by
	 * breakSortStatusOrder, makes animateFlyingCell and onAnimationEnd stop. isClear, set by the
	 * clear-all action, keeps checkboxes enabled and ends the chain after the running flight.
	 * isNotChange marks a row that already sits at its target, which gives a zero-length
	 * animation.
	 */
	private static boolean isBlock = false;
	private static boolean isPause = false;
	private static boolean isClear = false;
	private static boolean isNotChange = false;

	/**
	 * lastPos and curPos bound the run of in-place rows: animateFlyingCellNotChange stops when
	 * curPos equals lastPos + 1, and onAnimationEnd clears isNotChange at that point.
	 */
	private static int firstPos = -1;
	private static int lastPos = -1;
	private static int curPos = -1;

	/**
	 * Model of the visible rows in display order; each entry is {cursor position, purchase status,
	 * sequenceStatus}. The adapter's row count is its size, and getView maps a list position to a
	 * cursor row through entry [0], so rows can be moved or restyled without touching the cursor.
	 * It is rebuilt from the cursor after each query result, and null means no rows.
	 */
	private static ArrayList<Integer[]> arrList;
	
	//map for save status 
	private static HashMap<Integer, Integer> saveStatus = new HashMap<Integer, Integer>(); 

	/**
	 * Whether shop-mode rows show product images, taken from the preference_show_images
	 * preference.
	 */
	private static boolean visible_images_;
    /**
     * Tax percentages from preferences; setTaxes re-reads them after a sync. A product adds each
     * tax only when its useTax1 or useTax2 column is 1.
     */
    private static double tax1_percent_;
    private static double tax2_percent_;
    
    /**
     * Parallel arrays built by prepareSeparators: _positions_[i] is the cursor row where section
     * _categories_[i] begins. setIndexer hands them to the indexer.
     */
    private static String[] _categories_;
    private static int[] _positions_;
    /**
     * Working lists from which prepareSeparators builds the arrays above; both are cleared at the
     * start of every pass.
     */
    private ArrayList<String> categories_;
    private ArrayList<Integer> positions_;
    
    // save and restore shopping mode and id
    private static int current_mode_ = -1;
    /**
     * Active sort: 1 alphabetical, 2 categories or aisles, 3 preferred, 4 status. runSorting
     * copies it from sort_mode_shop_ or sort_mode_prepare_, so each mode keeps its own choice;
     * being static, it outlives the activity instance.
     */
    private static int sort_mode_ = SORT_MODE_STATUS;
    private static int sort_mode_shop_ = SORT_MODE_STATUS;
    private static int sort_mode_prepare_ = SORT_MODE_ABC;
    /**
     * Row picked by a long click or by a delete request. GroceriesAdapter.getCursor moves the
     * shared cursor to this position on every call.
     */
    private static int choosed_item_position_ = INVALID_ITEM_POSITION;
    private static long choosed_item_id_ = -1;
    /**
     * Store whose prices, categories and order are shown in shop mode; 1 is the default store.
     * Many checks compare it with the literal 1 through unboxing.
     */
    private static Integer SORT_SHOP_ID = 1;
    /**
     * Id of the store named "unspecific", or 0 when no store has that name.
     */
    private static int uncpecific_store_id_ = 0;
    
	/**
	 * Shopping list shown, taken from the ListId extra. It is static so getListId can return it to
	 * other classes.
	 */
	private static long list_id_;
	private static Context context_;
	/**
	 * Shared Cabinet instance. When it is valid, the shopping-done action brackets its resets with
	 * beginShoppingDoneInContext and endShoppingDoneInContext.
	 */
	private static Cabinet cabinet_;
	private UpdateEngine uengine_;
	
	/**
	 * Set when a sync arrives while a status-order queue is pending. resetQueue and
	 * breakSortStatusOrder then post MSG_UPDATE_AFTER_SYNC, so the sync is handled once the queue
	 * is empty.
	 */
	private static boolean is_waiting_for_update_ = false;
	/**
	 * True only while checkAndChangeSeqStatus renumbers the items; it is public so other classes
	 * can read it.
	 */
	public static boolean is_checking_sequence_status_ = false;

    /**
     * Latest result cursor. QueryHandler sets it and checkAndChangeSeqStatus may replace it; the
     * adapter is handed the same cursor, so requeries on this field refresh what the adapter
     * shows.
     */
    private Cursor groceries_cursor_ = null;
    private QueryHandler async_query_handler_;
    private ListAdapter groceries_adapter_;
    private LayoutInflater inflater_;

    /**
     * Quantity dialog of the row being edited, or null when there is none. updateAfterSync closes
     * it when the product or list item disappears or the quantity changed elsewhere.
     */
    public AlertDialog edit_quantity_dialog_;
    private AlertDialog edit_item_status_dialog_prepare;
    private AlertDialog edit_item_status_dialog_shop;
    private AlertDialog context_menu_;
    private ContextMenuDialog list_shop_dialog_;
    /**
     * Filled with one zero per product after a barcode creates a new product, or after that
     * creation is cancelled.
     */
    private ArrayList<Integer> checked_store_;

    // internal vars
    private boolean use_multiscan_;
    /**
     * True to scan with the external ZXing app through IntentIntegrator, false to use the built-in
     * CaptureActivity.
     */
    private boolean use_zxing_;
    /**
     * Set while updateDbQuantity runs; onPrepareOptionsMenu disables the edit menu item meanwhile.
     */
    private boolean is_updating_quantity_ = false;
    /**
     * The drop listener sets this around its notifyDataSetChanged, so the data set observer does
     * not post a totals refresh for a pure reorder.
     */
    private boolean is_changing_items_order_ = false;
    /**
     * Product and list item created for an unknown barcode. If the details screen is cancelled
     * (request 259), both are deleted; Uri.EMPTY and an empty string mean nothing is pending.
     */
    private Uri uri_new_product_ = Uri.EMPTY;
    private String shoppinglist_id_ = "";
    /**
     * True while the store chooser (dialog 3) has been built and not yet answered.
     * setContextShopListDialog builds a new one only while this is false.
     */
    private boolean is_context_dialog_visible_ = false;

    // barcose recognition related
    private static final String ZXING_PACKAGE = "com.google.zxing.client.android";
	
    // these variables are used to pass id's to edit
    // dialog after update product from barcode was selected by user
    private long edit_quantity_product_id_ = -1;
    /**
     * createEditQuantityDialog records these ids and the starting quantity; updateAfterSync
     * compares them to decide whether the open quantity dialog is outdated.
     */
    private long edit_quantity_item_id_ = -1;
    private double edit_quantity_before_edition_quantity_ = -1;

    /**
     * Set when the external scanner starts in single-scan mode. The next time the wait dialog is
     * prepared, it shows the barcode message and becomes cancellable, and the flag is cleared.
     */
    private boolean is_zxing_used_ = false;

    // flag indicates if multiscan should be started upon preferences saved or not
    public static boolean is_should_show_multiscan_dialog_ = true;

    // check box value for preferences
    public static String DONT_SHOW_PREFS = "DontShowPrefs";
    /**
     * Keys in the DONT_SHOW_PREFS preferences file: one suppresses the scanner choice dialog, the
     * other the free-version start dialog.
     */
    private static String DONT_SHOW_BARCODE_MSG = "DontShowBarcodeMsg";
    private static String DONT_SHOW_START_MSG = "DontShowStartMsg";
    /**
     * Set around the programmatic barcode button clicks made by the scanner and multiscan dialogs,
     * so those clicks skip the scanner choice dialog and start scanning.
     */
    private boolean is_dont_show_choose_barcode_dialog_ = false;

    /**
     * Store last picked in the store chooser. checkStoreExistance falls back to store 1 when it is
     * gone, and mail uses it in shop mode.
     */
    private static int current_shop_ = UNSPESIFIC_STORE_ID;

    /**
     * Counters used only in the free version (VERSION 0) to trigger saveMoment messages.
     * uncheckedCounter tracks rows still unchecked, and quantityChangedCounter counts quantity
     * saves.
     */
    private int uncheckedCounter = 0;
    private int quantityChangedCounter = 0;
    private int checkedOffItemsCounter = 0;
    
    /**
     * True while a status-order click queue is pending. It stops the data set observer from
     * refreshing totals and makes updateAfterSync defer itself.
     */
    public static boolean isAnimate = false; 

    // writes the new order of the items into the database after an item was dragged
    private TouchInterceptorPlusPinnedHeader.DropListener dropListener_ = new TouchInterceptorPlusPinnedHeader.DropListener() {
        // Rewrites the sequence column of the rows between the dragged row and its drop slot. It
        // relies on each row's sequence being equal to its cursor position, which the token 57
        // handler enforces while rows can be dragged.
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
            // Dragging down, the moved row takes the sequence of the row at to and the rows in
            // between shift up by one. Example: from 1 to 3 gives the moved row 3 and the old rows
            // 2 and 3 the values 1 and 2, so the order becomes 0, 2, 3, 1.
            if (from < to) {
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
            // The cursor is requeried in place. The flag set around notifyDataSetChanged keeps the
            // observer from posting a totals refresh for what is only a reorder.
            c.requery();
            GroceriesListActivity.this.is_changing_items_order_ = true;
            GroceriesListActivity.this.notifyDataSetChanged();
            GroceriesListActivity.this.is_changing_items_order_ = false;
            Log.w("drop", "time passed after notify: " + (new Date().getTime() - secs));
        }
    };

    /**
     * The data set observer posts this with a 500 ms delay, so totals are recomputed after the
     * list settles.
     */
    private Runnable set_summary_task_ = new Runnable() {
        @Override
        public void run() {
            setSummary();
        }
    };
    
    /**
     * Builds views and state in a fixed order. prepareViews must run before setTitle and
     * setEnabledShopButton, which write into the views it finds, and list_id_ must be read before
     * the first query. No list data is loaded here; onResume makes the first runSorting call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	GroceryGadgetLog.Log("GroceriesListActivity onCreate()  Start");
    	
        super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.screen_groceries);

    	// get engines
    	cabinet_ =  Cabinet.getInstance();
		uengine_ = UpdateEngine.getInstance();

		prepareViews();

		// current_mode_ is static, so only the first creation in the process starts in shop mode;
		// later creations keep the last mode.
		if (current_mode_ == -1)
			current_mode_ = MODE_SHOP;

		// list to show
		Intent intent = getIntent();
		list_id_ = intent.getLongExtra("com.soldevel.android.grocerygadget.ListId", -1);

		// Without a list id nothing can be shown, so creation fails at once.
		if (-1 == list_id_) {
			throw new IllegalArgumentException("Shopping list not defined");
		}

		tax1_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax1",this));
		tax2_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax2",this));
        use_zxing_ = Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_use_zxing_barcode_scanner",this));
		// Each creation starts on store 1; a store id above 1 saved by onSaveInstanceState is then
		// restored.
		SORT_SHOP_ID=UNSPESIFIC_STORE_ID;

        if (savedInstanceState != null) {
            int store_id = savedInstanceState.getInt("store_id");
			if (store_id > 1)
				SORT_SHOP_ID=store_id;
        }

		// Runs on the main thread. Its cases forward requests from the adapter listeners,
		// background work and other classes to activity methods.
		msg_handler_ = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what) {
                    case MSG_DELETE_ITEM:
                        choosed_item_position_ = msg.arg1;
                        // arg1 is taken as a list position and turned into the row id that the
                        // delete dialog reads.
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
                        // Mail needs a live context and list. In prepare mode the items are sent
                        // with store 1, in shop mode with the chosen store.
                        if (context_ == null || list_ == null) break;
                        MailSender.SendShoppinListItems(context_,
                                ((GroceriesAdapter) list_.getAdapter()).getCursor(),
                                current_mode_ == MODE_PREPARE ? UNSPESIFIC_STORE_ID : current_shop_);
                        break;
                    case MSG_UPDATE_SEQUENCES:
                        Log.v("MSG_UPDATE_SEQUENCES", "msg.arg1 " + msg.arg1 + " msg.arg2 " + msg.arg2);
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
						// Moments are saved only in the free version; an arg1 of 1 is passed on as
						// true.
						if(GroceryGadgetApplication.VERSION==0) {
							saveMoment(msg.obj.toString(), (msg.arg1 == 1 ? true : false));
							Log.e(getLocalClassName(), "Saving moment");
						}
						break;

					// A scan result delivered as a message is handled as if the built-in scanner
					// had returned RESULT_OK with that Intent, so it runs the case 258 branch of
					// onActivityResult.
					case R.id.return_scan_result:
						Intent r_intent = (Intent) msg.obj;
						onActivityResult(REQUEST_BARCODE, RESULT_OK, r_intent);
						break;
                    default:
                        break;
                }
            }
        };

        // Holds the activity weakly; its onQueryComplete handles all four sort tokens.
        async_query_handler_ = new QueryHandler(this);
        visible_images_ = Boolean.valueOf(GroceryGadgetPreference.getPreferenceByName("preference_show_images",this));
        // Placeholder with one empty section until the first category query fills it.
        indexer_ = new MasterSectionIndexer(new String[] { "" }, new int[] { 0 });

        list_ = (ListView) findViewById(android.R.id.list);
        list_.setOnItemClickListener(this);
        list_.setOnItemLongClickListener(this);
        list_.setOnScrollListener(this);
        // Looked up once per creation by scanning every store's name.
        uncpecific_store_id_ = getUncpecificStoreID();

        setTitle();
        setEnabledShopButton();
        


        context_=this;
        list_add_ = list_;
        flyingCell=(ImageView) findViewById(R.id.img_flying_cell);
		 categories_=new ArrayList<String>(); 
		 positions_=new ArrayList<Integer>(); 

    	inflater_ = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    	// The adapter starts without a cursor because setCursor ignores null; rows appear once a
    	// query result has filled arrList.
    	groceries_adapter_ = new GroceriesAdapter(this, groceries_cursor_);
 		list_.setAdapter(groceries_adapter_);

         // Free version only: the upgrade dialog (11) is shown unless its don't-show box was
         // ticked before.
         if (GroceryGadgetApplication.VERSION == 0) {
             SharedPreferences prefs = getSharedPreferences(DONT_SHOW_PREFS, MODE_PRIVATE);
             boolean dont_show = prefs.getBoolean(DONT_SHOW_START_MSG, false);

             if (!dont_show) {
                 showDialog(DLG_UPGRADE_TO_FULL_INFO);
             }
         }
        
    } //onCreate()
    
    
    
    /**
     * Static accessor for the list shown by the most recently created instance.
     */
    public static long getListId() {
		return list_id_;
	}
    
    /**
     * Returns the _id of the first store whose name is exactly "unspecific", or 0 when there is
     * none. The count check keeps the do-while from reading an empty cursor.
     */
    private int getUncpecificStoreID(){
		int id_unspec_store = 0;
    	Cursor cursor = getContentResolver().query(Stores.CONTENT_URI, null, null, null, null);
		cursor.moveToFirst();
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
     * Store used by other classes for price and order lookups: the chosen store in shop mode,
     * store 1 otherwise.
     */
    static int getCurrentStore() {
    	return current_mode_ == MODE_SHOP ? SORT_SHOP_ID : UNSPESIFIC_STORE_ID;
    }
    
    /**
     * Shows the list name and the store name. Store 1 gets the default-store string; any other
     * store's name is looked up in Stores with a second query.
     */
    private void setTitle() {
        Cursor cursor = getContentResolver().query(ShoppingLists.CONTENT_URI,
                null,
                "_id = " + list_id_,
                null,
                null);
        cursor.moveToFirst();
        title_list_name.setText(cursor.getString(cursor.getColumnIndex("name")));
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
	 * current_cursor must sit on a Products row. With store 1 or in prepare mode the product's own
	 * price is returned; otherwise the price of its STOREITEM row for the active store, or 0 when
	 * the product has no row there.
	 */
	private double getProductPriceFromStore(int position, Cursor current_cursor) {
		int id_product;
		Cursor cursor;
		double price=0;
		if (SORT_SHOP_ID == UNSPESIFIC_STORE_ID || current_mode_ == MODE_PREPARE) {
			price = current_cursor.getDouble(current_cursor.getColumnIndex("price"));
		}else{ //find price in store_price_table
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
	
	
	// Summary
	private void setSummary(){
		
		// Recomputes both totals from scratch, with one Products query per list row. Each row adds
		// (price + taxes) x quantity to the list total, and in shop mode rows with status 2 add
		// the same amount to the cart total. Example: price 2.00, tax1 10 and tax2 5, both
		// enabled, quantity 3: taxes are 0.20 + 0.10, so 2.30 x 3 = 6.90.
		long start = new Date().getTime();
		
		double summary_list = 0;
		double summary_cart = 0;
		
		Cursor groceries_cursor = ((GroceriesAdapter)groceries_adapter_).getCursor();
		// The adapter's cursor may be missing or closed right after a requery or before the first
		// query; the totals then stay as they are.
		if(groceries_cursor == null || groceries_cursor.isClosed()) return;
		
		// getCursor moved the cursor to the picked row, so it is rewound before the loop.
		groceries_cursor.moveToFirst();
		if(groceries_cursor.getCount() == 0){
			summary_in_list_.setText("0.00");
			summary_in_cart_.setText("0.00");
		}		
		else{			
			do{			

				double quantity = 0;
				String str_quantity = groceries_cursor.getString(groceries_cursor.getColumnIndex("quantity"));
				// Missing, empty or "0" quantities count as 0 without parsing.
				if(str_quantity != null && str_quantity.length() > 0 && !str_quantity.equals("0")) 
					quantity = Double.parseDouble(str_quantity);			
				
				String id_product = groceries_cursor.getString(groceries_cursor.getColumnIndex("item"));
				
				Cursor cursor = getContentResolver().query(Products.CONTENT_URI, null,  "_id=" + id_product, null, null);
				cursor.moveToFirst();	
				
				double strPrice = 0;
				double taxes = 0;
				
				if(cursor.getCount() != 0){
						
					// The Products cursor is passed so the price comes from the product or, in a
					// specific store, from its STOREITEM row.
					strPrice =	getProductPriceFromStore(cursor.getPosition(),cursor);
					
					int use_tax1 = cursor.getInt(cursor.getColumnIndex("useTax1"));
					int use_tax2 = cursor.getInt(cursor.getColumnIndex("useTax2"));
					
					// Both taxes are percentages of the base price and are not compounded: 10 and
					// 5 on 2.00 give 0.20 + 0.10.
					if(use_tax1 == 1)
						taxes = strPrice / 100 * tax1_percent_;
					if(use_tax2 == 1)
						taxes = taxes +	strPrice / 100 * tax2_percent_;
					
					strPrice += taxes;	
					
				}
				summary_list = summary_list + (strPrice * quantity);
					
				/* 
				 *  If Store Mode
				 *  add items which have status bought to cart summary
				 */
				if(current_mode_ == 2)
					if(groceries_cursor.getInt(groceries_cursor.getColumnIndex("purchaseStatus")) == 2)
						summary_cart = summary_cart + (strPrice * quantity);
				
				cursor.close();
				
			}while(groceries_cursor.moveToNext());		
						
			// An exact zero is shown as the literal 0.00; other sums go through
			// SharedFunction.setToFormatPrice.
			if(summary_list == 0)
				summary_in_list_.setText("0.00");
			else{
				String str = SharedFunction.setToFormatPrice(String.valueOf(summary_list));
				summary_in_list_.setText(str);
			}
			if(summary_cart == 0)
				summary_in_cart_.setText("0.00");
			else{
				String str = SharedFunction.setToFormatPrice(String.valueOf(summary_cart));
				summary_in_cart_.setText(str);
			}	
			Log.w("setSummary","time passed : "+(new Date().getTime() - start));
		}	
	}
	
	
	// On: click a product * start product details in store mode
	public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
		// In shop mode a tap opens the product details. In prepare mode, taps are handled by the
		// row's own click listeners set in bindView.
		if(current_mode_ == 2)
			startProductDetails(position);
	}

	
	// On: long click a product * stores the current item id and position
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				// Records the row for the item dialog (1) and the delete confirmation (2), which
				// read choosed_item_id_. Returning true consumes the long click, so no normal
				// click follows.
				choosed_item_position_ = position;
				choosed_item_id_ = list_.getItemIdAtPosition(position);
				if(current_mode_ == 2)
					showDialog(1);
		return true;
	}
	
	
	// Event of selecting items from Menu
	public void onItemClick(ContextMenuAdapter.MenuItem item) {
		
		// Ids of 100 or more come from the store chooser and encode a store, so id 103 selects
		// store 3; smaller ids are actions.
		int id_item = item.getId();
		
		/* 
		 * Ids from 100 upwards select a shop
		 */
		if(id_item-100 >= 0) current_shop_ = id_item-100;
		
		if(id_item-100 >= 0){
			
			// set the chosen shop and switch to store mode
			sortListByShop(id_item-100);
						
			// 0 is View.VISIBLE. The store title and cart total are shown because the list now
			// switches to shop mode.
			title_store_name.setVisibility(0);
			title_store_head.setVisibility(0);
			summary_in_cart_.setVisibility(0);
			summary_title_cart_.setVisibility(0);
			current_mode_ = 2;	
			((TouchInterceptorPlusPinnedHeader) list_).setDropListener(null);
			// Re-queries for the chosen store. The chooser dialog is removed so the next
			// showDialog(3) builds it again with the current store checked.
			runSorting();
			removeDialog(3);
			is_context_dialog_visible_ = false;
			
		}
		else{
			
			switch(item.getId()){
			
				case 2:
					showDialog(2);		
					break;	
					
				/* 
				 * All other actions are handled
				 * in the method handleByStatusListEdition()
				 */
				default:
					handleByStatusListEdition(item.getId());
					break;
			}
		}
	}
	
	
	/**
	 * Runs one bulk action over the rows of the adapter's cursor and returns at once when that
	 * cursor is missing, closed or empty. Rows are updated by list id plus product id, not by row
	 * id.
	 */
	private void handleByStatusListEdition(int action){		
		
		Cursor cursor = ((GroceriesAdapter)groceries_adapter_).getCursor();
		if(cursor == null || cursor.isClosed()) return;
		
		// getCursor left the cursor on the picked row, so each loop starts from the first row.
		cursor.moveToFirst();
		if(cursor.getCount() == 0)
			return;
		
		ContentValues values = new ContentValues();
								
		switch(action){
		
			// Case: reset bought and rejected items
			case 10:
				// Shopping done: status 2 rows get quantity 0 and status 1, status 4 rows get
				// status 1, and status 1 rows are left alone. The values are cleared after each
				// update so one row's changes never carry into the next.
				String shop;
				
				if(cabinet_.isValid()){
					shop = title_store_name.getText().toString();
					cabinet_.beginShoppingDoneInContext(shop);
				}
				do{						
					int status = cursor.getInt(cursor.getColumnIndex("purchaseStatus"));
					if(1 != status){
						
						String pr_id = cursor.getString(cursor.getColumnIndex("item"));
						
						if(2 == status){
							values.put("quantity", 0);
							values.put("purchaseStatus", 1);
						}
						if(4 == status)
							values.put("purchaseStatus", 1);
						
						getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "shoppingList=" + list_id_ 
								+ " AND ( item = " + pr_id + " )", null);
						values.clear();
					}						
				}while(cursor.moveToNext());
				
				
				if(cabinet_.isValid()){
					cabinet_.endShoppingDoneInContext();
				}
				
				// runSorting re-queries, so the list and arrList show the reset statuses.
				runSorting();
				if(GroceryGadgetApplication.VERSION == 0)
					saveMoment(getResources().getString(R.string.moment_reset_or_checkout), true);				
				
				
				break;
				
				// Case: reset all statuses
				case 11:
					// Clearing all checkboxes sets isClear. This keeps checkboxes enabled on
					// rebind and stops a running animation chain from going on to the next queued
					// row.
					isClear = true;
					
					cursor = ((GroceriesAdapter)groceries_adapter_).getCursor();
					cursor.moveToFirst();
					
					do{						
						int status = cursor.getInt(cursor.getColumnIndex("purchaseStatus"));
						
						if(1 != status){
							
							String pr_id = cursor.getString(cursor.getColumnIndex("item"));							
							values.put("purchaseStatus", 1);
							getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "shoppingList=" + list_id_ 
																			   + " AND ( item = " + pr_id + " )", null);
							values.clear();
						}
						
					}while(cursor.moveToNext());
					
					runSorting();
					if(GroceryGadgetApplication.VERSION == 0)
						saveMoment(getResources().getString(R.string.moment_reset_or_checkout), true);				

					break;
					
				// Case: delete selected items
				case 12:
					// Deleting checked items goes through the confirmation dialog, whose yes
					// button does the work.
					showDialog(6);
					break;
				
				// Case: reset quantities		
				case 13:
					
					// Only rows whose quantity is not 0 are read, so an already zeroed list
					// returns without a re-sort.
					String selection = ("shoppingList=" + list_id_ + " AND quantity <> 0");
					
					Cursor zero_cursor = getContentResolver().query(ShoppingListItems.CONTENT_URI, new String[] {"item"}, selection, null, null);
					if(zero_cursor.getCount() == 0){
						zero_cursor.close();
						break;
					}
					zero_cursor.moveToFirst();
					do{
						String pr_id = zero_cursor.getString(zero_cursor.getColumnIndex("item"));
						values.put("quantity", 0);
						getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "shoppingList=" + list_id_ 
																   + " AND ( item = " + pr_id + " )", null);		
						values.clear();
					}while(zero_cursor.moveToNext());
					zero_cursor.close();
					
					runSorting();
					if(GroceryGadgetApplication.VERSION == 0)
						saveMoment(getResources().getString(R.string.moment_reset_or_checkout), true);				
					break;
					
					// Case: delete all items
					case 14:
						showDialog(7);
						break;
						
					default:							
						break;
			}
	}
	
	
	/**
	 * sortListByShop():
	 * - remembers the chosen shop and shows its name in the title
	 */
	private boolean sortListByShop(int item_id) {
		
		// Makes item_id the active store and shows its name, or the default-store string for 1.
		// Every path returns true; the query result is used only for the title.
		SORT_SHOP_ID = item_id;		
		if(SORT_SHOP_ID == 1)
			title_store_name.setText(R.string.unspecific_store);
		else{
			Cursor shop_cursor = getContentResolver().query(Stores.CONTENT_URI,  null, "_id=" + SORT_SHOP_ID, null, null);
			shop_cursor.moveToFirst();			
	        if(shop_cursor!=null && shop_cursor.getCount()>0)
	        	title_store_name.setText(shop_cursor.getString(shop_cursor.getColumnIndex("name")));	
	        shop_cursor.close();
		}			
		return true;
	}
	
	
	/**
	 * Runs before every showing of a managed dialog. The item dialog (1) gets the long-clicked
	 * product's name as its title, and the wait dialog (8) switches to the barcode message once
	 * after an external single scan.
	 */
	protected void onPrepareDialog(int id, Dialog dialog){
		switch(id){
		
			// Context Menu
			case 1:
				try{
					dialog.setTitle(getColumnValue("name"));
				} 
				catch (NullPointerException e){}
				break;
				
			case 8:
				if(is_zxing_used_){
				    ((AlertDialog)dialog).setMessage(getString(R.string.msg_waiting_barcode));
					dialog.setCancelable(true);
					is_zxing_used_ = false;
				}
	            break;
	            
		default:
			break;
		}
	}
	
	
	/**
	 * Builds a managed dialog the first time its id is shown. The activity keeps it until
	 * removeDialog, which is why the store chooser and the status menus are removed where they
	 * must be rebuilt.
	 */
	protected Dialog onCreateDialog(int id){

		Dialog dialog = null;
		Resources res = getResources();
		
		switch (id) {			
			case 1:

				ArrayList<ContextMenuAdapter.MenuItem> menu_items_ = new ArrayList<ContextMenuAdapter.MenuItem>();
				// Its single entry carries id 2, which onItemClick turns into the delete
				// confirmation.
				menu_items_.add(new ContextMenuAdapter.MenuItem(2, res, R.string.menu_item_delete_product, android.R.drawable.ic_menu_delete));						
				ContextMenuDialog builder = new ContextMenuDialog(this);
				builder.setItems(menu_items_, this);
				builder.setTitle(R.string.app_name);
				context_menu_ = builder.create();
				context_menu_.setCancelable(true);			
				dialog = context_menu_;			
				break;
				
			case 2:
				
				dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.msg_delete_list_item)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
        			   			
        				// Deletes the row picked by long click or delete request, requeries and
        				// re-sorts, then clears the picked position and id.
        				if (-1 != choosed_item_position_) {
        					long item_id = choosed_item_id_;
        					if (-1L != item_id) {
        						Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, item_id);
        						if(null != uri){
        							getContentResolver().delete(uri, null, null);
        							// The cursor is requeried before the re-sort, so the adapter
        							// does not read the deleted row in between.
        							groceries_cursor_.requery();
        							
        							// the list is sorted, so sort again after delete
        							runSorting();
        						}
        					}
        			   			
        			   		choosed_item_position_ = -1;
        					choosed_item_id_ = -1L;
        				}
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {                	                    
                    }
                }).create();				
				break;
				
			case 3:
				// Returns null when setContextShopListDialog finds no store or a chooser is
				// already marked visible.
				dialog = setContextShopListDialog();
				break;
				
			// Handling List Mode
			case 4:				
				dialog = createDialogStatusShop(res);				
				break;
				
			case 5:				
				dialog = createDialogStatusPrepare(res);				
				break;
				
			case 6:
				dialog = createWarningDeleteSelectedItems(res);
				break;
				
			case 7:
				dialog = createWarningDeleteAllItems(res);
				break;
				
			case 8:
				dialog = createWaitDialog();
				break;
				
			case 9:
				dialog = createUseMultiscanDialog();
				break;
				
			case 10:
				dialog = createMotoUsersWarningDialog();
				break;
				
			case 11:
				// Free-version upgrade dialog. Both buttons store the don't-show box; the upgrade
				// button also opens the app's store page, chosen by
				// GroceryGadgetApplication.STORE.
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.free_version_start_alert, null);
				
				dialog = new AlertDialog.Builder(this)
				.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog, int which) {						
						setShowPref(layout);						
					}
				}).setPositiveButton(R.string.btn_upgrade_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setShowPref(layout);
						// Start the market activity								
						if(GroceryGadgetApplication.STORE == 3){							
							Uri market_uri = Uri.parse("market://details?id=com.soldevel.android.grocerygadget");
							Intent market_i = new Intent(Intent.ACTION_VIEW, market_uri);
							startActivity(market_i);							
							
						}else{
							// Start the amazon store activity
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(GroceryGadgetInfo.AMAZON_GROCERY_GADGET_URL));
							startActivity(i);									
						}
					}
				}).setView(layout).create();
				break;
			
			default:
				break;
		}
		return dialog;
	}
	
	
	// Triggering Don't show again-Check
	private void setShowPref(RelativeLayout layout){
		// Saves DONT_SHOW_START_MSG only when the box is ticked; an unticked box leaves any
		// earlier choice in place.
		CheckBox dont_show = (CheckBox)layout.findViewById(R.id.chbx_dont_show_again);						
		if(dont_show.isChecked()){
			SharedPreferences prefs = getSharedPreferences(DONT_SHOW_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(DONT_SHOW_START_MSG, true);
		    editor.commit();
		}
	}
	
	
	/**
	 * Lets users of devices matched by isRiskGroupDeviceModel pick a scanner. Each button removes
	 * the dialog, stores don't-show and writes the scanner preference. It then clicks the barcode
	 * button again with is_dont_show_choose_barcode_dialog_ set, so that click goes straight to
	 * the chosen scanner.
	 */
	private Dialog createMotoUsersWarningDialog(){
		
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.dlg_choose_barcode_scanner, null);
				
		AlertDialog dialog_mototarola = new AlertDialog.Builder(this)
		.setView(layout).create();
				
		Button use_zxing = (Button)layout.findViewById(R.id.btn_choose_zxing);		
		use_zxing.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				

				removeDialog(10);	
				// Choosing the external scanner always stores don't-show, whether or not the box
				// was ticked.
				setShowPref(layout, true);
        		
        		SharedPreferences d_prefs = PreferenceManager.getDefaultSharedPreferences(GroceriesListActivity.this);
        		SharedPreferences.Editor editor = d_prefs.edit();
    		    editor.putBoolean("preference_use_zxing_barcode_scanner", true);
    		    editor.commit();
        		use_zxing_ = true;	            	
            	is_dont_show_choose_barcode_dialog_ = true;
            	
            	// When the external scanner is missing, the store search for it opens instead of a
            	// scan.
            	if(!checkExternalScannerInstalled()){
            		Uri market_uri = Uri.parse("market://search?q=pname:com.google.zxing.client.android");
            		Intent m_intent = new Intent(Intent.ACTION_VIEW, market_uri);
            		startActivity(m_intent);
            	}
            	else
            		btn_barcode.performClick();
            		
            	is_dont_show_choose_barcode_dialog_ = false;
				
			}
		});
		
		Button use_own = (Button)layout.findViewById(R.id.btn_choose_own_scanner);		
		use_own.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
							
				removeDialog(10);
            	// Choosing the built-in scanner stores don't-show only when the box is ticked.
            	setShowPref(layout, false);
        		
        		SharedPreferences d_prefs = PreferenceManager.getDefaultSharedPreferences(GroceriesListActivity.this);
        		SharedPreferences.Editor editor = d_prefs.edit();
    		    editor.putBoolean("preference_use_zxing_barcode_scanner", false);
    		    editor.commit();
        		use_zxing_ = false;
            	
            	is_dont_show_choose_barcode_dialog_ = true;
            	btn_barcode.performClick();
            	is_dont_show_choose_barcode_dialog_ = false;
				
			}
		});
		
		return dialog_mototarola;
	}
	
	
	// Triggering Don't show again-Check for barcode scanner
	private void setShowPref(RelativeLayout layout, boolean force_dont_show){
	
		// force_dont_show ticks the box first, so the key is then written whatever the user chose.
		CheckBox dont_show = (CheckBox)layout.findViewById(R.id.chbx_dont_show_again);						
		if(force_dont_show)
			dont_show.setChecked(true);
		if(dont_show.isChecked()){
			SharedPreferences prefs = getSharedPreferences(DONT_SHOW_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(DONT_SHOW_BARCODE_MSG, true);
		    editor.commit();
		}
	}
	
	
	/**
	 * Both answers record the choice, clear is_should_show_multiscan_dialog_ and click the barcode
	 * button again, so the scan starts through IntentIntegrator without asking. onResume sets the
	 * flag back, so the question returns after each resume.
	 */
	private Dialog createUseMultiscanDialog(){
		
		AlertDialog use_multiscan_dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.msg_use_multiscan)
        .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            
        	public void onClick(DialogInterface dialog, int whichButton) {
            
        		// on YES remember this settings and use multiscan as barcode scanner activity
            	use_multiscan_ = true;
            	is_should_show_multiscan_dialog_ = false;
            	is_dont_show_choose_barcode_dialog_ = true;
            	
            	btn_barcode.performClick();
            	
            	is_dont_show_choose_barcode_dialog_ = false;
           }
        })
        .setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
        	
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	// on NO remember this settings and start the default Barcode scanner activity
            	use_multiscan_ = false;
            	is_should_show_multiscan_dialog_ = false;
            	is_dont_show_choose_barcode_dialog_ = true;
            	
            	btn_barcode.performClick();
            	
            	is_dont_show_choose_barcode_dialog_ = false;
            }
        })
        .create();
		return use_multiscan_dialog;
	}
	
	
	/**
	 * Indeterminate progress dialog that cannot be cancelled by default. SaveItemsTask shows it
	 * while adding products, and onPrepareDialog makes it cancellable after an external scan.
	 */
	private Dialog createWaitDialog(){
		
    	Dialog wait_dialog = new ProgressDialog(this);
    	((AlertDialog)wait_dialog).setMessage(getString(R.string.msg_wait_short));
   	    ((ProgressDialog)wait_dialog).setIndeterminate(true);
		wait_dialog.setCancelable(false);
		return wait_dialog;
	}	


	/**
	 * Warning dialog before removing all items of the list.
	 */
	private Dialog createWarningDeleteAllItems(Resources res) {
	    
	    // On yes, deletes every item of the list in one call, requeries, re-sorts and, in the free
	    // version, saves a moment.
	    AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.attention_delete_all_items)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            			getContentResolver().delete(ShoppingListItems.CONTENT_URI, "shoppingList"
            					+ "=" + list_id_,null);
            		    groceries_cursor_.requery();
            			GroceriesListActivity.this.runSorting();				
            			if(GroceryGadgetApplication.VERSION == 0)
        				    saveMoment(getResources().getString(R.string.moment_reset_or_checkout), true);
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
		return alertDialog;
	}

	/**
	 * Warning dialog before removing the checked items of the list.
	 */
	private Dialog createWarningDeleteSelectedItems(Resources res) {

	    // On yes, deletes every row whose status is 2, matched by list and product id. It then
	    // requeries, re-sorts and refreshes the shop button arrow; nothing happens when the cursor
	    // is missing, closed or empty.
	    AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.attention_delete_select_items)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            	    
        		    Cursor item_cursor = ((GroceriesAdapter)groceries_adapter_).getCursor();
        		    if(item_cursor == null ||  item_cursor.isClosed()) return;
        		    item_cursor.moveToFirst();
        		    if (item_cursor.getCount() != 0) {
        		        ContentValues values = new ContentValues();
        		        do {
        		        	
        		        	int scheck = item_cursor.getInt(item_cursor.getColumnIndex("purchaseStatus"));
        		        	if(2 == scheck){
        		        		String pr_id = item_cursor.getString(item_cursor.getColumnIndex("item"));
        	                	getContentResolver().delete(ShoppingListItems.CONTENT_URI,
        	        					"shoppingList" + "=" + list_id_ + " AND ("+ "item" +" = "+ pr_id +" )"
        	        					,null);
        	                    values.clear();
        		        	}

        	            }while (item_cursor.moveToNext());
        		        
        			    // Requeried first so the empty check below sees only the rows left after
        			    // the deletes.
        			    groceries_cursor_.requery();
        			    
        			    // drop the pinned header once the list is empty
        			    if(   groceries_cursor_.getCount() == 0 
        			       && sort_mode_ == 2
        			       && list_ instanceof TouchInterceptorPlusPinnedHeader 
        			      )
        			         ((TouchInterceptorPlusPinnedHeader)list_).setPinnedHeaderView(null);
        			    
        				GroceriesListActivity.this.runSorting();
        				GroceriesListActivity.this.setEnabledShopButton();
        				
        				if(GroceryGadgetApplication.VERSION == 0)
            				   saveMoment(getResources().getString(R.string.moment_reset_or_checkout), true);
        		     }
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();		
		return alertDialog;
	}


	/**
	 * create status dialog for prepare mode
	 */
	private Dialog createDialogStatusPrepare(Resources r) {
		// Prepare-mode bulk menu: id 13 zeroes all quantities and 14 removes all items. The
		// activity is the listener, so choices reach handleByStatusListEdition through
		// onItemClick.
		final ArrayList<ContextMenuAdapter.MenuItem> menu_items_ = new ArrayList<ContextMenuAdapter.MenuItem>();

		menu_items_.add(new ContextMenuAdapter.MenuItem(13, r, R.string.zero_all_items, -1));
		menu_items_.add(new ContextMenuAdapter.MenuItem(14, r, R.string.remove_all_items, -1, R.color.red_item));

		final ContextMenuDialog status_menu_Prepare_ = new ContextMenuDialog(this);
		status_menu_Prepare_.setItems(menu_items_,this);
		status_menu_Prepare_.setTitle(R.string.app_name);
		edit_item_status_dialog_prepare = status_menu_Prepare_.create();
		edit_item_status_dialog_prepare.setCancelable(true);
		
		return edit_item_status_dialog_prepare;
	}
	
	
	/**
	 * create status dialog for shopping mode
	 */
	private Dialog createDialogStatusShop(Resources r) {
		// Shop-mode bulk menu: 10 resets after shopping, 11 clears all checkboxes and 12 removes
		// checked items.
		final ArrayList<ContextMenuAdapter.MenuItem> menu_items_ = new ArrayList<ContextMenuAdapter.MenuItem>();

		menu_items_.add(new ContextMenuAdapter.MenuItem(10, r, R.string.shopping_done, -1));
		menu_items_.add(new ContextMenuAdapter.MenuItem(11, r, R.string.clear_all_checkbox, -1));
		menu_items_.add(new ContextMenuAdapter.MenuItem(12, r, R.string.remove_all_select_items, -1, R.color.red_item));

		final ContextMenuDialog status_menu_shop_ = new ContextMenuDialog(this);
		status_menu_shop_.setItems(menu_items_,this);
		status_menu_shop_.setTitle(R.string.app_name);

		edit_item_status_dialog_shop = status_menu_shop_.create();
		edit_item_status_dialog_shop.setCancelable(true);
		
		return edit_item_status_dialog_shop;
	}

	/**
	 * dialog for choosing the store of the list
	 */
	private Dialog  setContextShopListDialog(){

		// Builds the store chooser only when the list has at least one store, list_shop_dialog_
		// exists and no chooser is marked visible; otherwise it returns null. Each entry's id is
		// the store id plus 100, and the active store's entry is checked.
		final ArrayList<ContextMenuAdapter.MenuItem> list_items_ = new ArrayList<ContextMenuAdapter.MenuItem>();
		AlertDialog alertDialog = null;
		
		Log.v("setContextShopListDialog", "getStoresInTheList called");
		getStoresInTheList(list_id_, list_items_, null);
		if(!list_items_.isEmpty() && (list_shop_dialog_ != null) && !is_context_dialog_visible_){
			removeDialog(3);
			list_shop_dialog_ = new ContextMenuDialog(this);
			list_shop_dialog_.setItems(list_items_,this);			
			is_context_dialog_visible_ = true;			
			alertDialog = list_shop_dialog_.create();
		}	
		return alertDialog;
	}

	/**
	 * collects the distinct stores of the list's items with non-zero quantity
	 * @param shoppinglist_id
	 * @param list_items
	 * @param check_list
	 * @return number of distinct stores
	 */
	private int getStoresInTheList(long shoppinglist_id, ArrayList<ContextMenuAdapter.MenuItem> list_items, ArrayList<String> check_list) {

		// Joins list items, store items and stores for the list's items with a non-zero quantity,
		// ordered by store id. Stores are counted and added once by name, so the many rows of one
		// store collapse into one entry. Example: items A and B in store 3 and C in store 5 give
		// rows 3, 3, 5 and a result of 2. list_items and check_list are optional and skipped when
		// null.
		long secs = (new Date()).getTime();
		Resources res = getResources();
		ArrayList<String> distinct = new ArrayList<String>();

		String selection = "shoppingList" + "=" + shoppinglist_id + " AND "
							+ "(SHOPPINGLISTITEM." + "item" + " = " + "STOREITEM." + "item" + ")" + " AND "
							+ "(STORES." + "_id"  + " = " + "STOREITEM." + "store" + ")" + " AND "
							+ "(SHOPPINGLISTITEM." + "quantity" + " <> "+0+")";

		Cursor dist_cursor = getContentResolver().query(Sorting.CONTENT_URI_THREE_TABLES_STORES,
				new String[] {"STORES."+"name", "STORES."+"_id"}, selection, null, "STORES._id ASC");

		if(dist_cursor != null && dist_cursor.getCount() > 0 ){
			dist_cursor.moveToFirst();
			do{
				String shop_name = dist_cursor.getString(dist_cursor.getColumnIndex("name"));
				String shop_id = dist_cursor.getString(dist_cursor.getColumnIndex("_id"));

				// continue in a do-while jumps to the moveToNext condition, so duplicate names are
				// skipped without ending the loop.
				if(distinct.contains(shop_name)) continue;
				distinct.add(shop_name);
				boolean status = false;

				if(shop_id.compareTo(String.valueOf(SORT_SHOP_ID)) == 0) status = true;

				// A store with an empty name is still counted but gets no menu entry or id.
				if(shop_name != null && shop_name.length() > 0){
					if(list_items != null)
						list_items.add(new ContextMenuAdapter.MenuItem(new Integer(shop_id).intValue() + 100 ,res, shop_name, status));   
					if(check_list != null)
						check_list.add(shop_id);
				}

			} while(dist_cursor.moveToNext());
		}
		dist_cursor.close();

		Log.w("getStoresInTheList", "time passed : "+((new Date()).getTime() - secs));
		return distinct.size();
	}


	/**
	 * refreshes the list view
	 */
	private void notifyDataSetChanged(){	
		// In the free version the unchecked count restarts, because bindView counts each unchecked
		// row again as the list rebinds.
		if(GroceryGadgetApplication.VERSION == 0)
			uncheckedCounter = 0;
		((BaseAdapter)list_.getAdapter()).notifyDataSetChanged();			
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.grocerieslist, menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu item of the active sort is disabled and the others enabled; status order is
		// visible only in shop mode.
		super.onPrepareOptionsMenu(menu);
		switch (sort_mode_) {
		case 1:
			menu.findItem(R.id.menu_item_sort_abc).setEnabled(false);
			menu.findItem(R.id.menu_item_sort_categories).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_preferred).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_checked).setVisible(current_mode_ == 2);
			menu.findItem(R.id.menu_item_sort_checked).setEnabled(true);

			break;
		case 2:
			menu.findItem(R.id.menu_item_sort_abc).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_categories).setEnabled(false);
			menu.findItem(R.id.menu_item_sort_preferred).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_checked).setVisible(current_mode_ == 2);
			menu.findItem(R.id.menu_item_sort_checked).setEnabled(true);

			break;
		case 3:
			menu.findItem(R.id.menu_item_sort_abc).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_categories).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_preferred).setEnabled(false);
			menu.findItem(R.id.menu_item_sort_checked).setVisible(current_mode_ == 2);
			menu.findItem(R.id.menu_item_sort_checked).setEnabled(true);

			break;
		case 4:
			menu.findItem(R.id.menu_item_sort_abc).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_categories).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_preferred).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_checked).setEnabled(false);
			menu.findItem(R.id.menu_item_sort_checked).setVisible(current_mode_ == 2);
			break;
		default:
			break;
		}

		String provider = GroceryGadgetPreference.getPreferenceByName("preference_cupon_provider", this);
		// The coupon item appears only in the full version and only when the coupon provider
		// preference is "true".
		menu.findItem(R.id.menu_item_coupon).setVisible(provider.compareTo("true") == 0 && GroceryGadgetApplication.VERSION == 1);

		// Category order is titled as aisle order when a specific store is active in shop mode,
		// where it orders by the store's sequence and category.
		if(current_mode_ == 1 || SORT_SHOP_ID.intValue() == 1)
			menu.findItem(R.id.menu_item_sort_categories).setTitle(R.string.menu_item_sort_categories);
		else
			menu.findItem(R.id.menu_item_sort_categories).setTitle(R.string.menu_item_sort_aisles);

		if(is_updating_quantity_)
			menu.findItem(R.id.menu_item_edit).setEnabled(false);
		else
			menu.findItem(R.id.menu_item_edit).setEnabled(true);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;
		switch (item.getItemId()) {
		// Each sort choice is stored as the active sort and in the field of the current mode, so
		// switching modes restores that mode's own choice.
		case R.id.menu_item_sort_abc:
			sort_mode_ = 1;
			if(current_mode_ == 2) sort_mode_shop_ = sort_mode_;
			else sort_mode_prepare_ = sort_mode_;        
			sortAlphabetically();
			break;
		case R.id.menu_item_sort_categories:
			sort_mode_ = 2;
			if(current_mode_ == 2) sort_mode_shop_ = sort_mode_;
			else sort_mode_prepare_ = sort_mode_;  
			sortByCategories();
			break;
		case R.id.menu_item_sort_preferred:
			sort_mode_ = 3;
			if(current_mode_ == 2) sort_mode_shop_ = sort_mode_;
			else sort_mode_prepare_ = sort_mode_; 
			// Preferred order attaches the drop listener so rows can be dragged;
			// sortByPreferedOrder removes it again in shop mode.
			if(((TouchInterceptorPlusPinnedHeader)list_).getDragListener() ==  null)
				((TouchInterceptorPlusPinnedHeader)list_).setDropListener(dropListener_);
			sortByPreferedOrder();
			break;
		case R.id.menu_item_sort_checked:
			sort_mode_ = 4;
			// Status order is offered only in shop mode, so it is saved in the shop field alone.
			sort_mode_shop_ = sort_mode_;
			sortByStatusOrder();
			break;
		case R.id.menu_item_send:
			// 516 is MSG_COMPOSE_EMAIL, which msg_handler_ handles after 100 ms.
			msg_handler_.sendEmptyMessageDelayed(516,100);
			break;
		case R.id.menu_item_coupon:
			Intent i = new Intent(this, GroceryGadgetCouponProvider.class);
			// Coupons are looked up for store 1 in prepare mode and for the active store in shop
			// mode.
			if(current_mode_ == 1){
				i.putExtra("com.soldevel.android.grocerygadget.store_id", 1);
				i.putExtra("com.soldevel.android.grocerygadget.shoplist_id", list_id_);
			}else{
				i.putExtra("com.soldevel.android.grocerygadget.store_id", SORT_SHOP_ID);
				i.putExtra("com.soldevel.android.grocerygadget.shoplist_id", list_id_);
			}
			startActivity(i);
			break;
		case R.id.menu_item_edit:
			// The edit item opens the shop bulk menu (4) or the prepare bulk menu (5).
			if(current_mode_ == 2)
				showDialog(4);
			if(current_mode_ == 1) 
				showDialog(5);
			break;
		default:
			result = false;
		}   	
		return result;
	}


	/**
	 * Shows the arrow when the list has items in more than one store, which is when the full
	 * version opens the store chooser. Stores are counted only when VERSION is 1, so other
	 * versions show no arrow.
	 */
	private void setEnabledShopButton(){

		Log.v("setEnabledShopButton", "getStoresInTheList called");
		int count = 0;
		if(GroceryGadgetApplication.VERSION == 1) count = getStoresInTheList(list_id_, null, null);
		if(count > 1){
			btn_shop_mode_.setCompoundDrawables(null, null, drb_shop_arrow_, null);
		}
		else btn_shop_mode_.setCompoundDrawables(null, null, null, null);
	}

	/**
	 * switches between prepare mode (1) and shopping mode (2)
	 * @param mode
	 */
	private void setActivityState(int mode){
		// Handles a tap on either mode button. Tapping shop while in shop mode returns an empty
		// list to store 1, or in the full version reopens the store chooser. Entering shop mode
		// opens the chooser when the list spans several stores, and the mode then changes when a
		// store is picked; otherwise the list is shopped in store 1. Entering prepare mode first
		// flushes a pending status-order queue.
		if(current_mode_ == mode && current_mode_ == 2){
			// the list is empty
			if(list_.getCount() == 0) {
				// return to the default store
				if(SORT_SHOP_ID.intValue() != 1) {
					sortListByShop(1);	
					setEnabledShopButton();
				    Log.w("setActivityState", "sort the empty list");
				}
			}else{
			    // The free version has no store chooser and simply re-sorts in shop mode.
			    if(GroceryGadgetApplication.VERSION != 0)
					showDialog(3);
				else {
					current_mode_ = 2;
					runSorting();
				}
				summary_in_cart_.setVisibility(View.VISIBLE);
				summary_title_cart_.setVisibility(View.VISIBLE);
			}
		}else {
			if(mode == 2){
				isPause = false;
				isBlock = false;
				Log.v("setActivityState", "getStoresInTheList called");
				if(getStoresInTheList(list_id_, null, null) > 1){
					if(GroceryGadgetApplication.VERSION != 0)
					   showDialog(3);
					else {
					    current_mode_ = 2;
					    runSorting();
					}
				} else {
					// With one store or none, shop mode uses store 1 and dragging is switched off.
					SORT_SHOP_ID = 1;
					GroceriesListActivity.this.setTitle();
					setEnabledShopButton();
					((TouchInterceptorPlusPinnedHeader)list_).setDropListener(null);				
					title_store_name.setVisibility(View.VISIBLE);
					title_store_head.setVisibility(View.VISIBLE);
					summary_in_cart_.setVisibility(View.VISIBLE);
					summary_title_cart_.setVisibility(View.VISIBLE);
					current_mode_ = mode;
					runSorting();
				}	
			}
			if(mode == 1){
				// Pending status-order clicks are written to the database before leaving shop
				// mode.
				if(sort_mode_ == 4) 
					breakSortStatusOrder(false, null);
				title_store_name.setVisibility(View.INVISIBLE);
				title_store_head.setVisibility(View.INVISIBLE);			
				setEnabledShopButton();				
				// Back in preferred order, prepare mode gets the drop listener again so rows can
				// be dragged.
				if(((TouchInterceptorPlusPinnedHeader)list_).getDragListener() ==  null &&
						sort_mode_ == 3)
					((TouchInterceptorPlusPinnedHeader)list_).setDropListener(dropListener_);
				current_mode_ = mode;
				runSorting();
			}
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches results by literal request code: 256 is products picked from the master list,
        // 257 product details, 258 the built-in scanner, 259 the details of a product created from
        // a barcode, and 49374 the scan result that IntentIntegrator parses.
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled child may ask for the list to be closed; checkListExistance then finishes
        // this activity if the list no longer exists.
        if (resultCode == RESULT_CANCELED && data != null) {
            boolean isShouldBeClosed = data.getBooleanExtra("com.soldevel.android.grocerygadget.CloseKey", false);
            if (isShouldBeClosed) {
                checkListExistance();
            }
        }

        switch (requestCode) {
            case 257:
                if (SORT_SHOP_ID != 1) {
                    // Back from product details in prepare mode, the title returns to store 1.
                    if (current_mode_ == 1) {
                        sortListByShop(1);
                        break;
                    }
                    if (sortListByShop(SORT_SHOP_ID))
                        break;
                    SORT_SHOP_ID = 1;
                    setTitle();
                    setEnabledShopButton();
                    ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(null);
                    runSorting();
                }
                // The product's stores may have changed, so the arrow is refreshed.
                setEnabledShopButton();
                break;
            case 256:
                if (resultCode != RESULT_CANCELED) {
                    if (RESULT_OK == resultCode) {
                        // The chosen products are added off the main thread by SaveItemsTask,
                        // behind the wait dialog.
                        new SaveItemsTask().execute(data);
                    }
                }
                break;
            // A known barcode adds the product to the list, or raises its quantity when it already
            // has a row for the active store. An unknown barcode creates a product named from the
            // scan and opens its details with request 259.
            case 258:
                if (RESULT_OK == resultCode) {
                    final String contents = data.getStringExtra("SCAN_RESULT");
                    final String name = data.getStringExtra("SCAN_RESULT_NAME");
                    // The barcode is passed as a selection argument rather than joined into the
                    // text.
                    Cursor cursor = getContentResolver().query(Products.CONTENT_URI, null, "barcode=?", new String[] { contents }, null);
                    // moveToFirst is false when no product has this barcode, which leads to the
                    // creation branch.
                    if (cursor.moveToFirst()) {
                        if (cursor.getCount() == 0) {
                            break;
                        }

                        ContentValues values = new ContentValues();
                        long product_id = cursor.getLong(cursor.getColumnIndex("_id"));
                        cursor.close();

                        // Gives the product its STOREITEM rows for the active store (and store 1)
                        // before the list item is checked.
                        saveStoreItemforNewProduct(product_id);
                        Cursor cursorproducts = getContentResolver().query(ShoppingListItems.CONTENT_URI, null, "item=" + product_id + " AND (shoppingList = " + list_id_ + " )", null, null);
                        cursorproducts.moveToFirst();
                        if (cursorproducts.getCount() == 0) {
                            values.put("shoppingList", Long.valueOf(list_id_));
                            values.put("item", Long.valueOf(product_id));
                            getContentResolver().insert(ShoppingListItems.CONTENT_URI, values);
                            values.clear();
                            saveStoreItemforNewProduct(product_id);
                        } else {
                            Cursor cursorStoreProducts = getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + product_id + " AND (store = " + SORT_SHOP_ID + " )", null, null);
                            cursorStoreProducts.moveToFirst();
                            if (cursorStoreProducts.getCount() == 0) {
                                saveStoreItemforNewProduct(product_id);
                            } else {
                                // The quantity is read as an int and raised by one, so 2 becomes
                                // 3.
                                int quantity = cursorproducts.getInt(cursorproducts.getColumnIndex("quantity"));
                                values.put("quantity", quantity + 1);
                                getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item=" + product_id + " AND ( shoppingList = " + list_id_ + " )", null);
                                values.clear();
                            }
                            if (cursorStoreProducts != null)
                                cursorStoreProducts.close();
                        }
                        cursorproducts.close();
                        // Places the product just before the checked items in the list's status
                        // order, then does the same in every store other than 1 that holds it.
                        insertSequenceStatus(product_id);

                        Cursor c = getContentResolver().query(StoreItem.CONTENT_URI, null, "item = " + product_id, null, null);
                        if (c.moveToFirst()) {
                            do {
                                int store = c.getInt(c.getColumnIndex("store"));
                                if ( store != 1 ) {
                                    insertSequenceStatusInShop(product_id, store);
                                }
                            } while (c.moveToNext());
                        }

                        if (c != null)
                            c.close();
                        runSorting();
                    } else {
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put("name", name);
                        values.put("category", (String) null);
                        // A new product starts with both taxes enabled and no category.
                        values.put("useTax1", 1);
                        values.put("useTax2", 1);
                        uri_new_product_ = getContentResolver().insert(Products.CONTENT_URI, values);
                        values.clear();

                        String product_id = uri_new_product_.getLastPathSegment().toString();
                        values.put("item", product_id);
                        values.put("shoppingList", String.valueOf(list_id_));

                        Uri sh_uri = getContentResolver().insert(ShoppingListItems.CONTENT_URI, values);
                        // The new list item's id is kept so a cancelled details screen can delete
                        // it.
                        shoppinglist_id_ = sh_uri.getLastPathSegment();
                        values.clear();

                        Cursor check_cursor = getContentResolver().query(Products.CONTENT_URI, null, null, null, null);
                        check_cursor.moveToFirst();

                        checked_store_ = new ArrayList<Integer>(check_cursor.getCount());

                        for (int i = 0; i < check_cursor.getCount(); i++)
                            checked_store_.add(i, new Integer(0));
                        check_cursor.close();


                        Intent i_new_product = new Intent(this, ProductDetailsActivity.class);
                        i_new_product.setAction(Intent.ACTION_INSERT);
                        i_new_product.setData(uri_new_product_);
                        i_new_product.putExtra("com.soldevel.android.grocerygadget.shoplist_id", Long.valueOf(list_id_));
                        i_new_product.putExtra("com.soldevel.android.grocerygadget.barcode", contents);
                        if (name != null)
                            i_new_product.putExtra("com.soldevel.android.grocerygadget.name", name);
                        // Request 259 decides in onActivityResult whether the new product and list
                        // item stay.
                        startActivityForResult(i_new_product, 259);
                    }
                }
                break;
            case 259:
                if (resultCode == RESULT_CANCELED) {
                    // Nothing was created for a scan, so there is nothing to remove.
                    if (uri_new_product_ == Uri.EMPTY)
                        break;
                    getContentResolver().delete(uri_new_product_, null, null);
                    getContentResolver().delete(ShoppingListItems.CONTENT_URI, "_id = " + shoppinglist_id_, null);
                    uri_new_product_ = Uri.EMPTY;
                    shoppinglist_id_ = "";

                    Cursor c = getContentResolver().query(Products.CONTENT_URI, null, null, null, null);
                    c.moveToFirst();

                    checked_store_ = new ArrayList<Integer>(c.getCount());

                    for (int i = 0; i < c.getCount(); i++)
                        checked_store_.add(i, new Integer(0));
                    if (c != null)
                        c.close();
                    
                } else {
                    // Accepted: the product gets its STOREITEM rows and its place in the status
                    // order of the list and of each store other than 1.
                    long product_id = Long.valueOf(uri_new_product_.getLastPathSegment());
                    saveStoreItemforNewProduct(product_id);
                    insertSequenceStatus(product_id);
                    Cursor c = getContentResolver().query(StoreItem.CONTENT_URI, null, "item = " + product_id, null, null);
                    if (c.moveToFirst()) {
                        do {
                            int store = c.getInt(c.getColumnIndex("store"));
                            if ( store != 1 ) {
                                insertSequenceStatusInShop(product_id, store);
                            }
                        } while (c.moveToNext());
                    }
                    
                    if (c != null)
                        c.close();
                }
                runSorting();
                break;
            case 49374:
                if (resultCode == RESULT_OK) {
                    // The external scan result becomes a ZXing Result with UPC_A format and is
                    // handed to HandleDecode together with msg_handler_, the list and the active
                    // store. setThirdPart and setMultiscan pass on how the scan was made.
                    IntentResult s_result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (s_result != null) {
                        Log.v("onActivityResult", "Scan result successfully received");

                        HandleDecode b_handler = new HandleDecode(this, msg_handler_, -1L, list_id_, SORT_SHOP_ID);
                        b_handler.setThirdPart(true);

                        String contents = s_result.getContents();
                        Intent d_intent = new Intent();

                        com.google.zxing.Result result = new com.google.zxing.Result(contents, null, null, BarcodeFormat.UPC_A);

                        if (use_multiscan_) {
                            Log.v("onActivityResult", "Multiscan is used");
                            b_handler.setMultiscan(true);
                        }

                        b_handler.scanningForGroceriesList(result, d_intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Gives product_id a STOREITEM row for the active store, copying the product's price ("0.00"
     * when empty) and category (null when empty), and does nothing when such a row exists. For a
     * store above 1, a row for store 1 is inserted as well.
     */
    private void saveStoreItemforNewProduct(long product_id) {
        int store = SORT_SHOP_ID;
        Cursor cursor = getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + product_id + " AND (store = " + store + " ) ", null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
            } else {
                cursor.close();
                cursor = getContentResolver().query(Products.CONTENT_URI, null, "_id=" + product_id, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    String price = cursor.getString(cursor.getColumnIndex("price"));
                    String category = cursor.getString(cursor.getColumnIndex("category"));
                    if (price == null || price.length() == 0)
                        price = "0.00";
                    if (category == null || category.length() == 0)
                        category = null;
                    cursor.close();
                    ContentValues cv = new ContentValues();
                    cv.put("item", Long.valueOf(product_id));
                    cv.put("store", Integer.valueOf(store));
                    cv.put("category", category);
                    cv.put("price", price);
                    getContentResolver().insert(StoreItem.CONTENT_URI, cv);

                    // a product added in a specific shop is also added to the shop with id 1
                    if (SORT_SHOP_ID > 1) {
                        cv.clear();
                        cv.put("item", Long.valueOf(product_id));
                        cv.put("store", Integer.valueOf(1));
                        cv.put("category", category);
                        cv.put("price", price);
                        getContentResolver().insert(StoreItem.CONTENT_URI, cv);
                    }
                    cv.clear();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first key-down of a back press finishes the activity; the event still reaches
        // the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            BackPressedAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void BackPressedAction() {

        finish();
    }

    /**
     * Returns the product name of the row the adapter's cursor is on, which getCursor sets to the
     * long-clicked position; null when the query returns no cursor.
     */
    private CharSequence getColumnValue(String columnName) {
        GroceriesAdapter list_adapter = (GroceriesAdapter) list_.getAdapter();
        Cursor cursor = list_adapter.getCursor();
        String result = null;

        String[] projection = { "name" };
        Cursor p_cursor = getContentResolver().query(Products.CONTENT_URI, projection, "_id=" + cursor.getString(cursor.getColumnIndex("item")), null, null);

        if (p_cursor != null) {
            p_cursor.moveToFirst();
            result = p_cursor.getString(p_cursor.getColumnIndex("name"));
   
            if (p_cursor != null)
                p_cursor.close();
        }

        return result;
    }

    /**
     * Alphabetical order (token 55). In shop mode with a specific store, the three-table join
     * limits rows to products assigned to that store, and shop mode hides rows whose quantity is
     * 0. Dragging is always switched off.
     */
    private void sortAlphabetically() {
        ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(null);
        if (current_mode_ == 2 && SORT_SHOP_ID != 1) {
            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + SORT_SHOP_ID + ")";

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";
            async_query_handler_.startQuery(55, null, Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null,
                "lower(PRODUCTS.name)");
        } else {
            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._id)";

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(55, null, Sorting.CONTENT_URI_TWO_TABLES, sSortingProjection, selection, null,
                "lower(PRODUCTS.name)");
        }
    }

    /**
     * Category order (token 56). In a specific store it orders by the store's sequence, then its
     * category, then name, which gives aisle order; otherwise by product category and name,
     * case-insensitively through lower().
     */
    private void sortByCategories() {
        ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(null);
        if (current_mode_ == 2 && SORT_SHOP_ID != 1) {
            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + SORT_SHOP_ID + ")";

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(56, null, Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null,
                "STOREITEM.sequence, lower(STOREITEM.category), lower(PRODUCTS.name)");
        } else {

            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._id)";
            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(56, null, Sorting.CONTENT_URI_TWO_TABLES, sSortingProjection, selection, null,
                "lower(PRODUCTS.category), lower(PRODUCTS.name)");
        }
    }

    /**
     * Preferred order (token 57) by the list's sequence column. Dragging is off in shop mode and
     * is turned on in prepare mode when no drag listener is set.
     */
    private void sortByPreferedOrder() {
        if (current_mode_ == 2)
            ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(null);

        if (((TouchInterceptorPlusPinnedHeader)list_).getDragListener() == null && current_mode_ == 1)
            ((TouchInterceptorPlusPinnedHeader)list_).setDropListener(dropListener_);

        if (current_mode_ == 2 && SORT_SHOP_ID != 1) {
            String selection = "shoppingList = " + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + SORT_SHOP_ID + ")";

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(57, null, Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null,
                "SHOPPINGLISTITEM.sequence");
        } else {

            String selection = "shoppingList = " + list_id_;

            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(57, null, ShoppingListItems.CONTENT_URI, sProjection, selection, null, "sequence");
        }

    }

    /**
     * Status order (token 58). sortAlphabetically runs first, so two queries are queued;
     * AsyncQueryHandler completes them in order, so the token 58 result replaces the alphabetical
     * one. The list query orders by sequenceStatus and the store join by STOREITEM.sequenceStatus.
     */
    private void sortByStatusOrder() {
        sortAlphabetically();

        if (current_mode_ == 2 && SORT_SHOP_ID != 1) {
            String selection = "shoppingList=" + list_id_ + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + SORT_SHOP_ID + ")";
            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(58, null, Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null,
                "STOREITEM.sequenceStatus");
        } else {
            String selection = "shoppingList = " + list_id_;
            if (current_mode_ == 2)
                selection += " AND (quantity <> 0)";

            async_query_handler_.startQuery(58, null, ShoppingListItems.CONTENT_URI, sProjection, selection, null, "sequenceStatus");
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Pending status-order clicks are written before the activity leaves the foreground.
        if (sort_mode_ == 4)
            breakSortStatusOrder(false, null);

        // The broadcast asks app widgets to refresh with the list's new state.
        Intent intent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
        sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        // Orientation is set before super.onResume.
        SharedFunction.setOrientation(this);

        super.onResume();

        // A flag set in ShopsListActivity sends the list back to prepare mode with store 1; it is
        // cleared so it acts only once.
        if (ShopsListActivity.returnToShoppingList()) {
            ShopsListActivity.resetReturnToShoppingList(false);
            SORT_SHOP_ID = 1;
            current_mode_ = 1;
        }

        // Every resume re-queries the list in the current mode and sort.
        runSorting();
        // Registers value 1 with UpdateEngine as the foreground activity; onStop clears it.
        uengine_.setForegroundActivity(1);

        Log.w("GROCERIES", "ON RESUME");

        isPause = false;
        isBlock = false;
        is_should_show_multiscan_dialog_ = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cleared only if it is still 1, since the next activity's onResume runs before this
        // onStop and may already have set its own value.
        if (uengine_.getForegroundActivity() == 1)
            uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);

        Log.w("GROCERIES", "ON STOP");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    
    /**
     * Reloads everything after a sync, and finishes the activity if the list was deleted. While a
     * status-order queue is pending, the work is deferred through is_waiting_for_update_ and
     * resumed when the queue ends. Otherwise it refreshes taxes, the shop arrow, the active store,
     * the title and the sort, and rebuilds an open store chooser. It also closes the quantity
     * dialog when its product or list item is gone or its quantity changed.
     */
    public void updateAfterSync() {
        Log.w("GROCERIES", "UPDATE AFTER SYNC");
        ListAdapter adapter = list_.getAdapter();
        if (adapter == null)
            return;

        boolean isExist = checkListExistance();

        if (!isExist)
            return;

        try {
            if (!isAnimate) {
                setTaxes();
                setEnabledShopButton();
                checkStoreExistance();
                setTitle();

                runSorting();

                // The chooser is rebuilt so its entries reflect the synced stores.
                if (list_shop_dialog_ != null && is_context_dialog_visible_) {
                    removeDialog(3);
                    is_context_dialog_visible_ = false;
                    showDialog(3);
                }


                if (edit_quantity_dialog_ != null && edit_quantity_dialog_.isShowing()) {
                    Cursor cursor = context_.getContentResolver().query(Products.CONTENT_URI, new String[] {"_id", "name"}, "_id=" + edit_quantity_product_id_, null, null);
                    if (cursor == null || cursor.getCount() <= 0) {
                        edit_quantity_dialog_.dismiss();
                        edit_quantity_dialog_ = null;
                        SharedFunction.hideKeyboard(GroceriesListActivity.this);

                        if (cursor != null)
                            cursor.close();
                        return;
                    } else {
                        if (cursor != null)
                            cursor.close();
                    }

                    cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, new String[] {"_id", "quantity"}, "_id=" + edit_quantity_item_id_, null, null);
                    if (cursor == null || cursor.getCount() <= 0) {
                        edit_quantity_dialog_.dismiss();
                        edit_quantity_dialog_ = null;
                        SharedFunction.hideKeyboard(GroceriesListActivity.this);                        
                    } else {
                        cursor.moveToFirst();
                        double quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
                        
                        // Compared with the quantity recorded when the dialog was built. Example:
                        // the dialog opened at 2 and a sync set 3, so the dialog is dismissed.
                        if (quantity != edit_quantity_before_edition_quantity_) {
                            edit_quantity_dialog_.dismiss();
                            edit_quantity_dialog_ = null;
                            SharedFunction.hideKeyboard(GroceriesListActivity.this);
                        }
                    }

                    if (cursor != null)
                        cursor.close();
                }
            } else {
                is_waiting_for_update_ = true;
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so a failing step does not end the activity.
            GroceryGadgetLog.Log("ERROR: GroceriesListActivity updateAfterSync(): updateAfterSync() failed: " + e.toString());
        }
    }

	/**
	 * Falls back to prepare mode with store 1 when the last chosen store no longer exists, or when
	 * no list item with a non-zero quantity belongs to it. It also closes the store chooser and
	 * the shop menu if they are open.
	 */
	private void checkStoreExistance() {
		
		if (current_shop_ > 0) {
			
			Cursor cur_stores = ((GroceriesListActivity) context_).getContentResolver().query(Stores.CONTENT_URI, 
														new String[] { "_id", "name" }, 
														"_id=" + current_shop_, 
														null, 
														null);
			boolean is_only_zero_items = false;
			if (cur_stores != null) {
				if (cur_stores.getCount() > 0) {
					
					ArrayList<String> return_list = new ArrayList<String>();
					getStoresInTheList(list_id_, null, return_list);
					
					// getStoresInTheList returns store ids as strings, so the chosen id is
					// compared in that form.
					if (!return_list.contains(String.valueOf(current_shop_))) {
						is_only_zero_items = true;
					}
				}
			}
	
			if ((cur_stores == null || cur_stores.getCount() == 0) || is_only_zero_items) {
				cur_stores.close();
				if (list_shop_dialog_ != null && is_context_dialog_visible_) {
					removeDialog(3);
					is_context_dialog_visible_ = false;
				}
				if (edit_item_status_dialog_shop != null && edit_item_status_dialog_shop.isShowing()) {
					removeDialog(4);
				}
	
				SORT_SHOP_ID = 1;
				current_mode_ = 1;
			}
			else cur_stores.close();
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// offset feeds the animation target in animateFlyingCell. In category order the pinned
		// header moves along with the first visible row.
		offset = firstVisibleItem;
		if (sort_mode_ == 2 && view instanceof TouchInterceptorPlusPinnedHeader && list_.getChildAt(0) != null) { 
	         ((TouchInterceptorPlusPinnedHeader) view).configureHeaderView(firstVisibleItem); 
	    } 
	}	
	
	/**
	 * Builds the section starts for category order: each distinct category gets one entry at the
	 * cursor row where it first appears, and empty categories are named Uncategorized. Example:
	 * Dairy, Dairy, Fruit, null gives [Dairy, Fruit, Uncategorized] at [0, 2, 3]. A category that
	 * reappears later gets no second entry, and an empty cursor returns before the arrays are
	 * replaced.
	 */
	private void prepareSeparators(Cursor cursor) {
		if (!categories_.isEmpty()) categories_.clear();
		if (!positions_.isEmpty()) positions_.clear();
		cursor.moveToFirst();
		if (cursor.getCount() == 0) return;
		String category;
		do {
			int position;
			// In shop mode the store's own category wins over the product's category
			if (current_mode_ == 2 && SORT_SHOP_ID != 1) {
				// The product's category fills in only when Cat is null or empty.
				category = cursor.getString(cursor.getColumnIndex("Cat"));
				if (category == null || category.equals("")) category = cursor.getString(cursor.getColumnIndex("category"));
			}
			else category = cursor.getString(cursor.getColumnIndex("category"));
			position = cursor.getPosition();
			if (category == null || category.equals("")) {
				category = "Uncategorized";
			}
			// The comparison is exact, so categories that differ only in case get separate
			// sections.
			if (isNotTheSameCategory(category)) {				
				categories_.add(category);
				positions_.add(position);
			}
		} while (cursor.moveToNext());
		
		_categories_ = new String[categories_.size()];
		categories_.toArray(_categories_);
		
		_positions_ = new int[positions_.size()];
    for (int i = 0; i < positions_.size(); i++) {
    	_positions_[i] = positions_.get(i);
    }
	}
	
	public boolean isNotTheSameCategory(String newcatg) {
		return !categories_.contains(newcatg);
	}
	
	/**
	 * Hands the section arrays and the row count to the MasterSectionIndexer.
	 */
	public void setIndexer(int[] list_position, String[] list_categories, int count) {
		((MasterSectionIndexer)indexer_).setPositions(list_position);
		((MasterSectionIndexer)indexer_).setSections(list_categories);
    ((MasterSectionIndexer)indexer_).updateCount(count);
	}
	
	/**
	 * Central refresh. It restores the current mode's sort into sort_mode_, then re-applies the
	 * store title in shop mode or hides the store and cart views in prepare mode, and starts the
	 * matching query. Unknown sort values fall back to status order, and exceptions from stale
	 * views or cursors are printed and ignored.
	 */
	public void runSorting() {
		try {
			if (current_mode_ == 2) {
				sort_mode_ = sort_mode_shop_;
				sortListByShop(SORT_SHOP_ID);
			}
			else {
				sort_mode_ = sort_mode_prepare_;
				summary_in_cart_.setVisibility(TextView.INVISIBLE);
				summary_title_cart_.setVisibility(TextView.INVISIBLE);
				title_store_name.setVisibility(TextView.INVISIBLE);
				title_store_head.setVisibility(TextView.INVISIBLE);
				btn_prepare_mode_.requestFocus();
			}
			switch (sort_mode_) {
				case 1:
					sortAlphabetically();
					break;
				case 2:
					sortByCategories();
					break;
				case 3:
					sortByPreferedOrder();
					break;
				case 4:
					sortByStatusOrder();
					break;
				default:
					sortByStatusOrder();
					break;
			}
		} catch (NullPointerException exception) {
			exception.printStackTrace();
		}		
		  catch (StaleDataException exception) {
			  exception.printStackTrace();
		  }
		  catch (IllegalStateException exception) {
			  exception.printStackTrace();
		  }
		  catch (IndexOutOfBoundsException exception) {
			  exception.printStackTrace();
		  }
	}	

  /**
   * Finishes the activity and returns false when the shown list no longer exists, closing an open
   * quantity dialog first; otherwise returns true.
   */
  private boolean checkListExistance() {
		
		Cursor cursor_shopping_list_ = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, 
																																																 new String[] { "_id", "name" }, 
																																																 "_id=" + list_id_, 
																																																 null, 
																																																 null);
		
		if (cursor_shopping_list_ == null || cursor_shopping_list_.getCount() == 0) {
			cursor_shopping_list_.close();
			if (edit_quantity_dialog_ != null && edit_quantity_dialog_.isShowing()) {
				edit_quantity_dialog_.dismiss();
				edit_quantity_dialog_ = null;
				SharedFunction.hideKeyboard(GroceriesListActivity.this);
			}
			((GroceriesListActivity) context_).finish();
			return false;
		}
		else cursor_shopping_list_.close();
		
	  return true;
	}

  // Writes the pending status changes to the database and resets the animation queue
  private void breakSortStatusOrder(boolean isBreak, Exception ex) {
  	// Ends a status-order queue at once. First, each arrList entry whose status differs from the
  	// database is written: its purchaseStatus plus a sequenceStatus for the list row, for the
  	// active store's STOREITEM row and for each other store except 1. Then, unless isBreak is set
  	// after an animation failure, slots still queued are written with sequenceStatus values after
  	// the highest seen. Finally the cursor is requeried, the queue state is reset and a deferred
  	// sync is re-posted.
  	Integer[] temp;
	  // Set first so animateFlyingCell and onAnimationEnd stop chaining while the database is
	  // written.
	  isPause = true;
	  try {
		// Highest sequenceStatus among the arrList entries, used to number the queued rows after
		// them.
		int max = -1;
		if (arrList != null) {
			Iterator<Integer[]> itr = arrList.iterator();
			while (itr.hasNext()) {
				temp = itr.next();
				groceries_cursor_.moveToPosition(temp[0]);
				int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
				if (status != temp[1]) {
					long item = groceries_cursor_.getLong(groceries_cursor_.getColumnIndex("item"));
					int seq_seq_status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequence"));
					long groceries_item_id = groceries_cursor_.getLong(groceries_cursor_.getColumnIndex("_id"));
					
					Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, groceries_item_id);
			  	ContentValues values = new ContentValues();
				
			  	values.put("purchaseStatus", temp[1]);
			  	context_.getContentResolver().update(uri, values, null, null);
					if (SORT_SHOP_ID == 1) {
				  	// With store 1, a checked row takes its arrList sequenceStatus and an
				  	// unchecked row its preferred sequence, which returns it to its place in the
				  	// list order.
				  	if (temp[1] != 1) values.put("sequenceStatus", temp[2]);
				  	else values.put("sequenceStatus", seq_seq_status);
				  	context_.getContentResolver().update(uri, values, null, null);
					}
					else {
						int current_seq_status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
						if (temp[1] != 1) {
							// Checked in a specific store: the list row goes one past the highest
							// sequenceStatus of the other list rows. Example: others at 0 to 5
							// give 6.
							Cursor cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, 
										null, 
										"shoppingList = " + list_id_
										+ " AND (sequenceStatus <> " + current_seq_status + ")", 
										null, 
										"sequenceStatus");
				  		int max1 = -1;
					  	if (cursor.moveToLast()) {
				  			max1 = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
				  		}
					  	max1++;
					  	values.put("sequenceStatus", max1);
					  	if (cursor != null) cursor.close();
						}
						else {
						  	// Unchecked: the row goes right after the last row that precedes it
						  	// both in preferred sequence and in status order; with no such row it
						  	// gets 0.
						  	Cursor cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, 
											null, 
											"shoppingList = " + list_id_
											+ " AND (sequence < " + seq_seq_status + ")"
											+ " AND (sequenceStatus < " + current_seq_status + ")", 
											null, 
											"sequence");
					  		int max1 = -1;
						  	if (cursor.moveToLast()) {
					  			max1 = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
					  		}
						  	max1++;
						  	values.put("sequenceStatus", max1);
						  	if (cursor != null) cursor.close();
						}
						context_.getContentResolver().update(uri, values, null, null);
						
						groceries_cursor_.moveToPosition(temp[0]);
						// _idStore exists only in the three-table projection, so this branch needs
						// a store-joined cursor.
						long str_item_id = groceries_cursor_.getLong(groceries_cursor_.getColumnIndex("_idStore"));
						uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, str_item_id);
				  	values.put("sequenceStatus", temp[2]);
				  	context_.getContentResolver().update(uri, values, null, null);
					}
					
					Cursor cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, 
																	null, 
																	"item = " + item, 
																	null, 
																	null);
					if (cursor.moveToFirst()) {
						do {
							int store_id = cursor.getInt(cursor.getColumnIndex("store"));
							// Store 1 and the active store were handled above; every other store
							// holding the product is renumbered in its STOREITEM rows by the same
							// rule.
							if (store_id != 1 && store_id != SORT_SHOP_ID) {
								int sequence_status = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
								long str_item_id = cursor.getLong(cursor.getColumnIndex("_id"));
								
								Cursor cursor_ = context_.getContentResolver().query(StoreItem.CONTENT_URI, 
												null, 
												"store = " + store_id
												+ " AND (sequenceStatus <> " + sequence_status + ")", 
												null, 
												"sequenceStatus");
												
								int max1 = -1;
							  if (cursor_.moveToLast()) {
							  	max1 = cursor_.getInt(cursor_.getColumnIndex("sequenceStatus"));
							  }
							  	
							  if (cursor_ != null) cursor_.close();
								uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, str_item_id);
							  values.clear();
							  if (temp[1] != 1) {
									max1++;
							  	values.put("sequenceStatus", max1);
							  }
							  else {
							  	String selection = "shoppingList=" + list_id_
							  			+ " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (SHOPPINGLISTITEM.sequence < "
							  			+ seq_seq_status + ") AND (STOREITEM.sequenceStatus < " + sequence_status
							  			+ ") AND (STOREITEM.store = " + store_id + ")";
							  	cursor_ = context_.getContentResolver().query(Sorting.CONTENT_URI_THREE_TABLES, 
															sSortingProjectionAisle, 
															selection, 
															null, 
															"SHOPPINGLISTITEM.sequence");
							  	int max2 = -1;
							  	if (cursor_.moveToLast()) {
							  		max2 = cursor_.getInt(cursor_.getColumnIndex("sequenceStatus"));
							  	}
							  	max2 = max2 + 1;
							  	values.put("sequenceStatus", max2);
							  	if (cursor_ != null) cursor_.close();
							  }
							  context_.getContentResolver().update(uri, values, null, null);
							}
						} while (cursor.moveToNext());
					}
					if (cursor != null) cursor.close();
				}
				  
				if (temp[2] > max) max = temp[2];
			}
		}
		if (!isBreak) {
			try {
				for (int i=0; i < queueCheckItem.length; i++) {
					if (queueCheckItem[i] != null) {
						// Queued rows get consecutive values after the highest seen, so with max 7
						// two queued checked rows become 8 and 9. Unchecked rows keep the values
						// in their queued ContentValues.
						max++;
						int pos = (Integer)queueCheckItem[i][0];
						groceries_cursor_.moveToPosition(pos);
					 	Uri uri = (Uri)queueCheckItem[i][2];
					  ContentValues val = (ContentValues)queueCheckItem[i][3];
					  if (SORT_SHOP_ID == 1) {
						  if (new Integer(val.get("purchaseStatus").toString()) != 1) val.put("sequenceStatus", max);
						  String name = (String)queueCheckItem[i][5];
						  context_.getContentResolver().update(uri, val, null, null);
					  }
					  else {
						  context_.getContentResolver().update(uri, val, null, null);
						  ContentValues values = new ContentValues();
						  if (new Integer(val.get("purchaseStatus").toString()) != 1) values.put("sequenceStatus", max);
							long str_item_id = groceries_cursor_.getLong(groceries_cursor_.getColumnIndex("_idStore"));
							uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, str_item_id);
							context_.getContentResolver().update(uri, values, null, null);
					  }
				  }
				}
			} catch (Exception e) 
				{}
		}
		groceries_cursor_.requery();
	  }
	  catch (Exception e) {
		  GroceryGadgetLog.Log("ERROR: GroceriesListActivity breakSortStatusOrder(): breakSortStatusOrder() failed: " + e.toString());
	  }
	  		
		// The queue state is reset even when writing failed, so the next click starts a fresh
		// queue.
		queueCheckItem = new Object[12][];
		saveStatus = new HashMap<Integer, Integer>();
		currentCheckItem = 0;
		countCheckItem = -1;
		countBind = 0;
		isAnimate = false;
		// A sync that arrived during the animation is handled now; 514 is MSG_UPDATE_AFTER_SYNC.
		if (is_waiting_for_update_) { 
			msg_handler_.sendEmptyMessage(514);
			is_waiting_for_update_ = false;
		}
		// Thread.enumerate copies at most five threads of the current thread group; those named
		// AnimThread are asked to stop by interrupt.
		Thread[] runableThreadArr=new Thread[5]; 
		int enumerateCount=Thread.enumerate(runableThreadArr); 
		for(int i=0;i < enumerateCount;i++) {			
			if (runableThreadArr[i].getName() == "AnimThread")
			runableThreadArr[i].interrupt();
		}			
  }
  
  /**
   * Makes room for item at the front of the checked block in the list's status order. Rows with
   * status above 1, in sequenceStatus order, each move up by one, and item takes the smallest old
   * value. Example: checked rows at 4, 5, 6 move to 5, 6, 7 and item gets 4; without checked rows
   * nothing changes.
   */
  private void insertSequenceStatus(long item) {
  	Cursor cursor = getContentResolver().query(ShoppingListItems.CONTENT_URI, 
								sProjection, 
								"shoppingList=" + list_id_
								+ " AND (purchaseStatus > 1)", 
								null, 
								"sequenceStatus");
		boolean isFirst = true;
  	int seq_seq_status = 0;
		if (cursor.moveToFirst()) {
			do {
				int seq_seq = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
				if (isFirst) {
					seq_seq_status = seq_seq;
					isFirst = false;
				}
		  	String product = cursor.getString(cursor.getColumnIndex("item"));
			  ContentValues values = new ContentValues();
			  seq_seq = seq_seq + 1;
			  values.put("sequenceStatus", seq_seq);
			  getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item=" + product + " AND (shoppingList = " + list_id_ + " )", null);
			} while (cursor.moveToNext());
		}
		if (!isFirst) {
			ContentValues values = new ContentValues();
			values.put("sequenceStatus", seq_seq_status);
			getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item=" + item + " AND (shoppingList = " + list_id_ + " )", null);  		
		}
		if (cursor != null) cursor.close();
  }
  
  /**
   * Same renumbering as insertSequenceStatus, applied to the STOREITEM rows of shop_id for the
   * list's items whose status is above 1.
   */
  private void insertSequenceStatusInShop(long item, int shop_id) {
  	String selection = "shoppingList=" + list_id_
  			+ " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = "
  			+ shop_id + ") AND (SHOPPINGLISTITEM.purchasestatus > 1)";
  	Cursor cursor = getContentResolver().query(Sorting.CONTENT_URI_THREE_TABLES, 
								sSortingProjectionAisle, 
								selection, 
								null, 
								"STOREITEM.sequenceStatus");
		boolean isFirst = true;
  	int seq_seq_status = 0;
		if (cursor.moveToFirst()) {
			do {
				int seq_seq = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
				if (isFirst) {
					seq_seq_status = seq_seq;
					isFirst = false;
				}
		  	String product = cursor.getString(cursor.getColumnIndex("item"));
			  ContentValues values = new ContentValues();
			  seq_seq = seq_seq + 1;
			  values.put("sequenceStatus", seq_seq);
			  getContentResolver().update(StoreItem.CONTENT_URI, values, "item=" + product + " AND (store = " + shop_id + " )", null);
			} while (cursor.moveToNext());
		}
		if (!isFirst) {
			ContentValues values = new ContentValues();
			values.put("sequenceStatus", seq_seq_status);
			getContentResolver().update(StoreItem.CONTENT_URI, values, "item=" + item + " AND (store = " + shop_id + " )", null);  		
		}
		if (cursor != null) cursor.close();
  }  


	/**
	 * Runs on each status-order result before arrList is built. It scans for an unchecked row that
	 * follows a row of another status, meaning the stored order no longer groups statuses. If it
	 * finds one, every store except 1 and then the list are renumbered so that sequenceStatus
	 * equals the row's index in purchaseStatus order, and groceries_cursor_ is replaced by a fresh
	 * managed query in the active order. Example: statuses 1, 2, 1 trigger the renumbering; 1, 1,
	 * 2 do not.
	 */
	private void checkAndChangeSeqStatus()
	{
		is_checking_sequence_status_ = true;

		// Look for an unpurchased item that follows an item with another status
		int statusCheck = 1; 
		boolean isChange = false;
		if (groceries_cursor_.moveToFirst())
		{
			do {
				int status = groceries_cursor_.getInt(
						groceries_cursor_.getColumnIndex("purchaseStatus")
						);

				// statusCheck starts at 1, so the first row can never trigger.
				if (statusCheck != 1 && status == 1){ 
					isChange = true;
					break;
				}
				statusCheck = status;												
			} while (groceries_cursor_.moveToNext());

		}

		// The order is out of date: renumber the sequence status of the items
		if (isChange){ 
			// Renumber the items of every store
			Cursor cursor_add = getContentResolver().query(Stores.CONTENT_URI, null, null, null, null);
			if (cursor_add.moveToFirst()) {
				do {
					int shop = cursor_add.getInt(
							cursor_add.getColumnIndex("_id"));
					if (shop != 1){

						String selection = "shoppingList=" + list_id_
								+ " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID)"
								+ " AND (SHOPPINGLISTITEM.item = STOREITEM.item)"
								+ " AND (STOREITEM.store = " + shop + ")";

						// Rows of the same status keep whatever order the provider returns, as
						// purchaseStatus is the only sort key.
						groceries_cursor_ = managedQuery(Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null, 
								"SHOPPINGLISTITEM.purchaseStatus");	
						if (groceries_cursor_.moveToFirst())
						{
							if (groceries_cursor_.getCount() > 0)
							{ //Update items
								do {
									ContentValues values = new ContentValues();
									// The row's index in this order becomes its sequenceStatus: 0,
									// 1, 2 and so on.
									values.put("sequenceStatus", groceries_cursor_.getPosition());
									int id = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("item"));
									getContentResolver().update(StoreItem.CONTENT_URI, values, "store=" + shop + " AND (item=" + id + ")", null);
								}

								while (groceries_cursor_.moveToNext());
							}
						}
					}
				}
				while (cursor_add.moveToNext());
			}

			if (cursor_add != null) {
				cursor_add.close();
			}

			String selection = "shoppingList = " + list_id_;
			groceries_cursor_ = managedQuery(ShoppingListItems.CONTENT_URI, sProjection, selection, null, "purchaseStatus");
			if (groceries_cursor_.moveToFirst())
			{
				if (groceries_cursor_.getCount() > 0)
				{ // update items
					do {
						ContentValues values = new ContentValues();

						values.put("sequenceStatus", groceries_cursor_.getPosition());
						int id = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("item"));

						getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "shoppingList=" + list_id_ + " AND (item = " + id + " )", null);
					}
					while (groceries_cursor_.moveToNext());
				}
			}

			// The replacement cursor uses the same join and order as sortByStatusOrder, so the
			// token 58 handler keeps reading the expected columns.
			if(current_mode_ == 2 && SORT_SHOP_ID != 1){ 
				selection = "shoppingList=" + list_id_
						+ " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID)"
						+ " AND (SHOPPINGLISTITEM.item = STOREITEM.item)"
						+ " AND (STOREITEM.store = " + SORT_SHOP_ID + ")";

				groceries_cursor_ = managedQuery(Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null, 
						"STOREITEM.sequenceStatus");							
			}else{
				groceries_cursor_ = managedQuery(ShoppingListItems.CONTENT_URI, sProjection, "shoppingList = " + list_id_, null, "sequenceStatus");
			}
			groceries_cursor_.requery();       
		}

		is_checking_sequence_status_ = false;
	}


	/**
	 * Re-reads both tax percentages; updateAfterSync calls it.
	 */
	private void setTaxes()
	{
		tax1_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax1", this));
		tax2_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax2", this));
	}

	/**
	 * Opens the product at the given adapter position for editing; the result returns as request
	 * 257. getItem positions the shared cursor directly at that position.
	 */
	private void startProductDetails(int position)
	{
		Cursor cursor = (Cursor) list_.getAdapter().getItem(position);
		long product_id = cursor.getLong(cursor.getColumnIndex("item"));

		Intent intent = new Intent(this, ProductDetailsActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("com.soldevel.android.grocerygadget.product_id", product_id);
		intent.putExtra("com.soldevel.android.grocerygadget.shoplist_id", list_id_);
		startActivityForResult(intent, 257);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only stores above 1 are saved, matching the check in onCreate.
		if(SORT_SHOP_ID > 1){
			outState.putInt("store_id", SORT_SHOP_ID);
		}
	}

	/**
	 * Finds the controls and wires the mode buttons, the add and barcode buttons, the summary and
	 * title bars, the store chooser shell and the shop arrow.
	 */
	private void prepareViews()
	{
		btn_shop_mode_ = (Button) findViewById(R.id.btn_shop_mode);
		btn_prepare_mode_ = (Button) findViewById(R.id.btn_prepare_mode);


		btn_shop_mode_.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// Acts on ACTION_DOWN and returns false, so the button still receives the rest of
				// the gesture.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					setActivityState(2);
					if(GroceryGadgetApplication.VERSION == 0){
						saveMoment(getString(R.string.moment_switch_prepare_shop), true);
					}
				}
				return false;
			}
		});

		btn_prepare_mode_.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{			
					// Only a switch from shop mode counts, and the store is reset to 1 before the
					// mode changes.
					if( current_mode_ == 2){ 
						summary_in_cart_.setVisibility(View.INVISIBLE);
						summary_title_cart_.setVisibility(View.INVISIBLE);
						SORT_SHOP_ID = 1;
						setActivityState(1);
						if(GroceryGadgetApplication.VERSION == 0){
							saveMoment(getString(R.string.moment_switch_prepare_shop), true);
						}
					}
				}
				return false;
			}
		});

		btn_shop_mode_.requestFocus();		

		ImageButton btn_add_product = (ImageButton) findViewById(R.id.btn_add_product);
		btn_barcode = (ImageButton) findViewById(R.id.btn_barcode);
		// The master list returns the chosen product ids as request 256, which SaveItemsTask then
		// adds.
		btn_add_product.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(GroceriesListActivity.this, MasterGroceriesListActivity.class);
				intent.putExtra("com.soldevel.android.grocerygadget.ListId", list_id_);
				startActivityForResult(intent, 256);
			}
		});

		// Scanning exists only in the full version on devices with a camera; otherwise the button
		// is hidden.
		if ((GroceryGadgetApplication.VERSION != 0) && SharedFunction.featureAvailable(getApplicationContext(), PackageManager.FEATURE_CAMERA)){
			btn_barcode.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					SharedPreferences prefs = getSharedPreferences(DONT_SHOW_PREFS, MODE_PRIVATE);
					boolean dont_show = prefs.getBoolean(DONT_SHOW_BARCODE_MSG, false);
					boolean isDeviceInRiskGroup = isRiskGroupDeviceModel();

					// On matched devices the scanner choice dialog (10) comes first, unless it was
					// turned off for good or this click comes from that dialog.
					if (isDeviceInRiskGroup && !dont_show && !is_dont_show_choose_barcode_dialog_){
						showDialog(10);
					}else{
						if (use_zxing_){ //use external scanner
							// The first external scan after a resume asks about multiscan (9); its
							// answer clicks again with the flag cleared.
							if (is_should_show_multiscan_dialog_){
								showDialog(9);
							}
							else {
								new IntentIntegrator(GroceriesListActivity.this).initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);

							}
							// In single-scan mode, the next wait dialog shows the barcode message.
							if (!use_multiscan_){//single scan mode
								is_zxing_used_ = true;
							}

						}
						else {  //use internal scanner	
							// The built-in scanner reads store, list and add mode from static
							// fields on CaptureActivity, so they are set before it starts; its
							// result returns as request 258.
							CaptureActivity.id_store = SORT_SHOP_ID;
							CaptureActivity.list_id = list_id_;
							Intent intent = new Intent("com.soldevel.android.grocerygadget.barcode.SCAN");
							intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
							CaptureActivity.isAdd = true;
							startActivityForResult(intent, 258);
						}

					}
				}
			});
		}
		else{
			btn_barcode.setVisibility(View.INVISIBLE);
		}

		View layout = findViewById(R.id.RLayout_screen_shoppinglist);
		// 0 is View.VISIBLE.
		layout.setVisibility(0);

		button_bar_ = (LinearLayout) findViewById(R.id.done_discard_buttonbar);
		button_bar_.setVisibility(View.GONE);

		// groups panel
		group_panel_ = (LinearLayout) findViewById(R.id.group_panel);
		group_panel_.setVisibility(View.GONE);

		//Summary bar for changing modes	
		SummaryView sum_panel = (SummaryView) findViewById(R.id.summary_panel);
		// Two SummaryView instances share ids. The panel (mode 1) holds the totals; in the title
		// bar (mode 2), incart_title serves as the store heading, inlist_sum as the list name and
		// incart_sum as the store name.
		sum_panel.setMode(1);
		summary_in_list_= (TextView)sum_panel.findViewById(R.id.inlist_sum);			
		summary_in_cart_= (TextView)sum_panel.findViewById(R.id.incart_sum);	
		summary_title_cart_= (TextView)sum_panel.findViewById(R.id.incart_title);
		SummaryView sum_title = (SummaryView) findViewById(R.id.summary_title);
		sum_title.setMode(2);
		title_store_head= (TextView)sum_title.findViewById(R.id.incart_title);	
		if (GroceryGadgetApplication.VERSION == 0){
			title_store_head.setVisibility(View.INVISIBLE);
		}
		title_list_name= (TextView)sum_title.findViewById(R.id.inlist_sum);
		title_store_name= (TextView)sum_title.findViewById(R.id.incart_sum);
		if (GroceryGadgetApplication.VERSION == 0){
			title_store_name.setVisibility(View.INVISIBLE);
		}

		// Created up front, because setContextShopListDialog builds a chooser only while this
		// field is non-null.
		list_shop_dialog_ = new ContextMenuDialog(this);

		drb_shop_arrow_ = getResources().getDrawable(R.drawable.shop_arrow);
		drb_shop_arrow_.setBounds(0,0,25,4);
	}

	public ImageButton getBarcodeButton(){
		return btn_barcode;
	}

	private void updateSequences(int from, int to)
	{
	}

	private boolean isRiskGroupDeviceModel()
	{
		// Compares the device manufacturer with a fixed name to decide whether the scanner choice
		// dialog is offered.
		return Build.MANUFACTURER.equals("Motorola");
	}

	private boolean checkExternalScannerInstalled()
	{
		// Returns true when the package manager knows the external scanner package.
		PackageManager packageManager = getPackageManager();
		boolean installed = false;
		try {
			// throws if the package is not installed
			packageManager.getInstallerPackageName("com.google.zxing.client.android");
			installed = true;
		} catch (Exception e) {
		}
		return installed;
	}

	/**
	 * Free-version bookkeeping of unchecked rows. bindView passes each row's status, so statuses 1
	 * and 4 count up; getNextPurchaseStatus passes -2 when a row goes from 1 to 2 and -4 when it
	 * goes from 2 to 4. Each call cancels a pending completion moment, and when the count reaches
	 * 0 a new one is sent after 2 seconds. Example: three unchecked rows bound give 3, and three
	 * checks bring it to 0.
	 */
	private void updateCheckedItemsCounter(int status)
	{
		if (status == 1 || status == -4 || status == 4){
			uncheckedCounter++;
		}
		else if (status == -2){
			uncheckedCounter--;
		}
		Log.e("updateCheckedItemsCounter", "Unchecked counter " + uncheckedCounter);
		msg_handler_.removeMessages(518);
		if (uncheckedCounter == 0){
			// every item is handled: report the completed list with delay
			Message msg = msg_handler_.obtainMessage(518);
			msg.arg1 = 0;
			msg.obj = getResources().getString(R.string.moment_completing_list);
			msg_handler_.sendMessageDelayed(msg, 2000L);
		}
	}

	/**
	 * Adapter whose rows come from arrList and whose data comes from the shared cursor: the row
	 * count is arrList's size, and getView binds the cursor row named by each entry. It also
	 * answers section and pinned-header queries from indexer_ and hosts the checkbox and quantity
	 * listeners.
	 */
	public class GroceriesAdapter extends BaseAdapter implements SectionIndexer, TouchInterceptorPlusPinnedHeader.PinnedHeaderAdapter
	{
		/**
		 * Refreshes the totals 500 ms after each change, unless an animation queue is pending or
		 * rows are being reordered by drag.
		 */
		private class GroceriesDataSetObserver extends DataSetObserver
		{
			Context context_;

			public GroceriesDataSetObserver(Context context)
			{
				context_ = context;
			}

			@Override
			public void onChanged()
			{
				super.onChanged();
				// countBind restarts because the list is about to bind its rows again.
				countBind = 0;
				if(!isAnimate && !is_changing_items_order_){
					// set summary for actual list with delay
					msg_handler_.postDelayed(set_summary_task_, 500L);
				}
			}
		}

		private Cursor cursor_;
		/**
		 * One-second idle timer that every status-order click restarts; when it fires, the queued
		 * rows start animating.
		 */
		private CountDownTimer timerUserActive;

		private final String[] sProductProjection = { "_id", "name", "category", "price", 
			"image", "imageUri", "coupon", "useTax1", "useTax2" };

		/**
		 * Checkbox image per purchase status: 1 empty, 2 blue, 4 red. Other statuses have no
		 * image.
		 */
		private final HashMap<Integer, Integer> sStatusImages = new HashMap<Integer, Integer>();

		private Context context_;
		private LayoutInflater inflater_;
		private DataSetObserver mDataSetObserver;
		private Resources res_;

		public GroceriesAdapter(Context context, Cursor cursor)
		{
			sStatusImages.put(1, R.drawable.checkbox_mark_empty);
			sStatusImages.put(2, R.drawable.checkbox_mark_blue);
			sStatusImages.put(4, R.drawable.checkbox_mark_red);
			context_ = context;
			inflater_ = LayoutInflater.from(context);
			mDataSetObserver = new GroceriesDataSetObserver(context);
			// The adapter observes itself, so every notifyDataSetChanged reaches
			// GroceriesDataSetObserver.
			registerDataSetObserver(mDataSetObserver);
			res_ = context.getResources();
			setCursor(cursor);
		}

		/**
		 * null is ignored, so the previous cursor stays in place.
		 */
		public void setCursor(Cursor c)
		{
			if (c != null){
				cursor_ = c;
			}
		}

		/**
		 * Moves the cursor to choosed_item_position_ on every call, so callers reposition it
		 * before reading. Returns null when the cursor is missing or closed.
		 */
		public Cursor getCursor()
		{
			if (cursor_ != null && !cursor_.isClosed()){
				cursor_.moveToPosition(choosed_item_position_);
				return cursor_;
			}
			return null;
		}

		@Override
		public int getCount()
		{
			// Counts arrList entries, not cursor rows, so rows appear only after a query result
			// has built arrList.
			return arrList != null ? arrList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			if (cursor_ != null){
				// Returns the shared cursor itself, moved to position, so the caller must read it
				// before anything else moves it.
				cursor_.moveToPosition(position);
				return cursor_;
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			long id = 0L;
			try {
				// Returns 0 when there is no cursor or no row at position; a stale cursor is
				// logged and also gives 0.
				if (cursor_ != null && !cursor_.isClosed() && cursor_.moveToPosition(position)){
					id = cursor_.getLong(cursor_.getColumnIndexOrThrow("_id"));
				}
			} catch (StaleDataException e) {
				GroceryGadgetLog.Log("ERROR: GroceriesListActivity getItemId(): getItemId() failed: " + e.toString());
			}
			return id;
		}

		/**
		 * Holds the row's views. An inflated row gets the prepare-mode or the shop-mode fields,
		 * depending on the mode at inflation.
		 */
		private class ViewHolder{
			TextView title;
			TextView category;
			TextView quantity;
			TextView quantity_shop;
			TextView price;
			ImageView image;
			ImageView decrease;
			ImageView increase;
			ImageView coupon;
			ImageView status;
			ImageView drag_field;
			ImageView remark_icon;
			LinearLayout prepare_click;
		}

		/**
		 * Binds the row at the cursor's current position, which getView set; in shop mode, rows
		 * with quantity "0" are left unbound. Prepare mode wires the quantity buttons and tap
		 * targets. Shop mode shows the checkbox for statusValue, which comes from arrList and may
		 * differ from the database while clicks are queued. Both modes then fill name, category,
		 * price, image and icons from a Products query.
		 */
		private void bindView(View view, int statusValue, int pos) {
			if((current_mode_ == 1) || ((current_mode_ == 2) && !cursor_.getString(cursor_.getColumnIndex("quantity")).equals("0"))){
				ViewHolder holder = (ViewHolder)view.getTag();

				TextView title = holder.title;
				TextView category = holder.category;
				// Category order shows the category in the section header, so the row hides its
				// own.
				if(sort_mode_ == 2){
					category.setVisibility(View.INVISIBLE);
				}
				TextView price = holder.price;
				ImageView remark_icon = holder.remark_icon;
				ImageView coupon_icon = holder.coupon;
				TextView quantity;
				ImageView increase;
				ImageView decrease;
				ImageView image = null;
				final int c_position = pos;
				String quantitityStr;
				String sub;

				if(current_mode_ == 1){
					quantity = holder.quantity;
					increase = holder.increase;
					decrease = holder.decrease;
					final ImageView drag_field = holder.drag_field;

					// The drag handle shows only in preferred order, the order that the drop
					// listener rewrites.
					if(3 == sort_mode_){
						drag_field.setVisibility(View.VISIBLE);
					}else{
						drag_field.setVisibility(View.GONE);
					}

					LinearLayout prepare_click = holder.prepare_click;
					prepare_click.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setSelected(true);
							startProductDetails(c_position);
						}
					});

					try{
						final TextView quantity_ = quantity;
						// Each listener keeps the cursor row it was bound to; updateDbQuantity
						// later moves the cursor there to write the quantity.
						increase.setOnClickListener(new OnCounterButtonClickListner(context_, cursor_.getPosition()) {
							@Override
							public void onClick(View v) {
								Double value = Double.valueOf((String) quantity_.getText());
								value = value + 1;
								// Values are rounded to two decimals and shown without a fraction
								// when it is just 0. Example: text 2.0 shows as 2 and 1.5 stays
								// 1.5.
								String quantitityStr = new Double(SharedFunction.formatDouble(value, 2)).toString();
								String sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);

								if(sub.length() == 1 && sub.equals("0")){
									quantity_.setText(String.valueOf(value.intValue()));
								}else{
									quantity_.setText(quantitityStr);
								}

								// A save still pending from this listener is cancelled, so quick
								// taps save only the last value, 500 ms after the last tap.
								handler_.removeMessages(515);

								Message save_msg = handler_.obtainMessage(515);
								save_msg.obj = value;
								handler_.sendMessageDelayed(save_msg, 500);//0.5 sec delay
							}
						});

						decrease.setOnClickListener(new OnCounterButtonClickListner(context_, cursor_.getPosition()) {
							@Override
							public void onClick(View v) {
								Double value = Double.valueOf((String) quantity_.getText());
								// Above 1 the value drops by one; between 0 and 1, such as 0.5, it
								// becomes 0; at 0 a further tap asks to delete the row.
								if(value > 0){
									if(value>1){
										value = value - 1;

										String quantitityStr = new Double(SharedFunction.formatDouble(value, 2)).toString();
										String sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);

										if(sub.length() == 1 && sub.equals("0")){
											quantity_.setText(String.valueOf(value.intValue()));
										}else{
											quantity_.setText(quantitityStr);
										}
									}else{// value <=1
										value = 0.0;
										quantity_.setText("0");
									}

									handler_.removeMessages(515);

									Message save_msg = handler_.obtainMessage(515);
									save_msg.obj = value;
									handler_.sendMessageDelayed(save_msg, 500);//0.5 sec delay
								}
								else{//value=0
									// 513 is MSG_DELETE_ITEM, which opens the delete confirmation.
									Message msg = msg_handler_.obtainMessage(513, position_, 0);
									msg_handler_.sendMessage(msg);
								}
							}
						});

						final long product_id = cursor_.getLong(cursor_.getColumnIndex("item"));
						final long item_id = cursor_.getLong(cursor_.getColumnIndex("_id"));
						quantity_.setOnClickListener(new OnCounterButtonClickListner(context_, cursor_.getPosition()) {
							@Override
							public void onClick(View v) {
								// A dialog that is not showing may belong to another row, so it is
								// built anew. The quantity before editing is recorded when it is built.
								if(edit_quantity_dialog_ == null || !edit_quantity_dialog_.isShowing()){
									edit_quantity_before_edition_quantity_ = Double.valueOf(quantity_.getText().toString());
									createEditQuantityDialog(product_id,item_id).show();
								}
								else{
									edit_quantity_dialog_.show();
								}

								// The product name sits in the row's info box, two parents above
								// the tapped quantity view.
								TextView product_name = (TextView) ((View) v.getParent().getParent())
										.findViewById(R.id.product_info_text_box)
										.findViewById(R.id.product_name);

								String str_title = getString(R.string.edit_quantity_title, product_name.getText());
								edit_quantity_dialog_.setTitle(str_title);
								SharedFunction.showKeyboard(GroceriesListActivity.this);

								((EditText) edit_quantity_dialog_.findViewById((R.id.edit_text_field))).setText(((TextView) v).getText());
								((EditText) edit_quantity_dialog_.findViewById((R.id.edit_text_field))).selectAll();
							}
						});
					}
					catch(StaleDataException sde){
					}

					try{
						Double value = Double.parseDouble(cursor_.getString(cursor_.getColumnIndex("quantity")));
						quantitityStr = new Double(SharedFunction.formatDouble(value, 2)).toString();
						sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);

						if(sub.length() == 1 && sub.equals("0")){
							quantity.setText(String.valueOf(value.intValue()));
						}else{
							quantity.setText(quantitityStr);
						}
					}
					catch(NumberFormatException nfe){
						nfe.printStackTrace();
					}
					catch(NullPointerException npe){
						npe.printStackTrace();
					}
					catch(StaleDataException sde){
						sde.printStackTrace();
					}
				}//current_mode_ == 1
				else{//current_mode_ == 2
					TextView quantity_shop = holder.quantity_shop;
					image = holder.image;
					ImageView status = holder.status;
					try{
						// An unknown status has no image; unboxing the missing entry throws the
						// NullPointerException caught below.
						status.setImageResource(sStatusImages.get(statusValue));
						if (GroceryGadgetApplication.VERSION == 0){
							updateCheckedItemsCounter(statusValue);
						}
					}
					catch(NullPointerException npe){
						npe.printStackTrace();
					}

					// A new listener per bind captures the cursor row as it is now.
					status.setOnClickListener(new OnCheckBoxClickListner(view, context_, cursor_));

					// While a clear-all is in effect, checkboxes stay enabled; otherwise they are
					// disabled in status order while a queue animates.
					if(!isClear) {
						if(isBlock && sort_mode_ == 4) {
							status.setEnabled(false);
						} else {
							status.setEnabled(true);
						}
					} else {
						status.setEnabled(true);
					}

					Double value = Double.parseDouble(cursor_.getString(cursor_.getColumnIndex("quantity")));

					quantitityStr = new Double(SharedFunction.formatDouble(value, 2)).toString();
					sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);

					if(sub.length() == 1 && sub.equals("0")){
						quantity_shop.setText(String.valueOf(value.intValue()));
					}else{
						quantity_shop.setText(quantitityStr);
					}

				}//current_mode_ == 2

				try{
					Cursor productCursor_;
					String id_product_ = cursor_.getString(cursor_.getColumnIndex("item"));
					// One product query per bound row, closed at the end of the block.
					productCursor_ = context_.getContentResolver().query(Products.CONTENT_URI, sProductProjection, "_id=" + id_product_, null, null);

					if(productCursor_ != null){
						productCursor_.moveToFirst();
						title.setText(productCursor_.getString(productCursor_.getColumnIndex("name")));

						if(sort_mode_ != 2){
							String catgr = getCategory(productCursor_, context_);
							category.setText(catgr);
						}

						if(current_mode_ == 2){
							String strPrice = getPrice(productCursor_, context_);
							// The free version hides prices; the full version colours them with
							// getColorPrice.
							if(GroceryGadgetApplication.VERSION == 0){
								price.setVisibility(View.INVISIBLE);
							}
							else{
								price.setTextColor(res_.getColor(getColorPrice(id_product_, context_)) );
								price.setText(SharedFunction.setToFormatPrice(strPrice));
							}
						}

						String uri = productCursor_.getString(productCursor_.getColumnIndex("image"));
						// Images show only in shop mode and only when the preference allows; a
						// missing image becomes the camera icon.
						if(current_mode_ == 2){
							if(!visible_images_){
								image.setVisibility(View.GONE);
							}
							else{
								image.setVisibility(View.VISIBLE);
								if(!SharedFunction.GetProductImage(uri, image, inflater_.getContext().getContentResolver())){
									image.setImageResource(R.drawable.camera);
								}
							}
						}

						String coupon = productCursor_.getString(productCursor_.getColumnIndex("coupon"));
						String remark = cursor_.getString(cursor_.getColumnIndex("memo"));

						// The coupon and memo icons show when their text is non-empty.
						if((coupon != null) && coupon.length() >0){
							coupon_icon.setVisibility(View.VISIBLE);
						} else {
							coupon_icon.setVisibility(View.INVISIBLE);
						}

						if((remark != null) && remark.length() >0){
							remark_icon.setVisibility(View.VISIBLE);
						} else {
							remark_icon.setVisibility(View.INVISIBLE);
						}

						productCursor_.close();
					}
				}
				catch(StaleDataException sde){sde.printStackTrace();}

			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Maps the list position to the cursor row and status stored in arrList, inflates a
			// row when none is given, collapses prepare-mode table columns and binds the row.
			// Shop-mode rows with quantity 0, an empty cursor and any caught exception each give
			// an invisible or empty View.
			View contentView_ = convertView;
			try{
				Integer[] obj = arrList.get(position);
				int pos = obj[0];
				int status = obj[1];

				if((cursor_!=null && cursor_.getCount() > 0)){
					cursor_.moveToPosition(pos);

					if (convertView == null) {

						// Shop-mode rows with quantity 0 become a blank invisible View; bindView
						// skips such rows by the same quantity test.
						if(!((current_mode_ == 1) || ((current_mode_ == 2) && !cursor_.getString(cursor_.getColumnIndex("quantity")).equals("0")))){
							contentView_ = new View(context_);
							contentView_.setVisibility(View.INVISIBLE);
						}
						else{
							contentView_ = inflater_.inflate(R.layout.groceries_row, parent, false);
						}

						ViewHolder holder = new ViewHolder();

						holder.title = (TextView) contentView_.findViewById(R.id.product_name);
						holder.category = (TextView) contentView_.findViewById(R.id.product_category);
						holder.remark_icon = (ImageView) contentView_.findViewById(R.id.product_remarks);
						holder.coupon = (ImageView) contentView_.findViewById(R.id.product_coupon);

						if(current_mode_ == 1) {
							holder.quantity = (TextView) contentView_.findViewById(R.id.product_quantity);
							holder.increase = (ImageView) contentView_.findViewById(R.id.product_increase);
							holder.decrease = (ImageView) contentView_.findViewById(R.id.product_decrease);
							holder.drag_field = (ImageView) contentView_.findViewById(R.id.dragndrop_icon);
							holder.prepare_click = (LinearLayout) contentView_.findViewById(R.id.product_info_text_box);
						} else {
							holder.quantity_shop = (TextView) contentView_.findViewById(R.id.product_quantity_shop);
							holder.price = (TextView) contentView_.findViewById(R.id.product_price);
							holder.status = (ImageView) contentView_.findViewById(R.id.product_checkbox);
							holder.image = (ImageView) contentView_.findViewById(R.id.product_image);
						}
						contentView_.setTag(holder);

					} else {
						ViewHolder tag = (ViewHolder) contentView_.getTag();
					}

					countBind = position;

					if(contentView_.getVisibility() == View.VISIBLE){
						TableLayout table = (TableLayout) contentView_.findViewById(R.id.shopping_lists_raw_table);
						// Prepare mode shows table columns 3 and 7 and collapses 1, 2 and 6.
						if(current_mode_ == 1){
							table.setColumnCollapsed(3, false);
							table.setColumnCollapsed(7, false);
							table.setColumnCollapsed(1, true);
							table.setColumnCollapsed(2, true);
							table.setColumnCollapsed(6, true);
						}
					}

					bindView(contentView_, status, pos);

					// Section headers are added only in category order and only to rows that are
					// shown.
					if((sort_mode_ == 2) &&
							((current_mode_ == 1) || ((current_mode_ == 2) && !cursor_.getString(cursor_.getColumnIndex("quantity")).equals("0")))){
						bindSectionHeader(contentView_, position);
					}

				}
				else{
					contentView_ = new View(context_);
					contentView_.setVisibility(View.INVISIBLE);
				}
			}
			catch(IndexOutOfBoundsException iobe){
				contentView_ = new View(context_);
				iobe.printStackTrace();
			}
			catch(StaleDataException sde){
				contentView_ = new View(context_);
				sde.printStackTrace();
			}
			catch(NullPointerException npe){
				contentView_ = new View(context_);
				npe.printStackTrace();
			}
			catch(IllegalStateException ise){
				contentView_ = new View(context_);
				ise.printStackTrace();
			}

			return contentView_;
		}

		/**
		 * Shows the section title on the row where its section starts. Example: with sections
		 * starting at 0, 2 and 3, position 2 lies in section 1, which starts at 2, so it gets the
		 * header; position 1 does not.
		 */
		private void bindSectionHeader(View itemView, int position) {
			final int section = getSectionForPosition(position);

			if (getPositionForSection(section) == position) {
				String title = (String) indexer_.getSections()[section];
				setSectionHeader(title, itemView);
			}
		}

		@Override
		public int getItemViewType(int position) {
			// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not keep these rows for
			// reuse.
			return -1;
		}

		public void setSectionHeader(String title, View view) {
			TextView header = (TextView)view.findViewById(R.id.header_view_shoppinglist);
			header.setText(title);
			header.setTextSize(14);
			header.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			header.setVisibility(View.VISIBLE);
		}

		/**
		 * Price as text: the product's price for store 1, otherwise the STOREITEM price for the
		 * active store; "0.00" when no row or no value exists.
		 */
		private String getPrice(Cursor productCursor,Context context){
			String price = "0.00";
			if(SORT_SHOP_ID.intValue() == 1){
				price = productCursor.getString(productCursor.getColumnIndex("price"));
			}
			else{
				String id_product = productCursor.getString(productCursor.getColumnIndex("_id"));
				Cursor cursor_storeItem = context.getContentResolver().query(StoreItem.CONTENT_URI,
						null,"item=" + id_product +" AND(store=" + String.valueOf(SORT_SHOP_ID) + ")", null, null);

				if(cursor_storeItem == null){
					return price;
				}
				cursor_storeItem.moveToFirst();
				if(cursor_storeItem.getCount() == 0){
					cursor_storeItem.close();
					return price;
				}
				price = cursor_storeItem.getString(cursor_storeItem.getColumnIndex("price"));
				cursor_storeItem.close();

			}

			if(price==null){price="0.00";}
			return price;
		}

		/**
		 * Category as text, chosen the same way as getPrice; missing or empty values become the
		 * empty-string resource.
		 */
		private String getCategory(Cursor productCursor, Context context){
			String category = context.getString(R.string.empty);
			if(SORT_SHOP_ID.intValue() == 1){
				category = productCursor.getString(productCursor.getColumnIndex("category"));
			}
			else{
				String id_product = productCursor.getString(productCursor.getColumnIndex("_id"));
				Cursor cursor_storeItem = context.getContentResolver().query(StoreItem.CONTENT_URI,
						null,"item=" + id_product +" AND(store=" + String.valueOf(SORT_SHOP_ID) + ")", null, null);

				if(cursor_storeItem == null){
					return category;
				}
				cursor_storeItem.moveToFirst();
				if(cursor_storeItem.getCount() == 0){
					cursor_storeItem.close();
					return category;
				}
				category = cursor_storeItem.getString(cursor_storeItem.getColumnIndex("category"));
				cursor_storeItem.close();
			}

			if(category==null || category.length()==0){category = context.getString(R.string.empty);}
			return category;
		}

		/**
		 * Colour for a price in the active store. It is white when there is no store row, when
		 * store 1 is active with a single row, or when the price is 0. It is red when another
		 * store except 1 offers a lower positive price, and green otherwise. Example: 2.50 here
		 * and 2.20 elsewhere gives red; 2.80 or 0 elsewhere gives green.
		 */
		private int getColorPrice(String id_product, Context context){
			int color = R.color.white;
			double current_price;
			Cursor cursor_storeItem;

			if(id_product==null || id_product.length()==0 || context ==null) return color;

			cursor_storeItem = context.getContentResolver().query(StoreItem.CONTENT_URI,
					null,"item=" + id_product +" AND(store=" + String.valueOf(SORT_SHOP_ID) + ")", null, null);

			if(cursor_storeItem == null){return color;}
			cursor_storeItem.moveToFirst();

			if(cursor_storeItem.getCount()==0){
				cursor_storeItem.close();
				return color;
			}

			if(cursor_storeItem.getCount()==1 && SORT_SHOP_ID == 1)//if current store found only in default store
			{
				cursor_storeItem.close();
				return color;//then current store price = default price, not color
			}

			current_price = cursor_storeItem.getDouble(cursor_storeItem.getColumnIndex("price"));
			if(current_price == 0)
			{
				cursor_storeItem.close();
				return color;
			}

			cursor_storeItem.close();

			// The active store is part of this list too; its equal price is not lower, so it
			// cannot make the colour red.
			cursor_storeItem = context.getContentResolver().query(StoreItem.CONTENT_URI,
					null,"item=" + id_product +" AND(store <> 1)", null, null);

			if(cursor_storeItem == null){return color;}
			cursor_storeItem.moveToFirst();

			double price;
			do{
				price = cursor_storeItem.getDouble(cursor_storeItem.getColumnIndex("price"));

				if(price < current_price && price > 0){
					cursor_storeItem.close();
					return R.color.red;
				}
			}
			while(cursor_storeItem.moveToNext());

			cursor_storeItem.close();
			return R.color.green;
		}

		@Override
		public int getPositionForSection(int section) {
			return indexer_.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return indexer_.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			// Falls back to a single blank section when no indexer exists.
			return indexer_ == null ? new String[]{" "} : indexer_.getSections();
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView from_section = (TextView) header.findViewById(R.id.header_text);

			int section = getSectionForPosition(position);
			// Sets the floating header's text to the section of the first visible row; -1 means no
			// section.
			if (section != -1) {
				String title = (String) indexer_.getSections()[section];
				from_section.setText(title);
			}
		}

		//section header state: 0 gone, 1 visible, 2 pushed up
		@Override
		public int getPinnedHeaderState(int position) {
			// Example: with sections starting at 0 and 2, position 1 gives 2 and position 0 gives
			// 1. When the indexer returns -1 for the next section, the state is 1.
			if (indexer_ == null || this.cursor_ == null) {
				return 0;
			}

			int realPosition = position;
			if (realPosition < 0) {
				return 0;
			}

			final int section = getSectionForPosition(realPosition);
			final int nextSectionPosition = getPositionForSection(section + 1);

			return (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) ? 2 : 1;
		}

		/**
		 * Cycles the status 1 → 2 → 4 → 1; the free version reports 1 → 2 as -2 and 2 → 4 as -4 to
		 * updateCheckedItemsCounter. Any other status throws, and callers then use the successor
		 * of 1, which is 2.
		 */
		private int getNextPurchaseStatus(int status) {
			switch (status) {
			case 1:
				if(GroceryGadgetApplication.VERSION == 0)
					updateCheckedItemsCounter(-2);
				return 2;
			case 2:
				if(GroceryGadgetApplication.VERSION == 0)
					updateCheckedItemsCounter(-4);
				return 4;
			case 4:
				return 1;
			}
			throw new IllegalArgumentException("Unknown item status");
		}

        /**
         * Checkbox click handler for one bound row. In status order it only records the click and
         * queues an animated move. In any other order it writes the new status and sequenceStatus
         * at once, then re-queries and rebuilds arrList.
         */
        public class OnCheckBoxClickListner implements View.OnClickListener {

            /**
             * Carries the animation of the flying row. start is overridden to run the animation on
             * the calling thread, so no separate thread runs.
             */
            public class AnimateThread extends Thread {
                private Animation anim;
                private Context context;

                /**
                 * Prepares a vertical translation of the flying row from t to yLastCell pixels,
                 * lasting 250 ms, or 0 ms while the static isNotChange is set. The listener
                 * receives everything onAnimationEnd needs to reinsert the row.
                 */
                public void setParam(int t, int yLastCell, ContentValues values, String id_product, Uri uri,
                        ContentValues val, int seq, boolean isUp) throws Exception {

                    int time = 250;

                    if (isNotChange) {
                        time = 0;
                    }
                    anim = new TranslateAnimation(0, 0, t, yLastCell);
                    anim.setAnimationListener(new AnimateListener(context, values,
                            id_product, uri, val, seq, isUp, yLastCell));
                    anim.setDuration(time);

                    anim.setInterpolator(AnimationUtils.loadInterpolator(context,
                            android.R.anim.accelerate_interpolator));
                }

                /**
                 * Does not call Thread.start; it shows the overlay and starts the view animation.
                 */
                @Override
                public synchronized void start() {
                    flyingCell.setVisibility(View.VISIBLE);
                    flyingCell.startAnimation(anim);
                }

                public AnimateThread(Context context) {
                    this.context = context;
                }
            }

            /**
             * Handler code 1 resets the queue; onAnimationEnd posts it 300 ms after the last
             * flight.
             */
            static private final int MSG_RESET_QUEUE = 1;

            private int cursor_position_;
            private Cursor cursor_;
            private Context context_;
            private View view_;

            private Handler handler_ = new Handler() {

                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_RESET_QUEUE:
                            resetQueue();
                            break;
                    }
                }
            };

            /**
             * Captures the cursor row at bind time; the click acts on that row later, wherever the
             * cursor is then.
             */
            public OnCheckBoxClickListner(View view, Context context, Cursor cursor) {
                cursor_position_ = cursor.getPosition();
                cursor_ = cursor;
                context_ = context;
                view_ = view;
            }

            public void onClick(View v) {
                if (sort_mode_ == 4) {
                    // Marks a queue as pending, which holds back totals refreshes and sync
                    // handling.
                    isAnimate = true;
                    Cursor item = GroceriesAdapter.this.getCursor();
                    item.moveToPosition(cursor_position_);
                    ContentValues values = new ContentValues();
                    try {
                        // The row's database status is the starting point, and an unknown status
                        // is treated as 1.
                        values.put("purchaseStatus", GroceriesAdapter.this.getNextPurchaseStatus(item
                                .getInt(item.getColumnIndex("purchaseStatus"))));
                    } catch (IllegalArgumentException e) {
                        values.put("purchaseStatus", GroceriesAdapter.this.getNextPurchaseStatus(1));
                    }
                    Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI,
                            item.getLong(item.getColumnIndex("_id")));
                    isClear = false;
                    // Index of the row's entry in arrList, or -1 when it has none.
                    int posArr = getPosArr(cursor_position_);
                    try {
                        // saveStatus holds the status shown for rows already clicked. On a first
                        // click the missing entry makes unboxing throw, and the catch starts from
                        // arrList's status. Example: a first click on status 1 shows 2, the next
                        // 4, then 1.
                        int status = saveStatus.get(cursor_position_);
                        try {
                            saveStatus.put(cursor_position_, GroceriesAdapter.this.getNextPurchaseStatus(status));
                        } catch (IllegalArgumentException e) {
                            saveStatus.put(cursor_position_, GroceriesAdapter.this.getNextPurchaseStatus(1));
                        }
                    } catch (Exception e) {
                        // A row without an arrList entry cannot be queued, so the queue is reset
                        // instead.
                        if (posArr == -1) {
                            resetQueue();
                            return;
                        }
                        int status = arrList.get(posArr)[1];
                        try {
                            saveStatus.put(cursor_position_, GroceriesAdapter.this.getNextPurchaseStatus(status));
                        } catch (IllegalArgumentException e2) {
                            saveStatus.put(cursor_position_, 1);
                        }
                    }

                    // Look for an already queued click on the same row
                    int doubleCheck = 0;
                    // isDouble means this row already has a slot; the loop leaves doubleCheck at
                    // that slot.
                    boolean isDouble = false;
                    for (; doubleCheck < queueCheckItem.length; doubleCheck++) {
                        if (queueCheckItem[doubleCheck] != null
                                && ((Integer) queueCheckItem[doubleCheck][0]) == cursor_position_) {
                            isDouble = true;
                            break;
                        }
                    }

                    ImageView img = (ImageView) v;
                    img.setImageResource(GroceriesAdapter.this.sStatusImages.get(saveStatus.get(cursor_position_)));
                    img.invalidate();
                    view_.setDrawingCacheEnabled(true);
                    // A bitmap copy of the row, with the new checkbox image, is taken now for the
                    // flying overlay.
                    Bitmap cellBitmap = view_.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);

                    // A repeated click only updates the existing slot's image and values and the
                    // arrList status; the slot keeps its original top and Uri.
                    if (isDouble) {
                        Integer[] obj = arrList.get(posArr);
                        int pos = obj[0];
                        int seq = obj[2];
                        arrList.set(posArr, new Integer[]{pos, saveStatus.get(cursor_position_), seq});
                        values.put("purchaseStatus", saveStatus.get(cursor_position_));
                        queueCheckItem[doubleCheck][1] = cellBitmap;
                        queueCheckItem[doubleCheck][3] = values;
                    } else {
                        // The queue starts with 12 slots, filled upward in click order, and grows
                        // by one slot when full.
                        countCheckItem++;
                        // Example: with 12 slots, the 13th click makes the array 13 long.
                        if (countCheckItem >= queueCheckItem.length)
                            queueCheckItem = Arrays.copyOf(queueCheckItem, countCheckItem + 1);
                        queueCheckItem[countCheckItem] = new Object[7];
                        queueCheckItem[countCheckItem][0] = cursor_position_;
                        queueCheckItem[countCheckItem][1] = cellBitmap;
                        queueCheckItem[countCheckItem][2] = uri;
                        queueCheckItem[countCheckItem][3] = values;
                        // The row's current top is where its flight starts.
                        queueCheckItem[countCheckItem][4] = view_.getTop();
                        Integer[] obj = arrList.get(posArr);
                        int pos = obj[0];
                        int seq = obj[2];
                        arrList.set(posArr, new Integer[]{pos, saveStatus.get(cursor_position_), seq});
                        String id_product = item.getString(cursor_.getColumnIndex("item"));
                        GroceriesAdapter.this.getCursor();
                        Cursor shopListItems = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI,
                                sProjection, "item=" + id_product + " AND (shoppingList = " + list_id_ + ")",
                                null, null);
                        ContentValues vals = new ContentValues();
                        if (shopListItems != null) {
                            // Snapshot of the arrList entry, taken by getValues with no target
                            // index.
                            vals = getValues(cursor_position_, -1);
                        }
                        queueCheckItem[countCheckItem][5] = id_product;
                        queueCheckItem[countCheckItem][6] = vals;
                        shopListItems.close();
                    }

                    // Start the animation once the user has stopped clicking for a second
                    if (GroceriesAdapter.this.timerUserActive != null) {
                        GroceriesAdapter.this.timerUserActive.cancel();
                    }
                    // Each click restarts a one-second timer. When it runs out, the lowest queued
                    // slot starts animating and checkboxes are blocked; a failure ends the queue
                    // through breakSortStatusOrder without writing the queued slots.
                    GroceriesAdapter.this.timerUserActive = new CountDownTimer(1000L, 1L) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            currentCheckItem = getNextCheckItem();
                            if (currentCheckItem != -1) {
                                isBlock = true;
                                try {
                                    at = new AnimateThread(OnCheckBoxClickListner.this.context_);
                                    animateFlyingCell((Uri) queueCheckItem[currentCheckItem][2],
                                            (ContentValues) queueCheckItem[currentCheckItem][3]);
                                } catch (Exception e) {
                                    GroceryGadgetLog.Log("ERROR: GroceriesListActivity CountDownTimer.onFinish(): animateFlyingCell() failed: "
                                            + e.toString());
                                    GroceriesListActivity.this.breakSortStatusOrder(true, e);
                                }
                            } else {
                                // An empty queue still sets isBlock, and currentCheckItem returns
                                // to 0.
                                isBlock = true;
                                currentCheckItem = 0;
                            }
                        }
                    }.start();
                    return;
                }

                // Direct path for orders other than status: the new status is written at once.
                Cursor item = GroceriesAdapter.this.getCursor();
                item.moveToPosition(cursor_position_);
                ImageView img = (ImageView) v;
                try {
                    img.setImageResource(GroceriesAdapter.this.sStatusImages.get(GroceriesAdapter.this.getNextPurchaseStatus(item
                            .getInt(item.getColumnIndex("purchaseStatus")))));
                } catch (IllegalArgumentException e) {
                    img.setImageResource(GroceriesAdapter.this.sStatusImages
                            .get(GroceriesAdapter.this.getNextPurchaseStatus(1)));
                }

                img.invalidate();

                int purStatus = 1;

                try {
                    purStatus = GroceriesAdapter.this.getNextPurchaseStatus(item.getInt(item.getColumnIndex("purchaseStatus")));
                } catch (IllegalArgumentException e) {
                    purStatus = GroceriesAdapter.this.getNextPurchaseStatus(1);
                }

                long id_product = item.getLong(item.getColumnIndex("item"));
                int seq_pref = item.getInt(item.getColumnIndex("sequence"));
                long id = item.getLong(item.getColumnIndex("_id"));
                Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, id);
                ContentValues values = new ContentValues();
                values.put("purchaseStatus", purStatus);
                context_.getContentResolver().update(uri, values, null, null);
                values.clear();

                int shop;
                int cur_seq_status;
                // With store 1 only the list row is renumbered. Checked rows go to the end
                // (getMaxSeqShop); unchecked rows go right after the last row that precedes them
                // in both preferred sequence and status order. Example: unchecking a row with
                // sequence 5 and sequenceStatus 9, where the last earlier row has sequenceStatus
                // 3, gives 4.
                if (SORT_SHOP_ID == 1) {
                    if (purStatus != 1)
                        values.put("sequenceStatus", getMaxSeqShop());
                    else {
                        int current_seq_status = item.getInt(item.getColumnIndex("sequenceStatus"));
                        Cursor cursor;

                        cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, null,
                                "shoppingList = " + list_id_ + " AND (sequence < " + seq_pref
                                        + ") AND (sequenceStatus < " + current_seq_status + ")", null,
                                "sequence");

                        int seq_status = -1;

                        if (cursor.moveToLast()) {
                            seq_status = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
                        }
                        values.put("sequenceStatus", ++seq_status);

                        if (cursor != null)
                            cursor.close();
                    }
                    context_.getContentResolver().update(uri, values, null, null);
                } else {
                    // In a specific store, the list row and the store's STOREITEM row (found
                    // through _idStore) are renumbered separately, each by the same checked and
                    // unchecked rule.
                    int current_seq_status = item.getInt(item.getColumnIndex("sequenceStatus"));
                    Cursor cursor;

                    if (purStatus != 1) {
                        int seq_status = -1;
                        Cursor cursor1 = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, null,
                                "shoppingList = " + list_id_ + " AND (sequenceStatus <> "
                                        + current_seq_status + ")", null,
                                "sequenceStatus");
                        if (cursor1.moveToLast()) {
                            seq_status = cursor1.getInt(cursor1.getColumnIndex("sequenceStatus"));
                        }
                        values.put("sequenceStatus", ++seq_status);

                        if (cursor1 != null)
                            cursor1.close();
                    } else {
                        cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, null,
                                "shoppingList = " + list_id_ + " AND (sequence < " + seq_pref
                                        + ") AND (sequenceStatus < " + current_seq_status + ")", null,
                                "sequence");
                        int seq_status = -1;
                        if (cursor.moveToLast()) {
                            seq_status = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
                        }
                        values.put("sequenceStatus", ++seq_status);

                        if (cursor != null)
                            cursor.close();
                    }
                    context_.getContentResolver().update(uri, values, null, null);

                    item.moveToPosition(cursor_position_);
                    long id_ = item.getLong(item.getColumnIndex("_idStore"));
                    uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, id_);
                    if (purStatus != 1)
                        values.put("sequenceStatus", getMaxSeqShop());
                    else {
                        Cursor cursor2;
                        cur_seq_status = item.getInt(item.getColumnIndex("sequenceStatus"));
                        // store comes from the three-table projection and names the store of this
                        // STOREITEM row.
                        shop = item.getInt(item.getColumnIndex("store"));
                        String selection = "shoppingList=" + list_id_
                                + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (SHOPPINGLISTITEM.sequence < "
                                + seq_pref + ") AND (STOREITEM.sequenceStatus < " + cur_seq_status
                                + ") AND (STOREITEM.store = " + shop + ")";
                        cursor2 = context_.getContentResolver().query(Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle,
                                selection, null, "SHOPPINGLISTITEM.sequence");
                        int seq_status = -1;
                        if (cursor2.moveToLast()) {
                            seq_status = cursor2.getInt(cursor2.getColumnIndex("sequenceStatus"));
                        }
                        values.put("sequenceStatus", ++seq_status);

                        if (cursor2 != null)
                            cursor2.close();
                    }
                    context_.getContentResolver().update(uri, values, null, null);
                }

                // Update the item's sequence status in the other stores
                Cursor cursor_add = context_.getContentResolver().query(StoreItem.CONTENT_URI, null,
                        "item = " + id_product, null, null);
                // Every other store except 1 that holds the product gets the same rule on its own
                // STOREITEM rows.
                if (cursor_add.moveToFirst()) {
                    do {
                        shop = cursor_add.getInt(cursor_add.getColumnIndex("store"));
                        if (shop != 1 && shop != SORT_SHOP_ID) {
                            cur_seq_status = cursor_add.getInt(cursor_add.getColumnIndex("sequenceStatus"));
                            long _id = cursor_add.getLong(cursor_add.getColumnIndex("_id"));
                            Cursor cursor_shop = context_.getContentResolver().query(StoreItem.CONTENT_URI, null,
                                    "store = " + shop + " AND (sequenceStatus <> " + cur_seq_status + ")", null,
                                    "sequenceStatus");
                            int seq_status = -1;
                            if (cursor_shop.moveToLast()) {
                                seq_status = cursor_shop.getInt(cursor_shop.getColumnIndex("sequenceStatus"));
                            }
                            if (cursor_shop != null)
                                cursor_shop.close();
                            uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, _id);
                            values.clear();
                            if (purStatus != 1)
                                values.put("sequenceStatus", ++seq_status);
                            else {
                                Cursor cursor_seq;
                                String selection = "shoppingList=" + list_id_
                                        + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (SHOPPINGLISTITEM.sequence < "
                                        + seq_pref + ") AND (STOREITEM.sequenceStatus < " + cur_seq_status
                                        + ") AND (STOREITEM.store = " + shop + ")";
                                cursor_seq = context_.getContentResolver().query(Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle,
                                        selection, null, "SHOPPINGLISTITEM.sequence");
                                seq_status = -1;
                                if (cursor_seq.moveToLast()) {
                                    seq_status = cursor_seq.getInt(cursor_seq.getColumnIndex("sequenceStatus"));
                                }
                                values.put("sequenceStatus", ++seq_status);

                                if (cursor_seq != null)
                                    cursor_seq.close();
                            }
                            context_.getContentResolver().update(uri, values, null, null);

                        }
                    } while (cursor_add.moveToNext());
                }
                if (cursor_add != null)
                    cursor_add.close();

                context_.getContentResolver().update(uri, values, null, null);
                // Re-reads the statuses and rebuilds arrList from the new cursor before the rows
                // are redrawn.
                groceries_cursor_.requery();

                if (groceries_cursor_.moveToFirst()) {
                    if (groceries_cursor_.getCount() > 0) {
                        arrList = new ArrayList<Integer[]>();
                        do {
                            int pos = groceries_cursor_.getPosition();
                            int statusArr = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
                            int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
                            arrList.add(new Integer[]{pos, statusArr, seq});
                        } while (groceries_cursor_.moveToNext());
                    }
                }
                // the adapter's rows changed: rebind them, which also refreshes the totals
                GroceriesListActivity.this.notifyDataSetChanged();
            }

            /**
             * Returns the lowest non-null slot of queueCheckItem, or -1 when none is left.
             */
            private int getNextCheckItem() {
                int next;
                for (next = 0; next < queueCheckItem.length; next++) {
                    if (queueCheckItem[next] != null) {
                        return next;
                    }
                }
                return -1;
            }

			
			private boolean isChangeList() {
				int[] posArr;
				int count = 0;
				Set<Map.Entry<Integer, Integer>> set = saveStatus.entrySet();
				posArr = new int[set.size()];
				firstPos = -1;
				lastPos = -1;
				for(Map.Entry<Integer, Integer> me : set) {
					int pos = me.getKey();
					
					posArr[count] = pos;
					count++;
				}
				count = 0;
				Arrays.sort(posArr);
				for(int i=1; i < posArr.length; i++) {
					if(posArr[i] == 0) break;
					count++;
				}
				if(count != 0) {
					lastPos = posArr[count];
					if(lastPos != (offset + list_add_.getChildCount() - 1) ) {
						return true;
					}
					for(int i=count; i > 0; i--) {
						if((posArr[i-1]==posArr[i]-1) && (saveStatus.get(posArr[i])!=1)) {
							firstPos = posArr[i-1];
						}
						else break;
					}
					if(firstPos == -1) return true;
					return !((lastPos == (Integer) queueCheckItem[currentCheckItem][0]) || (firstPos == (Integer) queueCheckItem[currentCheckItem][0]));
				}
				
				return true;
				
			}


			/**
			 * Packs the arrList entry at index position, plus the target index posArrAdd (-1 for
			 * none), into ContentValues under position, status, seq and positionArr.
			 * onAnimationEnd reads them back to reinsert the entry.
			 */
			private ContentValues getValues(int position, int posArrAdd) {
				ContentValues values = new ContentValues();
				int pos;
				int status;
				int seq;
				Integer[] obj = arrList.get(position);
				pos = (int)obj[0];
				status = (int)obj[1];
				seq= (int)obj[2];
				values.put("position", pos);
				values.put("status", status);
				values.put("seq", seq);
				values.put("positionArr", posArrAdd);
				
				return values;
			}

			
			/**
			 * Shows the queued row's bitmap on the overlay, over its background colour.
			 */
			private void setFlyImage() {
				Bitmap cellBitmap;
				
				cellBitmap = (Bitmap) queueCheckItem[currentCheckItem][1];
				flyingCell.setBackgroundColor(flyingCell.getResources().getColor(R.color.flying_cell_background));
				flyingCell.setImageBitmap(cellBitmap);
			}
			
			
			/**
			 * Keeps queued row tops in line with the list. After a row of the given height leaves
			 * at top, queued rows below it move up by that height; after one is inserted at top,
			 * rows at or below move down. Example: height 60 and a removal at 120 move a queued
			 * row at 300 to 240. The saveStatus entries of moved rows are removed and put back
			 * unchanged.
			 */
			private void UpdateTop(String action, int top, int height) {
				int status;
				int[] arrStatus = new int[queueCheckItem.length];
				int[] arrPos = new int[queueCheckItem.length];
				int count = 0;
				
				if(action=="delete") { 
					for(int i=0; i < queueCheckItem.length; i++) {
						if(queueCheckItem[i] == null) continue;
						if((int)queueCheckItem[i][4] > top) {
							status = (int)saveStatus.get(queueCheckItem[i][0]);
							saveStatus.remove(queueCheckItem[i][0]);
							queueCheckItem[i][4] = (Integer)queueCheckItem[i][4] - height;
							arrStatus[count] = status;
							arrPos[count] = (int)queueCheckItem[i][0];
							count++;
						}
					}
					for(int i=0; i < count; i++) {
						saveStatus.put(arrPos[i], arrStatus[i]);
					}
				}
				if(action=="insert") { 
					for(int i = queueCheckItem.length-1; i >= 0; i--) {
						if(queueCheckItem[i] == null) continue;
						if((int)queueCheckItem[i][4] >= top) {
							status = (int)saveStatus.get(queueCheckItem[i][0]);
							saveStatus.remove(queueCheckItem[i][0]);
							queueCheckItem[i][4] = (Integer)queueCheckItem[i][4] + height;
							arrStatus[count] = status;
							arrPos[count] = (int)queueCheckItem[i][0];
							count++;
						}
					}	
					for(int i=0; i < count; i++) {
						saveStatus.put(arrPos[i], arrStatus[i]);
					}
				}
			}


			/**
			 * Handles the rows after one that was already in place. Unless paused, or unless
			 * curPos has reached lastPos + 1, the row's entry leaves arrList, a zero-length
			 * animation at its own top replays it, and curPos advances.
			 */
			private void animateFlyingCellNotChange(Uri uri, ContentValues val) throws Exception{
				if((isPause) || ((lastPos+1)==curPos)) return;
				isNotChange = true;
				int position = (int)queueCheckItem[currentCheckItem][0];
				int t = (int)queueCheckItem[currentCheckItem][4];
				Cursor shopListItems = GroceriesAdapter.this.getCursor();
				shopListItems.moveToPosition(position);
				String id_product = shopListItems.getString(shopListItems.getColumnIndex("item"));
				shopListItems.close();
				Cursor c = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, sProjection, "item="+id_product+" AND (shoppingList = "+ list_id_ +")", null, null);
				if(c==null) return;
				
				setFlyImage();
				int posArr = this.getPosArr(position);
				ContentValues values = this.getValues(posArr, -1);	
				
				arrList.remove(posArr);
				
				GroceriesAdapter.this.notifyDataSetChanged();
				
				saveStatus.remove(position);
				at.setParam(t, t, values, id_product, uri, val, 0, false);
				curPos++;
				at.setName("AnimThread");
				at.start();
			}

			/**
			 * Animates the current slot's row to its new place. A row turned back to status 1
			 * flies up to just before the first unchecked row with a higher preferred sequence;
			 * any other status flies to the bottom of the visible rows. A row already within 3
			 * pixels of its target is not animated: its slot is dropped and the next slot starts
			 * at once, or the queue resets. Otherwise the entry leaves arrList, the rows are
			 * redrawn, queued tops shift up and the animation starts; onAnimationEnd continues the
			 * chain.
			 */
			private void animateFlyingCell(Uri uri, ContentValues val) throws Exception{
				// This local shadows the static isNotChange, which setParam reads for the
				// duration.
				boolean isNotChange = false;
				if(isPause) return; 
				Uri uString;
				
				int position = (int)queueCheckItem[currentCheckItem][0];
				this.cursor_.moveToPosition(position);
				if((int)saveStatus.get(position) == 1) {
					// A row at position 0 cannot move up, so its slot is simply dropped.
					if(position == 0) {
						queueCheckItem[currentCheckItem] = null;
						saveStatus.remove(position);
						boolean isNotClear = false;
						for(int i=0; i < queueCheckItem.length; i++) {
							if(queueCheckItem[i] != null) {
								isNotClear = true;
								break;
							}
						}
						if(isNotClear) {
							currentCheckItem = getNextCheckItem();
							uString = (Uri) queueCheckItem[currentCheckItem][2];
							ContentValues values = (ContentValues) queueCheckItem[currentCheckItem][3];
							try {
								animateFlyingCell(uString, values);
							} catch (Exception e) {
								GroceryGadgetLog.Log("ERROR: GroceriesListActivity animateFlyingCell(): animateFlyingCell() failed: uries = " + uString.toString() + " values = " + values.toString() + ": " + e.toString());
								GroceriesListActivity.this.breakSortStatusOrder(true, e);
							}
						}
						else {		
							resetQueue();
						}	
					}
					else {
						int t = (int)queueCheckItem[currentCheckItem][4];
						int seq = new Integer(this.cursor_.getString(this.cursor_.getColumnIndex("sequence")));
						int[] sortArr = null;
						// Preferred sequences of the unchecked rows above, excluding this product.
						sortArr = createArraySequence(position, this.cursor_.getString(this.cursor_.getColumnIndex("item")));
						
						boolean f = false;
						int yLastCell;
						int posArr_add=0;
						// The default target is the first visible row's top, or two row heights
						// above it when the list is scrolled.
						if(offset != 0) {
							yLastCell = list_add_.getChildAt(0).getTop() - list_add_.getChildAt(0).getHeight() * 2;
						}	 
						else {
							yLastCell = list_add_.getChildAt(0).getTop();
						}	
						if(sortArr !=null && sortArr.length!=0) {
							for (int i = 0; i < sortArr.length; i++) {
								// The first unchecked row with a higher preferred sequence marks
								// the target. Example: sequences [1, 3, 6] above and this row at 4
								// make child 2 the target, and the entry is later reinserted at
								// index 2. With no higher one, the target is the child after all
								// of them.
								if(sortArr[i] > seq) {
									yLastCell = list_add_.getChildAt(i).getTop();
									posArr_add = i;
									f = true;
									break;
								}
								f = false;
							}
							if(!f) {
								posArr_add = sortArr.length;
								yLastCell = list_add_.getChildAt(sortArr.length).getTop();
							}
						}	
						// A target within 3 pixels of the start counts as already in place.
						if( (yLastCell-3<t) && (yLastCell+3>t) ) isNotChange = true;
						this.cursor_.moveToPosition(position);
						String id_product = this.cursor_.getString(this.cursor_.getColumnIndex("item"));
						Cursor c = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, sProjection, "item="+id_product+" AND (shoppingList = "+ list_id_ +")", null, null);
						if(c!=null) {
							if(isNotChange) {
								saveStatus.remove(position);
								queueCheckItem[currentCheckItem] = null;
								boolean isNotClear = false;
								for(int i=0; i < queueCheckItem.length; i++) {
									if(queueCheckItem[i] != null) {
										isNotClear = true;
										break;
									}
								}
								if(isNotClear) {
									currentCheckItem = getNextCheckItem();
									uString = (Uri) queueCheckItem[currentCheckItem][2];
									ContentValues values = (ContentValues) queueCheckItem[currentCheckItem][3];
									try {
										animateFlyingCell(uString, values);
									} catch (Exception e) {
										GroceryGadgetLog.Log("ERROR: GroceriesListActivity animateFlyingCell(): animateFlyingCell() failed: uries = " + uString.toString() + " values = " + values.toString() + ": " + e.toString());
										GroceriesListActivity.this.breakSortStatusOrder(true, e);
									}
								}
								else {		
									resetQueue();
								}		
							}	
							else {
								setFlyImage();
								int posArr = this.getPosArr(position);
								ContentValues values = this.getValues(posArr, posArr_add);	
						
								arrList.remove(posArr);
						
								GroceriesAdapter.this.notifyDataSetChanged();
						
								saveStatus.remove(position);
								// Queued rows below the removed one move up by its height.
								UpdateTop("delete", t, this.view_.getHeight());
								at.setParam(t, yLastCell, values, id_product, uri, val, seq, true);
								at.setName("AnimThread");
								at.start();
							}	
						}
						c.close();
					}	
				}
				else {	
					cursor_.moveToPosition(position);							
					// A single row has nowhere to move, so the queue resets.
					if(cursor_.getCount()==1) {
						saveStatus.remove(position);
						queueCheckItem[currentCheckItem] = null;
						resetQueue();
						return;
					}	
					int t = (int)queueCheckItem[currentCheckItem][4];
					// Checked rows fly to the bottom of the second-last visible child, or one row
					// below the last child when the list has more rows than children.
					int yLastCell = list_add_.getChildAt(list_add_.getChildCount()-2).getBottom();
					if(cursor_.getCount() > list_add_.getChildCount()) {
						yLastCell = list_add_.getChildAt(list_add_.getChildCount()-1).getBottom() + 
							list_add_.getChildAt(list_add_.getChildCount()-1).getHeight();
					}	
					if( (yLastCell-3<t) && (yLastCell+3>t) ) isNotChange = true;
					cursor_.moveToPosition(position);
					String id_product = cursor_.getString(cursor_.getColumnIndex("item"));
					Cursor c = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, sProjection, "item="+id_product+" AND (shoppingList = "+ list_id_ +")", null, null);
					if(c!=null) {
						if(isNotChange) {
							queueCheckItem[currentCheckItem] = null;
							saveStatus.remove(position);
							boolean isNotClear = false;
							for(int i=0; i < queueCheckItem.length; i++) {
								if(queueCheckItem[i] != null) {
									isNotClear = true;
									break;
								}
							}
							if(isNotClear) {
								currentCheckItem = getNextCheckItem();
								uString = (Uri) queueCheckItem[currentCheckItem][2];
								ContentValues values = (ContentValues) queueCheckItem[currentCheckItem][3];
								try {
									animateFlyingCell(uString, values);
								} catch (Exception e) {
									GroceryGadgetLog.Log("ERROR: GroceriesListActivity animateFlyingCell(): animateFlyingCell() failed: uries = " + uString.toString() + " values = " + values.toString() + ": " + e.toString());
									GroceriesListActivity.this.breakSortStatusOrder(true, e);
								}
							}
							else {		
								resetQueue();
							}	
						}	
						else {
							setFlyImage();
							int posArr = this.getPosArr(position);
							ContentValues values = this.getValues(posArr, -1);	
					
							arrList.remove(posArr);
					
							GroceriesAdapter.this.notifyDataSetChanged();
					
							saveStatus.remove(position);
							UpdateTop("delete", t, this.view_.getHeight());
							at.setParam(t, yLastCell, values, id_product, uri, val, 0, false);
							at.setName("AnimThread");
							at.start();
						}	
					}
					c.close();
				}		
			} 
			
			/**
			 * Collects the preferred sequence of each unchecked arrList entry before index to,
			 * excluding item, in list order.
			 */
			private int[] createArraySequence(int to, String item) {
				Iterator<Integer> seqAll;
				String item_check;
				
				ArrayList<Integer> vector = new ArrayList<Integer>();
				
				for(int i = 0; i < to; i++)
				{
					Integer[] obj = arrList.get(i);
					int pos = (int)obj[0];
					int status = (int)obj[1];
					if(status == 1) {
						cursor_.moveToPosition(pos);
						item_check = cursor_.getString(cursor_.getColumnIndex("item"));
						if(!item_check.equals(item)) {
							vector.add(new Integer(cursor_.getString(cursor_.getColumnIndex("sequence"))));
						}	
					}	
				}
				seqAll = vector.iterator();
				int[] arrSeq = new int[vector.size()];
				int count = 0;
				while(seqAll.hasNext())
				{
					arrSeq[count]=(int)seqAll.next();
					count++;
				} 
				
				return arrSeq;
			}


			/**
			 * Linear search for the entry whose cursor position is posCursor; -1 when there is
			 * none.
			 */
			private int getPosArr(int posCursor) {
				int posArr=-1;
				
				for(int i = 0; i < arrList.size(); i++)
				{
					Integer[] obj = arrList.get(i);
					int pos = (int)obj[0];
					if(pos == posCursor){posArr=i;break;}
				}	
				
				return posArr;
			}
			
			/**
			 * One past the highest seq in arrList, or 0 for an empty list.
			 */
			private int getMaxSeq() {
				int max = -1;
				
				for(int i = 0; i < arrList.size(); i++)
				{
					Integer[] obj = arrList.get(i);
					int seq = (int)obj[2];
					if(seq > max) {
						max = seq;
					}	
				}
				max++;
				
				return max;
			}


			/**
			 * true when an entry before index position has seq equal to sequence.
			 */
			private boolean findSequence(int sequence, int position) {
				
				boolean flag = false;
				
				int i = 0;
				for (Integer[] obj: arrList) {
					if(i < position) {
						if((int)obj[2] == sequence) {
							flag = true;
							break;
						}
					}    
					i++;
				}
				
				return flag;
			}
			
			
			/**
			 * Adds one to the seq of every entry from index position on.
			 */
			private void changeSequence(int position) {
				int i = 0;
				for (Integer[] obj: arrList) {
					if(i >= position) {
						obj[2] = (int)obj[2] + 1; 
						arrList.set(i, obj);
					}	
					i++;
				}
			}
			
			/**
			 * Returns the seq at position and, when an earlier entry already has it, shifts the
			 * entries from position on up by one. Example: seqs [0, 2, 2, 3] at position 2 become
			 * [0, 2, 3, 4], and 2 is returned.
			 */
			private int getSequence(int position) {
				int seq = (int)arrList.get(position)[2];
				if(findSequence(seq, position)) changeSequence(position);
				return seq;
			}
			
			
			/**
			 * Next sequenceStatus at the end of the order: one past the highest in the list (store
			 * 1) or in all STOREITEM rows of the active store, and 0 when there are none.
			 */
			private int getMaxSeqShop() {
				int maxSeq = 0;
				
				String sortOrder = "sequenceStatus";
				Cursor cur;
				if(SORT_SHOP_ID == 1) {
					cur = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, sProjection, "shoppingList="+list_id_, null, sortOrder);
				}
				else {
					cur = context_.getContentResolver().query(StoreItem.CONTENT_URI, null, "store="+String.valueOf(SORT_SHOP_ID), null, sortOrder);
				}
				if(cur.moveToLast()) {
					maxSeq = cur.getInt(cur.getColumnIndex("sequenceStatus"));
					cur.close();
					maxSeq++;
				}
				else {
					if(cur != null) cur.close();
				}
				return maxSeq;
			}

			/**
			 * Ends the queue normally. It clears the queue state and writes each arrList status
			 * that differs from the database; with store 1 the arrList sequenceStatus is written
			 * as is, while in a specific store the list row and the other stores are renumbered as
			 * in breakSortStatusOrder and the active store's row takes the arrList value. It then
			 * requeries, rebuilds arrList, ends the pending state and handles a deferred sync.
			 */
			private void resetQueue() {
				currentCheckItem = 0;
				countCheckItem = -1;
				queueCheckItem = new Object[12][];  // 12 checked item slots to start with
				saveStatus = new HashMap<Integer, Integer>();
				isBlock = false;
				
				for (Integer[] ii : arrList) {
					cursor_.moveToPosition(ii[0]);
					int status = cursor_.getInt(cursor_.getColumnIndex("purchaseStatus"));
					
					// Only rows whose shown status differs from the database are written.
					if (status != ii[1]) {
						long id_product = cursor_.getLong(cursor_.getColumnIndex("item"));
						int seq_pref = cursor_.getInt(cursor_.getColumnIndex("sequence"));
						long id = cursor_.getLong(cursor_.getColumnIndex("_id"));
						Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, id);
						ContentValues values = new ContentValues();
						values.put("purchaseStatus", ii[1]);
		        		context_.getContentResolver().update(
								uri,
								values,
								null,
								null);
		        		values.clear();
		        		
		        		if (SORT_SHOP_ID == 1) {
		            		values.put("sequenceStatus", ii[2]);
		            		context_.getContentResolver().update(
									uri,
									values,
									null,
									null);
		        		} else {

							int current_seq_status = cursor_.getInt(cursor_.getColumnIndex("sequenceStatus"));
							
							if (ii[1] != 1) {
								Cursor cursor_seq;
					    		int max = -1;
								cursor_seq = context_.getContentResolver().query(
										ShoppingListItems.CONTENT_URI,
										null,
										"shoppingList = "+list_id_+" AND (sequenceStatus <> "+current_seq_status+")",
										null,
								  		"sequenceStatus");
					    		if (cursor_seq.moveToLast()) {
					    			max = cursor_seq.getInt(cursor_seq.getColumnIndex("sequenceStatus"));
					    		}

					    		max++;
					    		
								// update sortstatus in shoppinglistitem table
								values.put("sequenceStatus", max);
								
								if (cursor_seq != null)
									cursor_seq.close();
							} else {
								Cursor cursor_seq;
								cursor_seq = context_.getContentResolver().query(
										ShoppingListItems.CONTENT_URI,
										null,
										"shoppingList = "+list_id_+" AND (sequence < "+seq_pref+") AND (sequenceStatus < "+current_seq_status+")",
										null,
								  		"sequence");
								int seq = -1;
					    		if (cursor_seq.moveToLast())
					    			seq = cursor_seq.getInt(cursor_seq.getColumnIndex("sequenceStatus"));
					    		
					    		seq++;
					    		
								// update sortstatus in shoppinglistitem table
								values.put("sequenceStatus", seq);
								
								if (cursor_seq != null)
									cursor_seq.close();
							}
							
		            		context_.getContentResolver().update(
									uri,
									values,
									null,
									null);

							cursor_.moveToPosition(ii[0]);
							
		            		id = cursor_.getLong(cursor_.getColumnIndex("_idStore"));
							uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, id);
							values.put("sequenceStatus", ii[2]);
		            		context_.getContentResolver().update(
									uri,
									values,
									null,
									null);
		        		}

					    // find product in storeitem that should be updated        		        		
					    Cursor cursor_add = context_.getContentResolver().query(
								StoreItem.CONTENT_URI,
								null,
								"item = "+id_product,
								null,
								null);
					    if (cursor_add.moveToFirst()) {
				    		do {
				    			// only the entries of the other stores are updated
				    			int shop = cursor_add.getInt(cursor_add.getColumnIndex("store"));
			    				if ((shop != 1) && (shop != SORT_SHOP_ID)) {
					    			int cur_seq_status = cursor_add.getInt(cursor_add.getColumnIndex("sequenceStatus"));
					    			long _id = cursor_add.getLong(cursor_add.getColumnIndex("_id"));
					    			Cursor cursor_shop = context_.getContentResolver().query(
											StoreItem.CONTENT_URI,
											null,
											"store = "+shop+" AND (sequenceStatus <> "+cur_seq_status+")",
											null,
											"sequenceStatus");
					        		int max = -1;
				    				if (cursor_shop.moveToLast()) {
				    					max = cursor_shop.getInt(cursor_shop.getColumnIndex("sequenceStatus"));
				    				}
				    				if (cursor_shop != null)
				    					cursor_shop.close();
			    					
				    				uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, _id);
			    					values.clear();
				    				if (ii[1] != 1) {
				    					max++;
							    		values.put("sequenceStatus", max);
				    				} else {
				    					
								        String selection = "shoppingList="+list_id_+" AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND ("
								        		+"SHOPPINGLISTITEM.item = STOREITEM.item) AND (SHOPPINGLISTITEM.sequence < "+seq_pref+") AND (STOREITEM."
								        		+"sequenceStatus < "+cur_seq_status+") AND (STOREITEM.store = "+shop+")";
										Cursor cursor_seq = context_.getContentResolver().query(
												Sorting.CONTENT_URI_THREE_TABLES,
												sSortingProjectionAisle,
												selection,
												null,
										  		"SHOPPINGLISTITEM.sequence");			
										int seq = -1;
							    		if (cursor_seq.moveToLast())
							    			seq = cursor_seq.getInt(cursor_seq.getColumnIndex("sequenceStatus"));
							    		
							    		seq++;
							    		
										// update sortstatus in storeitem table
							    		values.put("sequenceStatus", seq);
										
										if (cursor_seq != null)
											cursor_seq.close();
				    				}
					        		context_.getContentResolver().update(
											uri,
											values,
											null,
											null);
			    				}
					    	} while (cursor_add.moveToNext());
					    }
						if (cursor_add != null)
							cursor_add.close();
					}
				}
				
				
    			// arrList is rebuilt from the requeried cursor, so the display order now follows
    			// the stored order.
    			groceries_cursor_.requery();
    			if (groceries_cursor_.moveToFirst()) {
    				if (groceries_cursor_.getCount() <= 0)
						return;
					arrList = new ArrayList<Integer[]>();
					do {
					    int threadID = groceries_cursor_.getPosition();
				    	int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
				    	int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
				    	arrList.add(new Integer[]{threadID, status, seq});
					} while (groceries_cursor_.moveToNext());
    			}

				isAnimate = false;

				if (is_waiting_for_update_)
				{
					// 0x202 is 514, MSG_UPDATE_AFTER_SYNC.
					msg_handler_.sendEmptyMessage(0x202);
					is_waiting_for_update_ = false;
				}
		    	((GroceriesListActivity)context_).notifyDataSetChanged();
			}

			/**
			 * Finishes one flight and starts the next: it reinserts the row's entry into arrList,
			 * clears its slot, and after 300 ms animates the next slot or resets the queue.
			 */
			private class AnimateListener implements Animation.AnimationListener {
				private boolean isUp = false;
				private Context context;
				private ContentValues values;
				private String id_product;
				private Uri uri;
				private ContentValues val;
				private int seq;
				private int top;
				public AnimateListener(Context context, ContentValues values, String id_product, Uri uri, ContentValues val, int seq, boolean isUp, int top) {
					this.context = context;
					this.values = values;
					this.id_product = id_product;
					this.uri = uri;
					this.val = val;
					this.isUp = isUp;
					this.seq = seq;
					this.top = top;
				}

			    @Override
				public void onAnimationEnd(Animation animation)
			    {
			    	try {
			    		flyingCell.setVisibility(View.INVISIBLE);

			        	// Once breakSortStatusOrder has paused the queue, nothing more happens
			        	// here.
			        	if (!isPause) {
			        		int position = new Integer(values.get("positionArr").toString());

			        		if (!isNotChange) {
			        			// A row that flew up is inserted at its target index with the seq
			        			// from getSequence minus one; a row that flew down is appended
			        			// with the next seq.
			        			if (isUp) {
					        		int seq = getSequence(position);
					        		seq--;
			        				arrList.add(position,new Integer[]{new Integer(values.get("position").toString()).intValue(), new Integer(values.get("status").toString()).intValue(), seq});
					        	} else {
					        		int seq = getMaxSeq();
					        		arrList.add(new Integer[]{new Integer(values.get("position").toString()).intValue(), new Integer(values.get("status").toString()).intValue(), seq});
					        	}
			        		}
			        		
			        		GroceriesAdapter.this.notifyDataSetChanged();
		        			queueCheckItem[currentCheckItem] = null;
		        			// The run of in-place rows ends when curPos passes lastPos.
		        			if (curPos == lastPos + 1)
		        				isNotChange = false;

		        			boolean isNotClear = false;
		        			for (int k=0; k < queueCheckItem.length; k++) {
		        				if (queueCheckItem[k] != null) {
		        					isNotClear = true;
		        					break;
		        				}
		        			}
		        			
		        			// A clear-all, or an empty queue, ends the chain with a reset 300 ms
		        			// later.
		        			if (!isClear) {
			        			if (isNotClear) {
			        				// Queued tops at or below the landing point move down by one
			        				// row height.
			        				if (!isNotChange) {
				        				UpdateTop("insert", top, view_.getHeight());
			        				}
			        				// continue with the next queued item
			        				currentCheckItem = getNextCheckItem();
				        			// This listener's uri and values fields are reused for the
				        			// next slot, and the timer below reads them.
				        			uri = (Uri)queueCheckItem[currentCheckItem][2];
				        			values = (ContentValues)queueCheckItem[currentCheckItem][3];
				        			CountDownTimer countDownTimer = new CountDownTimer(300, 1) {
										@Override
										public void onTick(long millisUntilFinished) {
										}

										@Override
										public void onFinish() {
											try {
												if (!isNotChange) { 
													animateFlyingCell(uri, values);
												} else { 
													animateFlyingCellNotChange(uri, values);
												}
											} catch (Exception e) {
												GroceryGadgetLog.Log("ERROR: GroceriesListActivity onAnimationEnd(): animateFlyingCell() or animateFlyingCellNotChange() failed: " + e.toString());
												GroceriesListActivity.this.breakSortStatusOrder(true, e);
											}
										}
									};
								countDownTimer.start();
			        			} else {
		        					Message msg = handler_.obtainMessage(1);
		        					handler_.sendMessageDelayed(msg, 300);
			        			}
		        			} else {
		        				Message msg = handler_.obtainMessage(1);
		        				handler_.sendMessageDelayed(msg, 300);
		        			}
			        	}
			    	} catch (Exception e) {
						GroceryGadgetLog.Log("ERROR: GroceriesListActivity onAnimationEnd(): onAnimationEnd() failed: " + e.toString());
						// Any failure writes the statuses already in arrList, drops the remaining
						// slots and stops the chain.
						GroceriesListActivity.this.breakSortStatusOrder(true, e);
					}

			    }

			    @Override
				public void onAnimationRepeat(Animation animation) {
			    }
		
			    @Override
				public void onAnimationStart(Animation animation) {
			    }
			}
        }
		
		/**
		 * Base of the plus, minus and quantity-text listeners of one row. position_ is the cursor
		 * row, and each instance has its own handler that saves the quantity when message 515
		 * arrives.
		 */
		private abstract class OnCounterButtonClickListner implements View.OnClickListener
		{
			final Context cxt_;
			final int position_;
			
			protected static final int MSG_SAVE_QUANTITY = 515;
			
			public OnCounterButtonClickListner(Context context, int position)
			{
				cxt_ = context;
				position_ = position;
			}
			
			/**
			 * Writes value as the row's quantity, requeries and redraws, then adjusts the two
			 * totals by the difference rather than recomputing them. Example: price 2.00 with
			 * taxes 10 and 5, quantity 1 to 3: the old share is 2.30 and the new 6.90, so the list
			 * total rises by 4.60, and the cart total changes only for status 2. A zero price or a
			 * zero new quantity skips the adjustment.
			 */
			public void updateDbQuantity(double value)
			{
				double current_q = 0;
				double updated_q = 0;
				is_updating_quantity_ = true;
				
				try
				{
					if (GroceryGadgetApplication.VERSION == 0)
					{
						quantityChangedCounter++;
						
						// The free version sends its moment exactly on the fifth quantity change.
						if (quantityChangedCounter == 5)
						{
							Message msg = msg_handler_.obtainMessage(518);
							msg.arg1 = 1;
							msg.obj = getResources().getString(R.string.moment_adjust_quantity);
							msg_handler_.sendMessage(msg);
						}
					}
					
				    Cursor item = GroceriesAdapter.this.getCursor();
				    item.moveToPosition(position_);
				    
				    current_q = item.getDouble(item.getColumnIndex("quantity"));

				    updated_q = value;
				    
			        long product_id = item.getLong(item.getColumnIndex("item"));
			    	
				    ContentValues values = new ContentValues();
					values.put("quantity", value);
					Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, item.getLong(item.getColumnIndex("_id")));
			    	cxt_.getContentResolver().update(uri, values, null, null);
			    	
					GroceriesAdapter.this.getCursor().requery();
					// rebind the rows to the new quantity; this also recomputes the totals
					GroceriesListActivity.this.notifyDataSetChanged();

					Cursor p_cursor = cxt_.getContentResolver().query(Products.CONTENT_URI, sProductProjection, "_id=" + product_id, null, null);
					p_cursor.moveToFirst();
			    	int use_tax1 = p_cursor.getInt(p_cursor.getColumnIndex("useTax1"));
			    	int use_tax2 = p_cursor.getInt(p_cursor.getColumnIndex("useTax2"));
		    		// The adjustment uses the product's own price, not a store price.
		    		double price = p_cursor.getDouble(p_cursor.getColumnIndex("price"));
			    	p_cursor.close();
			    	
				    if (price == 0 || updated_q == 0)
				    {
				    	is_updating_quantity_ = false;
				    	return;
				    }
				    
				    //default value is 0 not 1 cause tax 0 is possible and common
				    double atax1 = 0;
				    double atax2 = 0;
		    		
		    		if (use_tax1 == 1)
		    			atax1 = tax1_percent_/100;

		    		if (use_tax2 == 1)
		    			atax2 = tax2_percent_/100;

				    double past_deposit = (current_q * price) + ((current_q * price) * (atax1 + atax2));
				    double present_deposit = (updated_q * price) + ((updated_q * price) * (atax1 + atax2));
					// Parses the shown totals; text that is not a plain number throws, and the
					// catch below leaves the totals as they are.
					double summary_in_list = Double.valueOf(summary_in_list_.getText().toString());			
					summary_in_list = summary_in_list - past_deposit + present_deposit;
					
					item.moveToPosition(position_);
					int status = item.getInt(item.getColumnIndex("purchaseStatus"));
					double summary_in_cart = Double.valueOf(summary_in_cart_.getText().toString());
					if (status == 2)
					{
						summary_in_cart = summary_in_cart - past_deposit + present_deposit;
					}

					String str_in_list_ = SharedFunction.setToFormatPrice(String.valueOf(summary_in_list));
					String str_in_cart_ = SharedFunction.setToFormatPrice(String.valueOf(summary_in_cart));
					
					summary_in_list_.setText(str_in_list_);
					summary_in_cart_.setText(str_in_cart_);
				}
			    catch (NumberFormatException e) {}
				catch (CursorIndexOutOfBoundsException e) {}

				is_updating_quantity_ = false;
			}
			
	        protected Handler handler_ = new Handler() 
	        {
	            @Override
	            public void handleMessage(Message msg) {
	                switch (msg.what) 
	                {
	                	case MSG_SAVE_QUANTITY:
	                		Double value = (Double) msg.obj;
	                		
	                		updateDbQuantity(value);
	                	break;
	                }
	            }
	        };	
	        
			/**
			 * Builds the quantity dialog and records the product and item ids for updateAfterSync.
			 * Yes writes the typed value, with empty text meaning 0, and clears the field; No only
			 * hides the keyboard and clears the field.
			 */
			protected Dialog createEditQuantityDialog(long product_id, long item_id)
			{
				edit_quantity_product_id_ = product_id;
				edit_quantity_item_id_ = item_id;
				final View textEntryView = LayoutInflater.from(GroceriesListActivity.this).inflate(R.layout.dlg_edit_text_field, null);
			    	    
				edit_quantity_dialog_ = new AlertDialog.Builder(GroceriesListActivity.this)
					.setTitle(R.string.edit_quantity_title)
					.setView(textEntryView)
					
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int whichButton) 
					    {
					    	String value = ((EditText)edit_quantity_dialog_.findViewById(R.id.edit_text_field)).getText().toString(); 
					    	
					    	//as default '0' if is nothing written by hand
					    	if (value == null || value.length()==0)
					    		value = "0";
					    	
							updateDbQuantity(Double.valueOf(value));
							
							SharedFunction.hideKeyboard(GroceriesListActivity.this);
							((GroceriesAdapter)list_.getAdapter()).getCursor().requery();
							
							edit_quantity_dialog_ = null;
					    }
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int whichButton) 
					    {
							SharedFunction.hideKeyboard(GroceriesListActivity.this);

							edit_quantity_dialog_ = null;
					    }
					})
					
					.create();
				
				return edit_quantity_dialog_;
			}
		}
	}
	
	/**
	 * Receives the sort query results on the main thread and turns each into adapter state
	 * according to its token.
	 */
	private class QueryHandler extends AsyncQueryHandler 
	{
    			
		//weak reference, so a finished Activity is not kept in memory
		protected final WeakReference<GroceriesListActivity> mActivity;


	    public QueryHandler(Context context)
	    {
	    	super(context.getContentResolver());
	    	
	        mActivity = new WeakReference<GroceriesListActivity>((GroceriesListActivity) context);
	    }
	    
    	/**
    	 * A non-empty result is stored, handed to the adapter and turned into arrList. Token 56
    	 * also builds section data and a pinned header, 57 renumbers sequence, and 58 first checks
    	 * the status order; an empty result hides the list.
    	 */
    	@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) 
		{
			//prevent this thread running without containing Activity
    		GroceriesListActivity activity = mActivity.get();
	        if (activity != null && !activity.isFinishing())
	        {
	        	if (cursor != null) 
	        	{
	        		groceries_cursor_ = cursor;
	        		
	    			// The activity manages the cursor, deactivating and requerying it along with
	    			// its lifecycle.
	    			startManagingCursor(groceries_cursor_);
	    		
	    			if (groceries_cursor_.getCount() > 0)
	    			{
	    				list_.setVisibility(View.VISIBLE);
	    			
		    			switch (token) 
		    			{
		    				// Alphabetical result: arrList in cursor order and no pinned header.
		    				case 55:
								arrList = null;
								if (groceries_cursor_.moveToFirst())
								{
									arrList =  new ArrayList<Integer[]>();
	    							
								    do 
								    {
								    	int pos = groceries_cursor_.getPosition();
								    	int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
	    								int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
	    								arrList.add(new Integer[] {pos, status, seq});
								    } while (groceries_cursor_.moveToNext());
								}
		    					
		    					((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
		    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
		    					{
		    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
		    						la.setPinnedHeaderView(null);
		    					}
		    					// In status order the token 58 result follows, so this one is not
		    					// drawn.
		    					if (sort_mode_ != 4)
		    						notifyDataSetChanged();
		    					break;
		    					
		    				case 56:
		    					if (groceries_cursor_.getCount() == 0)
		    					{
			    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
			    					{
			    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
			    						la.setPinnedHeaderView(null);
			    					}
		    						break;
		    					}
		    					
		    					groceries_cursor_.moveToFirst();
		    					
		    					// Section data must be ready before notifyDataSetChanged so bound
		    					// rows find their headers.
		    					prepareSeparators(groceries_cursor_);
		    					setIndexer((int[]) _positions_, (String[]) _categories_, groceries_cursor_.getCount());
		    					
		    					arrList = null;
								if (groceries_cursor_.moveToFirst())
								{
									arrList =  new ArrayList<Integer[]>();
	    							
								    do 
								    {
								    	int pos = groceries_cursor_.getPosition();
								    	int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
	    								int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
	    								arrList.add(new Integer[] {pos, status, seq});
								    } while (groceries_cursor_.moveToNext());
								}
		    					
		    					((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
		    					notifyDataSetChanged();
		    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
		    					{
		    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
		    						// A new pinned header view is inflated for each category
		    						// result.
		    						View pinnedHeader = inflater_.inflate(R.layout.list_section, list_, false);
		    						la.setPinnedHeaderView(pinnedHeader);
		    					}
		    					break;

		    				case 57:
		    					groceries_cursor_.moveToFirst();
		    					
		    					arrList = null;
								if (groceries_cursor_.moveToFirst())
								{
									arrList =  new ArrayList<Integer[]>();
	    							
									long secs = (new Date()).getTime();
									// The drop listener takes the sequences for list positions, and new items
									// have none yet, so while rows can be dragged each item gets its position
									boolean draggable = ((TouchInterceptorPlusPinnedHeader)list_).getDragListener() != null;
	    							
								    do 
								    {
								    	int pos = groceries_cursor_.getPosition();
								    	int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
	    								int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
	    								arrList.add(new Integer[] {pos, status, seq});
	    								// Only rows whose sequence differs are written. Example:
	    								// sequences 0, 1, 5, 6 become 0, 1, 2, 3.
	    								if (draggable && groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequence")) != pos)
	    								{
	    									ContentValues position = new ContentValues();
	    									position.put("sequence", pos);
	    									getContentResolver().update(ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, groceries_cursor_.getLong(groceries_cursor_.getColumnIndex("_id"))), position, null, null);
	    								}
								    } while (groceries_cursor_.moveToNext());
								    // Requeried so the cursor carries the rewritten sequences that
								    // the drop listener reads.
								    if (draggable)
								    	groceries_cursor_.requery();
								    
		    						Log.w("sortByPrefferedOrder", "time passed while creating 'arrList': " + ((new Date()).getTime()-secs));
								}
    	
		    					((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
		    					notifyDataSetChanged();

		    					
		    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
		    					{
		    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
		    						la.setPinnedHeaderView(null);
		    					}
		    					break;
		    					
		    				case 58:
	    						arrList = null;
	    						
		    					// Runs before arrList is built, because it may replace
		    					// groceries_cursor_ with a renumbered one.
		    					checkAndChangeSeqStatus();
		    					
		    					if (groceries_cursor_.moveToFirst())
		    					{
		    						arrList = new ArrayList<Integer[]>();
		    						
		    						do 
		    						{
		    							int pos = groceries_cursor_.getPosition();
			    						int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
			    						int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
			    						arrList.add(new Integer[] {pos, status, seq});
		    						} while (groceries_cursor_.moveToNext());
		    					}

		    					((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
		    					
		    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
		    					{
		    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
		    						la.setPinnedHeaderView(null);
		    					}
		    					
		    					notifyDataSetChanged();
		    				break;
		    			}
	    			}
	    			else
	    			{
	    				((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
	    				((GroceriesAdapter)groceries_adapter_).notifyDataSetChanged();
	    				// An empty result leaves arrList as it was and hides the list.
	    				list_.setVisibility(View.GONE);
	    			}
	    		}
	        }
    		else
    		{
    			//prevent this thread running without containing Activity
    			if (cursor != null) cursor.close();
    		}
		}
		
		
	}
	
	//adds the products given in the Intent to the current shopping list
	private class SaveItemsTask extends AsyncTask<Intent, Void, Void>
	{
		/**
		 * Adds each product id of the Items extra to the list on a background thread. A product
		 * gets a new row when the list lacks it, a STOREITEM row when the active store lacks it,
		 * and otherwise its quantity plus one. Each product then gets its place in the status
		 * order of the list and of every store except 1.
		 */
		@Override
		protected Void doInBackground(Intent... data) 
		{
			long[] products = data[0].getLongArrayExtra("com.soldevel.android.grocerygadget.Items");
			
			String action = data[0].getAction();
			boolean is_new_product = false;

			if (action != null)
			{
				is_new_product = data[0].getAction().equals(Intent.ACTION_INSERT);
			}
			
			if (products != null)
			{
				ContentValues values = new ContentValues();
				
				for (int i=0; i<products.length; i++)
				{
					// The free version saves a moment when the fifth product is reached.
					if (GroceryGadgetApplication.VERSION == 0 && i==4)
    				{
						Message msg = msg_handler_.obtainMessage(518);
						msg.arg1 = 0;
						msg.obj = getResources().getString(R.string.moment_add_item);
						msg_handler_.sendMessage(msg);
    				}

					if (i == (products.length-1))
					{
						// With ACTION_INSERT, the last id is a newly created product that only
						// gets its STOREITEM rows, and the task stops there.
						if (is_new_product)
						{
							saveStoreItemforNewProduct(products[products.length-1]);
							return null;
						}
					}
					
    				//test whether we have the product already in our list
					Cursor cursor_current_product = getContentResolver().query(ShoppingListItems.CONTENT_URI, 
					null, "item=" + products[i] + " AND (shoppingList = " + list_id_ + " )", null, null);
					
					cursor_current_product.moveToFirst();
					if (cursor_current_product.getCount()==0)
					{
						values.put("shoppingList", list_id_);
						values.put("item", products[i]);
						
						getContentResolver().insert(ShoppingListItems.CONTENT_URI, values);
						values.clear();
						
						saveStoreItemforNewProduct(products[i]);
					}
					else
					{
						//test whether we have the already same product in this shop
						Cursor cursor_shop = getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + products[i] + " AND (store = " + String.valueOf(SORT_SHOP_ID) + " )", null, null);
						cursor_shop.moveToFirst();
						
						//if not, only assign the product to the shop
						if (cursor_shop.getCount()==0)
						{
							saveStoreItemforNewProduct(products[i]);
						}
						else
						{
							//if the product is already there, increase the quantity, by +1 only
							int quantity = cursor_current_product.getInt(cursor_current_product.getColumnIndex("quantity"));
							// The quantity is read as an int and raised by one, as for a repeated
							// barcode scan.
							values.put("quantity", quantity+1);
							getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item=" + products[i] + " AND ( shoppingList = " + list_id_ + " )", null);
							
							saveStoreItemforNewProduct(products[i]);
							values.clear();
						}
						
						if (cursor_shop != null)
							cursor_shop.close();
					}
					
					insertSequenceStatus(products[i]);

					// Insert custom sequence status in every other shop this product is assigned to
					Cursor cursor = getContentResolver().query(StoreItem.CONTENT_URI, null, 
													"item = " + products[i], null, null);
					if (cursor.moveToFirst())
					{
						do
						{
							int shop = cursor.getInt(cursor.getColumnIndex("store"));
							
							if (shop != 1)
								insertSequenceStatusInShop(products[i], shop);
						} while (cursor.moveToNext());
					}
					if (cursor != null)
						cursor.close();
					
					if (cursor_current_product != null)
						cursor_current_product.close();
				}
			}
			
			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) 
        {
        	// runSorting and the dialog calls run on the main thread after the inserts.
        	runSorting();
        	
        	//refresh the shop button
			setEnabledShopButton();
			
			// dismissDialog throws IllegalArgumentException for a dialog that was never shown,
			// which is ignored here.
			try
			{
				//dismiss dialog frame when doInBackground work is done
				GroceriesListActivity.this.dismissDialog(8);
				
				//remove dialog from Activity dialog cache (dismissDialog function does not do it)
				GroceriesListActivity.this.removeDialog(8);
			}
			catch(IllegalArgumentException e) {}
        }

        /**
         * Shows the wait dialog (8) before the inserts start.
         */
        @Override
        protected void onPreExecute()
        {
        	//dialog to notice making actions in background is run
        	GroceriesListActivity.this.showDialog(8);
        }
	}
	
   
}
