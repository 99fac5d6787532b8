package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.Sorting;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GroceriesListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
																															AdapterView.OnItemLongClickListener, ContextMenuDialog.OnItemClickListener,
																															AbsListView.OnScrollListener {  
	private ContextMenuDialog list_shop_dialog_;
	private boolean is_context_dialog_visible_ = false;
	private static Context context_;
	private static long list_id_;	
	public static Handler msg_handler_;
	private Cursor groceries_cursor_ = null;
	
	public static final String[] sProjection = {
		"_id", 
		"item", 
		"memo", 
		"purchaseStatus", 
		"quantity", 
		"shoppingList", 
		"sequence",
		"sequenceStatus"
		};	
	
	private static int current_mode_ = -1;
	private static int sort_mode_ = 4;
	private static int sort_mode_shop_ = 4;
	private static int sort_mode_prepare_ = 1;
	private static Integer SORT_SHOP_ID = 1;
	private static ListView list_;
	private static int offset = 0;
	private static int currentCheckItem = 0;
	private static int countCheckItem = -1;
	private static Object[][] queueCheckItem = new Object[12][];
	private static HashMap<Integer, Integer> saveStatus = new HashMap<Integer, Integer>();
	private static int countBind = 0;
	public static boolean isAnimate =false;
	private static boolean isPause = false;
	private static boolean is_waiting_for_update_ = false;

	private static int current_shop_ = 1;
	
	private Button btn_prepare_mode_;
	
	private TextView summary_in_cart_;
	private TextView summary_title_cart_;
	private static TextView title_store_name;
	private TextView title_store_head;
	
	private AlertDialog edit_item_status_dialog_shop;
	
	public AlertDialog edit_quantity_dialog_;
	
	private ArrayList<String> categories_;
	private ArrayList<Integer> positions_;
	private static String[] _categories_;
	private static int[] _positions_;
	
	private static SectionIndexer indexer_;

	private static ArrayList<Integer[]> arrList;

	/**
	 * Falls back to store 1 and mode 1 when the current store row is gone or none of this list's
	 * items belong to it. Dialogs 3 and 4 are removed first so they do not act on the old store.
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
					
					if (!return_list.contains(String.valueOf(current_shop_))) {
						is_only_zero_items = true;
					}
				}
			}
	
			// is_only_zero_items is set only when the store row exists, so reaching this with a
			// non-null cursor means the store lost all items in this list.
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
		// Keeps the first visible row so the list position can be restored after a requery.
		offset = firstVisibleItem;
		// Pinned category headers exist only in category sort mode 2, so the header is
		// reconfigured only then.
		if (sort_mode_ == 2 && view instanceof TouchInterceptorPlusPinnedHeader && list_.getChildAt(0) != null) { 
	         ((TouchInterceptorPlusPinnedHeader) view).configureHeaderView(firstVisibleItem); 
	    } 
	}	
	
	/**
	 * Builds one section per distinct category, at the position where it first appears. For
	 * categories A, A, B, A the sections are A at 0 and B at 2. A category seen again later adds
	 * no second section.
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
				category = cursor.getString(cursor.getColumnIndex("Cat"));
				if (category == null || category.equals("")) category = cursor.getString(cursor.getColumnIndex("category"));
			}
			else category = cursor.getString(cursor.getColumnIndex("category"));
			position = cursor.getPosition();
			// Rows with no category are grouped under a single "Uncategorized" section.
			if (category == null || category.equals("")) {
				category = "Uncategorized";
			}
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
	 * setPositions and setSections must both run before updateCount.
	 */
	public void setIndexer(int[] list_position, String[] list_categories) {
		((MasterSectionIndexer)indexer_).setPositions(list_position);
		((MasterSectionIndexer)indexer_).setSections(list_categories);
    ((MasterSectionIndexer)indexer_).updateCount();
	}
	
	/**
	 * Mode 2 is shop mode and uses the shop sort and SORT_SHOP_ID. Every other mode hides the cart
	 * and store headers and uses the prepare sort.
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
   * Finishes the activity and returns false when the shopping list row no longer exists. The open
   * quantity dialog and keyboard are closed first.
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
  	Integer[] temp;
	  isPause = true;
	  try {
		// Tracks the largest sequenceStatus in arrList so that queued checks are numbered after
		// it. For entries 3 and 5, two queued items get 6 and 7.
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
					// Store 1 keeps sequenceStatus on the shopping list item. Any other store also
					// keeps it on its StoreItem row, written below.
					if (SORT_SHOP_ID == 1) {
				  	if (temp[1] != 1) values.put("sequenceStatus", temp[2]);
				  	else values.put("sequenceStatus", seq_seq_status);
				  	context_.getContentResolver().update(uri, values, null, null);
					}
					else {
						int current_seq_status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
						if (temp[1] != 1) {
							Cursor cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, 
										null, 
										"shoppingList = " + list_id_
										+ " AND (sequenceStatus <> " + current_seq_status + ")", 
										null, 
										"sequenceStatus");
				  		// The new value is one past the highest sequenceStatus other than this
				  		// item's own. With no such rows it becomes 0.
				  		int max1 = -1;
					  	if (cursor.moveToLast()) {
				  			max1 = cursor.getInt(cursor.getColumnIndex("sequenceStatus"));
				  		}
					  	max1++;
					  	values.put("sequenceStatus", max1);
					  	if (cursor != null) cursor.close();
						}
						else {
						  	// When an item goes back to status 1, it is placed after the
						  	// highest-sequence item that comes before it in the list order.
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
							// Copies the reordering to every other store holding this item. Store
							// 1 and the current store are skipped because they were updated above.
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
		// Queued checks that have not been animated yet are written only when the sort is not
		// being broken off. Errors here are ignored so that the requery still runs.
		if (!isBreak) {
			try {
				for (int i=0; i < queueCheckItem.length; i++) {
					if (queueCheckItem[i] != null) {
						max++;
						int pos = (Integer)queueCheckItem[i][0];
						groceries_cursor_.moveToPosition(pos);
					 	Uri uri = (Uri)queueCheckItem[i][2];
					  ContentValues val = (ContentValues)queueCheckItem[i][3];
					  if (SORT_SHOP_ID == 1) {
						  // Any status other than 1 moves the item to the end of the
						  // sequenceStatus order.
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
	  		
		// These resets are outside the try, so the queue is cleared even if writing it failed.
		queueCheckItem = new Object[12][];
		saveStatus = new HashMap<Integer, Integer>();
		currentCheckItem = 0;
		countCheckItem = -1;
		countBind = 0;
		isAnimate = false;
		// An update held back while the queue was pending is sent now.
		if (is_waiting_for_update_) { 
			msg_handler_.sendEmptyMessage(514);
			is_waiting_for_update_ = false;
		}
		// Only the first five enumerated threads are inspected. Ones named AnimThread are
		// interrupted to stop the running animation.
		Thread[] runableThreadArr=new Thread[5]; 
		int enumerateCount=Thread.enumerate(runableThreadArr); 
		for(int i=0;i < enumerateCount;i++) {			
			if (runableThreadArr[i].getName() == "AnimThread")
			runableThreadArr[i].interrupt();
		}			
  }
  
  /**
   * Moves the given item to the front of the checked items (purchaseStatus > 1). Each checked item
   * is shifted up by one, and the item takes the lowest old value. For 2, 3, 4 the others become
   * 3, 4, 5 and the item gets 2. With no checked items nothing changes.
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
   * Same reordering as insertSequenceStatus, applied to the StoreItem rows of shop_id for this
   * list's checked items.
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
}
