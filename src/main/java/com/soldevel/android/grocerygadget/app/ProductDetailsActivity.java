/*
 * Shows and edits one product's details: name, brand, category or aisle, price, coupon, barcode,
 * tax toggles, quantity, remarks, photo and store count. Changes are written to the Products,
 * ShoppingListItems, StoreItem and ProductImage content providers. onCreate opens a product cursor
 * and a shopping-list-item cursor, fills the views and wires each row to a child editor activity,
 * and onActivityResult takes each editor's reply, saves it where needed and refreshes that row.
 * Views, cursors and ids sit in static fields, so the static helpers and updateAfterSync can
 * redraw the screen after a sync through the instance kept in context_. A typed barcode is looked
 * up over HTTP on a PreloadingThread, and the reply is parsed for a product name on the UI thread
 * through msg_handler_.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.barcode.CaptureActivity;
import com.soldevel.android.grocerygadget.barcode.UPCCodeEncoder;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.soldevel.android.grocerygadget.database.ProductImage;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.flurry.android.FlurryAgent;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/** Activity to show product details.
 */
public class ProductDetailsActivity extends Activity {       

    /**
     * Tag string; the log calls in this class pass literal text instead of this constant.
     */
    private static final String CLASSNAME = "ProductDetailsActivity";

    /** Projection for product query. */
    static private final String sProjection[] = {
        "_id",
        "name",
        "category",
        "image",
        "barcode",
        "brand",
        "coupon",
        "packagingType",
        "price",
        "size",
        "unitOfMeasure",
        "useTax1",
        "useTax2",
        "imageUri",
        "image"
    };
    
    /** Projection for product remarks query. */
    private static final String sRemarksProjection[] = {
        "_id",
        "item",
        "memo",
        "purchaseStatus",
        "quantity",
        "shoppingList"
    };

    
    /** Projection for store item query. */
    private static final String sStoreitemProjection[] = {
        "store",
        "item",
        "price",
        "category"
    };
    

    /**
     * Item ids for the photo context menu built in onCreateContextMenu; onContextItemSelected
     * switches on them (take photo, choose existing, cancel, delete).
     */
    private static final int ITEM_SUBMENU1_ID = 0;
    private static final int ITEM_SUBMENU2_ID = 1;
    private static final int ITEM_SUBMENU3_ID = 2;
    private static final int ITEM_SUBMENU4_ID = 3;

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, so each value
     * must stay distinct from the others and from IntentIntegrator.REQUEST_CODE.
     */
    private static final int REQUEST_EDIT_FIELD_NAME = 257;
    private static final int REQUEST_EDIT_FIELD_BRAND = 258;
    private static final int REQUEST_EDIT_FIELD_PRICE = 260;
    private static final int REQUEST_EDIT_FIELD_COUPON = 261;
    private static final int REQUEST_EDIT_FIELD_BARCODE = 274;   
    private static final int REQUEST_EDIT_CATEGORY = 272;
    private static final int REQUEST_EDIT_BARCODE = 273;
    private static final int REQUEST_EDIT_REMARKS = 262;
    private static final int REQUEST_EDIT_QUANTITY = 263;
    private static final int REQUEST_EDIT_PHOTO = 264;
    private static final int REQUEST_EDIT_STORE = 265;
    private static final int REQUEST_EDIT_AISLE = 275;
    private static final int REQUEST_BARCODE_INTEGRATOR = IntentIntegrator.REQUEST_CODE;
    /**
     * Key suffixes. The code spells its extra keys in full with the package prefix, e.g.
     * "com.soldevel.android.grocerygadget.product_id". EXTRA_AISLE, EXTRA_CATEGORY and EXTRA_BRAND
     * are sent as the value of the edit_field extra to GroceryGadgetAisle.
     */
    public static final String EXTRA_NAME = ".name";
    public static final String EXTRA_BRAND = ".brand";
    public static final String EXTRA_BARCODE = ".barcode";
    public static final String EXTRA_CATEGORY = ".category";
    public static final String EXTRA_AISLE = ".aisle";
    public static final String EXTRA_ID = ".product_id";
    public static final String EXTRA_SHOPLIST_ID = ".shoplist_id";
    public static final String EXTRA_STORE_ID = ".store";
    public static final String EXTRA_EDIT_FIELD = ".edit_field";
    /**
     * Possible results of checkNeedTakePhotoCustomizationAndReturnVendor; takePhotoByVendor
     * compares _vendor with the first one to choose the capture intent that has no output file.
     */
    private static final String VENDOR_SAMSUNG = "Samsung";
    private static final String VENDOR_STANDARD = "None";
    /**
     * Localized "No Brand" text loaded in onCreate; updateAfterSync compares the brand view with
     * it to tell the placeholder from a real brand.
     */
    private static String NO_BRAND_STRING = null;
    public String data_;
    /**
     * Running instance, set in onCreate. The static helpers use it for queries, preferences and
     * finishing, and cast it to ProductDetailsActivity, so they only work after onCreate has run.
     */
    private static Context context_=null;
	/**
	 * Image to store: set by takePhoto before the camera starts, or taken from the result Intent
	 * or the media-store fallback, then read by saveImageToDB.
	 */
	private Uri output_file_uri_;
    /**
     * Content URI of this product's row; every product-column update in this class goes through
     * it.
     */
    private Uri product_uri_;
    /**
     * Managed cursor over the product row with sProjection; updateAfterSync and the photo-delete
     * item requery it before reading.
     */
    private static Cursor cursor_;
    /**
     * Managed cursor over the shopping list items matched by shoppinglist_request_where_;
     * BackPressedAction closes it before finishing.
     */
    private static Cursor cursor_shoppinglistitem_;
    /**
     * Quantity read from the first matching shopping list item in onCreate, or null when no item
     * matched.
     */
    private static String quantity_;
    private String action_ = "";
    /**
     * Selection for this product's list items, built in onCreate and reused for the remarks update
     * in onActivityResult.
     */
    private static String shoppinglist_request_where_;
    /**
     * Product id; exposed through getProductId and used in every selection string built here.
     */
    private static long pr_ID;
    /**
     * StoreItem row id for this product in the current store, or -1; saveNewPriceToDB writes a
     * store-level price only when it is not -1.
     */
    private static int store_item_ID;
    /**
     * Shopping list id from the shoplist_id extra, -1 when absent; exposed through getListId.
     */
    private static long shoplist_ID;
    /**
     * _photoPath is the file whose EXIF orientation saveImageToDB reads. The gallery branch clears
     * it, so picked images are stored without rotation.
     */
    private File _photoFile;
    private String _photoPath;
    /**
     * Platform "untitled" string; updateAfterSync will not copy a synced name equal to it onto the
     * screen.
     */
    private static String untitled_product_name_; 
    /**
     * The views are held statically so the static setters and updateAfterSync can write to them
     * without an instance reference.
     */
    private static TextView product_quantity_;
    private static TextView product_brand_;
    private static TextView product_coupon_;
    private static TextView product_name_;
    private static TextView product_remarks_;
    /**
     * Label of the category row: set to the aisle text when the current store id is above 1,
     * otherwise to the category text.
     */
    private TextView product_name_field_cat_;
    private static TextView product_category_;
    private static TextView product_price_;
    private static ImageView product_image_;
    private static TableLayout product_image_layout_;
    private TextView count_product_shop_;
    private static TextView product_tax1_name_;
    private static TextView product_tax2_name_;
    /**
     * Tax flags as loaded (both true for a new product). BackPressedAction compares the toggles
     * with them and writes only the flags that changed.
     */
    boolean use_tax1_ = false;
    boolean use_tax2_ = false;
    /**
     * Read from a preference in onCreate; when true, the barcode button uses IntentIntegrator
     * instead of the in-app SCAN intent.
     */
    boolean use_zxing_ = false;
    
    /** Cabinet. */
    private Cabinet cabinet_;

    /**
     * onResume sets the engine's foreground activity to 5, and onStop resets it only if it still
     * holds 5.
     */
    private UpdateEngine uengine_;
    
    /** Progress dialog for barcode preloading */
    private ProgressDialog waiting_dlg_;

    /** Handler for messages */
    private Handler msg_handler_;
    
    /**
     * Image of the encoded barcode; tapping it opens the text editor, and the typed value then
     * goes through the online lookup.
     */
    private ImageView img_barcode_;
    
    /**
     * Product name parsed from the lookup reply by parseResponceStrForDatabase; the
     * MSG_ACTION_FINISHED handler saves it.
     */
    public String param_name_;
    
    /**
     * Typed barcode waiting for the lookup; the MSG_ACTION_FINISHED handler saves it to the
     * product.
     */
    private String param_barcode_;
    
    /**
     * Current store id, assigned in onCreate from GroceriesListActivity. A value of 1 makes price
     * and category come from the product row; higher values make them come from the StoreItem row.
     */
    public static Integer ID_CURRENT_SHOP = 1;
    
    /**
     * Lookup URL prefix passed through HttpUtils.host; sendRequestForDatabase appends the
     * URL-encoded barcode and "&aq=f".
     */
    public final String HTTP_PREFIX_DATABASE = com.soldevel.android.grocerygadget.util.HttpUtils.host("http://www.google.com/m/products?q=");
    
    /** Message that indicates waiting barcode preloading */
    private final int DLG_WAITING = 8;
        
    /** Message that indicates some action has been started */
    private final int MSG_ACTION_STARTED = 301;

    /** Message that indicates some action has been finished */
    private final int MSG_ACTION_FINISHED = 302;
    
    /**
     * Current lookup worker. sendRequestForDatabase stores the reply body in thread_.enity_string,
     * so this field must point to the thread before start() is called.
     */
    PreloadingThread thread_;
    
    /**
     * Vendor chosen for the next photo capture; it defaults to VENDOR_STANDARD until the
     * take-photo item sets it.
     */
    private String _vendor = VENDOR_STANDARD;
    
    @Override
    public void onResume() {
        // Orientation is reapplied on every resume, not only in onCreate.
        super.onResume();
        
        SharedFunction.setOrientation(this);
        
        // onStop compares the engine's foreground value with this same 5 before clearing it.
        uengine_.setForegroundActivity(5);

        Log.w("DETAILS", "ON RESUME");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The action decides the mode: ACTION_INSERT fills in a product row that already exists
    	// and shows Add and Cancel buttons, and ACTION_EDIT requires the product_id extra. A
    	// missing edit id or a null cursor throws InvalidParameterException.
    	GroceryGadgetLog.Log("ProductDetailsActivity onCreate()  Start");
        super.onCreate(savedInstanceState);
        
        // set "no titled" feature    		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);        
		
        // requestWindowFeature above must run before setContentView, or the platform rejects the
        // feature request.
        setContentView(R.layout.screen_product);        
        setTitle(R.string.wnd_title_details);
        
        // Static state may hold values from an earlier instance, so the context and both cursors
        // are reset before any helper uses them.
        context_=this;
        cursor_ = null;
        cursor_shoppinglistitem_ = null;
        
        long product_id = 0;
        pr_ID = -1;
        shoplist_ID = -1;
        
        // Singletons shared with the rest of the app: the cabinet is asked isValid before products
        // are pushed to it, and the engine tracks the foreground screen.
        cabinet_=Cabinet.getInstance();   
        uengine_ = UpdateEngine.getInstance();

        // Get the Intent that started this activity and extract data
        Intent intent = getIntent();    
        
        action_ = intent.getAction();
        
        product_name_= (TextView) findViewById(R.id.product_name);
        product_price_= (TextView) findViewById(R.id.product_price);
        product_coupon_= (TextView) findViewById(R.id.product_coupon);
        product_category_= (TextView) findViewById(R.id.product_category);
        product_brand_= (TextView) findViewById(R.id.product_brand);
        ToggleButton tax1=(ToggleButton)findViewById(R.id.product_tax1);
        ToggleButton tax2=(ToggleButton)findViewById(R.id.product_tax2);
        product_remarks_= (TextView) findViewById(R.id.product_remarks);
        product_quantity_= (TextView) findViewById(R.id.product_quantity);
        View product_shops= (View) findViewById(R.id.row_shops);
        product_image_=(ImageView)findViewById(R.id.product_photo); 
        product_tax1_name_= (TextView) findViewById(R.id.product_tax1_name);
        product_tax2_name_= (TextView) findViewById(R.id.product_tax2_name);
        product_image_layout_= (TableLayout) findViewById(R.id.LLayout_ImageProduct);        
        ImageView btn_edit_barcode_= (ImageView) findViewById(R.id.btn_edit_barcode);
        img_barcode_= (ImageView) findViewById(R.id.img_barcode);
        count_product_shop_= (TextView) findViewById(R.id.product_shop);
        ImageView btn_product_coupon= (ImageView) findViewById(R.id.btn_product_coupon);
        product_name_field_cat_= (TextView) findViewById(R.id.product_name_field_category);
        TableRow btn_edit_name= (TableRow) findViewById(R.id.product_row_name);
        TableRow btn_edit_category= (TableRow) findViewById(R.id.product_row_category);
        TableRow btn_edit_brand= (TableRow) findViewById(R.id.product_row_brand);
        // These local TableRows shadow the static price, quantity and coupon TextViews inside
        // onCreate. The click listeners below attach to whole rows, while the static setters still
        // write to the TextViews.
        TableRow product_price_= (TableRow) findViewById(R.id.product_row_price);
        TableRow product_quantity_= (TableRow) findViewById(R.id.product_row_quantity);
        TableRow product_coupon_= (TableRow) findViewById(R.id.product_row_coupon);
        Button btn_add_product  = (Button) findViewById(R.id.btn_product_add);
        Button btn_cancel_product  = (Button) findViewById(R.id.btn_product_cancel);
        View layout_product=(View) findViewById(R.id.LayoutProduct);
        // Boolean.parseBoolean gives false for null or for any text other than "true" in any
        // letter case, so the in-app scanner is the default.
        use_zxing_ = Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_use_zxing_barcode_scanner", this));
        
        NO_BRAND_STRING = getResources().getString(R.string.No_Brand);
        
        // The assignment inside the condition sets ID_CURRENT_SHOP for the whole screen; stores
        // above 1 label the row as an aisle.
        if( (ID_CURRENT_SHOP = GroceriesListActivity.getCurrentStore())>1 ){
        	product_name_field_cat_.setText(R.string.aisle);
        }
        else{
        	product_name_field_cat_.setText(R.string.product_category);
        }
        
        //show the coupon button only when the coupon provider is enabled
        String s=GroceryGadgetPreference.getPreferenceByName("preference_cupon_provider",this);
        // Only the exact string "true" shows the coupon button; insert mode hides it again further
        // down.
        if(s.compareTo("true")==0)
        	btn_product_coupon.setVisibility(View.VISIBLE);
        else
        	btn_product_coupon.setVisibility(View.GONE);
        
        // Insert mode: the row id is the last path segment of the data URI, so a URI ending in /42
        // gives product 42.
        if(action_.equals(Intent.ACTION_INSERT)) {
        	layout_product.setVisibility(View.VISIBLE);
        	product_id = Long.valueOf(intent.getData().getLastPathSegment().toString());        	
        	String name = intent.getStringExtra("com.soldevel.android.grocerygadget.name");
        	product_name_field_cat_.setText(R.string.product_category);
        	btn_product_coupon.setVisibility(View.GONE);
        	
        	String barcode = intent.getStringExtra("com.soldevel.android.grocerygadget.barcode");            	
        	product_uri_ = ContentUris.withAppendedId(Products.CONTENT_URI, product_id);        
        	
        	// A barcode passed in by the caller is saved to the new row at once and drawn, before
        	// the user edits anything.
        	if(barcode != null) {
        		ContentValues values = new ContentValues();
        		values.put("barcode", barcode);
        		getContentResolver().update(product_uri_, values, null, null);
        		createBarcodeImage(barcode);
        		values.clear();
        	}
        	
        	if(name != null) {
        		product_name_.setText(name);
        	} 
        	else {
        		product_name_.setText("");
        	}

        	// Add accepts only a non-empty name that no other product uses. It then saves both tax
        	// toggles, pushes the product to the portal when the cabinet is valid, clears the
        	// new-product flag and returns RESULT_OK.
        	btn_add_product.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			String name = product_name_.getText().toString();                            
        			if(name!= null && name.length()!=0){
        					// checkProductName returns true for a duplicate and shows its own
        					// toast, so in that case the screen simply stays open.
        					if(!checkProductName(name)){
                            	ToggleButton tax1_btn = (ToggleButton)findViewById(R.id.product_tax1);
                            	ToggleButton tax2_btn = (ToggleButton)findViewById(R.id.product_tax2);
                            	ContentValues tax_values = new ContentValues();
                            	tax_values.put("useTax1", tax1_btn.isChecked());
                            	tax_values.put("useTax2", tax2_btn.isChecked());
                            	getContentResolver().update(product_uri_, tax_values, null, null);
                            	if(cabinet_.isValid()) {
                            		sendNewProductDataOnPortal();
                            	}
                            	MasterGroceriesListActivity.is_create_new_product_ = false;                            	            	                          
                            	setResult(Activity.RESULT_OK);
                            	finish();
        					}        					
        			}else{
        				Toast.makeText(ProductDetailsActivity.this ,R.string.message_product_empty, Toast.LENGTH_LONG).show();				
        			}        			
        		}
        	});
        	
        	// Cancel clears the new-product flag and returns RESULT_CANCELED; this listener
        	// deletes no row.
        	btn_cancel_product.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			MasterGroceriesListActivity.is_create_new_product_ = false;
        			setResult(Activity.RESULT_CANCELED);
        			finish();
        		}
        	});

        }
        // Edit mode takes the id from the extra and hides the Add/Cancel layout; -1 means the
        // caller did not supply an id.
        if(action_.equals(Intent.ACTION_EDIT)) {    
        	layout_product.setVisibility(View.GONE);
            product_id = intent.getLongExtra("com.soldevel.android.grocerygadget.product_id", -1);
            if(-1 == product_id) {
			    throw new java.security.InvalidParameterException("Product ID is not specified.");
		    }
        }
        // For product 42 and list 7 the selection is "item=42 AND ( shoppingList = 7 )"; with no
        // list id it is "item=42", which matches the product on every list.
        shoplist_ID = intent.getLongExtra("com.soldevel.android.grocerygadget.shoplist_id",-1);
        if(shoplist_ID==(long)-1)
        	shoppinglist_request_where_="item="+product_id;
        else
        	shoppinglist_request_where_="item="+product_id+" AND ( shoppingList = "+shoplist_ID+" )";
        pr_ID=product_id;
        // getStoreItemId reads pr_ID and ID_CURRENT_SHOP, so it must follow both assignments
        // above.
        store_item_ID = getStoreItemId();
        
        product_uri_ = ContentUris.withAppendedId(Products.CONTENT_URI, product_id);
        // managedQuery lets the activity handle this cursor's lifecycle; a null result throws
        // below instead of leaving the screen half filled.
        cursor_ = managedQuery(product_uri_, sProjection, null, null, null);
        
        if(cursor_ == null) {
        	throw new InvalidParameterException("Invalid Product ID specified.");
        }

        cursor_.moveToFirst();        
        
        String str_brand = cursor_.getString(cursor_.getColumnIndex("brand"));

		// An empty or null brand shows the localized No_Brand text, the same string held in
		// NO_BRAND_STRING.
		if(str_brand != null && str_brand.length() != 0) {
			product_brand_.setText(str_brand);
		}else{
			product_brand_.setText(R.string.No_Brand);		
		}
        // A new product starts with both taxes on; an existing one reads the 0/1 tax columns,
        // where any non-zero value counts as on.
        if(action_.equals(Intent.ACTION_INSERT)) {              
        	use_tax1_=true;
        	use_tax2_=true;
        } else {        	        
        	use_tax1_ = cursor_.getInt(cursor_.getColumnIndex("useTax1")) != 0;	
        	use_tax2_  = cursor_.getInt(cursor_.getColumnIndex("useTax2")) != 0;	
        }
        product_tax1_name_.setText(GroceryGadgetPreference.getPreferenceByName("preference_name_tax1",this));
        product_tax2_name_.setText(GroceryGadgetPreference.getPreferenceByName("preference_name_tax2",this));
        if(action_.equals(Intent.ACTION_EDIT)){
        	product_name_.setText(cursor_.getString(cursor_.getColumnIndex("name")));
        }
        // setPrice and setCategory choose between the product row and the StoreItem row according
        // to ID_CURRENT_SHOP.
        setPrice(cursor_);	
        cursor_.moveToFirst(); 			
		String str_barcode =cursor_.getString(cursor_.getColumnIndex("barcode"));		
		// When the barcode is empty, a fixed placeholder string is drawn instead of leaving the
		// image blank.
		if(str_barcode!= null && str_barcode.length()!=0){
							
			createBarcodeImage(str_barcode);
		}
		else{			
                        
        	createBarcodeImage("000000000000");
		}
		
		String coupon =cursor_.getString(cursor_.getColumnIndex("coupon"));
		// An empty coupon leaves the view with its layout text.
		if(coupon != null && coupon.length() != 0) {
			ProductDetailsActivity.product_coupon_.setText(cursor_.getString(cursor_.getColumnIndex("coupon")));
		}
		setCategory(cursor_);
		// A null cursor here throws, while an empty cursor is allowed and just leaves remarks and
		// quantity unset.
		cursor_shoppinglistitem_ = managedQuery(ShoppingListItems.CONTENT_URI, sRemarksProjection, shoppinglist_request_where_, null, null);		
		if(cursor_shoppinglistitem_ == null)
				throw new InvalidParameterException("Invalid Product ShoppingListItem ID specified.");
		cursor_shoppinglistitem_.moveToFirst();					
		String str_remarks = null;
		quantity_=null;
		
		// Only the first matching row is read; without a list id and with the product on several
		// lists, the provider's first row supplies memo and quantity.
		if(cursor_shoppinglistitem_.getCount()>0){					
			str_remarks = cursor_shoppinglistitem_.getString(cursor_shoppinglistitem_.getColumnIndex("memo"));
			quantity_ = cursor_shoppinglistitem_.getString(cursor_shoppinglistitem_.getColumnIndex("quantity"));
		}
			
		// getSmallRemark shortens long or multi-line memos for the row; the full text stays in the
		// database.
		if(str_remarks != null && str_remarks.length() >0 ) {
			str_remarks = getSmallRemark(str_remarks);
			product_remarks_.setText(str_remarks);
		}
        
	    // Empty unit and packaging become "" so checkQuantityContent treats them as absent; size
	    // is passed on unchanged.
	    String size = cursor_.getString(cursor_.getColumnIndex("size"));
	    String unit = cursor_.getString(cursor_.getColumnIndex("unitOfMeasure"));
        String packaging = cursor_.getString(cursor_.getColumnIndex("packagingType"));
        
        if(unit == null || unit.length() == 0) {
		    unit = "";
	    } 

	    if(packaging == null || packaging.length() == 0){
	    	packaging = "";
	    }

	    // With no list item or an empty quantity the row shows "0" and size, unit and packaging
	    // are not shown.
	    if(quantity_ != null && quantity_.length() != 0) {	
	    	ProductDetailsActivity.product_quantity_.setText(buildQuantityContent(quantity_, size, unit, packaging));
	    }
	    else{
	    	ProductDetailsActivity.product_quantity_.setText("0");
	    }
	    setImage(cursor_);        
	    	    
	    setProductStore(product_id);
        
	    // Type 0 marks the name field; startEditFieldActivity switches the editor to insert mode
	    // when the name view is empty.
	    btn_edit_name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startEditFieldActivity(REQUEST_EDIT_FIELD_NAME, R.string.wnd_title_edit_name, "name",0);
            }
        });
	    
	    
	   // The category row opens GroceryGadgetAisle. For stores above 1 it asks for the aisle with
	   // REQUEST_EDIT_AISLE, otherwise for the category; both results only refresh the view here.
	   btn_edit_category.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   Intent intent = new Intent(ProductDetailsActivity.this, GroceryGadgetAisle.class);
        	   
        	   intent.putExtra("com.soldevel.android.grocerygadget.store", ID_CURRENT_SHOP);
                intent.putExtra("com.soldevel.android.grocerygadget.product_id",pr_ID );
        	   	intent.putExtra("com.soldevel.android.grocerygadget.ListId",shoplist_ID );
        	   	if(ID_CURRENT_SHOP>1){
        	   		intent.putExtra("com.soldevel.android.grocerygadget.edit_field",EXTRA_AISLE );
        	   		startActivityForResult(intent, REQUEST_EDIT_AISLE);
        	   	}else{
        	   		intent.putExtra("com.soldevel.android.grocerygadget.edit_field",EXTRA_CATEGORY );
        	   		startActivityForResult(intent, REQUEST_EDIT_CATEGORY);
        	   	}
             
           }
       });	    
	    
	    
	    // Brand is edited in GroceryGadgetAisle too, with EXTRA_BRAND as the field; the
	    // REQUEST_EDIT_FIELD_BRAND result only updates the label.
	    btn_edit_brand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
         	   Intent intent = new Intent(ProductDetailsActivity.this, GroceryGadgetAisle.class);
         	   intent.putExtra("com.soldevel.android.grocerygadget.product_id",pr_ID );
         	   intent.putExtra("com.soldevel.android.grocerygadget.edit_field",EXTRA_BRAND );
         	   intent.putExtra("com.soldevel.android.grocerygadget.ListId",shoplist_ID );
         	   startActivityForResult(intent, REQUEST_EDIT_FIELD_BRAND);
              
            }
        });	    
	    
        // The toggles are saved only by BackPressedAction or the Add button, not when they are
        // tapped.
        tax1.setChecked(use_tax1_);
        tax2.setChecked(use_tax2_);        
                      
        
        // product_price_ here is the local TableRow, so the whole row opens the editor; type 2 is
        // passed to the editor as TypeField.
        product_price_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startEditFieldActivity(REQUEST_EDIT_FIELD_PRICE, R.string.wnd_title_edit_price, "price",2);
            }
        });
        
        // Coupon editing passes type -1; the result is written to the product row and shown.
        product_coupon_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startEditFieldActivity(REQUEST_EDIT_FIELD_COUPON, R.string.wnd_title_edit_coupon, "coupon",-1);    
            }
        });        
        
        
        // Remarks are edited in ProductRemarksActivity; the reply comes back as a Remarks bundle
        // and is written to every list item matched by shoppinglist_request_where_.
        product_remarks_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
                Intent intent = new Intent(ProductDetailsActivity.this, ProductRemarksActivity.class);
                intent.putExtra("com.soldevel.android.grocerygadget.product_id",pr_ID );
                intent.putExtra("com.soldevel.android.grocerygadget.ListId",shoplist_ID );
                startActivityForResult(intent, REQUEST_EDIT_REMARKS);
            }
        });


        // The quantity editor gets product and list ids; its reply is only formatted for display
        // by buildQuantityContent, and nothing is saved here.
        product_quantity_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent change_quantity = new Intent(ProductDetailsActivity.this, ExtendedQuantityActivity.class);
            	change_quantity.putExtra("com.soldevel.android.grocerygadget.product_id",pr_ID );
            	change_quantity.putExtra("com.soldevel.android.grocerygadget.shoplist_id",shoplist_ID );
                startActivityForResult(change_quantity, REQUEST_EDIT_QUANTITY);
            }
        });
        
        // The shops editor's result either finishes this screen or recounts stores, depending on
        // ShopsListActivity.returnToShoppingList().
        product_shops.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(ProductDetailsActivity.this, ShopsListActivity.class);
            	intent.putExtra("com.soldevel.android.grocerygadget.product_id",pr_ID );
            	intent.putExtra("com.soldevel.android.grocerygadget.shoplist_id",shoplist_ID );
                startActivityForResult(intent, REQUEST_EDIT_STORE);
            }
        });
        

        btn_edit_barcode_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The button does nothing on devices without a camera feature.
            	if (SharedFunction.featureAvailable(getApplicationContext(), PackageManager.FEATURE_CAMERA)) {
            		if(!use_zxing_){
            			// In-app scanner: CaptureActivity reads the static targetId and isAdd, so
            			// they are set before the intent starts. The new-product flag follows
            			// whether this screen is in insert mode.
            			Intent intent = new Intent("com.soldevel.android.grocerygadget.barcode.SCAN");
                    
            			intent.putExtra("SCAN_MODE", "PRODUCT_MODE");        	
            			CaptureActivity.targetId = pr_ID;       	
            			CaptureActivity.isAdd = false;
            			if(action_.equals(Intent.ACTION_INSERT))
            				MasterGroceriesListActivity.is_create_new_product_ = true;
            			else
            				MasterGroceriesListActivity.is_create_new_product_ = false;
                        startActivityForResult(intent, REQUEST_EDIT_BARCODE);
            		}else{
            			Log.d("Product","Use zxing");
            			// External scanner: its reply arrives as REQUEST_BARCODE_INTEGRATOR and is
            			// routed through HandleDecode.
            			IntentIntegrator integrator = new IntentIntegrator(ProductDetailsActivity.this);
            			integrator.initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);
            		}            		
            	}

            }
        });
        
        img_barcode_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Type 3 marks the barcode field; the edited value starts an online lookup instead
                // of being saved directly.
                startEditFieldActivity(REQUEST_EDIT_FIELD_BARCODE, R.string.wnd_title_edit_barcode, "barcode",3);  
            }
        });
        
        btn_product_coupon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The coupon provider is started without a request code, so no result comes back
            	// here.
            	Intent intent = new Intent(ProductDetailsActivity.this, GroceryGadgetCouponProvider.class);
            	intent.putExtra("com.soldevel.android.grocerygadget.product_id",pr_ID );
            	intent.putExtra("com.soldevel.android.grocerygadget.shoplist_id",shoplist_ID );
                startActivity(intent);
            }
        });
        
        
        // The listener only changes the photo panel background on press and release. Returning
        // false leaves the event unconsumed, so the long press that opens the context menu still
        // works.
        product_image_.setOnTouchListener(new View.OnTouchListener (){
        	public boolean onTouch(View view, MotionEvent event) {
        	     if (event.getAction() == MotionEvent.ACTION_DOWN)
        	    	 product_image_layout_.setBackgroundResource(R.drawable.details_panel_bg_ligth);
        	     if (event.getAction() == MotionEvent.ACTION_UP)
            		product_image_layout_.setBackgroundResource(R.drawable.details_panel_bg);
        	     return false;
        	} 		
        });
        
        registerForContextMenu(product_image_);
        SharedFunction.setOrientation(this);
        // Resources.getSystem gives access to platform strings such as the "untitled" label, not
        // the app's own resources.
        Resources r = Resources.getSystem();
        untitled_product_name_=r.getString(android.R.string.untitled);
        // The handler is created on the UI thread, so PreloadingThread messages and replayed scan
        // results are handled there and can touch views.
        msg_handler_ = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_ACTION_STARTED:
                    showDialog(DLG_WAITING);
                    break;
                // Once the lookup finishes, the name is saved if one was parsed and no other
                // product uses it. The barcode is saved whenever param_name_ is not a duplicate; a
                // null param_name_ counts as not a duplicate, so a failed parse still stores the
                // barcode.
                case MSG_ACTION_FINISHED:
                    dismissDialog(DLG_WAITING);
                    thread_.interrupt();
                    if(parseResponceStrForDatabase(thread_.enity_string)!=0){
                    	if(!checkProductName(param_name_))
                    	{
                    		ContentValues values = new ContentValues();
                    		values.put("name", param_name_);
                    		getContentResolver().update(product_uri_, values, null, null);
                    		product_name_.setText(param_name_);
                    		values.clear();
                    	}
                    }
                    if(!checkProductName(param_name_))
                	{
                		ContentValues values = new ContentValues();
                		values.put("barcode", param_barcode_);
                		getContentResolver().update(product_uri_, values, null, null);
                		createBarcodeImage(param_barcode_);
                		values.clear();
                	}
                    break;
                // Replays an Intent carried in msg.obj through onActivityResult as a successful
                // REQUEST_EDIT_BARCODE result.
                case R.id.return_scan_result:
                	Intent r_intent = (Intent)msg.obj;
                	onActivityResult(REQUEST_EDIT_BARCODE, Activity.RESULT_OK, r_intent);
                    break;

                }
            }
        };
        // When VERSION is 0, the price, barcode, stores and tax rows are hidden.
        if(GroceryGadgetApplication.VERSION == 0){
        	TableRow price_row=(TableRow) findViewById(R.id.product_row_price);
        	price_row.setVisibility(View.GONE);
        	TableRow barcode_row=(TableRow) findViewById(R.id.row_barcode);
        	barcode_row.setVisibility(View.GONE);
        	TableRow shops_row=(TableRow) findViewById(R.id.row_shops);
        	shops_row.setVisibility(View.GONE);
        	TextView use_taxes=(TextView) findViewById(R.id.product_use_taxes);
        	use_taxes.setVisibility(View.GONE);
        	TableLayout taxes_layout=(TableLayout) findViewById(R.id.taxes_layout);
        	taxes_layout.setVisibility(View.GONE);
        }
    }   
    
    
    /**
     * For store 1, the product's own category is shown, or no_category when it is empty. For other
     * stores, the StoreItem row's category is shown, no_aisle when that category is empty, and
     * no_category when no StoreItem row exists.
     */
    private static void setCategory(Cursor product_cursor){
    	String str_category;
    	if(ID_CURRENT_SHOP==1){
    		str_category = product_cursor.getString(product_cursor.getColumnIndex("category"));
    		if(str_category != null && str_category.length() != 0) {
            	product_category_.setText(str_category);
            }else{
            	product_category_.setText(R.string.no_category);
            }
    	}        	    	
    	else{
    		// For product 42 in store 3 the selection is "item=42 AND(store=3)", the same one
    		// getStoreItemId and startEditFieldActivity use.
    		Cursor cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + pr_ID + " AND(store=" + ID_CURRENT_SHOP + ")", null, null);			  
        	
        	if(cursor !=null && cursor.getCount()!=0) {
        			cursor.moveToFirst();
	            	str_category = cursor.getString(cursor.getColumnIndex("category"));
	            	if(str_category != null && str_category.length() != 0) {
	            	product_category_.setText(str_category);
	            	}else{	            	
	            	product_category_.setText(R.string.no_aisle);
	            	}
	        		cursor.close();	           
        	}
        	else{
        		product_category_.setText(R.string.no_category);
        		if(cursor !=null){
        			cursor.close();
        		}
        	}	                   
    	}
    	
    	
    	
    }
    
    /**
     * Works like setCategory: store 1 reads the product's price and other stores read the
     * StoreItem price. A missing value at either level shows "0.00", and values that exist go
     * through SharedFunction.setToFormatPrice.
     */
    private static void setPrice(Cursor product_cursor){
    	String str_price;
        if(ID_CURRENT_SHOP==1){        	
        	str_price = product_cursor.getString(product_cursor.getColumnIndex("price"));
    		if(str_price != null && str_price.length() != 0) {                          
    			product_price_.setText(SharedFunction.setToFormatPrice(str_price)); 
    		}else{
    			product_price_.setText("0.00");
    		}
        }else{
	        	Cursor cursor = context_.getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + pr_ID + " AND(store=" + ID_CURRENT_SHOP + ")", null, null);			  
	        	
	        	if(cursor != null && cursor.getCount()!=0) {
        			cursor.moveToFirst();
        			str_price = cursor.getString(cursor.getColumnIndex("price"));
	            	if(str_price != null && str_price.length() != 0) {               	    			
	            		product_price_.setText(SharedFunction.setToFormatPrice(str_price));	
	            	}else{	            		
	            		product_price_.setText("0.00");
	            	}
	        		cursor.close();	           
	        	}
	        	else{
	        		product_price_.setText("0.00");	        			        		
	        		if(cursor != null)	
	        			cursor.close();
	        	}
	        	
				
    	}
    }
    
    /**
     * Counts StoreItem rows for the product. In edit mode one row is left out of the count, so 3
     * rows show "In 2 stores" and a single row shows product_no_store.
     */
    private void setProductStore(long product_id){
    	Cursor cursor_store_item =managedQuery(StoreItem.CONTENT_URI, null, "item=" + product_id, null, null);			    		  
    	cursor_store_item.moveToFirst();
    	int cout_shop=0;
    	if(cursor_store_item.getCount()==0){
    		count_product_shop_.setText(R.string.product_no_store);
    	}
    	else{
	   		 cursor_store_item.moveToFirst();
	   		 if(action_.equals(Intent.ACTION_EDIT))
	   			 cout_shop =cursor_store_item.getCount()-1;
	   		 else
	   			 cout_shop =cursor_store_item.getCount();
	   		 	if(cout_shop == 0){
	   		 		count_product_shop_.setText(R.string.product_no_store);
	   		 	}
	   		 	else if(cout_shop == 1) {
		   			 count_product_shop_.setText("In "+String.valueOf(cout_shop)+" store");
	   		 	}
	   		 	else{
	   		 		count_product_shop_.setText("In "+String.valueOf(cout_shop)+" stores");
	   		 	}
    	}
    }

    /**
     * The view is updated before saving. Store 1 writes the product's price column; other stores
     * write the StoreItem row found in onCreate, and when store_item_ID is -1 only the view
     * changes.
     */
    private void saveNewPriceToDB(String value) { 
        ContentValues values = new ContentValues();
        Uri uri = null;
        
        if(value != null && product_uri_ != null) {
        	product_price_.setText(value);
        	if (ID_CURRENT_SHOP == 1){
        		values.put("price", value);	
        		getContentResolver().update(product_uri_, values, null, null);
	            values.clear();
        	}
        	else{
        		if(store_item_ID != -1){
        			uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, store_item_ID);
        			values.put("price", value);	
        			getContentResolver().update(uri, values, null, null);
        		}
        	}        	                
        }
    }
    
    /**
     * Decodes the image at output_file_uri_ at reduced size, rotates it by its EXIF orientation
     * when a file path is known, and stores it as a PNG blob in ProductImage. The product's image
     * column holds that row's id. FileNotFoundException, IOException and OutOfMemoryError are
     * logged and leave the stored image unchanged.
     */
    private void saveImageToDB() { 
        String id_row =null;
    	boolean is_update = false;
    	String sProjection[] = {"image"};
    	try{    		      	
    		
    		int defaultW = 400;
    		int defaultH = 250;
    		product_image_.getWidth();
    		product_image_.getHeight();

    		// Get the dimensions of the bitmap
    		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    		// The first pass reads only the dimensions, so the full-size image is never held in
    		// memory.
    		bmOptions.inJustDecodeBounds = true;
    		InputStream input = this.getContentResolver().openInputStream(output_file_uri_);
    		BitmapFactory.decodeStream(input, null, bmOptions);
		    
    		int photoW = bmOptions.outWidth;
    		int photoH = bmOptions.outHeight;
    		// Determine how much to scale down the image
    		int scaleFactor =1;
    		// The factor follows the larger side: a 3264x2448 photo gives 8 and decodes near
    		// 408x306, a 1000x800 image gives 2, and anything below 600 on both sides stays at 1.
    		if(photoW >= 2400 || photoH >= 2400) {
    			scaleFactor =8;
    		} else if(photoW >= 1200 || photoH >= 1200) {
    			scaleFactor =4;
    		} else if (photoW >=600 || photoH >= 600) {
    			scaleFactor =2;
    		}
    			

    		// Decode the image into a scaled-down Bitmap

    		bmOptions.inJustDecodeBounds = false;
    		bmOptions.inSampleSize = scaleFactor;
    		// Purgeable lets the platform reclaim the decoded pixels under memory pressure on the
    		// versions that honour this flag.
    		bmOptions.inPurgeable = true;
    		if (input != null) {
			    input.close();
                input = null;
		    }
    		// The bounds pass consumed the first stream, so the pixel decode needs a fresh one
    		// from the resolver.
    		input = this.getContentResolver().openInputStream(output_file_uri_);
    		Bitmap bmp = null;
    		try {
    			bmp = BitmapFactory.decodeStream(input, null, bmOptions);
    		} finally {
    			if (input != null) {
    				input.close();
    				input = null;
    			}
    		}

    		Bitmap result_bmp= bmp;
    		
    		// Rotation
            if(!TextUtils.isEmpty(_photoPath)){
            	// A failed EXIF read leaves exif null, and the image is then treated as having
            	// normal orientation.
            	ExifInterface exif = null;
        		try {
    				exif = new ExifInterface(_photoPath);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    			int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : ExifInterface.ORIENTATION_NORMAL;
    			Matrix m = new Matrix();
    			
    			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
    				m.postRotate(180);
    				// Each rotation builds a new filtered bitmap through the matrix; orientations
    				// other than 90, 180 and 270 keep the decoded bitmap.
    				result_bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
    	    								m, true);    				
    			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
    				m.postRotate(90);
    				result_bmp  = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
    	    								m, true);         										  
    			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
    				m.postRotate(270);
    				result_bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
    	    								m, true);    				
    			}
            }
    		if(result_bmp  != null) {
                
    			product_image_.setImageBitmap(result_bmp);
                if (input != null) {
    			    input.close();			    
                    input = null;
    		    }
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();		 
    			// PNG is lossless, so the quality argument has no effect; the whole bitmap becomes
    			// the imageData blob.
    			result_bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
    			byte[] bb = baos.toByteArray();
    			
    			ContentValues values = new ContentValues();
            
    			values.put("imageData", bb);    		
            	// The product's image column is read fresh here, not from cursor_, to find any
            	// existing ProductImage row.
            	Cursor cursor = getContentResolver().query(Products.CONTENT_URI, sProjection, "_id=" + pr_ID, null, null);
            	cursor.moveToFirst();
            	String id = cursor.getString(cursor.getColumnIndex("image"));
                cursor.close();
                // No image id, or an id whose row is gone, means a new ProductImage row is
                // inserted; otherwise the existing row is overwritten and is_update is set.
                if (id==null)
                {
                	Uri uri = getContentResolver().insert(ProductImage.CONTENT_URI, values);              
                	id_row=uri.getLastPathSegment();
                }
                else{
                	Cursor cursor1 = getContentResolver().query(ProductImage.CONTENT_URI, null, "_id=" + id, null, null);
                	cursor1.moveToFirst();
                	if(cursor1.getCount()==0){
                		Uri uri = getContentResolver().insert(ProductImage.CONTENT_URI, values);              
                		id_row=uri.getLastPathSegment();
                	}else{                		
                		getContentResolver().update(ProductImage.CONTENT_URI, values,"_id="+id, null);
                		is_update = true;
                	}
                	cursor1.close();
                }             	           	
            	values.clear();
                // After an insert, the new row id is linked to the product. After an update, the
                // product keeps its id and the cabinet, when valid, is told the product changed
                // through didChangeProduct; output_file_uri_ is cleared only on this branch.
                if(product_uri_ != null && !is_update)
    		    {
    			    	values.put("image", id_row);
    		            getContentResolver().update(product_uri_, values, null, null);
    		            values.clear();
    		    } else{   		    	
    		        Cursor _cursor = getContentResolver().query(Products.CONTENT_URI, new String[] {"_id", "image"}, "_id=" + pr_ID, null, null); 
    		        ContentValues _values = new ContentValues();
    		     
    		    	if(_cursor != null && _cursor.getCount() > 0) {
   		    		   _cursor.moveToFirst();
                       _values.put("image", _cursor.getInt(_cursor.getColumnIndex("image")));
                       Cabinet _cabinet = Cabinet.getInstance();
                       if(_cabinet.isValid()) {
                          try {
                             _cabinet.didChangeProduct(_values,String.valueOf(pr_ID));
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                       }
                    }         
    		    	
    		    	_cursor.close();
    		    	_values.clear();
    			output_file_uri_=null;
    		    }
    		}
    	}catch(FileNotFoundException e){
    		GroceryGadgetLog.Log("ERROR: ProductDetailsActivity saveImageToDB(): saveImageToDB() failed: "+e.toString());
    		e.printStackTrace();
    	}	catch(IOException ioe){
    		GroceryGadgetLog.Log("ERROR: ProductDetailsActivity saveImageToDB(): saveImageToDB() failed: "+ioe.toString());
    		ioe.printStackTrace();
    	}	catch(OutOfMemoryError ome){
    		GroceryGadgetLog.Log("ERROR: ProductDetailsActivity saveImageToDB(): saveImageToDB() failed: "+ome.toString());
    		ome.printStackTrace();
    	}
        
    }
    
    /**
     * Returns the _id of the StoreItem row for pr_ID in ID_CURRENT_SHOP, or -1 when the query is
     * null or finds no row.
     */
    private int getStoreItemId()
    {
    	Cursor cursor = getContentResolver().query(StoreItem.CONTENT_URI, null, "item=" + pr_ID + " AND(store=" + ID_CURRENT_SHOP + ")", null, null);			  
    	int res_id = -1;
    	
    	if(cursor != null && cursor.getCount() != 0) {
	    	cursor.moveToFirst();
	    	res_id = cursor.getInt(cursor.getColumnIndex("_id"));
	        cursor.close();
    	} else if(cursor != null) {
    		cursor.close();
    	}
		
        return res_id;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {		
			// Take Photo is offered only when a camera feature is available; the other three items
			// always appear.
			if (SharedFunction.featureAvailable(getApplicationContext(), PackageManager.FEATURE_CAMERA)) {
				menu.add(0, ITEM_SUBMENU1_ID, 0, getString(R.string.Take_Photo));
			}
			menu.add(0, ITEM_SUBMENU2_ID, 0, getString(R.string.Choose_Existing_Photo));
			menu.add(0, ITEM_SUBMENU3_ID, 0, getString(R.string.text_Cancel));
			menu.add(0, ITEM_SUBMENU4_ID, 0,getString(R.string.text_Delete));
			
    }
    
    /**
     * Handles the photo menu and returns true for every item, including Cancel and unknown ids.
     */
    public boolean onContextItemSelected(MenuItem item) {    	
		switch (item.getItemId()) {
			case ITEM_SUBMENU1_ID: {
				// The vendor is recomputed on each take-photo request before the capture intent is
				// chosen.
				_vendor = checkNeedTakePhotoCustomizationAndReturnVendor();					
				takePhotoByVendor();
				break;
			}
			case ITEM_SUBMENU2_ID: {
				// Gallery picks need mounted external storage. _photoPath is cleared so no EXIF
				// rotation is applied, and the chosen image's Uri comes back as the data of a
				// REQUEST_EDIT_PHOTO result.
				if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
					_photoPath = null;
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult( Intent.createChooser( intent, getString(R.string.product_details_select_picture) ),REQUEST_EDIT_PHOTO );
				} else {
				    Toast.makeText(this, "SD Card unmounted or not present.", Toast.LENGTH_LONG).show();
				}
				
				break;
			}
			// Delete requeries cursor_ to get the current image id, removes that ProductImage row,
			// nulls the product's image column and shows the placeholder drawable; with no image
			// id nothing happens.
			case ITEM_SUBMENU4_ID: {
					String id_row =null;
		        	Cursor _cursor = cursor_;
		        	_cursor.requery();
		        	_cursor.moveToFirst();
		        	id_row=_cursor.getString(_cursor.getColumnIndex("image"));
		        	if(id_row !=null && id_row.length()!=0){
		        		getContentResolver().delete(ProductImage.CONTENT_URI, "_id = " + id_row, null);
		        		id_row = null;
		        		ContentValues values = new ContentValues();
		        		values.put("image", id_row);
				    	getContentResolver().update(product_uri_, values, null, null);
				    	values.clear();
				    	product_image_.setImageResource(R.drawable.photo);
		        	}
				
				break;
			}
			case ITEM_SUBMENU3_ID: {
				break;
			}
			default: {
				break;
			}
		}
        return true;
    }
    
    
    /**
     * Opens TextFieldEditActivity with the field's current value, window title, product id as
     * FieldId, the type code and the list id. onActivityResult handles the reply under
     * editFiledRequest.
     */
    protected void startEditFieldActivity(int editFiledRequest, int wndTitleEditNameId, String column,int type_edit) {
        Intent intent = new Intent(this, TextFieldEditActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        // Type 0 (name) with an empty name view switches the editor to ACTION_INSERT; every other
        // case uses ACTION_EDIT.
        if(type_edit==0 && (product_name_.getText()==null || product_name_.getText().length()==0))
        	intent.setAction(Intent.ACTION_INSERT);
        cursor_.moveToFirst();        
        
        // Outside store 1, price and category are taken from the StoreItem row when one exists,
        // and from the product row when it does not.
        if((column.compareTo("price")==0 || column.compareTo("category")==0) && ID_CURRENT_SHOP != 1){
        	Cursor cursor_store_item =managedQuery(StoreItem.CONTENT_URI, null, "item=" + pr_ID + " AND(store=" + ID_CURRENT_SHOP + ")", null, null);
        	cursor_store_item.moveToFirst();
        	if(cursor_store_item.getCount()==0){
        		intent.putExtra("com.soldevel.android.grocerygadget.TextField",cursor_.getString(cursor_.getColumnIndex(column)));	    	         	 
        	}
        	else if(column.compareTo("price") == 0){
        		intent.putExtra("com.soldevel.android.grocerygadget.TextField",cursor_store_item.getString(cursor_store_item.getColumnIndex("price")));	    	         	 
        	}
        	else{
        		intent.putExtra("com.soldevel.android.grocerygadget.TextField",cursor_store_item.getString(cursor_store_item.getColumnIndex("category")));	    	         	         		
        	}
        }	
        else
        	 intent.putExtra("com.soldevel.android.grocerygadget.TextField",cursor_.getString(cursor_.getColumnIndex(column)));    	 
        intent.putExtra("com.soldevel.android.grocerygadget.WindowTitle", wndTitleEditNameId);
        // FieldId is the product _id; the result cases reject replies whose FieldId is -1.
        intent.putExtra("com.soldevel.android.grocerygadget.FieldId", cursor_.getLong(cursor_.getColumnIndex("_id")));
        intent.putExtra("com.soldevel.android.grocerygadget.TypeField",type_edit);
        intent.putExtra("com.soldevel.android.grocerygadget.ListId",shoplist_ID );
        startActivityForResult(intent, editFiledRequest);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	// A cancelled child that sets CloseKey makes this screen cancel with CloseKey too, so a
    	// chain of screens closes together; the switch below still runs for that result.
    	if (resultCode == RESULT_CANCELED) {
    		Intent intent = new Intent();
    		if(data!=null){
	    		boolean is_should_be_closed = data.getBooleanExtra("com.soldevel.android.grocerygadget.CloseKey",false);
	    		if(is_should_be_closed)
	    		{
	    			intent.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);
	    			setResult(RESULT_CANCELED, intent);
	    			finish();
	    		}
    		}
    	}
        
        switch (requestCode) {
        case REQUEST_EDIT_FIELD_NAME:
            if (Activity.RESULT_OK == resultCode && data != null) {
                // Name replies are saved only when FieldId and product_uri_ are set, and the view
                // is updated after the write.
                String name = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
                long id = data.getLongExtra("com.soldevel.android.grocerygadget.FieldId", -1);
                
                if(name != null && -1 != id && product_uri_ != null)
                {
                	ContentValues values = new ContentValues();
                	values.put("name", name);
                	getContentResolver().update(product_uri_, values, null, null);
                	
                	product_name_.setText(name);           
                	values.clear();
                }
                
                         
            }
            break;
        case REQUEST_EDIT_FIELD_BRAND:
            if (Activity.RESULT_OK == resultCode && data != null) {
            	// Brand replies use the field_value extra, not TextField; an empty brand shows
            	// No_Brand.
            	String brand_name =data.getCharSequenceExtra("com.soldevel.android.grocerygadget.field_value").toString();
				if(brand_name != null && brand_name.length() != 0) {
					product_brand_.setText(brand_name);	
				}else{
					product_brand_.setText(R.string.No_Brand);				
				}             	               
            }
            break;
        case REQUEST_EDIT_FIELD_PRICE:
            if (Activity.RESULT_OK == resultCode && data != null) {
                // Price replies go through saveNewPriceToDB, which decides between the product and
                // the store-level row.
                String price = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
                long id = data.getLongExtra("com.soldevel.android.grocerygadget.FieldId", -1);
                
                if(-1 != id) {
                    saveNewPriceToDB(price);
                }
            }
            break;
        case REQUEST_EDIT_FIELD_COUPON:
        	if (Activity.RESULT_OK == resultCode && data != null) {
                String coupon = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
                long id = data.getLongExtra("com.soldevel.android.grocerygadget.FieldId", -1);
                
                if(coupon != null && -1 != id && product_uri_ != null)
                {
                	ContentValues values = new ContentValues();
                	values.put("coupon", coupon);
                	getContentResolver().update(product_uri_, values, null, null);
                	
                    product_coupon_.setText(coupon);  
                    values.clear();
                }                   
            }
            break;
            
        case REQUEST_EDIT_REMARKS:
        	if (resultCode != Activity.RESULT_CANCELED) {
		    	// The bundle carries Key_product and Remarks. The memo is written to every list
		    	// item matched by shoppinglist_request_where_, then shortened for display.
		    	if (Activity.RESULT_OK == resultCode && data != null) {
		            Bundle stats= data.getBundleExtra("Remarks");
		            if (stats!=null){
			            long product_id = stats.getLong("Key_product");	            
			            if(-1 == product_id) {
			            	throw new java.security.InvalidParameterException("Product ID is not specified.");
			            }
			            String str_remarks = (String)stats.get("Remarks");
			            ContentValues values = new ContentValues();
		            
			            values.put("memo", str_remarks);	       	    	                        
			    	    getContentResolver().update(ShoppingListItems.CONTENT_URI, values, shoppinglist_request_where_, null);
			    	    values.clear();
			    	    
			    	    if(str_remarks.length()!= 0 && str_remarks != null) {
			    	    	str_remarks = getSmallRemark(str_remarks);
			    	    	product_remarks_.setText(str_remarks);
			            }else{
			            	product_remarks_.setText(""); 
			            }
		            }
		        }
        	}
        	break;
        case REQUEST_EDIT_QUANTITY:
            if (Activity.RESULT_OK == resultCode && data != null) {                
                // The quantity editor returns Quantity, Size, Unit and Packaging as strings;
                // buildQuantityContent turns them into a label such as "2 - 12 oz boxes".
                Bundle extras = data.getExtras();
                String quantity=extras.getString("Quantity");          
                String size = extras.getString("Size");	    	            	  
                String unit = extras.getString("Unit");
                String packaging = extras.getString("Packaging");
               
                String quantity_displayable = buildQuantityContent(quantity, size, unit, packaging);
                product_quantity_.setText(quantity_displayable);                                
            }            
            break;
        case REQUEST_EDIT_PHOTO:
        	if (resultCode != Activity.RESULT_CANCELED) {
        		if (Activity.RESULT_OK == resultCode ) {
        			
        			// A reply Intent with data replaces the camera output Uri; capture without
        			// EXTRA_OUTPUT and with no data leaves output_file_uri_ null.
        			if (data != null)
        				output_file_uri_ = data.getData();
        			
        			if (output_file_uri_ != null)
        			{
                      saveImageToDB();
        			}
        			else
        			{
        				// fall back to the most recently added image
        				String[] imageProjection = {Media._ID,Media.DATA};
        			  	// Sorting by _ID descending puts the newest media-store image first; its
        			  	// file path also enables EXIF rotation in saveImageToDB.
        			  	String sorting=Media._ID+" DESC";
        			  	Cursor c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, imageProjection, null, null, sorting);
        			  	if (c.moveToFirst())
        			  	{			            
        			    	_photoPath = c.getString(c.getColumnIndexOrThrow(Media.DATA));	            		            
        			    	File imgFile = new File(_photoPath);	            
        			    	output_file_uri_=Uri.fromFile(imgFile);	            
        			    	if (output_file_uri_ != null)
                  		    	saveImageToDB();	    
        			  	}	
        			  	c.close();
                    }
        			
                }         		
            }
        		break;
        case REQUEST_EDIT_STORE:
				// This case ignores resultCode; only the flag in ShopsListActivity decides between
				// finishing and recounting.
				if(ShopsListActivity.returnToShoppingList()){//return to shoppinglist activity
					finish();
				}else{//otherwise refresh the store count
					setProductStore(pr_ID);
				}
        		break;
        case REQUEST_EDIT_CATEGORY:
        	if (Activity.RESULT_OK == resultCode && data != null) {        
        		String category =data.getCharSequenceExtra("com.soldevel.android.grocerygadget.field_value").toString();
				// An empty category or aisle reply shows the matching "no category" or "no aisle"
				// text.
				if(category == null || category.length() == 0){
					category=getString(R.string.no_category);
				}  
				product_category_.setText(category);
        	}
			break;
        case REQUEST_EDIT_AISLE:	
        	if (Activity.RESULT_OK == resultCode && data != null) {        
        		String category =data.getCharSequenceExtra("com.soldevel.android.grocerygadget.field_value").toString();
				if(category == null || category.length() == 0){
					category=getString(R.string.no_aisle);
				}  
				product_category_.setText(category);
        	}
			break;
		case REQUEST_EDIT_BARCODE:
			if (Activity.RESULT_OK == resultCode) {	
				// The scan reply carries SCAN_RESULT and, optionally, SCAN_RESULT_NAME. The
				// barcode is drawn, then saved and drawn again when product_uri_ is set, and a
				// name replaces the product's name.
				String barcode = data.getStringExtra("SCAN_RESULT");
				String name = data.getStringExtra("SCAN_RESULT_NAME");
				createBarcodeImage(barcode);				
				if(barcode != null && product_uri_ != null)
                {
                	ContentValues values = new ContentValues();
                	values.put("barcode", barcode);
                	getContentResolver().update(product_uri_, values, null, null);
                	createBarcodeImage(barcode);
                	values.clear();
                }				
				if(name != null && product_uri_ != null)
                {
                	ContentValues values = new ContentValues();
                	values.put("name", name);
                	getContentResolver().update(product_uri_, values, null, null);
                	product_name_.setText(name);
                	values.clear();
                }				
				
			} 
			break;	
			
		case REQUEST_EDIT_FIELD_BARCODE:	
        	if (Activity.RESULT_OK == resultCode && data != null) {	
            	// A typed barcode is not saved here. It is kept in param_barcode_, and a
            	// PreloadingThread looks it up, so saving happens in the MSG_ACTION_FINISHED
            	// handler.
            	String barcode = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
                long id = data.getLongExtra("com.soldevel.android.grocerygadget.FieldId", -1);
                
                if(barcode != null && -1 != id && product_uri_ != null){
                	param_barcode_ = barcode;
                	String data_req = barcode;

                	if(data_req != null && data_req.length() > 0)
                	{
                		thread_ = new PreloadingThread(msg_handler_, data_req);
                		thread_.start();
                	}
                }
				
			}
			break;	
			
		case REQUEST_BARCODE_INTEGRATOR:
			if(resultCode == RESULT_OK){
				// The integrator's contents are wrapped in a zxing Result tagged UPC_A, whatever
				// format was scanned, and passed to HandleDecode with this activity, the handler
				// and the product id.
				IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				if(result != null){
				
					Log.v("Product details - onActivityResult","Scan result successfully received");
					HandleDecode b_handler = new HandleDecode(this, msg_handler_, pr_ID, -1, -1);
					b_handler.setThirdPart(true);
					String barcode = result.getContents();
					Intent d_intent = new Intent();
					Result s_result = new Result(barcode, null, null, BarcodeFormat.UPC_A);			
					b_handler.scanningForProductDetails(s_result, d_intent);
					
				}
			}
			break;
		}
    }    
    
    /**
     * Simple alert with a title, a message and a "Done" button that just dismisses it.
     */
    private void showDialog(int title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title); 
        builder.setMessage(message);
        builder.setPositiveButton("Done", null);
        builder.show();
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) saves and finishes; super.onKeyDown still
        // runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            BackPressedAction();
        }

        return super.onKeyDown(keyCode, event);
    }
    
    private void BackPressedAction() {
    	 // Each tax column is written only if its toggle differs from the value loaded in
    	 // onCreate.
    	 ToggleButton tax= (ToggleButton)findViewById(R.id.product_tax1);        
		 ContentValues values = new ContentValues();
		 if(use_tax1_!=tax.isChecked()){
			 values.put("useTax1", tax.isChecked());
		     getContentResolver().update(product_uri_, values, null, null);
		     values.clear();
		 }
		 tax= (ToggleButton)findViewById(R.id.product_tax2);
		 if(use_tax2_!=tax.isChecked()){
		 values = new ContentValues();
		 values.put("useTax2", tax.isChecked());
		 getContentResolver().update(product_uri_, values, null, null);
		 }
		 values.clear();
    	 
	     // The shopping-list cursor is closed before finish.
	     cursor_shoppinglistitem_.close();     
	     finish(); 
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The waiting dialog needs no per-show setup, so this override changes nothing.
        switch (id) {
        case DLG_WAITING : {
        } break;
        default:
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DLG_WAITING is known; any other id throws. The dialog is indeterminate and
        // cancellable, and the handler shows it when a lookup starts and dismisses it when the
        // lookup ends.
        switch (id) {
        default:
            throw new InvalidParameterException("Unknown dialog ID.");
        case DLG_WAITING : {
            waiting_dlg_ = new ProgressDialog(this);
            waiting_dlg_.setMessage(getString(R.string.msg_waiting_barcode));
            waiting_dlg_.setIndeterminate(true);
            waiting_dlg_.setCancelable(true);
            return waiting_dlg_;
        }
        }
    }

    /**
     * Builds a five-digit code as text and parses it as an int, so leading zeros drop. Digits one
     * and two describe the quantity: "00" for zero or unparseable, "10" for a value above 0 up to
     * 1, "11" above 1. Digit three is 1 when packaging is set. Digits four and five are "11" when
     * packaging, unit and a positive integer size are all present.
     */
    private static int checkQuantityContent(String quantity, String size,String unit, String pack){
    	StringBuilder builder = new StringBuilder();
    	
    	double i_quantity = 0;
    	
    	try {
			// Quantity is parsed as a double, so "0.5" counts as above zero and yields "10".
			i_quantity = Double.valueOf(quantity).doubleValue();
			if(i_quantity > 0) {
				builder.append("1");
				
				if(i_quantity > 1) {
				    builder.append("1");
				} else {
				    builder.append("0");
				}
			} else {
			    builder.append("00");	
			}
		} catch (NumberFormatException e1) {
			GroceryGadgetLog.Log("ERROR: ProductDetailsActivity checkQuantityContent(): Integer.valueOf() failed: "+e1.toString());
			builder.append("00");
		}				
		
		if(pack!=null && pack.length()!=0){
			builder.append("1");
			if(unit!=null && unit.length()!=0)
			{
				try {
					// Size must parse as an integer: "12" gives "11", while "12.5" fails the parse
					// and gives "00".
					if(Integer.valueOf(size).intValue() > 0) {
						builder.append("11");
					} else {
					    builder.append("00");
				    }
					
				} catch (NumberFormatException e) {
					GroceryGadgetLog.Log("ERROR: ProductDetailsActivity checkQuantityContent(): Integer.valueOf() failed: "+e.toString());
					builder.append("00");
				}	
			}
			else
			{
			    builder.append("00");	
			}
		}	
		else
		{
		 builder.append("000");	        			
		}			
		// Example: quantity 2, packaging "box", unit "oz", size "12" gives "11111"; quantity 0
		// with only packaging gives "00100", returned as 100.
		int result=Integer.valueOf(builder.toString());
		return result;		
    }
    /**
     * Formats the quantity, then adds packaging, or size, unit and packaging, according to
     * checkQuantityContent's code. Only quantities above 1 get a plural: a packaging name
     * containing "x" gets "es", any other gets "s".
     */
    private static String buildQuantityContent(String quantity, String size,String unit, String pack) {
		StringBuilder builder;
		if (quantity != null && quantity.length() != 0){
			// A non-numeric quantity throws NumberFormatException here, since this parse is not
			// guarded.
			Double valueQuantity = Double.parseDouble(quantity);
			String quantitityStr = new Double(SharedFunction.formatDouble(valueQuantity.doubleValue(), 2)).toString();
			// After SharedFunction.formatDouble, the text after the point is checked: "3.0"
			// becomes "3", while "2.5" stays "2.5".
			String sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);
			if ((sub.length() == 1) && (sub.equals("0"))) {
				quantity = String.valueOf(valueQuantity.intValue());
			} else {
				quantity = quantitityStr;
			}
			builder = new StringBuilder(quantity);			
		} else {
		    builder = new StringBuilder("0");
		}
	    
		// The code is computed from the rewritten quantity, so "3.0" and "3" produce the same
		// code.
		int check_result=checkQuantityContent(quantity, size, unit, pack); 
	    
	    String quantity_displayable = "";
	    
	    // The builder yields only nine codes (0, 100, 111, 10000, 10100, 10111, 11000, 11100,
	    // 11111), and each has its own case.
	    switch (check_result) {
	        case 0: {
			        quantity_displayable = quantity;
			        break;
		    }
		    // Zero quantity with packaging: quantity "0" and packaging "can" give "0 cans".
		    case 100: {
		    	
		    		builder.append(" ");
			        builder.append(pack);
			        if(pack.lastIndexOf("x")!=-1)
			        	builder.append("es");
			        else
			        	builder.append("s");
			        quantity_displayable = builder.toString();
			   	    break;
		    }
		    // Zero quantity with all fields: "0 - 12 oz boxes".
		    case 111: {		    	
			        builder.append(" - ");
			        builder.append(size);
			        builder.append(" ");
			        builder.append(unit);
			        builder.append(" ");
			        builder.append(pack);
			        if(pack.lastIndexOf("x")!=-1)
			        	builder.append("es");
			        else
			        	builder.append("s");
			        quantity_displayable = builder.toString();
				    break;
		    }
		    // Quantity 1 or less and no packaging: just the number, e.g. "1".
		    case 10000: {
		    	    quantity_displayable = builder.toString();
			        break;
		    }
		    // Quantity 1 or less with packaging stays singular: "1 box".
		    case 10100: {		    	
			        builder.append(" ");
			        builder.append(pack);
			        quantity_displayable = builder.toString();
				    break;
		    }
		    // Quantity 1 or less with all fields stays singular: "1 - 12 oz box".
		    case 10111: {
			        builder.append(" - ");
			        builder.append(size);
			        builder.append(" ");
			        builder.append(unit);
			        builder.append(" ");
			        builder.append(pack);
			        quantity_displayable = builder.toString();
				    break;
		    }
		    case 11000: {
		    	    quantity_displayable = builder.toString();
			        break;
		    }
		    // Quantity above 1 with packaging only: "2 boxes".
		    case 11100: {
		    		builder.append(" ");
			        builder.append(pack);
			        if(pack.lastIndexOf("x")!=-1)
			        	builder.append("es");
			        else
			        	builder.append("s");
			        quantity_displayable = builder.toString();
				    break;
		    }
		    // Quantity above 1 with all fields: "2 - 12 oz boxes".
		    case 11111: {
		    	    builder.append(" - ");
			        builder.append(size);
			        builder.append(" ");
			        builder.append(unit);
			        builder.append(" ");
			        builder.append(pack);
			        if(pack.lastIndexOf("x")!=-1)
			        	builder.append("es");
			        else
			        	builder.append("s");
			        quantity_displayable = builder.toString();
				    break;
		    }
            default: {
                quantity_displayable = quantity;
                break;
            }
	    }	    
	    return quantity_displayable;
    }

    @Override
    protected void onPause() {
        super.onPause();	
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session opens in onStart and closes in onStop, so it covers the time the
        // screen is visible.
        FlurryAgent.onStartSession(this, GroceryGadgetApplication.FLURRY_KEY);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        
        // The engine is reset only if no other screen has set its own value since onResume.
        if(uengine_.getForegroundActivity() == 5) {
        	uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);
        }
        
        Log.w("DETAILS", "ON STOP");
    }

    /**
     * Draws the UPCCodeEncoder bitmap for a barcode into img_barcode through context_. Null or the
     * literal text "null" gets a fixed placeholder string, and a NumberFormatException from the
     * encoder is logged and leaves the previous image.
     */
    private static void createBarcodeImage(String barcode) {
    	Bitmap image = null;
    	
    	try {
	    	if(barcode == null || barcode.equals("null")) {
	    		image = UPCCodeEncoder.getBitmap("00000000000000");
	    	} else {
	    		image = UPCCodeEncoder.getBitmap(barcode);
	    	}
        
	        ImageView view = (ImageView) ((ProductDetailsActivity)context_).findViewById(R.id.img_barcode);
	        view.setImageBitmap(image);
    	} catch(NumberFormatException e) {
    		GroceryGadgetLog.Log("ERROR: ProductDetailsActivity createBarcodeImage - barcode string argument: " + barcode);
    	}
    }
    
    /**
     * Worker for one barcode lookup. It posts MSG_ACTION_STARTED, runs the HTTP request, then
     * posts MSG_ACTION_FINISHED, even after an exception that has already asked the activity to
     * finish.
     */
    private class PreloadingThread extends Thread {
        public String enity_string;
        private Handler msg_handler_;
        private String req;
        
        public PreloadingThread(Handler handler, String request) {
            msg_handler_ = handler;
            req = request;
        }
        
        public void run() {
            msg_handler_.sendEmptyMessage(MSG_ACTION_STARTED);
            try{
            	sendRequestForDatabase(req);
            }catch(Exception e){
            	GroceryGadgetLog.Log("ERROR: ProductDetailsActivity PreloadingThread.run(): sendRequestForDatabase() failed: "+e.toString());                
                ProductDetailsActivity.this.finish();
            }
            msg_handler_.sendEmptyMessage(MSG_ACTION_FINISHED);
        }        
        
        
    }
    
    /**
     * GETs the lookup prefix plus the URL-encoded barcode. The reply body is stored in
     * thread_.enity_string for the handler to parse; protocol and IO errors are logged and leave
     * it null.
     */
    private void sendRequestForDatabase(String data) {
  	  HttpClient client = new DefaultHttpClient();
  	  HttpResponse response;
  	  String http_str = HTTP_PREFIX_DATABASE;
  	  http_str = http_str.concat(Uri.encode(data) + "&aq=f");
  	  HttpGet get = new HttpGet(http_str);
        get.addHeader("Charset", "UTF-8");
        get.addHeader("Content-Type", "text/html");
  	  
  	  try {
  	  response = client.execute(get);
        if(response != null) {
        	HttpEntity entity = response.getEntity();            
            thread_.enity_string = EntityUtils.toString(entity);
        }
  	} catch (ClientProtocolException e) {
  	    GroceryGadgetLog.Log("ERROR: ProductDetailsActivity sendRequestForDatabase(): client.execute() or response.getEntity() failed: "+e.toString());
  	    	e.printStackTrace();
  	} catch (IOException e) {
  	    GroceryGadgetLog.Log("ERROR: ProductDetailsActivity sendRequestForDatabase(): client.execute() or response.getEntity() failed: "+e.toString());
  	  	e.printStackTrace();
  	 }
  	}
	
    /**
     * When "<a href" appears, drops everything up to the first ">" in the string and keeps text up
     * to the next "</a>". For example "<a href=x>Soup</a> 12oz" gives "Soup".
     */
    private String removeLink(String str) {
		int pos = str.indexOf("<a href");
		if (pos != -1) {
			int posEnd = str.indexOf(">");
			str = str.substring(posEnd + 1);
			int posA = str.indexOf("</a>");
			if (posA != -1) {
				str = str.substring(0, posA);
			}

		}
		return str;
	}

	/**
	 * Removes the first open tag and the first close tag but keeps the text between them: "Big
	 * <b>Soup</b> can" gives "Big Soup can". Without a close tag only the open tag is removed.
	 */
	private String removeTag(String str, String openTag, String closeTag) {
		int pos = str.indexOf(openTag);

		if (pos != -1) {
			String start = str.substring(0, pos);
			int posClose = str.indexOf(closeTag);
			if (posClose != -1) {
				str = start + str.substring(pos + openTag.length(), posClose)
						+ str.substring(posClose + closeTag.length());
			} else {
				str = start + str.substring(pos + openTag.length());
			}
		}
		return str;

	}

	/**
	 * "&amp;" is decoded first, so its output takes part in the later replacements.
	 */
	private String changeSymbol(String str) {
		// Cleans a parsed name: link markup first, then one bold pair, then entity replacements.
		// The patterns contain no regex metacharacters, so replaceAll acts as a plain replace.
		return removeTag(removeLink(str), "<b>", "</b>")
				.replaceAll("&amp;", "&").replaceAll("&lt;", "<")
				.replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
				.replaceAll("&prime;", "'");
	}
    
    /**
     * Finds the "googleusercontent" marker and skips to just past the next "<br/>". If "Ratings"
     * follows, it skips past the "<br/>" after that. The text up to the next "<br/>" is cleaned
     * into param_name_ and 1 is returned; a null reply, a missing marker or a missing closing
     * "<br/>" returns 0 and leaves param_name_ unchanged.
     */
    private int parseResponceStrForDatabase(String input_str)
    {
    	
    	if(input_str != null)
    	{
    		String searchStr = "googleusercontent";
    		int posStart = input_str.indexOf(searchStr);
        	if(posStart != -1)
        	{
        		posStart += searchStr.length();
        		int posBr = input_str.indexOf("<br/>", posStart);
    			posStart = posBr + "<br/>".length();
    			
    			int posRating = input_str.indexOf("Ratings", posStart);
    			if(posRating != -1)
    			{
    				posBr = input_str.indexOf("<br/>", posRating);
        			posStart = posBr + "<br/>".length();
    			}
    			
            	int posEnd = input_str.indexOf("<br/>", posStart);
            	if(posEnd == -1) return 0;
                param_name_ = input_str.substring(posStart, posEnd);
                param_name_ = changeSymbol(param_name_).trim();
                
            	return 1;
        	}    		
    	}
    	
    	return 0;
    }
    
    /**
     * Shortens a memo for the row. A first newline after index 40 cuts the text to 36 characters
     * plus " ...". Otherwise a second newline cuts the text there, so "Milk\nEggs\nBread" becomes
     * "Milk\nEggs ...". Text still over 75 characters becomes 71 characters plus " ...".
     */
    private String getSmallRemark(String oldStr){
 	   final int lenFull = 75;
 	   final int lenFisrtN = 40;
 	   int pos = oldStr.indexOf('\n');
 	   if(pos != -1){
 		   if(pos > lenFisrtN){
 			   oldStr =oldStr.substring(0, lenFisrtN - 4).concat(" ...");
 			   return oldStr;
 		   }
 		   else{
 			   pos = oldStr.indexOf('\n', pos + 1);
 			   if(pos != -1){
 				   oldStr = oldStr.substring(0, pos).concat(" ...");
 				   return oldStr;
 			   }
 		   }
 	   }
 	   if(oldStr.length() > lenFull){
 		   oldStr =oldStr.substring(0, lenFull - 4).concat(" ...");   		
 	   }
 	   return oldStr;
    }
    
    
	/**
	 * Called after a sync. It checks the store still exists, requeries both cursors and redraws
	 * each field whose synced value differs from what the screen shows. Missing or closed cursors
	 * call setupFinish, which cancels the screen with CloseKey. IllegalStateException and
	 * NullPointerException are logged and also end in setupFinish.
	 */
	public static void updateAfterSync() {
	    Log.w("DETAILS", "UPDATE AFTER SYNC");
	    
	    try {	  
	    	// When the current store was deleted, this finishes the screen and sets
	    	// ShopsListActivity's return flag.
	    	checkStoreExistance();	    
		    String ui_barcode = null;
		    
		    if(cursor_ != null && !cursor_.isClosed() && cursor_.getCount() > 0) {
		        // save UI values to compare with values from updated cursor
		        cursor_.moveToFirst();
	            // The barcode is read before the requery so it can be compared with the synced
	            // value; a changed barcode is redrawn.
	            ui_barcode = cursor_.getString(cursor_.getColumnIndex("barcode"));
		        cursor_.requery();
				cursor_.moveToFirst();
		    } else {
		        setupFinish();
		    }
		 
		    if(cursor_shoppinglistitem_ != null &&  !cursor_shoppinglistitem_.isClosed() && cursor_.getCount() > 0) {

				cursor_shoppinglistitem_.requery();
				cursor_shoppinglistitem_.moveToFirst();
		    } else {
		        setupFinish();
		    }
			// save UI values to compare with values from updated cursor
			String ui_name = product_name_.getText().toString();
			String ui_brand = product_brand_.getText().toString();
		 
	            
			String ui_coupon = product_coupon_.getText().toString();
	 
			String ui_remarks = product_remarks_.getText().toString();
			
			String sync_name = null;
			String sync_brand = null;
			String sync_coupon = null;
			String sync_barcode = null;
			String sync_size = null;
			String sync_unit = null;
			String sync_package_type = null;

		    if(cursor_ != null && !cursor_.isClosed() && cursor_.getCount() > 0) {
			    sync_name = cursor_.getString(cursor_.getColumnIndex("name"));
			    sync_brand = cursor_.getString(cursor_.getColumnIndex("brand"));
			    sync_coupon = cursor_.getString(cursor_.getColumnIndex("coupon"));
			    sync_barcode = cursor_.getString(cursor_.getColumnIndex("barcode"));

			    sync_size = cursor_.getString(cursor_.getColumnIndex("size"));
			    sync_unit = cursor_.getString(cursor_.getColumnIndex("unitOfMeasure"));
			    sync_package_type = cursor_.getString(cursor_.getColumnIndex("packagingType"));
		    } else {
		    	setupFinish();
		    }
		    
		    String sync_remarks = null;
		    String sync_quantity = null;

		    if(cursor_shoppinglistitem_ != null && !cursor_shoppinglistitem_.isClosed() && cursor_shoppinglistitem_.getCount() > 0) {
			    sync_remarks = cursor_shoppinglistitem_.getString(cursor_shoppinglistitem_.getColumnIndex("memo"));
			    sync_quantity = cursor_shoppinglistitem_.getString(cursor_shoppinglistitem_.getColumnIndex("quantity"));
		    } else {
		    	setupFinish();
		    }

	        // update name
			if(!ui_name.equals(sync_name) && !sync_name.equals(untitled_product_name_)) {
				product_name_.setText(sync_name);
		    }
			//update brand
			if(!ui_brand.equals(sync_brand) &&
				(!ui_brand.equals(NO_BRAND_STRING) || (sync_brand!=null && sync_brand.length()!=0))){
				if(!ui_brand.equals(NO_BRAND_STRING) && (sync_brand==null || sync_brand.length()==0))
					product_brand_.setText(NO_BRAND_STRING);
				else
					product_brand_.setText(sync_brand);
			}
			// Category, price and image are always redrawn from the requeried cursor, without
			// comparing first.
			setCategory(cursor_);
			// update price
	        setPrice(cursor_);
	        // update image
	        setImage(cursor_);	        
			// update quantity
			product_quantity_.setText(buildQuantityContent(sync_quantity, sync_size, sync_unit, sync_package_type));
	        
			// update coupon
			if(!ui_coupon.equals(sync_coupon)) {
				product_coupon_.setText(sync_coupon);
		    }

			// update remarks
			if(!ui_remarks.equals(sync_remarks)) {
				product_remarks_.setText(sync_remarks);

		    }

			// update barcode
	        if(ui_barcode != null && !ui_barcode.equals(sync_barcode)) {
	        	createBarcodeImage(sync_barcode);	
	        }

			// Tax names are reloaded because preferences may change during a sync.
			product_tax1_name_.setText(GroceryGadgetPreference.getPreferenceByName("preference_name_tax1",context_));
	        product_tax2_name_.setText(GroceryGadgetPreference.getPreferenceByName("preference_name_tax2",context_));
	    } catch(IllegalStateException e) {
	    	setupFinish();
	    	e.printStackTrace();
	    	GroceryGadgetLog.Log("ERROR: ProductDetailsActivityupdateAfterSync() failed: "+e.toString());
	    } catch(NullPointerException e) {
	    	setupFinish();
	    	e.printStackTrace();
	    	GroceryGadgetLog.Log("ERROR: ProductDetailsActivityupdateAfterSync() failed: "+e.toString());
	    }
	}
	
	/**
	 * Returns true and shows a toast when another product has exactly this name. It returns false
	 * for an empty name, an empty or null cursor, no match, or a match on this product's own _id.
	 * Every product row is scanned.
	 */
	private boolean checkProductName(String name)
	{
		if(name == null || name.length() == 0)
		{
			return false;
		}
		
		Cursor cursor = getContentResolver().query(Products.CONTENT_URI, null, null, null, null);			
		
		if(cursor == null)
		{
			return false;
		}
						
		cursor.moveToFirst();
		
		if(cursor.getCount() == 0)
		{
			cursor.close();
			return false;
		}
		
		do {
			String name_ = cursor.getString(cursor.getColumnIndex("name"));
			if(name_!=null && name_.compareTo(name) == 0) {
				String id_ = cursor.getString(cursor.getColumnIndex("_id"));
				if(id_.equals(new Long(pr_ID).toString())){
					cursor.close();
					return false;
				}
				String s = getString(R.string.message_invalid_product, name);
				Toast.makeText(this, s, Toast.LENGTH_LONG).show();
				cursor.close();
				return true;
			}
		} while(cursor.moveToNext());
		
		cursor.close();
		return false;
	}
	
    /**
     * Sends the new product to the portal through the cabinet: first the product columns, then its
     * list item for shoplist_ID, then each of its StoreItem rows. Each cabinet call catches its
     * own exception, so a failed step does not stop the later ones.
     */
    private void sendNewProductDataOnPortal(){   
        
        ContentValues _values = new ContentValues();
	    Cursor cursor = getContentResolver().query(Products.CONTENT_URI, sProjection, "_id=" + pr_ID, null, null);
	    
	    if(cursor != null && cursor.getCount() > 0) {
	    	cursor.moveToFirst();        	
			String name = cursor.getString(cursor.getColumnIndex("name"));
			_values.put("name", name);				
			String category = cursor.getString(cursor.getColumnIndex("category"));  
			if(category != null && category.length() > 0) {			
				_values.put("category", category);				
			}	
			// Price and size are read as numbers, so an empty column becomes 0; text fields are
			// sent only when they are non-empty.
			Double price = cursor.getDouble(cursor.getColumnIndex("price"));
			_values.put("price", price);  
			int size = cursor.getInt(cursor.getColumnIndex("size"));  
			_values.put("size", size);  
		
			String unit_of_measure = cursor.getString(cursor.getColumnIndex("unitOfMeasure"));               
			if(unit_of_measure != null && unit_of_measure.length() > 0) {
				_values.put("unitOfMeasure", unit_of_measure);							
			}
			String packaging_type = cursor.getString(cursor.getColumnIndex("packagingType"));
			if(packaging_type != null && packaging_type.length() > 0) {
				_values.put("packagingType", packaging_type);				
			}  
			String coupon = cursor.getString(cursor.getColumnIndex("coupon"));
			if(coupon != null && coupon.length() > 0) {
				_values.put("coupon", coupon);		
			} 
			String barcode = cursor.getString(cursor.getColumnIndex("barcode"));
			if(barcode != null && barcode.length() > 0) {
				_values.put("barcode", barcode);				
			}  
			String brand = cursor.getString(cursor.getColumnIndex("brand"));
			if(brand != null && brand.length() > 0) {
				_values.put("brand", brand);		
			}
			
			int use_tax1 = cursor.getInt(cursor.getColumnIndex("useTax1"));  
			_values.put("useTax1", use_tax1);  
			
			int use_tax2 = cursor.getInt(cursor.getColumnIndex("useTax2"));  
			_values.put("useTax2", use_tax2);  
		
			int image = cursor.getInt(cursor.getColumnIndex("image"));  
			_values.put("image", image);              
				
				
	        try {
	            cabinet_.didAddProduct(_values);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        _values.clear(); 
	        cursor.close();
	    }
	    
	    // For list 7 and product 42 this selects "shoppingList=7 AND item=42"; only the first
	    // matching row is sent.
	    String selection = "shoppingList=" + shoplist_ID + " AND item=" + pr_ID;
	 
	    cursor = getContentResolver().query(ShoppingListItems.CONTENT_URI, sRemarksProjection, selection, null, null);
	    if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();        	
			_values.put("shoppingList", cursor.getInt(cursor.getColumnIndex("shoppingList")));	        	
			_values.put("item", cursor.getInt(cursor.getColumnIndex("item")));	        			
			_values.put("quantity", cursor.getDouble(cursor.getColumnIndex("quantity")));						
			_values.put("purchaseStatus", cursor.getInt(cursor.getColumnIndex("purchaseStatus")));
			String remarks = cursor.getString(cursor.getColumnIndex("memo"));
			if(remarks != null && remarks.length() > 0) {
				_values.put("memo", remarks);		
			}    		
	    	
	        try {
	            cabinet_.didAddShopListItem(_values);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        _values.clear();  
	        cursor.close();
	    }
	    
	        
	    String si_selection = "item=" + pr_ID;	      

	    cursor = getContentResolver().query(StoreItem.CONTENT_URI, sStoreitemProjection, si_selection, null, null);	
	        
	    if(cursor == null || cursor.getCount() <= 0) {
	        cursor.close();
	    } else {
	        cursor.moveToFirst();
	        // One didAddStoreItem call per StoreItem row; the values are cleared at the top of
	        // each pass so optional category data does not carry over.
	        do {
	            _values.clear();
				_values.put("item", cursor.getInt(cursor.getColumnIndex("item")));						
				_values.put("store", cursor.getInt(cursor.getColumnIndex("store")));
				_values.put("price", cursor.getDouble(cursor.getColumnIndex("price")));
				String category = cursor.getString(cursor.getColumnIndex("category"));
				if(category != null && category.length() > 0) {
					_values.put("category", category);		
				} 		    		 				
			          
	            try {
	                cabinet_.didAddStoreItem(_values);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }            
	        } while(cursor.moveToNext());
	        
	        cursor.close();
	    }
	}
	
	/**
	 * pr_ID and shoplist_ID are static, so these getters return the ids of the most recently
	 * created instance.
	 */
	public static long getProductId() {
	    return pr_ID;
	}

	public static long getListId() {
	    return shoplist_ID;
	}	
	
	/**
	 * Hides the photo panel when the preference_show_images preference is off. Otherwise it
	 * decodes the ProductImage blob named by the product's image column, showing the placeholder
	 * drawable when the id is empty or its row is missing. A null image cursor throws
	 * InvalidParameterException.
	 */
	private static void setImage(Cursor cursor){
    	
		String id_image= cursor.getString(cursor.getColumnIndex("image"));
				
    	boolean show_images= Boolean.valueOf(GroceryGadgetPreference.getPreferenceByName("preference_show_images", context_));
		
		if(!show_images){						
			product_image_layout_.setVisibility(View.GONE);				
		}else{
			product_image_layout_.setVisibility(View.VISIBLE);
					
			if(id_image != null && id_image.length() != 0) {
				Cursor cursor_productImage = context_.getContentResolver().query(ProductImage.CONTENT_URI, null, "_id=" + id_image, null, null);           	 
				if(cursor_productImage == null) {
					throw new InvalidParameterException("Invalid Product Image ID specified.");
				}				
				cursor_productImage.moveToFirst();
				if(cursor_productImage.getCount()==0){
					product_image_.setImageResource(R.drawable.photo);
					cursor_productImage.close();
				}else{
					byte[] bb = cursor_productImage.getBlob(cursor_productImage.getColumnIndex("imageData"));
					product_image_.setImageBitmap(BitmapFactory.decodeByteArray(bb, 0, bb.length));
					cursor_productImage.close();
				}
			}
			else{
				product_image_.setImageResource(R.drawable.photo);
			}
		}		
    }

    /**
     * Sets RESULT_CANCELED with CloseKey and finishes. onActivityResult in this class cancels with
     * CloseKey again on such a reply, so stacked instances close too.
     */
    public static void setupFinish() {
        Intent intent = new Intent();
        intent.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);
        ((ProductDetailsActivity)context_).setResult(RESULT_CANCELED, intent);
        ((ProductDetailsActivity)context_).finish();		   
    }
    
	/* if the current store no longer exists then return to groceries list */
	private static void checkStoreExistance(){
	   // Only stores above 1 are checked; store 1 is never looked up in Stores.
	   if(ID_CURRENT_SHOP > 1){
			Cursor cursor =null;				
			cursor =((ProductDetailsActivity)context_).getContentResolver().query(Stores.CONTENT_URI, new String[] { "_id", "name" }, "_id=" + ID_CURRENT_SHOP, null, null);
			if(cursor.getCount() == 0){
				ShopsListActivity.resetReturnToShoppingList(true);
				((ProductDetailsActivity)context_).finish();
			}
			cursor.close();
	   }
	}
	
	/**
	 * The vendor name is lower-cased and searched for in Build.DEVICE and Build.MANUFACTURER;
	 * contains is case-sensitive, so a mixed-case build value does not match.
	 */
	private String checkNeedTakePhotoCustomizationAndReturnVendor(){
		// Check device
        if (Build.DEVICE.contains(VENDOR_SAMSUNG.toLowerCase()) || Build.MANUFACTURER.contains(VENDOR_SAMSUNG.toLowerCase())) 
        {
            // Samsung custom camera intent required
            return VENDOR_SAMSUNG;
        }
        else
        {
            // Other devices
            return VENDOR_STANDARD;
        }
	}
	
	private void takePhotoByVendor(){
		
	    // Both capture paths need mounted external storage; otherwise a toast is shown and no
	    // camera starts.
	    if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
	        if (_vendor.equals(VENDOR_SAMSUNG)) {
	            takePhotoCustomized();
	        } else {
	            takePhoto();
	        }
	    } else {
	        Toast.makeText(this, R.string.product_details_sd_card_error, Toast.LENGTH_LONG).show();
        }
	}
	
	/** Create Intent and start camera for photo still frame capture */
	private void takePhoto(){	
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);				
		// The file sits in the external storage root and is named from the current time with
		// second precision, so two captures in the same second use the same name.
		File photo = new File(Environment.getExternalStorageDirectory(),(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()).toString())+".jpg");
		output_file_uri_= Uri.fromFile( photo );
		_photoFile = photo;
		// The absolute path is kept for the EXIF rotation in saveImageToDB.
		_photoPath = photo.getAbsolutePath();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output_file_uri_ );		
		startActivityForResult(intent, REQUEST_EDIT_PHOTO);			
	}
	
	/** Create Intent and start camera for photo still frame capture without an output file, for Samsung devices */
	private void takePhotoCustomized(){
		// Without EXTRA_OUTPUT the camera chooses where to save. REQUEST_EDIT_PHOTO then uses the
		// reply's data Uri, or the newest media-store image when there is none.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);		
		startActivityForResult(intent, REQUEST_EDIT_PHOTO);
	}

}
