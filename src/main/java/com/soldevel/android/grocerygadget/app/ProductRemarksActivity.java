/*
 * Edits the memo text of one shopping-list item and returns it to the caller, or closes on its own
 * when the product, list or item is deleted underneath it. onCreate reads the product id and an
 * optional list id from the Intent, loads the current memo and opens three cursors that
 * provider_status_observer_ re-queries on each change notification. The observer is registered in
 * onCreate and onResume and unregistered in onPause, so it runs only while the screen is in front.
 * Save returns the text and product id in a Bundle.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;

import java.security.InvalidParameterException;

/**
 * Remarks dialog box class.  
 *
 */

//=========================================================================
public class ProductRemarksActivity extends Activity 
{
	/**
	 * Keys inside the Bundle returned on save; KEY_REMARKS is also the extra under which that
	 * Bundle itself is stored.
	 */
	public static final String KEY_ID = "Key_product";
	public static final String KEY_REMARKS = "Remarks";
	
	private long product_id_;
	/**
	 * -1 means no list was given; the observer then skips its list and item checks.
	 */
	private long list_id_ = -1;
	
	private EditText edit_text_remarks_;
	private String product_name_;
	private String list_name_;
	private Cursor cursor_;		
	private Cursor cursor_2;	
	private Cursor cursor_3;
	private Uri product_uri_;
	private Uri list_uri_;
	
	private static final String[] sRemarksProjection = {
        "_id",
        "item",
        "memo",
        "purchaseStatus",
        "quantity",
        "shoppingList" 
    };
	
	/**
	 * Built with a Handler made during construction on the main thread, so onChange runs there and
	 * may call finish. Each cursor is re-queried; an empty result means its watched row is gone,
	 * and the activity ends with RESULT_CANCELED and the CloseKey extra set to true.
	 */
	private ContentObserver provider_status_observer_ = new ContentObserver(new Handler() )
	{
        @Override
        public void onChange(boolean selfChange) {

            Intent intent = new Intent();
            intent.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);
            
            cursor_.requery();	//at first item
            // cursor_ selects the product by _id; zero rows means the product was deleted.
            if (0 == cursor_.getCount() ){
            	Log.v("onChange", "product was deleted");
            	setResult(Activity.RESULT_CANCELED, intent);
            	finish(); 
            	SharedFunction.hideKeyboard(ProductRemarksActivity.this);
            }
            
            cursor_2.requery();	//at second list
            // cursor_2 selects the list by _id; checked only when a list id was given.
            if (-1 != list_id_ && 0 == cursor_2.getCount() ){
            	Log.v("onChange", "list was deleted");
            	setResult(Activity.RESULT_CANCELED, intent);
            	finish();
            	SharedFunction.hideKeyboard(ProductRemarksActivity.this);
            }
            
            cursor_3.requery();	//at third item
            // cursor_3 selects the item linking this list and product; checked only when a list id
            // was given.
            if (-1 != list_id_ && 0 == cursor_3.getCount() ){
            	Log.v("onChange", "item was deleted");
            	setResult(Activity.RESULT_CANCELED, intent);
            	finish();
            	SharedFunction.hideKeyboard(ProductRemarksActivity.this);
            }          
        }
    };


    @Override
    public void onResume()
    {
        super.onResume();
        SharedFunction.setOrientation(this);
        // The URIs are built in onCreate, which runs before the first onResume; they end in the
        // product and list names, not their ids.
        getContentResolver().registerContentObserver(product_uri_, false, provider_status_observer_);
        getContentResolver().registerContentObserver(ShoppingListItems.CONTENT_URI, false, provider_status_observer_);
		getContentResolver().registerContentObserver(list_uri_, false, provider_status_observer_);
    }
	
	
	/** 
	 * Called when the activity is first created. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.screen_product_remarks);
	  setTitle(R.string.wnd_title_remarks);
	  SharedFunction.setOrientation(this);
	  
	  //get data from initial Invoking Intent
	  Intent intent = getIntent();	
	  product_id_ = intent.getLongExtra("com.soldevel.android.grocerygadget.product_id", -1);
	  list_id_    = intent.getLongExtra("com.soldevel.android.grocerygadget.ListId", -1);
	
	 	
	  // The product id extra is required; without it the activity cannot start.
	  if(-1 == product_id_) {
		  throw new InvalidParameterException( "Product ID is not specified." );
	  }

	  //managedQuery() is synchronous
	  Cursor cursor = managedQuery(ShoppingListItems.CONTENT_URI,  sRemarksProjection, "item" + "=" + product_id_ + (-1 != list_id_ ? " AND " + "shoppingList" + "=" + list_id_ : ""), null, null);

	  // With product 5 and list 2 the selection above is "item=5 AND shoppingList=2"; without a
	  // list it is "item=5", and the first matching item of any list supplies the memo.
	  if(cursor == null) {
		  throw new InvalidParameterException( "Invalid Product ShoppingListItem ID specified." );
	  }
	  cursor.moveToFirst(); 
	 
	  String remarks = null;
	  
      if(cursor.getCount() > 0) 
      {
    	  // A count of zero leaves remarks null, so the field starts empty.
    	  remarks = cursor.getString(cursor.getColumnIndex("memo")); 
      }
	
      final Button button_save   = (Button) findViewById(R.id.bt_save_remarks);
      final Button button_cancel = (Button) findViewById(R.id.bt_cancel_remarks);
      edit_text_remarks_ = (EditText) findViewById(R.id.edit_text_remarks);	
      
      if(remarks != null &&  remarks.length()!= 0 ) {
    	  edit_text_remarks_.setText(remarks); 
      }    
      // Selecting all lets the first keystroke replace the old memo.
      edit_text_remarks_.selectAll();
      edit_text_remarks_.setLines(5);
      
      button_save.setOnClickListener(new View.OnClickListener() 
      {
        public void onClick(View v) 
        {
	       SharedFunction.hideKeyboard(ProductRemarksActivity.this);
	      	
	       Bundle stats = new Bundle();
	       Intent intent = new Intent();
	       String remarks = edit_text_remarks_.getText().toString();
	       stats.putString(KEY_REMARKS, remarks );
	       
	       stats.putLong(KEY_ID, product_id_ );

	       // The whole Bundle is stored under KEY_REMARKS, so the caller reads
	       // getBundleExtra(KEY_REMARKS) and then the two keys inside it.
	       intent.putExtra(KEY_REMARKS, stats);

	       setResult(RESULT_OK, intent);
	       finish();
        }
      });	
      
      button_cancel.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	
	        	 SharedFunction.hideKeyboard(ProductRemarksActivity.this);
	        	 setResult(RESULT_CANCELED);
	             finish();
	         }
	      });
      
     SharedFunction.showKeyboard(this);
     
     // cursors watched by provider_status_observer_ 
     cursor_ = managedQuery(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id" + "=" + product_id_, null, null);

     if (null != cursor_ && cursor_.getCount() > 0 ){
    	cursor_.moveToFirst(); 
     	product_name_ = cursor_.getString(cursor_.getColumnIndex("name"));    

     }

     // When no list was given the selection is "_id=-1"; the observer looks at this cursor only
     // when list_id_ is not -1.
     cursor_2 = managedQuery(ShoppingLists.CONTENT_URI, new String[]{"_id", "name"}, "_id" + "=" + list_id_, null, null);

     if (null != cursor_2 && cursor_2.getCount() > 0 ){
     	cursor_2.moveToFirst(); 
     	list_name_ = cursor_2.getString(cursor_2.getColumnIndex("name"));     
     }
     cursor_3 = managedQuery(ShoppingListItems.CONTENT_URI, new String[]{"_id"}, "shoppingList" + "=" + list_id_ + " AND " + "item" + "=" + product_id_, null, null);
         
     //prepare uris
     product_uri_ = Uri.withAppendedPath(Products.CONTENT_URI, product_name_);
     list_uri_ = Uri.withAppendedPath(ShoppingLists.CONTENT_URI, list_name_);
     
     //register to provider_status_observer_    
     getContentResolver().registerContentObserver(product_uri_, false, provider_status_observer_);
     // Watches the items table URI itself, so item changes there re-run all three checks.
     getContentResolver().registerContentObserver(ShoppingListItems.CONTENT_URI, false, provider_status_observer_);
     getContentResolver().registerContentObserver(list_uri_, false, provider_status_observer_);
              
   }

   @Override
   protected void onPause() 
   {
	   super.onPause();
       // One unregister call drops every registration of this observer, covering all three URIs.
       getContentResolver().unregisterContentObserver(provider_status_observer_);
   }   
};// end class ProductRemarksActivity
