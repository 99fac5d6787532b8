/*
 * Builds the info screen. It shows the installed version name and wires buttons that hand work to
 * other components: support and friend mails go through MailSender, and the quick guide opens in
 * GroceryGadgetWebView. When VERSION is 0 it also shows an upgrade panel that opens a store page.
 * A static flag holds the attach-checkbox choice and is passed to the support mail call, so the
 * choice survives closing and reopening the screen while the process lives.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.mail.MailSender;

public class GroceryGadgetInfo extends Activity {
	
	
	private static final		String			CLASSNAME			= "GroceryGadgetInfo";

	public static final String GROCERY_GADGET_PACKAGE_NAME  = "com.soldevel.android.grocerygadget";
	public static String AMAZON_GROCERY_GADGET_URL = "http://www.amazon.com/Soldevel-Grocery-Gadget/dp/B004VMVFIY/ref=sr_1_7?ie=UTF8&qid=1302206841&sr=8-7";
	private static final String 	QUICK_QUIDE_HTTP_STR = "http://www.shoplist-help.example/customer-service/help/android-quick-guide.aspx";

	private static final int		DLG_UPGRADE		    = 1;


	private Button					btn_upgrade_;
	
	private static final String UPDATE_TO_FAMILY = "Grocery Gadget Family";
	private static final String UPDATE_TO_PRO = "Grocery Gadget Pro";
	/**
	 * Static, so it outlives each Activity instance. The checkbox listener writes it and the
	 * support button reads it.
	 */
	private static boolean attached_ = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GroceryGadgetLog.Log(CLASSNAME+" onCreate()  Start");
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.wnd_title_info);
		setContentView(R.layout.screen_info);

		Button btn_support = (Button) findViewById(R.id.btn_support);
		Button btn_guide = (Button) findViewById(R.id.btn_guide);
		Button btn_friend = (Button) findViewById(R.id.btn_friend);
		CheckBox cb_attach = (CheckBox) findViewById(R.id.cb_attach);
		TextView version = (TextView) findViewById(R.id.tv_version);
		
		// The upgrade panel stays hidden unless VERSION is 0. btn_upgrade_ is only assigned in
		// this branch, so it stays null otherwise.
		if (GroceryGadgetApplication.VERSION == 0){
			RelativeLayout upgrade_to_full = (RelativeLayout) findViewById(R.id.upgrade_to_full_layout);
			upgrade_to_full.setVisibility(View.VISIBLE);
			
			btn_upgrade_ = (Button) findViewById(R.id.btn_update_to_full);
			btn_upgrade_.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A STORE value of 3 opens the market details URI for this package. Any other
					// value opens AMAZON_GROCERY_GADGET_URL with a plain view intent.
					if(GroceryGadgetApplication.STORE == 3){
						Uri gg_market_uri = Uri.parse("market://details?id=com.soldevel.android.grocerygadget");
						Intent market_i = new Intent(Intent.ACTION_VIEW, gg_market_uri);
						startActivity(market_i);
					}
					else{
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(AMAZON_GROCERY_GADGET_URL));
						startActivity(i);
					}
				}
			});
			
		}
		
		// This is the fallback text if the package lookup throws; otherwise versionName replaces
		// it.
		String ver = "0";

		PackageManager manager = this.getPackageManager();

		try {
			// Flags 0 asks for basic package info only, which is enough to read the version
			// fields.
			PackageInfo info = manager.getPackageInfo(
					this.getPackageName(), 0);
			int versionCode = info.versionCode;
			ver = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" onCreate(): getPackageInfo() failed: "+e.toString());
			e.printStackTrace();
		}
		version.setText(ver);
		
		// adding listener to support button
		btn_support.setOnClickListener(new View.OnClickListener() {
			// attached_ is read at click time, so toggling the checkbox affects the next support
			// mail without reopening the screen.
			public void onClick(View v) {
				// send support reqest
				
				MailSender.sendSupportInfo(GroceryGadgetInfo.this, attached_);
			} // listner's function end
		});
		
		// adding listener to guide button
		btn_guide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// starting help screen
				Intent intent = new Intent(GroceryGadgetInfo.this, GroceryGadgetWebView.class);
				// The guide address and a type of 1 are passed as extras under these exact keys
				// for the web view screen.
				intent.putExtra("html data", QUICK_QUIDE_HTTP_STR);
				intent.putExtra("info data type", 1);
				startActivity(intent);
			} // listner's function end
		});

		// adding listener to friend button
		btn_friend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// send friend reqest
				MailSender.sendFriendInfo(GroceryGadgetInfo.this);
			} // listner's function end
		});
		
		// adding listener to attach check box
		cb_attach.setChecked(attached_);
		// A click listener rather than a checked-change listener is used here, so the setChecked
		// call above does not write attached_.
		cb_attach.setOnClickListener(new View.OnClickListener() {
			// Updated on click; the box is set from attached_ when the screen opens.
			public void onClick(View v) {
				// remember whether to attach data to support request
				attached_ = ((CheckBox) v).isChecked();
			} // listner's function end
		});
		
	} // onCreate() end

} // class GroceryGadgetInfo end
