/*
 * Looks up coupons from a remote JSON web service, either for one product (by product name plus
 * the stores that carry it) or for one store or all stores on a shopping list, and lists the
 * results. onCreate reads the launching intent's extras to pick the request type, builds the JSON
 * body from content provider queries, and starts a PreloadingThread that posts it. The worker
 * sends a start message and a finish message to a main-thread Handler. The Handler shows and
 * dismisses a progress dialog, parses the response text left on the thread into the static
 * list_request_, and installs the matching adapter. Tapping a row builds an offer URL from that
 * row and the stored coupon profile, then opens it in GroceryGadgetWebView.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.CouponProfiles;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.util.Base64Coder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroceryGadgetCouponProvider extends ListActivity 
			implements AdapterView.OnItemClickListener {
	
    /**
     * Projection used by createDataRequest when it only needs one store's name.
     */
    private static final String[] sProjectionStore =
		new String[] {
		"_id", "name"
	};
	
	/**
	 * Set from the launching intent in onCreate; read by the title lookup, createDataRequest and
	 * getProductName.
	 */
	private static long product_id_;
	private static int store_id_;
	private static long shoppinglist_id_;
	
	/**
	 * -1 until onCreate finds a product or store id; createDataRequest returns null for -1, so no
	 * request is sent.
	 */
	private static int type_request_ = -1;
	
	/**
	 * Profile values refreshed by getValueToSendCellfire before each offer URL is built; each is
	 * "" when the profile lacks it.
	 */
	private static String cfm_email_ = "";
	private static String cfm_yob_ = "";
	private static String cfm_gender_ = "";
	private static String cfm_phone_ = "";
	   
	/**
	 * Worker that performs the request; the Handler reads its enity_string once the finish message
	 * arrives.
	 */
	PreloadingThread thread_;
	
	/**
	 * Filled by the two parse methods and handed by reference to the adapter, which stores its
	 * size when it is built.
	 */
	public static ArrayList<ResponseObject> list_request_;
	private ListCouponStoreAdapter mStoreAdapter;
	private ListCouponProductAdapter mProductAdapter;
	
	private Handler msg_handler_;
	public static String data_; 
	
	/**
	 * Built by onCreateDialog for DLG_WAITING; shown on MSG_ACTION_STARTED and dismissed on
	 * MSG_ACTION_FINISHED.
	 */
	private ProgressDialog waiting_dlg_;	
	private static final int DLG_WAITING = 1;
	private static final int DLG_INFO = 2;
	private static final int MSG_ACTION_STARTED = 301;
	private static final int MSG_ACTION_FINISHED = 302;
	
	// Cellfire constants
	private static final String CLASSNAME = "GroceryGadgetCouponProvider";
	
	/**
	 * Sent as the first two query values of the offer URL built by createDataCellfire.
	 */
	public static final String CFM_TLC = "YOUR_CFM_TLC";
	public static final String CFM_APP_NAME = "Grocery Gadget";
	/**
	 * Base address; sendRequestForListCoupon appends HTTP_ENDPOINT_ITEM or HTTP_ENDPOINT_STORE
	 * according to type_request_.
	 */
	public static final String HTTP_PREFIX = com.soldevel.android.grocerygadget.util.HttpUtils.host("https://coupons.example/Android/CouponService.svc/json/");
	public static final String HTTP_ENDPOINT_STORE = "webLookupCouponByStore";
	public static final String HTTP_ENDPOINT_ITEM = "webLookupCouponByItem";
	/**
	 * Top-level key and parameter names of the request body, e.g.
	 * {"LookupCouponByStoreRequestParams":{"stores":["Name"]}}.
	 */
	public static final String FUNCTION_NAME_FOR_STORE  = "LookupCouponByStoreRequestParams";
	public static final String FUNCTION_NAME_FOR_PRODUCT = "LookupCouponByItemRequestParams";
	public static final String NAME_PARAM_STORE = "stores";
	public static final String NAME_PARAM_PRODUCT ="item_name";
	/**
	 * Compared with type_request_, whose -1 means no request type has been chosen.
	 */
	public static final int TYPE_REQUEST_BY_PRODUCT_ID = 0; // don't change this value
	public static final int TYPE_REQUEST_BY_STORE_ID = 1; // don't change this value
	
	/**
	 * Query parameter names of the offer URL, written by createDataCellfire in this order.
	 */
	private static final String PROFILE_TLC_KEY = "cfm_tlc";
	private static final String PROFILE_APP_KEY = "cfm_appName";
	private static final String PROFILE_CONSOLE_KEY = "cfm_console";
	private static final String PROFILE_MAIL_KEY = "cfm_email";
	private static final String PROFILE_YEAR_KEY = "cfm_yob";
	private static final String PROFILE_GENDER_KEY = "cfm_gender";
	private static final String PROFILE_PHONE_KEY = "cfm_phone";
	private static final String PROFILE_OFFER_ID_KEY = "cfm_offerId";
	private static final String PROFILE_MERCHANT_ID_KEY = "cfm_merchantId"; 
	
	public static final String EXTRA_ID_STORE = ".store_id";
	public static final String EXTRA_ID_PRODUCT = ".product_id";

	
 // information about a received coupon
	public static final String KEY_HTML_DATA = "html data";

	// parametrs from responce that we need
	public static final String param_coupon_count = "coupon_count";
	/**
	 * Field names read from each element of the response's "coupons" array (product search) or
	 * "merchants" array (store search).
	 */
	public static final String param_merchant_id = "merchant_id";
	public static final String param_description = "description";
	public static final String param_image_data = "image_data";
	public static final String param_name = "name";
	public static final String param_coupons = "coupons";
	public static final String param_merchants = "merchants";
	public static final String param_merchant_name = "merchant_name";
	public static final String param_faceValue = "faceValue";
	public static final String param_expiryDate = "expiryDate";
	public static final String param_offer_id = "offer_id";	
	
	
	/**
	 * Orientation is applied again on every resume, not only at creation.
	 */
	public void onResume() {
		SharedFunction.setOrientation(this);
		super.onResume();
	}
	
	
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		GroceryGadgetLog.Log("GroceryGadgetCouponProvider onCreate()  Start");
		
		SharedFunction.setOrientation(this);
		
		super.onCreate(savedInstanceState);
		
        // The layout must provide btn_profile and the list view used by ListActivity.
        setContentView(R.layout.screen_list_images);
         
        Button btn_profile = (Button)findViewById(R.id.btn_profile); 

        
        Intent intent = getIntent();
        // The product extra takes precedence: when it is present the store extra is never read and
        // the search is by product.
        product_id_ = intent.getLongExtra("com.soldevel.android.grocerygadget.product_id", -1);
        shoppinglist_id_ = intent.getLongExtra("com.soldevel.android.grocerygadget.shoplist_id", -1);
        // With neither id the activity is finished and type_request_ is not set in this branch.
        if (product_id_ == -1) {
        	store_id_ = intent.getIntExtra("com.soldevel.android.grocerygadget.store_id", -1);     	
        	if (store_id_ == -1)  
        		finish();
        	else
        		type_request_ = TYPE_REQUEST_BY_STORE_ID; 
     	} else 
        type_request_ = TYPE_REQUEST_BY_PRODUCT_ID; 
        
        // The title depends on type_request_ and the ids, so it must come after they are assigned.
        setTitle(getTitleCouponProvider()); 
        
        // Created on the main thread, so handleMessage runs on the UI thread, where dialogs and
        // the list adapter may be changed.
        msg_handler_ = new Handler() {
			@Override
			public void handleMessage (Message msg) {
				switch(msg.what) {
				case MSG_ACTION_STARTED:
					// showDialog can throw once the activity's window is gone; the exceptions are
					// swallowed so the message handling goes on.
					try {
						showDialog(DLG_WAITING);
					} catch (WindowManager.BadTokenException e) {
						;
					} catch (IllegalArgumentException e) {
						;
					}
					break;
					
					
				case MSG_ACTION_FINISHED:
					try {
						// dismissDialog throws IllegalArgumentException if the dialog was never
						// shown; that case is ignored.
						dismissDialog(DLG_WAITING);
					} catch (WindowManager.BadTokenException e) {
						;
					} catch (IllegalArgumentException e) {
						;
					}
					
					// The worker has already returned from its request when this message is
					// handled.
					thread_.interrupt();
					
					if (type_request_ == TYPE_REQUEST_BY_STORE_ID) {
						// A count of 0 covers both an empty result and any parse failure; both
						// show the no-coupon dialog, and the break skips attaching the click
						// listener.
						if (parseResponceStrForStore(thread_.enity_string) == 0) {
							// no coupons: only tell the user
							try {
							showDialog(DLG_INFO); 
							} catch (WindowManager.BadTokenException e) {
								;
							} catch (IllegalArgumentException e) {
								;
							}
							break;
						}
						else	{
						// The adapter shares list_request_ and fixes its row count here, so the
						// list must be fully parsed first.
						mStoreAdapter = new ListCouponStoreAdapter(
								GroceryGadgetCouponProvider.this,
								list_request_);
						setListAdapter(mStoreAdapter);
						}
					}
					
					// type_request_ holds only one value, so only one of the two blocks builds an
					// adapter.
					if (type_request_ == TYPE_REQUEST_BY_PRODUCT_ID) {
					if (parseResponceStrForItem(thread_.enity_string) == 0) {
						try {
						showDialog(DLG_INFO);
						} catch (WindowManager.BadTokenException e) {
							;
						} catch (IllegalArgumentException e) {
							;
						}
						break;
					}
					else	{
					mProductAdapter = new ListCouponProductAdapter(
							GroceryGadgetCouponProvider.this,
							list_request_);
					setListAdapter(mProductAdapter); 
					}
					}
					// Reached only when a result list was installed, so clicks always have an
					// adapter to resolve against.
					getListView().setOnItemClickListener(GroceryGadgetCouponProvider.this);
					break;
					
					default:
						break;
				}
			}
		};
		
		
        // A new list on each creation; the parse methods only append to it.
        list_request_ = new ArrayList<ResponseObject>();
        
        // null means no type or a failed lookup; then no thread starts, no dialog appears and the
        // list stays empty.
        String data_req = createDataRequest(type_request_);
    	if (data_req != null && data_req.length()>0) {
    	thread_ = new PreloadingThread(msg_handler_, data_req);
    	thread_.start();
    	}
     	
    	// User edit Profile Cellfire by button.
        btn_profile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				Intent intent = new Intent(GroceryGadgetCouponProvider.this, GroceryGadgetEditProfile.class);
	    		startActivity(intent);
            }
        });
        
	}

	/**
	 * Open the Cellfire page of the clicked coupon in the web view.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {

		// Build the Cellfire URL for the clicked coupon
		String html_data = createDataCellfire(index);

		// Start the viewer
		Intent intent = new Intent(this, GroceryGadgetWebView.class);
		// The clicked position was used as the adapter index to build the URL; the viewer receives
		// it under KEY_HTML_DATA.
		intent.putExtra(KEY_HTML_DATA, html_data);
		intent.putExtra("info data type", 0);
		startActivity(intent);
	}
	
	
	/**
	 * Returns the store or product name for the title, or "" when there is no request type, no
	 * cursor, no row or a null name.
	 */
	private String getTitleCouponProvider() {
		Cursor cursor;
		String title = "";
		String name_field = "";
        
        if (type_request_ == TYPE_REQUEST_BY_STORE_ID) {
        	int unspecific_id = 1;
        	// Store id 1 is handled as the all-stores case here and in createDataRequest, so it
        	// gets the fixed string and no query runs.
        	if (store_id_ == unspecific_id)
        		return getString(R.string.store_coupons); 
        	else
        		cursor = getContentResolver().query(Stores.CONTENT_URI, null, "_id = "+store_id_, null, null); 
        	name_field = "name";
        } else
        if (type_request_ == TYPE_REQUEST_BY_PRODUCT_ID) {
        	cursor = getContentResolver().query(Products.CONTENT_URI, null, "_id = "+product_id_, null, null);
        	name_field = "name";
        } else return title;
        
        // The cursor is closed on every exit after it is obtained.
        if (cursor == null) 
        	return title;
        
        if (cursor.getCount() == 0) {
        	cursor.close();
        	return title;
        }
        
        // Only the first matching row is used.
        cursor.moveToFirst();
        title = cursor.getString(cursor.getColumnIndex(name_field));
        
        if (title == null)
        	title = "";
        
       	cursor.close();
		
		return title;
	}
	
	
	/**
	 * Each dialog id is built once and reused by later showDialog calls through the activity's
	 * managed dialogs.
	 */
	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;
		
		switch (id) {
		
		case DLG_WAITING:
			waiting_dlg_ = new ProgressDialog(this);
			waiting_dlg_.setMessage(getString(R.string.msg_waiting_coupon));
			waiting_dlg_.setIndeterminate(true);
			// Cancelling hides the progress dialog without stopping the worker; the finish message
			// still arrives and is handled.
			waiting_dlg_.setCancelable(true);
			dialog = waiting_dlg_;
			break;
		
		case DLG_INFO:
			dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.msg_no_coupon)
				.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							// The OK button has no action; pressing it only closes the dialog.
							public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
			
			default:
				dialog = null;
				break;
		}

		return dialog;
	}
	
	
	/**
	 * Runs on the worker thread: it POSTs the JSON body to the endpoint chosen by type_request_
	 * and stores the response body text in thread_.enity_string. On any failure enity_string stays
	 * null, and the parse methods return 0 for that case.
	 */
	private void sendRequestForListCoupon(String data) {
		Log.v("sendRequestForListCoupon", "===inside");
		
		HttpClient client = new DefaultHttpClient();
		String url= "";
    	
    	if (type_request_ == TYPE_REQUEST_BY_PRODUCT_ID)
    	url = url.concat(HTTP_PREFIX+HTTP_ENDPOINT_ITEM); 
    	if(type_request_ == TYPE_REQUEST_BY_STORE_ID)
        url = url.concat(HTTP_PREFIX+HTTP_ENDPOINT_STORE);
    	
		HttpPost post = new HttpPost(url);
		// The body is sent as UTF-8 JSON; the entity below uses the same charset.
		post.addHeader("Charset", "UTF-8");
		post.addHeader("Content-Type", "application/json");
		

		try {
			Log.v("sendRequestForListCoupon", "data is "+data);
			post.setEntity(new StringEntity(data, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" sendRequestForListCoupon(): post.setEntity() failed: "+e.toString());
			e.printStackTrace();
		}
		
		HttpResponse response = null;
		HttpEntity entity = null;
		try {
			response = client.execute(post);
			if (response == null)
				return;
			entity = response.getEntity();
			// Reads the whole body into a string; written on this thread and read by the Handler
			// only after MSG_ACTION_FINISHED.
			thread_.enity_string = EntityUtils.toString(entity);
			Header[] headers = response.getAllHeaders();
			// Headers are only logged, not used.
			for (int i = 0; i<response.getAllHeaders().length; i++)
			Log.v(" <<<<<< recieving response", "response header is "+ headers[i].toString());
			Log.v(">>>>>> recieving response", "response is "+thread_.enity_string);
		} catch (ClientProtocolException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" sendRequestForListCoupon(): client.execute() failed: "+e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" sendRequestForListCoupon(): client.execute() failed: "+e.toString());
			e.printStackTrace();
		} 
		finally {
			 Log.v(">>>>>> recieving response", "");
		}
	}
	
	// Takes the first run of digits in the value
	private long getMillesec(String value) {
    	// Leading non-digits are skipped; the first non-digit after a digit ends the scan.
    	// Example: "ab123-45" gives 123, and a value with no digits gives 0. A run longer than a
    	// long can hold makes Long.valueOf throw NumberFormatException.
    	char[] c_arr = value.toCharArray();
    	String inter_value = "";
    	boolean begining = false;
    	
    	for (int i = 0; i<c_arr.length;i++) {
    		if (c_arr[i]!= '0' && c_arr[i]!= '1'&& c_arr[i]!= '2' && c_arr[i]!= '3' && c_arr[i]!='4'
    			&& c_arr[i] != '5' && c_arr[i]!= '6' && c_arr[i]!='7' && c_arr[i]!='8' && c_arr[i]!='9'){
    		if (begining)
    			break;
    		else
    			continue;
    		} else
    			begining = true;
    		
    		inter_value = inter_value.concat(String.valueOf(c_arr[i]));
    	}
    	
    	if (inter_value != null && inter_value.length() != 0)
    		return Long.valueOf(inter_value).longValue();
    	else
    		return 0;
	}
    
	/**
	 * Parses {"d":{"coupons":[...]}} into ResponseObjects appended to list_request_, then groups
	 * them by merchant name. Returns the array length, not the number added, or 0 on any JSON
	 * error or null input.
	 */
	private int parseResponceStrForItem(String input_str) {
		int ret_value = 0;
		
		JSONObject json_response;
		try {
			json_response = new JSONObject(input_str);
		} catch (JSONException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" parseResponceStrForItem():  new JSONObject() failed: "+e.toString());
			e.printStackTrace();
			return ret_value;
		} 
		catch (NullPointerException nex) {
			return ret_value;
		}
		
		JSONObject data;
		try {
			// The service wraps its payload in a "d" object.
			data = json_response.getJSONObject("d");
		}
		catch (JSONException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" parseResponceStrForItem(): json_response.getJSONObject() failed: "+e.toString());
			e.printStackTrace();
			return ret_value;
		}
		
		JSONArray ar;
		try {
			ar = data.getJSONArray(param_coupons);
			if (ar == null) {
				return ret_value;
			}
		} catch (JSONException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" parseResponceStrForItem(): data.getJSONArray() failed: "+e.toString());
			e.printStackTrace();
			return ret_value;
		} 
		
		Log.v("parseResponceStrForItem", "data length is "+ar.length());
		try {
			for (int i = 0; i<ar.length(); i++) {
			// getString throws JSONException when a key is missing, which ends the whole loop
			// through the outer catch and makes the method return 0.
			String name = ar.getJSONObject(i).getString(param_name).toString();
			String merchant_id = ar.getJSONObject(i).getString(param_merchant_id).toString();
			String description = ar.getJSONObject(i).getString(param_description).toString();
			String image_data = ar.getJSONObject(i).getString(param_image_data).toString();
			String offer_id = ar.getJSONObject(i).getString(param_offer_id).toString();
			String merchant_name = ar.getJSONObject(i).getString(param_merchant_name).toString();
			String faceValue = ar.getJSONObject(i).getString(param_faceValue).toString();
			
			String expiryDate= ar.getJSONObject(i).getString(param_expiryDate).toString();
			Date date = null; 
			
        	// The expiry value's first digit run is used as milliseconds, then written as
        	// getDay()/getMonth()/two-digit year; e.g. year 2012 gives "12" from substring(2).
        	date = new Date(getMillesec(expiryDate));
        	int year = date.getYear()+1900;
        	int day = date.getDay();
        	int mouth = date.getMonth();
        	expiryDate = String.valueOf(day) + "/" +String.valueOf(mouth)+"/"+ String.valueOf(year).substring(2); 
			
			
			// The current time is formatted the same way so the two strings can be compared.
			date = new Date(System.currentTimeMillis());
        	year = date.getYear()+ 1900;
        	day = date.getDay();
        	mouth = date.getMonth();
        	String current_date = String.valueOf(day) + "/" +String.valueOf(mouth)+"/"+ String.valueOf(year).substring(2); 
        	
			boolean is_exp;
			// is_exp is true only when both formatted strings are identical.
			if (current_date.compareTo(expiryDate) == 0) 
				is_exp = true;
			else
				is_exp = false;

			ResponseObject item = new ResponseObject();
			
			// Entries rejected by setObjectParam are skipped, yet the return value still counts
			// them through ar.length().
			if (item.setObjectParam(name, merchant_id, description, null, image_data, offer_id, merchant_name, faceValue, expiryDate, is_exp)) {
				list_request_.add(item);
				Log.v("parseResponceStrForItem", "current merchant is "+item.getMerchantName());
			}
		}
			if (ar.length()>0)
				sortListRequestByMerchantName();
			
			ret_value = ar.length();
		} catch (JSONException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" parseResponceStrForItem(): 'for' failed: "+e.toString());
			e.printStackTrace();
			return 0;
		}
		
		return  ret_value;
	}
	
	/**
	 * Groups entries with equal merchant names while keeping the order in which each name first
	 * appears; it does not sort alphabetically. For the name at iter, it scans forward and
	 * remembers the first differing position in iter_cp. A later match is swapped into that
	 * position. Example: A B A B becomes A A B B, after which the pass for B finds no gap and the
	 * loop stops.
	 */
	private void sortListRequestByMerchantName() {
		int iter = 0;
		int iter_cp = -1;
		String name = list_request_.get(0).getMerchantName();
		
		do {
			name = list_request_.get(iter).getMerchantName();
		for (int i = iter; i<list_request_.size();i++) {
			String current_name = list_request_.get(i).getMerchantName();
			// Only the first differing position is kept; it is the slot the next match will fill.
			if (name.compareTo(current_name) != 0) {
				if (iter_cp == -1)
				iter_cp = i;					
			} else {				
				// The match is swapped into the gap, and the scan resumes just past it after i++.
				if (iter_cp > -1) {
					ResponseObject obj = list_request_.get(iter_cp);
					list_request_.set(iter_cp, list_request_.get(i));
					list_request_.set(i, obj);
					i = iter_cp;
					iter_cp = -1;
				}				
			}
		}
		// A remaining gap is where the next name group begins, so the next pass starts there.
		if (iter_cp != -1)
			iter = iter_cp;		
		
		} while (iter_cp != -1 && iter < list_request_.size());
	}
	
	/**
	 * Parses {"d":{"merchants":[...]}} into store ResponseObjects appended to list_request_.
	 * Returns the array length, or 0 on any JSON error or null input. No grouping is done.
	 */
	private int parseResponceStrForStore(String input_str) {
		int ret_value = 0;
		
		JSONObject json_response;
		
		try {
			json_response = new JSONObject(input_str);
		} catch (JSONException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" parseResponceStrForStore(): new JSONObject() failed: "+e.toString());
			e.printStackTrace();
			return ret_value;
		} 
		catch (NullPointerException nex) {
			return ret_value;
		}
		
		JSONObject data_stores;
		try {
			data_stores = json_response.getJSONObject("d");
		}
		catch (JSONException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" parseResponceStrForStore(): json_response.getJSONObject() failed: "+e.toString());
			e.printStackTrace();
			return ret_value;
		}
		
		JSONArray ar;
		try {
			ar = data_stores.getJSONArray(param_merchants);
			if (ar == null)
				return ret_value;
		} catch (JSONException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" parseResponceStrForStore(): data.getJSONArray() failed: "+e.toString());
			e.printStackTrace();
			return ret_value;
		}
				
		Log.v("parseResponceStrForStore", "data length is "+ar.length());	
		
		try {
			for (int i = 0; i<ar.length(); i++) {
			String name = ar.getJSONObject(i).getString(param_name).toString();
			String merchant_id = ar.getJSONObject(i).getString(param_merchant_id).toString();
			String description = ar.getJSONObject(i).getString(param_description).toString();
			String coupon_count = ar.getJSONObject(i).getString(param_coupon_count).toString();
			String image_data = ar.getJSONObject(i).getString(param_image_data).toString();
			
			ResponseObject item = new ResponseObject();
			
			// Passing null for all four offer values makes setObjectParam skip its offer block.
			if (item.setObjectParam(name, merchant_id, description, coupon_count, image_data, null, null, null, null, false)) {
				list_request_.add(item);
				Log.v("parseResponceStrForStore", "current merchant is "+item.getName());
			}
		}
		} catch (JSONException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" parseResponceStrForStore(): 'for' failed: "+e.toString());
			e.printStackTrace();
			return ret_value;
		}
		
		ret_value = ar.length();
		
		return ret_value;
	}
	
	/**
	 * Resets the four profile fields, then fills them from the JSON text in the "Attributes"
	 * column of the first CouponProfiles row. Any early exit leaves all four as "".
	 * createDataCellfire calls it before building each URL.
	 */
	private void getValueToSendCellfire() {
		cfm_phone_ = "";
		cfm_yob_ = "";
		cfm_email_ = "";
		cfm_gender_ = "";
		Cursor cursor = getContentResolver().query(CouponProfiles.CONTENT_URI, null, null, null, null);
			
		if (cursor == null)
			return;
	
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}
		
		cursor.moveToFirst();
		// An empty or null attribute string is treated as no profile.
		String profiles = cursor.getString(cursor.getColumnIndex("Attributes"));
		if (profiles == null || profiles.length() == 0) {
			cursor.close();
			return;
		}
		JSONObject json = null;
 		try {
			json = new JSONObject(profiles);
		} catch (JSONException e) {
			GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" getValueToSendCellfire(): new JSONObject() failed: "+e.toString());
			e.printStackTrace();
			cursor.close();
			return;
		} 
	
		// Get any parameter that we might send to Cellfire
			cfm_phone_ = getStringFromJson(PROFILE_PHONE_KEY, json);
			cfm_yob_ = getStringFromJson(PROFILE_YEAR_KEY, json);
			cfm_email_ = getStringFromJson(PROFILE_MAIL_KEY, json);
			cfm_gender_ = getStringFromJson(PROFILE_GENDER_KEY, json);			

		cursor.close();

	}

	/**
	 * Returns "" for a missing key, a getString failure or a null result, so callers never receive
	 * null.
	 */
	private String getStringFromJson(String key, JSONObject obj) {
		String str;

		if (obj.has(key) == false)
			str = "";
		else {
			try {
				str = obj.getString(key);
			} catch (JSONException e) {
				GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" getStringFromJson(): obj.getString() failed: key = " + key + ": " + e.toString());
				e.printStackTrace();
				str = null;
			}

			if (str == null)
				str = "";
		}

		return str;
	}
	
	/**
	 * Builds the offer URL for the row at the given list position. The query string lists tlc, app
	 * name, console=1, email, year, gender, phone, offer id and merchant id, in that order. Store
	 * results never set an offer id, so its int default 0 is sent for them.
	 */
	private String createDataCellfire(long id_data) {
		String prefix_path = "https://www.cellfire.com/mobile/?";
		String str_data = "";
		ResponseObject cur_coupon_offer;
		
		
		if (type_request_ == TYPE_REQUEST_BY_STORE_ID) {
			// The position is cast to int and used directly as the index into the adapter's list.
			cur_coupon_offer = mStoreAdapter.getResponseObjectById((int)id_data);

		}
		else
		if (type_request_ == TYPE_REQUEST_BY_PRODUCT_ID)  {
			cur_coupon_offer = mProductAdapter.getResponseObjectById((int)id_data);
		}
		else return "";
		
		// Profile items for Cellfire
		getValueToSendCellfire();		
		String cfm_offerId = String.valueOf(cur_coupon_offer.getOfferID());
		String cfm_merchantId = String.valueOf(cur_coupon_offer.getMerchantID());
		str_data =  str_data.concat(prefix_path+
				PROFILE_TLC_KEY+"="+CFM_TLC+
				"&"+
				PROFILE_APP_KEY+"="+CFM_APP_NAME+
				"&"+
				PROFILE_CONSOLE_KEY+"=1"+
				"&"+
				PROFILE_MAIL_KEY+"="+cfm_email_+
				"&"+
				PROFILE_YEAR_KEY+"="+cfm_yob_+
				"&"+
				PROFILE_GENDER_KEY+"="+cfm_gender_+
				"&"+
				PROFILE_PHONE_KEY+"="+cfm_phone_+
				"&"+
				PROFILE_OFFER_ID_KEY+"="+cfm_offerId+
				"&"+
				PROFILE_MERCHANT_ID_KEY+"="+cfm_merchantId);
				
		return str_data;
	}
	
	
	
	/**
	 * Returns the JSON request body, or null when no type is set or a required row is missing.
	 * Example for the product "Milk" sold at stores A and B:
	 * {"LookupCouponByItemRequestParams":{"item_name":"Milk","stores":["A","B"]}}.
	 */
	private String createDataRequest(int type_request) {
		if (type_request == -1)
			return null;
		
		String value = "";
		String res = "";
		
		if (type_request == TYPE_REQUEST_BY_PRODUCT_ID) {
			
			// managedQuery lets the activity manage this cursor, so it is not closed here.
			Cursor cursor = managedQuery(StoreItem.CONTENT_URI,	null, "item = "+product_id_, null, null);
			
			if (cursor == null)return null;		
	        cursor.moveToFirst();	    
	        // A product with no store links sends no request.
	        if (cursor.getCount() == 0) return null;
			
	        String name_product;
			
	        // With only one store link, the product name is sent with an empty stores array.
	        if (cursor.getCount() <= 1)
	        {
	        	name_product = getProductName();
	    		res = res.concat("{\""+FUNCTION_NAME_FOR_PRODUCT+"\":{\""+NAME_PARAM_PRODUCT+"\":\""+name_product+"\",\""+NAME_PARAM_STORE+"\""+":[]}}");
	    		return res;
	        }
	        else
	        do {
			// The do-while starts on the first row, where moveToFirst already placed the cursor.
			long id_store = cursor.getLong(cursor.getColumnIndex("store")); 
			Cursor cursor_store = getContentResolver().query(Stores.CONTENT_URI, null, "_id = "+id_store, null, null);
			
			if (cursor_store != null) {
				cursor_store.moveToFirst();
				if (cursor_store.getCount() > 0) {
				String name = cursor_store.getString(cursor_store.getColumnIndex("name"));
				// Each name is wrapped in quotes and separated by commas, e.g. "A","B".
				if (value.length()>0)
					value = value.concat(",");
				value = value.concat("\""+name+"\"");

				}
			}
			cursor_store.close();  			
        } while (cursor.moveToNext());
			
			name_product = getProductName();
			// In the multi-store path a missing or empty product name cancels the request.
			if (name_product == null || name_product.length() == 0)
				return null;
		
		res = res.concat("{\""+FUNCTION_NAME_FOR_PRODUCT+"\":{\""+NAME_PARAM_PRODUCT+"\":\""+name_product+"\",\""+NAME_PARAM_STORE+"\""+":["+value+"]}}");
		}
		else
		if (type_request == TYPE_REQUEST_BY_STORE_ID) {
			// All-stores case: gathers the store ids of every item on the shopping list, removes
			// duplicates, maps them to names and joins them.
			if (store_id_ ==  1) {
				StringBuilder list_shops = new StringBuilder();
				ArrayList<String> inter_list_shops = new ArrayList<String>();
				
				// get list store's
				getShopsList(shoppinglist_id_, inter_list_shops);
				
				// kill double shops name.
				getUniqueShops(inter_list_shops);
				getShopsNamesFromId(inter_list_shops);
								
				// create string request.
				for (int i = 0; i< inter_list_shops.size(); i++) 
				{
					list_shops.append(inter_list_shops.get(i));
					// The separator closes one quote, adds a comma and opens the next, so the
					// template's outer quotes complete the array. Example: A and B give A","B
					// after the trailing separator is removed, producing ["A","B"].
					list_shops.append("\",\"");
				}
					
				// No stores on the list leaves value null, which produces an empty stores array
				// below.
				if (list_shops.length() > 0)
				{
					list_shops.delete(list_shops.lastIndexOf("\",\""), list_shops.length());
					value = list_shops.toString();
				}
				else value = null;
			
			}
			else {
	    		// Any other store id sends only that store's name.
	    		Cursor cursor = managedQuery(Stores.CONTENT_URI, sProjectionStore, "_id = "+store_id_, null, null);
				
	    		if (cursor == null) return null;
	            cursor.moveToFirst();
	    		    
	            if (cursor.getCount() == 0) return null;
	    		
	    		value = cursor.getString(cursor.getColumnIndex("name"));
		 	}
			
			if (value != null)
				res = res.concat("{\""+FUNCTION_NAME_FOR_STORE+"\":{\""+NAME_PARAM_STORE+"\":"+"[\""+value+"\"]}}");
			else
				res = "{\""+FUNCTION_NAME_FOR_STORE+"\":{\""+NAME_PARAM_STORE+"\":"+"[]}}";
		}
		else return null;
		return res;
	}
	
	
	/**
	 * For each item on the shopping list, finds every store linked to it and adds that store's _id
	 * as a string when the store has a non-empty name and the id is not "1". Duplicates are kept
	 * for getUniqueShops to remove. A null StoreItem cursor ends the walk, leaving the ids
	 * gathered so far.
	 */
	private void getShopsList(long id_shopinglist, ArrayList<String> return_list){		
		
		Cursor cursor_shops = null;
		
		Cursor cursor_list_product = getContentResolver().query(ShoppingListItems.CONTENT_URI, null, "shoppingList=" + id_shopinglist  , null, null);
		if (cursor_list_product == null)return;
		cursor_list_product.moveToFirst();
		if (cursor_list_product.getCount() == 0)
			{
				cursor_list_product.close();
				return;
			};
		
		
		Cursor cursor;
		do{
			String id_product = cursor_list_product.getString(cursor_list_product.getColumnIndex("item"));
			cursor = getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + id_product, null, null);
			if (cursor == null){
				cursor_list_product.close();
				return;
			}
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {				
				do {
					String id_shop = cursor.getString(cursor.getColumnIndex("store"));
					cursor_shops = getContentResolver().query(Stores.CONTENT_URI, null, "_id=" + id_shop, null, null);
					if (cursor_shops != null && cursor_shops.getCount() > 0)
					{
						cursor_shops.moveToFirst();
						String shop_name = cursor_shops.getString(cursor_shops.getColumnIndex("name"));
						if (shop_name != null && shop_name.length() > 0)
						{
							String _shop =  cursor_shops.getString(cursor_shops.getColumnIndex("_id"));
							// Store id 1 is left out, matching its special handling in
							// createDataRequest.
							if (!_shop.equals("1"))
								return_list.add(_shop);
						}
					}
					cursor_shops.close();
				} while (cursor.moveToNext());
			}
		} while (cursor_list_product.moveToNext());
		// Closes the cursors left from the last pass of the loops.
		cursor.close();
		if (cursor_shops != null)
			cursor_shops.close();
		cursor_list_product.close();
		
		
	}
	
	/**
	 * Removes later duplicates in place and keeps first occurrences in order; j is not advanced
	 * after a removal because the next element moves into slot j. Example: [3,5,3,3] becomes
	 * [3,5].
	 */
	private void getUniqueShops(ArrayList<String> return_list)
	{
		if (return_list == null || return_list.size() == 0 )
				return;
		for(int i = 0; i<return_list.size();i++)
		{
			String str = return_list.get(i);
			for (int j = i + 1; j <return_list.size(); )
			{
				if (str.equals(return_list.get(j)))
					return_list.remove(j);
				else
					j++;
			}
		}
	}
	
	/**
	 * Replaces each store id in the list with that store's name, in place and from the end. It
	 * expects every id to have a row, which getShopsList ensures by only adding ids whose row it
	 * found.
	 */
	private void getShopsNamesFromId(ArrayList<String> item_menu) {	
	    getResources();
		
		for (int i = item_menu.size(); i > 0; i--) {
			String id_shop = item_menu.get(i-1);
			Cursor cursor_shops = getContentResolver().query(Stores.CONTENT_URI, null, "_id=" + id_shop, null, null);
			cursor_shops.moveToFirst();
			String shop_name = cursor_shops.getString(cursor_shops.getColumnIndex("name"));
			item_menu.set(i-1, shop_name);
			cursor_shops.close();
		}
	}
	
	/**
	 * Returns the name of product_id_, or null when the cursor is null or has no rows.
	 */
	private String getProductName() {
		String name_product = null;
		Cursor cursor_product = getContentResolver().query(Products.CONTENT_URI, null, "_id = "+product_id_, null, null); 
		if (cursor_product != null)
			cursor_product.moveToFirst();
		else return name_product;
					
		if (cursor_product.getCount() == 0) return name_product;
			name_product = cursor_product.getString(cursor_product.getColumnIndex("name"));
		
		cursor_product.close();
		
		return name_product;
	}
	
	/**
	 * run always sends MSG_ACTION_STARTED before the request and MSG_ACTION_FINISHED after it,
	 * even when the request throws. The Handler therefore sees them in that order and always
	 * dismisses the dialog.
	 */
	private class PreloadingThread extends Thread {
		private Handler msg_handler_;
		private String req; 
		/**
		 * Response body, written by sendRequestForListCoupon on this thread and read by the
		 * Handler.
		 */
		public String enity_string; //response
		
		public PreloadingThread(Handler handler, String request) {
			msg_handler_ = handler;
			req = request;
		}
		@Override
		public void run() {
			
			msg_handler_.sendEmptyMessage(MSG_ACTION_STARTED);
			try {
				sendRequestForListCoupon(req);
			}
			catch (Exception e) {
				GroceryGadgetLog.Log("ERROR: "+CLASSNAME+" PreloadingThread.run(): sendRequestForListCoupon() failed: "+e.toString());
				// After this the finish message is still sent, so the Handler parses the null
				// response into 0.
				finish(); // We need to exit this activity!!
			}
			msg_handler_.sendEmptyMessage(MSG_ACTION_FINISHED);
		}
	}
	
	/**
	 * One parsed coupon (product search) or merchant (store search), with the image decoded and
	 * scaled when it is set.
	 */
	public class ResponseObject {
		private String name_;
		private int merchant_id_;
		private String description_;		
		private int coupon_count_;
		private BitmapDrawable image_data_;
		private int offer_id_;
		private String merchant_name_;
		private String faceValue_;
		private String expiryDate_;
		private boolean is_expire_;
		public static final int INVALID_VALUE = -1;
		/**
		 * Longest side in pixels allowed by saveImg, chosen by type_request_.
		 */
		private static final double scale_max_img_product_ = 200;
		private static final double scale_max_img_strore_ = 250;
		
		/**
		 * Resets the common fields to null or -1; the offer fields are not touched.
		 */
		public void clearResponseParam () {
			name_ = null;
			merchant_id_ = -1;
			description_ = null;
			coupon_count_ = -1;
			image_data_ = null;
		}
		
		/**
		 * Returns false, and the item is not listed, when merchant_id is empty, image_data is
		 * null, or offer values are given with an empty offer_id. A null or empty name becomes ""
		 * and an empty coupon_count becomes 0.
		 */
		public boolean setObjectParam (String name, String merchant_id, 
								String description, String coupon_count, String image_data, String offer_id,
								String merchant_name, String faceValue, String expiryDate, boolean is_expire ) {
			
			// set string object
			if (name == null || name.length() == 0) name_ = "";
			else name_ = name;
			
			// set ID merchant
			if (merchant_id == null || merchant_id.length() == 0) { 
				return false;
			}
			
			merchant_id_ = Integer.valueOf(merchant_id).intValue();
			
			//Set description for merchant
			description_ = description;
			
			//Set number of coupons is valid for store.
			if (coupon_count == null || coupon_count.length() == 0) coupon_count_ = 0;
			else coupon_count_ = Integer.valueOf(coupon_count).intValue();
			
			//Set image data for merchant (need convert)
			if (image_data == null) return false;
			else
				image_data_ = new  BitmapDrawable(saveImg(image_data));
			
			// The offer block runs when any of the four offer values is non-null, which happens
			// only in the product parse path.
			if (offer_id != null || merchant_name != null || faceValue != null || expiryDate != null)
			{
				if (offer_id == null || offer_id.length() == 0) return false; 
				offer_id_ = Integer.valueOf(offer_id).intValue();
				//Set store name
				
				if (merchant_name == null || merchant_name.length() == 0)  merchant_name_ = ""; 
				else merchant_name_ = merchant_name;
				
				// The face value is reformatted by SharedFunction.setToFormatPrice before display.
				if (faceValue == null || faceValue.length() == 0)  faceValue_ = ""; 
				else faceValue_ = SharedFunction.setToFormatPrice(faceValue);
				
				if (expiryDate == null || expiryDate.length() == 0)  expiryDate_ = ""; 
				else expiryDate_ = expiryDate;
			}
			
			return true;
		}
		
		
		/**
		 * Decodes base64 image data to a bitmap and shrinks it so its longer side is at most the
		 * limit for the current request type. Returns null when decoding fails, including out of
		 * memory, or when a size is zero.
		 */
		private Bitmap saveImg(String image_data) {
			getResources();
			double scale_max_img = 0;
			Bitmap bmp = null;
			
			if (type_request_ == TYPE_REQUEST_BY_PRODUCT_ID)
				scale_max_img = scale_max_img_product_;
			else
				scale_max_img = scale_max_img_strore_;
			
			byte[] b = Base64Coder.decode(image_data);
			try {
				bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
				} catch (OutOfMemoryError e) {
			e.printStackTrace();
				}
				
				if (bmp == null || bmp.getWidth() == 0 || bmp.getHeight() == 0) 
					return null;
				
				// Scale image to fit in max height and max width
				double img_h = 0;
				double img_w = 0;
				
				img_w = bmp.getWidth();
				img_h = bmp.getHeight();
				double new_img_h = img_h;
				double new_img_w = img_w;
				
				// Landscape images are limited by width; square or portrait images by height. The
				// other side is divided by the rounded ratio. Example: 500x300 with limit 250
				// gives ratio 2, so the result is 250x150.
				if ((img_w) > (img_h)){
					if (img_w > scale_max_img){
					new_img_h = img_h/Math.round(img_w/scale_max_img);
					new_img_w = scale_max_img;
				}
				} else {
				if (img_h > scale_max_img){
					new_img_w = img_w/Math.round(img_h/scale_max_img);
					new_img_h = scale_max_img;
				} 
			}
			
				Bitmap scale_bmp = null; 
				try {
					// Scaling is done without filtering; any exception leaves scale_bmp null, so
					// null is returned.
					scale_bmp = Bitmap.createScaledBitmap(bmp, (int)new_img_w, (int)new_img_h, false);
					} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (scale_bmp == null || scale_bmp.getWidth() == 0 || scale_bmp.getHeight() == 0)
					return null;
				
				return scale_bmp;
			}
		
		
		
		//GET methods
		
		public String getName() {
			return name_;
		}
		
		public int getMerchantID() {
			return merchant_id_;
		}
		public String getDescription() {
			return description_;
		} 
		public int getCouponCount() {
			return coupon_count_;
		}
		public BitmapDrawable getImage() {
			return image_data_;
		}
		public int getOfferID() {
			return offer_id_;
		}
		
		public String getMerchantName() {
			return merchant_name_;
		}
		
		public String getFaceValue() {
			return faceValue_;
		}
		public String getExpData() {
			return expiryDate_;
		}
	
		public boolean getExpare() {
			return is_expire_;
		}
	}
	
	/**
	 * Shows each merchant's name with its image on the left. The row count is fixed when the
	 * adapter is built, and a new row view is inflated on every call.
	 */
	public class ListCouponStoreAdapter extends BaseAdapter {
		LayoutInflater inflater_;
		Context mContext;
		private ArrayList list_;
		private int count_ = 0;
		private static final int padding_ = 10;
		
		public ListCouponStoreAdapter(Context context, ArrayList list_objects) {
			list_ = list_objects;
			count_ = list_objects.size();
			inflater_ = LayoutInflater.from(context);
			mContext = context;
		
		}
		
		public int getCount() {
			return count_;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater_.inflate(R.layout.coupons_row, parent, false);
			TextView text_item = (TextView)view.findViewById(R.id.txt_list_photo);
					
			ResponseObject iter = (ResponseObject) list_.get(position);
			text_item.setText(iter.getName());
			Log.v("getView", "name is "+iter.getName());
			
			// Gap in pixels between the image and the text.
			text_item.setCompoundDrawablePadding(padding_);

			try 
			{
			// The image may be null when decoding failed.
			text_item.setCompoundDrawablesWithIntrinsicBounds(iter.getImage(), null, null, null);
			}
			catch (NullPointerException nex)
			{nex.printStackTrace();}
			
			
			return view;
		}	
		
		/**
		 * pos is the list position that onItemClick received.
		 */
		public ResponseObject getResponseObjectById (int pos) {
			return (ResponseObject)list_.get(pos);
		}
		
	}
	
	/**
	 * Shows coupon rows with name, discount, image and merchant header. The header appears only on
	 * the first row of each merchant, which relies on the list already being grouped by
	 * sortListRequestByMerchantName.
	 */
	public class ListCouponProductAdapter extends BaseAdapter {
		LayoutInflater inflater_;
		Context mContext;
		private ArrayList list_;
		private int count_ = 0;
		private Resources res_;
		
		public ListCouponProductAdapter(Context context, ArrayList list_objects) {
			list_ = list_objects;
			count_ = list_objects.size();
			inflater_ = LayoutInflater.from(context);
			mContext = context;
			res_ = context.getResources();
		}
		
		public int getCount() {
			return count_;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = inflater_.inflate(R.layout.cellfire_coupon_row, parent, false);
			TextView text_name = (TextView)view.findViewById(R.id.coupon_name);
			TextView coupon_discount = (TextView)view.findViewById(R.id.coupon_discount);
			TextView coupon_header = (TextView)view.findViewById(R.id.coupon_header);
			ImageView image_item = (ImageView)view.findViewById(R.id.coupon_img);
			long id = getItemId(position);
			ResponseObject iter = (ResponseObject) list_.get((int)id);
			// The displayed name drops its last 9 characters, so names need at least 9 characters;
			// e.g. a 20-character name shows its first 11.
			String n = iter.getName();
			// Cut the last 9 characters off the coupon name
			text_name.setText(n.substring(0, n.length()-9));
			
			// The discount line is the "save" string, two spaces, the formatted face value and a
			// dollar sign.
			String str_discont = res_.getString(R.string.save) +"  "+ iter.getFaceValue()+"$";
			coupon_discount.setText(str_discont);			
			
			try {
				image_item.setImageDrawable(iter.getImage());
			}
			catch (NullPointerException nex) {
				nex.printStackTrace();
			}
			
			String header = iter.getMerchantName();
			coupon_header.setText(header);
			
			// Show the merchant header only where a new merchant starts
			if (getItemId(position) == 0)
				coupon_header.setVisibility(View.VISIBLE);
			else {
				// The header is hidden when the previous row has the same merchant; merchants A,
				// A, B show headers on rows 0 and 2.
				String name = ((ResponseObject) list_.get((int)id -1 )).getMerchantName();
				if (name.compareTo(header) != 0)
					coupon_header.setVisibility(View.VISIBLE);
				else  
					coupon_header.setVisibility(View.GONE);
			  }

			return view;
		}		
		
		/**
		 * pos is the list position that onItemClick received.
		 */
		public ResponseObject getResponseObjectById (int pos) {
			return (ResponseObject)list_.get(pos);
		}
		
	}
}
