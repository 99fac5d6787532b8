package com.soldevel.android.grocerygadget.portal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import org.json.JSONObject;

/**
 * Cabinets are the hubs for single-device and multi-device synchronization.
 * Incoming sync frames are applied to the local database here.
 */
public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate {

	/**
	 * Uniquely identifies a multi-device group, the Cabinet.
	 */
	public String sharecode;

	/**
	 * Token that goes with the sharecode.
	 */
	public String passcode;

	// SQL DB references
	private static SQLiteDatabase db_;
	/**
	 * The context and database are static, so every Cabinet instance works on the same database.
	 */
	private static Context context_;

	// Stores the values to be inserted into the database
	private ContentValues values_;

	// Used to return the result of SQL queries to the database
	private Cursor cursor_;

	/**
	 * These static flags are shared by all cabinets. When is_transactions_approved_ is true,
	 * access goes straight to db_, the pending-sync checks are skipped, and no incoming_update
	 * marker is written. Otherwise everything goes through the content resolver.
	 */
	public static boolean is_transactions_approved_ = false;
	public static boolean is_incoming_delete_ = false;
	private boolean valid;
	private String str_1;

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
		// This fixed sync name maps to the local store named "unspecific". Changes to that store
		// are also copied to the product row below.
		if (name.equals("0e64149c-e58a-11de-8d04-001f5bb9f294"))
			name = "unspecific";

		// escape the LIKE wildcards
		query_store_name = escapeLike(name);

		String item_name = frame.getString("sync_sub_name");
		// escape the LIKE wildcards
		query_item_name = escapeLike(item_name);

		int mask = -1;
		if (!frame.isNull("sync_mask"))
			mask = frame.getInt("sync_mask");

		// A positive count means a local sync entry is pending for this store item, so the
		// incoming frame is not applied and false is returned.
		if (!Cabinet.is_transactions_approved_) {
			int count = getSyncCount(9, name, item_name);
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
		// Only the first matching store is used. store_id stays -1 when no store name matches.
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

		if (cursor_ != null && cursor_.getCount() > 0) {
			update = true;
			cursor_.moveToFirst();
			// From here on, item_id holds the STOREITEM row id, not the product id. The matched
			// product id moves to product_id, and the update below keys on this store item row.
			item_id = cursor_
					.getInt(cursor_.getColumnIndex("_id"));
			product_id = cursor_.getInt(cursor_
					.getColumnIndex("item"));
		}
		cursor_.close();

		String w = "";
		// w marks that the frame carries at least one field to apply
		if (update) {
			// w is set when the mask allows a field and the frame carries a value for it. Both
			// branches apply the same test.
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

		// This compares references, not contents; it holds only because every assignment to w
		// above uses the same string literal, which Java interns to one object.
		if (w == ", ") {
			values_.clear();

			// The frame carries the price in hundredths, so 249 is stored as 2.49.
			if (!frame.isNull("price") && syncMaskMatch(mask, 2)) {
				// the price in the frame is stored as an integer, not a float
				values_.put("price", frame.optInt("price") / 100.0);

			}
			if (!frame.isNull("category") && syncMaskMatch(mask, 1)) {
				str_1 = frame.optString("category");
				// the category may be prefixed with a sequence number
				if (str_1.contains("~:|:-")) {
					// The category may carry a sequence prefix before the 5-character marker
					// "~:|:-". For example, "3~:|:-Dairy" gives sequence "3" and category "Dairy",
					// and the stored sequence is 3 - 1 = 2.
					sequence = str_1.substring(0, str_1
							.indexOf("~:|:-"));
					str_1 = str_1.substring(str_1
							.indexOf("~:|:-")
							+ 5, str_1
							.length());
				}
				// These placeholder values are normalized to null, so the category column is
				// cleared rather than set to the placeholder text.
				if (str_1.equals("No category/Aisle")
						|| str_1.equals("null")
						|| str_1.equals("")) {
					str_1 = null;
				}

				values_.put("category", str_1);
				
				// On update, the sequence is written together with the other fields. On insert, it
				// is written by a separate update after the row exists.
				if (update && sequence != null) {
					values_.put("sequence", Long.valueOf(sequence) - 1);
				}
			}
		}

		if (!Cabinet.is_transactions_approved_) {
			// This marks the write as coming from sync. It is added only on the content resolver
			// path, never to direct db_ writes.
			values_.put("incoming_update", "true");
		}

		if (update) {
			// On the content resolver path, incoming_update is one of the entries. More than one
			// entry then means at least one real field is present besides it.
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

			// Fields the frame did not supply are filled from the product row. A product price of
			// -1 or a null category is not copied.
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

			// Any failure while inserting or propagating is printed and swallowed, and the method
			// still returns true.
			try {
				// Create store item instance
				if (!Cabinet.is_transactions_approved_) {
					Uri item_uri = context_.getContentResolver().insert(
							StoreItem.CONTENT_URI, values_);
					// The sequence is set by a second update on the returned row URI. The values
					// are cleared first so that only the sequence is written.
					if (sequence != null) {
						values_.clear();
						values_.put("sequence", Long.valueOf(sequence) - 1);
						context_.getContentResolver().update(item_uri,
								values_, null , null);
					}

				} else {
					// db_.insert returns the new row id, which keys the follow-up sequence update.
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
					// store and item are STOREITEM columns, so they are removed before the same
					// values are written to the product row.
					values_.remove("store");
					values_.remove("item");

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
		// values_ is a shared member, so it is emptied after each applied frame.
		values_.clear();
		return true;
	}

	/**
	 * The frame content is not read. The credentials are cleared, valid is set to false, and true
	 * is always returned.
	 */
	private boolean applyDeleteCabinetFrame(JSONObject frame) {
		// clear the cabinet credentials
		sharecode = null;
		passcode = null;
		valid = false;
		return true;
	}

	private boolean applyDeleteProductFrame(JSONObject frame) throws Exception {
		int _product_id;

		// This flag stays set while the delete runs and is reset just before the normal return.
		is_incoming_delete_ = true;

		// get the sync_name
		String item = frame.getString("sync_name");

		String query_item = "";

		// escape LIKE wildcards
		query_item = escapeLike(item);

		// check if this is a legit delete
		if (!Cabinet.is_transactions_approved_) {
			int count = getSyncCount(3, 5, item);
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

			if (!Cabinet.is_transactions_approved_) {
				// The product row is deleted first, then every shopping list item that refers to
				// it by product id.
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
			int count = getSyncCount(5, name);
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

			if (!Cabinet.is_transactions_approved_) {
				// The list row is deleted first, then every item whose shoppingList is this list's
				// id.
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
			int count = getSyncCount(5, name, item_name);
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

	private boolean applyDeleteStoreFrame(JSONObject frame) throws Exception {
		int _store_id;

		is_incoming_delete_ = true;

		String name = frame.getString("sync_name");

		String query_name = "";

		// escape LIKE wildcards in store name
		query_name = escapeLike(name);

		// check if this is a legit delete
		if (!Cabinet.is_transactions_approved_) {
			int count = getSyncCount(8, name);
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

			// The store row is deleted first, then every store item belonging to it.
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
			int count = getSyncCount(9, name, item_name);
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
		// Backslashes are doubled first, so the escapes added for % and _ are not doubled again.
		// For example, "50%_off" becomes "50\%\_off", which LIKE then matches only literally.
		// SQLite's LIKE still ignores ASCII case.
		return name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
