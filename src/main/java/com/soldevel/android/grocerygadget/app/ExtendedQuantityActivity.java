/*
 * Edits one product's quantity on one shopping list, together with the product's size, unit of
 * measure and packaging type. onCreate takes the product and list ids from the launching intent,
 * loads the current values from the Products and ShoppingListItems providers into the views, and
 * wires the buttons. Unit and packaging are picked in single-choice dialogs backed by
 * PredefinedConstants rows. A new value is typed in TextFieldEditActivity and comes back through
 * onActivityResult, which also adds it to PredefinedConstants when it is absent. Done writes the
 * values through the content resolver and returns them as result extras, while the static context_
 * and ids let updateAfterSync close the live instance.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.PredefinedConstants;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.flurry.android.FlurryAgent;

import java.security.InvalidParameterException;

/**
 * Activity to view/modify a Quantity item.
 */
public class ExtendedQuantityActivity extends Activity {

	/**
	 * Display-only labels whose text is what Done saves; the literal "Not set" is saved as an
	 * empty string.
	 */
	private TextView packaging_type_;
	private TextView unit_of_measure_;
	/**
	 * Editors read by Done: the quantity is parsed and rounded before saving, while the size is
	 * saved exactly as typed.
	 */
	private EditText quantity_;
	private EditText size_;

	private Button btn_done_;
	private Button btn_revert_;
	private ImageView imv_unit_of_measure_;
	private ImageView imv_packaging_type_;

	/**
	 * Columns read from the single Products row being edited.
	 */
	private static final String[] sProjection = new String[] {
		"packagingType",
		"size",
		"unitOfMeasure"
	};
    private static final String[] sQuantityProjection = new String[] {
        "quantity"
    };

    /**
     * Keys of the string extras in the result intent that Done returns to the caller.
     */
    public static final String EXTRA_QUANTITY = "Quantity";
    public static final String EXTRA_SIZE = "Size";
    public static final String EXTRA_UNIT = "Unit";
    public static final String EXTRA_PACKAGING = "Packaging";

    /**
     * Columns for the predefined-value cursors: the dialogs show "value", and the cursor-backed
     * list adapter needs "_id".
     */
    private static final String[] sUnitsProjection = new String[] {
    	"_id",
		"value"
    };

    /**
     * Request codes passed to startActivityForResult by the dialogs' positive buttons and matched
     * in onActivityResult.
     */
    private static final int REQUEST_NEW_UNIT		= 257;
    private static final int REQUEST_NEW_PACKAGING	= 258;

    /**
     * Ids for showDialog; onCreateDialog builds each dialog once, and onPrepareDialog requeries
     * its cursor on every later show.
     */
    private static final int DLG_UNIT_OF_MEASURE	= 1;
    private static final int DLG_PACKAGING_TYPE		= 2;

    /**
     * cursor_ is reused: it first holds the product row, then the list-item row; both come from
     * managedQuery, so the activity manages their lifecycle.
     */
    private Cursor cursor_;
    private Cursor units_cursor_;
    private Cursor packaging_cursor_;

    /**
     * Static so that updateAfterSync, which runs without an instance, can check the rows being
     * edited; every onCreate overwrites them.
     */
    private static long				product_id_ = -1;
    private static long				list_id_ = -1;

    /**
     * The live instance, published at the end of onCreate and cleared in onDestroy only when it
     * still points at the destroyed instance.
     */
    private static Context 			context_ = null;
    private		   UpdateEngine		uengine_;

    @Override
    public void onResume(){
    	super.onResume();
        SharedFunction.setOrientation(this);
		// Registers this screen with the code 8; onStop resets the marker only if it still holds
		// 8.
		uengine_.setForegroundActivity(8);
    	Log.w("EXTENDED", "ON RESUME");
    }

	@Override
	protected void onStart(){
	    super.onStart();
	    // Starts the analytics session that onStop ends.
	    FlurryAgent.onStartSession(this, GroceryGadgetApplication.FLURRY_KEY);
	}
	@Override
	protected void onStop(){
	    super.onStop();
	    FlurryAgent.onEndSession(this);
		// Leaves the marker alone if another activity has replaced it in the meantime.
		if (uengine_.getForegroundActivity() == 8)
			uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);
		Log.w("EXTENDED", "ON STOP");
	}

    @Override
    protected void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	this.setContentView(R.layout.screen_product_extended_quantity);

        this.setTitle(R.string.wnd_title_extended_quantity);

        unit_of_measure_ = (TextView) findViewById(R.id.product_unit_of_measure);
        packaging_type_ = (TextView) findViewById(R.id.product_packaging_type);

    	quantity_ = (EditText) findViewById(R.id.extended_quantity_quantity_editor);
    	size_ = (EditText) findViewById(R.id.extended_quantity_size_editor);

    	imv_unit_of_measure_ = (ImageView)findViewById(R.id.btn_edit_unit_of_measure);
    	// Hides the soft keyboard before showing the unit picker; the packaging picker below does
    	// the same.
    	imv_unit_of_measure_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedFunction.hideKeyboard(ExtendedQuantityActivity.this);
				showDialog(DLG_UNIT_OF_MEASURE);
			}
		});
    	imv_packaging_type_ = (ImageView)findViewById(R.id.btn_edit_packaging_type);
    	imv_packaging_type_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedFunction.hideKeyboard(ExtendedQuantityActivity.this);
				showDialog(DLG_PACKAGING_TYPE);
			}
		});


        final Intent intent = getIntent();
        product_id_ = intent.getLongExtra("com.soldevel.android.grocerygadget.product_id", -1);
        list_id_ = intent.getLongExtra("com.soldevel.android.grocerygadget.shoplist_id", -1);
        // Missing extras default to -1, so the activity refuses to start without both ids.
        if( -1 == product_id_ )
            throw new InvalidParameterException("Product ID is not specified.");
        if( -1 == list_id_ )
            throw new InvalidParameterException("List ID is not specified.");

        // Selects the product row by its numeric id.
        cursor_ = managedQuery(Products.CONTENT_URI, sProjection, "_id"
            + "=" + product_id_, null, null);
        if( null == cursor_ )
            throw new InvalidParameterException("Invalid Product ID specified.");
        // Moves to the first row before any column is read.
        cursor_.moveToFirst();

        String size = cursor_.getString(cursor_.getColumnIndex("size"));
        // A null or empty size shows "0", so the editor always starts with a value.
        if (null == size || 0 == size.length())
        	size_.setText("0");
        else
        	size_.setText(size);
        // Selects all the text, so the first keystroke replaces it.
        size_.selectAll();

        String unit = cursor_.getString(cursor_.getColumnIndex("unitOfMeasure"));
        // An unset unit shows the not_set resource string; Done later compares the label against
        // the literal "Not set".
        if (null == unit || 0 == unit.length())
        	unit_of_measure_.setText(R.string.not_set);
        else
        	unit_of_measure_.setText(unit);

        String packaging = cursor_.getString(cursor_.getColumnIndex("packagingType"));
        if (null == packaging || 0 == packaging.length())
        	packaging_type_.setText(R.string.not_set);
        else
        	packaging_type_.setText(packaging);

        // Reassigns cursor_ to the list-item row that matches both the product and the list.
        cursor_ = managedQuery(ShoppingListItems.CONTENT_URI, sQuantityProjection, "item"
    		    + "=" + product_id_ + " AND " + "shoppingList" + "=" + list_id_, null, null);
        if( null == cursor_ )
            throw new InvalidParameterException("Invalid ShoppingListItem Item specified.");

        cursor_.moveToFirst();
        // Defaults to "0"; reading a cursor that has no current row throws
        // CursorIndexOutOfBoundsException, a subclass caught here, so the default stays.
        String quantity = "0";
        try {
        	quantity = cursor_.getString(cursor_.getColumnIndex("quantity"));
        }	catch(IndexOutOfBoundsException e) {}
        if (null == quantity || 0 == quantity.length())
        	quantity_.setText("0");
        else {
    		// Rounds through formatDouble with 2 places; if the resulting Double prints with
    		// exactly one fractional digit "0", only the integer part is shown, so a stored "3.0"
    		// shows "3" and "2.5" shows "2.5".
    		Double valueQuantity = Double.parseDouble(quantity);
    		String quantitityStr = new Double(SharedFunction.formatDouble(valueQuantity.doubleValue(), 2)).toString();
    		String sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);
    		if (sub.length() == 1 && sub.equals("0"))
    			quantity_.setText(String.valueOf(valueQuantity.intValue()));
    		else
    			quantity_.setText(quantitityStr);
        }
        quantity_.selectAll();

        btn_done_ = (Button) findViewById(R.id.btn_save_quantity);
        // Done: validates the quantity, saves four fields with separate updates, then returns them
        // to the caller.
        btn_done_.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		String save_quantity = quantity_.getText().toString();
        		if (null != save_quantity && 0 != save_quantity.length()) {
        			Double valueQuantity;
        			try {
        				// Unparsable text shows a toast and keeps the screen open, with nothing
        				// saved.
        				valueQuantity = Double.parseDouble(save_quantity);
        			} catch (NumberFormatException e) {
        				Toast.makeText(ExtendedQuantityActivity.this, R.string.invalid_quantity_param, Toast.LENGTH_LONG).show();
        				return;
        			}
        			// Uses the same rounding and ".0" trimming as loading, so "4.0" is stored as
        			// "4".
        			String quantitityStr = new Double(SharedFunction.formatDouble(valueQuantity.doubleValue(), 2)).toString();
        			String sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);
        			if (sub.length() == 1 && sub.equals("0"))
        				save_quantity = String.valueOf(valueQuantity.intValue());
        			else
        				save_quantity = quantitityStr;
        	        SharedFunction.hideKeyboard(ExtendedQuantityActivity.this);

        			// save value to QUANTITY field in SHOPPING LIST ITEM data
                    ContentValues values = new ContentValues();
                    values.put("quantity", save_quantity);
                    // Only quantity is stored per list item, matched on both ids; size, unit and
                    // packaging go to the product row itself.
                    getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "item" + "=" 
                    		+ product_id_ + " AND (" + "shoppingList" + "= " + list_id_ + " )", null);
                    // clear up values
                    values.clear();

                    // save value to SIZE field in PRODUCT data
                    String save_size = size_.getText().toString();
                    // The size is not validated and may be saved empty.
                    values.put("size", save_size);
                    getContentResolver().update(Products.CONTENT_URI, values, "_id" + "=" + product_id_, null);
                    // clear up values
                    values.clear();

                    // save value to UNIT OF MEASURE field in PRODUCT data
                    String save_unit = unit_of_measure_.getText().toString();
                    // The negative button of either picker sets this exact literal, which is
                    // stored as an empty string.
                    if (save_unit.equals("Not set"))
                    	save_unit = "";
        			values.put("unitOfMeasure", save_unit);
                    getContentResolver().update(Products.CONTENT_URI, values, "_id" + "=" + product_id_, null);
                    // clear up values
                    values.clear();

                    // save value to PACKAGING field in PRODUCT data
                    String save_packaging = packaging_type_.getText().toString();
                    if (save_packaging.equals("Not set"))
                    	save_packaging = "";
        			values.put("packagingType", save_packaging);
                    getContentResolver().update(Products.CONTENT_URI, values, "_id" + "=" + product_id_, null);
                    // clear up values
                    values.clear();

        			// The result carries the same strings that were just written.
        			Bundle extras = new Bundle();
    			    Intent back = new Intent();

    			    extras.putString(EXTRA_QUANTITY, save_quantity);
    			    extras.putString(EXTRA_SIZE, save_size);
    			    extras.putString(EXTRA_UNIT, save_unit);
    			    extras.putString(EXTRA_PACKAGING, save_packaging);

    			    back.putExtras(extras);

        			setResult(RESULT_OK, back);
        			finish();
        		} else {
            		Toast.makeText(ExtendedQuantityActivity.this, R.string.invalid_quantity_param, Toast.LENGTH_LONG).show();
        		}
        	}
        });

        btn_revert_ = (Button) findViewById(R.id.btn_discard_quantity);
        btn_revert_.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                SharedFunction.hideKeyboard(ExtendedQuantityActivity.this);
        		// Cancel writes nothing to the product or list item, although new values added
        		// through the pickers stay in PredefinedConstants.
        		setResult(RESULT_CANCELED);
        		finish();
        	}
        });

        SharedFunction.setOrientation(this);
        // Shows the soft keyboard for the preselected editor text.
        SharedFunction.showKeyboard(this);

        // Publishes the instance and gets the engine last; onResume, which runs after onCreate,
        // relies on uengine_.
        context_ = this;
        uengine_ = UpdateEngine.getInstance();
    }

    /**
     * Called statically after a sync. Three independent checks test the product, the list and the
     * product's item on that list; for each one that is missing, the live instance drops its
     * dialogs, sets RESULT_CANCELED with the CloseKey flag and finishes.
     */
    public static void updateAfterSync() {

		Log.w("EXTENDED", "UPDATE AFTER SYNC");
	  	Intent in = new Intent();
	    // Flag extra sent with every cancel result from this method.
	    in.putExtra("com.soldevel.android.grocerygadget.CloseKey", true);

    	// Nothing happens when no instance is live.
    	if (null != context_) {

			Cursor cursor = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "_id" + "=" + product_id_,
					null, null);
    		if (cursor != null && cursor.getCount() > 0) {
    			cursor.close();
    		} else {
    			((ExtendedQuantityActivity)context_).removeDialog(DLG_PACKAGING_TYPE);
    			((ExtendedQuantityActivity)context_).removeDialog(DLG_UNIT_OF_MEASURE);
			    ((ExtendedQuantityActivity)context_).setResult(Activity.RESULT_CANCELED, in);
    			((ExtendedQuantityActivity)context_).finish();
		        cursor.close();
		        SharedFunction.hideKeyboard(context_);
    		}

			// Second check: the shopping list row.
			Cursor cursor_2 = context_.getContentResolver().query(ShoppingLists.CONTENT_URI, new String[]{"_id", "name"}, "_id" + "=" + list_id_,
        			null, null);
    		if (cursor_2 != null && cursor_2.getCount() > 0) {
    			cursor_2.close();
    		} else {
    			((ExtendedQuantityActivity)context_).removeDialog(DLG_PACKAGING_TYPE);
    			((ExtendedQuantityActivity)context_).removeDialog(DLG_UNIT_OF_MEASURE);
			    ((ExtendedQuantityActivity)context_).setResult(Activity.RESULT_CANCELED, in);
    			((ExtendedQuantityActivity)context_).finish();
		        cursor_2.close();
		        SharedFunction.hideKeyboard(context_);
        	}

 			// Third check: the row linking this product to this list.
 			Cursor cursor_3 = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, new String[]{"_id"}, 
 					"shoppingList" + "=" + list_id_ + " AND " 
 					+ "item" + "=" + product_id_, null, null);
    		if (cursor_3 != null && cursor_3.getCount() > 0) {
    			cursor_3.close();
    		} else {
    			((ExtendedQuantityActivity)context_).removeDialog(DLG_PACKAGING_TYPE);
    			((ExtendedQuantityActivity)context_).removeDialog(DLG_UNIT_OF_MEASURE);
			    ((ExtendedQuantityActivity)context_).setResult(Activity.RESULT_CANCELED, in);
    			((ExtendedQuantityActivity)context_).finish();
		        cursor_3.close();
		        SharedFunction.hideKeyboard(context_);
        	}
    	}
    }

    @Override
    protected void onPause(){
    	super.onPause();
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	// Keeps the reference if a newer instance has already published itself.
    	if (context_ == this)
    		context_ = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Refreshes the cached dialog's cursor so values added since its creation appear.
        switch(id) {
        case DLG_UNIT_OF_MEASURE:
            {
	        	if (units_cursor_ != null)
	        		units_cursor_.requery();
            }
        	break;
        case DLG_PACKAGING_TYPE:
        	{
            	if (packaging_cursor_ != null)
            		packaging_cursor_.requery();
        	}
        	break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog;
        // predefined units of measure and packaging types
        units_cursor_ = managedQuery(PredefinedConstants.CONTENT_URI, sUnitsProjection,
        		"type" + " LIKE 'unit'", null, "value" + " ASC");
        packaging_cursor_ = managedQuery(PredefinedConstants.CONTENT_URI, sUnitsProjection,
        		"type" + " LIKE 'packaging'", null, "value" + " ASC");

    	switch(id) {
    	case DLG_UNIT_OF_MEASURE:
    	{
	        // Finds the index of the row whose value equals the label text, for preselection. For
	        // values "bag","box","can" and label "box": pos becomes 0, then 1, a match stops the
	        // loop, and the result is 1. With no match, pos resets to -1, meaning no item is
	        // checked.
	        int pos = -1;
	        boolean isFind = false;
	    	if (units_cursor_ != null && units_cursor_.moveToFirst()) {
	    		do {
	    			++pos;
               		if (units_cursor_.getString(units_cursor_.getColumnIndex("value")).equals(unit_of_measure_.getText()))
               			isFind = true;
	    		} while(!isFind && units_cursor_.moveToNext());
        		if (!isFind)
        			pos = -1;
	    	}

    	dialog = wrapDialog(R.string.select_unit_of_measure, units_cursor_,
    			"unitOfMeasure", unit_of_measure_, DLG_UNIT_OF_MEASURE,
    			R.string.btn_clearunit, R.string.btn_newunit, R.string.wnd_title_new_unit, REQUEST_NEW_UNIT, pos);
    	}
    	break;

    	case DLG_PACKAGING_TYPE:
    	{
	        // Same preselection search over the packaging values.
	        int pos = -1;
	        boolean isFind = false;
	    	if (packaging_cursor_ != null && packaging_cursor_.moveToFirst()) {
	    		do {
	    		    ++pos;
               		if (packaging_cursor_.getString(packaging_cursor_.getColumnIndex("value")).equals(packaging_type_.getText()))
               			isFind = true;
	    		} while(!isFind && packaging_cursor_.moveToNext());
        		if (!isFind)
        			pos = -1;
	    	}
    	dialog = wrapDialog(R.string.select_packaging_type, packaging_cursor_,
    			"packagingType", packaging_type_, DLG_PACKAGING_TYPE,
    			R.string.btn_clearpackaging, R.string.btn_newpackagingtype, R.string.wnd_title_new_packaging, REQUEST_NEW_PACKAGING, pos);
    	} break; 

    	default:
    		throw new InvalidParameterException("Unknown dialog ID.");
    	}

    	return dialog;
    }

    /**
     * Builds a picker that lists the cursor's "value" column with the row at position checked. A
     * list tap copies the chosen value into view_, the negative button resets view_ to "Not set",
     * and the positive button opens TextFieldEditActivity with request_ for a new value.
     */
    private Dialog wrapDialog(int title,
    		final Cursor cursor_,
    		final String field_,
    		final TextView view_,
    		final int dialogid_,
    		final int nbuttonid,
    		final int pbuttonid,
    		final int wnd_title_,
    		final int request_,
    		int position) {

    	return new AlertDialog.Builder(this)
    	.setTitle(title)
    	.setSingleChoiceItems(cursor_, position, "value", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			String value;
    			// which is -1 when no row applies, and the empty resource string is used instead.
    			if(-1 != which) {
    				cursor_.moveToPosition(which);
    				value = cursor_.getString(cursor_.getColumnIndex("value"));
    			} else
    				value = getString(R.string.empty);

    			view_.setText(value);

    			// Dismiss keeps the dialog cached, so the next show reuses it with its checked
    			// position from creation; the negative button also removes it, so the next show
    			// recomputes that position.
    			dismissDialog(dialogid_);
    		}
    	})
    	.setNegativeButton(nbuttonid, new DialogInterface.OnClickListener() {

    		public void onClick(DialogInterface dialog, int which) {
    			// The same literal that Done maps to an empty string.
    			view_.setText("Not set");
                dismissDialog(dialogid_);
                removeDialog(dialogid_);
    		}
    	})
    	.setPositiveButton(pbuttonid, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			Intent intent = new Intent(ExtendedQuantityActivity.this, TextFieldEditActivity.class);
    			intent.putExtra("com.soldevel.android.grocerygadget.WindowTitle", wnd_title_);
    			intent.setAction(Intent.ACTION_INSERT);	// set 'Intent.ACTION_INSERT' for new item insert in DB
    			startActivityForResult(intent, request_);
    		}
    	})
    	.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	super.onActivityResult(requestCode, resultCode, data);
            switch(requestCode) {
            case REQUEST_NEW_UNIT:
            	if(RESULT_OK == resultCode && null != data) {
            		// The label changes only when both the text and a FieldId other than -1 come
            		// back.
            		String unit = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
            		long id = data.getLongExtra("com.soldevel.android.grocerygadget.FieldId", -1);
            		if(null != unit && -1 != id) {
            			unit_of_measure_.setText(unit);

                        // store the new unit unless it already exists
                        Cursor existingItemCursor = getContentResolver().query(
                                PredefinedConstants.CONTENT_URI, new String[]{"_id"},
                                "type" + " = ? AND " + "value" + " = ? COLLATE NOCASE", new String[]{"unit", unit}, null);
                        	// The query matched the type and the value case-insensitively, so
                        	// entering "Kg" when "kg" exists adds no row, though the label still
                        	// shows "Kg".
                        	if (existingItemCursor != null && existingItemCursor.getCount() > 0) {
                        		if (!existingItemCursor.isClosed())
                        			existingItemCursor.close();
                            	} else {
                            	if (existingItemCursor != null)
                            		existingItemCursor.close();
                            	// The new row appears in the picker once onPrepareDialog requeries
                            	// its cursor.
                            	ContentValues values = new ContentValues();
                            	values.put("type", "unit");
                            	values.put("value", unit);
                            	getContentResolver().insert(PredefinedConstants.CONTENT_URI, values);
                        }
            		}
            	}
            	break;
            case REQUEST_NEW_PACKAGING:
            	if(RESULT_OK == resultCode && null != data) {
            		// Same flow as for units, with the type "packaging".
            		String packaging = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
            		long id = data.getLongExtra("com.soldevel.android.grocerygadget.FieldId", -1);
            		if(null != packaging && -1 != id) {
            			packaging_type_.setText(packaging);

                        // store the new packaging type unless it already exists
                        Cursor existingItemCursor = getContentResolver().query(
                                PredefinedConstants.CONTENT_URI, new String[]{"_id"},
                                "type" + " = ? AND " + "value" + " = ? COLLATE NOCASE", new String[]{"packaging", packaging}, null);
                        	// Closes the cursor on both paths before any insert.
                        	if (existingItemCursor != null && existingItemCursor.getCount() > 0) {
                        		if (!existingItemCursor.isClosed())
                        			existingItemCursor.close();
                            	} else {
                            	if (existingItemCursor != null)
                            		existingItemCursor.close();
                            	ContentValues values = new ContentValues();
                            	values.put("type", "packaging");
                            	values.put("value", packaging);
                            	getContentResolver().insert(PredefinedConstants.CONTENT_URI, values);
                        }
            		}
            	}
            	break;
            }
        }
}
