/*
 * Holds the state behind the home screen widgets: the shopping lists read from the content
 * provider in "sequence" order, which of them is shown, and the ids of all placed widgets.
 * getInstance returns the one shared instance, which the service, the configuration screen and the
 * broadcast receiver all use. updateWidget reloads the lists, keeps the shown list by its id,
 * fills a RemoteViews with the name, the totals and the click intents, and pushes it to
 * AppWidgetManager. getNextList and getPreviousList move the position with wrap-around and then
 * refresh every widget. setCurrentListName and setWidgetSummary need current_list_ to be a valid
 * index into queue_.
 */
package com.soldevel.android.grocerygadget.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.app.GroceriesListActivity;
import com.soldevel.android.grocerygadget.app.GroceryGadgetPreference;
import com.soldevel.android.grocerygadget.app.SharedFunction;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.services.WidgetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class GGWidget
{

	/**
	 * Columns read by getLists; "sequence" also orders the query.
	 */
	private static final String[] sProjection = new String[] 
    {
		"_id", 
		"name", 
		"sequence"
	};
	
	//handler widget messages. -----------------------------------------------------------------
	public static final String GGWIDGET_EXTRA = "gg_widget_extra";
	public static final int GGWIDGET_GET_NEXT_LIST = 0x100;
	public static final int GGWIDGET_GET_PREVIOUS_LIST = 0x200;
	public static final int GGWIDGET_UPDATE_WIDGET = 0x300;
	//------------------------------------------------------------------------------------------
	
	private long current_list_id_ = -1;
	/**
	 * Index into queue_ of the shown list, -1 until setStartList or updateWidget sets it.
	 * current_list_id_ holds the matching list id, and updateWidget recovers the index from that
	 * id after each reload.
	 */
	private int current_list_ = -1;
	
	/**
	 * Tax rates in percent, read once in the constructor, so later preference changes are not seen
	 * by this instance.
	 */
	private double tax1_percent_;
	private double tax2_percent_;
	
	/**
	 * List ids in display order, while lists_data_ maps the same ids to names; getLists rebuilds
	 * both together.
	 */
	private LinkedList<Long> queue_ = new LinkedList<Long>();
	
	private HashMap<Long, String> lists_data_ = new HashMap<Long, String>();
	
	private Context context_;
	
	/**
	 * Widget ids to refresh, seeded from AppWidgetManager in the constructor and extended by
	 * addNewWidgetId.
	 */
	private ArrayList<Integer> widget_ids_ = new ArrayList<Integer>();

	private static GGWidget instance_ = null;
	
	
	private GGWidget(Context context)
	{
		context_ = context;
		
		fillWidgetIds();
		
		// Double.parseDouble throws NumberFormatException when a preference value is not numeric.
		tax1_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax1", context_));
    	tax2_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax2", context_));
	}
	
	/**
	 * Created lazily. The context from the first call is the one kept, so later arguments are
	 * ignored unless setContext or changeContext is called.
	 */
	public static GGWidget getInstance(Context context)
	{
		if(instance_ == null)
		{
			instance_ = new GGWidget(context);
		}
		return instance_;
	}
	
	public void setWidgetSummary(RemoteViews views)
	{
		double summary_in_list = 0;
		double summary_in_cart = 0;
		
		// For each item of the shown list, looks up its product, adds any enabled taxes to the
		// price and multiplies by the quantity. Every item goes into the in-list total, and items
		// with purchaseStatus 2 also go into the in-cart total.
		long current_list = queue_.get(current_list_);
		
		final Cursor cursor = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI,
			new String[]{"_id", "purchaseStatus", 
								"quantity", "item"},
								"shoppingList=" + current_list, null, null);
		
		// With no cursor the views keep whatever text they already had.
		if(cursor == null || cursor.isClosed())
		{
			return;
		}
		
		cursor.moveToFirst();

		if (cursor.getCount() == 0)
		{
			views.setTextViewText(R.id.widget_in_list_value, "0.00");
			views.setTextViewText(R.id.widget_in_cart_value, "0.00");
			cursor.close();
			return;
		}

		do
		{
			double quantity = 0.0;

			String str_quantity = cursor.getString(cursor.getColumnIndex("quantity"));

			// A null, empty or "0" quantity counts as zero, so the item adds nothing to either
			// total.
			if (str_quantity != null && str_quantity.length() > 0 && !str_quantity.equals("0"))
			{
				quantity = Double.parseDouble(str_quantity);
			}
			
			final String id_product = cursor.getString(cursor.getColumnIndex("item"));
			
			final Cursor productCursor = context_.getContentResolver().query(Products.CONTENT_URI, 
					new String[]{"price", "useTax1", "useTax2"},
					"_id=" + id_product, null, null);
			
			productCursor.moveToFirst();
			
			double strPrice = 0.0;
			double taxes = 0.0;
			
			// An item with no matching product is priced at zero.
			if(productCursor.getCount() > 0)
			{
				strPrice = productCursor.getDouble(productCursor.getColumnIndex("price"));
				
				int use_tax1 = productCursor.getInt(productCursor.getColumnIndex("useTax1"));
				int use_tax2 = productCursor.getInt(productCursor.getColumnIndex("useTax2"));
				
				if(use_tax1 == 1)
				{
					// Each tax is a percent of the pre-tax price, and the taxes are not
					// compounded. Price 10.00 with tax1 at 5 and tax2 at 8 gives 0.50 + 0.80, so
					// 11.30, and a quantity of 2 adds 22.60.
					taxes = strPrice / 100.0 * tax1_percent_;
				}
				if(use_tax2 == 1)
				{
					taxes += strPrice / 100.0 * tax2_percent_;
				}
				strPrice += taxes;
			}
			summary_in_list += strPrice*quantity;

			// purchase status 2: item is in the cart
			if (cursor.getInt(cursor.getColumnIndex("purchaseStatus")) == 2)
			{
				summary_in_cart += strPrice*quantity;
			} 
			productCursor.close();
		}
		while (cursor.moveToNext());
		cursor.close();
		
		// Zero totals are written as "0.00" directly; any other value goes through
		// SharedFunction.setToFormatPrice.
		if (summary_in_list==0)
		{
			views.setTextViewText(R.id.widget_in_list_value, "0.00");
		} 
		else
		{
			String str = SharedFunction.setToFormatPrice(String.valueOf(summary_in_list));
			views.setTextViewText(R.id.widget_in_list_value, str);
		}

		if (summary_in_cart==0) 
		{
			views.setTextViewText(R.id.widget_in_cart_value, "0.00");
		}
		else
		{
			String str = SharedFunction.setToFormatPrice(String.valueOf(summary_in_cart));
			views.setTextViewText(R.id.widget_in_cart_value, str);	
		}
	}
	
	//getLists -----------------------------------------------------------------
	private void getLists() throws NullPointerException
	{
		// Both collections are emptied before the query so that they mirror the provider. If the
		// query returns null or no rows they stay empty, and callers test for this through
		// queue_.isEmpty().
		if(!lists_data_.isEmpty())
		{
			lists_data_.clear();
		}
		
		if(!queue_.isEmpty())
		{
			queue_.clear();
		}
		
		Cursor cursor = context_.getContentResolver().query(ShoppingLists.CONTENT_URI,
                sProjection, null, null, "sequence");
		
		if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
                
            do
            {                    
                long list_id = cursor.getLong(cursor.getColumnIndex("_id"));
                String list_name = cursor.getString(cursor.getColumnIndex("name"));
                
                lists_data_.put(list_id, list_name);
                queue_.add(list_id);
            }
            while (cursor.moveToNext());
        } 
		
		if (cursor != null)
		{
			cursor.close();
		}
	}

	//setCurrentListName -----------------------------------------------------------------
	public void setCurrentListName(RemoteViews views)
	{		
		// Shows the name that lists_data_ holds for the id at position current_list_.
		views.setTextViewText(R.id.widget_list_name, lists_data_.get(queue_.get(current_list_)));
	}
	
	//setContext -----------------------------------------------------------------
	public void setContext(Context context)
	{
		context_ = context;
	}
	
	//setStartList -----------------------------------------------------------------
	public void setStartList()
	{
		// Selects the first list by sequence; queue_.get(0) throws IndexOutOfBoundsException when
		// no list exists.
		getLists();
		current_list_ = 0;
		
		current_list_id_ = queue_.get(current_list_);
	}
	
	//getNextList -----------------------------------------------------------------
	public void getNextList()
	{
		// Lists are loaded here only when nothing is cached, and updateAllWidgets reloads them
		// afterwards anyway.
		if(queue_.isEmpty())
		{
			getLists();
		}
		
		if(queue_.isEmpty())
		{
			return;
		}
		
		// Wraps past the end: with three lists, index 2 becomes 3 and then 0.
		current_list_++;
		
		if(current_list_ == queue_.size())
		{
			current_list_ = 0;
		}
		
		current_list_id_ = queue_.get(current_list_);
		
		updateAllWidgets();
	}
	
	//getPreviousList -----------------------------------------------------------------
	public void getPreviousList()
	{
		if(queue_.isEmpty())
		{
			getLists();
		}
		
		if(queue_.isEmpty())
		{
			return;
		}
		
		// Wraps before the start: with three lists, index 0 becomes -1 and then 2.
		current_list_--;
		
		if(current_list_ < 0)
		{
			current_list_ = queue_.size()-1;
		}
		
		current_list_id_ = queue_.get(current_list_);
		
		updateAllWidgets();
	}
	
	public void updateWidget(int appWidgetId)
	{
		// Does nothing until at least one widget id is known, whatever appWidgetId is passed in.
		if(!widget_ids_.isEmpty())
		{
			RemoteViews views = new RemoteViews(context_.getPackageName(), R.layout.widget_layout);
			
            getLists();    
            
            if(queue_.isEmpty())
            {
            	return;
            }
            
            // If the shown list is no longer present, falls back to the first list. Otherwise the
            // index is looked up by id, so a reordering keeps the same list on screen.
            boolean is_current_list_exist = queue_.contains(current_list_id_);
            
            if(!is_current_list_exist)
            {
            	current_list_ = 0;
            	current_list_id_ = queue_.get(current_list_);
            }
            current_list_ = queue_.indexOf(current_list_id_);
            
            setCurrentListName(views);
            setWidgetSummary(views); 
            setupActivityLaunch(views);   
            setupServiceLaunch(views);
            
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context_);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	/**
	 * Each updateWidget call queries the provider again for the lists.
	 */
	public void updateAllWidgets()
	{
        for(int i = 0; i < widget_ids_.size(); ++i)
        {
            updateWidget(widget_ids_.get(i));
        }
	}
	
	public void addNewWidgetId(int widget_id)
	{
		widget_ids_.add(widget_id);
	}
	
	public boolean isWidgetsPullEmpty()
	{
		return widget_ids_.isEmpty();
	}
	
	private void fillWidgetIds()
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(context_);
		// Ids of the widgets already placed for GroceryGadgetWidgetProvider, so a newly created
		// instance still knows about existing widgets.
		int[] ids = manager.getAppWidgetIds(new ComponentName(context_, GroceryGadgetWidgetProvider.class));
		for(int i=0; i<ids.length; i++)
		{
			widget_ids_.add(ids[i]);
		}
	}
	
	public void setupActivityLaunch(RemoteViews views)
	{
		final Intent intent = new Intent(context_, GroceriesListActivity.class);
		// FLAG_UPDATE_CURRENT replaces the extra in an existing PendingIntent, so a tap opens the
		// list shown at the most recent update.
		intent.putExtra("com.soldevel.android.grocerygadget.ListId", current_list_id_);
		final PendingIntent pendingIntent = PendingIntent.getActivity(context_, 0 /* no requestCode */,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget, pendingIntent);
	}
	
	public void setupServiceLaunch(RemoteViews views)
	{
		ComponentName serviceName = new ComponentName(context_,WidgetService.class);
		
		// Both PendingIntents use request code 0 but differ in action, so Intent matching keeps
		// them as two separate PendingIntents.
		final Intent previous_list = new Intent(WidgetService.GET_PREVIOUS_LIST_ACTION);
		previous_list.setComponent(serviceName);
		PendingIntent pendingIntent = PendingIntent.getService(context_, 0, previous_list, 0);
		views.setOnClickPendingIntent(R.id.widget_btn_previous, pendingIntent);
		
		final Intent next_list = new Intent(WidgetService.GET_NEXT_LIST_ACTION);
		next_list.setComponent(serviceName);
		pendingIntent = PendingIntent.getService(context_, 0, next_list, 0);
		views.setOnClickPendingIntent(R.id.widget_btn_next, pendingIntent);
	}
	
	/**
	 * Same effect as setContext.
	 */
	public void changeContext(Context context)
	{
		context_ = context;
	}
}
