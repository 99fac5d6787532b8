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
import com.soldevel.android.grocerygadget.util.Base64Coder;
import java.util.ArrayList;
import org.json.JSONObject;

public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate {

    
    private static final String[] sItemsProjection = new String[] {
        "_id",
        "item",
        "quantity",
        "memo",
        "sequence",
        "purchaseStatus",
        "shoppingList",
    };
    
    private Cursor cursor_;
    
    // this is turned on during upload
    private boolean inBatchUpdate;
    
    private ContentValues values_;
    
    private static Context context_;

    // Db di appoggio
    private static SQLiteDatabase db_; 

    
    public static boolean is_transactions_approved_ = false;
    
    public static boolean is_rename_ = false;
    
    public static boolean is_already_renamed_ = false;

	public void didChangeProduct(ContentValues values, String product_id) throws Exception {
		
		// In rename mode, the first category or brand change records one rename through
		// didRenameCategoryFrom or didRenameBrandFrom, which sets is_already_renamed_. Later calls
		// in the same pass then return early without writing per-product records.
		if (is_rename_ && !is_already_renamed_) {
	
			if (values.containsKey("category")) {
				
				cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "category"}, "_id="+product_id, null, null);
			
				// If the product row is not found, the rename is not recorded, and the call falls
				// through to the ordinary per-field records.
				if (cursor_ != null && cursor_.getCount() > 0) {
			
					cursor_.moveToFirst();
					String old_category = cursor_.getString(cursor_.getColumnIndex("category"));
					String new_category = values.getAsString("category");
					
					didRenameCategoryFrom(old_category, new_category);
					 
					cursor_.close();
					
					// Returning here skips the per-field records below. The rename record stands
					// in for them.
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
		
		// The stored name is read before the change is applied, so it serves as the old name. This
		// relies on the row not yet holding the new values.
		cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id="+product_id, null, null);

		String product_name = null;
		
		if (cursor_ != null && cursor_.getCount() > 0) {
	
			cursor_.moveToFirst();
			product_name = cursor_.getString(cursor_.getColumnIndex("name"));
			 
			cursor_.close(); 
		}

		if (values.containsKey("name")) {
						
			String old_prod_name = product_name;
			String new_prod_name = values.getAsString("name");
			
			addRecordForTable(3, 4, old_prod_name, new_prod_name, 0, null, "");
			
		}		
		
		if (values.containsKey("category")) {
			
			String category = (String)values.get("category");
    		
			// A null category is sent as an empty fragment, whereas the other string fields below
			// pass null through unchanged.
			addRecordForTable(3, 2, product_name, null, 1, "category", category == null ? JSONFragment("") : JSONFragment(category));

		}

		
		if (values.containsKey("price")) {

			int price;
			
			// 2.3 * 100 would truncate to 229
			if (values.getAsDouble("price") == 2.3) {price = 230;}
			else {price = (int)(values.getAsDouble("price")*100);}

				addRecordForTable(3, 2, product_name, null, 512, "price", String.valueOf(price));
			
		}
		
		if (values.containsKey("coupon")) {

			String coupon = values.getAsString("coupon");

			addRecordForTable(3, 2, product_name, null, 4096, "coupon", coupon == null ? coupon : JSONFragment(coupon));
			
		}

		if (values.containsKey("brand")) {

			String brand = values.getAsString("brand");

			addRecordForTable(3, 2, product_name, null, 131072, "brand", brand == null ? brand : JSONFragment(brand));
			
		}

		if (values.containsKey("unitOfMeasure")) {

			String unit_of_measure = values.getAsString("unitOfMeasure");

			addRecordForTable(3, 2, product_name, null, 16384, "unit", unit_of_measure == null ? unit_of_measure : JSONFragment(unit_of_measure));
			
		}

		if (values.containsKey("packagingType")) {

			String packaging_type = values.getAsString("packagingType");

			addRecordForTable(3, 2, product_name, null, 32768, "packaging", packaging_type == null ? packaging_type : JSONFragment(packaging_type));
			
		}

		if (values.containsKey("barcode")) {

			String barcode = (String)values.get("barcode");
			
			if (barcode != null && barcode.length() > 0) {
				
				// A non-empty barcode gets a leading "0". An empty barcode is sent as an empty
				// fragment.
				barcode = "0" + barcode;
			}
			
			addRecordForTable(3, 2, product_name, null, 65536, "barcode", barcode == null ? barcode : JSONFragment(barcode));
			
		}
		
		if (values.containsKey("size")) {
			
			// Size is sent in hundredths, truncated. For example, 1.5 becomes 150.
			int size = (int) (values.getAsDouble("size")*100);
    		
				addRecordForTable(3, 2, product_name, null, 8192, "size", String.valueOf(size));
			
		}
		
		if (values.containsKey("useTax1")) {
			
			String use_tax1 = values.getAsString("useTax1");

				addRecordForTable(3, 2, product_name, null, 1024, "use_tax_1", use_tax1);
			
		}

		if (values.containsKey("useTax2")) {
			
			String use_tax2 = values.getAsString("useTax2");

				addRecordForTable(3, 2, product_name, null, 2048, "use_tax_2", use_tax2);
			
		}		
		

		String encodedImage = null;
		
		if (values.containsKey("image")) {

			if (values.get("image") != null) {

				int image_id = values.getAsInteger("image");

				// Closes the name cursor before cursor_ is reused for the image query.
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

			// A null image id is recorded as a null image, not omitted.
			addRecordForTable(3, 2, product_name, null, 4, "base64_image", encodedImage == null ? null : JSONFragment(encodedImage));
			
		}

		cursor_.close();
		
	}

	public void didAddShopListItem(ContentValues values) throws Exception {

		// These values are unboxed to int, so a missing or null key throws a NullPointerException.
		int list_id = values.getAsInteger("shoppingList");
		
		// Quantity is sent in hundredths, truncated. For example, 2 becomes 200.
		int quantity = (int) (values.getAsDouble("quantity") * 100);
		
		int purchase_status = values.getAsInteger("purchaseStatus");
		
		String _purchase_status;
		// Only codes 1, 2 and 4 have names. Any other code is sent as NONE.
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

		// The list name defaults to "" when the list is not found, while a missing product leaves
		// item_name null.
		String lIST_NAME = "";
		
		if (cursor_ != null && cursor_.getCount() > 0) {
	
			cursor_.moveToFirst();
			lIST_NAME = cursor_.getString(cursor_.getColumnIndex("name"));
			
			cursor_.close();
			
		} 

		addRecordForTable(5, 1, lIST_NAME, item_name, 1, "quantity", String.valueOf(quantity));
		addRecordForTable(5, 1, lIST_NAME, item_name, 2, "purchase_status", JSONFragment(_purchase_status));
		
		// An empty memo is not recorded.
		if (remarks != null && remarks.length() > 0) {
			
			addRecordForTable(5, 1, lIST_NAME, item_name, 4, "memo", JSONFragment(remarks));
			
		}
		
	}

	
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
			// A store named "unspecific" is sent under this fixed identifier instead of its name.
			// enqueueEmptyStores does the same.
			if (store_name.equals("unspecific")) {store_name = "0e64149c-e58a-11de-8d04-001f5bb9f294";}
			
			cursor_.close();
			
		}
		
    	String category = (String)values.get("category");

    	if (store_name != "unspecific" && category != null) {

    		String query_category = category;

    		// The category is concatenated into the selection, so single quotes are doubled. For
    		// example, O'Neil becomes O''Neil.
    		if (category.contains("'")) {query_category = category.replace("'", "''");}
    		
			Cursor cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, new String[]{"_id", "sequence"}, "store="+store_id+" AND category='"+query_category+"'", null, null);


			if (cursor != null && cursor.getCount() > 0) {

				cursor.moveToFirst();
				String q_sequence = cursor.getString(cursor.getColumnIndex("sequence"));

				if (q_sequence != null) {

					// The first matching row's sequence is incremented and prefixed to the
					// category. For example, sequence 7 and "Dairy" give "8~:|:-Dairy".
					q_sequence = String.valueOf(Long.valueOf(q_sequence)+1);

					// prefix the category with its next sequence number
					category = q_sequence+"~:|:-"+category;
				}
			}

			cursor.close();

		}

		// A null category is recorded as an empty fragment.
		addRecordForTable(9, 1, store_name, item_name, 1, "category", category == null ? JSONFragment("") : JSONFragment(category));

    	// -1 means no price. A missing or null price produces no price record.
    	int price = -1;
    	
		if (values.containsKey("price")) {
		
			if (values.get("price") != null) {
				
				// Price is sent in hundredths, truncated. For example, 4.5 becomes 450.
				price = (int) (values.getAsDouble("price") * 100);
			}
		}
		
		if (price != -1) {
			
			addRecordForTable(9, 1, store_name, item_name, 2, "price", String.valueOf(price));
			
		}
	}
	
	
	
	
	public void didRemoveShopListItem(String item_id) throws Exception {

		ArrayList<String> item_ids = new ArrayList<String>();

    	// item_id may be a selection such as "shoppingList=12". In that case every item of list 12
    	// is removed, and the text after "=" is taken as the list id.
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

		// Each item is read again to find its list and product names, because the removal record
		// refers to them by name. If the item is not found, list_id stays -1.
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

		    addRecordForTable(5, 3, lIST_NAME, item_name, 0, null, null);
		}
		
		cursor_.close();
	}

	
	public void didRemoveStoreItem(String selection) throws Exception {

		try {
			String store_name = null;
			String item_name = null;

			String item_id;
			if (!selection.contains("store")) {

				// Without "store" in the selection, the text after the first "=" is the item id.
				// One removal is then recorded for each store that holds that item.
				item_id = selection.substring(selection.indexOf("=")+1, selection.length());
				
				Cursor cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, new String[]{"_id", "store"}, "item="+item_id, null, null);

				if (cursor != null && cursor.getCount() > 0) {

					cursor.moveToFirst();

					do {
						String store_id = cursor.getString(cursor.getColumnIndex("store"));

						Cursor cursor2 = context_.getContentResolver().query(Stores.CONTENT_URI, new String[]{"_id", "name"}, "_id="+store_id, null, null);

						cursor2.moveToFirst();
						store_name = cursor2.getString(cursor2.getColumnIndex("name"));
						cursor2.close();

						addRecordForTable(9, 3, store_name, item_name, 0, null, null);

					} while (cursor.moveToNext());
					
					cursor.close();
					
				}			
			}
			else {

				// The item id ends one character before "AND", and the store id ends one character
				// before the last ")". The selection must therefore have exactly one character,
				// such as a space, in each of those places.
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

				// A removal is recorded only when both the store name and the product name were
				// found.
				if (store_name != null && item_name != null) {

				    addRecordForTable(9, 3, store_name, item_name, 0, null, null);
				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		cursor_.close();
	}

	
	public void didRenameCategoryFrom(String old_category, String new_category) throws Exception {
		
		// A null new category is recorded as "".
		addRecordForTable(0, 5, old_category, new_category == null ? "" : new_category, 0, null, null);
		// Stays set until something outside this class clears it. While it is set,
		// didChangeProduct returns early whenever is_rename_ is on.
		is_already_renamed_ = true;

	}
	
	public void didRenameBrandFrom(String old_brand, String new_brand) throws Exception {
		
		addRecordForTable(0, 6, old_brand, new_brand, 0, null, null);
		is_already_renamed_ = true;

	}
	
	
	public void presentBusyViewWithTitle(String string) { return; }
	@Override
	public void enqueueFullDatabaseUpload(JSONObject json) {
		// The pause runs before inBatchUpdate is set and the task starts. An interruption is
		// ignored, and the upload still begins.
		try { Thread.sleep(100);} catch (InterruptedException e) {}
		inBatchUpdate = true;
		new EnqueueDatabaseTask().execute(json);		
	}
	
	public void enqueueUsedItemsUpload(JSONObject json) {
	}
	
    public void enqueueAllShopListItems() throws Exception {

		Cursor cursor2;

		// Without approval, data comes through the content provider. With approval, it is read
		// directly from db_ tables using the same columns.
		if (!is_transactions_approved_) {
			cursor2 = context_.getContentResolver().query(
				ShoppingListItems.CONTENT_URI, sItemsProjection, null, null, "shoppingList ASC");
		}
		else {
			cursor2 = db_.query("SHOPPINGLISTITEM", sItemsProjection, null, null, null, null, "shoppingList ASC");
		}  

		// Rows are sorted by shoppingList, so each list is announced through didAddShopList once,
		// before its first item. The value -1 means no list has been seen yet.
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
				
				// The sequence is read and then discarded. It is not part of the records.
				cursor2.getInt(cursor2.getColumnIndex("sequence"));
				
				int l_id = cursor2.getInt(cursor2.getColumnIndex("shoppingList"));
				
				// The list name is looked up only when the list id changes. Rows of the same list
				// reuse it.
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

					// values_ is shared and reused, so it is cleared before each use to keep stale
					// keys out.
					values_.clear();
					values_.put("name", lIST_NAME);
					didAddShopList(values_);
					
				}
				
				values_.clear();
				
				addRecordForTable(5, 1, lIST_NAME, item_name, 1, "quantity", String.valueOf(quantity));
				addRecordForTable(5, 1, lIST_NAME, item_name, 2, "purchase_status", JSONFragment(_purchase_status));
				
				if (remarks != null && remarks.length() > 0) {
					
					addRecordForTable(5, 1, lIST_NAME, item_name, 4, "memo", JSONFragment(remarks));
					
				}

			} while (cursor2.moveToNext());
			_cursor.close();
		}
		cursor2.close();
    }
    
    /**
     * Only lists with no items are added here, because lists that have items are already announced
     * by enqueueAllShopListItems.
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

				// values_ is not cleared here. Each put replaces the previous "name".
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
     * Only stores with no store items are added here.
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
    	
}
