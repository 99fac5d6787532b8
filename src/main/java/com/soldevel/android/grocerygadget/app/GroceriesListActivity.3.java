package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.Sorting;
import java.util.ArrayList;
import java.util.Date;

public class GroceriesListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ContextMenuDialog.OnItemClickListener, AbsListView.OnScrollListener {

	private static Drawable drb_shop_arrow_ = null;
	/**
	 * -1 until a mode is set. 1 is prepare mode and 2 is shopping mode.
	 */
	private static int current_mode_ = -1;
	/**
	 * Sort modes: 1 alphabetical, 2 categories, 3 preferred order, 4 checked status.
	 */
	private static int sort_mode_ = 4;
	private static int sort_mode_shop_ = sort_mode_;
	private static int sort_mode_prepare_ = 1;
	private static ListView list_ = null;
	private static Button btn_shop_mode_ = null;
	private static TextView title_store_name = null;	
	/**
	 * Store 1 is the default store. The value is compared through intValue().
	 */
	private static Integer SORT_SHOP_ID = 1;	
	public static Handler msg_handler_ = null;
	private static long list_id_;
	private static boolean isBlock = false;
	private static boolean isPause = false;

	private TextView title_store_head = null;	
	private TextView summary_in_cart_ = null;
	private TextView summary_title_cart_ = null;
	
	private ContextMenuDialog list_shop_dialog_ = null;

	private Cursor groceries_cursor_ = null;
	private ListAdapter groceries_adapter_ = null;

	private AlertDialog edit_item_status_dialog_prepare;
	private AlertDialog edit_item_status_dialog_shop;

	private boolean is_updating_quantity_ = false;
	private boolean is_context_dialog_visible_ = false;
	private int uncheckedCounter = 0;


	/**
	 * Warning dialog before removing all items of the list.
	 */
	private Dialog createWarningDeleteAllItems(Resources res) {
	    
	    AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.attention_delete_all_items)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            			// Removes every item of this list. The cursor is then requeried and
            			// re-sorted.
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

	    AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.attention_delete_select_items)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
            	    
        		    Cursor item_cursor = ((GroceriesAdapter)groceries_adapter_).getCursor();
        		    // A null or closed adapter cursor leaves the list untouched.
        		    if(item_cursor == null ||  item_cursor.isClosed()) return;
        		    item_cursor.moveToFirst();
        		    // On an empty cursor nothing is requeried, re-sorted or saved.
        		    if (item_cursor.getCount() != 0) {
        		        ContentValues values = new ContentValues();
        		        do {
        		        	
        		        	// Only rows with purchaseStatus 2 are deleted, one provider delete per
        		        	// item of this list.
        		        	int scheck = item_cursor.getInt(item_cursor.getColumnIndex("purchaseStatus"));
        		        	if(2 == scheck){
        		        		String pr_id = item_cursor.getString(item_cursor.getColumnIndex("item"));
        	                	getContentResolver().delete(ShoppingListItems.CONTENT_URI,
        	        					"shoppingList" + "=" + list_id_ + " AND ("+ "item" +" = "+ pr_id +" )"
        	        					,null);
        	                    values.clear();
        		        	}

        	            }while (item_cursor.moveToNext());
        		        
        			    // The requery runs once after the loop, so the adapter cursor is not
        			    // changed while it is being walked, and the count below reflects the
        			    // deletions.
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
		final ArrayList<ContextMenuAdapter.MenuItem> menu_items_ = new ArrayList<ContextMenuAdapter.MenuItem>();

		// These ids and those of the shopping menu share this activity as click listener, so they
		// must stay distinct and below 100.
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

		final ArrayList<ContextMenuAdapter.MenuItem> list_items_ = new ArrayList<ContextMenuAdapter.MenuItem>();
		AlertDialog alertDialog = null;
		
		Log.v("setContextShopListDialog", "getStoresInTheList called");
		getStoresInTheList(list_id_, list_items_, null);
		// A new store dialog is built only when the list has a store, a previous dialog object
		// exists and none is showing. Otherwise this returns null.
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

		long secs = (new Date()).getTime();
		Resources res = getResources();
		ArrayList<String> distinct = new ArrayList<String>();

		// The three-table join only yields stores stocking an item of this list, and items with
		// quantity 0 are left out, so they never add a store.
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

				// continue in a do-while jumps to the moveToNext() test, so a repeated store name
				// is skipped instead of ending the loop. Rows come in ascending store id, so the
				// lowest id keeps the name.
				if(distinct.contains(shop_name)) continue;
				// The name is counted before the empty-name check, so the returned count can
				// include a null or empty name that adds no menu item and no check_list entry.
				distinct.add(shop_name);
				boolean status = false;

				// Ids are compared as strings, so the currently selected store is the one shown as
				// checked.
				if(shop_id.compareTo(String.valueOf(SORT_SHOP_ID)) == 0) status = true;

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
		// In VERSION 0 the unchecked counter is reset on every refresh.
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
		super.onPrepareOptionsMenu(menu);
		switch (sort_mode_) {
		case 1:
			menu.findItem(R.id.menu_item_sort_abc).setEnabled(false);
			menu.findItem(R.id.menu_item_sort_categories).setEnabled(true);
			menu.findItem(R.id.menu_item_sort_preferred).setEnabled(true);
			// The sort that is already active is disabled, and the sort by checked status is
			// visible only in shopping mode.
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
		// Coupons show only when the preference holds the exact string "true" and VERSION is 1.
		menu.findItem(R.id.menu_item_coupon).setVisible(provider.compareTo("true") == 0 && GroceryGadgetApplication.VERSION == 1);

		// In shopping mode at a store other than store 1 the category sort is titled by aisles.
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
		case R.id.menu_item_sort_abc:
			sort_mode_ = 1;
			// The chosen sort is remembered separately for shopping and prepare mode.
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
			// The cast assumes list_ is a TouchInterceptorPlusPinnedHeader. Only the preferred
			// order installs the drop listener here.
			if(((TouchInterceptorPlusPinnedHeader)list_).getDragListener() ==  null)
				((TouchInterceptorPlusPinnedHeader)list_).setDropListener(dropListener_);
			sortByPreferedOrder();
			break;
		case R.id.menu_item_sort_checked:
			sort_mode_ = 4;
			// Sorting by checked status is only stored as the shopping sort.
			sort_mode_shop_ = sort_mode_;
			sortByStatusOrder();
			break;
		case R.id.menu_item_send:
			msg_handler_.sendEmptyMessageDelayed(516,100);
			break;
		case R.id.menu_item_coupon:
			Intent i = new Intent(this, GroceryGadgetCouponProvider.class);
			if(current_mode_ == 1){
				// In prepare mode coupons are always requested for store 1.
				i.putExtra("com.soldevel.android.grocerygadget.store_id", 1);
				i.putExtra("com.soldevel.android.grocerygadget.shoplist_id", list_id_);
			}else{
				i.putExtra("com.soldevel.android.grocerygadget.store_id", SORT_SHOP_ID);
				i.putExtra("com.soldevel.android.grocerygadget.shoplist_id", list_id_);
			}
			startActivity(i);
			break;
		case R.id.menu_item_edit:
			// Dialog 4 is the shopping status menu and dialog 5 the prepare one.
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


	private void setEnabledShopButton(){

		Log.v("setEnabledShopButton", "getStoresInTheList called");
		int count = 0;
		// Only VERSION 1 counts stores. Elsewhere count stays 0 and the arrow is never shown.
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
		// Pressing shop mode again while shopping: an empty list goes back to store 1, and a
		// non-empty one offers the store choice again.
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
				// With more than one store, VERSION other than 0 asks for a store through dialog
				// 3, and current_mode_ is not changed in that branch.
				if(getStoresInTheList(list_id_, null, null) > 1){
					if(GroceryGadgetApplication.VERSION != 0)
					   showDialog(3);
					else {
					    current_mode_ = 2;
					    runSorting();
					}
				} else {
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
				// The sort by checked status is only offered while shopping, so it is dropped when
				// going back to prepare mode.
				if(sort_mode_ == 4) 
					breakSortStatusOrder(false, null);
				title_store_name.setVisibility(View.INVISIBLE);
				title_store_head.setVisibility(View.INVISIBLE);			
				setEnabledShopButton();				
				if(((TouchInterceptorPlusPinnedHeader)list_).getDragListener() ==  null &&
						sort_mode_ == 3)
					((TouchInterceptorPlusPinnedHeader)list_).setDropListener(dropListener_);
				current_mode_ = mode;
				runSorting();
			}
		}
	}

	
	
}
