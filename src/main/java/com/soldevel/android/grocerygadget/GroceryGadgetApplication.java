package com.soldevel.android.grocerygadget;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.soldevel.android.grocerygadget.database.DatabaseOpenHelper;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.util.GroceryGadgetUncaughtExceptionHandler;
import com.soldevel.android.grocerygadget.widget.GroceryGadgetBroadcastReceiver;

import java.util.LinkedList;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.KiipFragmentCompat;

/**
 * Application subclass: onCreate runs once per process before any activity, so everything set up
 * here is ready when BaseActivity starts.
 */
public class GroceryGadgetApplication extends Application { 
    //--------------------------------------------//
    public static int VERSION = 1;		// Set app version:  1 - full, 0 - light
    /**
     * VERSION and STORE are plain mutable statics that other code compares against the constants
     * below; VERSION decides whether Kiip is used at all.
     */
    public static int STORE = 3;		// Set app store:  3 - Google Play, 4 - Amazon Apps Store
    //--------------------------------------------//
    
    public static final int VERSION_FREE = 0;
    public static final int VERSION_FULL = 1;
    
    public static final int STORE_GOOGLE_PLAY = 3;
    public static final int STORE_AMAZON = 4;
    
    // Flurry keys
    public static final String FLURRY_APP_KEY = "FLURRY_APP_KEY_PLACEHOLDER";
	public static final String FLURRY_APP_FREE_KEY = "FLURRY_APP_FREE_KEY_PLACEHOLDER";
	/**
	 * Default is the full-version key; BaseActivity passes FLURRY_KEY to Flurry on every onStart.
	 */
	public static String FLURRY_KEY = FLURRY_APP_KEY;
	
	// Kiip keys
	public static final String KIIP_APP_KEY = "KIIP_APP_KEY_PLACEHOLDER";
	public static final String KIIP_APP_SECRET = "KIIP_APP_SECRET_PLACEHOLDER";
	
	private static final String APPNAME = "Grocery Gadget Application";
	GroceryGadgetBroadcastReceiver receiver_;
	Cabinet cabinet_;
	Context context_;
	
    @Override 
    public void onCreate() {
    	/* Register broadcast receiver for SCREEN_ON and SCREEN_OFF intents and set up the Cabinet singleton */
    	super.onCreate();
    	
    	// Register receivers for SCREEN_ON and SCREEN_OFF broadcasts
    	receiver_ = new GroceryGadgetBroadcastReceiver();
    	// One receiver registered under two filters; a single unregisterReceiver call removes
    	// both.
    	registerReceiver(receiver_, new IntentFilter(Intent.ACTION_SCREEN_ON));
    	registerReceiver(receiver_, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		// install the GroceryGadgetUncaughtExceptionHandler
		Thread.setDefaultUncaughtExceptionHandler(new GroceryGadgetUncaughtExceptionHandler(APPNAME));
		
		// Create singleton Cabinet object
		context_ = getApplicationContext();
		// The Context must be set before initFields() and sync() run.
		cabinet_ = Cabinet.getInstance();
		cabinet_.setContext(context_);  		// Set the Context for the Cabinet object
		
		// Populate fields in the Cabinet object, only if the DB already exists
		if(DatabaseOpenHelper.databaseExists()) {
			// Skipped when databaseExists() is false; otherwise fields are loaded before syncing.
			cabinet_.initFields();
			cabinet_.sync();
		}
		
		// Initialize Kiip if this is the FREE version
	    if(GroceryGadgetApplication.VERSION == GroceryGadgetApplication.VERSION_FREE) {
	    	// BaseActivity calls Kiip.getInstance() under this same VERSION check, so both checks
	    	// must agree.
	    	KiipFragmentCompat.setDefaultQueue(new LinkedList<>());
	    	Kiip kiip = Kiip.init(this, KIIP_APP_KEY, KIIP_APP_SECRET);
			Kiip.setInstance(kiip);
	    } 
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	// Unregister receivers
    	try {
    		// Throws IllegalArgumentException when already unregistered, which is swallowed. After
    		// a low-memory call, screen broadcasts stop for the rest of the process.
    		unregisterReceiver(receiver_);
    	} catch(IllegalArgumentException ex) {}
    }
    
    @Override
    public void onTerminate() {
    	// Android calls onTerminate only in emulated processes, so normally nothing here runs.
    	super.onTerminate();
    	// Unregister receivers
    	try {
    		unregisterReceiver(receiver_);
    	} catch(IllegalArgumentException ex) {}
    }
}
