/*
 * Handles a decoded barcode, either to put a product on the current shopping list or to fill in a
 * product being edited. When the code matches a stored product, the list item is inserted or its
 * quantity is raised. Per-store rows are created and sequence numbers are shifted so the item
 * takes the first purchased slot. When no product matches, a PreloadingThread fetches a web page
 * for the code. One of two UI-thread handlers then parses a product name from that page and either
 * sends a result intent through the caller's handler or, in multiscan mode, inserts the new
 * product itself. The fields raw, intent, param_name and thread_ carry state from the scan call to
 * that later handler message, and setThirdPart and setMultiscan must be called before scanning.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.barcode.CaptureActivity;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.Sorting;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.google.zxing.Result;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HandleDecode {

	public static final String TAG = HandleDecode.class.getSimpleName();

	/**
	 * Delay in milliseconds before the result intent reaches the caller's handler, so 1500 ms pass
	 * after the waiting dialog closes.
	 */
	private static final long INTENT_RESULT_DURATION = 1500L;

	/**
	 * What codes PreloadingThread sends: STARTED shows the waiting dialog, FINISHED closes it and
	 * processes the fetched page.
	 */
	private static final int MSG_ACTION_STARTED = 1;
	private static final int MSG_ACTION_FINISHED = 2;

	/**
	 * Columns read from ShoppingListItems by insertSequenceStatus, which looks up "sequenceStatus"
	 * and "item" by name.
	 */
	private static final String[] sProjection = {
		"_id",
		"item", "memo",
		"purchaseStatus", "quantity",
		"shoppingList", "sequence", "sequenceStatus"
	};

	/**
	 * Columns for the three-table join in insertSequenceStatusInShop; the store category and store
	 * row id are renamed Cat and _idStore, so those names differ from the list item's columns.
	 */
	private static final String[] sSortingProjectionAisle = {
		"(PRODUCTS.name)", "(PRODUCTS.category)",
		"(STOREITEM.category) AS Cat", "(SHOPPINGLISTITEM._id)", "(SHOPPINGLISTITEM.item)",
		"(SHOPPINGLISTITEM.memo)", "(SHOPPINGLISTITEM.purchaseStatus)", "(SHOPPINGLISTITEM.quantity)",
		"(SHOPPINGLISTITEM.shoppingList)", "(SHOPPINGLISTITEM.sequence)", "(STOREITEM.sequenceStatus)",
		"(STOREITEM.store)", "(STOREITEM._id) AS _idStore"
	};

    /**
     * Cast to CaptureActivity or GroceriesListActivity depending on the third_part and multiscan
     * flags.
     */
    private Activity context = null;
    /**
     * Id of the product being edited; a product with this id may keep its own name and barcode.
     */
    private long targetId = -1;
	private Handler handler = null;
	private Intent intent = null;

	private long listId;
	private int storeId = 0;

	/**
	 * Kept for the handlers, which read its text and format after the background request has
	 * finished.
	 */
	private Result raw;
	/**
	 * Set only by a successful parse; after a failed parse it keeps its earlier value, which is
	 * null before any success.
	 */
	private String param_name;
	/**
	 * Prefix of the lookup URL; sendRequestForDatabase appends the encoded barcode and a fixed
	 * parameter.
	 */
	public final static String HTTP_PREFIX_DATABASE = com.soldevel.android.grocerygadget.util.HttpUtils.host("http://www.google.com/products?q=");

	private final int DLG_WAITING = 8;

    /**
     * Most recently started request thread; the FINISHED handlers read its enity_string.
     */
    private PreloadingThread thread_;

    /**
     * True when context is a GroceriesListActivity, false when it is a CaptureActivity, as the
     * casts below require.
     */
    private boolean third_part = false;
    private boolean multiscan = false;

	/**
	 * Constructor of the class
	 *
	 * @param context target context according to handling scan action
	 * @param handler handler for Handling scan action.
	 * @param targetId target id according to handling scan on editing product or recipe
	 * @param listId id of the current shopping list.
	 * @param storeId id of the current store.
	 */

	public HandleDecode(Activity context, Handler handler, long targetId, long listId, int storeId) {
		this.context = context;
		this.handler = handler;
		this.targetId = targetId;
		// Stays null until a scan with no matching product stores the intent that the snapshot
		// handler fills in.
		intent = null;
		this.listId = listId;
		this.storeId = storeId;
	}
    
	/**
	 * Used for single scans and for product details. On FINISHED it adds the parsed name only when
	 * parsing succeeded. It then sends the filled intent as return_scan_result, unless the name
	 * already belongs to another product, in which case it restarts the preview and sends nothing.
	 */
	private Handler msg_handler_for_snapshot_ = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_ACTION_STARTED:
					context.showDialog(DLG_WAITING);
					break;

				case MSG_ACTION_FINISHED:
					context.dismissDialog(DLG_WAITING);
					context.removeDialog(DLG_WAITING);

					thread_.interrupt();
					int result = 0;
					result = parseResponceStrForDatabase(thread_.enity_string);
					// checkProductName returns false for a null or empty name, so a failed parse
					// with no earlier name still yields a result intent without SCAN_RESULT_NAME.
					boolean name_taken = checkProductName(param_name);
					if(result != 0)
					{
					    if(!name_taken) {
					    	intent.putExtra("SCAN_RESULT_NAME", param_name);
					    }
					}
					if(!name_taken) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						intent.putExtra("SCAN_RESULT", raw.toString());
						intent.putExtra("SCAN_RESULT_FORMAT", raw.getBarcodeFormat().toString());
						Message message = Message.obtain(handler, R.id.return_scan_result);
						message.obj = intent;
						handler.sendMessageDelayed(message, INTENT_RESULT_DURATION);
					} else {
						// Lets the user scan again instead of taking a name that another product
						// already uses.
						handler.sendEmptyMessage(R.id.restart_preview);
						return;
					}
				break;

				default:
					break;
			}
		}
	};
    
	/**
	 * Used in multiscan mode. It creates the product, list item and store rows directly instead of
	 * returning an intent, then gives feedback through the capture screen or a toast.
	 */
	private Handler msg_handler_for_multiscan_ = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_ACTION_STARTED:
					context.showDialog(DLG_WAITING);
					break;

				case MSG_ACTION_FINISHED:
					// dismissDialog throws IllegalArgumentException when no dialog with this id
					// was shown, which is ignored here.
					try {
						context.dismissDialog(DLG_WAITING);
						context.removeDialog(DLG_WAITING);

					} catch (IllegalArgumentException e) { }

					thread_.interrupt();

					int result = 0;

					result = parseResponceStrForDatabase(thread_.enity_string);
					if(result != 0)
					{
					    // A new product is created only when the parsed name is not used by
					    // another product.
					    if(!checkProductName(param_name)) {
					    	Uri uri_new_product_ = Uri.EMPTY;
			    			ContentValues values = new ContentValues();
			    			values.put("category", (String)null);
			    			values.put("name", param_name);
			    			values.put("barcode", raw.toString());
					    	uri_new_product_ = context.getContentResolver().insert(Products.CONTENT_URI, values);
			    			values.clear();

			    			// The provider returns the inserted row's Uri, and its last segment is
			    			// the new product id that the list item and store rows refer to.
			    			String new_product_id_ = uri_new_product_.getLastPathSegment().toString();

			    			values.put("item", new_product_id_);
			    			values.put("shoppingList", String.valueOf(listId));
			    	    	context.getContentResolver().insert(ShoppingListItems.CONTENT_URI, values);
			    			values.clear();

			    	    	// Order matters: the store row and list item must exist before their
			    	    	// sequence numbers are updated.
			    	    	saveStoreItemforNewProduct(new Long(new_product_id_));
			    			insertSequenceStatus(new Long(new_product_id_));

				    		Cursor cursor = context.getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + new_product_id_, null, null);
				    		// Every store row of the product except store 1 gets its shop sequence
				    		// adjusted.
				    		if (cursor.moveToFirst()){
				    			int sel;
								while(true) {
				    				sel = cursor.getInt(cursor.getColumnIndex("store"));
				    				if (sel != 1) {
				    					insertSequenceStatusInShop(new Long(new_product_id_), sel);
				    				}
				    				if(!cursor.moveToNext()) break;
				    			}  
				    		}
				    		if (cursor != null) {
				    			cursor.close();
				    		}

				    		Cursor cursor_current_product = context.getContentResolver().query(ShoppingListItems.CONTENT_URI, null, "item=" + new_product_id_ + " AND (shoppingList = " + listId + " )", null, null);
				    		cursor_current_product.moveToFirst();
				    		cursor_current_product.close();

					    	// startAnimation receives -1 when a product was added and -2 when none
					    	// was; in the third_part case a toast is shown and the barcode button
					    	// is clicked to start the next scan.
					    	if(!third_part && multiscan) {
				    		((CaptureActivity)context).startAnimation(-1, false);
					    	} else if(third_part && multiscan) {
					    		String message = context.getString(R.string.msg_multiscan_new_item);
								Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
					        	toast.show();
				    	    	GroceriesListActivity.is_should_show_multiscan_dialog_ = false;
				    			((GroceriesListActivity)context).getBarcodeButton().performClick();
				    		} 
					    } else {
						    // Parsed name already taken by another product: nothing is inserted.
						    if(!third_part && multiscan) {
						    	// Signal that no new product was added.
						    	((CaptureActivity)context).playBeepSoundAndVibrate();
						    	((CaptureActivity)context).startAnimation(-2, false);
						    } else if(third_part && multiscan) {
								Toast toast = Toast.makeText(context, R.string.msg_barcode_not_found, Toast.LENGTH_LONG);
					        	toast.show();
				    	    	GroceriesListActivity.is_should_show_multiscan_dialog_ = false;
				    			((GroceriesListActivity)context).getBarcodeButton().performClick();
				    		}
					    	return;
					    }
					} else {
				    	// Parse failed or the page held no result: reported the same way as a
				    	// taken name.
				    	if(!third_part && multiscan) {
				    		// Signal that no product was found.
					    	((CaptureActivity)context).playBeepSoundAndVibrate();
				    		((CaptureActivity)context).startAnimation(-2, false);
				    	} else if(third_part && multiscan) {
							Toast toast = Toast.makeText(context, R.string.msg_barcode_not_found, Toast.LENGTH_LONG);
				        	toast.show();
			    	    	GroceriesListActivity.is_should_show_multiscan_dialog_ = false;
			    			((GroceriesListActivity)context).getBarcodeButton().performClick();
				    	}
				    	return;
					}
				break;

				default:
				break;
			}
		}
	};

	/**
	 * Background thread that requests the product data for a barcode
	 * and notifies its handler when it starts and when it is done.
	 */
	private class PreloadingThread extends Thread {
		// The query keyword to be requested.
		private String req;
		// The handler to be notified when thread is done.
		private Handler msg_handler_;
		// The string received from responce. It will be parsed later.
		public String enity_string;
	    /**
	     * Holds the handler that receives STARTED and FINISHED and the barcode to look up.
	     */
	    public PreloadingThread(Handler msg_h, String _Req) {
	    	msg_handler_ = msg_h;
	        req = _Req;
	    }
	        
	    // Thread entry point
	    @Override
	    public void run() {
	    	// STARTED and FINISHED are both sent whether or not the request works;
	    	// sendRequestForDatabase handles its own I/O errors, so the catch below only sees
	    	// other runtime exceptions.
	    	msg_handler_.sendEmptyMessage(MSG_ACTION_STARTED);
			try {
				sendRequestForDatabase(req);
			} 
			catch (Exception e) {
				if(!third_part) context.finish();
			}
			msg_handler_.sendEmptyMessage(MSG_ACTION_FINISHED);
	    }
	}

	/**
	 * Method for decoding from scan action of the shopping list
	 *
	 * @param raw	result from intent of barcode.
	 * @param intent	current intent of barcode.
	 *
	 */

	public void scanningForGroceriesList(Result raw, Intent intent) {
		// Three outcomes for a known barcode: add the product to the list, add a missing row for
		// the current store, or raise the quantity; an unknown barcode starts a web lookup.
		Log.e(TAG, "scanningForGroceriesList");

    	this.raw = raw;

		String code = raw.toString();

        // Returns -1 when no product has this barcode; an empty code returns 0, which takes the
        // known-product branch with id 0.
        long id_product = checkProductBarcode(code);
    	if(id_product != -1)
    	{
    		Log.e("(handleDecodeExternally)", "checkProductBarcode(code): " + id_product);

    		ContentValues values = new ContentValues();

    		// Looks for this product on the current list; an empty cursor means it must be added.
    		Cursor cursor_current_product = context.getContentResolver().query(ShoppingListItems.CONTENT_URI, null, "item=" + id_product + " AND (shoppingList = " + listId + " )", null, null);
    		cursor_current_product.moveToFirst();
    		if(cursor_current_product.getCount() == 0) {
        		Log.e("(handleDecodeExternally)", "cursor_current_product.getCount(): " + cursor_current_product.getCount());

    			values.put("shoppingList", listId);
    			values.put("item", id_product);
    			context.getContentResolver().insert(ShoppingListItems.CONTENT_URI, values);
    			values.clear();

    	    	// The new list item is given a store row and placed at the first purchased
    	    	// position, on the list and in each store other than store 1.
    	    	saveStoreItemforNewProduct(id_product);
    			insertSequenceStatus(id_product);

	    		Cursor cursor = context.getContentResolver().query(StoreItem.CONTENT_URI, null, "item = " + id_product, null, null);
	    		if (cursor.moveToFirst()){
	    			int sel;
					while(true) {
	    				sel = cursor.getInt(cursor.getColumnIndex("store"));
	    				if (sel != 1) {
	    					insertSequenceStatusInShop(id_product, sel);
	    				}
	    				if(!cursor.moveToNext()) break;
	    			}   
    			}
	    		if (cursor != null) {
	    			cursor.close();
	    		}

	    		if(!third_part && multiscan) {
		    		((CaptureActivity)context).startAnimation(-1, true);
		    	} else if(third_part && multiscan) {
		    		String message = context.getString(R.string.msg_multiscan_new_item);
					Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		        	toast.show();
	    	    	GroceriesListActivity.is_should_show_multiscan_dialog_ = false;
	    			((GroceriesListActivity)context).getBarcodeButton().performClick();
	    		} 
    		} else {
        		Log.e("(handleDecodeExternally)", "cursor_current_product.getCount(): " + cursor_current_product.getCount());
        		

        		// Product already on the list: checks whether it has a row for the current store.
        		Cursor cursor_shop = context.getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + id_product + " AND (store = " + storeId + " )", null, null);
    			cursor_shop.moveToFirst();
        		if(cursor_shop.getCount() == 0){
        	    	saveStoreItemforNewProduct(id_product);
        			insertSequenceStatus(id_product);

            		Cursor cursor = context.getContentResolver().query(StoreItem.CONTENT_URI, null, "item = " + id_product, null, null);
    	    		if (cursor.moveToFirst()){
    	    			int sel;
						while(true) {
    	    				sel = cursor.getInt(cursor.getColumnIndex("store"));
    	    				if (sel != 1) {
    	    					insertSequenceStatusInShop(id_product, sel);
    	    				}
    	    				if(!cursor.moveToNext()) break;
    	    			}   
        			}
    	    		if (cursor != null) {
    	    			cursor.close();
    	    		}

    	    		if(!third_part && multiscan) {
        	    		((CaptureActivity)context).startAnimation(-1, true);
    		    	} else if(third_part && multiscan) {
        	    		String message = context.getString(R.string.msg_multiscan_new_item);
    					Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    		        	toast.show();
    	    	    	GroceriesListActivity.is_should_show_multiscan_dialog_ = false;
    	    			((GroceriesListActivity)context).getBarcodeButton().performClick();
    		    	} 
        		} else {
        			// Example: a quantity of 2 becomes 3, is written back, and 3 is passed to
        			// startAnimation or formatted into the message.
        			int current_quantity = cursor_current_product.getInt(cursor_current_product.getColumnIndex("quantity"));
        			current_quantity++;
        			values.put("quantity", current_quantity);
        	    	context.getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item=" + id_product + " AND ( shoppingList = " + listId + " )", null);
        	    	values.clear();

    	    		// Marks the activity's result so the caller can tell that the list changed.
    	    		context.setResult(1);

    	    		if(!third_part && multiscan) {
        	    		((CaptureActivity)context).startAnimation(current_quantity, true);
    		    	} else if(third_part && multiscan) {
        	    		String message = context.getString(R.string.msg_multiscan_add_item);
        	    		message = String.format(message, current_quantity);
    					Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    		        	toast.show();
    	    	    	GroceriesListActivity.is_should_show_multiscan_dialog_ = false;
    	    			((GroceriesListActivity)context).getBarcodeButton().performClick();
    		    	} 
        		}
        		if (cursor_shop != null) {
	    			cursor_shop.close();
	    		}
    		} 
	    	cursor_current_product.close();
	    	// In single-scan capture mode the scanner closes once a known product has been
	    	// handled.
	    	if(!third_part && !multiscan) {
	    		context.finish();
	    	}
    	} else {
    		// Stored for msg_handler_for_snapshot_, which fills it in when the lookup finishes.
    		this.intent = intent;
    		
    		if(!third_part) {
	    		CaptureActivity.is_add_for_barcode_final = true;
    		}
    		
    		
    		// An empty code starts no lookup, so no handler message follows.
    		if (code != null && code.length() > 0) {

    			if(multiscan) {
    				thread_ = new PreloadingThread(msg_handler_for_multiscan_, code);
    			} else {
    				thread_ = new PreloadingThread(msg_handler_for_snapshot_, code);
    			}
	    		thread_.start();
	    	} 
    	}
	}

	/**
	 * Method for decoding from scan action of for product editing
	 *
	 * @param raw	result from intent of barcode.
	 * @param intent	current intent of barcode.
	 *
	 */

	public void scanningForProductDetails(Result raw, Intent intent) {
		Log.e(TAG, "scanningForProductDetails");

    	this.raw = raw;

			String code = raw.toString();
			
			// Barcodes that fail the check restart the preview, and no lookup is made.
			if(checkValidProductBarcode(code, context, targetId) == false) {
				handler.sendEmptyMessage(R.id.restart_preview);
				return;
			} else {
				this.intent = intent;

				if (code != null && code.length() > 0) {
					thread_ = new PreloadingThread(msg_handler_for_snapshot_, code);
					thread_.start();
				} 
			}
	}

	/**
	 * Method for checking valid barcode of the current shopping list product
	 *
	 * @param code	query string of barcode.
	 */
	private boolean checkValidProductBarcode(String code, Context context, long _Target) {
		// Only a result of -1 is accepted; -3 and every other value reject the barcode.
		int result_check = SharedFunction.searchFiledToTable(code, context.getContentResolver(), Products.CONTENT_URI, "barcode", String.valueOf(_Target));
		if(result_check == -3) {
			return false;
		} else if(result_check == -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Method for sending query to database
	 *
	 * @param str_req	query string of barcode.
	 */
	private void sendRequestForDatabase(String str_req){
    	HttpClient client = new DefaultHttpClient();
    	HttpResponse response = null;
    	HttpEntity entity = null;
    	String temp;

    	temp = "";
    	// The barcode is URL-encoded before it is appended, so a code "12 34" is sent as
    	// "12%2034".
    	temp = temp.concat(HTTP_PREFIX_DATABASE + Uri.encode(str_req) + "&aq=f");
    	HttpGet get = new HttpGet(temp);
    	get.addHeader("Charset", "UTF-8");
    	get.addHeader("Content-Type", "text/html");

    	try {
    		response = client.execute(get);
    		if(response != null) {
    			entity = response.getEntity();
    			// On an error or null response enity_string stays unset, and parsing then returns
    			// 0.
    			thread_.enity_string = EntityUtils.toString(entity);
    		}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and failure, releasing this client's connections.
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Method for parsing product name from response of barcode
	 *
	 * @param enity_string	response of barcode.
	 * @return	result of being successfully chosen product name from response of barcode.
	 */
	private int parseResponceStrForDatabase(String enity_string) {
		// Returns 1 and sets param_name, or returns 0. After a fixed marker it keeps the first h3
		// element, then the link's text. For example, <h3><a href="/x">Milk 1L</a></h3> becomes <a
		// href="/x">Milk 1L and then Milk 1L.
		int index_string = 0;
		String text_name = null;
		
		if(enity_string == null) {
			return index_string;
		}
    	try { 
    		index_string = enity_string.indexOf("googleusercontent");
    		
    		if(index_string != -1) {
    			// Search continues only after the marker, so earlier h3 elements are ignored.
    			text_name = enity_string.substring(index_string, enity_string.length());
    		} else {
    			return 0;
    		}
    		
    		String compareStr = "<h3";
    		index_string = text_name.indexOf(compareStr);
    		compareStr = "</h3>";
    		// Adding 5 keeps the closing "</h3>" tag, whose length is 5.
    		text_name = text_name.substring(index_string, text_name.indexOf(compareStr)+5);
    		
    		compareStr = "<a href=";
    		index_string = text_name.indexOf(compareStr);
    		compareStr = "</a>";
    		text_name = text_name.substring(index_string, text_name.indexOf(compareStr));

    		compareStr = ">";
    		index_string = text_name.indexOf(compareStr);
    		text_name = text_name.substring(index_string+1, text_name.length());

    		param_name = text_name;
    		return 1;
    		
    	} catch (Exception e) {
    		return 0;
    	}
	}

	/**
	 * Method for checking existing product name from database
	 *
	 * @param name	product name from response of barcode.
	 * @return	true if the name already belongs to a product other than the target product.
	 */
	private boolean checkProductName(String name) {
		// Scans every product and compares names exactly and case-sensitively; the first match
		// decides the result.
		Log.e(TAG, "name = "+name);

		if(name == null || name.length() == 0)
		{
			return false;
		}
		Cursor cursor = context.getContentResolver().query(Products.CONTENT_URI, null, null, null, null);
		if (cursor == null) return false;
		cursor.moveToFirst();
		if (cursor.getCount() != 0) {
			do {
				String value = null;
				value = cursor.getString(cursor.getColumnIndex("name"));
				if(value != null && value.compareTo(name) == 0)
				{
					value = cursor.getString(cursor.getColumnIndex("_id"));
					// A match on the product being edited is not a clash, so false is returned.
					if(value.equals(new Long(targetId).toString())){
						cursor.close();
						return false;
						
					} else {
						String message = context.getString(R.string.message_invalid_product, name);
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						cursor.close();
						return true;
					}
				}   
			} while (cursor.moveToNext());
		}

		cursor.close();
		return false;
	}

	/**
	 * Method for checking existing product barcode from database
	 *
	 * @param code	product barcode from response of barcode.
	 * @return	id of the product with this barcode, -1 if there is none, 0 if the code is empty.
	 */
	private long checkProductBarcode(String code) {
		// Linear scan of all products; returns the id of the first one whose barcode equals the
		// code exactly.
		if(code == null || code.length() == 0)
		{
			return 0;
		}
		Cursor cursor = context.getContentResolver().query(Products.CONTENT_URI, null, null, null, null);
		if (cursor == null) return -1;
		cursor.moveToFirst();
		if (cursor.getCount() != 0) {
			do {
				String value = null;
				long id = 0;
				value = cursor.getString(cursor.getColumnIndex("barcode"));
				if(value != null && value.compareTo(code) == 0)
				{
					value = cursor.getString(cursor.getColumnIndex("_id"));
					id = new Long(value);
					cursor.close();
					return id;
				}   
			} while (cursor.moveToNext());
		}
		cursor.close();
		return -1;
	}

	/**
	 * Method for saving product price and category in Store Item of database
	 *
	 * @param id_product	product id of database.
	 */

	private void saveStoreItemforNewProduct(long id_product)
	{
		// Creates a store row only when the product has none for the current store, so repeated
		// calls add nothing.
		Cursor cursor = context.getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + id_product + " AND (store = " + storeId + " ) ", null, null);
if (cursor != null) {
		if(cursor.getCount() > 0){
			cursor.close();
		} else {
			
			cursor.close();
			cursor = context.getContentResolver().query(Products.CONTENT_URI, null, "_id=" + id_product, null, null);
			cursor.moveToFirst();
			String price = cursor.getString(cursor.getColumnIndex("price"));
			String category= cursor.getString(cursor.getColumnIndex("category"));
			cursor.close();
			// An empty price is stored as "0.00", and an empty category is stored as null.
			if(price == null || price.length() == 0)
			{
				price = "0.00";
			}
			if(category == null || category.length() == 0)
			{
				category = null;
			}
			ContentValues values = new ContentValues();
			values.put("item", id_product);
			values.put("store", storeId);
			values.put("category", category);
			values.put("price", price);
			context.getContentResolver().insert(StoreItem.CONTENT_URI, values);
			values.clear();
		}
}
	}

	/**
	 * Method for inserting sequence status of recently added product according to the same purchase status
	 *
	 * @param id_product	product id of database.
	 */

	private void insertSequenceStatus(long id_product)
	{
		// Purchased items (purchaseStatus above 1) of the list, in sequence order. For example,
		// sequences 5, 6 and 7 become 6, 7 and 8, and the new item gets 5; with no purchased items
		// the new item is left unchanged.
		Cursor cursor = context.getContentResolver().query(ShoppingListItems.CONTENT_URI, sProjection, "shoppingList=" + listId + " AND (purchaseStatus > 1)",null,"sequenceStatus");
		boolean First = true;
		int seq_insert = 0;
		int seq;
		
		if (cursor.moveToFirst()){
			while(true) {
				seq = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
				
				if (First) {					
					seq_insert = seq;
					First = false;	
				}

				String id = cursor.getString(cursor.getColumnIndex("item"));

				ContentValues values = new ContentValues();
				seq++;
				values.put("sequenceStatus", seq);
				context.getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item=" + id + " AND (shoppingList = " + listId + " )", null);
				if(!cursor.moveToNext()) break;
			}   
		} 

		// First is still true only when no purchased item exists, so no slot is freed.
		if(!First) {
			ContentValues  values = new ContentValues();
			values.put("sequenceStatus", seq_insert);
			context.getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item=" + id_product + " AND (shoppingList = " + listId + " )" , null);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Method for inserting sequence status of recently added product according to the same shop
	 *
	 * @param id_product	product id of database.
	 */

	private void insertSequenceStatusInShop(long id_product, int store)
	{
		boolean First = true;
		int seq;
		int seq_insert = 0;
		
		// Purchased items of the list in this store, ordered by their sequence in the store.
		String whereClause = "shoppingList=" + listId + " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND (SHOPPINGLISTITEM.item = STOREITEM.item) AND (STOREITEM.store = " + store + ") AND (SHOPPINGLISTITEM.purchasestatus > 1)";
		// Purchased list items that have a row in this store, ordered by their sequence in that
		// store.
		Cursor Item = context.getContentResolver().query(Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, whereClause, null, "STOREITEM.sequenceStatus");
		if (Item.moveToFirst()){
			while(true) {
				seq = Item.getInt(Item.getColumnIndex("sequenceStatus"));				
				if (First) {					
					seq_insert = seq;
					First = false;	
				}

				String id = Item.getString(Item.getColumnIndex("item"));

				ContentValues values = new ContentValues();
				seq++;
				values.put("sequenceStatus", seq);
				// Each shifted item moves one place in StoreItem for this store only; other stores
				// keep their order.
				context.getContentResolver().update(StoreItem.CONTENT_URI, values, "item=" + id + " AND " + "(" + "store" + " = " + store + " )", null);
				if(!Item.moveToNext()) break;
			}            
		} 

		if(!First) {
			ContentValues  values = new ContentValues();
			values.put("sequenceStatus", seq_insert);
			// The product takes the freed position of the first purchased item in this store.
			context.getContentResolver().update(StoreItem.CONTENT_URI, values, "item=" + id_product + " AND " + "(" + "store" + " = " + store + " )", null);
		}
		if (Item != null) {
			Item.close();
		}
	}

    /**
     * Chooses GroceriesListActivity feedback when true; it must be set before scanning.
     */
    public void setThirdPart(boolean third_part) {
    	this.third_part = third_part;
    }
    
    /**
     * Chooses whether lookups go to the inserting handler or the intent-returning handler.
     */
    public void setMultiscan(boolean multiscan) {
    	this.multiscan = multiscan;
    }

}
