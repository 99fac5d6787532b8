/*
 * Edits an existing store or creates a new one, and hands the outcome back to the calling screen
 * as a result intent rather than writing deletions itself. onCreate reads the store id and the
 * related product and shopping list ids from the launching intent and prefills the name and coupon
 * when a store id is given. Save trims the name, rejects empty or duplicate names through
 * SharedFunction.searchFiledToTable, then inserts or updates the Stores row. Delete counts
 * dependent StoreItem rows before showing a confirmation dialog. The ids and the current instance
 * are kept in static fields so that the static updateAfterSync can close this screen when a sync
 * removes the product, list or list item it was opened for.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.flurry.android.FlurryAgent;

public class ShopEditActivity extends Activity implements View.OnClickListener{
	public static final String NAME_EXTRA_DATA = "id_new_shop";
	public static final String ACTION_CANCEL = "cancel";
	public static final String SELLS_EXTRA = "sells_what";
	public static final int CODE_ENTER_KEY = 66;
	private ImageView imv_store_sells;
	private EditText te_name, te_coupon;
	/**
	 * Static so that updateAfterSync, which has no instance, can read the ids; each onCreate
	 * overwrites them with the newest launch's extras, defaulting to -1.
	 */
	private static long product_id_ = -1;
	private static long list_id_ = -1;
	/**
	 * Points at the live instance between onCreate and onDestroy; updateAfterSync does nothing
	 * while it is null.
	 */
	private static Context context_;	
    /**
     * Constant used to identify the dialog that is shown when there are depend items
     */
    public static final int DLG_DELETE_INDEPENDENT_STORE = 400;
    /**
     * Constant used to identify the dialog, for store sells probably this item or all items from shop list
     */
    public static final int DLG_STORE_SELLS = 500;
	/**
	 * -1 means a new store: save then inserts instead of updating, and the uniqueness check skips
	 * no existing row.
	 */
	private static long id_shop; // Shop ID

    /**
     * Variable for holding the number of depend items
     */
    private int count_depend_items_ = 0;
    
    /**
     * Alert dialog for attenting to delete store when there are depend items
     */
    private AlertDialog attention_delete_store_;
    
    /**
     * TextView id=R.id.create_store_sells_what. Displays what stock sells.
     */
    private TextView txt_sells_what_;
    
    /**
     * Assigned only at the end of onCreate, and read in onResume and onStop.
     */
    private UpdateEngine uengine_;

    @Override
    public void onResume() {
        super.onResume();
        SharedFunction.setOrientation(this);
        // 10 marks this screen as the foreground activity for the update engine
        uengine_.setForegroundActivity(10);
        Log.w("SHOPEDIT", "ON RESUME");
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, GroceryGadgetApplication.FLURRY_KEY);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // Only resets the marker if it still holds this screen's value 10, so a value set by
        // another screen in the meantime is left alone.
        if( uengine_.getForegroundActivity() == 10 )
        	uengine_.setForegroundActivity(
					UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);
        Log.w("SHOPEDIT", "ON STOP");

    }
    
    /**
     * The long labels fill the choice dialog, while the short labels below are what
     * txt_sells_what_ displays; save compares that text with ALL_ITEMS_ to build SELLS_EXTRA.
     */
    private final String THIS_ITEM_SPINNER = "Sells this item";
    private final String ALL_ITEMS_SPINNER = "Sells all items";
    private final String THIS_ITEM_ = "This item";
    private final String ALL_ITEMS_ = "All items";
    /**
     * Variable for holding the choice items of the store sells dialog.
     */
    private final CharSequence[] store_sells_ = {THIS_ITEM_SPINNER,ALL_ITEMS_SPINNER};
    /**
     * Variable for holding the checked position number.
     */
    private int choice_ = 0;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_edit_shop);
		setTitle(R.string.wnd_title_edit_stores);
		
		Intent intent = getIntent();

		// -1 is the fallback for each absent extra.
		id_shop = intent.getLongExtra("StoreEdit", -1);
		product_id_ = intent.getLongExtra("com.soldevel.android.grocerygadget.product_id", -1);
		list_id_ =  intent.getLongExtra("com.soldevel.android.grocerygadget.shoplist_id", -1);

		Button btn_save = (Button) findViewById(R.id.bt_shop_edit_save);
		Button btn_cancel = (Button) findViewById(R.id.bt_shop_edit_cancel);
		Button btn_delete = (Button) findViewById(R.id.bt_shop_delete);
		
		
		te_name = (EditText) findViewById(R.id.shop_edit_name);
		te_coupon = (EditText) findViewById(R.id.shop_edit_coupon);
		
		imv_store_sells = (ImageView)findViewById(R.id.btn_edit_sells_what);
		txt_sells_what_ = (TextView)findViewById(R.id.create_store_sells_what);
		if (id_shop != -1)	{
			Uri uri = ContentUris.withAppendedId(Stores.CONTENT_URI, id_shop);			
			Cursor cursor = managedQuery(uri, null,null, null, null);
			// The query assumes the row for id_shop exists; moveToFirst is needed before reading
			// columns.
			cursor.moveToFirst();
			te_name.setText(cursor.getString(cursor.getColumnIndex("name")));
			te_coupon.setText(cursor.getString(cursor.getColumnIndex("coupon")));
			btn_delete.setEnabled(true);
		}
		else 
		{
			btn_delete.setEnabled(false);
		}
		
		// select all text
		te_name.selectAll();
		
		btn_delete.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		

		imv_store_sells.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				showDialog(DLG_STORE_SELLS);
            }
        });
		txt_sells_what_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				showDialog(DLG_STORE_SELLS);
            }
        });
		
		// Called together with setOrientation so the screen opens ready for typing in the
		// preferred orientation.
		SharedFunction.showKeyboard(this);

		SharedFunction.setOrientation(this);
		context_=this;
		uengine_ = UpdateEngine.getInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if no newer instance has already replaced it, since a
		// new instance's onCreate can run before an old one's onDestroy.
		if (context_ == this)
			context_ = null;
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if( event.isSystem() )
		{
			return super.dispatchKeyEvent(event);
		}
		// Enter key events never reach super, so the text fields do not receive them; system keys
		// are passed through first.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			return false;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	public void onClick(View v)	 
	{	
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.bt_shop_edit_save:		
			// Leading and trailing spaces are cut before validation, so "  Corner  " is checked
			// and stored as "Corner".
			String name= SharedFunction.removeSpace(te_name.getEditableText().toString());			
			final String coupon = te_coupon.getEditableText().toString();

			// id_shop is the record to skip, so saving an edited store under its unchanged name
			// does not count as a duplicate.
			int result = SharedFunction.searchFiledToTable(name, getContentResolver(), Stores.CONTENT_URI, "name", String.valueOf(id_shop));
			// An empty or all-space name becomes "" after trimming, and searchFiledToTable answers
			// RESULT_BAD_INPUT_PARAM.
			if (result == SharedFunction.RESULT_BAD_INPUT_PARAM) {
				Toast.makeText(this, R.string.message_store_empty, Toast.LENGTH_LONG).show();
				break;
			}
			
			// Every result other than RESULT_FALSE blocks the save, including RESULT_TRUE (name
			// taken) and RESULT_NULL_POINTER (query failed).
			if (result != SharedFunction.RESULT_FALSE) {
				String text = getString(R.string.message_invalid_store, name);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				break;
			}			
			
			String t_coupon;
			if (coupon == null || coupon.length() == 0)
				t_coupon="";
			else
				t_coupon = coupon;

			SharedFunction.hideKeyboard(this);
			
	    	// save
			Uri uri = ContentUris.withAppendedId(Stores.CONTENT_URI, id_shop);
			ContentValues values = new ContentValues();
			Uri newuri = Uri.EMPTY;
			values.put("name", name);
			values.put("coupon", t_coupon);
			long id_;
			if (id_shop == -1) {
				  newuri = getContentResolver().insert(Stores.CONTENT_URI,
						   values);
				  // The new row id is parsed from the last path segment of the URI returned by
				  // insert.
				  id_= Long.valueOf( newuri.getLastPathSegment());
			}
			else // edit
			{
				getContentResolver().update(uri, values, null, null);	
				id_ = id_shop;
			}
			values.clear();
			intent.putExtra(NAME_EXTRA_DATA, id_);
			// The action tells the caller whether a store was edited or inserted; the id sits
			// under NAME_EXTRA_DATA in both cases.
			if (id_shop!=-1)
				intent.setAction(Intent.ACTION_EDIT);
			else
			{
				intent.setAction(Intent.ACTION_INSERT);
				// Only inserts carry SELLS_EXTRA: true when the label reads "All items", false for
				// "This item" or any other text.
				intent.putExtra(SELLS_EXTRA,(txt_sells_what_.getText().toString().equals(ALL_ITEMS_)));
			}
			setResult(RESULT_OK,intent);
			
			// return 
			finish();						

			break;
		case R.id.bt_shop_delete:
			SharedFunction.hideKeyboard(this);
			DeleteStore();
			break;
		case R.id.bt_shop_edit_cancel:
			SharedFunction.hideKeyboard(this);
			intent.setAction(ACTION_CANCEL);
			setResult(RESULT_CANCELED, intent);
			// return 
			finish();
			break;		
		default:
			break;
		}
	}

	/**
	 * Counts StoreItem rows linked to this store and then asks for confirmation; the actual
	 * deletion is left to the caller that receives ACTION_DELETE.
	 */
	private void DeleteStore()	{
		// check depend items on shop

		Cursor cursor = getContentResolver().query(StoreItem.CONTENT_URI,
				null, "store" + " = " + id_shop,
				null, null);

		if (cursor != null)
        {
			cursor.moveToFirst();
	        // get items count
			count_depend_items_ = cursor.getCount();
	        cursor.close();
	
	        // After the first showDialog the dialog is reused without onCreateDialog running
	        // again, so its message has to be refreshed here for the new count.
	        if( attention_delete_store_ != null )
	        {
	        	attention_delete_store_.setMessage( getMessageDialogDeleteStore() );
	        }
	        // show dialog
	        showDialog(DLG_DELETE_INDEPENDENT_STORE);
        }
	}
		
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
         
        case DLG_DELETE_INDEPENDENT_STORE:
        	dialog = createWarningDeleteIndependStore();
        	break;
        case DLG_STORE_SELLS:
        	dialog = createDialogStoreSells();
        	break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    /**
     * This function retrieve text of dialog window at deleting store 
     * @return String - message
     */
	private String getMessageDialogDeleteStore() {
		Uri uri = ContentUris.withAppendedId(Stores.CONTENT_URI, id_shop);
		Cursor cursor = managedQuery(uri, null,null, null, null);
		String str = "";
		if (cursor == null) {
			str =" ";
		} else {
		cursor.moveToFirst();
		String name_stote = cursor.getString(cursor.getColumnIndex("name"));
		// A count of 0 yields a message that names the store; otherwise the message reports how
		// many dependent items exist.
		str = count_depend_items_ == 0 ? getString(R.string.attention_delete_independ_shop, name_stote):
		getString(R.string.attention_delete_shop,
				String.valueOf(count_depend_items_));
		}
		return str;
	}
	
    /**
     * This function retrieve which stock component in list sells
     * @return AlertDialog dialog
     */
    private Dialog createDialogStoreSells() {
        return new AlertDialog.Builder(this)
        .setSingleChoiceItems( store_sells_, choice_, new DialogInterface.OnClickListener()
        {
			// The chosen row index selects a long label, which is mapped to its short label for
			// display, and the index is stored in choice_.
			public void onClick(DialogInterface dialog, int which) {
				if(which != AlertDialog.BUTTON1 ){
					String str = (String) store_sells_[which];
					
					txt_sells_what_.setText(str.equals(ALL_ITEMS_SPINNER) ? 
												ALL_ITEMS_ : 
												THIS_ITEM_);
					choice_ = which;
				}
				// Closes the dialog after any tap, so a single tap both chooses and dismisses.
				dismissDialog(DLG_STORE_SELLS);
			}
			})
          .create();
    }
    
    /**
     * This function creates a warning dialog to remove stock
     * @return Dialog dialog
     */
    private Dialog createWarningDeleteIndependStore() {

    	String message = getMessageDialogDeleteStore();
    	
    	// Kept in a field so DeleteStore can update the message on later deletes.
    	attention_delete_store_ = new AlertDialog.Builder(this)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setTitle(android.R.string.dialog_alert_title)
    	.setMessage(message)
    	.setPositiveButton(R.string.text_Delete,
    			new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {	
    			Intent intent = new Intent();
    			// The store id is sent back under the same "StoreEdit" key used to open the
    			// screen.
    			intent.putExtra("StoreEdit", id_shop);
    			intent.setAction(Intent.ACTION_DELETE);
    			setResult(RESULT_OK, intent);
    			finish();
    		}
    	})
    	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {

    		}
    	})
    	.create();
    	return attention_delete_store_;
    }
    
	/**
	 * Each of the three checks below closes the screen with RESULT_CANCELED and the CloseKey extra
	 * when its row is missing, hiding the keyboard and dropping the cached sells dialog first.
	 */
	public static void updateAfterSync() {
    	Log.w("LISTS", "UPDATE AFTER SYNC");
		Intent intent = new Intent();
		intent.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);
		if( context_ != null ) {
	        Cursor cursor = context_.getContentResolver().query(Products.CONTENT_URI,
					new String[] { "_id", "name"},
					"_id" + "=" + product_id_, null, null);	        
	        // The product the screen was opened for is missing, or the query failed.
	        if( cursor == null || cursor.getCount() <= 0 ) {	        
		        ((ShopEditActivity)context_).removeDialog(DLG_STORE_SELLS);
		        ((ShopEditActivity)context_).setResult(RESULT_CANCELED, intent);
				((ShopEditActivity)context_).finish();
				if (cursor != null)
					cursor.close();
				SharedFunction.hideKeyboard(context_);	        	
	        } else {
	        	cursor.close();
	        }
	        
	        // The shopping list is checked independently of the product result.
	        cursor = context_.getContentResolver().query(ShoppingLists.CONTENT_URI,
	        				new String[] { "_id", "name" },
	        				"_id" + "=" + list_id_, null, null);
	        if( cursor == null || cursor.getCount() <= 0 ) {	        
		        ((ShopEditActivity)context_).removeDialog(DLG_STORE_SELLS);
		        ((ShopEditActivity)context_).setResult(RESULT_CANCELED, intent);
				((ShopEditActivity)context_).finish();
				if (cursor != null)
					cursor.close();
				SharedFunction.hideKeyboard(context_);	        	
	        } else {
	        	cursor.close();
	        }	        
	        // Checks that the product is still an item on the shopping list, matching both ids in
	        // one row.
	        cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI,
    				new String[] { "_id" },
    				"shoppingList" + "=" + list_id_ + " AND " +
    				"item" + "=" + 
    				product_id_, null, null);
	        if( cursor == null || cursor.getCount() <= 0 ) {	        
		        ((ShopEditActivity)context_).removeDialog(DLG_STORE_SELLS);
		        ((ShopEditActivity)context_).setResult(RESULT_CANCELED, intent);
				((ShopEditActivity)context_).finish();
				if (cursor != null)
					cursor.close();
				SharedFunction.hideKeyboard(context_);	        	
	        } else {
	        	cursor.close();
	        }	        
		}
    }
}
