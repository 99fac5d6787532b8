package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.CouponProfiles;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the single coupon profile row, stored as a JSON string in the Attributes column, and
 * writes it back only when every non-empty field passes its pattern.
 */
public class GroceryGadgetEditProfile extends Activity implements
		RadioGroup.OnCheckedChangeListener {

	private static final String		CLASSNAME					= "GroceryGadgetEditProfile";

	// constants used in data base - don't change it
	private static final String		PROFILE_PHONE_KEY			= "cfm_phone";
	private static final String		PROFILE_MAIL_KEY			= "cfm_email";
	private static final String		PROFILE_GENDER_KEY			= "cfm_gender";
	private static final String		PROFILE_YEAR_KEY			= "cfm_yob";
	
	public static final int 		DLG_EMAIL_NOT_VALID     	= 1;
	public static final int 		DLG_PHONE_NOT_VALID	    	= 2;
	public static final int 		DLG_YEAR_NOT_VALID	        = 3;
	
	private static final int		MALE_SELECTED				= 0;
	private static final int		FEMALE_SELECTED				= 1;

	/**
	 * Static, so the last gender choice is shared by all instances and outlives this screen; -1
	 * means none chosen and is saved as an empty string.
	 */
	private static int				gender_select_				= -1;

	private EditText				et_phone_;
	private EditText				et_year_;
	private EditText				et_mail_;

	private RadioGroup				rg_gender_;
	private RadioButton				rb_female_;
	private RadioButton				rb_male_;

	/**
	 * Set to false by setValueToDB when a field fails validation, which keeps the screen open.
	 */
	public boolean is_all_data_correct_ = true;

	/**
	 * Needs a three-digit area code, optionally in parentheses, with an optional leading digit and
	 * single space or dash separators. "1 (555) 123-4567", "5551234567" and "800FLOWERS" match; a
	 * bare "123-4567" does not.
	 */
	public static final Pattern phone_pattern_ = Pattern
			.compile("^([0-9]( |-)?)?(\\(?[0-9]{3}\\)?|[0-9]{3})( |-)?([0-9]{3}( |-)?[0-9]{4}|[a-zA-Z0-9]{7})$");

	public static final Pattern email_pattern_ = Pattern
			.compile("^([0-9a-zA-Z]+[-._+&amp;])*[0-9a-zA-Z]+@([-0-9a-zA-Z]+[.])+[a-zA-Z]{2,6}$");

	/**
	 * Exactly four digits from 1900 to 2099: "1985" matches, "1899" and "85" do not.
	 */
	public static final Pattern year_pattern_ = Pattern
			.compile("^(19|20)[\\d]{2,2}$");
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		GroceryGadgetLog.Log(CLASSNAME+" onCreate()  Start");
		
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.wnd_title_edit_cellfire_profile);
		setContentView(R.layout.screen_profile);

		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		Button btn_done = (Button) findViewById(R.id.btn_done);
		et_phone_ = (EditText) findViewById(R.id.et_phone);
		et_year_ = (EditText) findViewById(R.id.et_year);
		et_mail_ = (EditText) findViewById(R.id.et_mail);

		rg_gender_ = (RadioGroup) findViewById(R.id.rb_gender);
		rb_female_ = (RadioButton) findViewById(R.id.rb_female);
		rb_male_ = (RadioButton) findViewById(R.id.rb_male);
		rb_female_.setId(R.id.rb_female);
		rb_male_.setId(R.id.rb_male);
		rg_gender_.setOnCheckedChangeListener(this);

		//setting values to edit boxes from database
		setValueToEditBoxes();

		// adding listener to cancel button
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// closing screen
				GroceryGadgetEditProfile.this.finish();
			} // listener function end
		});

		// adding listener to done button
		btn_done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// set new values to database
				is_all_data_correct_ = true;
				setValueToDB();
				if (is_all_data_correct_)
					// closing screen (new values are stored to data base)
					GroceryGadgetEditProfile.this.finish();
			} // listener function end
		});
		
		SharedFunction.showKeyboard(this);
	} // onCreate() end

	// function to set values to edit boxes
	private void setValueToEditBoxes() {
		// getting data from db
		Cursor cursor = getContentResolver().query(CouponProfiles.CONTENT_URI, null, null,
				null, null);

		// if nothing find in db -> nothing to do
		if (cursor != null) {
			// Only the first row is read; an empty table leaves every field blank.
			if (cursor.getCount() == 0)
				cursor.close();
				
			else {
				// move cursor to the first element
				cursor.moveToFirst();

				// get JSON string
				String attr_value = cursor.getString(cursor
						.getColumnIndex("Attributes"));
				JSONObject json = null;

				// A missing or empty Attributes value leaves the fields blank and the radio
				// buttons unchanged.
				if (attr_value != null && attr_value.length() != 0) {
					// creating JSON object from string
					try {
						json = new JSONObject(attr_value);
					} catch (JSONException e) {
						GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" setValueToEditBoxes() new JSONObject() failed"+e.toString());
						e.printStackTrace();
						// closing cursor
						cursor.close();
						// Unparsable JSON leaves every field blank and skips the gender setup.
						return;
					}

					// getting values from json object and set to edit texts
					et_phone_.setText(getStringFromJson(PROFILE_PHONE_KEY, json));
					et_year_.setText(getStringFromJson(PROFILE_YEAR_KEY, json));
					et_mail_.setText(getStringFromJson(PROFILE_MAIL_KEY, json));

					String gender = getStringFromJson(PROFILE_GENDER_KEY, json);
					gender = (gender == null) ? "" : gender.toLowerCase();
						
					// Matched case-insensitively against "m" and "f"; any other value checks
					// neither button and keeps the previous gender_select_.
					if (gender.compareTo("m") == 0)
					{
						rb_female_.setChecked(false);
						rb_male_.setChecked(true);
						gender_select_ = MALE_SELECTED;
					}
					else
						if (gender.compareTo("f") == 0){
							rb_female_.setChecked(true);
							rb_male_.setChecked(false);
							gender_select_ = FEMALE_SELECTED;
						}

					// closing cursor
					cursor.close();
				} 
				else
					cursor.close();
			}
		} // if (cursor != null) end
	} // private void setValueToEditBoxes() end

	// function return string by key from JSON object
	private String getStringFromJson(String key, JSONObject obj) {
		// Returns null both when the key is absent and when reading it fails.
		String value = null;
		if (!obj.has(key))
			value = null;
		else
			try {
				value = obj.getString(key);
			}
			catch (JSONException e) {
				GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" getStringFromJson(): obj.getString() failed: key = "+key+": "+e.toString());
				e.printStackTrace();
			}
		return value;
	} // getStringFromJson(String key, JSONObject obj) end

	// function set new values to database
	private void setValueToDB() {
		// Fields are checked in the order phone, e-mail, year. The first invalid one shows its
		// dialog, and nothing after it is checked or saved, so at most one dialog appears per
		// click. Empty fields count as valid and are stored as "".
		JSONObject json = new JSONObject();
		String value;

		// new phone value
		value = et_phone_.getText().toString();
		if (value == null)
			value = "";

		// cheking correct format of phone number
		if (!value.equals("") && !checkPhoneValidity(value)) {
			// not correct -> showing dialog
			showDialog(DLG_PHONE_NOT_VALID);
			is_all_data_correct_ = false;
		}
		else {
			// adding phone value to json object
			try {
				json.put(PROFILE_PHONE_KEY, value);
			} catch (JSONException e) {
				GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" setValueToDB(): json.put(PROFILE_PHONE_KEY,value) failed:"+
										" value = "+value+": "+e.toString());
			}

			// new mail value
			value = et_mail_.getText().toString();
			if (value == null)
				value = "";

			// checking correct format of e-mail
			if (!value.equals("") && !checkEmailValidity(value)) {
				// not correct -> showing dialog
				showDialog(DLG_EMAIL_NOT_VALID);
				is_all_data_correct_ = false;
			}
			else {
				// adding mail value to json object
				try {
					json.put(PROFILE_MAIL_KEY, value);
				} catch (JSONException e) {
					GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" setValueToDB(): json.put(PROFILE_MAIL_KEY,value) failed:"+
							" value = "+value+": "+e.toString());
				}
				
				// adding gender value to json object
				if (gender_select_ == MALE_SELECTED)
					value = "M";
				else
					if (gender_select_ == FEMALE_SELECTED)
						value = "F";
					else
						value = "";
				
				try {
					// Gender is never validated, so it is always written once phone and e-mail
					// pass.
					json.put(PROFILE_GENDER_KEY, value);
				} catch (JSONException e) {
					GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" setValueToDB(): json.put(PROFILE_GENDER_KEY,value) failed:"+
							" value = "+value+": "+e.toString());
				}

				// new year value
				value = et_year_.getText().toString();
				if (value == null)
					value = "";
				
				// cheking correct format of year
				if (!value.equals("") && !checkYearValidity(value)) {
					// not correct -> showing dialog
					showDialog(DLG_YEAR_NOT_VALID);
					is_all_data_correct_ = false;
				}
				else {
					// adding year value to json object
					try {
						json.put(PROFILE_YEAR_KEY, value);
					} catch (JSONException e) {
						GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" setValueToDB(): json.put(PROFILE_YEAR_KEY,value) failed:"+
												" value = "+value+": "+e.toString());
					}

					// converting json object to string value
					String res = json.toString();

					// updating database
					ContentValues values = new ContentValues();
					// The JSON is built fresh from the four keys above, so any other keys held in
					// the old Attributes value are replaced.
					values.put("Attributes", res);
					values.put("SystemName", "Cellfire");

					// This query only decides between insert and update; when it returns null,
					// nothing is written.
					Cursor cursor = getContentResolver().query(CouponProfiles.CONTENT_URI, 
						null, null, null, null);

					if (cursor != null) {
						// The update passes no selection, so it applies to every row behind the
						// URI.
						if (cursor.getCount() == 0) {
							// inserting new values to data base
							getContentResolver().insert(CouponProfiles.CONTENT_URI, values);
							cursor.close();
						}
						else {
							// update database existing profile values
							getContentResolver().update(CouponProfiles.CONTENT_URI, values,
								null, null);
							cursor.close();
						}
					} // if (cursor != null) end
				} // else for if (!value.equals("") && !checkYearValidity(value)) end (to check correct format of year)
			} // else for if (!value.equals("") && !checkEmailValidity(value)) end (to check correct format of e-mail)
		} // else for if (!value.equals("") && !checkPhoneValidity(value)) end (to check correct format of phone)
	} // private void setValueToDB() end

	// function to set gender selected
	public void onCheckedChanged(RadioGroup rg, int checkedId) {
		// if female checked
		if (rb_female_.getId() == checkedId)
			gender_select_ = FEMALE_SELECTED;

		// if male checked
		if (rb_male_.getId() == checkedId)
			gender_select_ = MALE_SELECTED;
	}

	// function to check correct format of e-mail
	private boolean checkEmailValidity(String email) {
		Matcher matcher = email_pattern_.matcher(email);
		return matcher.matches();
	}

	// function to check correct format of phone number
	private boolean checkPhoneValidity(String phone) {
		Matcher matcher = phone_pattern_.matcher(phone);
		return matcher.matches();
	}

	// function to check correct format of year
	private boolean checkYearValidity(String year) {
		Matcher matcher = year_pattern_.matcher(year);
		return matcher.matches();
	}

	/**
	 * Case labels are the values of DLG_EMAIL_NOT_VALID (1), DLG_PHONE_NOT_VALID (2) and
	 * DLG_YEAR_NOT_VALID (3); changing a constant without changing its case leaves that dialog
	 * null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 1:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.email_not_valid_title)
			.setMessage(R.string.email_not_valid_text)
			.setNeutralButton(R.string.btn_dismiss, 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}})
			.create();
			break;
		case 2:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.phone_not_valid_title)
			.setMessage(R.string.phone_not_valid_text)
			.setNeutralButton(R.string.btn_dismiss, 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}})
			.create();
			break;
		case 3:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.year_not_valid_title)
			.setMessage(R.string.year_not_valid_text)
			.setNeutralButton(R.string.btn_dismiss, 
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}})
			.create();
			break;
		}
		return dialog;
	}
}
