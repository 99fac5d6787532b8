package com.soldevel.android.grocerygadget.portal;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.SyncPacket;
import com.soldevel.android.grocerygadget.database.SyncQueueItem;
import com.soldevel.android.grocerygadget.database.invite.ShoppingListsIA;
import com.soldevel.android.grocerygadget.database.invite.StoreItemIA;
import com.soldevel.android.grocerygadget.database.invite.StoresIA;
import com.soldevel.android.grocerygadget.database.invite.SyncQueueItemIA;
import org.json.JSONObject;

public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate {
	
	public String sharecode;
	public String tax1name = "";
	public String tax2name = "";
	public String email = "";
	public int tax1value = 0;
	public int tax2value = 0;
	
	/**
	 * db_ and context_ are static, so every instance uses the last values assigned.
	 */
	private static SQLiteDatabase db_;
	private static Context context_;
	private Resources resources_; 
	private ContentValues values_;
	private Cursor cursor_;

	private static final String[] sProjection = new String[] {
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
	        "useTax2" 
	};

	private boolean valid;
	private boolean inBatchUpdate;

	/**
	 * These flags are static and so shared by every Cabinet instance.
	 */
	public static boolean is_transactions_approved_ = false;
	public static boolean is_first_sync_now_ = false;
	public static boolean is_continued_after_power_off = false;
	
	public class ActionID {
		public static final int action_add = 1;
		public static final int action_update = 2;
		public static final int action_delete = 3;
		public static final int action_rename_indexer = 4;
		public static final int action_rename_category = 5;
		public static final int action_rename_brand = 6;
		private int actionId; 
		public ActionID(int actionId) {
			this.actionId = actionId;
		}
		public int getActionId() {
			return(actionId);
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
		public TableID(int tableId) {
			this.tableId = tableId;
		}
		public int getTableId() {
			return(tableId);
		}
	}
	
	/**
	 * Bit masks are unique only within one table, and the same value recurs across tables.
	 * t_items_image_mask and t_items_base64_image_mask share 0x4.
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
	
	/**
	 * Each state is a single bit, so states can be combined with bitwise OR.
	 */
	public class ParseState {
		public static final int AtEnd			    = (1 << 0);
		public static final int AtNumber			= (1 << 1);
		public static final int AtOpenBrace			= (1 << 2);
		public static final int AtName				= (1 << 3);
	
	}

	public void didAddProductIA(ContentValues item) throws Exception {
		String name = item.getAsString("name");
		String category = item.getAsString("category");
	 	
		// -1 means no price, and then no price row is queued.
		int price = -1;
		if(item.containsKey("price")) {
		    // Price is sent as a whole number of hundredths, and the cast truncates, e.g. 2.5
		    // becomes 250.
		    price = (int)(item.getAsDouble("price")*100);
		}
		String barcode = null; 
		if(item.containsKey("barcode")) {
			barcode = item.getAsString("barcode");
			if(barcode != null && barcode.length() > 0) {
				// A non-empty barcode gets a leading "0", e.g. "12345" is sent as "012345".
				barcode = "0" + barcode;
			}
		}
		String brand = null;
		if(item.containsKey("brand")) {
			brand = item.getAsString("brand");
		}

		// The category row is always queued, with an empty fragment for a null category. Price,
		// brand and barcode are queued only when present.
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
	 * Nothing is queued unless valid is true. Rows with a null or empty recordname are skipped,
	 * and t_list_items rows also need a non-null subrecordname. Each queued row schedules a sync
	 * 2000 ms later.
	 */
	private void addRecordForTableIA(int tableId, int actionId, String recordname, String subrecordname, int fieldMask, String column_name, String column_encodedValue) throws Exception {
		if(valid) {
			// invalid records are silently skipped
			if((recordname != null) && (recordname.length() != 0) && (tableId != Cabinet.TableID.t_list_items || (subrecordname != null && recordname.length() != 0))) {
				// values_ is a shared field, so it is cleared before use and after the insert to
				// keep other callers' keys out of the row.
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
	
	public void didAddShopListItemIA(ContentValues item) throws Exception {

		// getAsInteger returns null for a missing key, so unboxing here throws
		// NullPointerException when shoppingList or purchaseStatus is absent.
		int list_id = item.getAsInteger("shoppingList");
		// Quantity is sent in hundredths, e.g. 1.5 becomes 150.
		int quantity = (int) (item.getAsDouble("quantity") * 100);
		int purchase_status = item.getAsInteger("purchaseStatus");
		String _purchase_status;
		// Status codes map as 1 to NONE, 2 to BUY and 4 to SKIP. Any other value is sent as NONE.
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
		// If no list has this id, listName stays empty and every record below is skipped by
		// addRecordForTableIA.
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
	
	public void didAddStoreItemIA(ContentValues item) throws Exception {

		int store_id = item.getAsInteger("store");

		String item_name = item.getAsString("name");
		
		cursor_ = context_.getContentResolver().query(StoresIA.CONTENT_URI, new String[] {
                "_id",
                "name" }, "_id="+store_id, null, null);
		// If no store has this id, storeName stays empty and the records below are skipped.
		String storeName = "";
		if(cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			storeName  = cursor_.getString(cursor_.getColumnIndex("name"));
			// The store named "unspecific" is queued under this fixed identifier instead of its
			// name.
			if(storeName.equals("unspecific")){
				storeName = "0e64149c-e58a-11de-8d04-001f5bb9f294";
			}
			cursor_.close();
		}
		
		String category = (String) item.get("category");
		
		if(storeName != "unspecific" && category != null) {
			 String query_category;
			 // Single quotes are doubled because the category is spliced into an SQL string
			 // literal, e.g. Kid's becomes 'Kid''s'.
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
	 				// The first matching store item's sequence is incremented and prefixed to the
	 				// category, e.g. sequence "7" and "Dairy" give "8~:|:-Dairy". A non-numeric
	 				// sequence throws NumberFormatException.
	 				q_sequence = String.valueOf(Long.valueOf(q_sequence).longValue()+1);
	 				category = q_sequence + "~:|:-" + category;
	 			}
	            cursor.close();
			 }
		}
		addRecordForTableIA(TableID.t_store_items, ActionID.action_add, storeName, item_name, SyncMasks.t_store_items_category_mask, "category", category == null ? JSONFragment("") : JSONFragment(category));

		int price = -1;
		// The price row is queued only when the key exists and holds a non-null value.
		if (item.containsKey("price") && item.get("price") != null) {
			price = (int) (item.getAsDouble("price") * 100);
		}
		if (price != -1) {
			addRecordForTableIA(TableID.t_store_items, ActionID.action_add, storeName, item_name, SyncMasks.t_store_items_price_mask, "price", String.valueOf(price));
		}
	}
	
	/////////////////////// NOTIFICATIONS ////////////////////////////////////
	private NotificationManager notification_manager_;
	private Notification ntf_sync_perform_;
	private Notification ntf_sync_error_;
	/**
	 * Both notifications cancel when tapped and open ShoppingListsActivity. They use request code
	 * 0 with equal intents, so getActivity hands back the same PendingIntent for both.
	 */
	void initNotifications() {
		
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
	 * When first_sync is 1 in the "SyncState" preferences, all three static flags are set.
	 * Otherwise the flags are left as they are, not reset to false.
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
	 * Groups queue rows by recordname, subrecordname and columnname and deletes one _id per group
	 * that has more than one row. SQLite picks that _id from any row of the group, so three
	 * identical rows need two calls to leave one.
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
	 * A begin/end marker pair in the utility table is dropped only when it is the only pair and
	 * the ids are adjacent (end = begin + 1), meaning nothing was queued between them. beginId is
	 * taken from the first row returned.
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
	 * A packet with no queue items left is deleted; a null cursor counts as empty.
	 */
	private void checkPacketNotEmpty(int packetId){
		if(!is_transactions_approved_){
			Cursor c = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI,
					new String[] { "_id" },
					"syncpacket=" + packetId,
					null, null);
			if(c == null || c.getCount() == 0){
				context_.getContentResolver().delete(SyncPacket.CONTENT_URI, "_id=" + packetId, null);
			}
		}
	}
	
	/**
	 * Removes queue items whose syncpacket id no longer exists in SyncPacket.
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
							"_id=" + packetId, 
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
	 * Rebuilds the whole outgoing queue: it clears queue items and packets, resets both packet
	 * counters to 0, then re-queues the cabinet settings, every product, list items, empty lists,
	 * empty stores and store items, all inside one db_ transaction.
	 */
	private class EnqueueDatabaseTask extends AsyncTask<JSONObject, Void, Void>{

		private JSONObject params;
		
		@Override
		protected Void doInBackground(JSONObject... arg0) {
		
			db_.beginTransaction();
			
			params = arg0[0];
		
			// While this is true the task is in a batch upload; it is reset after the try block
			// whether or not an exception occurred.
			inBatchUpdate = true;
		
			try {
				// When transactions are approved, rows go straight through db_; otherwise they go
				// through the content resolver.
				if(!is_transactions_approved_){
					context_.getContentResolver().delete(SyncQueueItem.CONTENT_URI, null, null);
					context_.getContentResolver().delete(SyncPacket.CONTENT_URI, null, null);
				} else {
					db_.delete("SYNCQUEUEITEM", null, null);
					db_.delete("SYNCPACKET", null, null);
				}

				values_.clear();
				values_.put("outgoingpacketcounter", 0);
				values_.put("incomingpacketcounter", 0);
				if(!is_transactions_approved_){
					context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, null, null);
				} else {
					db_.update("CABINETITEM", values_, null, null);
				}
				addRecordForTable(Cabinet.TableID.t_cabinets, Cabinet.ActionID.action_update, sharecode, null, Cabinet.SyncMasks.t_cabinets_tax_1_name_mask, "tax_1_name", JSONFragment(tax1name));
				// Tax values are sent multiplied by 100, e.g. 7 becomes "700".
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
			
			db_.setTransactionSuccessful();
			db_.endTransaction();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A new transaction is opened on db_ before the state machine gets event 3 with the
			// same JSON object that was passed to execute.
			db_.beginTransaction();
			
			stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(3), params);

		}

		@Override
		protected void onPreExecute() {
			// Runs on the calling thread before doInBackground and ends a transaction that must
			// already be open on db_ there; with none open, endTransaction throws
			// IllegalStateException.
			db_.setTransactionSuccessful();
			db_.endTransaction();
		}		
		
	}
	
	private CabinetFSMGlobal.CabinetFSM stateMachine;

	
}
