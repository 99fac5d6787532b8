package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import java.util.ArrayList;
import java.util.Date;

public class GroceriesListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ContextMenuDialog.OnItemClickListener, AbsListView.OnScrollListener {
	
	// GUI Elements
	private ImageButton	btn_barcode;
	private static TextView	title_store_name;
	private TextView 	title_store_head;
	private TextView	summary_in_cart_;
	private TextView	summary_in_list_;
	private TextView	summary_title_cart_;

	// Mode
	private static int 		 current_mode_ 						= -1;
	
	// Other variables
	private static int 		 choosed_item_position_		 		= -1;	// long click on product of list
	private static long 	 choosed_item_id_					= -1L;	// long click on product of list
	private static long 	 list_id_;
	
	private boolean   use_zxing_;									
	private boolean   use_multiscan_;								
	
	public static boolean is_should_show_multiscan_dialog_ = true;	
	public static String DONT_SHOW_PREFS= "DontShowPrefs"; 			
	private static String DONT_SHOW_BARCODE_MSG	= "DontShowBarcodeMsg";
	private static String DONT_SHOW_START_MSG	= "DontShowStartMsg";
	/**
	 * Starts at 1, the unspecific store.
	 */
	private static int 	  current_shop_ 		= 1;				
	
	// Adapter & Navigation
	private ListAdapter groceries_adapter_;
	
	// Cursor & Market/Shop
	private Cursor      groceries_cursor_ = null;
	private static ListView list_;
	private static Cabinet	cabinet_;
	/**
	 * 1 means the unspecific store, as handled in sortListByShop.
	 */
	private static Integer SORT_SHOP_ID = 1;						
	
	// Dialog
	private AlertDialog context_menu_;									
	
	private static boolean isClear		= false;
	
	private boolean is_context_dialog_visible_ 		= false;		
	private boolean is_zxing_used_ 					= false;		
	private boolean is_dont_show_choose_barcode_dialog_				= false;
	
	/**
	 * Percent values, so 7 means 7 %.
	 */
	private static double tax1_percent_;							
	private static double tax2_percent_;							
	
	
	// Summary
	private void setSummary(){
		
		long start = new Date().getTime();
		
		double summary_list = 0;
		double summary_cart = 0;
		
		Cursor groceries_cursor = ((GroceriesAdapter)groceries_adapter_).getCursor();
		// A null or closed cursor returns without touching the totals, so they keep their previous
		// text.
		if(groceries_cursor == null || groceries_cursor.isClosed()) return;
		
		groceries_cursor.moveToFirst();
		if(groceries_cursor.getCount() == 0){
			summary_in_list_.setText("0.00");
			summary_in_cart_.setText("0.00");
		}		
		else{			
			do{			

				double quantity = 0;
				String str_quantity = groceries_cursor.getString(groceries_cursor.getColumnIndex("quantity"));
				// A null, empty or "0" quantity leaves the item at 0, so it adds nothing to either
				// total.
				if(str_quantity != null && str_quantity.length() > 0 && !str_quantity.equals("0")) 
					quantity = Double.parseDouble(str_quantity);			
				
				String id_product = groceries_cursor.getString(groceries_cursor.getColumnIndex("item"));
				
				// One product query per list row. It is closed at the end of each pass.
				Cursor cursor = getContentResolver().query(Products.CONTENT_URI, null,  "_id=" + id_product, null, null);
				cursor.moveToFirst();	
				
				double strPrice = 0;
				double taxes = 0;
				
				// A list row whose product is missing counts with price 0.
				if(cursor.getCount() != 0){
						
					strPrice =	getProductPriceFromStore(cursor.getPosition(),cursor);
					
					int use_tax1 = cursor.getInt(cursor.getColumnIndex("useTax1"));
					int use_tax2 = cursor.getInt(cursor.getColumnIndex("useTax2"));
					
					// Each tax is a percentage of the untaxed price, so the two add rather than
					// compound: price 10.00 with tax1 7 and tax2 2 gives 0.70 + 0.20 = 0.90, so
					// 10.90 per unit.
					if(use_tax1 == 1)
						taxes = strPrice / 100 * tax1_percent_;
					if(use_tax2 == 1)
						taxes = taxes +	strPrice / 100 * tax2_percent_;
					
					strPrice += taxes;	
					
				}
				// The list total includes every row whatever its status. The cart total below
				// counts only status 2 rows in store mode.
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
						
			// A zero sum is shown as a literal "0.00" without going through the price formatter.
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
			// Timing is logged only for a non-empty list.
			Log.w("setSummary","time passed : "+(new Date().getTime() - start));
		}	
	}
	
	
	// On: click a product * start product details in store mode
	public void onItemClick(AdapterView<?> adapter, View view, int position,long id) {
		// Item clicks open details only in store mode (2).
		if(current_mode_ == 2)
			startProductDetails(position);
	}

	
	// On: long click a product * stores the current item id and position
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
				// Position and id are stored on every long click, but the context menu opens only
				// in store mode. Dialog 2 reads these values.
				choosed_item_position_ = position;
				choosed_item_id_ = list_.getItemIdAtPosition(position);
				if(current_mode_ == 2)
					showDialog(1);
		return true;
	}
	
	
	// Event of selecting items from Menu
	public void onItemClick(ContextMenuAdapter.MenuItem item) {
		
		// current_shop_ is assigned before the range check, so a plain action id leaves it
		// negative, e.g. id 10 gives -90.
		int id_item = item.getId();
		
		/* 
		 * Ids from 100 upwards select a shop
		 */
		current_shop_ = id_item-100;
		
		// Ids of 100 and above select a shop as id minus 100, so 101 selects shop 1, the
		// unspecific store.
		if(id_item-100 >= 0){
			
			// set the chosen shop and switch to store mode
			sortListByShop(id_item-100);
						
			// 0 is View.VISIBLE. Store mode shows the store name and cart total.
			title_store_name.setVisibility(0);
			title_store_head.setVisibility(0);
			summary_in_cart_.setVisibility(0);
			summary_title_cart_.setVisibility(0);
			current_mode_ = 2;	
			((TouchInterceptorPlusPinnedHeader) list_).setDropListener(null);
			runSorting();
			// Removed rather than dismissed, so the shop dialog is built again next time.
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
	
	
	private void handleByStatusListEdition(int action){		
		
		Cursor cursor = ((GroceriesAdapter)groceries_adapter_).getCursor();
		// Returns for every action when the list is empty, so reset-quantities and the delete
		// dialogs are also skipped then.
		if(cursor == null || cursor.isClosed()) return;
		
		cursor.moveToFirst();
		if(cursor.getCount() == 0)
			return;
		
		ContentValues values = new ContentValues();
								
		switch(action){
		
			// Case: reset bought and rejected items
			case 10:
				String shop;
				
				// beginShoppingDoneInContext and endShoppingDoneInContext are both guarded by
				// isValid, so they stay paired only while validity does not change during the
				// loop.
				if(cabinet_.isValid()){
					shop = title_store_name.getText().toString();
					cabinet_.beginShoppingDoneInContext(shop);
				}
				do{						
					int status = cursor.getInt(cursor.getColumnIndex("purchaseStatus"));
					// Status 1 rows are skipped. Status 2 rows lose their quantity and go back to
					// 1, and status 4 rows only go back to 1.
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
						// values is shared across rows and must be cleared, or one row's fields
						// would be written into the next update.
						values.clear();
					}						
				}while(cursor.moveToNext());
				
				
				if(cabinet_.isValid()){
					cabinet_.endShoppingDoneInContext();
				}
				
				runSorting();
				if(GroceryGadgetApplication.VERSION == 0)
					saveMoment(getResources().getString(R.string.moment_reset_or_checkout), true);				
				
				
				break;
				
				// Case: reset all statuses
				case 11:
					// Every non-1 status goes back to 1, but quantities are kept, unlike action
					// 10.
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
					showDialog(6);
					break;
				
				// Case: reset quantities		
				case 13:
					
					String selection = ("shoppingList=" + list_id_ + " AND quantity <> 0");
					
					Cursor zero_cursor = getContentResolver().query(ShoppingListItems.CONTENT_URI, new String[] {"item"}, selection, null, null);
					// Only rows with a nonzero quantity are fetched. If there are none, the cursor
					// is closed and nothing is re-sorted or saved.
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
		
		SORT_SHOP_ID = item_id;		
		// Shop 1 is the unspecific store and needs no store lookup.
		if(SORT_SHOP_ID == 1)
			title_store_name.setText(R.string.unspecific_store);
		else{
			Cursor shop_cursor = getContentResolver().query(Stores.CONTENT_URI,  null, "_id=" + SORT_SHOP_ID, null, null);
			shop_cursor.moveToFirst();			
	        // With no matching store row the title keeps its previous text.
	        if(shop_cursor!=null && shop_cursor.getCount()>0)
	        	title_store_name.setText(shop_cursor.getString(shop_cursor.getColumnIndex("name")));	
	        shop_cursor.close();
		}			
		return true;
	}
	
	
	protected void onPrepareDialog(int id, Dialog dialog){
		switch(id){
		
			// Context Menu
			case 1:
				try{
					// The title is refreshed on every show from the selected row. A
					// NullPointerException is ignored and leaves the old title.
					dialog.setTitle(getColumnValue("name"));
				} 
				catch (NullPointerException e){}
				break;
				
			case 8:
				// The message is updated only once per zxing use, because the flag is cleared
				// here.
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
	
	
	protected Dialog onCreateDialog(int id){

		Dialog dialog = null;
		Resources res = getResources();
		
		switch (id) {			
			case 1:

				ArrayList<ContextMenuAdapter.MenuItem> menu_items_ = new ArrayList<ContextMenuAdapter.MenuItem>();
				// The only entry has id 2, which comes back through onItemClick to dialog 2.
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
        			   			
        				// The delete runs only when a long click stored both position and id. Both
        				// are reset afterwards so a later confirm cannot delete the same row
        				// again.
        				if (-1 != choosed_item_position_) {
        					long item_id = choosed_item_id_;
        					if (-1L != item_id) {
        						Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, item_id);
        						if(null != uri){
        							getContentResolver().delete(uri, null, null);
        							// Requery before runSorting so the sort sees the list without
        							// the deleted row.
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
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				// Final so both button handlers can read the checkbox in this layout.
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
		CheckBox dont_show = (CheckBox)layout.findViewById(R.id.chbx_dont_show_again);						
		// Only ever writes true. Unticking never clears an earlier choice.
		if(dont_show.isChecked()){
			SharedPreferences prefs = getSharedPreferences(DONT_SHOW_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(DONT_SHOW_START_MSG, true);
		    editor.commit();
		}
	}
	
	
	private Dialog createMotoUsersWarningDialog(){
		
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.dlg_choose_barcode_scanner, null);
				
		AlertDialog dialog_mototarola = new AlertDialog.Builder(this)
		.setView(layout).create();
				
		Button use_zxing = (Button)layout.findViewById(R.id.btn_choose_zxing);		
		use_zxing.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				

				// Removed so the dialog is rebuilt with a fresh checkbox if shown again.
				removeDialog(10);	
				// Choosing zxing always suppresses this dialog from then on.
				setShowPref(layout, true);
        		
        		SharedPreferences d_prefs = PreferenceManager.getDefaultSharedPreferences(GroceriesListActivity.this);
        		SharedPreferences.Editor editor = d_prefs.edit();
    		    editor.putBoolean("preference_use_zxing_barcode_scanner", true);
    		    editor.commit();
        		use_zxing_ = true;	            	
            	// performClick runs the click handler at once, so this flag is true only during
            	// that call and is reset just after.
            	is_dont_show_choose_barcode_dialog_ = true;
            	
            	// Without the external scanner installed, its market search opens instead of
            	// scanning.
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
            	// Choosing the built-in scanner records the checkbox as the user left it.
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
	
	
	private Dialog createUseMultiscanDialog(){
		
		AlertDialog use_multiscan_dialog = new AlertDialog.Builder(this)
        .setMessage(R.string.msg_use_multiscan)
        .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            
        	public void onClick(DialogInterface dialog, int whichButton) {
            
        		// on YES remember this settings and use multiscan as barcode scanner activity
            	use_multiscan_ = true;
            	// Static, so either answer stops this question for as long as the process lives.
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
	
	
	private Dialog createWaitDialog(){
		
    	// ProgressDialog extends AlertDialog, so the cast below is valid.
    	Dialog wait_dialog = new ProgressDialog(this);
    	((AlertDialog)wait_dialog).setMessage(getString(R.string.msg_wait_short));
   	    ((ProgressDialog)wait_dialog).setIndeterminate(true);
		// Not cancelable, so only code can close it.
		wait_dialog.setCancelable(false);
		return wait_dialog;
	}	
	
}
