/*
 * Tracks which screen is in the foreground and uses a Handler to toggle the Cabinet's
 * device-active flag. When a non-updatable screen takes the foreground, a SLEEP message is queued
 * for 60 seconds later, and it marks the device inactive. Any other screen cancels a pending SLEEP
 * and, if the device is already inactive, queues AWAKE 5 seconds later, which calls
 * didBecomeActive. The instance and its cabinet reference are created lazily.
 */
package com.soldevel.android.grocerygadget.portal;

import android.os.Handler;
import android.os.Message;

public class UpdateEngine
{
	public static final int SLEEP = 201;
	public static final int AWAKE = 202;
	
	public static final int GROCERIES_ON_FOREGROUND = 1;
	public static final int LISTS_ON_FOREGROUND = 2;
	public static final int MASTER_ON_FOREGROUND = 3;
	public static final int CAPTURE_ON_FOREGROUND = 4;
	public static final int DETAILS_ON_FOREGROUND = 5;
	public static final int SHOPS_ON_FOREGROUND = 6;
	public static final int AISLES_ON_FOREGROUND = 7;
	public static final int EXTENDED_QUANTITY_ON_FOREGROUND = 8;
	public static final int CAMERA_ON_FOREGROUND = 9;
	public static final int SHOP_EDIT_ON_FOREGROUND = 10;
	public static final int PREFERENCES_ON_FOREGROUND = 11;	

	public static int NON_UPDATABLE_ON_FOREGROUND = 101;
	public static int EXCEPTION_ACTIVITY_ON_FOREGROUND = 102;
	
	private static UpdateEngine instance_;
    public static UpdateEngine getInstance() 
    {
    	if (instance_ == null)
    	{
    		instance_ = new UpdateEngine();
    	}
    	return instance_;
    }
  	
	/**
	 * Stays NON_UPDATABLE until the first setForegroundActivity call.
	 */
	private int who_is_on_foreground_ = NON_UPDATABLE_ON_FOREGROUND;
	private Cabinet cabinet_;
	
	public int getForegroundActivity() 
	{
		return who_is_on_foreground_;
	}


	public void setForegroundActivity(int foreground_activity)
	{
		who_is_on_foreground_ = foreground_activity;
		
		if (cabinet_ == null)
			cabinet_ = Cabinet.getInstance();
		
		if (who_is_on_foreground_ == UpdateEngine.NON_UPDATABLE_ON_FOREGROUND)
		{
			if(cabinet_.isValid() == true && cabinet_.is_device_active_ == true && cabinet_.is_sleep_mode_approved_ == true)
			{
				// Only one SLEEP is kept pending, so repeated calls do not restart the 60-second
				// countdown.
				if (handler_.hasMessages(SLEEP) == false)
					handler_.sendEmptyMessageDelayed(SLEEP, 60000);
			}
		}
		else
		{
			if (handler_.hasMessages(SLEEP))
				handler_.removeMessages(SLEEP);
			
			// The hasMessages check avoids queueing a second AWAKE while one is already waiting.
			if(cabinet_.isValid() == true && cabinet_.is_device_active_ == false && handler_.hasMessages(AWAKE) == false)
			{
				handler_.sendEmptyMessageDelayed(AWAKE, 5000);
			}
		}
	}
	
	
	private Handler handler_ = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
				case SLEEP:
				{
					// Clears the flag on the Cabinet class itself, so cabinet_ need not be set
					// here.
					Cabinet.is_device_active_ = false;
					break;
				}
				
				case AWAKE:
				{
					if(cabinet_ == null)
					{
						cabinet_ = Cabinet.getInstance();
					}
					cabinet_.didBecomeActive();
					break;
				}
			}
		}	
	};
}
