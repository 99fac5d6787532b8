package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.Cabinet;

import java.util.UUID;
import java.util.Vector;

/**
 * The group screen, opened from the lists menu. Outside a group it offers to sign up a new group
 * (GroupSignupActivity) or to join an existing one by group name and password; inside a group it
 * offers to leave it. Sign-up and join return RESULT_OK with the extra ButtonIndex: 3 after a
 * sign-up and 1 for a join. ShoppingListsActivity then starts Cabinet.joinEmptyGroup or
 * Cabinet.joinUsedGroup. Leaving is handed to the Cabinet here. The screen stays open and shows
 * the new state when the Cabinet reports it through msg_handler_.
 */
public class GroupAccountActivity extends Activity
{
	//Dialogs indexes
	private static final int NO_GROUP_NAME_ENTERED = 1;
	private static final int NO_PASSWORD_ENTERED = 2;
	private static final int LEAVE_GROUP_WARNING = 3;
	
	// Activity request names
	private static final int REQUEST_SIGNUP = 1;
	
	// ButtonIndex of a join; a sign-up returns GroupSignupActivity.BUTTON_INDEX_SIGNUP (3)
	private static final int BUTTON_INDEX_JOIN = 1;
	
	// Message from Cabinet.setCabinetInvalid: the group this device was in is no longer valid
	private static final int MSG_CABINET_INVALID = 1;
	
	private static final String CLASSNAME = "GroupAccountActivity";
	private static final String PREFS_NAME = "GroupAccount";
	private static final String DEVICE_GUID_KEY = "device_guid";
	
	/**
	 * Set while the screen exists. Cabinet sends MSG_CABINET_INVALID to it when a valid group
	 * becomes invalid, e.g. after leaving it.
	 */
	public static Handler msg_handler_ = null;
	
	private Cabinet cabinet_;
	
	EditText group_name_;
	EditText password_;
	TextView information_;
	Button btn_signup_;
	Button btn_join_group_;
	Button btn_done_;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch(id)
		{
			case NO_GROUP_NAME_ENTERED:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.no_group_name_entered_dialog_title)
					.setMessage(R.string.no_group_name_entered_dialog_text)
					.setNeutralButton(R.string.btn_dismiss,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						}
					)
					.create();
			break;
			case NO_PASSWORD_ENTERED:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.no_password_entered_dialog_title)
					.setMessage(R.string.no_password_entered_dialog_text)
					.setNeutralButton(R.string.btn_dismiss,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						}
					)
					.create();
			break;
			case LEAVE_GROUP_WARNING:
				dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.group_leaving_warning)
					.setPositiveButton(R.string.btn_leavegroup,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// The Cabinet logs this device out of the group and reports
								// through msg_handler_, which refreshes the screen.
								cabinet_.leaveGroup();
							}
						}
					)
					.setNegativeButton(R.string.btn_stayingroup,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.dismiss();
							}
						}
					)
					.create();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		GroceryGadgetLog.Log(CLASSNAME + " onCreate()  Start");
		
		SharedFunction.setOrientation(this);
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_group_account);
		
		cabinet_ = Cabinet.getInstance();
		
		group_name_ = (EditText)findViewById(R.id.group_account_group_name);
		password_ = (EditText)findViewById(R.id.group_account_password);
		information_ = (TextView)findViewById(R.id.group_account_information);
		btn_signup_ = (Button)findViewById(R.id.btn_signup);
		btn_join_group_ = (Button)findViewById(R.id.btn_join_group);
		btn_done_ = (Button)findViewById(R.id.btn_group_account_done);
		
		msg_handler_ = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case MSG_CABINET_INVALID:
						updateControls();
						break;
				}
			}
		};
		
		btn_signup_.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(GroupAccountActivity.this, GroupSignupActivity.class);
						startActivityForResult(intent, REQUEST_SIGNUP);
					}
				}
		);
		
		// One button joins outside a group and leaves inside one.
		btn_join_group_.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if(cabinet_.isValid())
						{
							showDialog(LEAVE_GROUP_WARNING);
						}
						else
						{
							joinGroup();
						}
					}
				}
		);
		
		btn_done_.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setResult(RESULT_CANCELED);
						finish();
					}
				}
		);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		SharedFunction.setOrientation(this);
		updateControls();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		msg_handler_ = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// GroupSignupActivity has already stored the new group; the lists screen then uploads this
		// device's data into it.
		if(requestCode == REQUEST_SIGNUP && resultCode == RESULT_OK)
		{
			finishWithButtonIndex(GroupSignupActivity.BUTTON_INDEX_SIGNUP);
		}
	}
	
	/**
	 * Shows the group name and password of the current group, or editable fields to join one.
	 */
	private void updateControls()
	{
		boolean in_group = cabinet_.isValid();
		
		if(in_group)
		{
			group_name_.setText(cabinet_.sharecode);
			password_.setText(cabinet_.passcode);
		}
		group_name_.setEnabled(!in_group);
		password_.setEnabled(!in_group);
		btn_signup_.setEnabled(!in_group);
		btn_join_group_.setText(in_group ? R.string.btn_leavegroup : R.string.btn_joingroup);
		information_.setText(in_group ? R.string.group_connected : R.string.group_status_not_in);
	}
	
	/**
	 * Stores the group name and password and returns ButtonIndex 1. The Cabinet checks them with
	 * the service when the lists screen starts the join.
	 */
	private void joinGroup()
	{
		String sharecode = group_name_.getText().toString();
		String passcode = password_.getText().toString();
		
		if(sharecode.length() < 1)
		{
			showDialog(NO_GROUP_NAME_ENTERED);
			return;
		}
		if(passcode.length() < 1)
		{
			showDialog(NO_PASSWORD_ENTERED);
			return;
		}
		
		//updates the cabinet record in the db
		ContentValues cv = new ContentValues();
		cv.put("sharecode", sharecode);
		cv.put("passcode", passcode);
		getContentResolver().update(CabinetItem.CONTENT_URI, cv, null, null);
		cv.clear();
		cabinet_.setSharecode(sharecode);
		cabinet_.setPasscode(passcode);
		
		finishWithButtonIndex(BUTTON_INDEX_JOIN);
	}
	
	private void finishWithButtonIndex(int button_index)
	{
		Intent intent = new Intent();
		intent.putExtra("com.soldevel.android.grocerygadget.ButtonIndex", button_index);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Returns the id this device gives the group service. It is a random UUID made on first use
	 * and kept in the preferences, so it stays the same as long as the app's data is kept.
	 */
	public static synchronized String getDeviceGUID(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String device_guid = prefs.getString(DEVICE_GUID_KEY, null);
		if(device_guid == null)
		{
			device_guid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(DEVICE_GUID_KEY, device_guid);
			editor.commit();
		}
		return device_guid;
	}
	
	/**
	 * The passcode as the group service takes it, encoded the same way as the Cabinet sends it.
	 */
	public static Vector encodePasscode(String passcode)
	{
		return Cabinet.encodePasscode(passcode);
	}
}
