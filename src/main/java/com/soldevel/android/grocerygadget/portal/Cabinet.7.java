package com.soldevel.android.grocerygadget.portal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.soldevel.android.grocerygadget.database.ProductImage;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.database.SyncQueueItem;
import com.soldevel.android.grocerygadget.util.Base64Coder;

/**
 * Handles change notifications for shopping list items, shopping lists, stores, store items
 * and products, queuing each change as a sync record.
 */
public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate {

	private static SQLiteDatabase db_;
	
	private static Context context_;
	
	/** When set, sync records are written straight to db_ instead of through the content resolver */
	public static boolean is_transactions_approved_ = false;
		
	private boolean valid;
	
	private boolean inBatchUpdate;		
	
	/** State machine */
	private CabinetFSMGlobal.CabinetFSM stateMachine;
	
	private ContentValues values_;

	private Cursor cursor_;
	
	private byte[] decoded_image;
	
	
	public void didChangeShopListItem(ContentValues values, String item_id) throws Exception {
		int item;
		int list;
		
		list = -1;
		item = -1;
		
		if (item_id.contains("item") && item_id.contains("shoppingList")) {
			int swap_id;
			
			// Each slice must hold only digits or Integer.valueOf throws. Item is read from after
			// the first "=" up to one character before "AND". List is read from two characters
			// after the last "=" up to one character before the first ")".
			item = Integer.valueOf(item_id.substring(item_id.indexOf("=") + 1, item_id.indexOf("AND") - 1));
			swap_id = item;
			list = Integer.valueOf(item_id.substring(item_id.lastIndexOf("=") + 2, item_id.indexOf(")") - 1));
			
			// The first number after "=" belongs to the item only when "item" starts within the
			// first six characters. If "item" comes later, the two parsed values are swapped so
			// that item and list end up right.
			if (item_id.indexOf("item") > 5) {
				item = list;
				list = swap_id;
			}
		} else {			
			int isl_id;
		
			// For the "_id=N" form, everything after the first "=" must be an integer. Otherwise
			// the whole string must be an integer.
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
			// Quantity is sent as hundredths, truncated: 1.5 becomes 150, 0.333 becomes 33.
			addRecordForTable(5,
					2,
					sl_name, 
					item_name,
					1,
					"quantity", 
					JSONFragment(String.valueOf((int) (values.getAsDouble("quantity") * 100.0))));
		}

		if (values.containsKey("memo")) {
			addRecordForTable(5,
					2,
					sl_name, 
					item_name,
					4,
					"memo", 
					JSONFragment(values.getAsString("memo")));
		}

		if (values.containsKey("purchaseStatus")) {
			int _purchase_status;
			String purchase_status;
			
			// Status 1 maps to NONE, 2 to BUY, 4 to SKIP; any other value is sent as NONE.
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
			
			addRecordForTable(5,
					2,
					sl_name, 
					item_name,
					2,
					"purchase_status", 
					JSONFragment(purchase_status));
		}
		
		// The sequence is sent one higher under column sequence2: 0 becomes "1".
		if (values.containsKey("sequence")) {
			addRecordForTable(5,
					2,
					sl_name, 
					item_name,
					8,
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
		
		// The name is read before the update is applied, so it is the old name that keys the
		// rename record.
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
			
			// A rename is keyed by the old store name, with the new name as the sub-record. If the
			// store is not found, the old name is null and nothing is queued.
			addRecordForTable(8,
					4,
					old_name, 
					name,
					0,
					null, 
					"");	
		}
		
		if (values.containsKey("coupon")) {
			String coupon;
			
			coupon = values.getAsString("coupon");
			
			// A null coupon is not queued, so a cleared coupon produces no record.
			if (coupon != null) {
				addRecordForTable(8,
						2,
						old_name, 
						null,
						1,
						"coupon", 
						JSONFragment(coupon));
			}
		}
		
		cursor_.close();
	}

	public void didChangeStoreItem(ContentValues values, String store_item_id,
			String[] selection_args) throws Exception {
		int price;
		int item;
		int store = -1;
		String store_name; 
		String item_name;
		String _store_item;
		String _store_id;
		
		// A sequence change is handled entirely as an aisle reorder; price and category in the
		// same values are not queued.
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

			if (!store_item_id.contains("item")) {
				siid = Integer.valueOf(store_item_id.trim());
			} else {
				is_already_determined = true;
				
				// Same slicing as for shopping list items, except the store value runs from one
				// character after the last "=" up to the last ")". The parsed values go straight
				// into item and store, so no store item row lookup is needed later.
				_store_item = store_item_id.substring(store_item_id.indexOf("=") + 1, store_item_id.indexOf("AND") - 1).trim();			
				_store_id = store_item_id.substring(store_item_id.lastIndexOf("=") + 1, store_item_id.lastIndexOf(")")).trim();
									
				item = Integer.valueOf(_store_item);
				store = Integer.valueOf(_store_id);

				int swap_id;
				
				swap_id = item;
				
				// When "item" starts after index 5, the first value was the store, so the two are
				// swapped.
				if (store_item_id.indexOf("item") > 5) {
					item = store;
					store = swap_id;
				}
			}
				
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
				// When have_product is present, the record is keyed by this fixed store name. The
				// id is then looked up as a product id rather than a store item id.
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
				
				addRecordForTable(9,
						2,
						store_name, 
						item_name,
						2,
						"price", 
						String.valueOf(price));
			}
			
			if (values.containsKey("category")) {
				String category;
				
				category = (String) values.get("category");
				
				// A null or empty category is sent as an empty JSON fragment.
				if (category == null || category.equals("")) {
					category = null;
				}
				
				addRecordForTable(9,
						2,
						store_name, 
						item_name,
						1,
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
	
		// An unknown list id queues nothing.
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			list_name = cursor_.getString(cursor_.getColumnIndex("name"));
		} else {
			cursor_.close();
			return;
		}
		
		cursor_.close();
		
		addRecordForTable(4,
				3,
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
	
		// An unknown store id queues nothing.
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			store_name = cursor_.getString(cursor_.getColumnIndex("name"));
		} else {
			cursor_.close();
			return;
		}
		
		cursor_.close();
				
		addRecordForTable(8,
				3,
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
		// Old name is the record and new name the sub-record; a null or empty old name queues
		// nothing.
		addRecordForTable(4,
				4,
				old_name,
				listName,
				0,
				null, 
				null);			
	}

	public void didResetQuantitiesForListId(int list_id) throws Exception {		
		try {
			addResetsForListId(list_id, "quantity", "0", 1);
			// The masks match those used by didChangeShopListItem for quantity (1) and purchase
			// status (2). The status value is already a quoted JSON string.
			addResetsForListId(list_id, "purchase_status", "\"NONE\"", 2);
		} catch (Exception e) {		
			throw e;
		}
	}

	public void didResetCheckmarksForListId(int list_id) throws Exception {		
	}

	public void addResetsForListId(int list_id, String column, String value, int sync_mask) throws Exception {
	}
	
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
				
				// Single quotes are doubled because the names are pasted into a quoted SQL
				// literal, e.g. Joe's becomes Joe''s. The unescaped names are what get stored.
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
						
				// values_ is one shared buffer, cleared before and after each record so that no
				// column leaks between calls.
				values_.clear();
				
				if (variant_key_id != -1) {				
					values_.put("columnencodedvalue", enc_value);
	
					// The direct db_ path writes to the SYNCQUEUEITEM table itself. The resolver
					// path goes through the content provider.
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
				
				// A batch schedules no sync per record; otherwise each queued change requests a
				// sync with interval 2000.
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
		// Synchronized so that only one thread at a time feeds events to the state machine through
		// this instance.
		stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(12), null);		
	}	
	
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
		
		// -1 marks price or size as absent. Present values are sent in hundredths, truncated: 3.99
		// becomes 399.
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
				// Non-empty barcodes get a leading zero: 12345 becomes 012345.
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
		
		// The image blob is read through the same path the sync writes use. It is then sent as
		// Base64 text split into lines.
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
		
		// The category record is always queued, even with no category, as an empty fragment. The
		// other fields are queued only when present and non-empty.
		addRecordForTable(3,
				1,
				name,
				null,
				1,
				"category", 
				(category == null ? JSONFragment("") : JSONFragment(category)));
				
		if (price != -1) {
			addRecordForTable(3,
					1,
					name,
					null,
					512,
					"price", 
					String.valueOf(price));
		}
		
		if (coupon != null && coupon.length() != 0) {
			addRecordForTable(3,
					1,
					name,
					null,
					4096,
					"coupon", 
					JSONFragment(coupon));
		}
		
		if (size != -1) {
			addRecordForTable(3,
					1,
					name,
					null,
					8192,
					"size", 
					String.valueOf(size));
		}
		
		if (unit_of_measure != null && unit_of_measure.length() > 0) {
			addRecordForTable(3,
					1,
					name,
					null,
					16384,
					"unit", 
					JSONFragment(unit_of_measure));			
		}
		
		if (packaging_type != null && packaging_type.length() > 0) {
			addRecordForTable(3,
					1,
					name,
					null,
					32768,
					"packaging", 
					JSONFragment(packaging_type));						
		}
		
		if (encoded_image != null && encoded_image.length() > 0) {
			addRecordForTable(3,
					1,
					name,
					null,
					4,
					"base64_image", 
					JSONFragment(encoded_image));			
		}
			
		if (brand != null && brand.length() > 0) {
			addRecordForTable(3,
					1,
					name,
					null,
					131072,
					"brand", 
					JSONFragment(brand));			
		}
		
		if (use_tax_1 != -1) {
			addRecordForTable(3,
					1,
					name,
					null,
					1024,
					"use_tax_1", 
					String.valueOf(use_tax_1));			
		}
		
		// Both tax flags share mask 1024 and are kept apart by their column names.
		if (use_tax_2 != -1) {
			addRecordForTable(3,
					1,
					name,
					null,
					1024,
					"use_tax_2", 
					String.valueOf(use_tax_2));			
		}

		if (barcode != null && barcode.length() > 0) {
			addRecordForTable(3,
					1,
					name,
					null,
					65536,
					"barcode", 
					JSONFragment(barcode));			
		}
		
		cursor_.close();
	}
	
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
		
		// If the product is not found, the name stays null and nothing is queued.
		addRecordForTable(3,
				3,
				name,
				null,
				0,
				null,
				null);
	}
}
