package com.soldevel.android.grocerygadget.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.flurry.android.FlurryAgent;

/**
 * Class for work with application Preference.
 * This class has static method for extract Default Preference from class. 
 *    
 */
public class GroceryGadgetPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	private static final String CLASSNAME = "GroceryGadgetPreference";

	public static final String KEY_IMAGES_PREFERENCE = "preference_show_images";
	public static final String KEY_LANDSCAPE_PREFERENCE = "preference_landscape_mode";
	public static final String KEY_TAX1_NAME_PREFERENCE = "preference_name_tax1";
	public static final String KEY_TAX2_NAME_PREFERENCE = "preference_name_tax2";
	public static final String KEY_TAX1_PER_PREFERENCE = "preference_per_tax1";
	public static final String KEY_TAX2_PER_PREFERENCE = "preference_per_tax2";
	public static final String KEY_COUPON_PREFERENCE = "preference_cupon_provider";
	public static final String KEY_BARCODE_PREFERENCE = "preference_use_zxing_barcode_scanner";
	public static final String KEY_DEBUG_PREFERENCE = "preference_debug";
	
	public static final boolean DEFAULT_IMAGES_PREFERENCE = true;
	public static final boolean DEFAULT_LANDSCAPE_PREFERENCE = false;
	public static final String DEFAULT_TAX1_NAME_PREFERENCE = "Tax 1";
	public static final String DEFAULT_TAX2_NAME_PREFERENCE = "Tax 2";
	public static final String DEFAULT_TAX1_PER_PREFERENCE = "0";
	public static final String DEFAULT_TAX2_PER_PREFERENCE = "0";
	public static final boolean DEFAULT_COUPON_PREFERENCE = false;
	public static final boolean DEFAULT_LOCK_PREFERENCE = false;
	
	private CheckBoxPreference prf_show_images;
	private CheckBoxPreference prf_landscape_mode;
	
	private CheckBoxPreference prf_cupon_provider;
	
	/**
	 * Static so that updateAfterSync can refresh the summaries without an instance; they are set
	 * in onCreate.
	 */
	private static EditTextPreference prf_name_tax1;
	private static EditTextPreference prf_name_tax2;
	private static EditTextPreference prf_per_tax1;
	private static EditTextPreference prf_per_tax2;

	private CheckBoxPreference prf_use_zxing;
	private CheckBoxPreference prf_debug;

	private Cabinet cabinet_;
	/**
	 * Holds the last created screen while it is alive, for use by updateAfterSync.
	 */
	private static Context context_;
	private UpdateEngine uengine_; // Object for get access to Updateable On/Off state.
	
	/**
	 * Loads the preference screen, registers the change listeners and shows the stored tax values as summaries.
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GroceryGadgetLog.Log("GroceryGadgetPreference onCreate()  Start");

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.grocerygadget_preference);

		prf_show_images    = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_IMAGES_PREFERENCE);
		prf_landscape_mode    = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_LANDSCAPE_PREFERENCE);
		
		prf_name_tax1 = (EditTextPreference)getPreferenceScreen().findPreference(KEY_TAX1_NAME_PREFERENCE);
		prf_name_tax2 = (EditTextPreference)getPreferenceScreen().findPreference(KEY_TAX2_NAME_PREFERENCE);
		prf_per_tax1  = (EditTextPreference)getPreferenceScreen().findPreference(KEY_TAX1_PER_PREFERENCE);
		prf_per_tax2  = (EditTextPreference)getPreferenceScreen().findPreference(KEY_TAX2_PER_PREFERENCE);
		
		prf_cupon_provider    = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_COUPON_PREFERENCE);
		prf_use_zxing    = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_BARCODE_PREFERENCE);
		
		prf_debug = (CheckBoxPreference)getPreferenceScreen().findPreference(KEY_DEBUG_PREFERENCE);
		
		prf_show_images.setOnPreferenceChangeListener(this);
		prf_landscape_mode.setOnPreferenceChangeListener(this);
		prf_name_tax1.setOnPreferenceChangeListener(this);
		prf_name_tax2.setOnPreferenceChangeListener(this);
		prf_per_tax1.setOnPreferenceChangeListener(this);
		prf_per_tax2.setOnPreferenceChangeListener(this);
		
		prf_cupon_provider.setOnPreferenceChangeListener(this);
		prf_use_zxing.setOnPreferenceChangeListener(this);
		
		prf_debug.setOnPreferenceChangeListener(this);

		// Summaries show the stored values, or the defaults when nothing is stored; a fresh
		// install shows "Tax 1", "Tax 2", "0" and "0".
		prf_name_tax1.setSummary(getPreferenceByName(KEY_TAX1_NAME_PREFERENCE, this));
		prf_name_tax2.setSummary(getPreferenceByName(KEY_TAX2_NAME_PREFERENCE, this));
		prf_per_tax1.setSummary( getPreferenceByName(KEY_TAX1_PER_PREFERENCE, this));
		prf_per_tax2.setSummary( getPreferenceByName(KEY_TAX2_PER_PREFERENCE, this));
		
		SharedFunction.setOrientation(this);
		
		cabinet_ = Cabinet.getInstance();
		context_ = this;
		uengine_ = UpdateEngine.getInstance();

		// When VERSION is 0, these items are shown but cannot be edited; images, landscape and
		// debug stay editable.
		if (GroceryGadgetApplication.VERSION == 0){
			prf_use_zxing.setEnabled(false);
			prf_cupon_provider.setEnabled(false);
			prf_name_tax1.setEnabled(false);
			prf_name_tax2.setEnabled(false);
			prf_per_tax1.setEnabled(false);
			prf_per_tax2.setEnabled(false);
		}
	}


	/**
	 * Validates the changed preference and passes tax names and values to the Cabinet.
	 * 
	 * @param preference - variable for checking what preference was changed.
	 * @param possibleNewValue - new value for the preference.
	 * @return true if the new value is accepted, false for an invalid tax value.
	 */
	public boolean onPreferenceChange(Preference preference,Object possibleNewValue) {
		boolean result = true;
		Log.v("onPreferenceChange", "was changed");

		// Only the two tax percentage keys are validated; returning false rejects the edit, so the
		// stored value and summary stay as they were.
		if (preference.getKey().compareTo(KEY_TAX2_PER_PREFERENCE) == 0 ||
			preference.getKey().compareTo(KEY_TAX1_PER_PREFERENCE) == 0){
			if (!checkValidNumericValue(possibleNewValue.toString())){
				Toast.makeText(this, R.string.invalid_tax_value, Toast.LENGTH_LONG).show();
				return false;
			}
			// Reassigning the local changes only what the summary and Cabinet receive; the
			// framework still stores the value it passed in, which is the text the user typed.
			possibleNewValue = SharedFunction.setToFormatPrice(possibleNewValue.toString());
		}
		
		// Runs for every key, so a checkbox summary becomes "true" or "false".
		preference.setSummary(possibleNewValue.toString());

		if (preference.getKey().compareTo(KEY_TAX1_NAME_PREFERENCE) == 0){
			cabinet_.setTax1name(possibleNewValue.toString());
		}
		if (preference.getKey().compareTo(KEY_TAX2_NAME_PREFERENCE) == 0){
			cabinet_.setTax2name(possibleNewValue.toString());
		}
		if (preference.getKey().compareTo(KEY_TAX1_PER_PREFERENCE) == 0){
			cabinet_.setTax1value(possibleNewValue.toString());
		}
		if (preference.getKey().compareTo(KEY_TAX2_PER_PREFERENCE) == 0){
			cabinet_.setTax2value(possibleNewValue.toString());
		}
		// Orientation is applied again so that a landscape toggle takes effect on this screen.
		if (preference.getKey().compareTo(KEY_LANDSCAPE_PREFERENCE) == 0){
			SharedFunction.setOrientation(this);
		}

		return result;
	}

	/**
	 * Get value from GroceryGadgetPreference.
	 * 
	 * @param name_preference - name property for getting value.
	 * @param context - object Context for getting access to SharedPreferences. 
	 * @return value of asked property.
	 */
	public static String getPreferenceByName(String name_preference, Context context) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String value = "";

		// Boolean keys are read with getBoolean and returned as "true" or "false"; every other key
		// is read as a string, and a key stored under the other type makes SharedPreferences
		// throw.
		if (name_preference.compareTo(KEY_IMAGES_PREFERENCE) == 0 ||
			name_preference.compareTo(KEY_LANDSCAPE_PREFERENCE) == 0 ||
			name_preference.compareTo(KEY_COUPON_PREFERENCE) == 0 ||
			name_preference.compareTo(KEY_BARCODE_PREFERENCE) == 0 ||
			name_preference.compareTo(KEY_DEBUG_PREFERENCE) == 0) {
			// The barcode and debug keys have no entry in getDefaultBooleanValue, so they fall
			// back to false.
			boolean b_res = getDefaultBooleanValue(name_preference);
			value = String.valueOf(pref.getBoolean(name_preference, b_res));
			
		}else{
			// Unknown keys fall back to an empty string.
			String str_res = getDefaultStringValue(name_preference);
			value = pref.getString(name_preference, str_res);
		}
		return value;
	}

	/**
	 * Checking new value of GroceryGadgetPreference on correctness 
	 * 
	 * @param value - value for checking.
	 * @return true for success.
	 */
	private static boolean checkValidNumericValue(String value) {
		// Accepts only digits with at most one '.', for example "8.25", ".5" and "5.". It rejects
		// null, "", a lone ".", "1.2.3", "-5" and "5%".
		if (value == null || value.length() == 0 || 
			(value.length() == 1 && value.compareTo(".") == 0)) {
			return false;
		}
		char c;
		int count_point = 0;
		for (int i = 0; i < value.length(); i++){
			c = value.charAt(i);
			if (c == '.'){
				if (++count_point > 1){
					return false;
				}else {
					continue;
				}
			}

			if (c != '1' && c != '2' && c != '3' && c != '4' && c != '5' &&
				c != '6' && c != '7' && c != '8' && c != '9' && c != '0' && c != '.'){
				return false;
			}
		}
		return true;
	}

	/**
	 * Default value for boolean type of GroceryGadgetPreference.
	 * 
	 * @param name_preference - name property for getting value.
	 * @return - Default Value. If name_preference is unknown the value will be false.
	 */
	private static boolean getDefaultBooleanValue(String name_preference) {
		
		boolean result = false;

		if (name_preference.compareTo(KEY_IMAGES_PREFERENCE) == 0){
			result = DEFAULT_IMAGES_PREFERENCE;
		}else if (name_preference.compareTo(KEY_LANDSCAPE_PREFERENCE) == 0){
			result = DEFAULT_LANDSCAPE_PREFERENCE;
		}else if (name_preference.compareTo(KEY_COUPON_PREFERENCE) == 0){
			result = DEFAULT_COUPON_PREFERENCE;
		}

		return result;
	}

	/**
	 * Default value for String type of GroceryGadgetPreference. 
	 * 
	 * @param name_preference - name property for getting value.
	 * @return - Default Value. If name_preference is unknown the value will be an empty string.
	 */
	private static String getDefaultStringValue(String name_preference) {

		// Each tax key maps to its own default, e.g. KEY_TAX2_PER_PREFERENCE gives "0"; any other
		// key gives "".
		return name_preference.compareTo(KEY_TAX2_PER_PREFERENCE) == 0 ? DEFAULT_TAX2_PER_PREFERENCE :
			name_preference.compareTo(KEY_TAX1_PER_PREFERENCE) == 0 ? DEFAULT_TAX1_PER_PREFERENCE :
			name_preference.compareTo(KEY_TAX2_NAME_PREFERENCE) == 0 ? DEFAULT_TAX2_NAME_PREFERENCE :
			name_preference.compareTo(KEY_TAX1_NAME_PREFERENCE) == 0 ? DEFAULT_TAX1_NAME_PREFERENCE : "";
	}
	
	public static void updateAfterSync(){
		Log.w("PREFERENCES", "UPDATE AFTER SYNC");
		// Does nothing when no screen is alive; the static preference references and context_
		// are null before onCreate and after onDestroy.
		if (context_ == null) return;
		prf_name_tax1.setSummary(getPreferenceByName(KEY_TAX1_NAME_PREFERENCE, context_));
		prf_name_tax2.setSummary(getPreferenceByName(KEY_TAX2_NAME_PREFERENCE, context_));
		prf_per_tax1.setSummary( getPreferenceByName(KEY_TAX1_PER_PREFERENCE, context_));
		prf_per_tax2.setSummary( getPreferenceByName(KEY_TAX2_PER_PREFERENCE, context_));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * When resumed, marks the preference screen as the foreground activity for the update engine.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// set to tell the update engine which activity is in the foreground
		uengine_.setForegroundActivity(11);
		Log.w("PREFERENCES", "ON RESUME");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, GroceryGadgetApplication.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		// turn off the foreground activity for the update engine
		if (uengine_.getForegroundActivity() == 11)
			uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);
		Log.w("PREFERENCES", "ON STOP");
	}

	@Override
	protected void onDestroy() {
		if (context_ == this) {
			context_ = null;
			prf_name_tax1 = null;
			prf_name_tax2 = null;
			prf_per_tax1 = null;
			prf_per_tax2 = null;
		}
		super.onDestroy();
	}
}
