/*
 * Lets the user create a shared group account from a form with a group name, a password entered
 * twice and an email. The sign-up button checks the fields in a fixed order and shows a dialog for
 * the first failure only. When every check passes, the name and password go first to the
 * webComplianceTest endpoint, and only a ComplianceState of 1 in its reply triggers a second
 * request to webCreateCabinet. Each request follows the same path: a make...JSON method writes the
 * body into group_data_, sendJSON posts it, and a Handler made for that request reads the reply on
 * the main thread. A numeric reply of 1 to 3 stores the credentials in the local cabinet record
 * and the Cabinet singleton, then finishes with RESULT_OK.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.Cabinet;

import edu.gvsu.masl.asynchttp.HttpConnection;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSignupActivity extends Activity
{
	//Dialogs indexes
	private static final int NO_GROUP_NAME_ENTERED = 1;
	private static final int NO_PASSWORD_ENTERED = 2;
	private static final int PASSWORD_NOT_REPEATED = 3;
	private static final int PASSWORD_DO_NOT_MATCH = 4;
	private static final int NO_EMAIL_ENTERED = 5;
	private static final int GROUP_ALREADY_EXISTS = 6;
	private static final int SIGNING_UP_PROGRESS = 7;
	private static final int INCORRECT_LOGIN_OR_PASSWORD = 8;
	private static final int EMAIL_NOT_VALID = 9;
	
	public static final int BUTTON_INDEX_SIGNUP = 3;
	
	private static final String CLASSNAME = "GroupSignupActivity";
	
	/**
	 * Read once in onCreate and sent in both request bodies.
	 */
	private String device_guid_;
	private Cabinet cabinet_;
	/**
	 * Request body shared between the builders and sendJSON, so each makeJSON or
	 * makeComplianceJSON call must run before the sendJSON that posts it.
	 */
	private String group_data_;
	/**
	 * Starts at 2, becomes 1 when the group is created and 3 when a reply arrives with a null
	 * body.
	 */
	private int connection_status_ = 2;
	
	/**
	 * Holds the last parsed reply so the catch block in the handler can still read "d" as a number
	 * after getJSONObject("d") has thrown.
	 */
	private JSONObject create_group_response_;
	
	EditText group_name_;
	EditText password_;
	EditText repeat_password_;
	EditText email_;
	Button btn_cancel_;
	Button btn_signup_;
	
	/**
	 * Assigned only in onCreateDialog, so it is set only after showDialog(SIGNING_UP_PROGRESS);
	 * removeDialog discards the dialog and the next showDialog builds a new one.
	 */
	private ProgressDialog dlg_signup_;
	
	//the following variables are parts of the cabinet record in the local db
	private String sharecode_;
	private String passcode_;
	/**
	 * Stays 0 until the create reply succeeds, then 1; written to the valid column of the cabinet
	 * record.
	 */
	private int valid_ = 0;
	
	/**
	 * Set again on every click by the validation chain, so an earlier failure does not block a
	 * later attempt.
	 */
	private boolean is_all_fields_correct = true;
	private boolean is_email_valid = false;
	
	private InputMethodManager inputMethodManager_;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called by showDialog the first time an id is shown, or after removeDialog for that id;
		// the dialog returned is reused by later showDialog calls with the same id.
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
			case PASSWORD_NOT_REPEATED:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.password_not_repeated_dialog_title)
					.setMessage(R.string.password_not_repeated_dialog_text)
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
			case PASSWORD_DO_NOT_MATCH:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.password_do_not_match_dialog_title)
					.setMessage(R.string.password_do_not_match_dialog_text)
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
			case NO_EMAIL_ENTERED:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.no_email_entered_dialog_title)
					.setMessage(R.string.no_email_entered_dialog_text)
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
			case GROUP_ALREADY_EXISTS:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.group_already_exists_title)
				.setMessage(R.string.group_already_exists_text)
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
			case INCORRECT_LOGIN_OR_PASSWORD:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.group_already_exists_title)
				.setMessage(R.string.authentification_failed_dialog_text)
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
			case SIGNING_UP_PROGRESS:
				// Kept in a field so the click listener and the response handler can change its
				// message while it is showing.
				dlg_signup_ = new ProgressDialog(this);
				dlg_signup_.setMessage(getResources().getString(R.string.msg_sign_up));
				dialog = dlg_signup_;
			break;
			case EMAIL_NOT_VALID:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.email_not_valid_title)
				.setMessage(R.string.email_not_valid_text)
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
		}
		return dialog;
	}
	
	public void onResume()
	{
		super.onResume();
		// Repeats the setOrientation call from onCreate so it is applied each time the activity
		// resumes.
		SharedFunction.setOrientation(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		GroceryGadgetLog.Log("GroupSignupActivity onCreate()  Start");
		
		SharedFunction.setOrientation(this);
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_group_signup);
		
		device_guid_ = GroupAccountActivity.getDeviceGUID(getApplicationContext()); 
		cabinet_ = Cabinet.getInstance();
		
		inputMethodManager_ = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		
		group_name_ = (EditText)findViewById(R.id.group_signup_group_name);
		password_ = (EditText)findViewById(R.id.group_signup_password);
		repeat_password_ = (EditText)findViewById(R.id.group_signup_repeat_password);
		email_ = (EditText)findViewById(R.id.group_signup_email);
		btn_cancel_ = (Button)findViewById(R.id.btn_signup_group_cancel);
		// With the cancel button hidden, the back key handled in onKeyDown is the way to leave
		// without signing up.
		btn_cancel_.setVisibility(Button.INVISIBLE);
		
		btn_signup_ = (Button)findViewById(R.id.btn_signup_group_signup);
		btn_signup_.setOnClickListener(
				new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						// Validity is computed before the chain, but the empty-email test comes
						// first, so an empty email shows NO_EMAIL_ENTERED rather than
						// EMAIL_NOT_VALID.
						is_email_valid = GroupSignupActivity.checkEmailValidity(email_.getText().toString());
						
						//checks
						if(group_name_.getText().toString().length() < 1)
						{
							is_all_fields_correct = false;
							showDialog(NO_GROUP_NAME_ENTERED);
						}
						else if(password_.getText().toString().length() < 1)
						{
							is_all_fields_correct = false;
							showDialog(NO_PASSWORD_ENTERED);
						}
						else if(repeat_password_.getText().toString().length() < 1)
						{
							is_all_fields_correct = false;
							showDialog(PASSWORD_NOT_REPEATED);
						}
						else if(!password_.getText().toString().equals(repeat_password_.getText().toString()))
						{
							is_all_fields_correct = false;
							showDialog(PASSWORD_DO_NOT_MATCH);
						}
						else if(email_.getText().toString().length() < 1) 
						{
							is_all_fields_correct = false;
							showDialog(NO_EMAIL_ENTERED);
						}
						else if(!is_email_valid)
						{
							is_all_fields_correct = false;
							showDialog(EMAIL_NOT_VALID);
						}
						else
						{
							is_all_fields_correct = true;
						}
						
						if(is_all_fields_correct)
						{
							// Hides the soft keyboard so it does not cover the progress dialog.
							inputMethodManager_.hideSoftInputFromWindow(btn_signup_.getWindowToken(), 0);
							
							// Kept in fields because the handler reuses them for the
							// webCreateCabinet body and the database update after the compliance
							// reply.
							sharecode_ = group_name_.getText().toString();
							passcode_ = password_.getText().toString();
							makeComplianceJSON(sharecode_, passcode_);
							// Posting before showDialog works because the reply comes back through
							// a Handler on the main thread, which cannot run until this click
							// handler returns and the progress dialog exists.
							sendJSON("webComplianceTest");
							
							showDialog(SIGNING_UP_PROGRESS);
							// Must follow showDialog, which creates dlg_signup_; it swaps the
							// sign-up text set in onCreateDialog for the validity-check text.
							dlg_signup_.setMessage(getResources().getString(R.string.msg_checking_validity));
						}
					}
				}
		);
	}
	
	/**
	 * Builds the webCreateCabinet body in group_data_, wrapping the encoded passcode as a
	 * JSONArray; on a JSONException it only logs, leaving group_data_ unchanged.
	 */
	public void makeJSON(String sharecode, String passcode)
	{
		JSONObject CabinetCreateParams_json = new JSONObject();
		JSONObject CabinetCreateParams_insideJson = new JSONObject();
		
		try
		{
			CabinetCreateParams_insideJson.put("__type", "WebCabinetCreateParams:http://grocerygadget.net/GroceryService");
			CabinetCreateParams_insideJson.put("sharecode", sharecode);
			CabinetCreateParams_insideJson.put("passcode", new JSONArray(GroupAccountActivity.encodePasscode(passcode))); 
			CabinetCreateParams_insideJson.put("leave_session_open", false);
			CabinetCreateParams_insideJson.put("device_guid", device_guid_);
			// In org.json, putting a null value removes the key, so confirm_packet_id does not
			// appear in the output.
			CabinetCreateParams_insideJson.put("confirm_packet_id", null);
			CabinetCreateParams_json.put("CabinetCreateParams", CabinetCreateParams_insideJson);
			
			group_data_ = CabinetCreateParams_json.toString();
			
			//the service expects "__type" to be the first member of the inner object
			if(group_data_.indexOf("__type") > 30)
			{ group_data_ = group_data_.replace("\"__type\":\"WebCabinetCreateParams:http://grocerygadget.net/GroceryService\",", "");
				// The prefix {"CabinetCreateParams":{ takes 24 characters, so offset 25 falls just
				// after the opening quote of the first remaining key, and the second insert places
				// a quote at the index one before where device_guid begins; an already-first
				// __type sits at index 25, under the threshold of 30, and skips this block.
				StringBuilder group_data = new StringBuilder(group_data_);
				group_data.insert(25,  "__type\":\"WebCabinetCreateParams:http://grocerygadget.net/GroceryService\"," );
				group_data.insert(group_data.indexOf("device_guid") - 1, "\"");
				group_data_ = group_data.toString();
			}
				
			Log.v("json to send", group_data_);
			Log.v("json to send", "device_guid is " + device_guid_);
		}
		catch(JSONException ex)
		{
			GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " makeJSON(): .put() failed: " + ex.toString());
			Log.e("putJson", "Exception");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds the body for webComplianceTest in group_data_, using the same passcode encoding as
	 * makeJSON.
	 */
	public void makeComplianceJSON(String sharecode, String passcode)
	{
		JSONObject ComplianceParams_json = new JSONObject();
		JSONObject ComplianceParams_insideJson = new JSONObject();
		
		try
		{
			ComplianceParams_insideJson.put("__type", "TCabinetComplianceTestParams:http://grocerygadget.net/GroceryService");
			ComplianceParams_insideJson.put("sharecode", sharecode);
			ComplianceParams_insideJson.put("passcode", new JSONArray(GroupAccountActivity.encodePasscode(passcode))); 
			ComplianceParams_insideJson.put("error_detalization", 20);
			ComplianceParams_insideJson.put("device_guid", device_guid_);
			ComplianceParams_json.put("ComplianceTestParams", ComplianceParams_insideJson);
			
			group_data_ = ComplianceParams_json.toString();
			
			//the service expects "__type" to be the first member of the inner object
			if(group_data_.indexOf("__type") > 30)
			{ group_data_ = group_data_.replace("\"__type\":\"TCabinetComplianceTestParams:http://grocerygadget.net/GroceryService\",", "");
				// The prefix {"ComplianceTestParams":{ takes 25 characters, so offset 25 is just
				// after the inner brace and the inserted pair carries its own opening quote; an
				// already-first __type sits at index 26, under 30.
				StringBuilder group_data = new StringBuilder(group_data_);
				group_data.insert(25,  "\"__type\":\"TCabinetComplianceTestParams:http://grocerygadget.net/GroceryService\"," );
				group_data_ = group_data.toString();
			}
				
			Log.v("json to send", group_data_);
			Log.v("json to send", "device_guid is " + device_guid_);
		}
		catch(JSONException ex)
		{
			// On failure group_data_ keeps whatever body it held before, and the click handler
			// still sends it.
			Log.e("putJson", "Exception");
			ex.printStackTrace();
		}
	}
	
	private void sendJSON(String end_point)
	{
		// A new Handler per request, bound to the calling main thread, so every reply branch can
		// touch views and dialogs directly.
		Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 1: //connection error
						// Only an IOException shows the network alert; any other error object just
						// closes the progress dialog.
						if(msg.obj instanceof IOException)
						{
							new AlertDialog.Builder(GroupSignupActivity.this)
								.setTitle(R.string.network_error_dialog_title)
								.setMessage(R.string.msg_network_error)
								.setNeutralButton(R.string.btn_dismiss, new DialogInterface.OnClickListener(
									)
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											dialog.dismiss();
										}
									}
								)
								.show();
						}
						
						removeDialog(SIGNING_UP_PROGRESS);
						break;
					case 2: //response received
						final String json_str = (String) msg.obj;
						JSONObject json = null;
						Log.d("receive json", "Got JSON: " + json_str);
						
						// A null body skips the parsing and falls through to the cleanup after
						// this block.
						if(json_str != null)
						{
							try
							{
								json = new JSONObject(json_str);
								
								create_group_response_ = json; 
								// getJSONObject throws when "d" is not an object, for example a
								// plain number, which sends control to the catch block with json
								// already set.
								JSONObject jData = json.getJSONObject("d");
								if(jData != null)
								{
									if(jData.getString("__type").equals("TComplianceTestResults:http://grocerygadget.net/GroceryService"))
									{
										Log.v("GroupSignupBroadcastReciever", "compliance test is finished");
										// optInt yields 0 when ComplianceState is missing, so that
										// case closes the progress dialog with no message, like
										// any state other than 1.
										int compliance_state = jData.optInt("ComplianceState");
										if(compliance_state == 1)
										{
											Log.v("GroupSignupBroadcastReciever", "compliance test is finished successfully");
											// Starts the second request; its reply comes back
											// through a new Handler from this same method and ends
											// in the numeric branch of the catch block.
											makeJSON(sharecode_, passcode_);
											sendJSON("webCreateCabinet");
											dlg_signup_.setMessage(GroupSignupActivity.this.getResources().getString(R.string.msg_sign_up));
										}
										else
										{
											removeDialog(SIGNING_UP_PROGRESS);
										}
									}
									else if(jData.getString("__type").equals("TComplianceInfo:http://grocerygadget.net/GroceryService"))
									{
										int error_group = jData.getInt("ErrorGroup");
										switch(error_group)
										{
										case 1: showDialog(GROUP_ALREADY_EXISTS); removeDialog(SIGNING_UP_PROGRESS); break;
										case 2: showDialog(INCORRECT_LOGIN_OR_PASSWORD); removeDialog(SIGNING_UP_PROGRESS); break;
										// Error groups 3 and 4 close the progress dialog without
										// showing a message.
										case 3: removeDialog(SIGNING_UP_PROGRESS); break;
										case 4: removeDialog(SIGNING_UP_PROGRESS); break;
										}
									}
								}
								// Leaving here skips the cleanup at the end of case 2, so the
								// progress dialog stays up while webCreateCabinet runs.
								break;
							}
							catch(JSONException ex)
							{
								// json is still null only when the body itself failed to parse.
								if(json == null)
								{
									removeDialog(SIGNING_UP_PROGRESS);
									break;
								}
								//we check the value of d
								try
								{
									// Reached when "d" is not an object, such as the numeric
									// create result; for example, d = 2 takes the success path
									// below.
									switch(create_group_response_.getInt("d"))
									{
									case 1:
									case 2:
									case 3:
										valid_ = 1;
										//updates the cabinet record in the db
										ContentValues cv = new ContentValues();
									    cv.put("sharecode", sharecode_);
									    cv.put("passcode", passcode_);
									    cv.put("valid", valid_);
									    cv.put("email", email_.getText().toString());
									    // Passes no selection or arguments, so the provider
									    // decides which cabinet rows receive the new sharecode,
									    // passcode, valid flag and email.
									    getContentResolver().update(CabinetItem.CONTENT_URI, cv, null, null);
									    cabinet_.setSharecode(sharecode_);
										cabinet_.setPasscode(passcode_);
										cabinet_.email = email_.getText().toString();
										// Marks the group as created on the shared Cabinet class
										// so other code using it sees the change.
										Cabinet.is_transactions_approved_ = true; //the group is created
										connection_status_ = 1;
										// Set before finish so the calling activity receives
										// RESULT_OK.
										setResult(RESULT_OK);
										cv.clear();
										
										removeDialog(SIGNING_UP_PROGRESS);
										finish();
									break;
									}
								}
								catch(JSONException ex1)
								{
									// When "d" is neither an object nor an int, the error is only
									// printed and the progress dialog is left showing.
									ex1.printStackTrace();
								}
								
								break;
							}
						}
						// Reached only for a null body, since both the try block and the catch
						// block end in break.
						connection_status_ = 3;
						removeDialog(SIGNING_UP_PROGRESS);
						break;
				}
			}
		};
		
		// Posts group_data_ to the service base URL from HttpUtils.host with the endpoint name
		// appended; the Handler above receives the outcome.
		new HttpConnection(handler).post(com.soldevel.android.grocerygadget.util.HttpUtils.host("https://api.example/Android/GroceryService.svc/json/") + end_point, group_data_);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 reacts only to the first press event, not to auto-repeats; the key
		// is still passed on to super afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public final static Pattern pattern_ = Pattern.compile("^([0-9a-zA-Z]+[-._+&amp;])*[0-9a-zA-Z]+@([-0-9a-zA-Z]+[.])+[a-zA-Z]{2,6}$");
	
	public static boolean checkEmailValidity(String email)
	{
		// matches() requires the whole string to fit the pattern, not just a substring.
		return pattern_.matcher(email).matches();
	}
}
