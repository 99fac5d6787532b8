/*
 * Single-field editor: the launching intent chooses which of four EditTexts is shown (product
 * name, list name, price or barcode). ACTION_EDIT prefills that field and ACTION_INSERT clears it,
 * and onCreate looks up the product, the shopping list and the item linking them. Done runs the
 * empty and duplicate checks for name and barcode edits, then returns the text and the row id with
 * RESULT_OK; Discard and Back return RESULT_CANCELED. While resumed, a ContentObserver closes the
 * editor with a CloseKey extra once any of the three looked-up rows is gone. onCreate has to build
 * the two observed URIs before onResume registers against them.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;

public class TextFieldEditActivity extends Activity implements View.OnClickListener
{
	/**
	 * Values for the TypeField extra; EDIT_OTHER_FIELD is also what a missing extra yields, and it
	 * falls back to the list-name editor.
	 */
	public static final int EDIT_OTHER_FIELD = -1;
	public static final int EDIT_PRODUCT_NAME = 0;
	public static final int EDIT_SHOPPINGLIST_NAME = 1;
	public static final int EDIT_PRODUCT_PRICE = 2;
	public static final int EDIT_PRODUCT_BARCODE = 3;

	/**
	 * Static, so one value is shared by every instance of this activity; each onCreate overwrites
	 * it from its own intent, and the checks and saveResult read it later.
	 */
	private static int TYPE_EDIT_FIELD = -1; 

	private long list_id_ = -1;			// id of a current shopping list 
	private long targetId_;				// id of a current product
	private String product_name_;		// a product's name of a current product
	private String list_name_;			// a shopping list's name of a current shopping list

	/**
	 * These are suffixes. The extras themselves are read and written as the package name plus the
	 * suffix, e.g. "com.soldevel.android.grocerygadget" + EXTRAINTKEY.
	 */
	public static final String EXTRAKEY = ".TextField";
	public static final String EXTRAINTKEY = ".WindowTitle";
	public static final String EXTRALONGKEY = ".FieldId";
	public static final String EXTRALISTKEY = ".ListId";
	public static final String EXTRAEDITTKEY = ".TypeField";
	public static final String EXTRACLOSEKEY = ".CloseKey";

	private EditText editor_;
	private Uri product_uri_;
	private Uri list_uri_;
	/**
	 * Managed cursors for the product row, the list row and the list item row; the observer
	 * requeries all three to detect deletions.
	 */
	private Cursor cursor_;
	private Cursor cursor_2;
	private Cursor cursor_3;
	public static final int CODE_ENTER_KEY = 0x42;
	
	@Override
	public void onResume()
	{
		super.onResume();   
		SharedFunction.setOrientation(this);	
		// Registers the observers, here only, since onPause removes them.
		getContentResolver().registerContentObserver(product_uri_, false, provider_status_observer_);
		// notifyForDescendents is false on all three registrations, so only changes reported for
		// exactly these URIs reach the observer.
		getContentResolver().registerContentObserver(ShoppingListItems.CONTENT_URI, false, provider_status_observer_);
		getContentResolver().registerContentObserver(list_uri_, false, provider_status_observer_);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// One call detaches the observer from all three URIs it was registered for, keeping
		// onResume and onPause paired.
		getContentResolver().unregisterContentObserver( provider_status_observer_ );
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
  
  
		Intent intent = getIntent();
		String action = intent.getAction();
  
		setContentView( R.layout.screen_edit_textfield );
  
  
		// A missing WindowTitle extra keeps the activity's default title.
		int titleId = intent.getIntExtra( "com.soldevel.android.grocerygadget.WindowTitle", -1 );
		if ( -1 != titleId )
		{
			setTitle( titleId );
		}
  
		list_id_ = intent.getLongExtra("com.soldevel.android.grocerygadget.ListId", -1);
		TYPE_EDIT_FIELD = intent.getIntExtra("com.soldevel.android.grocerygadget.TypeField", -1);

		// Check what type of field is modified: "Product name", "ShoppingList name", "Price", "Bar Code"
		EditText title_product_shoppinglist, price, barcode, shoppinglist;

		// Every branch looks up the same four views, only in a different order, so each variable
		// is set whatever the edit type.
		switch( TYPE_EDIT_FIELD ) {
		case TextFieldEditActivity.EDIT_PRODUCT_NAME:
				title_product_shoppinglist = ( EditText ) findViewById( R.id.shopping_edit_product_name );
				// Only the product-name editor is given three lines.
				title_product_shoppinglist.setLines( 3 );
				shoppinglist = ( EditText ) findViewById( R.id.shoppinglist_name_editor );
				price = ( EditText ) findViewById( R.id.shopping_edit_price );
				barcode = ( EditText ) findViewById( R.id.shopping_edit_barcode );
				break;
		case TextFieldEditActivity.EDIT_SHOPPINGLIST_NAME:
				shoppinglist = ( EditText ) findViewById( R.id.shoppinglist_name_editor );
				title_product_shoppinglist = ( EditText ) findViewById( R.id.shopping_edit_product_name );
				price = ( EditText ) findViewById( R.id.shopping_edit_price );
				barcode = ( EditText ) findViewById( R.id.shopping_edit_barcode );
				break;
		case TextFieldEditActivity.EDIT_PRODUCT_PRICE:
				price = ( EditText ) findViewById( R.id.shopping_edit_price );
				shoppinglist = ( EditText ) findViewById( R.id.shoppinglist_name_editor );
				barcode = ( EditText ) findViewById( R.id.shopping_edit_barcode );
				title_product_shoppinglist = ( EditText ) findViewById( R.id.shopping_edit_product_name );
				break;
		case TextFieldEditActivity.EDIT_PRODUCT_BARCODE:
				barcode = ( EditText ) findViewById( R.id.shopping_edit_barcode );
				shoppinglist = ( EditText ) findViewById( R.id.shoppinglist_name_editor );
				price = ( EditText ) findViewById( R.id.shopping_edit_price );
				title_product_shoppinglist = ( EditText ) findViewById( R.id.shopping_edit_product_name );
				break;
		default:
				shoppinglist = ( EditText ) findViewById( R.id.shoppinglist_name_editor );
				price = ( EditText ) findViewById( R.id.shopping_edit_price );
				barcode = ( EditText ) findViewById( R.id.shopping_edit_barcode );
				title_product_shoppinglist = ( EditText ) findViewById( R.id.shopping_edit_product_name );
		}

		// Store editor for a current field and disable other fields (unmodified) 
		switch( TYPE_EDIT_FIELD ) {
		case TextFieldEditActivity.EDIT_PRODUCT_NAME:
			editor_ = title_product_shoppinglist;
			break;
		case TextFieldEditActivity.EDIT_SHOPPINGLIST_NAME:
			editor_ = shoppinglist;
			break;
		case TextFieldEditActivity.EDIT_PRODUCT_PRICE:
			editor_ = price;
			break;
		case TextFieldEditActivity.EDIT_PRODUCT_BARCODE:
			editor_ = barcode;
			break;
		default:
			// EDIT_OTHER_FIELD, a missing TypeField or any unknown value edits the list-name
			// field.
			editor_ = shoppinglist;
		}

		// All four are hidden first and then the chosen one is shown, so exactly one editor is
		// visible.
		shoppinglist.setVisibility( EditText.INVISIBLE );
		price.setVisibility( EditText.INVISIBLE );
		barcode.setVisibility( EditText.INVISIBLE );
		title_product_shoppinglist.setVisibility( EditText.INVISIBLE );
		editor_.setVisibility( EditText.VISIBLE );
  
		findViewById( R.id.btn_done ).setOnClickListener( this );
		findViewById( R.id.btn_discard ).setOnClickListener( this );
  
		// Only EDIT and INSERT set targetId_; with any other action it keeps its default of 0 and
		// the editor keeps the layout's text. A missing FieldId extra gives Long.MIN_VALUE.
		if ( Intent.ACTION_EDIT.equals( action ) )
		{  	  
			editor_.setText( intent.getCharSequenceExtra( "com.soldevel.android.grocerygadget.TextField" ) );
			targetId_ = intent.getLongExtra( "com.soldevel.android.grocerygadget.FieldId", java.lang.Long.MIN_VALUE );
		}
  
		if ( Intent.ACTION_INSERT.equals( action ) )
		{  	  
			editor_.setText( "" );
			targetId_ = intent.getLongExtra( "com.soldevel.android.grocerygadget.FieldId", java.lang.Long.MIN_VALUE );  
		}
  
		// Selecting everything lets the first keystroke replace the prefilled value.
		editor_.selectAll();
		SharedFunction.showKeyboard( this );
		SharedFunction.setOrientation( this );

		// Retrieve the current Product/ShoppingList/ShoppingListItem from ContentProvider one by one
		cursor_ = this.managedQuery(
				Products.CONTENT_URI, new String[] {
						"_id",
						"name"
				}, "_id=" + targetId_, null, null
		);

  
		// With no matching product row, for example when targetId_ is Long.MIN_VALUE,
		// product_name_ stays null.
		if ( cursor_ != null && cursor_.getCount() > 0 ) {
			cursor_.moveToFirst();
			product_name_ = cursor_.getString( cursor_.getColumnIndex( "name" ) );
		}
  
		// Looks up the list by list_id_ and leaves list_name_ null when no row matches.
		cursor_2 = this.managedQuery(
				ShoppingLists.CONTENT_URI, new String[] {
						"_id",
						"name"
				}, "_id=" + list_id_, null, null
		);
  
		if ( cursor_2 != null && cursor_2.getCount() > 0 ) {
			cursor_2.moveToFirst();
			list_name_ = cursor_2.getString( cursor_2.getColumnIndex( "name" ) );
		}
  
		// The row linking the list to the product; the observer's third check closes the editor
		// once this query comes back empty.
		cursor_3 = this.managedQuery(
				ShoppingListItems.CONTENT_URI, new String[] {
						"_id"
				}, "shoppingList=" + list_id_ + " AND item=" + targetId_, null, null
		);
		  
		// The observed URIs are the content URIs with the looked-up names appended, fixed here for
		// the activity's lifetime.
		product_uri_ = Uri.withAppendedPath( Products.CONTENT_URI, product_name_ );
		list_uri_ = Uri.withAppendedPath( ShoppingLists.CONTENT_URI, list_name_ );
	}
	
	/**
	 * Its Handler is built while the activity is constructed on the main thread, so onChange runs
	 * there and can call finish directly.
	 */
	private ContentObserver provider_status_observer_ = new ContentObserver(
			new Handler()) {
						// Close the editor when the edited product, list or item has been deleted
						@Override
						public void onChange(boolean selfChange) {
							// Every close from here returns RESULT_CANCELED with CloseKey set to
							// true, unlike Discard and Back, whose result carries no extras.
							Intent updateList = new Intent();
							updateList.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);
							
							// All three cursors are requeried on each change, and any one coming
							// back empty sets the cancel result and finishes.
							cursor_.requery();
							if (cursor_.getCount() == 0) {
								Log.v("onChange","product was deleted");
								setResult(Activity.RESULT_CANCELED, updateList);
								finish();
								SharedFunction.hideKeyboard(TextFieldEditActivity.this);
							}
							
							cursor_2.requery();
							if (cursor_2.getCount() == 0) {
								Log.v("onChange","list was deleted");
								setResult(Activity.RESULT_CANCELED, updateList);
								finish();
								SharedFunction.hideKeyboard(TextFieldEditActivity.this);
							}
							
							cursor_3.requery();
							if (cursor_3.getCount() == 0) {
								Log.v("onChange","item was deleted");
								setResult(Activity.RESULT_CANCELED, updateList);
								finish();
								SharedFunction.hideKeyboard(TextFieldEditActivity.this);
							}
						}
				};
		  
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// System keys such as Back and volume pass straight through.
		if ( event.isSystem() )
		{
			return super.dispatchKeyEvent( event );
		}
  
		// If a user push an Enter key, just avoid letting deliver an event.
		int keyCode = event.getKeyCode();
		// Returning false without calling super drops both the down and up events, so Enter never
		// inserts a line break into the field.
		if( keyCode == CODE_ENTER_KEY ) {
			return false;
		}
		
		return super.dispatchKeyEvent( event );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
		{
			// Back with no repeat records a cancel; super still handles the key, so Back closes
			// the editor as usual.
			setResult( RESULT_CANCELED );
		}
		return super.onKeyDown( keyCode, event );
	}

	@Override
	public void onClick( View view )
	{
		switch ( view.getId() )
		{
		case R.id.btn_done :
			// Each check only acts for its own TYPE_EDIT_FIELD and returns true otherwise, so at
			// most one of the three can reject. A rejection returns here without finishing,
			// leaving the editor open under the toast.
			if( !checkValidProductName() )
				return ;
			
			// Check a shopping list name is valid or not.
			if( !checkValidShoppingListName() )
				return ;
			
			// Check a barcode is valid or not.
			if( !checkValidProductBarcode() )
				return ;
			
			// save ok
			saveResult();
			break;
		case R.id.btn_discard :
			setResult( RESULT_CANCELED );
			break;
		}
		// Reached after a save that passed its checks, after Discard, or for a click on any other
		// view; in each case the soft keyboard is hidden and the editor closes.
		SharedFunction.hideKeyboard( this );
		finish();
	}

	/**
	 * check a product name is valid or not?
	 *
	 */
	private boolean checkValidProductName() {
		// The text goes through SharedFunction.removeSpace before the lookup. A result of -3 shows
		// the empty-name toast, -1 lets the name through, and any other result shows
		// message_invalid_product with the name filled in.
		if( TYPE_EDIT_FIELD == EDIT_PRODUCT_NAME ) {
			String name = SharedFunction.removeSpace( editor_.getText().toString() );
			int result = SharedFunction.searchFiledToTable( name, getContentResolver(),
												Products.CONTENT_URI, "name", String.valueOf(targetId_) );
			if( result == -3 ) {
				Toast.makeText( this, R.string.message_product_empty, Toast.LENGTH_LONG ).show();
				return false;
			}
			else if( result != -1 ) {
				String msg = getString(R.string.message_invalid_product, name);
				Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();	 
				return false;
			}
		}
		return true;
	}

	/**
	 * Check a shopping list name is valid or not.	
	 */
	private boolean checkValidShoppingListName() {
		// Same rule as checkValidProductName, run against the name column of ShoppingLists.
		if( TYPE_EDIT_FIELD == EDIT_SHOPPINGLIST_NAME ) {
			String name = SharedFunction.removeSpace( editor_.getText().toString() );
			int result = SharedFunction.searchFiledToTable( name, getContentResolver(),
												ShoppingLists.CONTENT_URI, "name", String.valueOf(targetId_) );
			if( result == -3 ) {
				Toast.makeText( this, R.string.message_product_empty, Toast.LENGTH_LONG ).show();
				return false;
			}
			else if( result != -1 ) {
				String msg = getString(R.string.message_invalid_shoppinglists, name);
				Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();	 
				 return false;
			}
		}	
		return true;
	}
	
	/**
	 * Check a barcode is valid or not.	
	 */
	private boolean checkValidProductBarcode() {
		// Same rule again, run against the barcode column of Products.
		if( TYPE_EDIT_FIELD == EDIT_PRODUCT_BARCODE ) {
			String name = SharedFunction.removeSpace( editor_.getText().toString() );
			int result = SharedFunction.searchFiledToTable( name, getContentResolver(),
												Products.CONTENT_URI, "barcode", String.valueOf(targetId_) );
			if( result == -3 ) {
				Toast.makeText( this, R.string.message_product_empty, Toast.LENGTH_LONG ).show();
				return false;
			}
			else if( result != -1 ) {
				String msg = getString(R.string.message_invalid_shoppinglists, name);
				Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();	 
				 return false;
			}
		}	
		return true;
	}
	
	/**
	 * Return the results to the class called in
	 * 
	 */
	private void saveResult() {
		Intent out = new Intent();

		// Price text is normalised by SharedFunction.setToFormatPrice and written back into the
		// field. The returned extra is therefore the editor's Editable holding the formatted
		// price, not a String.
		if( TYPE_EDIT_FIELD == EDIT_PRODUCT_PRICE ) {
			String input_str = editor_.getText().toString();
			String valid_str = SharedFunction.setToFormatPrice(input_str);
			editor_.setText(valid_str);
			out.putExtra("com.soldevel.android.grocerygadget.TextField", editor_.getText());
		}
		else {
			// Other fields return the removeSpace result as a String.
			out.putExtra("com.soldevel.android.grocerygadget.TextField", SharedFunction.removeSpace(editor_.getText().toString()));
		}	
		// The id is returned unchanged from the FieldId extra, or its fallback, so the caller can
		// match the text to its row.
		out.putExtra("com.soldevel.android.grocerygadget.FieldId", targetId_);

		setResult( RESULT_OK, out );
	}
}
