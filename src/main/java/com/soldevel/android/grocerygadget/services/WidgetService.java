/*
 * Turns widget button taps into list navigation on the shared GGWidget. Each start of the service,
 * and each matching broadcast while the receiver is registered, carries a "next" or "previous"
 * action. That action is posted as a message to a Handler, which calls getNextList or
 * getPreviousList. onStart must run before the receiver fires, because it creates the handler and
 * obtains the widget that the receiver relies on.
 */
package com.soldevel.android.grocerygadget.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.soldevel.android.grocerygadget.widget.GGWidget;

public class WidgetService extends Service 
{
	/**
	 * These action strings are shared with GGWidget.setupServiceLaunch, which puts them on the
	 * button PendingIntents, and with the IntentFilter built in onStart.
	 */
	public static final String GET_NEXT_LIST_ACTION = "com.soldevel.android.grocerygadget.next";
	public static final String GET_PREVIOUS_LIST_ACTION = "com.soldevel.android.grocerygadget.previous";
	
	/**
	 * Message codes sent to handler_; each of the two actions maps onto one of them.
	 */
	public static final int MSG_NEXT_LIST = 0;
	public static final int MSG_PREVIOUS_LIST = 1;
	
	private GGWidget widget_;
	private Handler handler_;
	
	/**
	 * Any other action string is ignored here, and the filter registered in onStart lets only the
	 * two list actions through.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{	
			String action = intent.getAction();
			
			if(action.equals(GET_PREVIOUS_LIST_ACTION))
			{
				handler_.sendEmptyMessage(MSG_PREVIOUS_LIST);
			}
			else if (action.equals(GET_NEXT_LIST_ACTION))
			{
				handler_.sendEmptyMessage(MSG_NEXT_LIST);
			}
		}
	};
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
	}

	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{	
        widget_ = GGWidget.getInstance(this.getApplicationContext());

        // Created on the thread that runs onStart, so list changes and widget redraws run on that
        // thread rather than inside the receiver callback.
        handler_ = new Handler()
        {
        	@Override
        	public void handleMessage(Message msg) 
        	{
        		switch(msg.what)
        		{
	        		case MSG_NEXT_LIST:
	        			widget_.getNextList();
	        			break;
	        			
	        		case MSG_PREVIOUS_LIST:
	        			widget_.getPreviousList();
	        			break;
        		}
        	}
        };
        
        IntentFilter action_filter = new IntentFilter();
        action_filter.addAction(GET_NEXT_LIST_ACTION);
        action_filter.addAction(GET_PREVIOUS_LIST_ACTION);
        
        this.registerReceiver(mIntentReceiver, action_filter);
        
        // A null intent or a null action throws here, and the catch then stops the service.
        try
        {
			String message = intent.getAction();
			
			if(message.equals(GET_PREVIOUS_LIST_ACTION))
			{
				handler_.sendEmptyMessage(MSG_PREVIOUS_LIST);
			}
			else if (message.equals(GET_NEXT_LIST_ACTION))
			{
				handler_.sendEmptyMessage(MSG_NEXT_LIST);
			}
        }
        catch(NullPointerException npe)
        {
        	npe.printStackTrace();
        	stopSelf();
        }
	}
	
	@Override
	public void onDestroy()
	{
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example when onStart never ran; that case is ignored.
		try
		{
			this.unregisterReceiver(mIntentReceiver);
		}
		catch(IllegalArgumentException e)
		{
			
		}
		super.onDestroy();
	}
}
