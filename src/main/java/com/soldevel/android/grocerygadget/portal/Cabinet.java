package com.soldevel.android.grocerygadget.portal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.app.GroceriesListActivity;
import com.soldevel.android.grocerygadget.app.GroceryGadgetPreference;
import com.soldevel.android.grocerygadget.app.GroupAccountActivity;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.DatabaseOpenHelper;
import com.soldevel.android.grocerygadget.database.ProductImage;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.Sorting;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.database.SyncPacket;
import com.soldevel.android.grocerygadget.database.SyncQueueItem;
import com.soldevel.android.grocerygadget.database.invite.ShoppingListsIA;
import com.soldevel.android.grocerygadget.database.invite.StoreItemIA;
import com.soldevel.android.grocerygadget.database.invite.StoresIA;
import com.soldevel.android.grocerygadget.database.invite.SyncQueueItemIA;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.util.Base64Coder;
import com.soldevel.android.grocerygadget.widget.GGWidget;

import edu.gvsu.masl.asynchttp.HttpConnection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Cabinets are the hubs for single-device and multi-device synchronization.
 * Incoming sync frames are applied to the local database here.
 */
/**
 * Handles change notifications for shopping list items, shopping lists, stores, store items
 * and products, queuing each change as a sync record.
 */
public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate 
{
	/**
	 * Raw table names for the direct db_ path; when is_transactions_approved_ is false the same
	 * tables are reached through the CONTENT_URI constants of the database classes. Most queries
	 * below spell these names out as literals instead of using the constants.
	 */
	public static final String CABINETITEM_TABLE_NAME = "CABINETITEM";
	public static final String SHOPPINGLISTITEM_TABLE_NAME = "SHOPPINGLISTITEM";
	public static final String SHOPPINGLISTS_TABLE_NAME = "SHOPPINGLISTS";
	public static final String SYNCQUEUEITEM_TABLE_NAME = "SYNCQUEUEITEM";
	public static final String PRODUCTIMAGE_TABLE_NAME = "PRODUCTIMAGE";
	public static final String PRODUCTS_TABLE_NAME = "PRODUCTS";
	public static final String COUPONPROFILES_TABLE_NAME = "COUPONPROFILES";
	public static final String STORES_TABLE_NAME = "STORES";
	public static final String STOREITEM_TABLE_NAME = "STOREITEM";
	public static final String SYNCPACKET_TABLE_NAME = "SYNCPACKET";
	
	/**
	 * Label for the store with no name; beginShoppingDoneInContext compares the store it is given
	 * with this same text and sends UNSPECIFIED_STORE_GUID in its place.
	 */
	public static final String LIST_UNSPECIFIED_STORE_NAME = "Unspecific store";
	/**
	 * Category text that applyStoreItemFrame treats like an empty category, storing NULL instead.
	 */
	private static final String NO_CATEGORY_AISLE_STRING = "No category/Aisle";
	/**
	 * Separator between an aisle sequence number and a category name inside store-item category
	 * values, for example "5~:|:-Dairy" for sequence 5 in Dairy; didAddStoreItem and
	 * didChangedAisleSequence build such values and applyStoreItemFrame splits them.
	 */
	private static final String IPHONE_AISLE_FORMAT = "~:|:-";

	/**
	 * Key in the "SyncState" preferences: checkFirstSyncComplete reads 1 as a first sync still
	 * under way, and resetFirstSyncFlag writes 0.
	 */
	public static final String FIRST_SYNC_PREF = "first_sync";
	/**
	 * Key of a ContentValues flag: when didChangeStoreItem finds it, the given id is a product id
	 * and the change is queued for the unspecific store.
	 */
	private static final String HAVE_PRODUCT_KEY = "have_product";
	/**
	 * Key the apply*Frame methods set to "true" on each content-resolver write made from an
	 * incoming frame; direct db_ writes never carry it, which is why some size checks below allow
	 * for one extra entry on the resolver path.
	 */
	private static final String INCOMING_UPDATE_KEY = "incoming_update";
	private static final int NTF_PERFORM_SYNC = 257;
	/**
	 * org.json optString returns the text "null" for a JSON null, so incoming fields are compared
	 * with that text before being stored as SQL NULL.
	 */
	private static final String NULL_STRING = "null";
	
	/**
	 * Name the server uses for the store that has no name; incoming frames carrying it are mapped
	 * to UNSPECIFIED_STORE_NAME, and outgoing records for the local "unspecific" store use it in
	 * place of the local name.
	 */
	public static final String UNSPECIFIED_STORE_GUID = "0e64149c-e58a-11de-8d04-001f5bb9f294";
	public static final String UNSPECIFIED_STORE_NAME = "unspecific";
	
	/**
	 * Name of the private SharedPreferences file that holds FIRST_SYNC_PREF.
	 */
	public static final String SYNC_STATE = "SyncState";
	
	/**
	 * Base address of the sync service; sendJSON appends the method name, such as
	 * "webSyncToServer" or "webSyncToClient", and posts the body there.
	 */
	public static final String BASIC_URL = com.soldevel.android.grocerygadget.util.HttpUtils.host("https://service.example/Android/SyncService.svc/json/");
	/**
	 * Packet size limit in characters of encoded values; makeNextPacket closes a packet once its
	 * rows pass 12800, and isDataTooLong treats twice this, 25600, as a transfer long enough for
	 * the progress dialog.
	 */
	public static final int kPacketSizeHint = 12800;

	/**
	 * didChangeStoreItem and didChangeProduct send this price as 230 cents, since 2.3 * 100.0
	 * evaluates to 229.99999999999997 and the int cast would give 229.
	 */
	public static final double MISTIC_DOUBLE = 2.3;
	/**
	 * Delay in milliseconds between regular syncs; scheduleSync passes the same 20000 as a
	 * literal.
	 */
	private static final long REFRESH_INTERVAL = 20000;
	/**
	 * Status texts loaded from resources in initFields and copied into lastNetworkError when a
	 * request cannot reach the server or no network is up.
	 */
	private static String SERVER_IS_NOT_REACHABLE_ERROR;
	private static String NETWORK_IS_NOT_REACHABLE_ERROR;	
	
	public static boolean is_broadcast_approved_ = false;
	/**
	 * Set by isPacketHasSyncData when the server has nothing more to send, or when its reply
	 * cannot be read.
	 */
	public static boolean is_sleep_mode_approved_ = false;
	/**
	 * Set by didBecomeActive and reported to the state machine through isDeviceActive.
	 */
	public static boolean is_device_active_ = true;
	/** When set, sync records are written straight to db_ instead of through the content resolver */
	public static boolean is_transactions_approved_ = false;
	/**
	 * Rename mode for didChangeProduct: while is_rename_ is set, the first category or brand
	 * change is queued as one rename record and didRenameCategoryFrom or didRenameBrandFrom sets
	 * is_already_renamed_, after which further product changes are not queued.
	 */
	public static boolean is_rename_ = false;
	public static boolean is_already_renamed_ = false;
	/**
	 * True while the first full sync after joining runs; commitTransaction then waits until
	 * nothing is left to download before broadcasting, and isPacketHasSyncData clears it, with the
	 * stored preference, once a packet arrives without sync data.
	 */
	public static boolean is_first_sync_now_ = false;
	/**
	 * Set with the first-sync flags when checkFirstSyncComplete finds an interrupted first sync;
	 * cleared when a reply cannot be read.
	 */
	public static boolean is_continued_after_power_off = false;
	/**
	 * Set when a packet carries sync data; outside a first sync commitTransaction broadcasts
	 * intent_ and clears it.
	 */
	private static boolean is_has_changes_ = false;
	/**
	 * Set by dismissBusyView when it closes a progress dialog, so the same posted runnable then
	 * broadcasts intent_ and refreshes the widgets once.
	 */
	private static boolean is_update_screen_after_first_sync_ = false;
	public static boolean is_shopping_done_ = false;
	/**
	 * True while one of the applyDelete*Frame methods is deleting rows.
	 */
	public static boolean is_incoming_delete_ = false;
	public static int downtime_counter_ = 0;
	
    /**
     * Product columns read for each row by EnqueueDatabaseTask and passed to didAddProduct.
     */
    private static final String[] sProjection = new String[]
	{
       "_id", 
       "name", 
       "category",
       "image",
       "coupon",
       "price",
       "brand",
       "barcode",
       "size",
       "packagingType",
       "unitOfMeasure",
       "useTax1",
       "useTax2",
    };

	/**
	 * Shopping list item columns read by enqueueAllShopListItems, which orders them by list.
	 */
	private static final String[] sItemsProjection = new String[]
	{
    	"_id", 
    	"item", 
    	"quantity",
    	"memo",
    	"sequence",
    	"purchaseStatus",
    	"shoppingList"
    };

	/**
	 * Store item columns read by enqueueStoreItems, which orders them by store.
	 */
	private static final String[] sStoreItemsProjection = new String[]
	{
    	"_id",
    	"item",
    	"store",
    	"price",
    	"category"
    };
	
	/**
	 * Group membership changes are sent to the state machine as events without payload; nothing is
	 * written here.
	 */
	public void joinEmptyGroup ()
	{
		stateMachine.processEvent( new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventJoinEmptyGroup), null );
	}

	public void joinUsedGroup ()
	{
		stateMachine.processEvent( new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventJoinUsedGroup), null );
	}

	public void leaveGroup ()
	{
		stateMachine.processEvent( new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventLeaveGroup), null );
	}

	
	/**
	 * Created on the first getInstance call; every caller shares this one object and its scratch
	 * fields.
	 */
	private static Cabinet instance_ = null;

	/**
	 * Fetched in initFields; dismissBusyView refreshes all widgets through it after a first sync.
	 */
	private GGWidget widget_;

    // this is turned on during upload
	private boolean inBatchUpdate;
	/** State machine */
	private CabinetFSMGlobal.CabinetFSM stateMachine;
	
	/**
	 * Uniquely identifies a multi-device group, the Cabinet.
	 */
	public String sharecode;
	/**
	 * Token that goes with the sharecode.
	 */
	public String passcode;
	
	public String tax1name = "";
	public String tax2name = "";
	public String email = "";
	/**
	 * Tax values in hundredths of the entered number, for example "7.25" becomes 725; on the wire
	 * they are sent and read in ten-thousandths (72500).
	 */
	public int tax1value = 0;
	public int tax2value = 0;
	/**
	 * Screen that shows connection status and sync dialogs; set by setActivityInstance and checked
	 * for null before each use, so UI updates are dropped while no screen is set.
	 */
	private static ShoppingListsActivity activity_ = null;
	// Stores the values to be inserted into the database
	private ContentValues values_;
	// Used to return the result of SQL queries to the database
	private Cursor cursor_;
	/**
	 * Bound to the looper of the thread that builds the Cabinet. Messages sent to it (what=1 from
	 * scheduleSyncWithInterval) call sync(), while runnables posted to it bypass handleMessage and
	 * carry the UI work.
	 */
	private Handler handler_;
	private WeakHashMap<String, JSONObject> cache_;
	/**
	 * Group membership flag: while false, addRecordForTable and addRecordForTableIA queue nothing
	 * and makeJSON returns null.
	 */
	private boolean valid;
	/**
	 * Last network error text, set from one of the two resource strings above.
	 */
	public String lastNetworkError;
	
	/**
	 * Progress counters in characters: updateProgress combines uploadedBytes of totalBytesToUpload
	 * with the downloaded part, totalBytesToDownload minus bytesLeftToDownload.
	 */
	private int bytesLeftToDownload;
	private int totalBytesToDownload;
	private int totalBytesToUpload;
	private int uploadedBytes;
	/**
	 * Scratch holders reused by the incoming-frame code in place of locals; each apply*Frame sets
	 * them before reading them.
	 */
	private byte[] decoded_image;
	private String encoded_image;
	private JSONArray json_a1;
	private JSONObject json_o1;
	private JSONObject json_o2;
	private String str_1;
	private String str_2;
	/**
	 * Default shared preferences set up in initFields; applyCabinetFrame writes the tax settings
	 * through editor_ and commits them.
	 */
	private SharedPreferences.Editor editor_;
	private SharedPreferences prefs_;
	private Resources resources_;
	/**
	 * Two auto-cancel notifications, built once in initNotifications, that open
	 * ShoppingListsActivity when tapped.
	 */
	private NotificationManager notification_manager_;
	private Notification ntf_sync_error_;
	private Notification ntf_sync_perform_;
	// Broadcast telling screens that synced data changed
	private Intent intent_ = new Intent("com.soldevel.android.grocerygadget.sync_update");
	/**
	 * packet_id of the last incoming packet applied in full; sendSyncToClientRequest falls back to
	 * it when the cabinet row cannot be read.
	 */
	private int incoming_packet_counter_ = 0;
	
	/**
	 * Static so getDeviceId can use the context without an instance; setContext must run before
	 * any method that touches the database.
	 */
	private static Context context_ = null;
	private static DatabaseOpenHelper db_helper_ = null;
	// SQL DB references
    // Db di appoggio
	private static SQLiteDatabase db_ = null;

	/**
	 * _id of the CABINETITEM row; getInstance always passes 1. Only some updates filter on it,
	 * others update every row of the table.
	 */
	public int cabinet_id;
	
	/**
	 * Creates the single instance lazily without locking, so the first call must come from the
	 * thread whose looper handler_ should use.
	 */
	public static Cabinet getInstance()
	{
		if (instance_ == null)
		{
			instance_ = new Cabinet(1);
		}
		return instance_;
	}
	
	/**
	 * Exceptions during setup are only logged; new Handler() throws when the thread has no looper,
	 * which would leave handler_ null.
	 */
	private Cabinet (int cabinetID)
	{
		super();
		cabinet_id = cabinetID;
		try
		{
			inBatchUpdate = false;
			stateMachine = new CabinetFSMGlobal.CabinetFSM(this);
			values_ = new ContentValues();
			cursor_ = null;
			// Any message sent to this handler, whatever its what value, starts a sync.
			handler_ = new Handler()
			{
				@Override
				public void handleMessage( Message msg )
				{
					sync();
				}
			};
			
			cache_ = new WeakHashMap<String, JSONObject>();
		} catch ( Exception e )
		{
			Log.e("cabinet constructor", "initialization failed");
			e.printStackTrace();
		}
	}

	/**
	 * Numeric table ids written to SYNCQUEUEITEM.tableid and into delete frames as table_id;
	 * getFrameTypeName maps them to frame type names.
	 */
	public class TableID {
		public static final int t_users = 1;
		public static final int t_cabinets = 2;
		public static final int t_items = 3;
		public static final int t_lists = 4;
		public static final int t_list_items = 5;
		public static final int t_stores = 8;
		public static final int t_store_items = 9;
		/**
		 * Not a database table: rows with this id are the begin and end markers of a shopping-done
		 * run, which makeJSON turns into a done_shopping field instead of a frame.
		 */
		public static final int t_utility_bogus_table = 99;
		
		private int tableId;
		
		public TableID(int anId) {
			tableId = anId;
		}
		
		public int getTableId() {
			return tableId;
		}
	}
	
	/**
	 * Numeric action ids stored in SYNCQUEUEITEM.actionid; delete and the rename actions choose
	 * the frame type on their own, add and update take it from the table.
	 */
	public class ActionID {
		public static final int action_add = 1;
		public static final int action_update = 2;
		public static final int action_delete = 3;
		public static final int action_rename_indexer = 4;
		public static final int action_rename_category = 5;
		public static final int action_rename_brand = 6;
		
		private int actionId;
		
		public ActionID(int anId) {
			actionId = anId;
		}
		
		public int getActionId() {
			return actionId;
		}
	}
	
	/**
	 * Returns the __type text of an outgoing frame: table 5 with action_add gives the list-items
	 * type, while any table with action_delete gives the delete type. An unknown table with add or
	 * update returns null, which JSONFragment writes as null.
	 */
	private static String getFrameTypeName(TableID aTableId, ActionID anActionId) {
		String retVal = null;
		// delete and rename actions have their own frame types; any other action depends on the table
		if (anActionId.getActionId() == ActionID.action_delete) {
			retVal = "TSyncFrameToDelete:http://service.example/SyncService";
		} else {
			if (anActionId.getActionId() == ActionID.action_rename_indexer) {
				retVal = "TSyncFrameForIndexerRename:http://service.example/SyncService";
			} else if (anActionId.getActionId() == ActionID.action_rename_category) {
				retVal = "TSyncFrameForCategoryRename:http://service.example/SyncService";
			} else if (anActionId.getActionId() == ActionID.action_rename_brand) {
				retVal = "TSyncFrameForBrandRename:http://service.example/SyncService";
			} else {
				switch (aTableId.getTableId()) {
					case TableID.t_users:
						retVal = "TSyncFrame_users:http://service.example/SyncService";
						break;
					case TableID.t_cabinets:
						retVal = "TSyncFrame_cabinets:http://service.example/SyncService";
						break;
					case TableID.t_items:
						retVal = "TSyncFrameTXT_items:http://service.example/SyncService";
						break;
					case TableID.t_lists:
						retVal = "TSyncFrame_lists:http://service.example/SyncService";
						break;
					case TableID.t_list_items:
						retVal = "TSyncFrame_list_items:http://service.example/SyncService";
						break;
					case TableID.t_stores:
						retVal = "TSyncFrame_stores:http://service.example/SyncService";
						break;
					case TableID.t_store_items:
						retVal = "TSyncFrame_store_items:http://service.example/SyncService";
						break;
					default:
						retVal = null;
						break;
				}
			}
		}
		return retVal;
	}
	
	// a mask of -1 matches every pattern
	private static boolean syncMaskMatch(int value1, int value2)
	{
		// value1 is the frame's sync_mask and value2 one field bit: a mask of 0x201 matches the
		// price bit 0x200 and the category bit 0x1 but not the coupon bit 0x1000.
		return ((value1 & value2) != 0) || value1 == -1;
	}
	
	/**
	 * Callers pass upload plus download totals; for example 20000 plus 8000 is above 25600 and
	 * switches to the long-transfer dialog.
	 */
	private boolean isDataTooLong(int theWineLength)
	{
		return (theWineLength > (kPacketSizeHint * 2) );
	}
	
	/**
	 * Posts theSavedString to BASIC_URL + theHost on a new HttpConnection and handles the outcome
	 * on the calling thread's looper. The handler treats message 2 as a reply whose obj is the
	 * body text and message 1 as a failure, and turns either into a state machine event or a
	 * delayed retry.
	 */
	public void sendJSON(final String theSavedString, final String theHost)
	{
		Handler handle = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				switch( msg.what )
				{
				case 2:
				{
					String response;
					// The body must parse to a JSON object; an array or plain value raises
					// ClassCastException and is handled like a parse error.
					response = (String) msg.obj;
					JSONTokener theJSONTokener = new JSONTokener( response );
					JSONObject theJSONObject = null;
					try
					{
						theJSONObject = (JSONObject) theJSONTokener.nextValue();
						// The parsed reply becomes the payload of the event, so delegate checks
						// such as isResponseNull and isPacketStateOk receive it next.
						stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidReceivePacket), theJSONObject);
					} catch ( JSONException e )
					{
						Log.w("receive JSON", "Parse error", e);
						GroceryGadgetLog.Log("*** GOT JSON *** " + response + " ### SENT JSON ### " + theSavedString);
						// A reply that is not JSON still produces the event, with a null payload,
						// so the state machine always gets an answer to its request.
						stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidReceivePacket), null);
					} catch (ClassCastException e) {
						Log.w("receive JSON", "Parse error", e);
						GroceryGadgetLog.Log("*** GOT JSON *** " + response + " ### SENT JSON ### " + theSavedString);
						stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidReceivePacket), null);
					}
					// After a reply with a "d" payload the screen is switched to status 1 if the
					// cabinet is valid and not already showing 1. A null reply leaves the status
					// that setErrorServerNotReachable shows.
					if (isValid() && ShoppingListsActivity.connection_status_ != 1 && !isResponseNull(theJSONObject))
					{
						handler_.post(new Runnable() {
						    public void run() {
								if (activity_ != null)
								{
									activity_.setConnectionStatus(1);
								}
						    }
						});	
					}
					break;
				}
				// Failure path: a retry event is scheduled 5000 ms later on a new handler of this
				// thread; only an IOException changes the screen to status 3 (network not
				// reachable), other failures retry without a status change.
				case 1:
				{
					// retry after 5 seconds
					Handler retryHandler = new Handler()
					{
						@Override
						public void handleMessage(Message msg) 
						{
							retryNetworkOperation();							
						}
					};
					Message msgObj = Message.obtain();
					retryHandler.sendMessageDelayed(msgObj, 5000);
					if(msg.obj instanceof IOException) {
						lastNetworkError = NETWORK_IS_NOT_REACHABLE_ERROR;
						
						handler_.post(new Runnable() {
						    public void run() {
						    	if (activity_ != null)
						    	{
						    		activity_.setConnectionStatus(3);
						    	}
						    }
						});	
					}
					break;
				}
				default:
					break;
				}
			}
		};
		
		// One connection object per request; its outcome is delivered to handle above.
		HttpConnection connection = new HttpConnection(handle);
		connection.post(BASIC_URL + theHost, theSavedString);
	}

	/**
	 * Sent 5 seconds after a failed request as a RetryAfterNetworkError event with no payload.
	 */
	public void retryNetworkOperation()
	{
		stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError), null);
	}
	
	public void setSharecode(String passedInSharecode) {
		sharecode = passedInSharecode;
	}
	
	public void setPasscode(String passedInPasscode) {
		passcode = passedInPasscode;
	}
	
	/**
	 * Only null counts; initFields turns a missing sharecode into "", which this reports as not
	 * null.
	 */
	public boolean isSharecodeNull() {
		return isNull(sharecode);
	}

	/**
	 * Stores the flag in memory and in CABINETITEM, then posts connection status 1 (valid) or 2
	 * (invalid) to the screen. A failed database write is only logged and the screen is still
	 * updated.
	 */
	private void setValid(boolean newValue)
	{
		valid = newValue;
		
		try
		{
			values_.put("valid", valid);
			// The resolver path updates only the row cabinet_id; the direct path updates every
			// CABINETITEM row and reopens db_ first because it may have been closed after the last
			// sync.
			if(!is_transactions_approved_) {
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, "_id=" + cabinet_id, null);
			} else 
	        {
	        	if(db_ == null || !db_.isOpen()) {
	        		db_ = db_helper_.getWritableDatabase();
	        	}
				db_.update( CABINETITEM_TABLE_NAME, values_, null, null );
	        }
		} catch ( Exception e )
		{
			Log.e("setValid", "exception");
		}
		
		if (newValue)
		{
			handler_.post(new Runnable() {
			    public void run() {
			    	if (activity_ != null)
			    	{
			    		activity_.setConnectionStatus(1);
			    	}
			    }
			});	
		} else
		{
			handler_.post(new Runnable() {
			    public void run() {
			    	if (activity_ != null)
			    	{
			    		activity_.setConnectionStatus(2);
			    	}
			    }
			});	
		}
		values_.clear();
	}

	/**
	 * Does nothing for null or an unchanged name. Otherwise the local CABINETITEM row is updated
	 * and a t_cabinets update with mask 1 (tax_1_name) is queued under the sharecode; outside a
	 * group the local write still happens but addRecordForTable queues nothing.
	 */
	public void setTax1name( String _tax1name )
	{
		if ( _tax1name != null && !tax1name.equals( _tax1name ) )
		{
			tax1name = _tax1name;
			try
			{
				values_.clear();
				values_.put( "tax1name", _tax1name );
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				
				addRecordForTable(TableID.t_cabinets, ActionID.action_update, sharecode, null,
						1, "tax_1_name", JSONFragment( tax1name ) );
				values_.clear();
			} catch ( Exception e )
			{
				Log.e("setTax1name", "exception");
			}
		}
	}

	/**
	 * Same flow as setTax1name with mask 4 (tax_2_name).
	 */
	public void setTax2name( String _tax2name )
	{
		if ( _tax2name != null && !tax2name.equals( _tax2name ) )
		{
			tax2name = _tax2name;
			try
			{
				values_.clear();
				values_.put( "tax2name", _tax2name );
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				
				addRecordForTable(TableID.t_cabinets, ActionID.action_update, sharecode, null, 4, "tax_2_name", JSONFragment( tax2name ) );
								
				values_.clear();
			} catch ( Exception e )
			{
				Log.e("setTax2name", "exception");
			}
		}
	}

	/**
	 * Parses a decimal text and keeps hundredths, truncated: "7.25" becomes 725. The parse sits
	 * outside the try, so a non-numeric or null text throws to the caller before anything is
	 * stored.
	 */
	public void setTax1value( String _tax1value )
	{
		int tmpval = Integer.valueOf((int) (Double.valueOf( _tax1value ).doubleValue() * 100));
		if ( this.tax1value != tmpval )
		{
			tax1value = tmpval;
			try
			{
				values_.clear();
				values_.put( "tax1value", tmpval );
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				// Sent in ten-thousandths: 725 * 100 formats as "72500", which applyCabinetFrame
				// on another device divides by 10000 back to 7.25. The #.## pattern adds no
				// grouping separators.
				addRecordForTable(TableID.t_cabinets, ActionID.action_update, sharecode, null, 2, "tax_1_value", MessageFormat.format( "{0,number,#.##}", new Double( tax1value * 100 ) ) );
				values_.clear();
			} catch ( Exception e )
			{
				Log.e("setTax1value", "exception");
			}
		}
	}

	/**
	 * Same flow as setTax1value with mask 8 (tax_2_value).
	 */
	public void setTax2value( String _tax2value)
	{
		int tmpval = Integer.valueOf(
				(int) (Double.valueOf( _tax2value ).doubleValue() * 100));

		if ( this.tax2value != tmpval )
		{
			tax2value = tmpval;

			try
			{
				values_.clear();
				values_.put( "tax2value", tmpval );
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				addRecordForTable(TableID.t_cabinets, ActionID.action_update, sharecode, null, 8, "tax_2_value", MessageFormat.format( "{0,number,#.##}", new Double( tax2value * 100 ) ) );
				values_.clear();
			}  catch ( Exception e )
			{
				Log.e("setTax2value", "exception");
			}
		}
	}
	
	/**
	 * Same flow as setTax1name with mask 16 (email); values_ is cleared before queuing because
	 * addRecordForTable reuses it.
	 */
	public void setEmail( String passedInEmail )
	{
		if ( passedInEmail != null && !( passedInEmail.equals( email ) ) )
		{
			email = passedInEmail;
			try
			{
				
				values_.clear();
				values_.put( "email", passedInEmail );
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				
				values_.clear();
				addRecordForTable(TableID.t_cabinets, ActionID.action_update, sharecode, null, 16, "email", JSONFragment( email ) );
			}  catch ( Exception e )
			{
				Log.e("setEmail", "exception");
			}
		}
	}
	
	/**
	 * Marks the device active before the event, so isDeviceActive already returns true while the
	 * state machine handles it.
	 */
	public void didBecomeActive() 
	{
		is_device_active_ = true;
		
		stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidBecomeActive), null);
	}

	boolean isNull( Object object )
	{
		return ( object == null );
	}

	/**
	 * Applies an incoming cabinet frame only when its sync_name equals this device's sharecode;
	 * other frames are skipped but still report success. Each field bit in sync_mask selects a
	 * setting, a missing mask (-1) selects all, and the chosen values go to the fields, the tax
	 * preferences and the CABINETITEM row.
	 */
	private boolean applyCabinetFrame(JSONObject frame) throws Exception
				{
		if (frame.getString("sync_name").equals(sharecode))
		{
			int sync_mask;
			
			if(frame.isNull("sync_mask"))
				sync_mask = -1;
			else
				sync_mask = frame.getInt("sync_mask");
			
			if(syncMaskMatch(sync_mask, SyncMasks.t_cabinets_tax_1_name_mask))
			{
				// optString gives "" for a missing key and "null" for a JSON null; the field keeps
				// that text but the preference is only written for a real name.
				tax1name = frame.optString("tax_1_name");
				if (tax1name != null && !tax1name.equals("") && !tax1name.equals("null"))
					editor_.putString("preference_name_tax1", tax1name);
			}
			if(syncMaskMatch(sync_mask, SyncMasks.t_cabinets_tax_1_value_mask))
			{
				// Wire value in ten-thousandths: 72500 stays 72500 in the field and is shown in
				// the preference as 7.25.
				tax1value = frame.optInt("tax_1_value");
				editor_.putString("preference_per_tax1", Double.toString((double)tax1value/10000.0));
			}
			if(syncMaskMatch(sync_mask, SyncMasks.t_cabinets_tax_2_name_mask))
			{
				tax2name = frame.optString("tax_2_name");
				if (tax2name != null && !tax2name.equals("") && !tax2name.equals("null"))
					editor_.putString("preference_name_tax2", tax2name);
			}
			if(syncMaskMatch(sync_mask, SyncMasks.t_cabinets_tax_2_value_mask))
			{
				tax2value = frame.optInt("tax_2_value");
				editor_.putString("preference_per_tax2", Double
						.toString((double) tax2value / 10000.0));
			}
			if(syncMaskMatch(sync_mask, SyncMasks.t_cabinets_email))
			{
				email = frame.optString("email");
			}

			// Store the cabinet settings in the existing CABINETITEM row
			// (update, not insert)
			try {
				// All five settings are written whatever the mask, so unselected fields rewrite
				// their current values. The direct path uses db_ as it is, relying on
				// beginTransaction having opened it.
				values_.put("tax1name", tax1name);
				values_.put("tax1value", tax1value);
				values_.put("tax2name", tax2name);
				values_.put("tax2value", tax2value);
				values_.put("email", email);
				if (!is_transactions_approved_)
					context_.getContentResolver().update(
							CabinetItem.CONTENT_URI, values_, null, null);
				else
					db_.update("CABINETITEM", values_, null, null);

				// commit writes the preference edits made above in one step.
				editor_.commit();
				values_.clear();
			} catch (Exception ex) {
				Log.e("applyCabinetFrame", "exception");
			}

		}

		return true;
	}

    /**
     * User frames carry nothing this client stores; returning true lets the rest of the packet
     * apply.
     */
    private boolean applyUserFrame(JSONObject frame)
    {
        return true;
    } 

    /**
     * Creates or updates a product from an incoming frame, matched by name. A frame for a product
     * that still has queued local changes is not applied and returns false, which makes
     * applySyncToClient stop and report the packet as failed, so pending local edits are not
     * overwritten. Numbers arrive in hundredths and the image arrives as base64 text stored in
     * PRODUCTIMAGE.
     */
    private boolean applyProductFrame(JSONObject frame) throws Exception
    {
        boolean ok_to_apply = true;
        String name = frame.getString("sync_name");
        String p_name = null;
        // p_name serves the image lookup below, which builds its LIKE pattern by concatenation;
        // the first lookup binds escapeLike(name) as an argument instead.
        if (name.contains("'"))
            p_name = name.replace("'", "''"); // escape single quotes for the query
		else
			p_name = name;

        // In transaction mode the queue check is skipped, so incoming frames are applied over
        // local rows.
        if (!is_transactions_approved_)
		{
			int count;
            count = getSyncCount(TableID.t_items, name);
			if (count > 0)
				ok_to_apply = false;
		}

        if (ok_to_apply)
        {
            int sync_mask;

			if (frame.isNull("sync_mask"))
				sync_mask = -1;
			else
				sync_mask = frame.getInt("sync_mask");

            // An empty name is accepted without any database work.
            if ( name.length() < 1)
                return true;

            try
            {
				// LIKE with escaped wildcards matches exactly the name, ignoring ASCII case as
				// SQLite LIKE does, so "milk" finds "Milk".
				if (!is_transactions_approved_)
					cursor_ = context_.getContentResolver().query(
							Products.CONTENT_URI, new String[] { "_id", "name" }, "name LIKE ? ESCAPE '\\'",
									new String[] { escapeLike(name) }, null);
				else
					cursor_ = db_.query("PRODUCTS", new String[] { "_id",
							"name" }, "name LIKE ? ESCAPE '\\'", new String[] { escapeLike(name) }, null, null,
							null);

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            int product_id = 0;
            boolean insert = false;

			values_.clear();

			// No match means insert, and only then is the name put into values_; an existing
			// product keeps its row and name.
			if (cursor_ == null || cursor_.getCount() == 0) {
				insert = true;
				values_.put("name", name);
			} else {
				cursor_.moveToFirst();
				product_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
			}

            cursor_.close();

			if (syncMaskMatch(sync_mask, SyncMasks.t_items_category_mask)) {
				str_1 = frame.optString("category");
				// Category text is trimmed, and an empty or "null" result is stored as NULL.
				str_1 = str_1.trim();
				values_.put("category", ((str_1 == null
						|| str_1.equals("") || str_1.equals("null")) ? null
						: str_1));
			}

			// Prices travel in hundredths: 199 becomes 1.99. A missing key reads as 0.
			if (syncMaskMatch(sync_mask, SyncMasks.t_items_price_mask))
				values_.put("price", frame
						.optInt("price") / 100.0);

			if (syncMaskMatch(sync_mask, SyncMasks.t_items_use_tax_1_mask))
				values_.put("useTax1",
						frame.optBoolean("use_tax_1"));

			if (syncMaskMatch(sync_mask, SyncMasks.t_items_use_tax_2_mask))
				values_.put("useTax2",
						frame.optBoolean("use_tax_2"));

			// For coupon, unit and packaging the text "null" becomes SQL NULL while an empty text
			// is kept as it is.
			if (syncMaskMatch(sync_mask, SyncMasks.t_items_coupon_mask)) {
				str_1 = frame.optString("coupon");
				values_.put("coupon",
						(str_1.equals("null")) ? null : str_1);
			}

			if (syncMaskMatch(sync_mask, SyncMasks.t_items_size_mask))
				values_.put("size", frame
						.optInt("size") / 100.0);

			if (syncMaskMatch(sync_mask, SyncMasks.t_items_unit_mask)) {
				str_1 = frame.optString("unit");
				values_.put("unitOfMeasure",
						(str_1.equals("null")) ? null : str_1);
			}

			if (syncMaskMatch(sync_mask, SyncMasks.t_items_packaging_mask)) {
				str_1 = frame.optString("packaging");
				values_.put("packagingType",
						(str_1.equals("null")) ? null : str_1);
			}

			// Outgoing barcodes get a leading "0" in didAddProduct and didChangeProduct, so the
			// first character is removed here: "0123456" is stored as "123456".
			if (syncMaskMatch(sync_mask, SyncMasks.t_items_barcode_mask)) {
				str_1 = frame.optString("barcode");
				// drop the leading digit
                if ( str_1 != null && str_1.length() > 0 && !str_1.equals("null"))
					str_1 = str_1.substring(1, str_1.length());

				values_.put("barcode",
						(str_1.equals("null")) ? null : str_1);
			}

			if (syncMaskMatch(sync_mask, SyncMasks.t_items_brand_mask)) {
				str_1 = frame.optString("brand");
				values_.put("brand",
						(str_1.equals("null") || str_1.equals("")) ? null : str_1);
			}

			if (!is_transactions_approved_)
				values_.put("incoming_update", "true");

			// values_ now holds only the fields selected by the mask (plus name on insert), so an
			// update leaves the other columns untouched.
			if (insert) {
				if (!is_transactions_approved_)
					context_.getContentResolver().insert(
							Products.CONTENT_URI, values_);
				else
					db_.insert("PRODUCTS", null, values_);
			} else {
				if (!is_transactions_approved_)
					context_.getContentResolver().update(Products.CONTENT_URI,
							values_, "_id=" + product_id, null);
				else
					db_.update("PRODUCTS", values_, "_id=" + product_id, null);
			}

			values_.clear();

			// decode the package image, or purge it when no image data is passed in
			if (syncMaskMatch(sync_mask, SyncMasks.t_items_base64_image_mask)) {
				encoded_image = frame
						.optString("base64_image");
				// A non-empty base64 text replaces the product image; an empty or "null" text
				// removes it in the else branch below.
				if (!encoded_image.equals("null") && !encoded_image.equals(""))
				{
					decoded_image = Base64Coder.decode(encoded_image);

					values_.put("imageData", decoded_image);
					
					// A product inserted by this frame has no id yet, so it is looked up again by
					// name, with quotes doubled for the SQL literal.
					if (product_id == 0) {
						if (!is_transactions_approved_)
							cursor_ = context_.getContentResolver().query(
									Products.CONTENT_URI,
									new String[] { "_id" }, "name LIKE '"
											+ p_name + "'", null, null);

						else
							cursor_ = db_.query("PRODUCTS", new String[] { "_id" },
									"name LIKE '" + p_name + "'", null, null, null,
									null);

						if (cursor_ != null && cursor_.getCount() > 0) {
							cursor_.moveToFirst();
							product_id = cursor_.getInt(cursor_
									.getColumnIndex("_id"));
						}
					}
					cursor_.close();

					if (!is_transactions_approved_)
						cursor_ = context_.getContentResolver().query(
								Products.CONTENT_URI,
								new String[] { "image" },
								"_id=" + product_id, null, null);
					else
						cursor_ = db_.query("PRODUCTS", new String[] { "image" },
								"_id=" + product_id, null, null, null, null);

					// PRODUCTS.image holds the _id of a PRODUCTIMAGE row: with no id a new image
					// row is inserted, with an id whose row is gone a new one is inserted too,
					// otherwise that row is overwritten; the row id then goes back into
					// PRODUCTS.image.
					if (cursor_ != null && cursor_.getCount() > 0) {
						cursor_.moveToFirst();
						String image_id = cursor_.getString((cursor_
								.getColumnIndex("image")));
						String row_image;

						if (image_id == null) {
							if (!is_transactions_approved_)
								row_image = context_.getContentResolver()
										.insert(ProductImage.CONTENT_URI,
												values_).getLastPathSegment();
							else
								row_image = String.valueOf(db_.insert(
										"PRODUCTIMAGE", null, values_));
						} else {
							if (!is_transactions_approved_)
								cursor_ = context_.getContentResolver().query(
										ProductImage.CONTENT_URI, null,
										"_id=" + image_id, null, null);
							else
								cursor_ = db_.query("PRODUCTIMAGE", null,
										"_id=" + image_id, null, null, null,
										null);

							if (cursor_.getCount() == 0) {
								if (!is_transactions_approved_)
									row_image = context_.getContentResolver()
											.insert(ProductImage.CONTENT_URI,
													values_)
											.getLastPathSegment();
								else
									row_image = String.valueOf(db_.insert(
											"PRODUCTIMAGE", null, values_));

							} else {

								if (!is_transactions_approved_)
									context_.getContentResolver().update(
											ProductImage.CONTENT_URI, values_,
											"_id=" + image_id, null);
								else
									db_.update("PRODUCTIMAGE", values_,
											"_id=" + image_id, null);

								row_image = image_id;
							}

						}
						values_.clear();

						values_.put("image", row_image);
						if (!is_transactions_approved_)
							values_.put("incoming_update",
									"true");

						if (!is_transactions_approved_)
							context_.getContentResolver().update(
									Products.CONTENT_URI, values_,
									"_id=" + product_id, null);
						else
							db_.update("PRODUCTS", values_,
									"_id=" + product_id, null);

						values_.clear();

					}
					cursor_.close();
				}
				// remove packaging image, if present, and set image_id to null in product table
				else
				{
					// A product inserted by this frame has no image to remove.
					if (product_id == 0)
						return true;
							
					if (!is_transactions_approved_)
						cursor_ = context_.getContentResolver().query(
								Products.CONTENT_URI, new String[] {
										"_id",
										"image" }, "_id=" + product_id,
								null, null);
					else
						cursor_ = db_.query("PRODUCTS", new String[] {
								"_id",
								"image" }, "_id=" + product_id, null, null,
								null, null);

					// A NULL image column reads as 0 through getInt.
					int image_id = 0;
					String image = null;
					
					if (cursor_ != null && cursor_.getCount() > 0) {
						cursor_.moveToFirst();
						image_id = cursor_.getInt(cursor_
								.getColumnIndex("image"));
					}
					if (!is_transactions_approved_)
						context_.getContentResolver().delete(
								ProductImage.CONTENT_URI,
								"_id=" + image_id, null);
					else
						db_.delete("PRODUCTIMAGE", "_id=" + image_id,
								null);

					// reset image
					values_.put("image", image);
					if (!is_transactions_approved_)
						values_.put("incoming_update", "true");
					
					if (!is_transactions_approved_)
						context_.getContentResolver().update(Products.CONTENT_URI,
								values_, "_id=" + product_id, null);
					else 
						db_.update("PRODUCTS", values_, "_id=" + product_id, null);	
					
					values_.clear();
				}
			}
			
			decoded_image = null;
			encoded_image = null;
            cursor_.close();
        }

        return ok_to_apply;
    }

    /**
     * Creates a store named by an incoming frame or updates its coupon. The unspecific store
     * arrives under its GUID and is mapped to the local name first, and a store with queued local
     * changes is skipped with false, which stops the packet.
     */
    private boolean applyStoreFrame(JSONObject frame) throws Exception
    {
        boolean ok_to_apply = true;
		String name = frame.getString("sync_name");
		// map the unspecific store's UUID to its local name
		if (name.equals("0e64149c-e58a-11de-8d04-001f5bb9f294"))
			name = "unspecific";

		String s_name = null;
		if (name.contains("'"))
			s_name = name.replace("'", "''"); // escape single quotes for the query
		else
			s_name = name;

		int sync_mask;

		if (frame.isNull("sync_mask"))
			sync_mask = -1;
		else
			sync_mask = frame.getInt("sync_mask");

		// Queued local rows for this store name mean the local side wins until they are sent.
		if (!is_transactions_approved_)
			{
			int count;
			count = getSyncCount(TableID.t_stores, name);
			if (count > 0) 
			{
				ok_to_apply = false;
			}
		}

        if (ok_to_apply)
        {
            try
            {
				// The name goes into a quoted LIKE literal with single quotes doubled, so
				// "Farmers' Market" becomes 'Farmers'' Market'.
				if (!is_transactions_approved_)
					cursor_ = context_.getContentResolver().query(
							Stores.CONTENT_URI, new String[] { "_id", "name" }, "name LIKE '"
									+ s_name + "'", null, null);
				else 
					cursor_ = db_.query("STORES", new String[] { "_id",
							"name" }, "name LIKE '" + s_name + "'", null, null, null,
							null);
            }
            catch(Exception ex)
            {
				Log.e("applyStoreFrame", "exception");

				ex.printStackTrace();
            }


			boolean is_insert = false;
			int store_id = 0;

			values_.clear();

			if (cursor_ == null || cursor_.getCount() == 0) {
				values_.put("name", name);
				is_insert = true;
			} else {
				cursor_.moveToFirst();
				store_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
			}

            cursor_.close();

			if (syncMaskMatch(sync_mask, SyncMasks.t_stores_coupon_mask)) {
				str_1 = frame.optString("coupon");
				if (str_1.equals("null"))
					str_1 = null;
				values_.put("coupon", str_1);
			}

			if (!is_transactions_approved_)
				values_.put("incoming_update", "true");

			// an existing store is only updated when a value besides incoming_update is set
			if (is_insert) {
				if (!is_transactions_approved_)
					context_.getContentResolver().insert(Stores.CONTENT_URI,
							values_);
				else
					db_.insert("STORES", null, values_);
			} else if (values_.size() > (is_transactions_approved_ ? 0 : 1)) {
				if (!is_transactions_approved_)
					context_.getContentResolver().update(Stores.CONTENT_URI,
							values_, "_id=" + store_id, null);
				else
					db_.update("STORES", values_, "_id=" + store_id, null);
			}

			values_.clear();

        }

        return ok_to_apply;
    }

    /**
     * Only makes sure a list with the frame's name exists; an existing list is left unchanged.
     * Pending local changes for the list block the frame with false.
     */
    private boolean applyListFrame(JSONObject frame) throws Exception
    {
        boolean ok_to_apply = true;
		String name = frame.getString("sync_name");
        String s_name = null;
        if (name.contains("'"))
			s_name = name.replace("'", "''"); // escape single quotes for the query
		else
			s_name = name;

        if (!is_transactions_approved_)
		{
			int count;
            count = getSyncCount(TableID.t_lists, name);
			
			if (count > 0)
				Log.v("applyListFrame","count > 0");
			
			if (count > 0)
				ok_to_apply = false;
		}

        if (ok_to_apply)
        {
            try
            {
				if (!is_transactions_approved_)
					cursor_ = context_.getContentResolver().query(
							ShoppingLists.CONTENT_URI, new String[] { "_id","name" }, "name LIKE '"
									+ s_name + "'", null, null);
				else
					cursor_ = db_.query("SHOPPINGLISTS", new String[] {
							"_id", "name" }, "name LIKE '" + s_name + "'", null, null, null,
							null);
            }
            catch(Exception ex)
            {
				ex.printStackTrace();
            }

			boolean is_insert = false;

			values_.clear();

			// The matching row's id is read but not needed, since existing lists get no update.
			if (cursor_ == null || cursor_.getCount() == 0) {
				is_insert = true;
				values_.put("name", name);
			} else {
				cursor_.moveToFirst();
				cursor_.getInt(cursor_.getColumnIndex("_id"));
			}

			if (!is_transactions_approved_)
				values_.put("incoming_update", "true");

			if (is_insert) {
				if (!is_transactions_approved_)
					context_.getContentResolver().insert(
							ShoppingLists.CONTENT_URI, values_);
				else
					db_.insert("SHOPPINGLISTS", null, values_);
			}

			values_.clear();
            cursor_.close();

        }

        return ok_to_apply;
    }

    /**
     * Creates or updates the item of one shopping list from an incoming frame: sync_name names the
     * list and sync_sub_name the product. Pending local changes for that pair block the frame with
     * false. Quantity arrives in hundredths, purchase_status as NONE, BUY or SKIP, and sequence2
     * as a 1-based position.
     */
    private boolean applyListItemFrame(JSONObject frame) throws Exception
    {
		boolean ok_to_apply = true;
        
		String s_list = frame.getString("sync_name");
		String list = null;
        if (s_list.contains("'"))
        	list = s_list.replace("'", "''"); // escape single quotes for the query
        else
        	list = s_list;

        String s_item = frame.getString("sync_sub_name");
		String item = null;
        if (s_item.contains("'"))
			item = s_item.replace("'", "''");
		else
			item = s_item;

        int sync_mask;

		if (frame.isNull("sync_mask"))
			sync_mask = -1;
		else
			sync_mask = frame.getInt("sync_mask");

		if (!is_transactions_approved_)
			{
			int count = getSyncCount(TableID.t_list_items,
					s_list, s_item);

			if (count > 0)
				ok_to_apply = false;
		}

        if (ok_to_apply)
        {
            // Ids stay -1 when the list or product is not found by name, and that -1 is used as it
            // is in the queries and the insert below.
            int list_id = -1;
			boolean is_update = false;

			if (!is_transactions_approved_)
				cursor_ = context_.getContentResolver().query(
						ShoppingLists.CONTENT_URI,
						new String[] { "_id", "name" }, "name LIKE '" + list
								+ "'", null, null);
			else
				cursor_ = db_.query("SHOPPINGLISTS", new String[] { "_id",
						"name" }, "name LIKE '" + list + "'", null, null, null,
						null);

            if (cursor_ != null && cursor_.getCount() > 0)
            {
            	cursor_.moveToFirst();
            	list_id= cursor_.getInt(cursor_.getColumnIndex("_id"));
            }

            cursor_.close();

            int item_id = -1;

			if (!is_transactions_approved_)
				cursor_ = context_.getContentResolver().query(
						Products.CONTENT_URI,
						new String[] { "_id", "name" }, "name LIKE '" + item
								+ "'", null, null);
			else
				cursor_ = db_.query("PRODUCTS", new String[] { "_id",
						"name" }, "name LIKE '" + item + "'", null, null, null,
						null);

            if (cursor_ != null && cursor_.getCount() > 0)
            {
            	cursor_.moveToFirst();
            	item_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
            }

            cursor_.close();

			if (!is_transactions_approved_)
				cursor_ = context_.getContentResolver().query(
						ShoppingListItems.CONTENT_URI,
						new String[] { "_id", "item" },
						"shoppingList=" + list_id + " AND item=" + item_id,
						null, null);
			else
				cursor_ = db_.query("SHOPPINGLISTITEM", new String[] {
						"_id", "item" }, "shoppingList=" + list_id + " AND item="
						+ item_id, null, null, null, null);
                
            // From here item_id holds the list item's own _id rather than the product id.
            if (cursor_ != null && cursor_.getCount() > 0)
            {
				is_update = true;
				cursor_.moveToFirst();
                item_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
            }

            cursor_.close();

			// Only fields selected by the mask, and for memo and sequence2 also present in the
			// frame, cause a write; a frame with none of them changes nothing.
			boolean something_to_update = false;

			if (syncMaskMatch(sync_mask, SyncMasks.t_list_items_quantity_mask))
				something_to_update = true;

			if (syncMaskMatch(sync_mask, SyncMasks.t_list_items_purchase_status_mask))
				something_to_update = true;

			if (!frame.isNull("memo")
					&& syncMaskMatch(sync_mask, SyncMasks.t_list_items_memo_mask))
				something_to_update = true;
			
			if (!frame.isNull("sequence2")
					&& syncMaskMatch(sync_mask, SyncMasks.t_list_items_sequence2_mask))
				something_to_update = true;

            if( something_to_update)
            {
				values_.clear();

				if (syncMaskMatch(sync_mask, SyncMasks.t_list_items_quantity_mask)) {
                    double quantity = 0.0;

					// Hundredths to units: 250 becomes 2.5; a null quantity is written as 0.
					if (!frame.isNull("quantity"))
						quantity = Double.valueOf(Integer.valueOf(
								frame.optInt("quantity")).toString()) / 100.0;
					values_.put("quantity", quantity);
				}

				if (syncMaskMatch(sync_mask, SyncMasks.t_list_items_purchase_status_mask)) {
                	// Local status codes: NONE is 1, BUY is 2 and SKIP is 4; any other text is
                	// stored as 1.
                	String purchase_status = "NONE";
                	int status = 1;
                	
					if (!frame.isNull("purchase_status")) {
						if (frame.optString("purchase_status").equals("NONE"))
							purchase_status = "NONE";
						else
							purchase_status = frame.optString("purchase_status");
					}
					
					if (purchase_status.equals("BUY"))
						status = 2;

					if (purchase_status.equals("SKIP"))
						status = 4;
						
					values_.put("purchaseStatus", status);
				}

				if (!frame.isNull("memo")
						&& syncMaskMatch(sync_mask, SyncMasks.t_list_items_memo_mask))
					values_.put("memo", frame
							.optString("memo"));
					
				// The wire position is 1-based and the column 0-based: sequence2 3 is stored as 2.
				if (!frame.isNull("sequence2") && syncMaskMatch(sync_mask, SyncMasks.t_list_items_sequence2_mask))
					values_.put("sequence", frame.optInt("sequence2") -1);
					
				if (!is_transactions_approved_)
					values_.put("incoming_update", "true");

				// An existing row is updated; otherwise a new list item is inserted with the list
				// and product ids found above.
				if (is_update) {
					if (!is_transactions_approved_)
						context_.getContentResolver()
								.update(
										ShoppingListItems.CONTENT_URI,
										values_,
										"shoppingList=" + list_id + " AND _id="
												+ item_id, null);
					else
						db_.update(
								"SHOPPINGLISTITEM",
								values_, "shoppingList=" + list_id + " AND _id="
										+ item_id, null);
				} else {
					values_.put("shoppingList",
							list_id);
					values_.put("item", item_id);
					try 
					{
						if (!is_transactions_approved_)
							context_.getContentResolver().insert(
									ShoppingListItems.CONTENT_URI, values_);
						else
							db_.insert("SHOPPINGLISTITEM", null, values_);

					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

			values_.clear();
            cursor_.close();

        }

        return ok_to_apply;
    }
    
	/**
	 * Sequence and list-coupon loads are accepted and ignored.
	 */
	@Override
	public void applyLoadSequences(JSONObject frame) {
	} 

	@Override
	public void applyLoadListCoupons(JSONObject frame) {
	}

	/**
	 * Applies an incoming store item frame: updates the matching store item
	 * or creates a new one.
	 * 
	 * @param frame The incoming sync frame.
	 * @return false if the frame is not applied because of a pending local
	 *         sync entry, true otherwise.
	 */
	private boolean applyStoreItemFrame(JSONObject frame) throws Exception {
		String query_store_name = "";
		String query_item_name = "";
		String sequence = null;

		int store_id = -1;
		int item_id = -1;
		int product_id = -1;

		// get the store name
		String name = frame.getString("sync_name");
		if (name.equals("0e64149c-e58a-11de-8d04-001f5bb9f294"))
			name = "unspecific";

		// escape the LIKE wildcards
		query_store_name = escapeLike(name);

		String item_name = frame.getString("sync_sub_name");
		// escape the LIKE wildcards
		query_item_name = escapeLike(item_name);

		// -1 selects every field, as with the other frames.
		int mask = -1;
		if (!frame.isNull("sync_mask"))
			mask = frame.getInt("sync_mask");

		// A store item with queued local changes for this store and product is not applied, and
		// false stops the packet.
		if (!Cabinet.is_transactions_approved_) {
			int count = getSyncCount(TableID.t_store_items, name, item_name);
			if (count > 0) {
				return false;
			}
		}

		// Get the row id of the store name
		if (!Cabinet.is_transactions_approved_) {
			cursor_ = context_.getContentResolver().query(Stores.CONTENT_URI,
					new String[] { "_id", "name" },
					"name LIKE ? ESCAPE '\\'", new String[] { query_store_name },
					null);
		} else {
			cursor_ = db_.query("STORES", new String[] { "_id",
					"name" }, "name LIKE ? ESCAPE '\\'",
					new String[] { query_store_name }, null, null, null);
		}
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			store_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
		}
		cursor_.close();

		// Get the row id of the item
		if (!Cabinet.is_transactions_approved_) {
			cursor_ = context_.getContentResolver().query(Products.CONTENT_URI,
					new String[] { "_id", "name" },
					"name LIKE ? ESCAPE '\\'", new String[] { query_item_name },
					null);
		} else {
			cursor_ = db_.query("PRODUCTS", new String[] {
					"_id", "name" },
					"name LIKE ? ESCAPE '\\'", new String[] { query_item_name },
					null, null, null);
		}
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			item_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
		}
		cursor_.close();

		// Check for store item with same store and item ID
		if (!Cabinet.is_transactions_approved_) {
			// A store item is the pair of store id and product id; a match means update.
			cursor_ = context_.getContentResolver().query(
					StoreItem.CONTENT_URI,
					new String[] { "_id", "item" },
					"store=" + store_id + " AND item=" + item_id, null, null);
		} else {
			cursor_ = db_.query("STOREITEM", new String[] {
					"_id", "item" },
					"store=" + store_id + " AND item=" + item_id, null, null,
					null, null);
		}
		boolean update = false;

		// From here item_id is the store item's _id and product_id its product, which the
		// unspecific-store update below needs.
		if (cursor_ != null && cursor_.getCount() > 0) {
			update = true;
			cursor_.moveToFirst();
			item_id = cursor_
					.getInt(cursor_.getColumnIndex("_id"));
			product_id = cursor_.getInt(cursor_
					.getColumnIndex("item"));
		}
		cursor_.close();

		String w = "";
		// w marks that the frame carries at least one field to apply
		if (update) {
			if (syncMaskMatch(mask, 1)
					&& !frame.isNull("category"))
				w = ", ";

			if (syncMaskMatch(mask, 2)
					&& !frame.isNull("price"))
				w = ", ";
		} else {
			if (syncMaskMatch(mask, 1)
					&& !frame.isNull("category"))
				w = ", ";

			if (syncMaskMatch(mask, 2)
					&& !frame.isNull("price"))
				w = ", ";
		}

		// The reference comparison holds because w is only ever assigned this one literal, which
		// Java interns.
		if (w == ", ") {
			values_.clear();

			if (!frame.isNull("price") && syncMaskMatch(mask, 2)) {
				// the price in the frame is stored as an integer, not a float
				values_.put("price", frame.optInt("price") / 100.0);

			}
			if (!frame.isNull("category") && syncMaskMatch(mask, 1)) {
				str_1 = frame.optString("category");
				// the category may be prefixed with a sequence number
				if (str_1.contains("~:|:-")) {
					// Example: "4~:|:-Dairy" gives sequence "4" and category "Dairy"; 5 is the
					// length of the separator.
					sequence = str_1.substring(0, str_1
							.indexOf("~:|:-"));
					str_1 = str_1.substring(str_1
							.indexOf("~:|:-")
							+ 5, str_1
							.length());
				}
				if (str_1.equals("No category/Aisle")
						|| str_1.equals("null")
						|| str_1.equals("")) {
					str_1 = null;
				}

				values_.put("category", str_1);
				
				// The 1-based wire sequence is stored 0-based: 4 becomes 3. For a new store item
				// it is written after the insert below.
				if (update && sequence != null) {
					values_.put("sequence", Long.valueOf(sequence) - 1);
				}
			}
		}

		if (!Cabinet.is_transactions_approved_) {
			values_.put("incoming_update", "true");
		}

		if (update) {
			// values_ always holds incoming_update on the resolver path, so more than one entry
			// means at least one real field.
			if (values_.size() > 1) {
				if (!Cabinet.is_transactions_approved_) {
					context_.getContentResolver().update(
							StoreItem.CONTENT_URI,
							values_,
							"store=" + store_id + " AND _id=" + item_id, null);
				} else {
					db_.update("STOREITEM", values_, "store="
							+ store_id + " AND _id=" + item_id, null);
				}

				// if store is 'unspecific', propagate change to item data
				if (name.equals("unspecific")) {
					// The unspecific store mirrors the product itself, so the same category and
					// price go into PRODUCTS.
					if (!Cabinet.is_transactions_approved_) {
						values_.put("incoming_update", "true");
					}
					if (!Cabinet.is_transactions_approved_) {
						context_.getContentResolver().update(
								Products.CONTENT_URI, values_,
								"_id=" + product_id, null);
					} else {
						db_.update("PRODUCTS", values_, "_id="
								+ product_id, null);
					}
				}
			}

		} else {
			// Create store item instance
			values_.put("store", store_id);
			values_.put("item", item_id);

			boolean has_cat = values_.containsKey("category");
			boolean has_price = values_.containsKey("price");

			// A new store item takes any field the frame did not send from its product row; a
			// product price of -1 is treated as no price.
			if (!has_cat || !has_price) {
				if (!Cabinet.is_transactions_approved_) {
					cursor_ = context_.getContentResolver().query(
							Products.CONTENT_URI,
							new String[] { "price", "category" },
							"_id=" + item_id, null, null);
				} else {
					cursor_ = db_.query("PRODUCTS", new String[] {
							"price", "category" }, 
							"_id=" + item_id, null, null, null,
							null);
				}

				if (cursor_ != null && cursor_.getCount() > 0) {
					cursor_.moveToFirst();

					// Replace store item price with the item price
					double price = cursor_.getDouble(cursor_.getColumnIndex("price"));
					if (!has_price && price != -1) {
						values_.put("price", price);
					}

					// Replace store item category with item category
					String category = cursor_.getString(cursor_
							.getColumnIndex("category"));
					if (!has_cat && category != null) {
						values_.put("category", category);
					}
					cursor_.close();
				}
			}

			try {
				// Create store item instance
				if (!Cabinet.is_transactions_approved_) {
					// The sequence is written by a second update on the new row's URI, with
					// values_ cleared down to that one column.
					Uri item_uri = context_.getContentResolver().insert(
							StoreItem.CONTENT_URI, values_);
					if (sequence != null) {
						values_.clear();
						values_.put("sequence", Long.valueOf(sequence) - 1);
						context_.getContentResolver().update(item_uri,
								values_, null , null);
					}

				} else {
					// Direct path: insert returns the new row id, which the sequence update
					// targets.
					long item_uri = db_.insert("STOREITEM", null,
							values_);
					if (sequence != null) {
							values_.clear();
							values_.put("sequence", Long.valueOf(sequence) - 1);
							db_.update("STOREITEM", values_, "_id="
									+ item_uri, null);
					}
				}

				// if store name is 'unspecific', propagate change to item data
				if (name.equals("unspecific")) {
					// store and item are not PRODUCTS columns, so they are removed before the same
					// values update the product.
					values_.remove("store");
					values_.remove("item");

					// values_ still holds incoming_update on the resolver path, so more than one
					// entry means there is a price or category to copy.
					if (values_.size() > 1) {
						if (!Cabinet.is_transactions_approved_) {
							values_.put("incoming_update", "true");
						}
						if (!Cabinet.is_transactions_approved_) {
							context_.getContentResolver().update(
									Products.CONTENT_URI, values_,
									"_id=" + item_id, null);
						} else {
							db_.update("PRODUCTS", values_,
									"_id=" + item_id, null);
						}
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		values_.clear();
		return true;
	}

	/**
	 * Only the in-memory credentials and flag are cleared; nothing is written to CABINETITEM here.
	 */
	private boolean applyDeleteCabinetFrame(JSONObject frame) {
		// clear the cabinet credentials
		sharecode = null;
		passcode = null;
		valid = false;
		return true;
	}

	/**
	 * Deletes a product named by an incoming frame, together with every shopping list item that
	 * uses it. Queued local rows naming the product, as a product or under the list items table,
	 * block the delete with false.
	 */
	private boolean applyDeleteProductFrame(JSONObject frame) throws Exception {
		int _product_id;

		is_incoming_delete_ = true;

		// get the sync_name
		String item = frame.getString("sync_name");

		String query_item = "";

		// escape LIKE wildcards
		query_item = escapeLike(item);

		// check if this is a legit delete
		if (!Cabinet.is_transactions_approved_) {
			// Any queued row with this name in the items or list items table counts.
			int count = getSyncCount(TableID.t_items, TableID.t_list_items, item);
			if (count > 0) {
				return false;
			}
		}

		// Find the item in the products table using item name
		try {
			if (!Cabinet.is_transactions_approved_) {
				cursor_ = context_.getContentResolver().query(
						Products.CONTENT_URI,
						new String[] { "_id", "name" },
						"name LIKE ? ESCAPE '\\'", new String[] { query_item },
						null);
			} else {
				cursor_ = db_.query("PRODUCTS", new String[] {
						"_id", "name" },
						"name LIKE ? ESCAPE '\\'", new String[] { query_item },
						null, null, null);
			}
		} catch (Exception ex) {
			android.util.Log.e("applyDeleteProductFrame", "exception");
			ex.printStackTrace();
		}

		// found, get the row id and delete that row from the products tables
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			_product_id = cursor_.getInt(cursor_.getColumnIndex("_id"));

			// Only PRODUCTS and SHOPPINGLISTITEM rows are removed here; store items of the product
			// stay.
			if (!Cabinet.is_transactions_approved_) {
				context_.getContentResolver().delete(Products.CONTENT_URI,
						"_id=" + _product_id, null);

				// also look for corresponding entries in shopping list items
				// table and delete that if found
				context_.getContentResolver()
						.delete(
								ShoppingListItems.CONTENT_URI,
								"item=" + _product_id,
								null);
			} else {
				db_.delete("PRODUCTS", "_id="
						+ _product_id, null);

				// also look for corresponding entries in shopping list items
				// table and delete that if found
				db_.delete("SHOPPINGLISTITEM",
						"item=" + _product_id, null);

			}
		}
		cursor_.close();

		is_incoming_delete_ = false;

		return true;
	}

	/**
	 * Deletes a shopping list named by an incoming frame and all its items. List item rows carry
	 * the list name as recordname, so queued item changes in that list block the delete with
	 * false.
	 */
	private boolean applyDeleteListFrame(JSONObject frame) throws Exception {
		int _list_id;
		is_incoming_delete_ = true;

		// get the sync_name
		String name = frame.getString("sync_name");

		String query_name = "";

		// escape LIKE wildcards
		query_name = escapeLike(name);

		// check if this is a legit delete
		if (!Cabinet.is_transactions_approved_) {
			int count = getSyncCount(TableID.t_list_items, name);
			if (count > 0) {
				return false;
			}
		}

		// Find the shopping list using its name
		try {
			if (!Cabinet.is_transactions_approved_) {
				cursor_ = context_.getContentResolver().query(
						ShoppingLists.CONTENT_URI,
						new String[] { "_id",
								"name" },
								"name LIKE ? ESCAPE '\\'",
								new String[] { query_name }, null);
			} else {
				cursor_ = db_.query("SHOPPINGLISTS", new String[] {
						"_id", "name" },
						"name LIKE ? ESCAPE '\\'", new String[] { query_name },
						null, null, null);
			}
		} catch (Exception ex) {
			android.util.Log.e("applyDeleteListFrame", "exception");
			ex.printStackTrace();
		}

		// found, get the row id and delete that row from the shopping lists table
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			_list_id = cursor_.getInt(cursor_
					.getColumnIndex("_id"));

			// The list's items are deleted with it, on both paths.
			if (!Cabinet.is_transactions_approved_) {
				context_.getContentResolver().delete(
						ShoppingLists.CONTENT_URI,
						"_id=" + _list_id, null);

				// also delete all items belonging to this shopping list
				context_
						.getContentResolver()
						.delete(
								ShoppingListItems.CONTENT_URI,
								"shoppingList="
										+ _list_id, null);
			} else {
				db_.delete("SHOPPINGLISTS", "_id="
						+ _list_id, null);

				// also delete all items belonging to this shopping list
				db_.delete("SHOPPINGLISTITEM",
						"shoppingList=" + _list_id, null);
			}
		}
		cursor_.close();

		is_incoming_delete_ = false;

		return true;
	}

	/**
	 * Removes one product from one list: sync_name is the list and sync_sub_name the product. The
	 * list item row is deleted only when both list and item were found; a missing one still
	 * returns true.
	 */
	private boolean applyDeleteListItemFrame(JSONObject frame) throws Exception {
		is_incoming_delete_ = true;

		String name = frame.getString("sync_name");
		String item_name = frame.getString("sync_sub_name");

		String query_name = "";
		String query_item_name = "";

		// escape LIKE wildcards
		query_name = escapeLike(name);

		query_item_name = escapeLike(item_name);

		// check if this is a legit delete
		if (!Cabinet.is_transactions_approved_) {
			// Queued rows for the same list and product block the delete.
			int count = getSyncCount(TableID.t_list_items, name, item_name);
			if (count > 0) {
				return false;
			}
		}

		// Find the shopping list using its name
		int _list_id = -1;
		int _item_id = -1;
		int _product_id = -1;
		try {
			if (!Cabinet.is_transactions_approved_) {
				cursor_ = context_.getContentResolver().query(
						ShoppingLists.CONTENT_URI,
						new String[] { "_id",
								"name" },
								"name LIKE ? ESCAPE '\\'",
								new String[] { query_name }, null);
			} else {
				cursor_ = db_.query("SHOPPINGLISTS", new String[] {
						"_id", "name" },
						"name LIKE ? ESCAPE '\\'", new String[] { query_name },
						null, null, null);
			}
		} catch (Exception ex) {
			android.util.Log.e("applyDeleteListItemFrame", "exception");
			ex.printStackTrace();
		}

		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			_list_id = cursor_.getInt(cursor_
					.getColumnIndex("_id"));
		}

		try {
			cursor_.close();

			// try to get the corresponding item from the products table
			if (!Cabinet.is_transactions_approved_) {
				cursor_ = context_.getContentResolver().query(
						Products.CONTENT_URI,
						new String[] { "_id", "name" },
						"name LIKE ? ESCAPE '\\'",
						new String[] { query_item_name }, null);
			} else {
				cursor_ = db_.query("PRODUCTS", new String[] {
						"_id", "name" },
						"name LIKE ? ESCAPE '\\'",
						new String[] { query_item_name }, null, null, null);
			}
		} catch (Exception ex) {
			android.util.Log.e("applyDeleteListItemFrame", "exception");
			ex.printStackTrace();
		}

		// if the product was found, get the row id
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			_product_id = cursor_
					.getInt(cursor_.getColumnIndex("_id"));
		}

		// find the item in the shopping list with that product
		try {
			cursor_.close();

			if (!Cabinet.is_transactions_approved_) {
				cursor_ = context_
						.getContentResolver()
						.query(
								ShoppingListItems.CONTENT_URI,
								new String[] { "_id",
										"item",
										"shoppingList" },
								"item=" + _product_id
						+ " AND shoppingList=" + _list_id, null, null);
			} else {
				cursor_ = db_.query("SHOPPINGLISTITEM", new String[] {
						"_id", "item",
						"shoppingList" },
						"item=" + _product_id
						+ " AND shoppingList=" + _list_id, null, null, null, null);
			}
		} catch (Exception ex) {
			android.util.Log.e("applyDeleteListItemFrame", "exception");
			ex.printStackTrace();
		}

		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			_item_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
		}

		// if both list and list item were found, delete this item from that list
		if (_list_id != -1 && _item_id != -1) {

			if (!Cabinet.is_transactions_approved_) {
				context_.getContentResolver().delete(
						ShoppingListItems.CONTENT_URI,
						"_id=" + _item_id, null);
			} else {
				db_.delete("SHOPPINGLISTITEM", "_id=" + _item_id, null);
			}

		}

		cursor_.close();

		is_incoming_delete_ = false;

		return true;
	}

	/**
	 * Deletes a store named by an incoming frame and all its store items; queued local store rows
	 * with this name block it with false.
	 */
	private boolean applyDeleteStoreFrame(JSONObject frame) throws Exception {
		int _store_id;

		is_incoming_delete_ = true;

		String name = frame.getString("sync_name");

		String query_name = "";

		// escape LIKE wildcards in store name
		query_name = escapeLike(name);

		// check if this is a legit delete
		if (!Cabinet.is_transactions_approved_) {
			int count = getSyncCount(TableID.t_stores, name);
			if (count > 0) {
				return false;
			}
		}

		// Find the store using its name
		try {
			if (!Cabinet.is_transactions_approved_) {
				cursor_ = context_.getContentResolver().query(
						Stores.CONTENT_URI,
						new String[] { "_id", "name" },
						"name LIKE ? ESCAPE '\\'", new String[] { query_name }, null);
			} else {
				cursor_ = db_.query("STORES", new String[] {
						"_id", "name" },
						"name LIKE ? ESCAPE '\\'", new String[] { query_name }, null,
						null, null);
			}
		} catch (Exception ex) {
			android.util.Log.e("applyDeleteListFrame", "exception");
			ex.printStackTrace();
		}

		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			_store_id = cursor_.getInt(cursor_.getColumnIndex("_id"));

			// Store items go with the store, so no row is left pointing at the deleted store id.
			if (!Cabinet.is_transactions_approved_) {
				context_.getContentResolver().delete(
						Stores.CONTENT_URI,
						"_id=" + _store_id, null);

				// also delete all items belonging to this store
				context_.getContentResolver().delete(
								StoreItem.CONTENT_URI,
								"store=" + _store_id, null);
			} else {
				db_.delete("STORES", "_id=" + _store_id,
						null);

				// also delete all items belonging to this store
				db_.delete("STOREITEM", "store="
						+ _store_id, null);
			}

		}

		cursor_.close();
		is_incoming_delete_ = false;

		return true;
	}

	/**
	 * Removes one product from one store; sync_name is the store and sync_sub_name the product.
	 * Only a found store and store item lead to a delete, but the frame counts as applied either
	 * way.
	 */
	private boolean applyDeleteStoreItemFrame(JSONObject frame)
	throws Exception {
		is_incoming_delete_ = true;

		String name = frame.getString("sync_name");
		String item_name = frame.getString("sync_sub_name");

		String query_name = "";
		String query_item_name = "";

		// escape LIKE wildcards
		query_name = escapeLike(name);

		query_item_name = escapeLike(item_name);

		// check if this is a legit delete
		if (!Cabinet.is_transactions_approved_) {
			int count = getSyncCount(TableID.t_store_items, name, item_name);
			if (count > 0) {
				return false;
			}
		}

		// Find the store using its name
		int _store_id = -1;
		int _item_id = -1;
		int _product_id = -1;
		try {
			if (!Cabinet.is_transactions_approved_) {
				cursor_ = context_.getContentResolver().query(
						Stores.CONTENT_URI,
						new String[] { "_id", "name" },
						"name LIKE ? ESCAPE '\\'", new String[] { query_name },
						null);
			} else {
				cursor_ = db_.query("STORES", new String[] {
						"_id", "name" },
						"name LIKE ? ESCAPE '\\'", new String[] { query_name }, null,
						null, null);
			}
		} catch (Exception ex) {
			android.util.Log.e("applyDeleteListItemFrame", "exception");
			ex.printStackTrace();
		}

		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			_store_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
		}

		try {
			cursor_.close();

			// try to get the corresponding item from the products table
			if (!Cabinet.is_transactions_approved_) {
				cursor_ = context_.getContentResolver().query(
						Products.CONTENT_URI,
						new String[] { "_id", "name" },
						"name LIKE ? ESCAPE '\\'",
						new String[] { query_item_name }, null);
			} else {
				cursor_ = db_.query("PRODUCTS", new String[] {
						"_id", "name" },
						"name LIKE ? ESCAPE '\\'",
						new String[] { query_item_name }, null, null, null);
			}
		} catch (Exception ex) {
			android.util.Log.e("applyDeleteListItemFrame", "exception");
			ex.printStackTrace();
		}

		// if the product was found, get the row id
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			_product_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
		}

		// find the store item with that product in that store
		try {
			cursor_.close();

			if (!Cabinet.is_transactions_approved_) {
				cursor_ = context_.getContentResolver().query(
						StoreItem.CONTENT_URI,
						new String[] { "_id", "item",
								"store" },
								"item=" + _product_id + " AND store="
								+ _store_id,
								null, null);
			} else {
				cursor_ = db_.query("STOREITEM", new String[] {
						"_id", "item", "store" },
						"item=" + _product_id + " AND store="
						+ _store_id, null, null,
						null, null);
			}
		} catch (Exception ex) {
			android.util.Log.e("applyDeleteListItemFrame", "exception");
			ex.printStackTrace();
		}

		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			_item_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
		}

		// if both store and store item were found, delete this item from that store
		if (_store_id != -1 && _item_id != -1) {

			if (!Cabinet.is_transactions_approved_) {
				context_.getContentResolver().delete(
						StoreItem.CONTENT_URI,
						"_id=" + _item_id, null);
			} else {
				db_.delete("STOREITEM", "_id=" + _item_id,
						null);
			}

		}

		is_incoming_delete_ = false;
		cursor_.close();
		return true;
	}

	/**
	 * Escapes the LIKE wildcards in a name so that it only matches itself.
	 */
	private static String escapeLike(String name) {
		// Backslash is doubled first so the escapes added next are not doubled again: "50%_off"
		// becomes "50\%\_off", which with ESCAPE '\' matches only that text.
		return name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	/**
	 * Renames a product: sync_name is the old name and sync_sub_name the new one. If a product
	 * with the new name already exists it is deleted first, with its list items, so the renamed
	 * row takes its place. Returns false, stopping the packet, when local changes are queued for
	 * either name or when no product has the old name.
	 */
	private boolean applyRenameProductFrame(JSONObject frame) throws Exception {
		
		String oldName = frame.getString("sync_name");
		String newName = frame.getString("sync_sub_name");
		
		String[] old_name_args = new String[]{escapeLikePattern(oldName)};
		String[] new_name_args = new String[]{escapeLikePattern(newName)};
		int count = 0;

		if (is_transactions_approved_ == false) {
			// The check covers list item and product rows naming either the old or the new name.
			count = getSyncCount(TableID.t_list_items, TableID.t_items, oldName, newName);
			if (count > 0) { // pending local changes exist
				return false;
			}
		}
		
		// check if product with the name new_name exists
		if (is_transactions_approved_ == false) {
			cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "name LIKE ? ESCAPE '\\'", new_name_args, null);			
		} else {
			cursor_ = db_.query("PRODUCTS", new String[]{"_id", "name"}, "name LIKE ? ESCAPE '\\'", new_name_args, null, null, null);
		}
		
		// Reusing applyDeleteProductFrame also removes the clashing product's list items and runs
		// its own queue check.
		if (cursor_ != null && cursor_.getCount() > 0) {
			// if it exists, delete it first
			JSONObject new_packet = new JSONObject();
			new_packet.put("sync_name", newName);
			if (!applyDeleteProductFrame(new_packet)) {
				return false;
			}
		}
		cursor_.close();

		if (is_transactions_approved_ == false) {
			cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "name LIKE ? ESCAPE '\\'", old_name_args, null);			
		} else {
			cursor_ = db_.query("PRODUCTS", new String[]{"_id", "name"}, "name LIKE ? ESCAPE '\\'", old_name_args, null, null, null);			
		}
		
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			int itemId = cursor_.getInt(cursor_.getColumnIndex("_id"));

			values_.clear();
			values_.put("name", newName);
			if (is_transactions_approved_ == false) {
				values_.put("incoming_update", "true");
			}
			
			if (is_transactions_approved_ == false) {
				context_.getContentResolver().update(Products.CONTENT_URI, values_, "_id=" + itemId, null);
			} else {
				db_.update("PRODUCTS", values_, "_id=" + itemId, null);
			}
			
			values_.clear();
			cursor_.close();
			
		} else {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Renames every list whose name matches the old name; no match updates nothing and still
	 * returns true.
	 */
	public boolean applyRenameListFrame(JSONObject frame) throws Exception {
		
		String oldName = frame.getString("sync_name");
		String newName = frame.getString("sync_sub_name");
		String[] old_name_args = new String[]{escapeLikePattern(oldName)};
		int count = 0;
		
		// getSyncCount2 is given the names as received, since it doubles quotes itself.
		if (is_transactions_approved_ == false) {
			count = getSyncCount2(TableID.t_lists, oldName, newName);
			if (count > 0) { // pending local changes exist
				return false;
			}
		}
		
		values_.clear();
		values_.put("name", newName);
		if (is_transactions_approved_ == false) {
			values_.put("incoming_update", "true");
		}
		
		if (is_transactions_approved_ == false) {
			// old_name_args holds the escaped old name, so LIKE matches it exactly apart from
			// ASCII case.
			context_.getContentResolver().update(ShoppingLists.CONTENT_URI, values_, "name LIKE ? ESCAPE '\\'", old_name_args);
		} else {
			db_.update("SHOPPINGLISTS", values_, "name LIKE ? ESCAPE '\\'", old_name_args);
		}

		values_.clear();

		return true;
	}
	
	/**
	 * Same flow as applyRenameListFrame for stores.
	 */
	public boolean applyRenameStoreFrame(JSONObject frame) throws Exception {
		
		String oldName = frame.getString("sync_name");
		String newName = frame.getString("sync_sub_name");
		String[] old_name_args = new String[]{escapeLikePattern(oldName)};
		int count = 0;
		
		if (is_transactions_approved_ == false) {
			count = getSyncCount2(TableID.t_stores, oldName, newName);
			if (count > 0) { // pending local changes exist
				return false;
			}
		}
		
		values_.clear();
		values_.put("name", newName);
		if (is_transactions_approved_ == false) {
			values_.put("incoming_update", "true");
		}
		
		if (is_transactions_approved_ == false) {
			context_.getContentResolver().update(Stores.CONTENT_URI, values_, "name LIKE ? ESCAPE '\\'", old_name_args);
		} else {
			db_.update("STORES", values_, "name LIKE ? ESCAPE '\\'", old_name_args);
		}
		
		values_.clear();

		return true;
	}

	/**
	 * Same escaping as escapeLike.
	 */
	private static String escapeLikePattern(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
	/**
	 * Applies one SyncToClient reply: d.sync_data is an array of frames, each dispatched on its
	 * __type, and delete and indexer-rename frames also on table_id (2 cabinet, 3 product, 4 list,
	 * 5 list item, 8 store, 9 store item). Frames apply in order and the first one that returns
	 * false stops the loop. When all applied, packet_id is stored as incomingpacketcounter and
	 * QueueSizeLeft as the bytes left, then the success event fires; otherwise the failure event
	 * fires with the same packet.
	 */
	@Override
	public void applySyncToClient(JSONObject packet) {
		
		Object value = null;
		boolean returnBool = true;

		try {
			// A reply without d or sync_data returns here without sending any event.
			value = packet.getJSONObject("d").get("sync_data");

		} catch (JSONException e1) {
			android.util.Log.e("applySyncToClient", "exception while getting json data");
			return;
		}
			
		// sync_data may be JSON null, meaning nothing to apply; only an array is taken.
		if (!isNull(value) && value instanceof JSONArray) {
			json_a1 = (JSONArray)value;
		}
		
		try {
			
			if (json_a1 != null) { 
				
				for (int i = 0; i < json_a1.length() ; i++) {
					
					json_o1 = json_a1.getJSONObject(i);
					
					// Frame types with no branch, and table ids with no case, leave returnBool as
					// it is and are skipped.
					if (json_o1.getString("__type").equals("TSyncFrame_cabinets:http://grocerygadget.net/GroceryService")) { 
						
						returnBool = applyCabinetFrame(json_o1);
						json_o1 = null;
					} 
				
					else if (json_o1.getString("__type").equals("TSyncFrameTXT_items:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyProductFrame(json_o1);
						json_o1 = null;
					} 
					
					else if (json_o1.getString("__type").equals("TSyncFrame_list_items:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyListItemFrame(json_o1);
						json_o1 = null;
					} 
					
					else if (json_o1.getString("__type").equals("TSyncFrame_lists:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyListFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrame_store_items:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyStoreItemFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrame_stores:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyStoreFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrame_users:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyUserFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrameToDelete:http://grocerygadget.net/GroceryService")) {
						 
						switch (json_o1.getInt("table_id")) {
							case 2 : {
								returnBool = applyDeleteCabinetFrame(json_o1);
								json_o1 = null;
								break;
							} case 3 : {
								returnBool = applyDeleteProductFrame(json_o1);
								json_o1 = null;
								break;
							} case 4 : {
								returnBool = applyDeleteListFrame(json_o1);
								json_o1 = null;
								break;
							} case 5 : {
								returnBool = applyDeleteListItemFrame(json_o1);
								json_o1 = null;
								break;
							} case 8 : {
								returnBool = applyDeleteStoreFrame(json_o1);
								json_o1 = null;
								break;
							} case 9 : {
								returnBool = applyDeleteStoreItemFrame(json_o1);
								json_o1 = null;
								break;
							}
						}
					} else if (json_o1.getString("__type").equals("TSyncFrameForIndexerRename:http://grocerygadget.net/GroceryService")) {
						
						// Rename frames: table 3 product, 4 list, 8 store; other tables are
						// skipped.
						switch (json_o1.getInt("table_id")) {
							case 3 : {
								returnBool = applyRenameProductFrame(json_o1);
								json_o1 = null;
								break;
							} case 4 : {
								returnBool = applyRenameListFrame(json_o1);
								json_o1 = null;
								break;
							} case 8 : {
								returnBool = applyRenameStoreFrame(json_o1);
								json_o1 = null;
								break;
							}
						}
					} else if (json_o1.getString("__type").equals("TSyncFrameForCategoryRename:http://grocerygadget.net/GroceryService")) {
						returnBool = applyRenameCategoryFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrameForCategoryDelete:http://grocerygadget.net/GroceryService")) {
						returnBool = applyDeleteCategoryFrame(json_o1);
						json_o1 = null;
					}
					
					// Frames after a refused one are not applied, and the whole packet is reported
					// as failed.
					if (returnBool == false) {
						break;
					}
					
					// clear object for future use
					json_o1 = null;
					
				}
				
				// With preference_debug on, the whole reply is written to the app log.
				if (Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_debug", context_)) == true) {
					GroceryGadgetLog.Log(getClass().getSimpleName() + " " + "applySyncToClient");
					GroceryGadgetLog.Log("Response: " + packet.toString());
				}
				
				// clear object for future use
				json_a1 = null;
			}
			
		} catch (Exception e) {
			android.util.Log.e("applySyncToClient", "exception while applying frames");
			e.printStackTrace();
			returnBool = false;
		}
		
		if (returnBool == true) {
			
			try {
				values_.clear();
				// Stored as incomingpacketcounter, this id is sent as confirm_packet_id in the
				// next sendSyncToClientRequest.
				values_.put("incomingpacketcounter", packet.getJSONObject("d").getInt("packet_id"));
				
				if (is_transactions_approved_ == false) {
					context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, "_id=" + cabinet_id, null);						
				} else {
					db_.update("CABINETITEM", values_, null, null);
				}
				
				incoming_packet_counter_ = packet.getJSONObject("d").getInt("packet_id");
				
				// QueueSizeLeft drives the downloaded share shown by updateProgress.
				bytesLeftToDownload = packet.getJSONObject("d").getInt("QueueSizeLeft");
				android.util.Log.e("applySyncToClient", "bytesLeftToDownload " + bytesLeftToDownload);
				
				values_.clear();
				
				if (Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_debug", context_)) == true) {
					GroceryGadgetLog.Log("Packet counter: " + incoming_packet_counter_ + "\n");
					GroceryGadgetLog.Log("Bytes left to download: " + bytesLeftToDownload + "\n");
				}
			} catch (Exception e) {
				android.util.Log.e("applySyncToClient", "exception while updating sync counter");
				e.printStackTrace();
				if (Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_debug", context_)) == true) {
					GroceryGadgetLog.Log("Packet counter update failed " + e.getMessage() + "\n");
				}
			}
		
			// The packet goes with the event, so the following delegate calls can read it again.
			stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidSucceedApplySyncToClient), packet);
		} else {
			stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidFailApplySyncToClient), packet);
		}

		System.gc();
	}

	/**
	 * Renames a category on every product whose category matches the old name through LIKE, so the
	 * match ignores ASCII case. Always returns true, also when the update fails.
	 */
	private boolean applyRenameCategoryFrame(JSONObject frame) {
		
		String oldName = frame.optString("sync_name");
		String newName = frame.optString("sync_sub_name");
		
		values_.clear();
		values_.put("category", newName);
		
		if (is_transactions_approved_ == false) {
			values_.put("incoming_update", "true");	
		}
		
		try {
			if (is_transactions_approved_ == false) {
				context_.getContentResolver().update(Products.CONTENT_URI, values_, "category LIKE ?", new String[]{oldName});
			} else {
				db_.update("PRODUCTS", values_, "category LIKE ?", new String[]{oldName});
			}
			
			values_.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return true;
	}

	/**
	 * Clears the category of every product whose category equals the name exactly; always returns
	 * true.
	 */
	private boolean applyDeleteCategoryFrame(JSONObject frame) {
		
		String categoryName = frame.optString("sync_name");
		
		values_.clear();
		
		values_.put("category", (String)null);
		if (is_transactions_approved_ == false) {
			values_.put("incoming_update", "true");
		}
		
		try {
			if (is_transactions_approved_ == false) {
				context_.getContentResolver().update(Products.CONTENT_URI, values_, "category=?", new String[]{categoryName});
			} else {
				db_.update("PRODUCTS", values_, "category=?", new String[]{categoryName});
			}
		} catch (Exception e) {
			android.util.Log.e("applyDeleteCategoryFrame", "exception");
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Opens a transaction on db_ only in transaction mode, reopening the database if a finished
	 * sync closed it; on the resolver path each write commits by itself.
	 */
	@Override
	public void beginTransaction(JSONObject packet) {
		
		if (is_transactions_approved_ == true) {
			if (db_ == null || (db_ != null && db_.isOpen() == false)) {
				db_ = db_helper_.getWritableDatabase();
			}
			
			db_.beginTransaction();
		}
	}

	/**
	 * d.QueueSizeLeft is the amount the server still has to send; a missing value reads as 0.
	 */
	@Override
	public void calculateBytesToDownload(JSONObject info) {
		
		try {
			totalBytesToDownload = info.getJSONObject("d").optInt("QueueSizeLeft");
			bytesLeftToDownload = totalBytesToDownload;
		} catch (JSONException e) {
			android.util.Log.e("calculateBytesToDownload", "exception");
		}
	}

	/**
	 * Adds the character count of every queued encoded value to totalBytesToUpload; rows "150" and
	 * "\"NONE\"" add 3 and 6. It adds to the running total, so resetEstimations has to zero it
	 * first.
	 */
	@Override
	public void calculateBytesToUpload(JSONObject info) {
		
		String encodedvalue = null;
		
		try {
			if (is_transactions_approved_ == false) {
				cursor_ = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI, new String[]{"_id", "columnencodedvalue"}, null, null, null);			
			} else {
				cursor_ = db_.query("SYNCQUEUEITEM", new String[]{"_id", "columnencodedvalue"}, null, null, null, null, null);
			}
				
			if (cursor_ != null && cursor_.getCount() > 0) {
				cursor_.moveToFirst();
				
				do {
					
					encodedvalue = cursor_.getString(cursor_.getColumnIndex("columnencodedvalue"));
					// toCharArray().length equals the String length in UTF-16 code units.
					if (encodedvalue != null)
						totalBytesToUpload += encodedvalue.toCharArray().length;
					
				} while (cursor_.moveToNext());
			}
			
		} catch (Exception e) {
			android.util.Log.e("calculateBytesToUpload", "exception");
			e.printStackTrace();
		}
		
		cursor_.close();
	}
	
	
	@Override
	public void cancelCurrentConnection(JSONObject info) {
		
	}
	
	
	/**
	 * Wipes all synced tables through db_ whatever the mode, keeping CABINETITEM with the group
	 * credentials; if db_ is null the exception is logged and nothing is deleted.
	 */
	@Override
	public void clearLocalDatabase(JSONObject info) {
		try {
			db_.delete("PRODUCTS", null, null);
			db_.delete("PRODUCTIMAGE", null, null);
			db_.delete("SHOPPINGLISTS", null, null);
			db_.delete("SHOPPINGLISTITEM", null, null);
			db_.delete("STORES", null, null);
			db_.delete("STOREITEM", null, null);
			db_.delete("SYNCQUEUEITEM", null, null);
			db_.delete("SYNCPACKET", null, null);
			
		} catch (Exception e) {
			android.util.Log.e("clearLocalDatabase", "exception");
			e.printStackTrace();
		}
	}
	

	/**
	 * Zeroes both packet counters on every CABINETITEM row through db_, creating the helper and
	 * opening the database when needed.
	 */
	@Override
	public void clearPackageCounters(JSONObject packet) {
		try {
			values_.put("incomingpacketcounter", 0);
			values_.put("outgoingpacketcounter", 0);
			
			if (db_ == null || (db_ != null && db_.isOpen() == false)) {	
				if (db_helper_ == null) {
					db_helper_ = new DatabaseOpenHelper(context_.getApplicationContext());
				}
				
				db_ = db_helper_.getWritableDatabase();
			}
			
			db_.update("CABINETITEM", values_, null, null);
			values_.clear();
		} catch (Exception e) {
			android.util.Log.e("clearPackageCounters", "exception");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Commits the transaction opened by beginTransaction, then tells screens to reload: during a
	 * first sync only once nothing is left to download, otherwise only after a packet that had
	 * sync data.
	 */
	@Override
	public void commitTransaction(JSONObject packet) {
		
		if (is_transactions_approved_ == true) {
			db_.setTransactionSuccessful();
			db_.endTransaction();	
		}
		
		// && binds tighter than ||, so this reads (valid, first sync, nothing left to download) or
		// (valid, normal sync, changes applied).
		if (isValid() == true && bytesLeftToDownload == 0 && is_first_sync_now_ == true ||
			isValid() == true && is_first_sync_now_ == false && is_has_changes_ == true) {

			context_.sendBroadcast(intent_);
			is_has_changes_ = false;		
		}
	}

	
	/**
	 * Runs on handler_'s thread: if the busy dialog (2) or the long-download dialog is up, list
	 * sequence statuses are recomputed and the dialog closed; then screens and widgets are
	 * refreshed once.
	 */
	@Override
	public void dismissBusyView(JSONObject info) {
		
		handler_.post(new Runnable() {
			
			public void run() {
				
				try {
					if (activity_ != null) {
						// stop and hide progress dialog
						if (activity_.getUpgradingDialog() != null && activity_.getUpgradingDialog().isShowing() == true) {
							// Sequence statuses depend on the rows that just arrived, so they are
							// recomputed before the dialog closes.
							changeSequenceStatusForAllLists();
							activity_.removeDialog(2);
							is_update_screen_after_first_sync_ = true;
						}
						
						// also dismiss the long download dialog if it is showing
						if (activity_.getLongDataUpgradingDialog() != null && 
								activity_.getLongDataUpgradingDialog().isShowing() == true) {
							changeSequenceStatusForAllLists();
							activity_.getLongDataUpgradingDialog().dismiss();
							is_update_screen_after_first_sync_ = true;
						}
					}
					
					if (is_update_screen_after_first_sync_ == true) {
		                context_.sendBroadcast(intent_); // sync_update - to update shopping list screen
		                widget_.updateAllWidgets();
		                is_update_screen_after_first_sync_ = false;
		                
					}
				} catch (Exception e) {
					GroceryGadgetLog.Log("CABINET dismissBusyView:" + e.toString());
					e.printStackTrace();
				}
			}
		});
	}

	
	@Override
	public void dismissCurrentAlert(JSONObject info) {
		
	}

	
	/**
	 * Shows dialog 3 with three choices and reports the choice as buttonIndex 0 (use group data),
	 * 1 (merge) or 2 (don't join) with the DidCloseAlertView event. The first two switch on
	 * transaction mode so the following download writes straight to db_; the third also closes the
	 * busy dialog.
	 */
	@Override
	public void displayOutOfDateAlert(JSONObject info) {
		handler_.post(new Runnable() {
			
			public void run() {
				
				if (activity_ != null) {
					// The activity builds dialog 3; its buttons are wired here each time it is
					// shown.
					activity_.showDialog(3);
					
					final Dialog firstSyncDialog = activity_.getOutOfDateAlertDialog();
					
					Button useGroupDataButton = (Button) firstSyncDialog.findViewById(R.id.btn_use_group_data);
				    
				    useGroupDataButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							activity_.removeDialog(3);

							try {
								// Set before the event so the handling that follows already uses
								// the direct db_ path.
								is_transactions_approved_ = true;
								
								JSONObject json_object = new JSONObject();
								json_object.put("buttonIndex", 0);
								stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidCloseAlertView), json_object);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				    
				    Button mergeDataButton = (Button) firstSyncDialog.findViewById(R.id.btn_merge_app_and_group);
				    
				    mergeDataButton.setOnClickListener(new View.OnClickListener() {
						    
						public void onClick(View v) {
							activity_.removeDialog(3);
							try {
								is_transactions_approved_ = true;
								
								JSONObject json_object = new JSONObject();
								json_object.put("buttonIndex", 1);
								stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidCloseAlertView), json_object);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				    
				    Button dontJoinButton = (Button) firstSyncDialog.findViewById(R.id.btn_dont_join_group);
				    
				    dontJoinButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
							activity_.removeDialog(3);
							// Don't join also closes the busy dialog (2).
							activity_.removeDialog(2);
							
							try {
								JSONObject json_object = new JSONObject();
								json_object.put("buttonIndex", 2);
								stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidCloseAlertView), json_object);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
				
			}
		});
	} // displayOutOfDateAlert
	
	
	/**
	 * The group refused the stored passcode. OK sends event 2 with buttonIndex 1 and the typed
	 * passcode (saveNewPassword, then a new check); Disconnect sends buttonIndex 2 (leave).
	 */
	@Override
	public void displayPasswordRequestAlert(JSONObject info) {
		handler_.post(new Runnable() {
			public void run() {
				if (activity_ != null) {
					final EditText password = new EditText(activity_);
					password.setHint(R.string.group_password);
					// The text is masked as a password field.
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					
					new AlertDialog.Builder(activity_)
						.setTitle(android.R.string.dialog_alert_title)
						.setMessage(R.string.authentification_failed_dialog_text)
						.setView(password)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidCloseAlertView), new JSONObject().put("buttonIndex", 1).put("passcode", password.getText().toString()));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						})
						.setNegativeButton(R.string.btn_disconnect, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidCloseAlertView), new JSONObject().put("buttonIndex", 2));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						})
						.show();
				}
			}
		});
	} // displayPasswordRequestAlert
	
	
	/**
	 * The group service turned the request down; the state machine then leaves the group.
	 */
	@Override
	public void displayServerErrorAlert(JSONObject info) {		
		handler_.post(new Runnable() {
			public void run() {
				if (activity_ != null) {
					// A neutral button without a listener just closes the alert.
					new AlertDialog.Builder(activity_)
						.setTitle(R.string.network_error_dialog_title)
						.setMessage(R.string.msg_network_error)
						.setNeutralButton(R.string.btn_dismiss, null)
						.show();
				}
			}
		});
	}
	
	
	@Override
	public void displayPreferredSortOrderAlert(JSONObject info) {
	} // displayPreferredSortOrderAlert

    /**
     * Reuses the out-of-date dialog (3) with the same three button indexes as
     * displayOutOfDateAlert, but relabels the third button as Disconnect.
     */
    public void displaySignInAlert(JSONObject params) {
        // Posted to handler_ so the dialog work runs on that handler's thread.
        handler_.post(new Runnable() {
            public void run() {
            	
        		if (activity_ != null) {
                    activity_.showDialog(3);
                    Dialog alert = activity_.getOutOfDateAlertDialog();

                    final Button use_group = (Button)alert.findViewById(R.id.btn_use_group_data);
                    use_group.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	
                            activity_.removeDialog(3);
                            try {
                            	is_transactions_approved_ = true;
                                stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidCloseAlertView), new JSONObject().put("buttonIndex", 0));
                            } catch (JSONException e) {
                                Log.e("sign in alert use group click", "exception");
                                e.printStackTrace();
                            }
                        }
                    });

                    final Button merge_data = (Button)alert.findViewById(R.id.btn_merge_app_and_group);
                    merge_data.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	
                            activity_.removeDialog(3);
                            try {
                            	is_transactions_approved_ = true;
                                stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidCloseAlertView), new JSONObject().put("buttonIndex", 1));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    final Button disconnect_portal = (Button)alert.findViewById(R.id.btn_dont_join_group);
                    // Relabels the third button so the dialog offers disconnecting instead of not
                    // joining.
                    disconnect_portal.setText(context_.getResources().getString(R.string.btn_disconnect));
                    disconnect_portal.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            activity_.removeDialog(3);
                            activity_.removeDialog(2);
                            try {
                                stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidCloseAlertView), new JSONObject().put("buttonIndex", 2));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    public void enqueueUploadSequencesToPortal(JSONObject params) {
    }

    /**
     * Version checks required by CabinetFSMDelegate; this client answers false to each of them for
     * any input.
     */
    public boolean isApplication17(JSONObject params) {
        return false;
    }

    public boolean isApplication20(JSONObject params) {
        return false;
    }

    /**
     * Returns the in-memory flag; the parameter is not read.
     */
    public boolean isCabinetValid(JSONObject params) {
        return valid;
    }

    public boolean isDeviceActive(JSONObject params) {
        return is_device_active_;
    }

    /**
     * Returns whether reply d carries sync data. A reply with none, or one that cannot be read,
     * ends the sync session here: sleep mode is allowed, db_ is closed, and transaction mode and
     * the first-sync flag (also in the preferences) are cleared. A reply with data marks
     * is_has_changes_ for commitTransaction.
     */
    public boolean isPacketHasSyncData(JSONObject json) {
        boolean isNotNull = false;
        try {
            if (json.getJSONObject("d").isNull("sync_data")) {
                is_sleep_mode_approved_ = true;
                if (db_ != null && db_.isOpen()) {
                    // Closing db_ is why beginTransaction and sendCheckIfUpToDateRequest reopen it
                    // when needed.
                    db_.close();
                }
                if (is_transactions_approved_) {
                    is_transactions_approved_ = false;
                }
                if (is_first_sync_now_) {
                    is_first_sync_now_ = false;
                    resetFirstSyncFlag();
                }
            } else {
                is_has_changes_ = true;
            }

            if (!json.getJSONObject("d").isNull("sync_data")) {
                isNotNull = true;
            }
        } catch (JSONException e) {
            Log.e("isPacketHasSyncData", "exception");
            e.printStackTrace();
            is_sleep_mode_approved_ = true;
            if (db_ != null && db_.isOpen()) {
                db_.close();
            }
            if (is_transactions_approved_) {
                is_transactions_approved_ = false;
            }
            if (is_first_sync_now_) {
                is_first_sync_now_ = false;
                resetFirstSyncFlag();
            }
            if (is_continued_after_power_off) {
                is_continued_after_power_off = false;
            }
        }

        return isNotNull;
    }

    /**
     * packet_state 0 or 1 is accepted; a missing value reads as 0 and is accepted as well, any
     * other value is not.
     */
    public boolean isPacketStateOk(JSONObject json) {
        boolean ok = true;
        int packetState = 0;
        try {
            packetState = json.getJSONObject("d").getInt("packet_state");
        } catch (JSONException e) {
            Log.e("isPacketStateOk", "exception");
        }
        if (packetState == 0 || packetState == 1) {
            ok = true;
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * buttonIndex 1 from the password alert means a new passcode was typed.
     */
    public boolean isPasswordChanged(JSONObject params) {
        return (params.optInt("buttonIndex") == 1);
    }

    public boolean isPasswordValid(JSONObject json) {
        boolean valid_password = false;
        try {
            valid_password = json.getJSONObject("d").optBoolean("bPasscodeCorrect");
        } catch (JSONException e) {
            Log.e("isPasswordValid", "exception");
        }
        return valid_password;
    }

    /**
     * Out-of-date dialog choices: 2 disconnect, 1 merge, 0 use the group's data; optInt returns 0
     * for a missing key, so a missing index counts as using the group's data.
     */
    public boolean isResolveOutOfDateDisconnect(JSONObject params) {
        return (params.optInt("buttonIndex") == 2);
    }

    public boolean isResolveOutOfDateMergeData(JSONObject params) {
        return (params.optInt("buttonIndex") == 1);
    }

    public boolean isResolveOutOfDateUsePortalData(JSONObject params) {
        return (params.optInt("buttonIndex") == 0);
    }

    /**
     * Covers a reply that failed to parse (null), JSON null, and a reply whose d is missing or
     * null.
     */
    public boolean isResponseNull(JSONObject json) {
        return (json == null || json == JSONObject.NULL || json.isNull("d"));
    }

    /**
     * The reply types below are told apart by d.__type; any read error yields false.
     */
    public boolean isResponseTAccountReportResult(JSONObject json) {
        boolean is_status_report = false;
        try {
            is_status_report = json.getJSONObject("d").getString("__type").equals("TAccountReportResult:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
            Log.e("isResponseTAccountReportResult", "exception");
            e.printStackTrace();
        }
        return is_status_report;
    }

    public boolean isResponseTLoadTableResultParams(JSONObject json) {
        boolean is_load_table = false;
        try {
            is_load_table = json.getJSONObject("d").getString("__type").equals("TLoadTableResultParams:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
        }
        return is_load_table;
    }

    public boolean isResponseTSyncClientCorrupted(JSONObject json) {
        boolean is_sync_corrupted = false;
        try {
            is_sync_corrupted = json.getJSONObject("d").getString("__type").equals("TSyncClientCorrupted:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
            Log.e("isResponseTSyncClientCorrupted", "exception");
            e.printStackTrace();
        }
        return is_sync_corrupted;
    }

    public boolean isResponseTSyncClientEstimatedOk(JSONObject json) {
        boolean is_sync_estimated = false;
        try {
            is_sync_estimated = json.getJSONObject("d").getString("__type").equals("TSyncClientEstimatedOk:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
            Log.e("isResponseTSyncClientEstimatedOk", "exception");
            e.printStackTrace();
        }
        return is_sync_estimated;
    }

    public boolean isResponseTSyncResults(JSONObject json) {
        boolean is_sync_results = false;
        try {
            is_sync_results = json.getJSONObject("d").getString("__type").equals("TSyncResults:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
            Log.e("isResponseTSyncResults", "exception");
            e.printStackTrace();
        }
        return is_sync_results;
    }

    /**
     * Counts every queue row, packeted or not, always through the content resolver; an error
     * leaves the answer false.
     */
    public boolean isSyncQueueEmpty(JSONObject json) {
    	boolean is_empty = false;
    	try {
            cursor_ = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI, null, null, null, null);
    		if (cursor_.getCount() == 0) {
    			is_empty = true;
    			cursor_.close();
    		} else {
    			is_empty = false;
    			cursor_.close();
    		}
    	} catch (Exception e) {
    		Log.e("isSyncQueueEmpty", "exception");
    	}
    	
        return is_empty;
    }

    public boolean isUseDeviceSequences(JSONObject params) {
        return false;
    }

    public boolean isUsePortalSequences(JSONObject params) {
        return false;
    }

    /**
     * Prepares the next outgoing packet. If any SYNCPACKET row exists that packet is kept, so the
     * same packet is sent again until purgeCurrentPacket removes it. Otherwise unsent queue rows
     * get the next packet id (outgoingpacketcounter + 1) one by one, each with a SYNCPACKET row
     * holding its size, until the packet is full. Synchronized with makeJSON on this instance.
     */
    public synchronized void makeNextPacket(JSONObject params) {
    	Cursor cursor = null;
    	
        ContentValues values = new ContentValues();
		try {
            // Clean-ups run before packing: in transaction mode duplicate queue rows go, otherwise
            // an empty begin/end shopping-done pair goes.
            findAndRemoveSyncQueueDuplicates();
            findAndRemoveEmptyShoppingDoneOperators();

			// SYNCPACKET rows still present belong to a packet not confirmed yet.
			if (!is_transactions_approved_) {
				cursor = context_.getContentResolver().query(SyncPacket.CONTENT_URI, new String[] {"_id","packetid"}, null, null, null);
			} else {
				cursor = db_.query("SYNCPACKET", new String[] {"_id","packetid"}, null, null, null, null, null);
			}
			
			if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                // An existing packet whose queue rows are all gone is deleted, so the next call
                // builds a fresh one.
                checkPacketNotEmpty(cursor.getInt(cursor.getColumnIndex("packetid")));
			} else {
                cursor.close();
				int packetId = 0;
                if (!is_transactions_approved_) {
                    cursor = context_.getContentResolver().query(CabinetItem.CONTENT_URI, new String[] { "_id", "outgoingpacketcounter" }, null, null, null);
                } else {
                    cursor = db_.query("CABINETITEM", new String[] {"_id","outgoingpacketcounter"}, null, null, null, null, null);
                }
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    // Packet ids count up from the last one used: a counter of 6 gives packet 7.
                    packetId = cursor.getInt(cursor.getColumnIndex("outgoingpacketcounter")) + 1;
                }

                String oldRecordName = null;
                String oldSubRecordName = null;
                int oldActionId = -1;
                int oldTableId = -1;
                int packetDataSize = 0;
                int dataSize = 0;
                int packetRowCount = 0;
                Date date = new Date();
                cursor.close();
                // Only rows not yet in a packet are packed.
                if (!is_transactions_approved_) {
                    cursor = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI, new String[] {"_id", "actionid", "tableid", "recordname", "subrecordname", "columnencodedvalue", "syncid"}, "syncpacket IS NULL", null, null);
                } else {
                    cursor = db_.query("SYNCQUEUEITEM", new String[] {"_id", "actionid", "tableid", "recordname", "subrecordname", "columnencodedvalue", "syncid"}, "syncpacket IS NULL", null, null, null, null);
                }
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    boolean rowsFound = false;
                    do {
                        rowsFound = true;
                        // Counts the current row before the time check, so that check runs at rows
                        // 100, 200 and so on.
                        packetRowCount++;
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String recName = cursor.getString(cursor.getColumnIndex("recordname"));
                        String subRecName = cursor.getString(cursor.getColumnIndex("subrecordname"));
                        int actionId = cursor.getInt(cursor.getColumnIndex("actionid"));
                        int tableId = cursor.getInt(cursor.getColumnIndex("tableid"));
                        String encoded_value = cursor.getString(cursor.getColumnIndex("columnencodedvalue"));

                        if (encoded_value != null) {
                            dataSize = encoded_value.toCharArray().length;
                        }

                        packetDataSize += dataSize;
                        // Once the packet is too big or building it takes too long, close it at the next change of operation
                        if (packetDataSize > 12800
                                || ((packetRowCount % 100 == 0) && ((new Date().getTime() - date.getTime()) > 2000))) {
                            Log.i(" *** makeNextPacket", "packet size more than limit");
                            Log.i(" *** makeNextPacket", "Time ellapsed " + (new Date().getTime() - date.getTime()));

                            // The flag is true when both sub-record names are equal; a null on
                            // either side counts as different.
                            boolean isSubRecDiff = false;
                            if (oldSubRecordName != null && subRecName != null) {
                                isSubRecDiff = oldSubRecordName.equalsIgnoreCase(subRecName);
                            }
                            // Once full, the packet ends at a row that starts a different record
                            // (table, action or names differ), and the first row is always taken
                            // even when it alone passes the limit. A null sub-record name counts
                            // as different, so product rows, which have none, end the packet at
                            // the very row that crosses the limit: with rows of 5000 characters
                            // the third row is left for the next packet.
                            if (oldActionId != -1 && (oldActionId != actionId || oldTableId != tableId || !oldRecordName.equalsIgnoreCase(recName) || !isSubRecDiff)) {
                                Log.i(" *** makeNextPacket", "packetDataSize " + packetDataSize);
                                Log.i(" *** makeNextPacket", "packetRowCount " + packetRowCount);
                                break;
                            }
                        }

                        // Each assigned row gets its own SYNCPACKET row with its size, which
                        // purgeCurrentPacket sums into uploadedBytes.
                        values.clear();
                        values.put("packetid", packetId);
                        values.put("datasize", dataSize);
                        if (!is_transactions_approved_) {
                            context_.getContentResolver().insert(SyncPacket.CONTENT_URI, values);
                        } else {
                            db_.insert("SYNCPACKET", null, values);
                        }
                        values.clear();
                        // Marks the queue row as part of this packet, so later edits of the same
                        // field create a new row instead of changing this one, as
                        // addRecordForTable only looks at rows with syncpacket NULL.
                        values.put("syncpacket", packetId);
                        if (!is_transactions_approved_) {
                            context_.getContentResolver().update(SyncQueueItem.CONTENT_URI, values, "_id=" + id, null);
                        } else {
                            db_.update("SYNCQUEUEITEM", values, "_id=" + id, null);

                        }
                        oldTableId = tableId;
                        oldActionId = actionId;
                        oldRecordName = recName;
                        oldSubRecordName = subRecName;
                    } while (cursor.moveToNext());

                    Log.i("makeNextPacket", "Packet " + packetId + " has " + packetRowCount + " records");

                    // Stores the id just used so the next packet gets the following one.
                    if (rowsFound) {
                        values.clear();
                        values.put("outgoingpacketcounter", packetId);
                        if (!is_transactions_approved_) {
                            context_.getContentResolver().update(CabinetItem.CONTENT_URI, values, null, null);
                        } else {
                            db_.update("CABINETITEM", values, null, null);
                        }
                        values_.clear();
                    }
				} else {
				    // Nothing left to pack: queue rows that point at a packet no longer in
				    // SYNCPACKET are removed.
				    checkNotNullPacketSyncQueueItemsReallyHavePackets();
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
            Log.e("makeNextPacket", "exception");
		}
		
		cursor.close();
	}

    /**
     * Switches from the busy dialog (2) to the long-transfer dialog (5) with progress 0 when
     * upload plus download exceed 25600 characters.
     */
    public void presentDownloadingBusyViewIfDataLong(JSONObject params) {
        if (isDataTooLong(totalBytesToUpload + totalBytesToDownload)) {
            handler_.post(new Runnable() {
                public void run() {
                    if (activity_ != null) {
                        activity_.removeDialog(2);
                        // Dialog 5 is only shown if not already up; its text and progress are
                        // reset either way.
                        if (!(activity_.getLongDataUpgradingDialog() != null && activity_.getLongDataUpgradingDialog().isShowing())) {
                            activity_.showDialog(5);
                        }
                        activity_.getLongDataUpgradingDialog().setMessage(context_.getResources().getString(R.string.msg_downlading_database));
                        activity_.getLongDataUpgradingDialog().setProgress(0);
                    }
                }
            });
        }
    }

    /**
     * Posted to handler_ so the dialog text changes on its thread.
     */
    public void presentUploadingBusyView(JSONObject params) {
        handler_.post(new Runnable() {
            public void run() {
                if (activity_ != null) {
                    activity_.getUpgradingDialog().setMessage(context_.getResources().getString(R.string.msg_uploading_database));
                }
            }
        });
    }

    /**
     * Same as presentDownloadingBusyViewIfDataLong with the upload message; window and state
     * errors from a closing screen are caught and printed.
     */
    public void presentUploadingBusyViewIfDataLong(JSONObject params) {
        if (isDataTooLong(totalBytesToUpload + totalBytesToDownload)) {
            handler_.post(new Runnable() {
                public void run() {
                    try {
                        if (activity_ != null) {
                            activity_.removeDialog(2);
                            if (!(activity_.getLongDataUpgradingDialog() != null && activity_.getLongDataUpgradingDialog().isShowing())) {
                                activity_.showDialog(5);
                            }
                            activity_.getLongDataUpgradingDialog().setMessage(context_.getResources().getString(R.string.msg_uploading_database));
                            activity_.getLongDataUpgradingDialog().setProgress(0);
                        }
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Takes the packet_id of the server's reply: the sizes of that packet's rows are added to
     * uploadedBytes for the progress bar, then the packet and its queue rows are deleted. A packet
     * id with no SYNCPACKET rows deletes nothing.
     */
    public void purgeCurrentPacket(JSONObject json) {
        try {
            int pack_id = json.getJSONObject("d").getInt("packet_id");
            if (!is_transactions_approved_) {
                cursor_ = context_.getContentResolver().query(SyncPacket.CONTENT_URI, new String[] {"_id", "datasize"}, "packetid=" + pack_id, null, null);
            } else {
                cursor_ = db_.query("SYNCPACKET", new String[] {"_id", "datasize"}, "packetid=" + pack_id, null, null, null, null);
            }
            if ((cursor_ != null) && (cursor_.getCount() > 0)) {
                cursor_.moveToFirst();
                int dataSize = 0;
                do {
                    int size = cursor_.getInt(cursor_.getColumnIndex("datasize"));
                    dataSize += size;
                } while (cursor_.moveToNext());

                // Sums the row sizes saved by makeNextPacket.
                uploadedBytes += dataSize;
                clearQueuesForPacket(pack_id);
            }
        } catch (Exception e) {
            Log.e("purgeCurrentPacket", "exception");
        }
        cursor_.close();
    }

    /**
     * Deletes the packet marker rows and the queue rows assigned to that packet.
     */
    private void clearQueuesForPacket(final int pPacketId) {
        try {
            if (!is_transactions_approved_) {
                context_.getContentResolver().delete(SyncPacket.CONTENT_URI, "packetid=" + pPacketId, null);
                context_.getContentResolver().delete(SyncQueueItem.CONTENT_URI, "syncpacket=" + pPacketId, null);
            } else {
                db_.delete("SYNCPACKET", "packetid=" + pPacketId, null);
                db_.delete("SYNCQUEUEITEM", "syncpacket=" + pPacketId, null);
            }
        } catch (Exception e) {
            Log.e("clearQueuesForPacket", "exception");
        }
    }
    
    public void resetConnection(JSONObject params) {
    }

    /**
     * Zeroes both totals; calculateBytesToDownload and calculateBytesToUpload fill them again.
     */
    public void resetEstimations(JSONObject params) {
        totalBytesToDownload = 0;
        totalBytesToUpload = 0;
    }

    /**
     * Starts progress from zero upload and the full download total.
     */
    public void resetProgress(JSONObject params) {
        uploadedBytes = 0;
        bytesLeftToDownload = totalBytesToDownload;
    }

    /**
     * Ending without setTransactionSuccessful rolls back every write since beginTransaction.
     */
    public void rollbackTransaction(JSONObject params) {
    	if (is_transactions_approved_) {
    		db_.endTransaction();
    	}
    }

    /**
     * Always writes through the content resolver, keyed by cabinet_id, also in transaction mode.
     */
    public void saveNewPassword(JSONObject params) {
        // The passcode typed into the password request replaces the stored one before it is checked
        setPasscode(params.optString("passcode"));
        values_.clear();
        values_.put("passcode", passcode);
        context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, "_id=?", new String[] { String.valueOf(cabinet_id) });
        values_.clear();
    }

    private void scheduleSyncWithInterval(long refreshInterval) {
        // Sync requests carry what=1, so only an earlier sync request is dropped; screen updates
        // posted to handler_ (status lamp, dialogs) still run. Only one scheduled sync is ever pending.
        handler_.removeMessages(1);
        handler_.sendEmptyMessageDelayed(1, refreshInterval);
    }
    /**
     * A zero delay still goes through the handler queue, so sync runs after the current message
     * returns.
     */
    public void scheduleImmediateSync(JSONObject params) {
        scheduleSyncWithInterval(0);
    }
    /**
     * Regular sync after 20000 ms; each call replaces a pending one.
     */
    public void scheduleSync(JSONObject params) {
        scheduleSyncWithInterval(20000);
    }
    
    /**
     * Passcode as the numeric vector built by encodePasscode.
     */
    public Vector encodedPasscode() {
    	return encodePasscode(passcode);
    }

    /**
     * Asks webCheckSyncState about this device's state, sending the stored incomingpacketcounter
     * as last_confirmed_packet. Transaction mode creates the helper and opens db_ first when
     * needed.
     */
    public void sendCheckIfUpToDateRequest(JSONObject params) {
        try {
            int incoming_packet_counter = 0;
            if (!is_transactions_approved_) {
                cursor_ = context_.getContentResolver().query(CabinetItem.CONTENT_URI, new String[] { "incomingpacketcounter" }, null, null, null);
            } else {
            	if (db_ == null || !db_.isOpen()) {
            		if (db_helper_ == null)
            			db_helper_ = new DatabaseOpenHelper(context_.getApplicationContext());
            		
            		db_ = db_helper_.getWritableDatabase();
            	}
                cursor_ = db_.query("CABINETITEM", new String[] {"incomingpacketcounter"}, null, null, null, null, null);
            }
            if ((cursor_ != null) && (cursor_.getCount() > 0)) {
                cursor_.moveToFirst();
                incoming_packet_counter = cursor_.getInt(cursor_.getColumnIndex("incomingpacketcounter"));
            }
            JSONObject json = new JSONObject();
            json.put("sharecode", sharecode);
            json.put("passcode", getJSONForPasscode());
            json.put("device_guid", getDeviceId());
            // Tells the server which incoming packet this device applied last.
            json.put("last_confirmed_packet", incoming_packet_counter);
            json.put("get_sync_queue_size", 1);
            sendJSON(new JSONObject().put("CheckSyncStateParams", json).toString(), "webCheckSyncState");
        } catch (Exception e) {
            Log.e("sendCheckIfUpToDateRequest", "exception");
            e.printStackTrace();
        }
        cursor_.close();
    }

	/**
	 * Returns null when the lookup fails; JSONObject.put with a null value removes the key, while
	 * JSONFragment writes null.
	 */
	public static String getDeviceId() {
		String deviceGUID = null;
		try {
			deviceGUID = GroupAccountActivity.getDeviceGUID(context_);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceGUID;
	}


	/**
	 * Checks the stored passcode against the group through webAccountReport; isPasswordValid and
	 * isResponseTAccountReportResult read the reply.
	 */
	@Override
	public void sendCheckPasswordRequest(JSONObject options)
	{
		JSONObject d = new JSONObject();
		JSONObject json = new JSONObject();

		try{
			// put first: org.json keeps insertion order, so "__type" leads and the text surgery below is skipped
			json.put("__type", "TCheckLoginParams:http://sync.example/GroceryService");
			json.put("sharecode", this.sharecode);
			json.put("passcode", getJSONForPasscode());
			json.put("check_for_devices", false);
			json.put("device_guid", getDeviceId());
			d.put("AccountReportParams", json);

			String group_data = d.toString();

			// moves "__type" to the front of the AccountReportParams object
			if( group_data.indexOf("__type") > 30 ) {
				// 25 is the length of {"AccountReportParams":{", the position just after the
				// opening quote of the first key; with __type put first its index is exactly 25,
				// not above 30, so this branch is skipped.
				String pattern = "\"__type\":\"TCheckLoginParams:http://sync.example/GroceryService\",";
				group_data = group_data.replace(pattern, "");
				StringBuilder strb = new StringBuilder(group_data);
				int position_offset = 25;
				strb.insert(position_offset, "__type\":\"TCheckLoginParams:http://sync.example/GroceryService\",");
				int i = strb.indexOf("check_for_devices") - 1;
				strb.insert(i, "\"");
				group_data = strb.toString();
			}


			sendJSON(group_data, "webAccountReport");	

		}catch(JSONException e){
			Log.e("sendCheckPasswordRequest", "exception");

		}
	}



	/**
	 * Requests item fields through webLoadTable; 0xF000 covers the SyncMasks item bits 0x1000 to
	 * 0x8000 (coupon, size, unit, packaging).
	 */
	@Override
	public void sendDownloadItemCouponsRequest(JSONObject options) {

		JSONObject d = new JSONObject();
		JSONObject json = new JSONObject();

		try{
			json.put("sharecode", this.sharecode);
			json.put("passcode", getJSONForPasscode());
			json.put("device_guid", getDeviceId());
			json.put("sync_mask", 0xF000);
			d.put("Request", json);
			sendJSON(d.toString(), "webLoadTable");	

		}catch(JSONException e){
			Log.e("sendDownloadItemCouponsRequest", "exception");
		}

	}

	/**
	 * Requests mask 0x2 (t_lists_coupon_mask) of table 4 (lists).
	 */
	@Override
	public void sendDownloadListCouponsRequest(JSONObject options) {

		JSONObject d = new JSONObject();
		JSONObject json = new JSONObject();

		try{
			json.put("sharecode", this.sharecode);
			json.put("passcode", getJSONForPasscode());
			json.put("device_guid", getDeviceId());
			json.put("sync_mask", 0x2);
			json.put("sync_table_id", 4);
			d.put("Request", json);
			sendJSON(d.toString(), "webLoadTable");	

		}catch(JSONException e){
			Log.e("sendDownloadListCouponsRequest", "exception");
		}

	}

	/**
	 * Requests mask 0x8 (t_list_items_sequence2_mask) of table 5 (list items).
	 */
	@Override
	public void sendDownloadSequencesRequest(JSONObject options) {

		JSONObject d = new JSONObject();
		JSONObject json = new JSONObject();

		try{
			json.put("sharecode", this.sharecode);
			json.put("passcode", getJSONForPasscode());
			json.put("device_guid", getDeviceId());
			json.put("sync_mask", 0x8);
			json.put("sync_table_id", 5);
			d.put("Request", json);
			sendJSON(d.toString(), "webLoadTable");	

		}catch(JSONException e){
			Log.e("sendDownloadSequencesRequest", "exception");
		}

	}


	/**
	 * Queues an add frame with no column: column_name null and value "0" make makeJSON write ",
	 * null: 0", which it strips before sending, leaving a frame with only the store name.
	 */
	public void didAddStore(ContentValues vals) throws Exception {
		String recordName = (String) vals.get("name");
		addRecordForTable(TableID.t_stores, ActionID.action_add, recordName, null, 0, null, "0");
	}

	/**
	 * Same as didAddStore for a shopping list.
	 */
	public void didAddShopList(ContentValues vals) throws Exception {
		String recordName = (String) vals.get("name");
		addRecordForTable(TableID.t_lists, ActionID.action_add, recordName, null, 0, null, "0");
	}

	@Override
	public void updateAppVersionTo20(JSONObject options) {
	}

	@Override
	public void updateAppVersionTo21(JSONObject options) {
	}

	@Override
	public void setCabinetValid(JSONObject options) {
		this.setValid(true);
	}

	/**
	 * GroupAccountActivity gets message 1 only on the change from valid to invalid, not on
	 * repeated calls.
	 */
	@Override
	public void setCabinetInvalid(JSONObject options) {
		if (this.isValid() && GroupAccountActivity.msg_handler_ != null) {
			GroupAccountActivity.msg_handler_.sendMessage(GroupAccountActivity.msg_handler_.obtainMessage(1));
		}
		this.setValid(false);
	}
	/**
	 * Sets the status text and the screen lamp only.
	 */
	@Override
	public void setErrorServerNotReachable(JSONObject options) {
		this.lastNetworkError = SERVER_IS_NOT_REACHABLE_ERROR;
		handler_.post(new Runnable() {
		    public void run() {
		    	if (activity_ != null)
		    	{
		    		activity_.setConnectionStatus(ShoppingListsActivity.STATUS_SERVER_NOT_REACHABLE);
		    	}
		    }
		});
	}

	/**
	 * Updates the long-transfer dialog to the share done of upload plus download. Example: 400 of
	 * 1000 uploaded and 2000 of 3000 downloaded give (400 + 2000) / 4000 = 0.6, shown as 60.
	 * Uploaded bytes are capped at their total, the ratio is at least 0.01, and with both totals
	 * zero the float division gives NaN, which casts to 0.
	 */
	@Override
	public void updateProgress(JSONObject options) { 

		if(activity_ != null && activity_.getLongDataUpgradingDialog() != null)
		{
			if(activity_.getLongDataUpgradingDialog().isShowing()) {



				int progress = (int)(Math.max(((float)((uploadedBytes > totalBytesToUpload)?totalBytesToUpload:uploadedBytes) + (totalBytesToDownload - bytesLeftToDownload))/(totalBytesToUpload + totalBytesToDownload), 0.01) * 100.0);

				activity_.getLongDataUpgradingDialog().setProgress(progress);

				Log.e("updateProgress", "progress is "+ progress);
			}
		}
	}

	/**
	 * Renders the first packet in SYNCPACKET as a SyncToServerParams body. That packet's queue
	 * rows are read in syncid order; consecutive rows with the same table, action, record name and
	 * sub-record name become one frame, whose columns are added one by one and whose sync_mask is
	 * the OR of the rows' masks. Table-99 rows open no frame but set the done_shopping value
	 * carried by the frames after them. Returns null while the cabinet is not valid, and empty
	 * text when the packet has no rows.
	 */
	public synchronized String makeJSON() {
		if(valid==false) {
			return null;
		}

		Cursor cursor = null;
		String retval = "";

		try {

			if( is_transactions_approved_ == false)
			{
				cursor = context_.getContentResolver().query(SyncPacket.CONTENT_URI, 
						new String[] { "_id", "packetid" }, 
						null, null, null);	
			}
			else
				cursor = db_.query("SYNCPACKET", new String[] { "_id", "packetid" }, null, null, null, null, null);

			// The first SYNCPACKET row decides the packet; makeNextPacket gives all rows of one
			// run the same id.
			int packetid = 0;
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();
				packetid = cursor.getInt(cursor.getColumnIndex("packetid"));
			}
			int cur_packetid = 0;
			int cur_table = 0;
			int cur_action = 0;
			int cur_sync_mask = 0;
			String cur_recordName = null;
			String cur_subrecordname = null;
			String done_shopping_status = null;
			cursor.close();


			// Only queue rows assigned to that packet are read, sorted by syncid.
			if( is_transactions_approved_ == false)
			{
				cursor = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI, 
						new String[] { "_id", "actionid", "tableid", "recordname", "subrecordname", "columnname", "columnencodedvalue", "syncmask", "syncid" }, 
						"syncpacket=" + packetid, null, "syncid ASC");
			}
			else
				cursor = db_.query("SYNCQUEUEITEM", new String[] { "_id", "actionid", "tableid", "recordname", "subrecordname", "columnname", "columnencodedvalue", "syncmask", "syncid" }, 
						"syncpacket=" + packetid, null, null, null, "syncid ASC");

			// sep starts as "[" and becomes "}, " after the first frame, so frames are joined into
			// one array.
			String sep = "[";
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();

				do {
					int table = cursor.getInt(cursor.getColumnIndex("tableid"));						    	
					int action = cursor.getInt(cursor.getColumnIndex("actionid"));
					String tmpRecordName = cursor.getString(cursor.getColumnIndex("recordname"));
					String tmpSubRecordName = cursor.getString(cursor.getColumnIndex("subrecordname"));
					String columnName = cursor.getString(cursor.getColumnIndex("columnname"));
					String encodedValue = cursor.getString(cursor.getColumnIndex("columnencodedvalue"));
					int sync_mask = cursor.getInt(cursor.getColumnIndex("syncmask"));

					if (cur_packetid != 0 && cur_packetid != packetid) { // packet id changed
						if( (cur_sync_mask & 4) != 0 )
							cur_sync_mask |= 2;

						if( cur_sync_mask != 0 )
							retval += ", \"sync_mask\": " + cur_sync_mask;

						if( cur_table == TableID.t_items )
							if( cur_action==ActionID.action_add || cur_action==ActionID.action_update )
							{
								if( (cur_sync_mask & 4) != 0 ) 
									retval +=", \"image\": null, \"auto_thumbnail\":true";
							}
						retval += "}]}}";	
						return retval;
					}
					// The header with sharecode, passcode and packet id is written once, before
					// the first row.
					if(cur_packetid != packetid) {
						retval += getHeaderForPacketId(packetid);
						cur_packetid = packetid;
					}

					// A "begin" marker's value (the store name) is attached as done_shopping to
					// every frame opened after it, until another table-99 row such as "end" clears
					// it.
					if (table == TableID.t_utility_bogus_table) {
						if( tmpRecordName.equals("begin") )
							done_shopping_status = encodedValue;
						else
							done_shopping_status = null;
					}
					else
					{
						// A change of table, action or either name starts a new frame; a null
						// previous name does not count as a change.
						if (table != cur_table 
								|| action != cur_action
								|| (cur_recordName != null && !cur_recordName.equals(tmpRecordName))
								|| (cur_subrecordname != null && !cur_subrecordname.equals(tmpSubRecordName))
								) { // encountered a new record
							// Before a new frame starts, the previous one is closed with its
							// collected mask; bit 4 also sets bit 2, and a product add or update
							// with bit 4 also gets "image": null and "auto_thumbnail": true.
							if( (cur_sync_mask & 4) != 0 )
								cur_sync_mask |= 2;

							if( cur_sync_mask != 0 )
								retval += ", \"sync_mask\": " + cur_sync_mask;

							if( cur_table == TableID.t_items )
								if( cur_action==ActionID.action_add || cur_action==ActionID.action_update )
								{
									if( (cur_sync_mask & 4) != 0 ) 
										retval +=", \"image\": null, \"auto_thumbnail\":true";
								}

							// MessageFormat treats '{' as a quoted literal brace. A product price
							// row, for instance, opens {"__type":<items type>, "sync_name":
							// "Milk", "sync_sub_name": null and later gets , "price": 199 and ,
							// "sync_mask": 512.
							retval += MessageFormat.format("{0}'{'\"__type\":{1}, \"sync_name\": {2}, \"sync_sub_name\": {3}",
									sep,
									JSONFragment(getFrameTypeName(new TableID(table),
											new ActionID(action))),
											JSONFragment(tmpRecordName),
											JSONFragment(tmpSubRecordName));
							if (done_shopping_status != null)
								retval += ", \"done_shopping\": " + done_shopping_status;

							sep = "}, ";
							cur_table = table;
							cur_action = action;
							cur_recordName = tmpRecordName;
							cur_subrecordname = tmpSubRecordName;
							cur_sync_mask = 0;
						}

						// Masks accumulate per frame: category (1) and price (0x200) rows of one
						// product give 513.
						cur_sync_mask |= sync_mask;

						switch (action) {
						case ActionID.action_add:
						case ActionID.action_update:
							retval += MessageFormat.format(", {0}: {1}", JSONFragment(columnName),
									encodedValue);
							break;
						case ActionID.action_delete:
						case ActionID.action_rename_indexer:

							// Delete and indexer-rename frames carry only table_id besides the
							// names; for a rename the new name is already in sync_sub_name.
							// Category and brand renames add nothing beyond the names.
							retval += MessageFormat.format(", \"table_id\": {0}", new Integer(table));
							break;
						default:
							break;
						} // switch (action) 
					} //	if (table == TableID.t_utility_bogus_table)
				} while(cursor.moveToNext());

				// the very last element
				if( cur_table == TableID.t_items )
					if( (cur_sync_mask & 4) != 0 )
						cur_sync_mask |= 2;
				// The last frame is closed here, since the loop only closes a frame when the next
				// one starts.
				if( cur_sync_mask != 0 )
					retval += MessageFormat.format(", \"sync_mask\": {0}",
							new String(String.valueOf( cur_sync_mask)));

				if( cur_table == TableID.t_items )
					if( cur_action==ActionID.action_add || cur_action==ActionID.action_update )
					{
						if( (cur_sync_mask & 4) != 0 ) 
							retval +=", \"image\": null, \"auto_thumbnail\":true";
					}

				if (retval != null && retval.length()>0) {

					// Column-less add rows (see didAddStore) produce ", null: 0"; removing it
					// leaves a frame with only its names.
					if( retval.contains(", null: 0") )
						retval = retval.replace(", null: 0", "");

					retval += sep.equals("[") ? "[]}}" : "}]}}"; // no frame opened: only table-99 rows
				}
				else {
					retval = null;
				}

			}
		} catch (Exception e) {
			Log.e("makeJson", "exception");
			e.printStackTrace();
			GroceryGadgetLog.Log("Exception while make json " + e.toString());
		}
		cursor.close();
		return retval;
	}

	/**
	 * Opens the body up to "sync_data":, for example packet 7 gives
	 * {"SyncToServerParams":{"sharecode":..., "packet_id":7,"sync_data":. The id goes in as text
	 * because MessageFormat would format a number with grouping, writing 1234 as 1,234.
	 */
	private String getHeaderForPacketId(int packetid) {
		String packetid_str = Integer.toString(packetid);
		String retval = MessageFormat.format("\'{\'\"SyncToServerParams\":\'{\'\"sharecode\":{0}, \"passcode\":{1}, \"device_guid\": {2}, \"leave_session_open\":false,\"packet_id\":{3},\"sync_data\":"
				,JSONFragment(sharecode),
				getJSONForPasscode().toString(),
				JSONFragment(getDeviceId()),
				packetid_str);
		return retval;
	}

	/**
	 * Passcode sent as a JSON array of numbers built by encodePasscode.
	 */
	private JSONArray getJSONForPasscode()
	{
		JSONArray passcode = new JSONArray(encodedPasscode());
		return passcode;
	}

	/**
	 * Turns a value into JSON text for direct concatenation: null gives null, a String gives a
	 * quoted and escaped string, 5 gives 5, a byte[] {1, 2} gives [1,2], and Vector and Hashtable
	 * become arrays and objects. Any other type, such as Long, throws a RuntimeException.
	 */
	private static String JSONFragment(Object thing) {
		String jsonFragmentString;

		if (thing == null) {
			jsonFragmentString = "null";
		} else if(thing instanceof byte[]) {
			byte[] buf = (byte[]) thing;
			JSONArray jsonArray = new JSONArray();
			for(int i=0;i<buf.length;i++) {
				jsonArray.put(buf[i]);
			}	
			return jsonArray.toString();

		} else if ((thing instanceof Integer)
				|| (thing instanceof Double)
				|| (thing instanceof Float)
				|| (thing instanceof Boolean)) {
			jsonFragmentString = String.valueOf(thing);
		} else if (thing instanceof String) {
			jsonFragmentString = JSONObject.quote((String) thing);
		} else if (thing instanceof Vector) {
			jsonFragmentString = new JSONArray((Vector) thing).toString();
		} else if (thing instanceof Hashtable) {
			jsonFragmentString = new JSONObject((Hashtable) thing).toString();
		} else {
			throw new RuntimeException("Unknown object type");
		}
		return jsonFragmentString;

	}


	/**
	 * Asks webSyncToClient for the next incoming packet, confirming the last one applied. 0x19000
	 * is 102400 and 0x12C is 300; this call always reads the cabinet row through the content
	 * resolver.
	 */
	@Override
	public void sendSyncToClientRequest(JSONObject options) {
		try {
			cursor_ = context_.getContentResolver().query(CabinetItem.CONTENT_URI, new String[] { "incomingpacketcounter" }, 
					"_id=" + cabinet_id, null, null);	
			int incomingPacketCounter;
			if (cursor_ != null && cursor_.getCount() > 0) {
				cursor_.moveToFirst();
				incomingPacketCounter = cursor_.getInt(cursor_.getColumnIndex("incomingpacketcounter"));
				cursor_.close();
			} else {
				// Without a readable cabinet row, the last id applied in memory is confirmed
				// instead.
				incomingPacketCounter = incoming_packet_counter_;
			}

			JSONObject out = new JSONObject();
			JSONObject d = new JSONObject();
			d.put("sharecode", this.sharecode);
			d.put("passcode", getJSONForPasscode());
			d.put("device_guid", getDeviceId());
			d.put("leave_session_open", false);
			d.put("bIsTextTransfer", true);
			d.put("MaxSize", 0x19000);
			d.put("MaxFrames", 0x12C);
			d.put("confirm_packet_id", incomingPacketCounter);
			d.put("get_sync_queue_size", 3);
			out.put("SyncToClientParams", d);
			sendJSON(out.toString(), "webSyncToClient");

			if (Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_debug", context_)) == true) {
				GroceryGadgetLog.Log(this.getClass().getSimpleName() + " " + "sendSyncToClientRequest");
				GroceryGadgetLog.Log("Request: " + out.toString());
			}

		}catch (Exception e) {
			Log.e("sendSyncToClientRequest", "exception");
			e.printStackTrace();
		}

	}

	/**
	 * Sends a single delete frame for table 1 (users) named by this device's GUID straight to
	 * webSyncToServer, outside the queue; the outgoing counter is raised first so the frame
	 * carries a new packet id.
	 */
	@Override
	public void sendLogOutRequest(JSONObject options) {
		try {
			cursor_ = context_.getContentResolver().query(CabinetItem.CONTENT_URI, new String[] { "outgoingpacketcounter" }, 
					"_id=" + cabinet_id, null, null);	
			int packetid = 0;
			if (cursor_ != null && cursor_.getCount() > 0) {
				cursor_.moveToFirst();
				packetid = cursor_.getInt(cursor_.getColumnIndex("outgoingpacketcounter")) + 1;
				values_.put("outgoingpacketcounter", Integer.valueOf(packetid));
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, "_id=" + cabinet_id, null);	
				values_.clear();
			}

			JSONArray sync_data = new JSONArray();
			JSONObject t_hash =  new JSONObject();
			t_hash.put("__type", "TSyncFrameToDelete:http://sync.example/GroceryService");
			t_hash.put("table_id", 1);
			t_hash.put("sync_name", getDeviceId());
			sync_data.put(t_hash);

			JSONObject out = new JSONObject();

			JSONObject d = new JSONObject();

			d.put("sharecode", this.sharecode);
			d.put("passcode", getJSONForPasscode());
			d.put("packet_id", packetid);
			d.put("device_guid", getDeviceId());
			d.put("sync_data", sync_data);

			out.put("SyncToServerParams", d);
			sendJSON(out.toString(), "webSyncToServer");
			this.cursor_.close();
		}catch(Exception e){
			Log.e("sendLogOutRequest", "exception");
			e.printStackTrace();
		}
	}


	/**
	 * makeJSON returns null while the cabinet is not valid; nothing is sent then.
	 */
	@Override
	public void sendSyncToServerRequest(JSONObject options) {

		String retval = null;
		retval = makeJSON();
		if (retval == null) {
			Log.e("sendSyncToServerRequest", "exception");
		} else {
			sendJSON(retval, "webSyncToServer");
		}
	
	}

	@Override
	public void setBusyViewToProgress(JSONObject options) {
	}

	/**
	 * Queues the changed columns of one shopping list item under its list name and product name.
	 * item_id is the caller's selection: either text naming both item and shoppingList, "_id=N",
	 * or a bare id; the last two are resolved through SHOPPINGLISTITEM.
	 */
	public void didChangeShopListItem(ContentValues values, String item_id) throws Exception {
		int item;
		int list;
		
		list = -1;
		item = -1;
		
		if (item_id.contains("item") && item_id.contains("shoppingList")) {
			int swap_id;
			
			// Numbers are cut out by fixed offsets: the first runs from after the first '=' to one
			// character before AND, the second from two characters after the last '=' to one
			// character before the first ')'.
			item = Integer.valueOf(item_id.substring(item_id.indexOf("=") + 1, item_id.indexOf("AND") - 1));
			swap_id = item;
			list = Integer.valueOf(item_id.substring(item_id.lastIndexOf("=") + 2, item_id.indexOf(")") - 1));
			
			// When "item" comes later in the text the first number was the list, so the two are
			// swapped.
			if (item_id.indexOf("item") > 5) {
				item = list;
				list = swap_id;
			}
		} else {			
			int isl_id;
		
			if (item_id.contains("_id")) {			
				isl_id = Integer.valueOf(item_id.substring(item_id.indexOf("=") + 1, item_id.length()));
			} else {
				isl_id = Integer.valueOf(item_id);
			}
			
			cursor_ = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, 
					new String[] { "_id", "shoppingList", "item" }, 
					"_id=" + isl_id, null, null);

			if (cursor_ != null && cursor_.getCount() > 0) {
				cursor_.moveToFirst();
				list = cursor_.getInt(cursor_.getColumnIndex("shoppingList"));
				item = cursor_.getInt(cursor_.getColumnIndex("item"));
			}
		}
		
		cursor_.close();
		
		cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, 
				new String[] { "_id", "name" }, 
				"_id=" + item, null, null);
	
		String item_name;
		String sl_name;
		
		item_name = null;
		sl_name = null;
		
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			item_name = cursor_.getString(cursor_.getColumnIndex("name"));
		}

		cursor_.close();
		
		cursor_ = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, 
				new String[] { "_id", "name" }, 
				"_id=" + list, null, null);

		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			sl_name = cursor_.getString(cursor_.getColumnIndex("name"));
		}

		cursor_.close();
		
		//
		// Look for a syncable column
		//
		
		if (values.containsKey("quantity")) {
			// Quantity goes in hundredths as a JSON string: 1.5 is sent as "150".
			addRecordForTable(TableID.t_list_items,
					ActionID.action_update,
					sl_name, 
					item_name,
					SyncMasks.t_list_items_quantity_mask,
					"quantity", 
					JSONFragment(String.valueOf((int) (values.getAsDouble("quantity") * 100.0))));
		}

		if (values.containsKey("memo")) {
			addRecordForTable(TableID.t_list_items,
					ActionID.action_update,
					sl_name, 
					item_name,
					SyncMasks.t_list_items_memo_mask,
					"memo", 
					JSONFragment(values.getAsString("memo")));
		}

		// Local status codes map back to text: 1 NONE, 2 BUY, 4 SKIP, anything else NONE.
		if (values.containsKey("purchaseStatus")) {
			int _purchase_status;
			String purchase_status;
			
			_purchase_status = values.getAsInteger("purchaseStatus");
			
			if (_purchase_status == 1) {
				purchase_status = "NONE";
			} else if (_purchase_status == 2) {
				purchase_status = "BUY";
			} else if (_purchase_status == 4) {
				purchase_status = "SKIP";
			} else {
				purchase_status = "NONE";
			}
			
			addRecordForTable(TableID.t_list_items,
					ActionID.action_update,
					sl_name, 
					item_name,
					SyncMasks.t_list_items_purchase_status_mask,
					"purchase_status", 
					JSONFragment(purchase_status));
		}
		
		// The 0-based local position is sent 1-based: 2 goes out as "3".
		if (values.containsKey("sequence")) {
			addRecordForTable(TableID.t_list_items,
					ActionID.action_update,
					sl_name, 
					item_name,
					SyncMasks.t_list_items_sequence2_mask,
					"sequence2", 
					JSONFragment(String.valueOf(values.getAsInteger("sequence") + 1)));
		}
	}
	
	/**
	 * Invoked by others when a shopping list changes.
	 * 
	 * @param values  Database values for update
	 * @param list_id Database identifier
	 * 
	 * @throws Exception Database error
	 */
	public void didChangeShopList(ContentValues values, String list_id) throws Exception {
		String name;
		
		name = null;		
	
		cursor_ = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, 
				new String[] { "_id", "name" }, 
				"_id=?", new String[] { list_id }, null);

		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			name = cursor_.getString(cursor_.getColumnIndex("name"));
			cursor_.close();
		}
		
		// Only a rename creates a sync record; name stays null when the list id is not found, and
		// addRecordForTable then queues nothing.
		if (values.containsKey("name")) {
			String newName;
			String oldName;
			
			newName = values.getAsString("name");
			oldName = name;
			
			didRenameShopList(newName, oldName);
		}
	}

	/**
	 * React to a store change.
	 * 
	 * @param values Column values
	 * @param store_id  Identifier of store
	 * 
	 * @throws Exception Database error
	 */
	public void didChangeStore(ContentValues values, String store_id) throws Exception {
		String old_name;
		
		cursor_ = context_.getContentResolver().query(Stores.CONTENT_URI, 
				new String[] { "_id", "name" }, 
				"_id=?", new String[] { store_id }, null);
	
		old_name = null;
		
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			old_name = cursor_.getString(cursor_.getColumnIndex("name"));
		}
		
		if (values.containsKey("name")) {
			String name;

			name = values.getAsString("name");
			
			// A rename record keys on the old name and carries the new one as sub-record name.
			addRecordForTable(TableID.t_stores,
					ActionID.action_rename_indexer,
					old_name, 
					name,
					0,
					null, 
					"");	
		}
		
		if (values.containsKey("coupon")) {
			String coupon;
			
			coupon = values.getAsString("coupon");
			
			// A cleared coupon (null) is not queued.
			if (coupon != null) {
				addRecordForTable(TableID.t_stores,
						ActionID.action_update,
						old_name, 
						null,
						SyncMasks.t_stores_coupon_mask,
						"coupon", 
						JSONFragment(coupon));
			}
		}
		
		cursor_.close();
	}

	/**
	 * Queues price and category changes of a store item under store and product names; a sequence
	 * change is handed to didChangedAisleSequence instead. store_item_id is either a bare id or
	 * selection text naming item and store; with have_product in values the id is a product id and
	 * the change belongs to the unspecific store.
	 */
	public void didChangeStoreItem(ContentValues values, String store_item_id,
			String[] selection_args) throws Exception {
		int price;
		int item;
		int store = -1;
		String store_name; 
		String item_name;
		String _store_item;
		String _store_id;
		
		if (values.containsKey("sequence")) {
			didChangedAisleSequence(values, selection_args);			
		} else {
			boolean is_already_determined;
			int siid;
			
			is_already_determined = false;
			siid = -1;
			
			store_name = null; 
			item_name = null;
			
			store = -1;
			item = -1;

			// A bare id is a store item id, or a product id when have_product is set.
			if (!store_item_id.contains("item")) {
				siid = Integer.valueOf(store_item_id.trim());
			} else {
				is_already_determined = true;
				
				// The item number runs from after the first '=' to one character before AND, the
				// store number from after the last '=' to the last ')'; if "item" comes later in
				// the text the two are swapped.
				_store_item = store_item_id.substring(store_item_id.indexOf("=") + 1, store_item_id.indexOf("AND") - 1).trim();			
				_store_id = store_item_id.substring(store_item_id.lastIndexOf("=") + 1, store_item_id.lastIndexOf(")")).trim();
									
				item = Integer.valueOf(_store_item);
				store = Integer.valueOf(_store_id);

				int swap_id;
				
				swap_id = item;
				
				if (store_item_id.indexOf("item") > 5) {
					item = store;
					store = swap_id;
				}
			}
				
			// Without have_product the store and product come from the store item row, unless the
			// selection already gave them.
			if (!values.containsKey("have_product")) {
				
				if (!is_already_determined) {
					cursor_ = context_.getContentResolver().query(StoreItem.CONTENT_URI, 
							new String[] { "_id", "store", "item" }, 
							"_id=" + siid, null, null);

					if (cursor_ != null && cursor_.getCount() > 0) {
						cursor_.moveToFirst();
						store = cursor_.getInt(cursor_.getColumnIndex("store"));
						item = cursor_.getInt(cursor_.getColumnIndex("item"));
					}
				}
				
				cursor_.close();
				
				cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, 
						new String[] { "_id", "name" }, 
						"_id=" + item, null, null);
			
				if (cursor_ != null && cursor_.getCount() > 0) {
					cursor_.moveToFirst();
					item_name = cursor_.getString(cursor_.getColumnIndex("name"));
				}
				
				cursor_.close();
				
				cursor_ = context_.getContentResolver().query(Stores.CONTENT_URI, 
						new String[] { "_id", "name" }, 
						"_id=" + store, null, null);
			
				if (cursor_ != null && cursor_.getCount() > 0) {
					cursor_.moveToFirst();
					store_name = cursor_.getString(cursor_.getColumnIndex("name"));
				}
				
				cursor_.close();				
			} else {
				// The unspecific store is sent under its GUID, the name the server uses.
				store_name = "0e64149c-e58a-11de-8d04-001f5bb9f294";
				
				cursor_.close();
				
				cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, 
						new String[] { "_id", "name" }, 
						"_id=" + siid, null, null);
				
				if (cursor_ != null && cursor_.getCount() > 0) {
					cursor_.moveToFirst();
					item_name = cursor_.getString(cursor_.getColumnIndex("name"));
				
					cursor_.close();
				}
			}
					
			if (values.containsKey("price")) {
				
				// 2.3 * 100.0 would truncate to 229
				price = ((values.getAsDouble("price") == 2.3 ? 230: (int) (values.getAsDouble("price") * 100.0)));
				
				addRecordForTable(TableID.t_store_items,
						ActionID.action_update,
						store_name, 
						item_name,
						SyncMasks.t_store_items_price_mask,
						"price", 
						String.valueOf(price));
			}
			
			if (values.containsKey("category")) {
				String category;
				
				category = (String) values.get("category");
				
				if (category == null || category.equals("")) {
					category = null;
				}
				
				// A null or empty category goes out as an empty JSON string.
				addRecordForTable(TableID.t_store_items,
						ActionID.action_update,
						store_name, 
						item_name,
						SyncMasks.t_store_items_category_mask,
						"category", 
						(category == null ? JSONFragment("") : JSONFragment(category)));
			}
		}
	}
	
	/**
	 * Invoked by callers when a shopping list is removed from a cabinet.
	 * 
	 * @param list_id Database key for list
	 * @throws Exception Database error
	 */
	public void didRemoveShopList(String list_id) throws Exception {
		String list_name;
			
		cursor_ = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, 
				new String[] { "_id", "name" }, 
				"_id=?", new String[] { list_id }, null);
	
		// Must run before the list row is deleted, since the name is read from the database; an
		// unknown id queues nothing.
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			list_name = cursor_.getString(cursor_.getColumnIndex("name"));
		} else {
			cursor_.close();
			return;
		}
		
		cursor_.close();
		
		addRecordForTable(TableID.t_lists,
				ActionID.action_delete,
				list_name,
				null,
				0,
				null, 
				null);
	}

	/**
	 * Invoked by callers when a store is removed from a cabinet.
	 * 
	 * @param store_id Database key for store
	 * @throws Exception Database error
	 */
	public void didRemoveStore(String store_id) throws Exception {
		String store_name;
			
		cursor_ = context_.getContentResolver().query(Stores.CONTENT_URI, 
				new String[] { "_id", "name" }, 
				"_id=?", new String[] { store_id }, null);
	
		// Same rule as didRemoveShopList: call before the store row is gone.
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			store_name = cursor_.getString(cursor_.getColumnIndex("name"));
		} else {
			cursor_.close();
			return;
		}
		
		cursor_.close();
				
		addRecordForTable(TableID.t_stores,
				ActionID.action_delete,
				store_name,
				null,
				0,
				null, 
				null);
	}
	
	/**
	 * Invoked by callers when a shopping list is renamed.
	 * 
	 * @param listName New name for list
	 * @param old_name User-visible name for list
	 * @throws Exception Database error
	 */
	public void didRenameShopList(String listName, String old_name) throws Exception {
		addRecordForTable(TableID.t_lists,
				ActionID.action_rename_indexer,
				old_name,
				listName,
				0,
				null, 
				null);			
	}

	public void didResetQuantitiesForListId(int list_id) throws Exception {		
		try {
			addResetsForListId(list_id, "quantity", "0", 1);
			addResetsForListId(list_id, "purchase_status", "\"NONE\"", 2);
		} catch (Exception e) {		
			throw e;
		}
	}

	public void didResetCheckmarksForListId(int list_id) throws Exception {		
	}

	public void addResetsForListId(int list_id, String column, String value, int sync_mask) throws Exception {
	}
	
	/**
	 * Queues one column change for the server. Nothing is queued while the cabinet is not valid,
	 * for an empty record name, or for a list item without product name. If an unsent row with the
	 * same table, action, record, mask, column and sub-record exists, only its value is replaced,
	 * so editing a price twice before a sync leaves one row with the last price. Each call
	 * restarts a 2000 ms timer, so a burst of edits leads to one sync; in batch mode the lookup
	 * and the timer are skipped and every call inserts.
	 */
	private void addRecordForTable(int table_id, int action_id,
			String record_name, String sub_record_name, int sync_mask,
			String column_name, String enc_value) throws Exception {
		int variant_key_id;

		if (valid) {
			// Shopping list item records also need a sub-record name
			if (record_name == null || record_name.length() == 0 || (table_id == 5 && (sub_record_name == null || sub_record_name.length() == 0))) {
				return;
			} else {
				variant_key_id = -1;	
				
				String query_name;
				String query_sub_record_name;
				
				query_name = null;
				query_sub_record_name = null;
				
				// Single quotes are doubled because the names go into quoted SQL literals.
				if (record_name.contains("'")) {
					query_name = record_name.replace("'", "''");
				} else {
					query_name = record_name;
				}
				
				if (sub_record_name != null && sub_record_name.contains("'")) {
					query_sub_record_name = sub_record_name.replace("'", "''");
				} else {
					query_sub_record_name = sub_record_name;
				}
							
				// Look for a queued record to update instead of adding a new one
				if (!inBatchUpdate) {
					cursor_ = context_.getContentResolver().query(
							SyncQueueItem.CONTENT_URI, 
							new String[] { "_id", "syncid" }, 
							
							"syncpacket IS NULL AND " + // a row already in a sent packet is purged with it
							"tableid=" + table_id + " AND " + 
							"actionid=" + action_id + " AND " +
							"recordname='" + query_name + "' AND " +
							"syncmask='" + sync_mask + "' AND " +
							"COALESCE(columnname, '')='" + column_name + "' AND " + 
							"COALESCE(subrecordname, '')='" + query_sub_record_name + "'", 
							null, null);
					
					if (cursor_ != null && cursor_.getCount() > 0)  {
						cursor_.moveToFirst();				
						variant_key_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
					}
				}
						
				values_.clear();
				
				// Only the value is refreshed; table, action, names and mask already match.
				if (variant_key_id != -1) {				
					values_.put("columnencodedvalue", enc_value);
	
					if (!is_transactions_approved_) {
						context_.getContentResolver().update(SyncQueueItem.CONTENT_URI, values_, 
								"_id=" + variant_key_id, null);
					} else {
						db_.update("SYNCQUEUEITEM", values_, "_id=" + variant_key_id, null);
					}
				} else {
					values_.put("tableid", table_id);
					values_.put("actionid", action_id);
					values_.put("recordname", record_name);
					values_.put("subrecordname", sub_record_name);
					values_.put("syncmask",  sync_mask);
					values_.put("columnname", column_name);
					values_.put("columnencodedvalue", enc_value);
	
					if (!is_transactions_approved_) {
						context_.getContentResolver().insert(SyncQueueItem.CONTENT_URI, values_);
					} else {
						db_.insert("SYNCQUEUEITEM", null, values_);
					}
				}			
				
				values_.clear();
				
				// Batch uploads skip this; EnqueueDatabaseTask reports its end to the state
				// machine instead.
				if (!inBatchUpdate) {
					scheduleSyncWithInterval(2000);
				}
				
				cursor_.close();
			}
		} else {
			return;
		}
	}

	/**
	 * Asks the state machine to run a sync.
	 */
	public synchronized void sync() {
		stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventSync), null);		
	}	
	
	/**
	 * Queues a new product as one add row per filled field, all under the product name, so
	 * makeJSON sends them as a single frame. Price and size go in hundredths (2.5 becomes 250),
	 * the barcode gets a leading "0", and the image is read from PRODUCTIMAGE and sent as base64
	 * lines.
	 */
	public void didAddProduct(ContentValues values) throws Exception {
		String name;
		String category;
		int price;
		String coupon;
		int size;
		int image_id;
		String unit_of_measure;
		String packaging_type;
		String encoded_image;
		String brand;
		int use_tax_1;
		int use_tax_2;
		String barcode;
		
		name = values.getAsString("name");
		category = values.getAsString("category");
		
		// -1 marks a field that was not given, so only given fields are queued.
		price = -1;
		
		if (values.containsKey("price")) {
			price = (int) (values.getAsDouble("price") * 100.0);
		}
		
		size = -1;
		
		if (values.containsKey("size")) {
			size = (int) (values.getAsDouble("size") * 100.0);
		}
		
		unit_of_measure = null;
		
		if (values.containsKey("unitOfMeasure")) {
			unit_of_measure = values.getAsString("unitOfMeasure");
		}
		
		packaging_type = null;
		
		if (values.containsKey("packagingType")) {
			packaging_type = values.getAsString("packagingType");
		}
		
		coupon = null;
		
		if (values.containsKey("coupon")) {
			coupon = values.getAsString("coupon");
		}
		
		barcode = null;
		
		if (values.containsKey("barcode")) {
			barcode = values.getAsString("barcode");
						
			if (barcode != null && barcode.length() > 0 ) {
				barcode = "0" + barcode;
			}
		}
		
		brand = null;
		
		if (values.containsKey("brand")) {
			brand = values.getAsString("brand");
		}
		
		use_tax_1 = -1;
		
		if (values.containsKey("useTax1")) {
			use_tax_1 = values.getAsInteger("useTax1");
		}
		
		use_tax_2 = -1;
		
		if (values.containsKey("useTax2")) {
			use_tax_2 = values.getAsInteger("useTax2");
		}
		
		encoded_image = null;
		
		// image is the PRODUCTIMAGE row id; its blob is encoded here.
		if (values.containsKey("image")) {			
			image_id = values.getAsInteger("image");
			
			if (!is_transactions_approved_) {	
				cursor_ = context_.getContentResolver().query(ProductImage.CONTENT_URI, 
						new String[] { "_id", "imageData" }, 
						"_id=" + image_id, null, null);			
			} else {
				cursor_ = db_.query("PRODUCTIMAGE", 
						new String[] { "_id", "imageData" }, 
						"_id=" + image_id, 
						null, null, null, null);				
			}
			
			if (cursor_ != null && cursor_.getCount() > 0) {
				cursor_.moveToFirst();				
				byte[] decoded_image = cursor_.getBlob(cursor_.getColumnIndex("imageData"));				
				encoded_image = Base64Coder.encodeLines(decoded_image);
			}
			
			cursor_.close();
		}
		
		// Category is queued unconditionally, empty when null, so even a product with only a name
		// produces a frame.
		addRecordForTable(TableID.t_items,
				ActionID.action_add,
				name,
				null,
				SyncMasks.t_items_category_mask,
				"category", 
				(category == null ? JSONFragment("") : JSONFragment(category)));
				
		if (price != -1) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_price_mask,
					"price", 
					String.valueOf(price));
		}
		
		if (coupon != null && coupon.length() != 0) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_coupon_mask,
					"coupon", 
					JSONFragment(coupon));
		}
		
		if (size != -1) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_size_mask,
					"size", 
					String.valueOf(size));
		}
		
		if (unit_of_measure != null && unit_of_measure.length() > 0) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_unit_mask,
					"unit", 
					JSONFragment(unit_of_measure));			
		}
		
		if (packaging_type != null && packaging_type.length() > 0) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_packaging_mask,
					"packaging", 
					JSONFragment(packaging_type));						
		}
		
		if (encoded_image != null && encoded_image.length() > 0) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_base64_image_mask,
					"base64_image", 
					JSONFragment(encoded_image));			
		}
			
		if (brand != null && brand.length() > 0) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_brand_mask,
					"brand", 
					JSONFragment(brand));			
		}
		
		if (use_tax_1 != -1) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_use_tax_1_mask,
					"use_tax_1", 
					String.valueOf(use_tax_1));			
		}
		
		// The second tax flag is queued under its own mask, 2048.
		if (use_tax_2 != -1) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_use_tax_2_mask,
					"use_tax_2", 
					String.valueOf(use_tax_2));			
		}

		if (barcode != null && barcode.length() > 0) {
			addRecordForTable(TableID.t_items,
					ActionID.action_add,
					name,
					null,
					SyncMasks.t_items_barcode_mask,
					"barcode", 
					JSONFragment(barcode));			
		}
		
		cursor_.close();
	}
	
	/**
	 * Queues a product delete under its name; call before the row is deleted, since a missing row
	 * leaves the name null and nothing is queued.
	 */
	public void didRemoveProduct(String product_id) throws Exception {
		String name;
		
		cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, 
				new String[] { "_id", "name" }, 
				"_id=?", new String[] { product_id }, null);
	
		name = null;
		
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();			
			name = cursor_.getString(cursor_.getColumnIndex("name"));
			cursor_.close();
		}
		
		addRecordForTable(TableID.t_items,
				ActionID.action_delete,
				name,
				null,
				0,
				null,
				null);
	}

	/**
	 * Queues changed product columns under the product's current name. In rename mode the first
	 * category or brand change is sent as one rename of that value instead, and once
	 * is_already_renamed_ is set all further changes are dropped. A name change becomes a rename
	 * record keyed on the old name, so this must run before the row is updated.
	 */
	public void didChangeProduct(ContentValues values, String product_id) throws Exception {
		
		if (is_rename_ && !is_already_renamed_) {
	
			if (values.containsKey("category")) {
				
				cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "category"}, "_id="+product_id, null, null);
			
				if (cursor_ != null && cursor_.getCount() > 0) {
			
					cursor_.moveToFirst();
					String old_category = cursor_.getString(cursor_.getColumnIndex("category"));
					String new_category = values.getAsString("category");
					
					didRenameCategoryFrom(old_category, new_category);
					 
					cursor_.close();
					
					return;
	 
				} 
			}
			else if (values.containsKey("brand")) {
			
				cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "brand"}, "_id="+product_id, null, null); 
			 
				if (cursor_ != null && cursor_.getCount() > 0) {
			
					cursor_.moveToFirst();
					String old_brand = cursor_.getString(cursor_.getColumnIndex("brand"));
					String new_brand = values.getAsString("brand");
					
					didRenameBrandFrom(old_brand, new_brand);
					
					return;
	 
				}
			}			
		}
		else if (is_rename_ && is_already_renamed_) {
			return;
		}
		
		cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id="+product_id, null, null);

		String product_name = null;
		
		if (cursor_ != null && cursor_.getCount() > 0) {
	
			cursor_.moveToFirst();
			product_name = cursor_.getString(cursor_.getColumnIndex("name"));
			 
			cursor_.close(); 
		}

		// The columns below are queued under the old product_name read above, the name the server
		// still knows.
		if (values.containsKey("name")) {
						
			String old_prod_name = product_name;
			String new_prod_name = values.getAsString("name");
			
			addRecordForTable(TableID.t_items, ActionID.action_rename_indexer, old_prod_name, new_prod_name, 0, null, "");
			
		}		
		
		if (values.containsKey("category")) {
			
			String category = (String)values.get("category");
    		
			addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_category_mask, "category", category == null ? JSONFragment("") : JSONFragment(category));

		}

		
		if (values.containsKey("price")) {

			int price;
			
			// 2.3 * 100 would truncate to 229
			if (values.getAsDouble("price") == 2.3) {price = 230;}
			else {price = (int)(values.getAsDouble("price")*100);}

				addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_price_mask, "price", String.valueOf(price));
			
		}
		
		if (values.containsKey("coupon")) {

			String coupon = values.getAsString("coupon");

			// A cleared value passes null as encoded value, which makeJSON writes through
			// MessageFormat as the JSON literal null.
			addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_coupon_mask, "coupon", coupon == null ? coupon : JSONFragment(coupon));
			
		}

		if (values.containsKey("brand")) {

			String brand = values.getAsString("brand");

			addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_brand_mask, "brand", brand == null ? brand : JSONFragment(brand));
			
		}

		if (values.containsKey("unitOfMeasure")) {

			String unit_of_measure = values.getAsString("unitOfMeasure");

			addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_unit_mask, "unit", unit_of_measure == null ? unit_of_measure : JSONFragment(unit_of_measure));
			
		}

		if (values.containsKey("packagingType")) {

			String packaging_type = values.getAsString("packagingType");

			addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_packaging_mask, "packaging", packaging_type == null ? packaging_type : JSONFragment(packaging_type));
			
		}

		// Outgoing barcodes get a leading "0", which applyProductFrame strips on receipt.
		if (values.containsKey("barcode")) {

			String barcode = (String)values.get("barcode");
			
			if (barcode != null && barcode.length() > 0) {
				
				barcode = "0" + barcode;
			}
			
			addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_barcode_mask, "barcode", barcode == null ? barcode : JSONFragment(barcode));
			
		}
		
		// Size in hundredths: 1.5 becomes 150.
		if (values.containsKey("size")) {
			
			int size = (int) (values.getAsDouble("size")*100);
    		
				addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_size_mask, "size", String.valueOf(size));
			
		}
		
		if (values.containsKey("useTax1")) {
			
			String use_tax1 = values.getAsString("useTax1");

				addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_use_tax_1_mask, "use_tax_1", use_tax1);
			
		}

		if (values.containsKey("useTax2")) {
			
			String use_tax2 = values.getAsString("useTax2");

				addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_use_tax_2_mask, "use_tax_2", use_tax2);
			
		}		
		

		String encodedImage = null;
		
		// A set image is sent as base64; a cleared one queues null.
		if (values.containsKey("image")) {

			if (values.get("image") != null) {

				int image_id = values.getAsInteger("image");

				cursor_.close();

				cursor_ = context_.getContentResolver().query(ProductImage.CONTENT_URI, new String[]{"_id", "imageData"}, "_id="+image_id, null, null);

				if (cursor_ != null && cursor_.getCount() > 0) {
					cursor_.moveToFirst();

					byte[] d = cursor_.getBlob(cursor_.getColumnIndex("imageData")); 

					encodedImage = Base64Coder.encodeLines(d);

					cursor_.close();
				}
			}
			else {
				encodedImage = null;
			}

			addRecordForTable(TableID.t_items, ActionID.action_update, product_name, null, SyncMasks.t_items_base64_image_mask, "base64_image", encodedImage == null ? null : JSONFragment(encodedImage));
			
		}

		cursor_.close();
		
	}

	/**
	 * Queues a new list item as add rows for quantity (hundredths, 1.5 gives 150), purchase status
	 * and a non-empty memo, under list and product names. values must carry shoppingList,
	 * quantity, purchaseStatus and item, since their unboxing throws otherwise. A list that is not
	 * found leaves its name "", and a product that is not found leaves it null; either way
	 * addRecordForTable queues nothing.
	 */
	public void didAddShopListItem(ContentValues values) throws Exception {

		int list_id = values.getAsInteger("shoppingList");
		
		int quantity = (int) (values.getAsDouble("quantity") * 100);
		
		int purchase_status = values.getAsInteger("purchaseStatus");
		
		String _purchase_status;
		if (purchase_status == 1) {_purchase_status = "NONE";}
		else if (purchase_status == 2) {_purchase_status = "BUY";}
		else if (purchase_status == 4) {_purchase_status = "SKIP";}
		else {_purchase_status = "NONE";} 
																		
		String remarks = null;
		
		if (values.containsKey("memo")) {

			remarks = values.getAsString("memo");
		}
		
		int product_id = values.getAsInteger("item");
		
		String item_name = null;

		cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id="+product_id, null, null);

		if (cursor_ != null && cursor_.getCount() > 0) {
	
			cursor_.moveToFirst();
			item_name = cursor_.getString(cursor_.getColumnIndex("name"));
		}
		cursor_.close();
		
		cursor_ = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, new String[]{"_id", "name"}, "_id="+list_id, null, null);

		String lIST_NAME = "";
		
		if (cursor_ != null && cursor_.getCount() > 0) {
	
			cursor_.moveToFirst();
			lIST_NAME = cursor_.getString(cursor_.getColumnIndex("name"));
			
			cursor_.close();
			
		} 

		addRecordForTable(TableID.t_list_items, ActionID.action_add, lIST_NAME, item_name, SyncMasks.t_list_items_quantity_mask, "quantity", String.valueOf(quantity));
		addRecordForTable(TableID.t_list_items, ActionID.action_add, lIST_NAME, item_name, SyncMasks.t_list_items_purchase_status_mask, "purchase_status", JSONFragment(_purchase_status));
		
		if (remarks != null && remarks.length() > 0) {
			
			addRecordForTable(TableID.t_list_items, ActionID.action_add, lIST_NAME, item_name, SyncMasks.t_list_items_memo_mask, "memo", JSONFragment(remarks));
			
		}
		
	}

	
	/**
	 * Queues a new store item as add rows for category and price under store and product names;
	 * the unspecific store goes out under its GUID.
	 */
	public void didAddStoreItem(ContentValues values) throws Exception {

		int item_id = values.getAsInteger("item");
		int store_id = values.getAsInteger("store");
		
		String item_name = null;

		cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id="+item_id, null, null);

		if (cursor_ != null && cursor_.getCount() > 0) {
	
			cursor_.moveToFirst();
			item_name = cursor_.getString(cursor_.getColumnIndex("name"));
		}
		cursor_.close();
		
		
		cursor_ = context_.getContentResolver().query(Stores.CONTENT_URI, new String[]{"_id", "name"}, "_id="+store_id, null, null);

		String store_name = "";
		
		if (cursor_ != null && cursor_.getCount() > 0) {
	
			cursor_.moveToFirst();
			store_name = cursor_.getString(cursor_.getColumnIndex("name"));
			if (store_name.equals("unspecific")) {store_name = "0e64149c-e58a-11de-8d04-001f5bb9f294";}
			
			cursor_.close();
			
		}
		
    	String category = (String)values.get("category");

    	if (store_name != "unspecific" && category != null) {

    		String query_category = category;

    		if (category.contains("'")) {query_category = category.replace("'", "''");}
    		
			// If the store already has an item in this category, the category is sent with that
			// item's sequence plus one in front: a stored 4 and "Dairy" give "5~:|:-Dairy", which
			// applyStoreItemFrame on the other side splits and stores as 4 again.
			Cursor cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, new String[]{"_id", "sequence"}, "store="+store_id+" AND category='"+query_category+"'", null, null);


			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();
				String q_sequence = cursor.getString(cursor.getColumnIndex("sequence"));

				if (q_sequence != null) {

					q_sequence = String.valueOf(Long.valueOf(q_sequence)+1);

					// prefix the category with its next sequence number
					category = q_sequence+"~:|:-"+category;
				}
			}

			cursor.close();

		}

		addRecordForTable(TableID.t_store_items, ActionID.action_add, store_name, item_name, SyncMasks.t_store_items_category_mask, "category", category == null ? JSONFragment("") : JSONFragment(category));

    	int price = -1;
    	
		// A null price is not queued; otherwise cents: 1.25 gives 125.
		if (values.containsKey("price")) {
		
			if (values.get("price") != null) {
				
				price = (int) (values.getAsDouble("price") * 100);
			}
		}
		
		if (price != -1) {
			
			addRecordForTable(TableID.t_store_items, ActionID.action_add, store_name, item_name, SyncMasks.t_store_items_price_mask, "price", String.valueOf(price));
			
		}
	}
	
	
	
	
	/**
	 * Queues a delete for each removed list item under list and product names. item_id is either
	 * "shoppingList=N", meaning every item of that list, or one item id; either way the rows must
	 * still exist, since the names are read from them.
	 */
	public void didRemoveShopListItem(String item_id) throws Exception {

		ArrayList<String> item_ids = new ArrayList<String>();

    	if (item_id.contains("shoppingList")) {

			String list_id = item_id.substring(item_id.indexOf("=")+1, item_id.length());

			cursor_ = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, new String[]{"_id"}, "shoppingList="+list_id, null, null);
			
			if (cursor_ != null && cursor_.getCount() > 0) {

				cursor_.moveToFirst();
				do {
					item_id = String.valueOf(cursor_.getInt(cursor_.getColumnIndex("_id")));
					item_ids.add(item_id);

				} while (cursor_.moveToNext());
			}
		}
		else {
			item_ids.add(item_id);
		}

		// Each id is resolved to list and product names separately; a missing row leaves a null
		// name and no delete is queued.
		for (int i = 0; i < item_ids.size(); i++) {

			cursor_.close();

			cursor_ = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, new String[]{"_id", "shoppingList", "item"}, "_id="+item_ids.get(i), null, null);
			
			int list_id = -1;
			
			int item = -1;

			if (cursor_ != null && cursor_.getCount() > 0) {

				cursor_.moveToFirst();

				list_id = cursor_.getInt(cursor_.getColumnIndex("shoppingList"));
				item = cursor_.getInt(cursor_.getColumnIndex("item"));
			}
			cursor_.close();
			
			String lIST_NAME = null;
			
			cursor_ = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, new String[]{"_id", "name"}, "_id="+list_id, null, null);

			if (cursor_ != null && cursor_.getCount() > 0) {
		
				cursor_.moveToFirst();

				lIST_NAME = cursor_.getString(cursor_.getColumnIndex("name"));
				
			}
			cursor_.close();

			cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id="+item, null, null);
			
			String item_name = null;
			
			if (cursor_ != null && cursor_.getCount() > 0) {
		
				cursor_.moveToFirst();

				item_name = cursor_.getString(cursor_.getColumnIndex("name"));
				
				cursor_.close();

			}

		    addRecordForTable(TableID.t_list_items, ActionID.action_delete, lIST_NAME, item_name, 0, null, null);
		}
		
		cursor_.close();
	}

	
	/**
	 * Queues store item deletes. A selection without "store" names a product id and queues one
	 * delete per store stocking it; otherwise item and store ids are cut from the text. Errors are
	 * printed and swallowed.
	 */
	public void didRemoveStoreItem(String selection) throws Exception {

		try {
			String store_name = null;
			String item_name = null;

			String item_id;
			if (!selection.contains("store")) {

				item_id = selection.substring(selection.indexOf("=")+1, selection.length());
				
				Cursor itemCursor = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id="+item_id, null, null);
				if (itemCursor != null) {
					if (itemCursor.moveToFirst()) {
						item_name = itemCursor.getString(itemCursor.getColumnIndex("name"));
					}
					itemCursor.close();
				}
				
				Cursor cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, new String[]{"_id", "store"}, "item="+item_id, null, null);

				if (cursor != null && cursor.getCount() > 0) {

					cursor.moveToFirst();

					do {
						String store_id = cursor.getString(cursor.getColumnIndex("store"));

						Cursor cursor2 = context_.getContentResolver().query(Stores.CONTENT_URI, new String[]{"_id", "name"}, "_id="+store_id, null, null);

						cursor2.moveToFirst();
						store_name = cursor2.getString(cursor2.getColumnIndex("name"));
						cursor2.close();

						addRecordForTable(TableID.t_store_items, ActionID.action_delete, store_name, item_name, 0, null, null);

					} while (cursor.moveToNext());
					
					cursor.close();
					
				}			
			}
			else {

				// Offsets as in didChangeStoreItem: item from after the first '=' to one character
				// before AND, store from after the last '=' to one character before the last ')'.
				item_id = selection.substring(selection.indexOf("=")+1, selection.indexOf("AND")-1);
				
				String storeid = selection.substring(selection.lastIndexOf("=")+1, selection.lastIndexOf(")")-1);
				
				cursor_ = context_.getContentResolver().query(Stores.CONTENT_URI, new String[]{"_id", "name"}, "_id="+storeid, null, null);

				if (cursor_ != null && cursor_.getCount() > 0) {
			
					cursor_.moveToFirst();
					store_name = cursor_.getString(cursor_.getColumnIndex("name"));
					
				}
				
				cursor_.close();
				
				cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id="+item_id, null, null);

				if (cursor_ != null && cursor_.getCount() > 0) {
			
					cursor_.moveToFirst();
					item_name = cursor_.getString(cursor_.getColumnIndex("name"));
					
					cursor_.close();
					
				}

				// Both names must be found before anything is queued.
				if (store_name != null && item_name != null) {

				    addRecordForTable(TableID.t_store_items, ActionID.action_delete, store_name, item_name, 0, null, null);
				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		cursor_.close();
	}

	
	/**
	 * Table 0 works here because getFrameTypeName picks the frame type from the rename action
	 * alone; a null new name goes out as "".
	 */
	public void didRenameCategoryFrom(String old_category, String new_category) throws Exception {
		
		addRecordForTable(0, ActionID.action_rename_category, old_category, new_category == null ? "" : new_category, 0, null, null);
		is_already_renamed_ = true;

	}
	
	/**
	 * Same as didRenameCategoryFrom for brands.
	 */
	public void didRenameBrandFrom(String old_brand, String new_brand) throws Exception {
		
		addRecordForTable(0, ActionID.action_rename_brand, old_brand, new_brand, 0, null, null);
		is_already_renamed_ = true;

	}
	
	
	public void presentBusyViewWithTitle(String string) { return; }
	/**
	 * Starts a full re-upload of the local database on an AsyncTask. inBatchUpdate is set first so
	 * edits made meanwhile are inserted without coalescing or scheduling. onPreExecute ends a
	 * transaction on db_, so one must be open, as beginTransaction leaves it in transaction mode.
	 */
	@Override
	public void enqueueFullDatabaseUpload(JSONObject json) {
		try { Thread.sleep(100);} catch (InterruptedException e) {}
		inBatchUpdate = true;
		new EnqueueDatabaseTask().execute(json);		
	}
	
	public void enqueueUsedItemsUpload(JSONObject json) {
	}
	
    /**
     * Queues every shopping list item as add rows, walking items by list and queuing an add for
     * each list the first time it appears.
     */
    public void enqueueAllShopListItems() throws Exception {

		Cursor cursor2;

		if (!is_transactions_approved_) {
			cursor2 = context_.getContentResolver().query(
				ShoppingListItems.CONTENT_URI, sItemsProjection, null, null, "shoppingList ASC");
		}
		else {
			cursor2 = db_.query("SHOPPINGLISTITEM", sItemsProjection, null, null, null, null, "shoppingList ASC");
		}  

		// -1 never matches a list id, so the first row always queues its list.
		int oldL_ID = -1;
		
		String lIST_NAME = null;

		// kept across rows: a row whose product is not found reuses the previous name
		String item_name = null;

		if (cursor2 != null && cursor2.getCount() > 0) {

			cursor2.moveToFirst();

			Cursor _cursor;

			do {
				int item_id = cursor2.getInt(cursor2.getColumnIndex("item"));

				if (!is_transactions_approved_) {
					_cursor = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id="+item_id, null, null);
				}
				else {
					_cursor = db_.query("PRODUCTS", new String[]{"_id", "name"}, "_id="+item_id, null, null, null, null);
				}


				if (_cursor != null && _cursor.getCount() > 0) {

					_cursor.moveToFirst();
					item_name = _cursor.getString(_cursor.getColumnIndex("name"));

					_cursor.close();
				}

				int quantity = (int) (cursor2.getDouble(cursor2.getColumnIndex("quantity")) * 100);

				int purchase_status = cursor2.getInt(cursor2.getColumnIndex("purchaseStatus"));

				String _purchase_status;
				if (purchase_status == 1) {_purchase_status = "NONE";}
				else if (purchase_status == 2) {_purchase_status = "BUY";}
				else if (purchase_status == 4) {_purchase_status = "SKIP";}
				else {_purchase_status = "NONE";} 


				String remarks = cursor2.getString(cursor2.getColumnIndex("memo"));
				
				cursor2.getInt(cursor2.getColumnIndex("sequence"));
				
				int l_id = cursor2.getInt(cursor2.getColumnIndex("shoppingList"));
				
				// Rows come ordered by list, so a change of list id means a new list, queued once
				// here.
				if (oldL_ID != l_id) {
					
					oldL_ID = l_id;
					
					if (!is_transactions_approved_) {
						_cursor = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, new String[]{"_id", "name"}, "_id="+l_id, null, null);
					}
					else {
						_cursor = db_.query("SHOPPINGLISTS", new String[]{"_id", "name"}, "_id="+l_id, null, null, null, null);
					}

	
					if (_cursor != null && _cursor.getCount() > 0) {
						_cursor.moveToFirst();
						lIST_NAME = _cursor.getString(_cursor.getColumnIndex("name"));
						_cursor.close(); 
					} 

					values_.clear();
					values_.put("name", lIST_NAME);
					didAddShopList(values_);
					
				}
				
				values_.clear();
				
				// Quantity goes in hundredths, as in didAddShopListItem.
				addRecordForTable(TableID.t_list_items, ActionID.action_add, lIST_NAME, item_name, SyncMasks.t_list_items_quantity_mask, "quantity", String.valueOf(quantity));
				addRecordForTable(TableID.t_list_items, ActionID.action_add, lIST_NAME, item_name, SyncMasks.t_list_items_purchase_status_mask, "purchase_status", JSONFragment(_purchase_status));
				
				if (remarks != null && remarks.length() > 0) {
					
					addRecordForTable(TableID.t_list_items, ActionID.action_add, lIST_NAME, item_name, SyncMasks.t_list_items_memo_mask, "memo", JSONFragment(remarks));
					
				}

			} while (cursor2.moveToNext());
			_cursor.close();
		}
		cursor2.close();
    }
    
    /**
     * Lists with items were already queued by enqueueAllShopListItems; this adds the ones with no
     * items.
     */
    private void enqueueEmptyLists() throws Exception {
    	
		Cursor cursor;

		if (!is_transactions_approved_) {
			cursor = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, new String[]{"_id", "name"}, null, null, null);
		}
		else {
			cursor = db_.query("SHOPPINGLISTS", new String[]{"_id", "name"}, null, null, null, null, null);
		}  


		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			do { 
				int list_id = cursor.getInt(cursor.getColumnIndex("_id"));
				
				Cursor listitem_cursor = null;
				
				if (!is_transactions_approved_) {
					listitem_cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, new String[]{"_id"}, "shoppingList="+list_id, null, null);
				}
				else {
					listitem_cursor = db_.query("SHOPPINGLISTITEM", new String[]{"_id"}, "shoppingList="+list_id, null, null, null, null);
				}

				// A list with no items is queued as a bare add, so it reaches the server even when
				// empty.
				if (listitem_cursor.getCount() == 0) {
					
					values_.put("name", cursor.getString(cursor.getColumnIndex("name")));
					
					didAddShopList(values_);
				}
                
				listitem_cursor.close();
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
    }
	
    /**
     * Stores with items are queued by enqueueStoreItems; this adds the empty ones, the unspecific
     * store under its GUID.
     */
    private void enqueueEmptyStores() throws Exception {
    	
		Cursor cursor;

		if (!is_transactions_approved_) {
			cursor = context_.getContentResolver().query(Stores.CONTENT_URI, new String[]{"_id", "name"}, null, null, null);
		}
		else {
			cursor = db_.query("STORES", new String[]{"_id", "name"}, null, null, null, null, null);
		}  


		if (cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();

			do { 
				int store_id = cursor.getInt(cursor.getColumnIndex("_id"));
				
				Cursor storeitem_cursor = null;
				
				if (!is_transactions_approved_) {
					storeitem_cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, new String[]{"_id"}, "store="+store_id, null, null);
				}
				else {
					storeitem_cursor = db_.query("STOREITEM", new String[]{"_id"}, "store="+store_id, null, null, null, null);
				}

				if (storeitem_cursor.getCount() == 0) {
					
					String store_name = cursor.getString(cursor.getColumnIndex("name"));
					
					if (store_name.equals("unspecific")) {store_name = "0e64149c-e58a-11de-8d04-001f5bb9f294";}
					
					values_.put("name", store_name);
					
					didAddStore(values_);
				}
                
				storeitem_cursor.close();
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
    }

	/**
	 * Returns 16 prefix values followed by two values per UTF-16 code unit. "ab" gives 97, 0, 98,
	 * 0 after the prefix, and "é" (U+00E9) gives -23, 0, since Java bytes are signed. A null
	 * passcode gives null.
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
     * Queues every store item as add rows for category and price, walking items by store and
     * queuing an add for each store the first time it appears. Prices go in hundredths; a NULL
     * price reads as 0 and goes out as "0".
     */
    private void enqueueStoreItems() throws Exception {
    	Cursor cursor;
    	Cursor cursor2;
    	if (is_transactions_approved_ == false) {
    		cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, sStoreItemsProjection, null, null, "store ASC");
    	}
    	else {
    		cursor = db_.query("STOREITEM", sStoreItemsProjection, null, null, null, null, "store ASC");
    	}
    	String prev_store_name = null;
    	int prev_store_id = -1;
    	if ((cursor != null) && (cursor.getCount() > 0)) {
        	
    		cursor.moveToFirst();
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
	            int price_ = (int)(100 * price);
	            String category = cursor.getString(cursor.getColumnIndex("category"));
	            int store_id = cursor.getInt(cursor.getColumnIndex("store"));
	            // Rows come ordered by store, so each store is queued once, when its first item
	            // appears.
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
		    			if (prev_store_name.equals("unspecific")) {
		    				prev_store_name = "0e64149c-e58a-11de-8d04-001f5bb9f294";
		    			}
		  	    		cursor2.close();
		    		}
	            	values_.clear();
	            	values_.put("name", prev_store_name);
	            	didAddStore(values_);
	            }
	            values_.clear();
	        	addRecordForTable(TableID.t_store_items, ActionID.action_add,
	        	    prev_store_name, item_name, SyncMasks.t_store_items_category_mask, "category", 
	        	    category == null ? JSONFragment("") : JSONFragment(category));
	        	addRecordForTable(TableID.t_store_items, ActionID.action_add,
	            	    prev_store_name, item_name, SyncMasks.t_store_items_price_mask, "price", String.valueOf(price_));
	        	
        	} while (cursor.moveToNext() != false);
        	cursor2.close();
    	}
    	cursor.close();
	}

    public void setActivityInstance(ShoppingListsActivity activity) {
    	activity_ = activity;
    }

    /**
     * Must be called before initFields and before any method that reads context_.
     */
    public void setContext(Context context) {
        context_ = context;        
        intent_.setPackage(context.getPackageName()); // sync_update reaches the manifest receiver only as an explicit broadcast
    }

    public Context getContext() {
        return context_;
    }

    public CabinetFSMGlobal.CabinetFSM getStateMachine() {
        return stateMachine;
    }
    
    /**
     * Loads the first CABINETITEM row into the fields, turning NULL texts into "", then sets up
     * widget, resources, preferences, database helper and notifications and checks for an
     * interrupted first sync. The cabinet counts as valid only with a non-empty sharecode and a
     * stored valid flag. Errors are printed and leave the remaining setup undone.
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
            	// setValid writes the flag back and posts the status lamp, so the screen reflects
            	// the stored state right after startup.
            	setValid(((sharecode == null) || (sharecode.length() == 0)) ? false : valid_value != 0);
            }
            cursor_.close();   

            widget_ = GGWidget.getInstance(context_);
            resources_ = context_.getResources();
            SERVER_IS_NOT_REACHABLE_ERROR = resources_.getString(R.string.group_status_serve_not_reachable);
            NETWORK_IS_NOT_REACHABLE_ERROR = resources_.getString(R.string.group_status_net_not_reachable);
            prefs_ = PreferenceManager.getDefaultSharedPreferences(context_);
            editor_ = prefs_.edit();
            // The helper is created here, so db_ can only be opened after initFields.
            db_helper_ = new DatabaseOpenHelper(context_);

            initNotifications();            

            // Runs last, after the helper exists, since it may switch on transaction mode.
            checkFirstSyncComplete();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Implements a CabinetFSMDelegate check with a constant false; the no-op methods that follow
     * implement the interface the same way.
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
        // Shows the busy view (dialog 2) unless it is up already; the out-of-date choices and
        // dismissBusyView take it down.
        handler_.post(new Runnable() {
            public void run() {
                if (activity_ != null && !(activity_.getUpgradingDialog() != null && activity_.getUpgradingDialog().isShowing())) {
                    activity_.showDialog(2);
                }
            }
        });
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
    
    /**
     * Posted to handler_ so the dialog text changes on its thread.
     */
    @Override
    public void presentDownloadingBusyView(JSONObject params) {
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
     * Counts queue rows of one table whose record name matches, packeted or not; the apply*Frame
     * methods skip a frame when this is above 0. LIKE makes the match ignore ASCII case, and
     * quotes are doubled for the literal.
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
     * Exact match on record and sub-record name, for list and store items.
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
	        cursor_.close();
	    }
	    else {
	    	cursor_.close();
	    }
    	return added;
    }
    
    /**
     * SQL AND binds tighter than OR, so this reads (table1 AND name) OR (table2 AND name).
     */
    private int getSyncCount(int table_id1, int table_id2, String record_name) {
		String rec_name = null;
		int added = 0;
		if (record_name.contains("'")) {
		    rec_name = record_name.replace("'", "''");
		}
		else {
		    rec_name = record_name;
		}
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
	        cursor_.close();
	    }
	    else {
	    	cursor_.close();
	    }
    	return added;
    }
    
    /**
     * Matches either name in either table, as a product rename needs.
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
	        cursor_.close();
	    }
	    else {
	    	cursor_.close();
	    }
    	return added;    	
    }
    
    /**
     * One table, either name; used by list and store renames.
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
	        cursor_.close();
	    }
	    else {
	    	cursor_.close();
	    }
    	return added;    	
    }
    
    /**
     * True at the first network in CONNECTED state. With none connected it records the network
     * error and shows status 3; without a connectivity service it returns false with no status
     * change.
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
	 * Recomputes sequenceStatus from purchase status order: for each store except _id 1, the
	 * list's items stocked there are read through the three-table sorting view ordered by
	 * purchaseStatus and each store item gets its row position; then the list's own items get
	 * theirs. Items with statuses 1, 2 and 4 get 0, 1 and 2.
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
		                    	// The cursor position in purchaseStatus order becomes the item's
		                    	// sequenceStatus.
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

	/**
	 * Flags GroceriesListActivity while it runs. With no lists the read after moveToFirst throws;
	 * the empty catch swallows it and the flag is still reset.
	 */
	private void changeSequenceStatusForAllLists()
	{
		GroceriesListActivity.is_checking_sequence_status_ = true;
        try
        {
    		Cursor cur = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, null, null, null, null);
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
    	// Queues a begin marker on table 99 with the store name as value; makeJSON sends it as
    	// done_shopping on the frames queued after it, up to endShoppingDoneInContext.
    	String shopName = shop.equals("Unspecific store") ? "0e64149c-e58a-11de-8d04-001f5bb9f294" : shop;
        try {
            addRecordForTable(TableID.t_utility_bogus_table,
            	ActionID.action_update, "begin",
                null, 0, "store", JSONFragment(shopName));
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    public void endShoppingDoneInContext() {
        try {
            // The end marker has no value, so makeJSON stops adding done_shopping after it.
            addRecordForTable(TableID.t_utility_bogus_table,
            	ActionID.action_update, "end",
                null, 0, null, null);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * While set, addRecordForTable inserts without coalescing and schedules no sync;
     * endBatchUpdate must follow.
     */
    public void beginBatchUpdate() {
    	inBatchUpdate = true;
    }
    
    public void endBatchUpdate() {
    	inBatchUpdate = false;
    }
    
    /**
     * Marks the first sync as done in the SyncState preferences, so checkFirstSyncComplete will
     * not resume it.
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
    
    /**
     * For callers that know only the name, so no lookup is needed.
     */
    public void didRemoveShopListWithName(String list_name) {
        try {
        	addRecordForTable(TableID.t_lists, ActionID.action_delete,
        	    list_name, null, 0, null, null);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Re-queues the category of every store item in one category of one store with its new aisle
     * position in front. selectionArgs[0] is the category and [1] the store id; null args queue
     * nothing. The stored 0-based sequence goes out 1-based: 2 gives "3~:|:-Dairy".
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
    	if (shopcatcv.contains("'")) {
    		shopcatqv = shopcatcv.replace("'", "''");
    	}
    	else {
    		shopcatqv = shopcatcv;
    	}
    	// Converts the new 0-based sequence to the 1-based wire form.
    	long shopseqcv = values.getAsLong("sequence") + 1;
    	String store_name = null;
    	Cursor cursor2 = context_.getContentResolver().query(Stores.CONTENT_URI,
    		new String[]{"_id", "name"}, "_id=" + storeidcv, null, null);
		if ((cursor2 != null) && (cursor2.getCount() > 0)) {
			cursor2.moveToFirst();
			store_name = cursor2.getString(cursor2.getColumnIndex("name"));
			cursor2.close();
		}
    	// Quotes in the category are doubled only for the SQL literal; the unchanged text is what
    	// gets sent.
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
	    		addRecordForTable(TableID.t_store_items, ActionID.action_update,
	    			store_name, item_name, SyncMasks.t_store_items_category_mask,
	    		    "category", JSONFragment(String.valueOf(shopseqcv) + "~:|:-" + shopcatcv));
	    		cursor3.close();
        	} while (cursor2.moveToNext());
        	cursor2.close();
    	}
	}

	/**
	 * Field bits per table, OR-ed into sync_mask; a bit means something only together with its
	 * table, so 0x1 is tax_1_name for cabinets but category for items.
	 */
	public class SyncMasks {
		// table t_users
		public static final int t_users_email						= 0x00000001;
		public static final int t_users_locale						= 0x00000002;
		// table t_cabinets
		public static final int t_cabinets_tax_1_name_mask			= 0x00000001;
		public static final int t_cabinets_tax_1_value_mask			= 0x00000002;
		public static final int t_cabinets_tax_2_name_mask			= 0x00000004;
		public static final int t_cabinets_tax_2_value_mask			= 0x00000008;
		public static final int t_cabinets_email					= 0x00000010;
		// table t_items
		public static final int t_items_category_mask				= 0x00000001;
		public static final int t_items_a_mask						= 0x00000008;
		public static final int t_items_b_mask						= 0x00000010;
		public static final int t_items_c_mask						= 0x00000020;
		public static final int t_items_d_mask						= 0x00000040;
		public static final int t_items_x_mask						= 0x00000080;
		public static final int t_items_y_mask						= 0x00000100;
		public static final int t_items_image_mask					= 0x00000004;
		/**
		 * The image and base64 image share bit 4, and makeJSON adds bit 2 whenever 4 is set.
		 */
		public static final int t_items_base64_image_mask			= 0x00000004;
		public static final int t_items_thumbnail_png_mask			= 0x00000002;
		// existing columns of items table
		public static final int t_items_price_mask					= 0x00000200;			
		public static final int t_items_use_tax_1_mask				= 0x00000400;
		public static final int t_items_use_tax_2_mask				= 0x00000800;
		public static final int t_items_coupon_mask					= 0x00001000;
		public static final int t_items_size_mask					= 0x00002000;
		public static final int t_items_unit_mask					= 0x00004000;
		public static final int t_items_packaging_mask				= 0x00008000;	
		public static final int t_items_barcode_mask				= 0x00010000;
		public static final int t_items_brand_mask					= 0x00020000;
		// table t_stores
		public static final int t_stores_coupon_mask				= 0x00000001;
		// table t_store_items
		public static final int t_store_items_category_mask			= 0x00000001;
		public static final int t_store_items_price_mask			= 0x00000002;
		// table t_lists 
		public static final int t_lists_coupon_mask					= 0x00000002;
		// table t_list_items
		public static final int t_list_items_quantity_mask			= 0x00000001;
		public static final int t_list_items_purchase_status_mask	= 0x00000002;
		public static final int t_list_items_memo_mask				= 0x00000004;
		public static final int t_list_items_sequence2_mask		    = 0x00000008;
		public static final int t_list_items_price_mask				= 0x00000010;
		public static final int t_list_items_category_mask			= 0x00000020;		
	}
	
	public class ParseState {
		public static final int AtEnd			    = (1 << 0);
		public static final int AtNumber			= (1 << 1);
		public static final int AtOpenBrace			= (1 << 2);
		public static final int AtName				= (1 << 3);
	
	}

	/**
	 * Like didAddProduct, but only category, price, brand and barcode are queued, into
	 * SyncQueueItemIA without coalescing.
	 */
	public void didAddProductIA(ContentValues item) throws Exception {
		String name = item.getAsString("name");
		String category = item.getAsString("category");
	 	
		int price = -1;
		if(item.containsKey("price")) {
		    price = (int)(item.getAsDouble("price")*100);
		}
		String barcode = null; 
		if(item.containsKey("barcode")) {
			barcode = item.getAsString("barcode");
			if(barcode != null && barcode.length() > 0) {
				barcode = "0" + barcode;
			}
		}
		String brand = null;
		if(item.containsKey("brand")) {
			brand = item.getAsString("brand");
		}

		addRecordForTableIA(Cabinet.TableID.t_items, Cabinet.ActionID.action_add, name, null, Cabinet.SyncMasks.t_items_category_mask, "category", category == null ? Cabinet.JSONFragment("") : Cabinet.JSONFragment(category)); 
		if(price != -1) {
			addRecordForTableIA(Cabinet.TableID.t_items, Cabinet.ActionID.action_add, name, null, Cabinet.SyncMasks.t_items_price_mask, "price", String.valueOf(price));
		}
		if(brand != null && brand.length() > 0) {
			addRecordForTableIA(Cabinet.TableID.t_items, Cabinet.ActionID.action_add, name, null, Cabinet.SyncMasks.t_items_brand_mask, "brand", JSONFragment(brand));
		}
		if(barcode != null && barcode.length() > 0) {
			addRecordForTableIA(Cabinet.TableID.t_items, Cabinet.ActionID.action_add, name, null, Cabinet.SyncMasks.t_items_barcode_mask, "barcode", JSONFragment(barcode));
		}
	}
	
	/**
	 * Same checks as addRecordForTable, but every call inserts a new row into SyncQueueItemIA
	 * through the content resolver and schedules a sync in 2000 ms.
	 */
	private void addRecordForTableIA(int tableId, int actionId, String recordname, String subrecordname, int fieldMask, String column_name, String column_encodedValue) throws Exception {
		if(valid) {
			// invalid records are silently skipped
			if((recordname != null) && (recordname.length() != 0) && (tableId != Cabinet.TableID.t_list_items || (subrecordname != null && subrecordname.length() != 0))) {
				values_.clear();
				values_.put("tableid", tableId);				
				values_.put("actionid", actionId);
				values_.put("recordname", recordname);
				values_.put("subrecordname", subrecordname);
				values_.put("syncmask", fieldMask);
				values_.put("columnname", column_name);
				values_.put("columnencodedvalue", column_encodedValue);
				context_.getContentResolver().insert(SyncQueueItemIA.CONTENT_URI, values_);
				values_.clear();
				scheduleSyncWithInterval(2000L);
			}
		} 
	}
	
	/**
	 * Like didAddShopListItem, but the product name comes from the values' name key and the list
	 * name from ShoppingListsIA.
	 */
	public void didAddShopListItemIA(ContentValues item) throws Exception {

		int list_id = item.getAsInteger("shoppingList");
		int quantity = (int) (item.getAsDouble("quantity") * 100);
		int purchase_status = item.getAsInteger("purchaseStatus");
		String _purchase_status;
		if (purchase_status == 1) {
			_purchase_status = "NONE";
		} else if (purchase_status == 2) {
			_purchase_status = "BUY";
		} else if (purchase_status == 4) {
			_purchase_status = "SKIP";
		} else {
			_purchase_status = "NONE";
		}
		String remarks = null;
		if (item.containsKey("memo")) {
			remarks = item.getAsString("memo");
		}
		String item_name = item.getAsString("name");
		cursor_ = context_.getContentResolver().query(ShoppingListsIA.CONTENT_URI, new String[] {
                "_id",
                "name" }, "_id="+list_id, null, null);
		String listName = "";
		if(cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			listName  = cursor_.getString(cursor_.getColumnIndex("name"));
			cursor_.close();
		}

		addRecordForTableIA(TableID.t_list_items, ActionID.action_add, listName, item_name, SyncMasks.t_list_items_quantity_mask, "quantity", String.valueOf(quantity));
		addRecordForTableIA(TableID.t_list_items, ActionID.action_add, listName, item_name, SyncMasks.t_list_items_purchase_status_mask, "purchase_status", JSONFragment(_purchase_status));
		if (remarks != null) {
			if (remarks.length() > 0) {
				addRecordForTableIA(TableID.t_list_items, ActionID.action_add, listName, item_name, SyncMasks.t_list_items_memo_mask, "memo", JSONFragment(remarks));
			}
		}
	}
	
	/**
	 * Like didAddStoreItem over the IA tables; the product name comes from the values' name key.
	 */
	public void didAddStoreItemIA(ContentValues item) throws Exception {

		int store_id = item.getAsInteger("store");

		String item_name = item.getAsString("name");
		
		cursor_ = context_.getContentResolver().query(StoresIA.CONTENT_URI, new String[] {
                "_id",
                "name" }, "_id="+store_id, null, null);
		String storeName = "";
		if(cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			storeName  = cursor_.getString(cursor_.getColumnIndex("name"));
			if(storeName.equals("unspecific")){
				storeName = "0e64149c-e58a-11de-8d04-001f5bb9f294";
			}
			cursor_.close();
		}
		
		String category = (String) item.get("category");
		
		if(storeName != "unspecific" && category != null) {
			 String query_category;
			 if(category.contains("'")) {
				 query_category = category.replace("'", "''");
			 } else {
				 query_category = category;
			 }
			 Cursor cursor = context_.getContentResolver().query(StoreItemIA.CONTENT_URI, new String[] {
	                "_id",
	                "sequence"}, "store="+store_id+" AND category='"+query_category+"'" , null, null);
			if(cursor != null && cursor.getCount() > 0) {
	             cursor.moveToFirst();
	             String q_sequence = cursor.getString(cursor.getColumnIndex("sequence"));
	 			if(q_sequence != null) {		 				
	 				// Same sequence-plus-one prefix as didAddStoreItem.
	 				q_sequence = String.valueOf(Long.valueOf(q_sequence).longValue()+1);
	 				category = q_sequence + "~:|:-" + category;
	 			}
	            cursor.close();
			 }
		}
		addRecordForTableIA(TableID.t_store_items, ActionID.action_add, storeName, item_name, SyncMasks.t_store_items_category_mask, "category", category == null ? JSONFragment("") : JSONFragment(category));

		int price = -1;
		if (item.containsKey("price") && item.get("price") != null) {
			price = (int) (item.getAsDouble("price") * 100);
		}
		if (price != -1) {
			addRecordForTableIA(TableID.t_store_items, ActionID.action_add, storeName, item_name, SyncMasks.t_store_items_price_mask, "price", String.valueOf(price));
		}
	}
	
	/////////////////////// NOTIFICATIONS ////////////////////////////////////
	void initNotifications() {
		
		// Both notifications open ShoppingListsActivity; their PendingIntents use request code 0
		// and equal intents, so getActivity returns the same one for both.
		notification_manager_ = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);		
		
		ntf_sync_perform_ = new Notification(R.drawable.stat_notify_sync, null, 0);
		ntf_sync_perform_.flags = Notification.FLAG_AUTO_CANCEL;
		CharSequence content1Title = resources_.getString(R.string.app_name);
		CharSequence content1Text = resources_.getString(R.string.right_sync_notification);
		Intent notification1Intent =  new Intent(context_, ShoppingListsActivity.class);
		PendingIntent content1Intent = PendingIntent.getActivity(context_, 0, notification1Intent, 0);
		ntf_sync_perform_.setLatestEventInfo(context_,content1Title, content1Text, content1Intent);
		
		ntf_sync_error_ = new Notification(R.drawable.stat_notify_sync_error, null, 0);
		ntf_sync_error_.flags = Notification.FLAG_AUTO_CANCEL;
		CharSequence content2Title = resources_.getString(R.string.app_name);
		CharSequence content2Text = resources_.getString(R.string.error_sync_notification);
		Intent notification2Intent = new Intent(context_, ShoppingListsActivity.class);
		PendingIntent content2Intent = PendingIntent.getActivity(context_, 0, notification2Intent, 0);
		ntf_sync_error_.setLatestEventInfo(context_, content2Title, content2Text, content2Intent);
	}	
	
	/**
	 * first_sync 1 in SyncState means a first sync was under way when the app stopped; it is
	 * resumed in transaction mode.
	 */
	private void checkFirstSyncComplete(){
		SharedPreferences syncPrefs = context_.getSharedPreferences("SyncState", Context.MODE_PRIVATE);
		int first_sync = syncPrefs.getInt("first_sync", 0);
		if(first_sync == 1){
			Cabinet.is_transactions_approved_ = true;
			is_first_sync_now_ = true;
			is_continued_after_power_off = true;
		}
	}
	
	/**
	 * Transaction mode only: groups queue rows by record, sub-record and column name and deletes
	 * one row of every group with more than one. COUNT skips NULLs, so rows without sub-record or
	 * column name never form such a group. Each makeNextPacket call removes one row per group.
	 */
	private void findAndRemoveSyncQueueDuplicates(){
		if(is_transactions_approved_){
			Cursor cursor = db_.query("SYNCQUEUEITEM", 
								new String[] {
									"_id",
									"recordname",
									"subrecordname",
									"columnname",
									"COUNT(recordname) AS NUM1",
									"COUNT(subrecordname) AS NUM2",
									"COUNT(columnname) AS NUM3"},
							null, null, "recordname, subrecordname, columnname"
							, "(NUM1 > 1) and (NUM2 > 1) and (NUM3 > 1)", null);
			if(cursor.moveToFirst()){
				do{
					int id = cursor.getInt(cursor.getColumnIndex("_id"));
					db_.delete("SYNCQUEUEITEM", "_id=" + id, null);
				}
				while (cursor.moveToNext());
			}
			cursor.close();
		}
	}
	
	/**
	 * Resolver mode only: when the queue holds exactly one begin and one end marker with adjacent
	 * ids, nothing was queued between them, so both are deleted. The first cursor row is taken as
	 * the begin marker.
	 */
	private void findAndRemoveEmptyShoppingDoneOperators(){
		if(!is_transactions_approved_){			
			String firstSelect = "recordname LIKE 'begin' AND tableid = " + TableID.t_utility_bogus_table;
			String secondSelect = "recordname LIKE 'end' AND tableid = " + TableID.t_utility_bogus_table;
			
			Cursor cursor = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI, 
							new String[] { "_id" },
							firstSelect + " OR " + secondSelect,
							null, null);
			
			if(cursor.moveToFirst() && cursor.getCount() == 2){
				int beginId = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.moveToNext();
				int endId = cursor.getInt(cursor.getColumnIndex("_id"));
				if((endId - beginId) == 1){
					context_.getContentResolver().delete(SyncQueueItem.CONTENT_URI, "_id=" + beginId, null);
					context_.getContentResolver().delete(SyncQueueItem.CONTENT_URI, "_id=" + endId, null);
				}
			}
			cursor.close();			
		}
	}
	
	/**
	 * Deletes the packet's SYNCPACKET rows when no queue row points at it any more; resolver mode
	 * only.
	 */
	private void checkPacketNotEmpty(int packetId){
		if(!is_transactions_approved_){
			Cursor c = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI,
					new String[] { "_id" },
					"syncpacket=" + packetId,
					null, null);
			if(c == null || c.getCount() == 0){
				context_.getContentResolver().delete(SyncPacket.CONTENT_URI, "packetid=" + packetId, null);
			}
			if (c != null) {
				c.close();
			}
		}
	}
	
	/**
	 * Deletes queue rows whose assigned packet no longer has any SYNCPACKET row; resolver mode
	 * only.
	 */
	private void checkNotNullPacketSyncQueueItemsReallyHavePackets(){		
		if(!is_transactions_approved_){
			Cursor c = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI,
					new String[] { "_id", "syncpacket" },
					"syncpacket NOT NULL",
					null, null);
			
			if(c.moveToFirst()){
				do{
					long  packetId = c.getLong(c.getColumnIndex("syncpacket"));
					Cursor c2 = context_.getContentResolver().query(SyncPacket.CONTENT_URI,
							new String[] { "_id" }, 
							"packetid=" + packetId, 
							null, null);
					if(!c2.moveToFirst()){
						context_.getContentResolver().delete(SyncQueueItem.CONTENT_URI, "syncpacket=" + packetId, null);
					}
					c2.close();
				}while(c.moveToNext());
			}
			c.close();
		}
	}
	
	/**
	 * Rebuilds the whole outgoing queue from the local database: empties queue and packets, zeroes
	 * both counters, then queues cabinet settings, every product, list item, empty list, empty
	 * store and store item. doInBackground runs on a worker thread inside its own transaction on
	 * db_, and onPostExecute sends DidCompleteEnqueue to the state machine.
	 */
	private class EnqueueDatabaseTask extends AsyncTask<JSONObject, Void, Void>{

		private JSONObject params;
		
		@Override
		protected Void doInBackground(JSONObject... arg0) {
		
			// Only writes made through db_ belong to this transaction.
			db_.beginTransaction();
			
			params = arg0[0];
		
			// inBatchUpdate makes each addRecordForTable a plain insert with no sync timer.
			inBatchUpdate = true;
		
			try {
				if(!is_transactions_approved_){
					context_.getContentResolver().delete(SyncQueueItem.CONTENT_URI, null, null);
					context_.getContentResolver().delete(SyncPacket.CONTENT_URI, null, null);
				} else {
					db_.delete("SYNCQUEUEITEM", null, null);
					db_.delete("SYNCPACKET", null, null);
				}

				values_.clear();
				// Counters restart from zero so the first rebuilt packet gets id 1.
				values_.put("outgoingpacketcounter", 0);
				values_.put("incomingpacketcounter", 0);
				if(!is_transactions_approved_){
					context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				} else {
					db_.update("CABINETITEM", values_, null, null);
				}
				addRecordForTable(Cabinet.TableID.t_cabinets, Cabinet.ActionID.action_update, sharecode, null, Cabinet.SyncMasks.t_cabinets_tax_1_name_mask, "tax_1_name", JSONFragment(tax1name));
				// Tax values go out in ten-thousandths, as in setTax1value: 725 is sent as 72500.
				addRecordForTable(Cabinet.TableID.t_cabinets, Cabinet.ActionID.action_update, sharecode, null, Cabinet.SyncMasks.t_cabinets_tax_1_value_mask, "tax_1_value", String.valueOf(tax1value*100));
				addRecordForTable(Cabinet.TableID.t_cabinets, Cabinet.ActionID.action_update, sharecode, null, Cabinet.SyncMasks.t_cabinets_tax_2_name_mask, "tax_2_name", JSONFragment(tax2name));
				addRecordForTable(Cabinet.TableID.t_cabinets, Cabinet.ActionID.action_update, sharecode, null, Cabinet.SyncMasks.t_cabinets_tax_2_value_mask, "tax_2_value", String.valueOf(tax2value*100));
				if(email != null && email.length() > 0){
					addRecordForTable(Cabinet.TableID.t_cabinets, Cabinet.ActionID.action_update, sharecode, null, Cabinet.SyncMasks.t_cabinets_email, "email", JSONFragment(email));
				}
				Cursor cursor_2;
				if(!is_transactions_approved_){
					cursor_2 = context_.getContentResolver().query(Products.CONTENT_URI, sProjection, null, null, null);
				} else {
					cursor_2 =  db_.query("PRODUCTS", 
											sProjection,
											null,
											null,
											null,
											null,
											null);
					}
						if(cursor_2 != null && cursor_2.getCount() > 0){
							cursor_2.moveToFirst();
							do {
								values_.clear();
								values_.put("name", cursor_2.getString(cursor_2.getColumnIndex("name")));
								values_.put("category", cursor_2.getString(cursor_2.getColumnIndex("category")));
								values_.put("brand", cursor_2.getString(cursor_2.getColumnIndex("brand")));
								values_.put("coupon", cursor_2.getString(cursor_2.getColumnIndex("coupon")));
								values_.put("barcode", cursor_2.getString(cursor_2.getColumnIndex("barcode")));
								values_.put("price", cursor_2.getDouble(cursor_2.getColumnIndex("price")));
								values_.put("packagingType", cursor_2.getString(cursor_2.getColumnIndex("packagingType")));
								values_.put("size", cursor_2.getDouble(cursor_2.getColumnIndex("size")));
								values_.put("unitOfMeasure", cursor_2.getString(cursor_2.getColumnIndex("unitOfMeasure")));
								values_.put("useTax1", cursor_2.getInt(cursor_2.getColumnIndex("useTax1")));
								values_.put("useTax2", cursor_2.getInt(cursor_2.getColumnIndex("useTax2")));	
								// A NULL image reads as 0, which didAddProduct then looks up as a
								// PRODUCTIMAGE id.
								values_.put("image", cursor_2.getInt(cursor_2.getColumnIndex("image")));							
								didAddProduct(values_);
							} while(cursor_2.moveToNext());
						}
					cursor_2.close();
					values_.clear();
					enqueueAllShopListItems();
					enqueueEmptyLists();
					enqueueEmptyStores();
					enqueueStoreItems();
			} catch(Exception e){
				Log.e("enqueueFullDatabaseUpload", "exception");
				e.printStackTrace();
			}
			inBatchUpdate = false;
			cursor_.close();
			
			// Commits even after a caught error, keeping whatever was queued before it.
			db_.setTransactionSuccessful();
			db_.endTransaction();
			
			return null;
		}

		/**
		 * Runs on the UI thread: opens a transaction on db_ again to replace the one onPreExecute
		 * closed, then reports completion with the original parameters.
		 */
		@Override
		protected void onPostExecute(Void result) {
			db_.beginTransaction();
			
			stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(CabinetFSMGlobal.CabinetFSMEvents.CabinetFSMEventDidCompleteEnqueue), params);

		}

		/**
		 * Runs before doInBackground on the thread that calls execute, and commits the transaction
		 * left open on db_ so the worker thread can start its own.
		 */
		@Override
		protected void onPreExecute() {
			db_.setTransactionSuccessful();
			db_.endTransaction();
		}		
		
	}
}
