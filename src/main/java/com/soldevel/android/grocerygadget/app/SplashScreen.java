/*
 * Shows the splash layout locked to portrait while a background thread makes sure the default
 * database exists, then moves on to the shopping-lists screen. The worker thread never touches the
 * UI directly. It posts message codes to a Handler created on the main thread, which shows the
 * loading dialog on start. On finish, that Handler dismisses the dialog, starts
 * ShoppingListsActivity and finishes the splash. If creating the database fails, the worker posts
 * an error dialog instead and never sends the finish message.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.DatabaseOpenHelper;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;

import java.io.IOException;

public class SplashScreen extends Activity {
	static private final byte SALT[] = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	static private final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static final String CLASSNAME = "SplashScreen";

	private String device_id_;
	private Handler db_msg_handler_;

	private static final int DLG_LOADING = 1;
	private static final int DLG_FINISH_BY_EXCEPTION = 2;
	private static final int DLG_LICENSE_CHECK_FAILED = 3;

	private static final int MSG_DB_CREATE_STARTED = 257;
	private static final int MSG_DB_CREATE_FINISHED = 258;

	/**
	 * Set in onCreateDialog the first time DLG_LOADING is shown; later showDialog calls reuse that
	 * same instance.
	 */
	private ProgressDialog loading_dlg_;

	@Override
	public void onResume()
	{
		super.onResume();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GroceryGadgetLog.Log(CLASSNAME+" onCreate()  Start");
		super.onCreate(savedInstanceState);


		setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.screen_splash);
		
		// Built with no Looper argument, so it binds to the main thread's Looper; it must exist
		// before the worker starts because the worker's first act is to post to it.
		db_msg_handler_ = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_DB_CREATE_STARTED:
					showDialog(DLG_LOADING);
					break;
				case MSG_DB_CREATE_FINISHED:
					try {
						// Both exceptions are swallowed so that a loading dialog that was never
						// registered, or is already gone, can't block the switch to the lists
						// screen below.
						dismissDialog(DLG_LOADING);
					}
					catch (IllegalStateException e) {
					}
					catch (IllegalArgumentException e) {
					}
					Intent intent = new Intent(SplashScreen.this, ShoppingListsActivity.class);
					startActivity(intent);
					// Finishing removes the splash from the back stack, so Back from the lists
					// screen doesn't return here.
					finish();
				}
			};
		};

		TelephonyManager tm = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		device_id_ = tm.getDeviceId();

		// Runs the database check and creation off the main thread so the splash and its dialog
		// stay responsive while it works.
		DBPreloadingThread db_preloading_thread = new DBPreloadingThread(db_msg_handler_);
		db_preloading_thread.start();

		GroceryGadgetLog.Log(CLASSNAME+" onCreate()  Finish");

	}

	private class DBPreloadingThread extends Thread {
		private Handler msg_handler_;

		public DBPreloadingThread(Handler handler) {
			msg_handler_ = handler;
		}

		public void run() {

			// Sent before any work, so the loading dialog appears even when the database already
			// exists and nothing is created.
			msg_handler_.sendEmptyMessage(MSG_DB_CREATE_STARTED);

			if (!DatabaseOpenHelper.databaseExists()) {
				try {
					
					DatabaseOpenHelper.createDefaultDatabase();
									
				} catch (IOException e) {
					GroceryGadgetLog.Log("ERROR: SplashScreen DBPreloadingThread.run(): DatabaseOpenHelper.createDefaultDatabase() failed: " + e.toString());
					// showDialog has to run on the UI thread, hence runOnUiThread; the return
					// skips the finish message, so the splash never moves on and the user leaves
					// through the dialog's OK.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialog(DLG_FINISH_BY_EXCEPTION);
						}
					});
					return;
				}
			}

			// The 1500 ms delay keeps the splash and loading dialog on screen for about a second
			// and a half after the check, even when no database had to be created.
			msg_handler_.sendEmptyMessageDelayed(MSG_DB_CREATE_FINISHED, 1500);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DLG_LOADING:
			loading_dlg_ = new ProgressDialog(this);
			loading_dlg_.setMessage(getString(R.string.msg_loading));
			loading_dlg_.setIndeterminate(true);
			// Cancelable, so Back closes the spinner without stopping the worker; the finish
			// message still arrives and navigates on.
			loading_dlg_.setCancelable(true);
			
			dialog = loading_dlg_; 
			break;
		case DLG_FINISH_BY_EXCEPTION:
			dialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(android.R.string.dialog_alert_title)
			.setMessage(R.string.msg_db_creation_error)
			.setPositiveButton
			(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}
			)
			.create();
			break;
		case DLG_LICENSE_CHECK_FAILED:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.unlicensed_dialog_title)
			.setMessage(R.string.unlicensed_dialog_body)
			.setPositiveButton(
					R.string.buy_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							String packageName = getPackageName();
		                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
		                            Uri.parse("http://market.android.com/details?id=" + packageName));
		                    startActivity(marketIntent);
		                    finish();
		                }
					}
			)
			.setNegativeButton(
					R.string.quit_button,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
		                    finish();
		                }
					}
			).create();	
			break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
