package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.StoreItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class GroceriesListActivity extends BaseActivity implements AdapterView.OnItemClickListener, 
														 AdapterView.OnItemLongClickListener,
														 ContextMenuDialog.OnItemClickListener, 
														 AbsListView.OnScrollListener {
	

	private LayoutInflater inflater_;
	private ListAdapter groceries_adapter_;
	private TextView summary_in_cart_;
	private TextView summary_in_list_;

    /**
     * These arrays are static, so every instance of this Activity shares them.
     */
    private static String[] _categories_;
    private static int[] _positions_;
	
	private Cursor groceries_cursor_ = null;

	public AlertDialog edit_quantity_dialog_;
	private boolean is_updating_quantity_ = false;
	private long edit_quantity_product_id_ = -1;
	private long edit_quantity_item_id_ = -1;
	
	private int quantityChangedCounter = 0;
	
	public static Handler msg_handler_;
	
	// (position, purchase status, sequence status) for every cursor row
	private static ArrayList<Integer[]> arrList;
	
	private static int sort_mode_ = 4;	
	
	private static Integer SORT_SHOP_ID = 1;
	
	private static long list_id_;
	private static ListView list_;
	
	private static double tax1_percent_;
	private static double tax2_percent_;
	public class GroceriesAdapter extends BaseAdapter implements SectionIndexer, TouchInterceptorPlusPinnedHeader.PinnedHeaderAdapter{
		
        private final String[] sProductProjection = {
    			"_id",
    			"name",
    			"category",
    			"price",
    			"image",
    			"imageUri",
    			"coupon",
    			"useTax1",
    			"useTax2"
    			};
        
		private class ViewHolder
		{
			TextView title;
			TextView category;
			TextView price;
			TextView quantity;
			ImageView image;
			ImageView coupon;
			ImageView status;
			TextView quantity_shop;
			ImageView remark_icon;
			ImageView increase;
			ImageView decrease;
			LinearLayout prepare_click;
			ImageView drag_field;
		}
		
		/**
		 * Each listener is bound to one adapter position. That position is used again on every
		 * save, even after a requery.
		 */
		private abstract class OnCounterButtonClickListner implements View.OnClickListener
		{
			final Context cxt_;
			final int position_;
			
			protected static final int MSG_SAVE_QUANTITY = 515;
			
			public OnCounterButtonClickListner(Context context, int position)
			{
				cxt_ = context;
				position_ = position;
			}
			
			public void updateDbQuantity(double value)
			{
				double current_q = 0;
				double updated_q = 0;
				// The flag stays set for the whole update. It is cleared on the early return and
				// again after the catch blocks.
				is_updating_quantity_ = true;
				
				try
				{
					if (GroceryGadgetApplication.VERSION == 0)
					{
						quantityChangedCounter++;
						
						// The message is sent once, on exactly the fifth quantity change, and only
						// when VERSION is 0.
						if (quantityChangedCounter == 5)
						{
							Message msg = msg_handler_.obtainMessage(518);
							msg.arg1 = 1;
							msg.obj = getResources().getString(R.string.moment_adjust_quantity);
							msg_handler_.sendMessage(msg);
						}
					}
					
				    Cursor item = GroceriesAdapter.this.getCursor();
				    item.moveToPosition(position_);
				    
				    // The stored quantity must be read before the update, because it is the base
				    // for the past deposit below.
				    current_q = item.getDouble(item.getColumnIndex("quantity"));

				    updated_q = value;
				    
			        long product_id = item.getLong(item.getColumnIndex("item"));
			    	
				    ContentValues values = new ContentValues();
					values.put("quantity", value);
					Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, item.getLong(item.getColumnIndex("_id")));
			    	cxt_.getContentResolver().update(uri, values, null, null);
			    	
					GroceriesAdapter.this.getCursor().requery();

					Cursor p_cursor = cxt_.getContentResolver().query(Products.CONTENT_URI, sProductProjection, "_id=" + product_id, null, null);
					p_cursor.moveToFirst();
			    	int use_tax1 = p_cursor.getInt(p_cursor.getColumnIndex("useTax1"));
			    	int use_tax2 = p_cursor.getInt(p_cursor.getColumnIndex("useTax2"));
		    		double price = p_cursor.getDouble(p_cursor.getColumnIndex("price"));
			    	p_cursor.close();
			    	
				    // A zero price or a zero new quantity returns here after the database update,
				    // so the summary totals are left as they were.
				    if (price == 0 || updated_q == 0)
				    {
				    	is_updating_quantity_ = false;
				    	return;
				    }
				    
				    //default value is 0 not 1 cause tax 0 is possible and common
				    double atax1 = 0;
				    double atax2 = 0;
		    		
		    		// A tax counts only when its flag is exactly 1. The percent becomes a
		    		// fraction, so 8 turns into 0.08.
		    		if (use_tax1 == 1)
		    			atax1 = tax1_percent_/100;

		    		if (use_tax2 == 1)
		    			atax2 = tax2_percent_/100;

				    // The old and new line totals are priced the same way, so the list total moves
				    // by their difference. With price 1.50, tax1 at 10% and quantity going from 2
				    // to 3, past is 3.00 + 0.30 = 3.30 and present is 4.50 + 0.45 = 4.95, so the
				    // total grows by 1.65.
				    double past_deposit = (current_q * price) + ((current_q * price) * (atax1 + atax2));
				    double present_deposit = (updated_q * price) + ((updated_q * price) * (atax1 + atax2));
					// The totals are parsed back from the text on screen. If that text is not a
					// plain number, NumberFormatException is caught below and neither total
					// changes.
					double summary_in_list = Double.valueOf(summary_in_list_.getText().toString());			
					summary_in_list = summary_in_list - past_deposit + present_deposit;
					
					// The requery above can move the cursor, so the row is positioned again before
					// its purchase status is read.
					item.moveToPosition(position_);
					int status = item.getInt(item.getColumnIndex("purchaseStatus"));
					double summary_in_cart = Double.valueOf(summary_in_cart_.getText().toString());
					// Only rows whose purchaseStatus is 2 also shift the cart total; every row
					// shifts the list total.
					if (status == 2)
					{
						summary_in_cart = summary_in_cart - past_deposit + present_deposit;
					}

					String str_in_list_ = SharedFunction.setToFormatPrice(String.valueOf(summary_in_list));
					String str_in_cart_ = SharedFunction.setToFormatPrice(String.valueOf(summary_in_cart));
					
					summary_in_list_.setText(str_in_list_);
					summary_in_cart_.setText(str_in_cart_);
				}
			    catch (NumberFormatException e) {}
				catch (CursorIndexOutOfBoundsException e) {}

				is_updating_quantity_ = false;
			}
			
	        protected Handler handler_ = new Handler() 
	        {
	            @Override
	            public void handleMessage(Message msg) {
	                switch (msg.what) 
	                {
	                	case MSG_SAVE_QUANTITY:
	                		// The message obj must be a Double, because it is cast and unboxed
	                		// here.
	                		Double value = (Double) msg.obj;
	                		
	                		updateDbQuantity(value);
	                	break;
	                }
	            }
	        };	
	        
			/**
			 * The ids are kept in Activity fields, where they outlive this dialog.
			 */
			protected Dialog createEditQuantityDialog(long product_id, long item_id)
			{
				edit_quantity_product_id_ = product_id;
				edit_quantity_item_id_ = item_id;
				final View textEntryView = LayoutInflater.from(GroceriesListActivity.this).inflate(R.layout.dlg_edit_text_field, null);
			    	    
				edit_quantity_dialog_ = new AlertDialog.Builder(GroceriesListActivity.this)
					.setTitle(R.string.edit_quantity_title)
					.setView(textEntryView)
					
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int whichButton) 
					    {
					    	String value = ((EditText)edit_quantity_dialog_.findViewById(R.id.edit_text_field)).getText().toString(); 
					    	
					    	//as default '0' if is nothing written by hand
					    	if (value == null || value.length()==0)
					    		value = "0";
					    	
							updateDbQuantity(Double.valueOf(value));
							
							SharedFunction.hideKeyboard(GroceriesListActivity.this);
							((GroceriesAdapter)list_.getAdapter()).getCursor().requery();
							
							// The reference is dropped once the dialog is answered, so a later
							// dialog starts fresh.
							edit_quantity_dialog_ = null;
					    }
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
					{
					    public void onClick(DialogInterface dialog, int whichButton) 
					    {
							SharedFunction.hideKeyboard(GroceriesListActivity.this);

							edit_quantity_dialog_ = null;
					    }
					})
					
					.create();
				
				return edit_quantity_dialog_;
			}
		}
	}
	
	private class QueryHandler extends AsyncQueryHandler 
	{
    			
		//weak reference, so a finished Activity is not kept in memory
		protected final WeakReference<GroceriesListActivity> mActivity;


	    public QueryHandler(Context context)
	    {
	    	super(context.getContentResolver());
	    	
	        mActivity = new WeakReference<GroceriesListActivity>((GroceriesListActivity) context);
	    }
	    
    	@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) 
		{
			//prevent this thread running without containing Activity
    		GroceriesListActivity activity = mActivity.get();
	        // Once the Activity is gone or finishing, the delivered cursor is closed below instead
	        // of being kept.
	        if (activity != null && !activity.isFinishing())
	        {
	        	if (cursor != null) 
	        	{
	        		groceries_cursor_ = cursor;
	        		
	    			// The Activity manages the new cursor's lifecycle from here on.
	    			startManagingCursor(groceries_cursor_);
	    		
	    			if (groceries_cursor_.getCount() > 0)
	    			{
	    				list_.setVisibility(View.VISIBLE);
	    			
		    			switch (token) 
		    			{
		    				case 55:
								// arrList is rebuilt from scratch for each result, holding one
								// (position, purchaseStatus, sequenceStatus) entry per row in
								// cursor order.
								arrList = null;
								if (groceries_cursor_.moveToFirst())
								{
									arrList =  new ArrayList<Integer[]>();
	    							
								    do 
								    {
								    	int pos = groceries_cursor_.getPosition();
								    	int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
	    								int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
	    								arrList.add(new Integer[] {pos, status, seq});
								    } while (groceries_cursor_.moveToNext());
								}
		    					
		    					((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
		    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
		    					{
		    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
		    						la.setPinnedHeaderView(null);
		    					}
		    					// This token skips notifyDataSetChanged when sort_mode_ is 4.
		    					if (sort_mode_ != 4)
		    						notifyDataSetChanged();
		    					break;
		    					
		    				case 56:
		    					if (groceries_cursor_.getCount() == 0)
		    					{
			    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
			    					{
			    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
			    						la.setPinnedHeaderView(null);
			    					}
		    						break;
		    					}
		    					
		    					groceries_cursor_.moveToFirst();
		    					
		    					// setIndexer reads the static _positions_ and _categories_ right
		    					// after prepareSeparators is called on the same cursor.
		    					prepareSeparators(groceries_cursor_);
		    					setIndexer((int[]) _positions_, (String[]) _categories_);
		    					
		    					arrList = null;
								if (groceries_cursor_.moveToFirst())
								{
									arrList =  new ArrayList<Integer[]>();
	    							
								    do 
								    {
								    	int pos = groceries_cursor_.getPosition();
								    	int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
	    								int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
	    								arrList.add(new Integer[] {pos, status, seq});
								    } while (groceries_cursor_.moveToNext());
								}
		    					
		    					((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
		    					notifyDataSetChanged();
		    					// This token is the only one that installs a pinned section
		    					// header. Every other token clears it.
		    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
		    					{
		    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
		    						View pinnedHeader = inflater_.inflate(R.layout.list_section, list_, false);
		    						la.setPinnedHeaderView(pinnedHeader);
		    					}
		    					break;

		    				case 57:
		    					groceries_cursor_.moveToFirst();
		    					
		    					arrList = null;
								if (groceries_cursor_.moveToFirst())
								{
									arrList =  new ArrayList<Integer[]>();
	    							
									long secs = (new Date()).getTime();
	    							
								    do 
								    {
								    	int pos = groceries_cursor_.getPosition();
								    	int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
	    								int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
	    								arrList.add(new Integer[] {pos, status, seq});
								    } while (groceries_cursor_.moveToNext());
								    
		    						Log.w("sortByPrefferedOrder", "time passed while creating 'arrList': " + ((new Date()).getTime()-secs));
								}
    	
		    					((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
		    					notifyDataSetChanged();

		    					
		    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
		    					{
		    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
		    						la.setPinnedHeaderView(null);
		    					}
		    					break;
		    					
		    				case 58:
	    						arrList = null;
	    						
		    					checkAndChangeSeqStatus();
		    					
		    					if (groceries_cursor_.moveToFirst())
		    					{
		    						arrList = new ArrayList<Integer[]>();
		    						
		    						do 
		    						{
		    							int pos = groceries_cursor_.getPosition();
			    						int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
			    						int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
			    						arrList.add(new Integer[] {pos, status, seq});
		    						} while (groceries_cursor_.moveToNext());
		    					}

		    					((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
		    					
		    					if (list_ instanceof TouchInterceptorPlusPinnedHeader)
		    					{
		    						TouchInterceptorPlusPinnedHeader la = (TouchInterceptorPlusPinnedHeader)list_;
		    						la.setPinnedHeaderView(null);
		    					}
		    					
		    					notifyDataSetChanged();
		    				break;
		    			}
	    			}
	    			else
	    			{
	    				((GroceriesAdapter)groceries_adapter_).setCursor(groceries_cursor_);
	    				((GroceriesAdapter)groceries_adapter_).notifyDataSetChanged();
	    				// An empty result still replaces the adapter cursor, then the list is
	    				// hidden.
	    				list_.setVisibility(View.GONE);
	    			}
	    		}
	        }
    		else
    		{
    			//prevent this thread running without containing Activity
    			if (cursor != null) cursor.close();
    		}
		}
		
		
	}
	
	//adds the products given in the Intent to the current shopping list
	private class SaveItemsTask extends AsyncTask<Intent, Void, Void>
	{
		@Override
		protected Void doInBackground(Intent... data) 
		{
			// With ACTION_INSERT, the last id in the array is taken to be a newly created product.
			long[] products = data[0].getLongArrayExtra("com.soldevel.android.grocerygadget.Items");
			
			String action = data[0].getAction();
			boolean is_new_product = false;

			if (action != null)
			{
				is_new_product = data[0].getAction().equals(Intent.ACTION_INSERT);
			}
			
			if (products != null)
			{
				ContentValues values = new ContentValues();
				
				for (int i=0; i<products.length; i++)
				{
					// This message is sent only once, when a fifth product is reached.
					if (GroceryGadgetApplication.VERSION == 0 && i==4)
    				{
						Message msg = msg_handler_.obtainMessage(518);
						msg.arg1 = 0;
						msg.obj = getResources().getString(R.string.moment_add_item);
						msg_handler_.sendMessage(msg);
    				}

					// For that new product only the store assignment is saved, and the task
					// returns at once. It gets no shopping list row and no sequence status here.
					if (i == (products.length-1))
					{
						if (is_new_product)
						{
							saveStoreItemforNewProduct(products[products.length-1]);
							return null;
						}
					}
					
    				//test whether we have the product already in our list
					Cursor cursor_current_product = getContentResolver().query(ShoppingListItems.CONTENT_URI, 
					null, "item=" + products[i] + " AND (shoppingList = " + list_id_ + " )", null, null);
					
					cursor_current_product.moveToFirst();
					// The product is not yet on this list, so it is inserted. The values are
					// cleared so the next insert or update starts empty.
					if (cursor_current_product.getCount()==0)
					{
						values.put("shoppingList", list_id_);
						values.put("item", products[i]);
						
						getContentResolver().insert(ShoppingListItems.CONTENT_URI, values);
						values.clear();
						
						saveStoreItemforNewProduct(products[i]);
					}
					else
					{
						//test whether we have the already same product in this shop
						Cursor cursor_shop = getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + products[i] + " AND (store = " + String.valueOf(SORT_SHOP_ID) + " )", null, null);
						cursor_shop.moveToFirst();
						
						//if not, only assign the product to the shop
						if (cursor_shop.getCount()==0)
						{
							saveStoreItemforNewProduct(products[i]);
						}
						else
						{
							//if the product is already there, increase the quantity, by +1 only
							int quantity = cursor_current_product.getInt(cursor_current_product.getColumnIndex("quantity"));
							values.put("quantity", quantity+1);
							getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item=" + products[i] + " AND ( shoppingList = " + list_id_ + " )", null);
							
							saveStoreItemforNewProduct(products[i]);
							values.clear();
						}
						
						if (cursor_shop != null)
							cursor_shop.close();
					}
					
					insertSequenceStatus(products[i]);

					// Insert custom sequence status in every other shop this product is assigned to
					Cursor cursor = getContentResolver().query(StoreItem.CONTENT_URI, null, 
													"item = " + products[i], null, null);
					if (cursor.moveToFirst())
					{
						do
						{
							int shop = cursor.getInt(cursor.getColumnIndex("store"));
							
							// Store 1, the same id as SORT_SHOP_ID, is left out of this loop.
							// insertSequenceStatus above runs for every product.
							if (shop != 1)
								insertSequenceStatusInShop(products[i], shop);
						} while (cursor.moveToNext());
					}
					if (cursor != null)
						cursor.close();
					
					if (cursor_current_product != null)
						cursor_current_product.close();
				}
			}
			
			return null;
		}
		
        @Override
        protected void onPostExecute(Void result) 
        {
        	runSorting();
        	
        	//refresh the shop button
			setEnabledShopButton();
			
			try
			{
				//dismiss dialog frame when doInBackground work is done
				GroceriesListActivity.this.dismissDialog(8);
				
				//remove dialog from Activity dialog cache (dismissDialog function does not do it)
				GroceriesListActivity.this.removeDialog(8);
			}
			catch(IllegalArgumentException e) {}
        }

        @Override
        protected void onPreExecute()
        {
        	//dialog to notice making actions in background is run
        	GroceriesListActivity.this.showDialog(8);
        }
	}
}
