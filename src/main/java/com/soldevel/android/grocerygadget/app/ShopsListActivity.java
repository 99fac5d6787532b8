/*
 * Shows every store except the one named "unspecific" as a checklist for one product, where a
 * ticked box means a StoreItem row links that product to the store. The product and shopping list
 * ids come from the launching intent. They live in static fields together with the store cursor,
 * list view, activity context and selection flags, so the static updateAfterSync can refresh the
 * screen after a sync. setActiveShopList fills a boolean array by cursor position from StoreItem
 * rows, the row checkboxes edit it, and ChangeSelectShops writes the differences to the database
 * when the done button is pressed. Adding, editing and deleting stores go through
 * ShopEditActivity, and onActivityResult applies its result.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.flurry.android.FlurryAgent;

public class ShopsListActivity extends ListActivity implements View.OnClickListener
{
    private static final String CLASSNAME = "ShopsListActivity";

	public final static String KEY_INTENT_DATA = "StoreEdit";
    /**
     * Static state read by the static updateAfterSync; each onCreate overwrites it, so it belongs
     * to the most recently created instance.
     */
    private static long id_product_;
    private static long id_shoppinglist;
    private static Cursor cursor_;
    private static ListView list_;
    private static Context context_;
    /**
     * One selection flag per row of cursor_, indexed by cursor position; bindView reads it by
     * position, so it must be at least as long as the cursor.
     */
    private static boolean [] list_active_shop;
    private static final int REQUEST_EDIT_STORE = 257;
    private static final int DLG_WAITING = 1;
    /**
     * Becomes true when the store that ProductDetailsActivity uses as its current shop is unlinked
     * or deleted here; onCreate resets it to false and returnToShoppingList reads it.
     */
    private static boolean return_to_shoppinglist = false;
    
    /**
     * Stays -1 when no store is named "unspecific"; the SQL selections then use "<> -1".
     */
    static int id_unspec_store_; /* ID of 'unspecific' store */
    private Handler handler_;
    private UpdateEngine uengine_;

    public static boolean returnToShoppingList()
    {
    	return return_to_shoppinglist;
    }

    public static void resetReturnToShoppingList( boolean reset )
    {
        return_to_shoppinglist = reset;
    }

    @Override
    public void onResume()
    {
		super.onResume();
		SharedFunction.setOrientation( this );
	
		// onStop clears the foreground marker only while it still holds this same value 6, so it
		// does not overwrite a value another activity set in the meantime.
		uengine_.setForegroundActivity( 6 );
		Log.w("SHOPS", "ON RESUME");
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
		// Only resets the marker when it still holds the value set in onResume.
		if( uengine_.getForegroundActivity() == 6 )
		{
			uengine_.setForegroundActivity( UpdateEngine.NON_UPDATABLE_ON_FOREGROUND );
		}
		Log.w("SHOPS", "ON STOP");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	
    	GroceryGadgetLog.Log( "ShopsListActivity onCreate()  Start" );
        super.onCreate(savedInstanceState);

        setTitle( R.string.wnd_title_stores );              
        setContentView(R.layout.shops_list);

        Intent intent = getIntent();
        return_to_shoppinglist = false;
        // Both ids default to -1 when the extra is missing, and -1 then goes straight into the SQL
        // selections as the id.
        id_product_ = intent.getLongExtra("com.soldevel.android.grocerygadget.product_id", -1 );
        id_shoppinglist = intent.getLongExtra("com.soldevel.android.grocerygadget.shoplist_id", -1 );   

        /* Get a Handle to Layout objects */
        Button btn_add = (Button) findViewById(R.id.btn_shop_add);
        Button btn_cancel = (Button) findViewById(R.id.btn_shop_done);
        
        /* Assign listeners for the buttons */
        btn_add.setOnClickListener( this);
        btn_cancel.setOnClickListener( this);

        /* get all stores */
       
        id_unspec_store_ = -1;
        
        // The first query reads all stores so the "unspecific" store can be found by name.
        cursor_ = managedQuery( Stores.CONTENT_URI, null, null, null, null );
        cursor_.moveToFirst();     
        
        if( cursor_.getCount() > 0 )
        {
            /* find the 'unspecific shop' */
        	do
        	{
        		String name = cursor_.getString( cursor_.getColumnIndex( "name" ) );
        		// An exact, case-sensitive match; the loop stops at the first match.
        		if( name.compareTo( "unspecific" ) == 0 )
        		{
        			id_unspec_store_ = cursor_.getInt( cursor_.getColumnIndex( "_id" ) );
        			break;
        		}
        	}
        	while( cursor_.moveToNext() );
        }

        cursor_.moveToFirst();
        
        /* Exclude 'unspecific' from list. */
        if( id_unspec_store_ != -1 )
        {
        	// The old cursor is released from activity management before it is closed, so the
        	// activity lifecycle no longer requeries or deactivates a closed cursor. It is then
        	// replaced by a query that excludes the unspecific store.
        	stopManagingCursor( cursor_ );
        	cursor_.close();
        	cursor_ = managedQuery(Stores.CONTENT_URI, null, 
        			"_id" + " <> " + id_unspec_store_ , null, null );
        }

        // Must be set before setActiveShopList, which runs its query through context_.
        context_ = this;
        
        // Has to run before the adapter is created, because bindView reads list_active_shop.
        setActiveShopList( cursor_ );
        
        /* Create the adapter used to display the shops */
        ListAdapter adapter = new ShopsListsAdapter( this, cursor_ );
        setListAdapter(adapter);
   
        list_ = this.getListView();
        // Keeps focus off the row children, so taps on a row reach the item click listener.
        list_.setItemsCanFocus(false);
        list_.setOnItemClickListener( new OnSListItemClickListener() );
        
        SharedFunction.setOrientation( this );
        handler_ = new Handler();
        // Assigned here before onResume and onStop dereference it.
        uengine_ = UpdateEngine.getInstance();
        
    }

    /*
     * set the checkbox info
     */
    private static void setActiveShopList( Cursor cursor )
    {
        // Rebuilds the flags from scratch as an all-false array sized to the cursor. For each
        // store row it scans every StoreItem row of this product and sets the flag when a store
        // value equals the row's _id. Example: stores at positions 0, 1 and 2 with ids 4, 7 and 9,
        // and links to stores 7 and 9, give [false, true, true]. The store cursor is left past its
        // last row.
        int num_colum = 0;

        /* get a list of all stores the item belongs to */
        list_active_shop = new boolean[cursor.getCount()];
     
        // For product 12 and unspecific store 3 the selection reads "item=12 AND ( store <> 3 )".
        Cursor cursor_select_store = context_.getContentResolver().query( StoreItem.CONTENT_URI, 
        		null, "item" + "=" + id_product_ + " AND ( " + "store" + 
        		" <> " + id_unspec_store_ + " )", null, null );
        
        if( cursor_select_store != null )
        {
        	// With no links the array stays all false.
        	if( cursor_select_store.getCount() != 0 )
        	{
        		if( cursor != null && cursor.getCount() != 0 )
        		{
                    /* check each store if it belongs to the item */
        			cursor.moveToFirst();
                    
                    do
                    {
                        cursor_select_store.moveToFirst();
                        
                        /* check if the item is sold in the store */
                        do
                        {
                        	
                            try
                            {
                                // If the lookup throws, num_colum keeps its previous value, which
                                // is 0 the first time.
                                num_colum = cursor_select_store.getColumnIndex( "store" );
                            }
                            catch ( Exception e)
                            {
                                GroceryGadgetLog.Log("ERROR: ShopsListActivity setActiveShopList(): cursor_select_store.getColumnIndex() failed: " + e.toString() );
                            }
                            
                            if( !cursor_select_store.isNull( num_colum ) )
                            {
                                String shop_product = cursor_select_store.getString( num_colum );
                                String shop_from_list = cursor.getString( cursor.getColumnIndex( "_id" ) );

                                // Both ids are compared as text, so "7" matches "7".
                                if( shop_product.compareTo( shop_from_list ) == 0)
                                {
                                    // The break stops scanning links for this store only; the
                                    // outer loop goes on to the next store.
                                    list_active_shop[cursor.getPosition()] = true;
                                    /*
                                     * in store found
                                     * check next store
                                     */
                                    break;
                                }
                            }
                            
                        } while( cursor_select_store.moveToNext() );
                    } while( cursor.moveToNext() );
                    cursor_select_store.close();
        		}
            }
            else
            {
                /* no shop has this item */
                cursor_select_store.close();
            }
        }
    }

    /*
     * Is called when a button is hit
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick( View v ) 
    {
        switch( v.getId() ) 
        {
        case R.id.btn_shop_done:
            {
                // The done button first writes the checkbox changes to the database, then finishes
                // with RESULT_CANCELED and no data.
                ChangeSelectShops();
                setResult( RESULT_CANCELED );
                finish();
                break;
            }
        case R.id.btn_shop_add:
            {        
                Intent i = new Intent( this, ShopEditActivity.class );
                // An int -1 goes in place of a store id, and the product and shopping list ids go
                // along with it.
                i.putExtra( KEY_INTENT_DATA, -1 );
                i.putExtra("com.soldevel.android.grocerygadget.product_id", id_product_ );
                	
                i.putExtra("com.soldevel.android.grocerygadget.shoplist_id", id_shoppinglist );   
                startActivityForResult( i, REQUEST_EDIT_STORE );
                break;
                
            }
        }
    }

    /*
     * Is called when other Activity results
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, final Intent data_ret ) 
    {
        super.onActivityResult( requestCode, resultCode, data_ret );

        // A cancelled child whose result carries CloseKey true makes this activity finish with its
        // own CloseKey result, so the chain of activities above it closes too. Execution then
        // continues into the checks below, which only act on RESULT_OK.
        if( resultCode == RESULT_CANCELED  )
        {
        	Intent intent = new Intent();
        	intent.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);        	        	
            if( data_ret != null )
            {
                boolean is_should_be_closed = data_ret.getBooleanExtra( "com.soldevel.android.grocerygadget.CloseKey", false );
                
                if( is_should_be_closed == true )
                {
                	setResult( RESULT_CANCELED, intent );
                	finish();
                }                     
            }
        }

        if( data_ret != null ) 
        {
        	// Only RESULT_OK results that carry an action are applied.
        	if( resultCode == RESULT_OK   )
        	{
        		final String action = data_ret.getAction();

        		if( action != null )
        		{
        			// EDIT grows the flag array by one false entry at the end and keeps the
        			// existing flags by position, e.g. [true, false, true] becomes [true, false,
        			// true, false].
        			if( action.equals("android.intent.action.EDIT" ) )
        			{
        				// extend the selection flags by one unselected entry

        				boolean [] shop_flags = new boolean[list_active_shop.length];
        				boolean [] temp_arr = list_active_shop;

        				list_active_shop = new boolean[temp_arr.length + 1];
        				for( int i = 0; i < temp_arr.length; i++ )
        				{
        					list_active_shop[i] = temp_arr[i];
        				}
        				list_active_shop[temp_arr.length] = false;
        			}

        			// INSERT links the new store, whose id comes in "id_new_shop". When
        			// "sells_what" is true, every product is linked to it on a worker thread.
        			// Otherwise only the current product is linked.
        			if( action.equals("android.intent.action.INSERT" ) )
        			{
        				long id_current_shop = data_ret.getLongExtra( "id_new_shop", -1 );
        				boolean sells_what = data_ret.getBooleanExtra( "sells_what", false );
                    
        				if( sells_what )
        				{        					
        					final long shop_id = id_current_shop;					
        					// The progress dialog is shown on the UI thread before the worker
        					// starts. The worker dismisses it through handler_, because dialogs
        					// must be touched from the main thread.
        					showDialog( DLG_WAITING );
                    
        					new Thread( new Runnable () 
        					{
        						public void run()
        						{
        							Cursor cursor_products = getContentResolver().query( Products.CONTENT_URI, 
                            		new String [] { "_id", "price", "category" }, 
                            		null, null, null );

        							cursor_products.moveToFirst();
                        
        							ContentValues cv = new ContentValues();

        							// Each product's own price and category are copied into its
        							// new StoreItem row, one insert per product.
        							do 
        							{
        								long id = cursor_products.getLong( cursor_products.getColumnIndex( "_id" ) );
        								String category = cursor_products.getString( cursor_products.getColumnIndex( "category" ) );
        								String price = cursor_products.getString( cursor_products.getColumnIndex( "price" ) );
         
        								cv.put( "item", id );
        								cv.put( "store", shop_id );
        								cv.put( "category", category );
        								cv.put( "price", price );
                            				
        								getContentResolver().insert( StoreItem.CONTENT_URI, cv );
        								// The single ContentValues object is reused, so it is
        								// cleared after each insert to keep keys from carrying
        								// over.
        								cv.clear();
        							}
        							while( cursor_products.moveToNext() );                        
        							cv.clear();

        							cursor_products.close();

        							handler_.post( new Runnable() 
        							{
        								public void run()
        								{
        									dismissDialog( DLG_WAITING );
        								}                                
        							});

        							// The worker thread sets the result and finishes after it has
        							// posted the dismissal.
        							setResult( RESULT_CANCELED );
        							finish();
        						}                
        					}).start();

        				}
        				else
        				{
        					// Both values come from the product row and are null when that row is
        					// missing.
        					String str_new_price = getDefPrice( id_product_ );
        					String str_new_category = getDefCategory( id_product_ );
        					
        					ContentValues cv = new ContentValues();
        					cv.put( "item", id_product_ );
        					cv.put( "store", id_current_shop );
        					cv.put( "category", str_new_category );
        					cv.put( "price", str_new_price );

        					getContentResolver().insert( StoreItem.CONTENT_URI, cv );
        					cv.clear();
        					cv = null;
        					setResult( RESULT_CANCELED );
        					finish();
        				}
        			}
        			if( action.equals("android.intent.action.DELETE" ) )
        			{
        				// DELETE removes the store row by id and then this product's link to it.
        				// It then requeries before rebuilding the flags, so the array length
        				// matches the new row count, and refreshes the list.
        				long id = data_ret.getLongExtra( KEY_INTENT_DATA, -1 );

        				Uri uri = ContentUris.withAppendedId( Stores.CONTENT_URI, id );
        				getContentResolver().delete( uri, null, null );
 
        				getContentResolver().delete( StoreItem.CONTENT_URI, "item" 
        						+ "=" + id_product_ + " AND (" + 
        						"store" + 
        						"=" + id + " )", null );
        				
        				cursor_.requery();
        				setActiveShopList( cursor_ );
        				((CursorAdapter)(list_.getAdapter())).notifyDataSetChanged();

        				// Did we delete the store that we're using in the price info? Then we have to reload the product list.
        				if (ProductDetailsActivity.ID_CURRENT_SHOP.intValue() == (int) id)
        				{
        					// When the deleted store is the current shop of
        					// ProductDetailsActivity, the flag is set and this activity closes so
        					// the caller reloads.
        					return_to_shoppinglist = true;
        			        finish();
        				}
        			}
        		}
        	}
        }
    }    

    /*
     * get the default price
     * @return The default price as String
     */
    private String getDefPrice( long id_product )
    {
        // Returns "0.00" only when the query returns null, null when no product row matches, and
        // otherwise the stored price text. The cursor is managed by the activity.
        String price = null;
        
        Cursor cursor = managedQuery( Products.CONTENT_URI, null, 
        		"_id" + "=" + id_product, null, null );
        if( cursor == null )
        {
            /* default price (if no price is available for product) */
            price = "0.00";
        }
        else
        {        
        	cursor.moveToFirst();
        	if( cursor.getCount() != 0)
        	{
        		/* default price */
        		price = cursor.getString( cursor.getColumnIndex( "price" ) );
        	}
        }
        return price;
    }
    
    /*
     * get the default category
     * @return The default category as String
     */
    private String getDefCategory( long id_product )
    {
        // Returns null for a null cursor or a missing product row, otherwise the product's
        // category text.
        String category = null;

        Cursor cursor = managedQuery( Products.CONTENT_URI, null, 
        		"_id" + "=" + id_product, null, null );       
        if( cursor != null)
        {
        	cursor.moveToFirst();
        	
        	if( cursor.getCount() == 0 )
        	{
        		cursor.close();        
        	}
        	else
        	{
        		category = cursor.getString( cursor.getColumnIndex( "category" ) );
        	}
        }
        return category;
    }
    
    /*
     * changes the selection of the shops (CheckBox)
     */
    private void ChangeSelectShops()
    {
        // Walks the list positions and compares each store's link in the database with its flag. A
        // set flag with no link inserts a row; a cleared flag with an existing link deletes it;
        // every other case is left alone. Example: position 1 flagged true with no link inserts
        // one row using the product's price, or "0.00", and its category, or the no_category
        // string.
        int iterator = 0;
        long id_current_shop = -1; 

        int count_items = list_.getCount();
        
        while( iterator < count_items)
        {
       
        	// CursorAdapter returns the row's _id as the item id, so this is the store id.
        	id_current_shop = list_.getItemIdAtPosition( iterator );
        	
            Cursor cursor_select_store = getContentResolver().query( StoreItem.CONTENT_URI, 
            		null, "item" + "=" + id_product_ + " AND (" +  
            		"store" + "=" + id_current_shop + " )", null, null );

            // is product linked with the store?
            int count = cursor_select_store.getCount();
          
            // get default values from product
            Cursor cursor_product = getContentResolver().query( Products.CONTENT_URI, 
            		null, "_id" + "=" + id_product_, null, null );
            
            // The product defaults are read again for every position.
            cursor_product.moveToFirst();
            String price = cursor_product.getString( cursor_product.getColumnIndex( 
            		"price" ) );
            
            String category = cursor_product.getString( cursor_product.getColumnIndex( 
            		"category" ) );
            
            // Missing or empty defaults fall back to "0.00" and the localized no_category text.
            if( price == null || price.length() == 0 )
            {
               price = "0.00";
            }
            
            if( category == null || category.length() == 0 )
            {
                category = getString( R.string.no_category );
            }

            if( count == 0 && list_active_shop[iterator] )
            {
                // user selected a store to be added, so do it
                ContentValues cv = new ContentValues();
            
                cv.put( "item", id_product_ );
                cv.put( "store", id_current_shop );
                cv.put( "category", category );
                cv.put( "price", price );

                getContentResolver().insert( StoreItem.CONTENT_URI, cv );
                cv.clear();
            }       
           /* item is already in store
            * uncheck it, so it must be deleted
            */
            if( count > 0 && !list_active_shop[iterator] )
            {
            	getContentResolver().delete( StoreItem.CONTENT_URI, "item" + "=" + id_product_ + 
              			" AND (" + "store" + "=" + id_current_shop + " )", null);
            	
            	// Compares the int value of ID_CURRENT_SHOP with the long store id.
            	if (ProductDetailsActivity.ID_CURRENT_SHOP.intValue() == id_current_shop)
				{
            		return_to_shoppinglist = true;
				}
            } 
            iterator++;
            // Both cursors are closed at the end of each iteration.
            cursor_select_store.close();
            cursor_product.close();
        }		   
    }


    public static void updateAfterSync()
    {
    	// Static, so it acts on the last created instance through the static fields, and only when
    	// the list and its adapter exist. If the product, the shopping list or the list item
    	// joining them is missing, it finishes that activity with a CloseKey result so the callers
    	// close as well. Then it requeries, rebuilds the flags and rebinds the rows.
    	Log.w("SHOPS", "UPDATE AFTER SYNC");
    	
    	if( list_ != null && list_.getAdapter() != null )
    	{
    		// A synchronization has happened. We need to check whether to quit this activity.
    		Intent intent = new Intent();
    		Cursor cursor;
    		intent.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);

    		if( context_ != null )
    		{
    			// Make sure the current product is not deleted, otherwise we need to get out of here
    			cursor = context_.getContentResolver().query(Products.CONTENT_URI, new String[] { "_id", "name" }, "_id" + "=" + id_product_, null, null);
    			// A null cursor counts as a missing row and closes the activity.
    			if(cursor != null && cursor.getCount() > 0)
    			{
    				cursor.close();
    			}
    			else
    			{
    				((ShopsListActivity)context_).setResult( RESULT_CANCELED, intent );
    				((ShopsListActivity)context_).finish();
    			}

    			// Make sure the shopping list is not deleted, otherwise we need to get out of here
    			cursor = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, new String[] { "_id", "name" }, "_id" + "=" + id_shoppinglist, null, null);
    			if(cursor != null && cursor.getCount() > 0)
    			{
    				cursor.close();
    			}
    			else
    			{
    				((ShopsListActivity)context_).setResult( RESULT_CANCELED, intent );
    				((ShopsListActivity)context_).finish();
    			}

    			// Make sure the shopping list item is not deleted, otherwise we need to get out of here
    			cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, new String[] { "_id" }, "shoppingList" + "=" + id_shoppinglist + " AND " + "item" + "=" + id_product_, null, null);
    			if(cursor != null && cursor.getCount() > 0)
    			{
    				cursor.close();
    			}
    			else
    			{
    				((ShopsListActivity)context_).setResult( RESULT_CANCELED, intent );
    				((ShopsListActivity)context_).finish();
    			}
    		}

    		if( cursor_ != null && !cursor_.isClosed() )
    		{
    			cursor_.requery();
    		}

    		// Rebuilds the flags from the requeried cursor so their length matches its rows.
    		setActiveShopList( cursor_ );

    		// Setting the same adapter again makes the list rebuild its rows from the new flags;
    		// postInvalidate may be called from outside the UI thread.
    		list_.setAdapter( list_.getAdapter() );
    		list_.postInvalidate();
    	}
    }

    private class OnSListItemClickListener implements AdapterView.OnItemClickListener 
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            // Opens the editor for the tapped store by its id; no product or shopping list id is
            // passed here.
            long id_shop = list_.getItemIdAtPosition( position );

            Intent i = new Intent( ShopsListActivity.this, ShopEditActivity.class );
            i.putExtra( KEY_INTENT_DATA, id_shop);

            startActivityForResult( i, REQUEST_EDIT_STORE );
        }
    }
    
    @Override
    protected Dialog onCreateDialog( int id )
    {
        // create a dialog object
        Dialog result = null;
 
        switch( id )  
        {
        case DLG_WAITING:
           {
              // An indeterminate progress dialog that cannot be cancelled, with an empty title;
              // other ids yield null.
              ProgressDialog dialog = ProgressDialog.show( this, "", getString( R.string.msg_wait_short ), true,false );
              result = dialog;
              break;	                   
           }
        }
        return result;
    }

    private class ShopsListsAdapter extends CursorAdapter 
    {
        LayoutInflater inflater_;
        Cursor cursor_;   /* Cursor holding access to all Records */
        Context context_;
        
        /**
         * Default Constructor that initializes CursorAdapter 
         * 
         */
        public ShopsListsAdapter( Context context, Cursor c ) 
        {
            // The adapter keeps its own cursor_ field, which hides the activity's static cursor_
            // inside this class.
            super( context, c );
            inflater_ = LayoutInflater.from( context );
            cursor_ = c;
            cursor_.moveToFirst();
            context_ = context;
        }        
                                        
        @Override
        public void bindView(View view, Context context, Cursor cursor) 
        {           
            // Relies on the ViewHolder tag that getView sets, because newView never creates rows.
            ViewHolder vh = (ViewHolder) view.getTag();
            final CheckBox cb_shops_select =  vh.checkbox;
            TextView tv_shops = vh.name;
            ImageView coupon = vh.coupon;


            try
            {
            	tv_shops.setText( cursor.getString( cursor.getColumnIndex( "name" ) ) );

            	// Reads the flag by cursor position; an index past the array end is caught below
            	// and logged.
            	cb_shops_select.setChecked( list_active_shop[cursor.getPosition()] );

            	// The position is captured so the click listener writes the flag of the row bound
            	// here. Each later bind of a reused view replaces the listener.
            	final int pos = cursor.getPosition();
            	
            	cb_shops_select.setOnClickListener(
            			new View.OnClickListener() 
            			{
            				public void onClick(View v) 
            				{
            					if( cb_shops_select.isChecked() )
            					{
            						list_active_shop[pos] = true;
            					}
            					else
            					{
            						list_active_shop[pos] = false;
            					}
            				}
            			});
            	
            	// The coupon icon shows only for non-empty coupon text; INVISIBLE keeps its space
            	// in the row.
            	final String str_coupon = cursor.getString( cursor.getColumnIndex( "coupon" ) );
            	if( str_coupon != null && str_coupon.length() > 0 )
            	{
            		coupon.setVisibility( View.VISIBLE );
            	}
            	else
            	{
            		coupon.setVisibility( View.INVISIBLE );
            	}
            }
            catch ( Exception e)
            {
                GroceryGadgetLog.Log("ERROR: ShopsListActivity ShopsListsAdapter.bindView(): cursor.getString() or cb_shops_select.setChecked() failed: " + e.toString() );
            }
        }        
                                                                            
        /**
         * Returns null because the overridden getView never calls it.
         */
        public View  newView (Context context, Cursor cursor, ViewGroup parent)
	    {
	    	/* rows are created in getView() */
	    	return null;
	    }

       public View getView( int position, View convertView, ViewGroup parent ) 
       {
           if( convertView == null ) 
           {
               convertView = inflater_.inflate( R.layout.shops_list_row, parent, false );

               ViewHolder holder = new ViewHolder();
               holder.name = (TextView) convertView.findViewById( R.id.shops_textView );
               holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkBox_shop_select);
               holder.coupon = (ImageView) convertView.findViewById(R.id.icon_shop_coupon);
               convertView.setTag( holder );
               
           } else {
               // Get the ViewHolder back to get fast access to the TextView
        	   ViewHolder holder = (ViewHolder) convertView.getTag();
           }
           // Bind the data efficiently with the holder.
           if( cursor_ != null ) 
           {
               // Moves the adapter's cursor to the requested row before binding, since bindView
               // reads the current row.
               cursor_.moveToPosition( position );
               bindView( convertView, context_, cursor_ );
           }

           return convertView;
       }
       
       private class ViewHolder 
       {
           TextView name;
           CheckBox checkbox;
           ImageView coupon;
       }
    }

}
