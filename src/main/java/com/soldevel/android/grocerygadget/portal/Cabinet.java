package com.soldevel.android.grocerygadget.portal;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.DatabaseOpenHelper;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.widget.GGWidget;

import edu.gvsu.masl.asynchttp.HttpConnection;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate 
{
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
	
	public static final String LIST_UNSPECIFIED_STORE_NAME = "Unspecific store";
	private static final String NO_CATEGORY_AISLE_STRING = "No category/Aisle";
	private static final String IPHONE_AISLE_FORMAT = "~:|:-";

	public static final String FIRST_SYNC_PREF = "first_sync";
	private static final String HAVE_PRODUCT_KEY = "have_product";
	private static final String INCOMING_UPDATE_KEY = "incoming_update";
	private static final int NTF_PERFORM_SYNC = 257;
	private static final String NULL_STRING = "null";
	
	public static final String UNSPECIFIED_STORE_GUID = "0e64149c-e58a-11de-8d04-001f5bb9f294";
	public static final String UNSPECIFIED_STORE_NAME = "unspecific";
	
	public static final String SYNC_STATE = "SyncState";
	
	public static final String BASIC_URL = "https://service.example/Android/SyncService.svc/json/";
	public static final int kPacketSizeHint = 12800;

	public static final double MISTIC_DOUBLE = 2.3;
	private static final long REFRESH_INTERVAL = 20000;
	private static String SERVER_IS_NOT_REACHABLE_ERROR;
	private static String NETWORK_IS_NOT_REACHABLE_ERROR;	
	
	public static boolean is_broadcast_approved_ = false;
	public static boolean is_sleep_mode_approved_ = false;
	public static boolean is_device_active_ = true;
	public static boolean is_transactions_approved_ = false;
	public static boolean is_rename_ = false;
	public static boolean is_already_renamed_ = false;
	public static boolean is_first_sync_now_ = false;
	public static boolean is_continued_after_power_off = false;
	private static boolean is_has_changes_ = false;
	private static boolean is_update_screen_after_first_sync_ = false;
	public static boolean is_shopping_done_ = false;
	public static boolean is_incoming_delete_ = false;
	public static int downtime_counter_ = 0;
	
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

	private static final String[] sStoreItemsProjection = new String[]
	{
    	"_id",
    	"item",
    	"store",
    	"price",
    	"category"
    };
	
	public void joinEmptyGroup ()
	{
		stateMachine.processEvent( new CabinetFSMGlobal.CabinetFSMEvents(8), null );
	}

	public void joinUsedGroup ()
	{
		stateMachine.processEvent( new CabinetFSMGlobal.CabinetFSMEvents(9), null );
	}

	public void leaveGroup ()
	{
		stateMachine.processEvent( new CabinetFSMGlobal.CabinetFSMEvents(10), null );
	}

	
	private static Cabinet instance_ = null;

	private GGWidget widget_;

	private boolean inBatchUpdate;
	private CabinetFSMGlobal.CabinetFSM stateMachine;
	
	public String sharecode;
	public String passcode;
	
	public String tax1name = "";
	public String tax2name = "";
	public String email = "";
	public int tax1value = 0;
	public int tax2value = 0;
	private static ShoppingListsActivity activity_ = null;
	/**
	 * This is one scratch buffer shared by all the setters. Each setter clears it before use so
	 * columns from an earlier call are not written again.
	 */
	private ContentValues values_;
	private Cursor cursor_;
	private Handler handler_;
	/**
	 * Entries disappear once their key strings are no longer strongly referenced elsewhere, so a
	 * lookup can miss at any time.
	 */
	private WeakHashMap<String, JSONObject> cache_;
	private boolean valid;
	public String lastNetworkError;
	
	private int bytesLeftToDownload;
	private int totalBytesToDownload;
	private int totalBytesToUpload;
	private int uploadedBytes;
	private byte[] decoded_image;
	private String encoded_image;
	private JSONArray json_a1;
	private JSONObject json_o1;
	private JSONObject json_o2;
	private String str_1;
	private String str_2;
	private SharedPreferences.Editor editor_;
	private SharedPreferences prefs_;
	private Resources resources_;
	private NotificationManager notification_manager_;
	private Notification ntf_sync_error_;
	private Notification ntf_sync_perform_;
	private Intent intent_ = new Intent("com.soldevel.android.grocerygadget.sync_update");
	private int incoming_packet_counter_ = 0;
	
	private static Context context_ = null;
	private static DatabaseOpenHelper db_helper_ = null;
	private static SQLiteDatabase db_ = null;

	public int cabinet_id;
	
	public static Cabinet getInstance()
	{
		// The instance is created lazily and always gets cabinet id 1. The constructor builds
		// Handlers, which bind to the calling thread's Looper, so the first call belongs on a
		// thread that has one.
		if (instance_ == null)
		{
			instance_ = new Cabinet(1);
		}
		return instance_;
	}
	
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

	public class TableID {
		public static final int t_users = 1;
		public static final int t_cabinets = 2;
		public static final int t_items = 3;
		public static final int t_lists = 4;
		public static final int t_list_items = 5;
		public static final int t_stores = 8;
		public static final int t_store_items = 9;
		public static final int t_utility_bogus_table = 99;
		
		private int tableId;
		
		public TableID(int anId) {
			tableId = anId;
		}
		
		public int getTableId() {
			return tableId;
		}
	}
	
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
						// An add or update on a table not listed here yields null, so callers must
						// handle a null frame type. Delete and rename never look at the table id.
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
		// Example: masks 6 and 2 share bit 2 and match, while 4 and 2 share no bit and do not.
		// With -1, even a value of 0 matches.
		return ((value1 & value2) != 0) || value1 == -1;
	}
	
	private boolean isDataTooLong(int theWineLength)
	{
		// The limit is twice kPacketSizeHint, which is 25600, so a length of 25600 passes and
		// 25601 is too long.
		return (theWineLength > (kPacketSizeHint * 2) );
	}
	
	public void sendJSON(final String theSavedString, final String theHost)
	{
		// This Handler is bound to the Looper of the thread calling sendJSON, so replies and
		// retries run on that thread.
		Handler handle = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// Here msg.what 2 carries the response body as a String in msg.obj, and msg.what 1
				// reports a failure whose msg.obj may be an IOException.
				switch( msg.what )
				{
				case 2:
				{
					String response;
					response = (String) msg.obj;
					JSONTokener theJSONTokener = new JSONTokener( response );
					JSONObject theJSONObject;
					try
					{
						// A reply that is not a JSON object raises a ClassCastException. Both
						// parse failures still fire event 6, with null, so the state machine
						// always receives a result for the request.
						theJSONObject = (JSONObject) theJSONTokener.nextValue();
						stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(6), theJSONObject);
					} catch ( JSONException e )
					{
						Log.w("receive JSON", "Parse error", e);
						GroceryGadgetLog.Log("*** GOT JSON *** " + response + " ### SENT JSON ### " + theSavedString);
						stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(6), null);
					} catch (ClassCastException e) {
						Log.w("receive JSON", "Parse error", e);
						GroceryGadgetLog.Log("*** GOT JSON *** " + response + " ### SENT JSON ### " + theSavedString);
						stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(6), null);
					}
					// After any reply, parsed or not, the screen is switched to status 1 if the
					// cabinet is valid and not already showing 1.
					if (isValid() && ShoppingListsActivity.connection_status_ != 1)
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
				// Every failure schedules a retry 5000 ms later on a new Handler, but only an
				// IOException changes lastNetworkError and shows status 3.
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
		
		HttpConnection connection = new HttpConnection(handle);
		connection.post(BASIC_URL + theHost, theSavedString);
	}

	public void retryNetworkOperation()
	{
		stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(11), null);
	}
	
	public void setSharecode(String passedInSharecode) {
		sharecode = passedInSharecode;
	}
	
	public void setPasscode(String passedInPasscode) {
		passcode = passedInPasscode;
	}
	
	public boolean isSharecodeNull() {
		return isNull(sharecode);
	}

	private void setValid(boolean newValue)
	{
		valid = newValue;
		
		try
		{
			values_.put("valid", valid);
			if(!is_transactions_approved_) {
				// The content-resolver path limits the update to the row of cabinet_id. The direct
				// path below passes no where clause, so it updates every row of CABINETITEM.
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
		
		// The status shown follows the requested value even when the write above failed: 1 for
		// valid, 2 for invalid.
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
		// values_ is cleared after the try block, so it is left empty even when the write throws.
		values_.clear();
	}

	public void setTax1name( String _tax1name )
	{
		if ( _tax1name != null && !tax1name.equals( _tax1name ) )
		{
			// The field is updated before the write, so if persisting fails the in-memory value
			// still holds the new name. Null and unchanged names are ignored.
			tax1name = _tax1name;
			try
			{
				values_.clear();
				values_.put( "tax1name", _tax1name );
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				
				// The fifth argument is a distinct bit per field (1, 2, 4, 8, 16), so fields can
				// be told apart with syncMaskMatch.
				addRecordForTable(TableID.t_cabinets, ActionID.action_update, sharecode, null,
						1, "tax_1_name", JSONFragment( tax1name ) );
				values_.clear();
			} catch ( Exception e )
			{
				Log.e("setTax1name", "exception");
			}
		}
	}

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

	public void setTax1value( String _tax1value )
	{
		// The string is parsed as a decimal and scaled by 100, then truncated toward zero, so
		// "7.25" stores 725 and "7.259" also stores 725. A null or unparsable string throws here,
		// before the try block, so the caller sees that exception.
		int tmpval = Integer.valueOf((int) (Double.valueOf( _tax1value ).doubleValue() * 100));
		// Only a change to the scaled integer is persisted and queued, so "7.25" followed by
		// "7.250" writes nothing the second time.
		if ( this.tax1value != tmpval )
		{
			tax1value = tmpval;
			try
			{
				values_.clear();
				values_.put( "tax1value", _tax1value );
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				addRecordForTable(TableID.t_cabinets, ActionID.action_update, sharecode, null, 2, "tax_1_value", MessageFormat.format( "{0,number,#.##}", new Double( tax1value * 100 ) ) );
				values_.clear();
			} catch ( Exception e )
			{
				Log.e("setTax1value", "exception");
			}
		}
	}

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
				values_.put( "tax2value", _tax2value );
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				addRecordForTable(TableID.t_cabinets, ActionID.action_update, sharecode, null, 8, "tax_2_value", MessageFormat.format( "{0,number,#.##}", new Double( tax2value * 100 ) ) );
				values_.clear();
			}  catch ( Exception e )
			{
				Log.e("setTax2value", "exception");
			}
		}
	}
	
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
				
				// Here values_ is cleared before the record is queued, unlike the tax setters,
				// which clear it afterwards.
				values_.clear();
				addRecordForTable(TableID.t_cabinets, ActionID.action_update, sharecode, null, 16, "email", JSONFragment( email ) );
			}  catch ( Exception e )
			{
				Log.e("setEmail", "exception");
			}
		}
	}
	
	public void didBecomeActive() 
	{
		// The flag is set before event 0 so the state machine already sees the device as active
		// while handling it.
		is_device_active_ = true;
		
		stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(0), null);
	}

	boolean isNull( Object object )
	{
		return ( object == null );
	}
}
