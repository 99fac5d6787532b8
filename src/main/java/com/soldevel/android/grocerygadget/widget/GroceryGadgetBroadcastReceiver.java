/*
 * Routes the app's broadcasts. The widget update action refreshes every widget through the shared
 * GGWidget. The sync update action asks UpdateEngine which screen is in front and calls that
 * screen's refresh hook. The screen on and off actions are matched, but nothing is done for them.
 */
package com.soldevel.android.grocerygadget.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soldevel.android.grocerygadget.app.CameraActivity;
import com.soldevel.android.grocerygadget.app.ExtendedQuantityActivity;
import com.soldevel.android.grocerygadget.app.GroceriesListActivity;
import com.soldevel.android.grocerygadget.app.GroceryGadgetAisle;
import com.soldevel.android.grocerygadget.app.GroceryGadgetPreference;
import com.soldevel.android.grocerygadget.app.MasterGroceriesListActivity;
import com.soldevel.android.grocerygadget.app.ProductDetailsActivity;
import com.soldevel.android.grocerygadget.app.ShopEditActivity;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.app.ShopsListActivity;
import com.soldevel.android.grocerygadget.barcode.CaptureActivity;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;

/**
 * Class Description: receiver to all custom intents.
 * 
 */
public class GroceryGadgetBroadcastReceiver extends BroadcastReceiver
{	
	
	public static final String ACTION_MAIN = "android.intent.action.MAIN";
	public static final String ACTION_SYNC_UPDATE = "com.soldevel.android.grocerygadget.sync_update";
	/**
	 * Matches the framework's standard widget update broadcast.
	 */
	public static final String ACTION_UPDATE_WIDGET = "android.appwidget.action.APPWIDGET_UPDATE";
	public static final String ACTION_SLEEP = "android.intent.action.SCREEN_OFF";
	public static final String ACTION_AWAKE = "android.intent.action.SCREEN_ON";
	
	public static boolean is_screen_on_ = true;
	
	private GGWidget widget_;
	private UpdateEngine uengine_;
	
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		// compareTo returning 0 means the strings are equal; a null action throws
		// NullPointerException here.
		if(action.compareTo(ACTION_UPDATE_WIDGET) == 0)
		{
			if(widget_ == null)
			{
				// The widget and engine singletons are fetched lazily on first use by this
				// receiver instance.
				widget_ = GGWidget.getInstance(context);
			}

			widget_.updateAllWidgets();
		}
		else if(action.compareTo(ACTION_SYNC_UPDATE) == 0)
		{
			if(uengine_ == null)
			{
				uengine_ = UpdateEngine.getInstance();
			}
			
			// A code outside 1 to 11 matches no case, so nothing is refreshed.
			int who_is_on_foreground = uengine_.getForegroundActivity();
			
			// refresh whichever screen is in the foreground after a sync
			switch(who_is_on_foreground)
			{
				case 1:
					// The list screen is refreshed through its static handler, and is skipped when
					// that handler is null; the other screens use their static updateAfterSync
					// methods.
					if(GroceriesListActivity.msg_handler_ != null)
						GroceriesListActivity.msg_handler_.sendEmptyMessage(514);
					break;
					
				case 2:
					ShoppingListsActivity.updateAfterSync();
					break;
					
				case 3:
					MasterGroceriesListActivity.updateAfterSync();
					break;
					
				case 4:
					CaptureActivity.updateAfterSync();
					break;
					
				case 5:
					ProductDetailsActivity.updateAfterSync();
					break;
					
				case 6:
					ShopsListActivity.updateAfterSync();
					break;
					
				case 7:
					GroceryGadgetAisle.updateAfterSync();
					break;
					
				case 8:
					ExtendedQuantityActivity.updateAfterSync();
					break;
					
				case 9:
					CameraActivity.updateAfterSync();
					break;
					
				case 10:
					ShopEditActivity.updateAfterSync();
					break;
					
				case 11:
					GroceryGadgetPreference.updateAfterSync();
					break;
			}
		}
		else if(action.compareTo(ACTION_SLEEP) == 0)
		{
		}

		else if(action.compareTo(ACTION_AWAKE) == 0)
		{
		}
	}
}
