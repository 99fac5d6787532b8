/*
 * Shows the values of one field of a product (brand, category, or the aisle category in one store)
 * as a list, and lets the user pick one with a checkbox, rename one by tapping its row, add a new
 * one, or, for aisles, drag rows to reorder them. Which field and which product, list and store
 * come from the launching intent in onCreate, and these are kept in static fields that the static
 * helpers, the worker thread and updateAfterSync all read, so onCreate must set type_field_,
 * product_id_, store_id_ and context_ before prepareCursor and getSelectValue run. Database writes
 * for add, rename and check run on a PreloadingThread, which posts a started message and then a
 * finished message to msg_handler_ on the UI thread. That handler shows and hides the waiting
 * dialog, returns the written value to the caller for add and check, and refreshes the list after
 * a rename.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.Aisle;
import com.soldevel.android.grocerygadget.database.Brand;
import com.soldevel.android.grocerygadget.database.Categories;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.flurry.android.FlurryAgent;

import java.security.InvalidParameterException;
import java.util.HashMap;

/**
 * This activity allows user to edit or pick for list item from 
 * 1. Brand list
 * 2. Category list
 * 3. Aisle categories list
 */
public class GroceryGadgetAisle extends ListActivity
{
	private static final String CLASSNAME = "GroceryGadgetAisle";
	public static final String EXTRAKEY = ".field_value";
	/**
	 * Values of type_field_, chosen from the intent's edit_field extra; INVALID_FIELD makes
	 * onCreate finish the activity.
	 */
	private static final int INVALID_FIELD = -1;
	private static final int EDIT_BRAND = 0;
	private static final int EDIT_CATEGORY = 1;
	private static final int EDIT_AISLE = 2;
	/**
	 * Dialog id passed to showDialog and built in onCreateDialog.
	 */
	private static final int DLG_WAITING = 1;
	
    /**
     * MODE_EDIT shows a checkbox on each row; MODE_MOVE shows drag icons instead and turns the two
     * buttons into Cancel and Done.
     */
    private static final int MODE_EDIT   = 0;
    private static final int MODE_MOVE   = 1;
    
    /**
     * Message codes that PreloadingThread posts to msg_handler_.
     */
    private static final int MSG_ACTION_STARTED  = 201;
    private static final int MSG_ACTION_FINISHED = 202;
	
    /**
     * Each code serves both as the startActivityForResult request code and as the PreloadingThread
     * request_key_ that selects which write runs.
     */
    private static final int REQUEST_ADD_NEW_VALUE = 257;
    private static final int REQUEST_EDIT_VALUE    = 258;
    private static final int REQUEST_CHECK_VALUE   = 259;
    
    /**
     * These statics are shared with the static helpers and updateAfterSync; each new instance
     * overwrites them in onCreate.
     */
    private static ListView   list_;
    private static int        mode_edit_ = MODE_EDIT;
    private static Cursor     cursor_;
    /**
     * Text of the row being edited; an empty string stands for the placeholder row whose records
     * hold no value.
     */
    private static String     old_aisle_value_;
    private static Context    context_;
    
    // Product Id
    private static long       product_id_;
    /**
     * Used only by updateAfterSync to check that the shopping list and its item for this product
     * still exist.
     */
    private static long       list_id_;    
    private static int        store_id_;
    // it contains selected value
    private static String     select_value_;
    //flag what kind of field we edit
    private static int        type_field_;
    
    /**
     * Registered with foreground id 7 while this screen is visible.
     */
    private UpdateEngine uengine_;
    
    // wating dialog
    private ProgressDialog    waiting_dlg_;
	
	// worker thread for database updates
	PreloadingThread          thread_;
	// mapped order of moving item(s)
	private HashMap<String, Long> old_lists_sequence_ = new HashMap<String, Long>();
	private Handler           msg_handler_;
	/**
	 * List position of the tapped row, which setEditValue uses to find a product category when an
	 * aisle rename is empty.
	 */
	private int               edit_position_;
	Button btn_add_;
	Button btn_manage_;

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reapplied on each resume as well as at the end of onCreate.
		SharedFunction.setOrientation(this);
		
		uengine_.setForegroundActivity(7);
		Log.w("AISLE", "ON RESUME");
	}
	
    @Override
    protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, GroceryGadgetApplication.FLURRY_KEY);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		// Cleared only if the id is still 7, so a registration made by another screen in the
		// meantime is not overwritten.
		if(uengine_.getForegroundActivity() == 7)
		{
			uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);
		}
		Log.w("AISLES", "ON STOP");
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	GroceryGadgetLog.Log("GroceryGadgetAisle onCreate()  Start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_edit_categ);

        btn_add_ = (Button) findViewById(R.id.btn_done_edit_lists);
        btn_manage_ = (Button) findViewById(R.id.btn_discard_edit_lists);
        
        // Find out about coming instructions
        final Intent intent = getIntent();
        // The field type arrives as a suffix string, and the ids default to -1 when the extra is
        // absent.
        String str_type_field = intent.getStringExtra("com.soldevel.android.grocerygadget.edit_field");
        product_id_  = intent.getLongExtra("com.soldevel.android.grocerygadget.product_id", -1);
        list_id_     = intent.getLongExtra("com.soldevel.android.grocerygadget.ListId", -1);
        if ( (store_id_ == -1) && ( type_field_ == EDIT_AISLE) )
        {
        	throw new InvalidParameterException("Store ID is not specified.");
        }
        // The product and the list are both required; a missing id throws instead of opening an
        // empty editor.
        if (product_id_ == -1)
		{
			throw new InvalidParameterException("Product ID is not specified.");
		}
        if(list_id_ == -1)
        {
        	throw new InvalidParameterException("List ID is not specified.");
        }
        // The suffix decides the field type, the add button label and the title; only the aisle
        // type enables the manage (reorder) button.
        if (str_type_field.compareTo(".brand") == 0)
        {
        	type_field_ = EDIT_BRAND;
        	btn_add_.setText(R.string.btn_newbrand);
        	btn_manage_.setEnabled(false);
        	
        	setTitle(R.string.wnd_title_edit_brand);
        } else if(str_type_field.compareTo(".aisle") == 0)
        {
        	// A store id is read only for aisles, since only StoreItem rows are per store.
        	store_id_ = intent.getIntExtra("com.soldevel.android.grocerygadget.store", -1);
        	type_field_ = EDIT_AISLE;
        	btn_add_.setText(R.string.btn_newaisle);
        	btn_manage_.setEnabled(true);
        	
        	setTitle(R.string.btn_editailse);
        } else if(str_type_field.compareTo(".category") == 0)
        {
        	type_field_ = EDIT_CATEGORY;
        	btn_add_.setText(R.string.btn_newcategory);
        	btn_manage_.setEnabled(false);
        	
        	setTitle(R.string.btn_editcategory);
        } else
        {
        	type_field_ = INVALID_FIELD;
        	finish();
        }
        
        // updating control;
        uengine_ = UpdateEngine.getInstance();
        // creating shared context
        context_ = this;
        // get cursor with all values for field
        if (cursor_ != null && !cursor_.isClosed())
        {
        	cursor_.close();
        }
        // prepareCursor and getSelectValue read type_field_, store_id_ and context_, so they must
        // run after those are set above.
        cursor_ = prepareCursor(cursor_);
        // A null result means the list is empty or the product has no matching row, and the
        // activity then finishes.
        select_value_ = getSelectValue(cursor_);
        if (select_value_ == null)
        {
        	finish();
        }

        // Reset because the static mode may still be MODE_MOVE from an earlier instance.
        mode_edit_ = MODE_EDIT;
        ListAdapter adapter = new AisleListsAdapter(this, cursor_);
        setListAdapter(adapter);

        list_ = getListView();
        list_.setOnItemClickListener(new OnSListItemClickListener());
        
        btn_manage_.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		// The first press enters move mode; a press while already in move mode is Cancel
        		// and restores the saved order.
        		if (mode_edit_ != MODE_MOVE)
        		{
	        		mode_edit_ = MODE_MOVE;
	        		setButtonMode();
	        		
	        		// saving and restoring list in case cancel pressed
	                old_lists_sequence_.clear();
	            	Cursor cursor = ((CursorAdapter)list_.getAdapter()).getCursor();
	        		int listSize = cursor.getCount();
	        		int catcolidx = cursor.getColumnIndexOrThrow("category");
	        		int seccolidx = cursor.getColumnIndexOrThrow("sequence");
	        		for (int count=0; count < listSize; ++count)
	        		{
	        			cursor.moveToPosition(count);
	        			old_lists_sequence_.put(cursor.getString(catcolidx), cursor.getLong(seccolidx));
	        			// The drop listener takes the sequences for list positions, and new aisles have
	        			// none yet, so each aisle gets its position
	        			ContentValues position = new ContentValues();
	        			position.put("sequence", count);
	        			// The update matches every StoreItem row of that category in the store, so
	        			// all items of one aisle share the new number; rows with no category are
	        			// not renumbered.
	        			if (cursor.getString(catcolidx) != null)
	        				getContentResolver().update(StoreItem.CONTENT_URI, position, "category LIKE ? AND store= ?", new String[] {cursor.getString(catcolidx), String.valueOf(store_id_)});
	        		}
	        		// Requery so the cursor holds the renumbered sequences before any drop reads
	        		// them.
	        		cursor.requery();
	        		// end saving and restoring
	        		// set drop listener
	        		if (((TouchInterceptor)list_).getDragListener() == null)
	                {
	        			((TouchInterceptor)list_).setDropListener(dropListener_);
	                }
        		} else
        		{
        			// cancel operation
        			restoreList();
        			mode_edit_ = MODE_EDIT;
        			setButtonMode();
        		}
    			((AisleListsAdapter)list_.getAdapter()).notifyDataSetInvalidated();;
        	}
        });
        
        btn_add_.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		//Restoring the list
        		if( mode_edit_ == MODE_MOVE )
        		{
        			mode_edit_ = MODE_EDIT;
            		setButtonMode();
            		((AisleListsAdapter)list_.getAdapter()).notifyDataSetInvalidated();
        		} else
        		{
               
        			// Opens the text editor prefilled with old_aisle_value_; the entered text
        			// comes back through onActivityResult as REQUEST_ADD_NEW_VALUE.
        			Intent intent = new Intent(GroceryGadgetAisle.this, TextFieldEditActivity.class);
        			intent.putExtra("com.soldevel.android.grocerygadget.WindowTitle", R.string.new_aisle);
                	intent.putExtra("com.soldevel.android.grocerygadget.TextField", old_aisle_value_);
                	startActivityForResult(intent, REQUEST_ADD_NEW_VALUE);
        		}
        	}
        });
        
        // initialize handler for manage messages from thread(s) 
        msg_handler_ = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case MSG_ACTION_STARTED:
				{
					showDialog(DLG_WAITING);
					break;
				}
				case MSG_ACTION_FINISHED:
				{
					// msg.obj is the thread itself, carrying its request key and the value it
					// wrote.
					PreloadingThread finished = (PreloadingThread) msg.obj;
					dismissDialog(DLG_WAITING);
					finished.interrupt();
					
					// Add and check return the stored value to the caller under field_value and
					// close the screen; a null value is sent as an empty string.
					if(finished.request_key_ == REQUEST_ADD_NEW_VALUE || finished.request_key_ == REQUEST_CHECK_VALUE)
					{
						String value = finished.value_;
						if (value ==null)
						{
							value = "";
						}
						final Intent intent = new Intent();
				        intent.putExtra("com.soldevel.android.grocerygadget.field_value", value);
				        
				        setResult(RESULT_OK, intent);
				        finish();
					}
					
					// A rename keeps the screen open and requeries so the list shows the new name.
					if(finished.request_key_ == REQUEST_EDIT_VALUE)
					{
						((CursorAdapter)list_.getAdapter()).getCursor().requery();
					}
					break;
				} 
				default:
					break;
				}
			}
		};
        SharedFunction.setOrientation(this);
    }
    
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			case DLG_WAITING:
			{
				// Built lazily on the first showDialog(DLG_WAITING) and reused afterwards; it is
				// cancelable, so the user can dismiss it while the thread keeps running.
				waiting_dlg_ = new ProgressDialog(this);
				waiting_dlg_.setMessage(getString(R.string.msg_wait));
				waiting_dlg_.setIndeterminate(true);
				waiting_dlg_.setCancelable(true);
				dialog = waiting_dlg_;
				break;
			}
			default:
				  dialog = null;
		}
		return dialog;
	}
	
	
    
    /**
     * Reset buttons under window title depending on mode
     */
    private void setButtonMode()
    {
    	// The move-mode labels show Cancel on the manage button and Done on the add button; the
    	// edit-mode labels restore them.
    	if(mode_edit_ == MODE_MOVE)
    	{
    		btn_manage_.setText(R.string.btn_cancel);
    		btn_add_.setText(R.string.done);
    	}
    	if(mode_edit_ == MODE_EDIT)
    	{
    		btn_manage_.setText(R.string.manage_list);
    		btn_add_.setText(R.string.new_aisle);
    	}
    }
    
    /**
     * Get selected value of field
     *  
     * @param cursor - cursor with list of values for selected type of field
     * @return selected value
     */
    private static String getSelectValue(Cursor cursor)
    {
		// The list cursor is checked only for being non-empty; the value itself is read from the
		// product row for brand or category, or from this product's StoreItem row in the store for
		// aisles.
		String retValue = null;
		Uri table_uri = Products.CONTENT_URI;
		String name_field = "category";
		String condition =  "_id = " + product_id_;
		
    	if(cursor != null && cursor.getCount() != 0)
    	{
        	cursor.moveToFirst();
        	
        	if(type_field_ == EDIT_BRAND)
        	{// brand selected
        		name_field = "brand";
        	
        	} else if(type_field_ == EDIT_AISLE)
        	{// Aisle category
        		table_uri = StoreItem.CONTENT_URI;
        		condition = "store = " + store_id_ + " AND ( item = " + product_id_ + " ) ";
            	name_field = "category";
           	}
        	
           	Cursor tmp_cursor = context_.getContentResolver().query(table_uri, null, 
        			condition, null, null);
           	
           	// Getting parent table
           	
        	if(tmp_cursor != null)
        	{
        		// No matching row gives null, while a row with a null column gives an empty
        		// string, which matches the placeholder row in bindView.
        		if (tmp_cursor.getCount() == 0)
        		{
        			tmp_cursor.close();
        			tmp_cursor = null;
        		}else
        		{
        			tmp_cursor.moveToFirst();
    	        	int index = tmp_cursor.getColumnIndex(name_field);
    	        	String value = tmp_cursor.getString(index);
    	        	tmp_cursor.close();
    	        	if (value == null)
    				{
    					value = "";
    				}
    	        	retValue = value;
        		}
        	}
        }
		return retValue;
	}
	
    /** 
     * Cursor of requested values by type of field
     * 
     * @return cursor
     */
	private static Cursor prepareCursor(Cursor cursor_)
	{
		// Categories and brands are read from their own tables sorted by name; aisles come from
		// the store's Aisle rows sorted by sequence, and the store and item columns are needed
		// later by the drop listener and restoreList.
		Uri table_uri   = null;
		String selection = "";
		String sort_value = "";
		String [] projection = null;
		
		if (type_field_ == EDIT_CATEGORY)
		{
			table_uri = Categories.CONTENT_URI;
			projection = new String []{"_id", "category"};
			sort_value = "category ASC";
		} else if(type_field_ == EDIT_BRAND)
		{
			table_uri = Brand.CONTENT_URI;
			projection = new String []{"_id", "brand"};
			sort_value = "brand ASC";
		} else if (type_field_ == EDIT_AISLE)
		{
			table_uri = Aisle.CONTENT_URI;
			selection = "store = " + store_id_;
			projection = new String []{"_id", "category", 
					"sequence", "store", "item"};
			sort_value  = "sequence ASC ";
		}

		Cursor c = context_.getContentResolver().query(table_uri, projection, selection, null, sort_value);
		
		// A null cursor from the resolver is reported as an exception rather than producing an
		// empty list.
		if(c == null)
		{
			throw new InvalidParameterException("Invalid Product ID specified.");
		}
		
		return c;
	}
	
	/**
	 * Processing requests after two different types of activities finished
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
			case REQUEST_ADD_NEW_VALUE:
			{
				// Only a confirmed edit creates a value; the write itself runs on the worker
				// thread.
				if(RESULT_OK == resultCode)
				{
					// create new one;
					String value = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
					thread_ = new PreloadingThread(msg_handler_, REQUEST_ADD_NEW_VALUE, value);
					thread_.start();
				}
				break;
			} case REQUEST_EDIT_VALUE:
			{
				if(RESULT_OK == resultCode)
				{
					String value = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
			        // edit value
					if(value == null || old_aisle_value_ == null || old_aisle_value_.compareTo(value) != 0)
					{
				        thread_ = new PreloadingThread(msg_handler_, REQUEST_EDIT_VALUE, value);
						thread_.start();
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Renames old_aisle_value_ to value in every record that holds it. For brand and category it
	 * scans all products and updates them by _id; for aisles it scans the store's StoreItem rows
	 * and updates by item and store. For example, renaming "Dairy" to "Milk" in an aisle list
	 * updates every StoreItem row in that store whose category is exactly "Dairy"; renaming the
	 * placeholder row (old value "") updates the rows with a null category.
	 */
	private void setEditValue(String value)
	{
		String name_field = "";
		Uri table_uri = Products.CONTENT_URI;
		String condition = "";
		String id_name = "_id";
		ContentValues values = new ContentValues();
		int i=0;
		Cursor cursor = null;
		
		// Flag a rename in progress
		Cabinet.is_rename_ = true;
		
		if(type_field_ == EDIT_CATEGORY)
    	{
    		name_field = "category";
    		cursor = getContentResolver().query(Products.CONTENT_URI,new String []{"_id", "category"},
    				null, null, null);
    	} else if(type_field_ == EDIT_BRAND)
    	{
    		name_field = "brand";
    		cursor = getContentResolver().query(Products.CONTENT_URI,new String []{"_id", "brand"},
    				null, null, null);
    	} else if(type_field_ == EDIT_AISLE)
    	{
    		table_uri = StoreItem.CONTENT_URI;
    		name_field = "category";
    		id_name    = "item";
    		condition  = " AND ( store = " + store_id_ + " )";
    		
    		// Clearing the name of the product's own aisle falls back to the category of the
    		// product shown at the tapped position.
    		if( value == null || (value.length() == 0 && select_value_.compareTo(old_aisle_value_) == 0) )
    		{
    			// selected value does not exists anymore
    			value = getProductCategoryForAisle(edit_position_, getContentResolver());
    		}
    		
   			cursor = getContentResolver().query(StoreItem.CONTENT_URI,new String []
    		    {"_id", "category", "item"},
    			"store = " + store_id_, null, null);
    	}
		
		cursor.moveToFirst();
		
		// If the renamed value is the current selection, select_value_ follows it so the checkbox
		// stays on the same row.
		if(select_value_.compareTo(old_aisle_value_) == 0)
		{// selected
			if(value == null)
			{
				select_value_ = "";
			} else
			{
				select_value_ = value;
			}
		}
		// an empty value is stored as null
		values.put(name_field, (value == null || (value.length() == 0)) ?null:value);
		// Starts at position 0 from moveToFirst; moveToPosition returns false past the last row,
		// which ends the loop.
		do 
		{
			String current_value = cursor.getString(cursor.getColumnIndexOrThrow(name_field));
			// records without a value are updated when the empty value is edited
			if (current_value == null && old_aisle_value_.length() == 0)
			{
				long field_id=cursor.getLong(cursor.getColumnIndexOrThrow(id_name));
				getContentResolver().update(table_uri, values, 
					id_name + " = " + field_id + condition, 
					null);
			} else if (current_value != null && 
					old_aisle_value_.compareTo(current_value) == 0)
			{
				//editing proper record
				long field_id=cursor.getLong(cursor.getColumnIndexOrThrow(id_name));
				getContentResolver().update(table_uri, values, 
					id_name + " = " + field_id + condition, 
					null);
			}
			
			i++;
		}while(cursor.moveToPosition(i));

		cursor.close();
		// Clearing the rename flags
		Cabinet.is_rename_ = false;
		Cabinet.is_already_renamed_ = false;
	}
	
	/**
	 * If value has not selected in the Aisle group it is called
	 * return name of product category
	 * @return name of product category
	 */
	private static String getProductCategoryForAisle(int pos_list, ContentResolver cr)
	{
		// A non-negative position looks up the item at that row of the store's aisle list, sorted
		// by sequence just like the displayed list (for example, 2 gives the third row); -1 uses
		// product_id_. It returns that product's category, or null if the lookup finds nothing.
		String category_product = null;
		long id_product;
		if(pos_list > -1)
		{
			Cursor cursor = cr.query(Aisle.CONTENT_URI, 
					null, "store = " + store_id_, null,  
					"sequence ASC " );
			
			if(cursor == null) return category_product;
			if(cursor.getCount() < pos_list) 
				{
					cursor.close();
					return category_product;
				}
			
			cursor.moveToPosition(pos_list);
			id_product = cursor.getLong(cursor.getColumnIndex("item"));
			cursor.close();
		} else 
		{
			id_product = product_id_;
		}


    	Cursor tmp_cursor = cr.query(Products.CONTENT_URI, new String []{"_id", "category"}, 
    			"_id = " + id_product, 
    			null, null);
    	if(tmp_cursor != null)
    	{
    		if (tmp_cursor.getCount() == 0)
    		{
    			tmp_cursor.close();
    		}else
    		{
	    		tmp_cursor.moveToFirst();
	    		category_product = tmp_cursor.getString(tmp_cursor.getColumnIndex("category"));
	    		tmp_cursor.close();
    		}
    	}
		
		return category_product;
	}
	
	/**
	 * Writes a newly typed value to this product only: brand or category in Products, or its
	 * StoreItem category in the store for aisles. An empty aisle value falls back to the product
	 * category, empty becomes null, and the aisle sequence is cleared so the new aisle has no
	 * place until manage mode numbers it. It returns what was stored, which the handler passes
	 * back to the caller.
	 */
	private static String setNewValue(String value, ContentResolver cr)
	{
		String name_field = "";
		Uri table_uri = Products.CONTENT_URI;
		String condition =  "_id = " + product_id_;
		ContentValues values = new ContentValues();
    	if(type_field_ == EDIT_CATEGORY)
    	{
    		name_field = "category";
    	} else if(type_field_ == EDIT_BRAND)
    	{
    		name_field = "brand";
    	} else if(type_field_ == EDIT_AISLE)
    	{
    		table_uri = StoreItem.CONTENT_URI;
    		name_field = "category";
    		condition  = "store = " + store_id_ + " AND ( item = " + product_id_ + " )";
    		// an empty value falls back to the product category
    		if( value == null || (value.length() == 0) )
    		{
    			value = getProductCategoryForAisle(-1, cr);
    		}
    	}

    	value = (value != null && value.length() == 0) ?null:value;
    	
    	values.put(name_field, value);
    	if(type_field_ == EDIT_AISLE)
    	{
    		String sequence = null;
    		values.put("sequence", sequence);
    	}
		
		cr.update(table_uri, values, condition, null);
		
		return value;
	}
	
	/**
	 * Applies a value picked by checkbox to this product. For aisles it also looks for another
	 * item in the same store with that category and copies its sequence; for example, if another
	 * "Bakery" item has sequence 3, this product's row gets 3 as well.
	 */
	private static String setCheckValue(String value, ContentResolver cr)
	{
		String name_field = "";
		Uri table_uri = Products.CONTENT_URI;
		String condition =  "_id = " + product_id_;

		ContentValues values = new ContentValues();
    	if(type_field_ == EDIT_CATEGORY)
    	{
    		name_field = "category";
    	} else if(type_field_ == EDIT_BRAND)
    	{
    		name_field = "brand";
    	} else if(type_field_ == EDIT_AISLE)
    	{
    		table_uri = StoreItem.CONTENT_URI;
    		name_field = "category";
    		condition  = "store = " + store_id_ + " AND ( item = " + product_id_ + " )";
    	}

    	value = (value != null && value.length() == 0) ?null:value;
    	
    	//Setting the product category
    	values.put(name_field, value);
		cr.update(table_uri, values, condition, null);

    	//Setting the aisle (StoreItem) category and sequence
    	//  if the Aisle has been previously set it should be updated as well
    	if(type_field_ == EDIT_AISLE)
    	{
    		// The query excludes this product, so the sequence comes from an item that was already
    		// in that aisle.
    		String q_seq_where   = "category LIKE ? AND store= ? AND item<> ?";
            String [] q_wherearg = new String [3];
            q_wherearg[0] = (value==null)?"null":value;
            q_wherearg[1] = String.valueOf(store_id_);
            q_wherearg[2] = String.valueOf(product_id_);
            Cursor c = cr.query(table_uri, new String [] {"_id",
            																  "sequence",},
            q_seq_where, q_wherearg, null);
    		long sequence = -1;
    		if( c != null && c.getCount() > 0)
    		{
    			c.moveToFirst();
    			String q_sequence = c.getString(c.getColumnIndex("sequence"));
    			if(q_sequence != null)
    			{
    				sequence = Long.valueOf(q_sequence);
    			}
    		}
    		if(c != null)
    		{
    			c.close();
    		}
    		
    		if(sequence != -1)
    		{
    			//Previous Known product had chossen product category
    			values.clear();
    			values.put("sequence", Long.valueOf(sequence));
	    		String [] wherearg = new String [3];
	    		wherearg[0] = value;
	    		wherearg[1] = String.valueOf(store_id_);
	    		wherearg[2] = String.valueOf(product_id_);
	            String seq_where = "category LIKE ? AND store= ? AND item= ?";
	            cr.update(table_uri, values, seq_where, wherearg);
    		} else
    		{
    			//Previous Unknown product had Uncategorized Aisle
    			values.clear();
    			String n_sequence = null;
    			values.put("sequence", n_sequence);
        		cr.update(table_uri, values, condition, null);
    		}
    	}
    	
		return value;
	}
	
	/**
	 * The anonymous subclass in bindView inherits this field, which hides the activity's
	 * select_value_, so each checkbox sends the name of its own row as captured at bind time.
	 */
	private abstract class OnCheckBoxClickListner implements
			View.OnClickListener
	{
		final String select_value_;

		public OnCheckBoxClickListner(String select_value)
		{
			select_value_ = select_value;
		}
	}
	
	private class OnSListItemClickListener implements AdapterView.OnItemClickListener
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The placeholder text shown for empty records is mapped back to "", so renaming that
			// row targets records holding no value.
			String empty_name = null;
			TextView tv = (TextView) view.findViewById(R.id.aisle_name);
			String value = tv.getText().toString();
			
			if(type_field_ == EDIT_CATEGORY)
	    	{
	    		empty_name = getResources().getString(R.string.uncategorized);
	    	} else if(type_field_ == EDIT_BRAND)
	    	{
	    		empty_name = getResources().getString(R.string.No_Brand);
	    	} else if(type_field_ == EDIT_AISLE)
	    	{
	    		empty_name = getResources().getString(R.string.no_aisle);
	    	}
			
			// editing for Aisle with an no available value;
			if (empty_name.compareTo(value) == 0)
			{
				old_aisle_value_ = "";
			} else
			{
				old_aisle_value_ = value;
			}
			// Kept so that setEditValue can find the row's product if the rename turns out empty.
			edit_position_ = position;
			Intent intent = new Intent(GroceryGadgetAisle.this, TextFieldEditActivity.class);
			intent.putExtra("com.soldevel.android.grocerygadget.WindowTitle", R.string.edit_aisle);
        	intent.putExtra("com.soldevel.android.grocerygadget.TextField", old_aisle_value_);
        	intent.setAction(Intent.ACTION_EDIT);
        	startActivityForResult(intent, REQUEST_EDIT_VALUE);
		}
	}
    
	private class AisleListsAdapter extends CursorAdapter
	{
		LayoutInflater inflater_;
		
		
		public AisleListsAdapter(Context context, Cursor c)
		{
			super(context, c);

			inflater_ = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			try
			{
				// setName returns "" for the placeholder row, so that row is checked when
				// select_value_ is "".
				TextView aisle_name = (TextView) view.findViewById(R.id.aisle_name);
				String name_field = setName(cursor, aisle_name);
				// seeing items on aisle
				ImageView dragndrop_icon = (ImageView)view.findViewById(R.id.dragndrop_icon);
				CheckBox check_status = (CheckBox)view.findViewById(R.id.aisle_status);
				if(mode_edit_ == MODE_EDIT)
				{
					dragndrop_icon.setVisibility(View.GONE);
					check_status.setVisibility(View.VISIBLE);
					
					if(name_field.compareTo(select_value_) == 0)
					{
						check_status.setChecked(true);
					} else
					{
						check_status.setChecked(false);
					}
					// A new listener is set on every bind because row views are recycled across
					// cursor positions.
					check_status.setOnClickListener(new OnCheckBoxClickListner(name_field)
					{
						@Override
						public void onClick(View v)
						{// set new category
							thread_ = new PreloadingThread(msg_handler_, REQUEST_CHECK_VALUE, select_value_);
							thread_.start();
						}
					});
				} else if(mode_edit_ == MODE_MOVE)
				{
					dragndrop_icon.setVisibility(View.VISIBLE);
					check_status.setVisibility(View.GONE);
				}
			} catch (Exception e)
			{
				// Errors are logged and swallowed, so a failing row is left only partly bound
				// instead of breaking the whole list.
				GroceryGadgetLog.Log("ERROR: GroceryGadgetAisle AisleListsAdapter.bindView():  bindView() failed: "
								+ e.toString());
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// attachToRoot is false because the ListView adds the row itself.
			View v = inflater_.inflate(R.layout.aisle_row, parent, false);
			return v;
		}

		private String setName(Cursor cursor, TextView field)
		{
			String name_field = "";
			String empty_name = "";
	    	if(type_field_ == EDIT_CATEGORY)
	    	{
	    		name_field = "category";
	    		empty_name = getResources().getString(R.string.uncategorized);
	    	} else if(type_field_ == EDIT_BRAND)
	    	{
	    		name_field = "brand";
	    		empty_name = getResources().getString(R.string.No_Brand);
	    	} else if(type_field_ == EDIT_AISLE)
	    	{
	    		name_field = "category";
	    		empty_name = getResources().getString(R.string.no_aisle);
	    	}

			// The column follows type_field_, matching the projection chosen in prepareCursor.
			String name = cursor.getString(cursor.getColumnIndex(name_field));

			if (name == null || name.length() <= 0) // show custom name
			{
				field.setText(empty_name);
				field.setTextColor(getResources().getColor(R.color.grey));
				name = "";
			} else
			{
				field.setText(name);
				field.setTextColor(getResources().getColor(R.color.white));
			}

			return name;
		}
		
		
	}
	
	/**
	 * Set order of moving on the drop event
	 */
    private TouchInterceptor.DropListener dropListener_ = new TouchInterceptor.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
    		// The cursor is not requeried until after the loops, so positions still refer to the
    		// order before the drop. This relies on sequences equalling positions, which the
    		// manage button sets up; each update matches by category and store, so all items of an
    		// aisle move together.
    		Cursor c = ((CursorAdapter)getListAdapter()).getCursor();
    		ContentValues values = new ContentValues();
    		ContentResolver cr = getContentResolver();
            String where   = "category LIKE ? AND store= ?";
            String [] wherearg = new String [2];

    		
    		int colidx = c.getColumnIndexOrThrow("sequence");
    		int catcolidx = c.getColumnIndexOrThrow("category");
    		int stocolidx = c.getColumnIndexOrThrow("store");
    		int i;
    		
    		// move up
            if (from < to)
            { 
           		// When from < to, the dragged row takes the target's sequence and the rows
           		// from+1..to each drop to their position minus one; for example, from 1 to 3 gives
           		// row 1 the value 3, and rows 2 and 3 the values 1 and 2.
           		c.moveToPosition(to);
           		// saving item sequence
        		long toidx = c.getLong(colidx);
        		c.moveToPosition(from);

        		values.put("sequence", Long.valueOf(toidx));
        		wherearg[0] = c.getString(catcolidx);
        		wherearg[1] = c.getString(stocolidx);
           		cr.update(StoreItem.CONTENT_URI, values, where, wherearg);
           		
           		for(i=from+1;i<=to;i++)
           		{
           			c.moveToPosition(i);
           			values.put("sequence", Integer.valueOf(i-1));
                    wherearg[0] = c.getString(catcolidx);
            		wherearg[1] = c.getString(stocolidx);
                    cr.update(StoreItem.CONTENT_URI, values, where, wherearg);
           		}
            // move down
            } else if (from > to)
            {
            	// When from > to, the dragged row takes the target's sequence and the rows
            	// to..from-1 each move to their position plus one; for example, from 3 to 1 gives
            	// row 3 the value 1, and rows 2 and 1 the values 3 and 2.
            	c.moveToPosition(to);
           		// saving item sequence
        		long toidx = c.getLong(colidx);
        		c.moveToPosition(from);

        		values.put("sequence", Long.valueOf(toidx));
        		wherearg[0] = c.getString(catcolidx);
        		wherearg[1] = c.getString(stocolidx);
           		cr.update(StoreItem.CONTENT_URI, values, where, wherearg);
           		for(i=from-1;i>=to;i--)
           		{
           			c.moveToPosition(i);
           			values.put("sequence", Integer.valueOf(i+1));
                    wherearg[0] = c.getString(catcolidx);
            		wherearg[1] = c.getString(stocolidx);
                    cr.update(StoreItem.CONTENT_URI, values, where, wherearg);
           			
           		}
            }
           	// The requery reloads the new order, and notifyDataSetChanged redraws the rows.
           	c.requery();
            ((CursorAdapter)getListAdapter()).notifyDataSetChanged();
        }
    };
    
	
	/**
	 * Thread to process requests and prevent of blocking UI 
	 *
	 */
	private class PreloadingThread extends Thread
	{
		/**
		 * Hides the activity's field of the same name; both refer to the same handler passed in.
		 */
		private Handler msg_handler_;
		public String value_;
		private int request_key_;
		
		public PreloadingThread(Handler handler, int request, String value)
		{
			msg_handler_ = handler;
			request_key_ = request;
			value_ = value;
		}
		
		@Override
		public void run()
		{
			// The started message shows the waiting dialog. The finished message is sent even
			// after a failure, so the dialog is always dismissed.
			msg_handler_.sendEmptyMessage(MSG_ACTION_STARTED);
			try
	        {
				if (request_key_ == REQUEST_EDIT_VALUE)
				{
					setEditValue(value_);
				} else if (request_key_ == REQUEST_ADD_NEW_VALUE)
				{
					// value_ is replaced with what was actually stored, which the handler returns
					// to the caller.
					value_ = setNewValue(value_, GroceryGadgetAisle.this.getContentResolver());
				} else if (request_key_ == REQUEST_CHECK_VALUE)
				{
					value_ = setCheckValue(value_, GroceryGadgetAisle.this.getContentResolver());
				} else
				{
					finish();
				}
	        } catch (Exception e)
	        {
	        	// Any failure is logged and the activity is finished.
	        	GroceryGadgetLog.Log("ERROR: GroceryGadgetAisle " + "PreloadingThread.run(): run() failed: " + e.toString());
	        	finish();
	        }
			msg_handler_.sendMessage(msg_handler_.obtainMessage(MSG_ACTION_FINISHED, this));
		}

	}
	
	private void restoreList()
	{
		Cursor cursor = ((CursorAdapter)list_.getAdapter()).getCursor();
		// Each row's saved sequence is looked up by its category name, so rows that were dragged
		// since then still get their own old value back. The map is cleared afterwards, so a
		// second restore writes nothing.
		if(!old_lists_sequence_.isEmpty())
		{
			ContentValues values = new ContentValues();
			ContentResolver resolver = getContentResolver();
            String where   = "category LIKE ? AND store= ?";
            String [] wherearg = new String [2];
           	
			int listSize = old_lists_sequence_.size();
			
	    	int catcolidx = cursor.getColumnIndexOrThrow("category");
	    	int stocolidx = cursor.getColumnIndexOrThrow("store");
            
			for (int count = 0; count < listSize; ++count)
			{
				cursor.moveToPosition(count);
				
				values.put("sequence", old_lists_sequence_.get(cursor.getString(catcolidx)));
				wherearg[0] = cursor.getString(catcolidx);
        		wherearg[1] = cursor.getString(stocolidx);
				resolver.update(StoreItem.CONTENT_URI, values, where, wherearg);
			}
			old_lists_sequence_.clear();
		}
		cursor.requery();
		((CursorAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// Back in move mode only leaves the mode and removes the drop listener, keeping any
			// reordering; the event is consumed.
			if(mode_edit_ == MODE_MOVE)
			{
				mode_edit_ = MODE_EDIT;
				((AisleListsAdapter)list_.getAdapter()).notifyDataSetChanged();
				((TouchInterceptor)list_).setDropListener(null);
				return true;
			} else
			{
		        // Otherwise the current selection is returned as field_value, and the screen
		        // closes.
		        final Intent intent = new Intent();
		        intent.putExtra("com.soldevel.android.grocerygadget.field_value", select_value_);
		        
		        setResult(RESULT_OK, intent);
		        finish();
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Refreshes the currently open view after synchronization
	 */
	public static void updateAfterSync()
	{
		// Called after a sync to refresh the open screen. If the product, the shopping list or the
		// product's item in that list no longer exists, the screen closes with RESULT_CANCELED and
		// a CloseKey extra. Otherwise it rereads the list and the selected value and rebinds the
		// rows.
		Log.w("AISLES", "UPDATE AFTER SYNC");
		if(list_ != null)
		{
		if( list_.getAdapter() != null )
		{
			Intent intent = new Intent();
			intent.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);
			
			if(context_  != null)
			{
				Cursor cursor = context_.getContentResolver().query(Products.CONTENT_URI, 
						new String[]{"_id", "name"},"_id=" + product_id_,
						null,null);
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.close();
				} else
				{
					if(cursor != null) cursor.close();
					((GroceryGadgetAisle)context_).setResult(RESULT_CANCELED, intent);
					((GroceryGadgetAisle)context_).finish();
				}
				
				cursor = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, 
						new String[]{"_id", "name"},"_id=" + list_id_,
						null,null);
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.close();
				} else
				{
					if(cursor != null) cursor.close();
					((GroceryGadgetAisle)context_).setResult(RESULT_CANCELED, intent);
					((GroceryGadgetAisle)context_).finish();
				}
				
				cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, 
						new String[]{"_id"},
						"shoppingList=" + list_id_ + " AND item=" + product_id_,
						null,null);
				if(cursor != null && cursor.getCount() > 0)
				{
					cursor.close();
				} else
				{
					if(cursor != null) cursor.close();
					((GroceryGadgetAisle)context_).setResult(RESULT_CANCELED, intent);
					((GroceryGadgetAisle)context_).finish();
				}
				
			}
			
			// Checking editing field for changes on server side
			if(cursor_ != null && !cursor_.isClosed())
			{
				// The list cursor is reloaded before the selection is recomputed, so both reflect
				// the synced data.
				cursor_.requery();
			}
			select_value_ = getSelectValue(cursor_);
			// Setting the same adapter again makes the list rebuild its rows, and postInvalidate
			// schedules a redraw.
			list_.setAdapter(list_.getAdapter());
			list_.postInvalidate();
		}
		}
	}
}
