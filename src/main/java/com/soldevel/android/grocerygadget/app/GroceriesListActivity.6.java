package com.soldevel.android.grocerygadget.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.StaleDataException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.barcode.CaptureActivity;
import com.soldevel.android.grocerygadget.barcode.integrator.IntentIntegrator;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.Sorting;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import java.util.ArrayList;
import java.util.HashMap;

public class GroceriesListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ContextMenuDialog.OnItemClickListener, AbsListView.OnScrollListener
{
	public static final String[] sProjection = { "_id", "item", "memo", "purchaseStatus", 
		"quantity", "shoppingList", "sequence", "sequenceStatus" };

	private static ArrayList<Integer[]> arrList;

	private static int current_mode_ = -1;

	private static ListView list_;
	private ImageButton btn_barcode;
	private static Button btn_shop_mode_; 
	private Button btn_prepare_mode_;
	private LinearLayout button_bar_;
	private static int choosed_item_position_ = -1;
	private int uncheckedCounter = 0;
	private boolean use_multiscan_;
	private boolean use_zxing_;
	private LinearLayout group_panel_;
	private LayoutInflater inflater_;

	private TextView summary_in_list_;
	private TextView summary_in_cart_;
	private TextView summary_title_cart_;
	private TextView title_store_head;
	private static TextView title_store_name;
	private static TextView title_list_name;
	private static double tax1_percent_;
	private static double tax2_percent_;

	private Cursor groceries_cursor_ = null;
	private static Integer SORT_SHOP_ID = 1;

	private ContextMenuDialog list_shop_dialog_;
	private static Drawable drb_shop_arrow_;

	public static Handler msg_handler_;

	private static long list_id_ = 0;

	public static boolean is_checking_sequence_status_ = false;
	private boolean is_zxing_used_ = false;

	public static boolean is_should_show_multiscan_dialog_ = true;

	private boolean is_dont_show_choose_barcode_dialog_ = false;

	public static String DONT_SHOW_PREFS = "DontShowPrefs";
	private static String DONT_SHOW_BARCODE_MSG = "DontShowBarcodeMsg";
	private static Context context_;


	private void checkAndChangeSeqStatus()
	{
		// This public flag stays true while the renumbering queries and updates run, so other code
		// can tell the order is being rewritten.
		is_checking_sequence_status_ = true;

		// Look for an unpurchased item that follows an item with another status
		int statusCheck = 1; 
		boolean isChange = false;
		if (groceries_cursor_.moveToFirst())
		{
			do {
				int status = groceries_cursor_.getInt(
						groceries_cursor_.getColumnIndex("purchaseStatus")
						);

				// An unpurchased item (status 1) after an item with any other status means the
				// rows are out of order. statusCheck starts at 1, so unpurchased items at the top
				// never trigger renumbering.
				if (statusCheck != 1 && status == 1){ 
					isChange = true;
					break;
				}
				statusCheck = status;												
			} while (groceries_cursor_.moveToNext());

		}

		// The order is out of date: renumber the sequence status of the items
		if (isChange){ 
			// Renumber the items of every store
			Cursor cursor_add = getContentResolver().query(Stores.CONTENT_URI, null, null, null, null);
			if (cursor_add.moveToFirst()) {
				do {
					int shop = cursor_add.getInt(
							cursor_add.getColumnIndex("_id"));
					// Store 1 is skipped. It is the id prepare mode resets SORT_SHOP_ID to, and
					// for that id the list-wide sequence below is used instead of store rows.
					if (shop != 1){

						String selection = "shoppingList=" + list_id_
								+ " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID)"
								+ " AND (SHOPPINGLISTITEM.item = STOREITEM.item)"
								+ " AND (STOREITEM.store = " + shop + ")";

						groceries_cursor_ = managedQuery(Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null, 
								"SHOPPINGLISTITEM.purchaseStatus");	
						if (groceries_cursor_.moveToFirst())
						{
							if (groceries_cursor_.getCount() > 0)
							{ //Update items
								do {
									ContentValues values = new ContentValues();
									// The rows are ordered by purchaseStatus, so the position
									// becomes a 0-based rank. For example, statuses 1, 1, 2 get
									// sequenceStatus 0, 1, 2, which puts unpurchased items first.
									values.put("sequenceStatus", groceries_cursor_.getPosition());
									int id = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("item"));
									getContentResolver().update(StoreItem.CONTENT_URI, values, "store=" + shop + " AND (item=" + id + ")", null);
								}

								while (groceries_cursor_.moveToNext());
							}
						}
					}
				}
				while (cursor_add.moveToNext());
			}

			if (cursor_add != null) {
				cursor_add.close();
			}

			String selection = "shoppingList = " + list_id_;
			groceries_cursor_ = managedQuery(ShoppingListItems.CONTENT_URI, sProjection, selection, null, "purchaseStatus");
			if (groceries_cursor_.moveToFirst())
			{
				if (groceries_cursor_.getCount() > 0)
				{ // update items
					do {
						ContentValues values = new ContentValues();

						values.put("sequenceStatus", groceries_cursor_.getPosition());
						int id = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("item"));

						getContentResolver().update(ShoppingListItems.CONTENT_URI, values, "shoppingList=" + list_id_ + " AND (item = " + id + " )", null);
					}
					while (groceries_cursor_.moveToNext());
				}
			}

			// Reload in the order just written. Shop mode with a real store uses that store's
			// sequence; every other case uses the list's own sequence.
			if(current_mode_ == 2 && SORT_SHOP_ID != 1){ 
				selection = "shoppingList=" + list_id_
						+ " AND (SHOPPINGLISTITEM.item = PRODUCTS._ID)"
						+ " AND (SHOPPINGLISTITEM.item = STOREITEM.item)"
						+ " AND (STOREITEM.store = " + SORT_SHOP_ID + ")";

				groceries_cursor_ = managedQuery(Sorting.CONTENT_URI_THREE_TABLES, sSortingProjectionAisle, selection, null, 
						"STOREITEM.sequenceStatus");							
			}else{
				groceries_cursor_ = managedQuery(ShoppingListItems.CONTENT_URI, sProjection, "shoppingList = " + list_id_, null, "sequenceStatus");
			}
			groceries_cursor_.requery();       
		}

		is_checking_sequence_status_ = false;
	}


	private void setTaxes()
	{
		// A non-numeric preference value makes parseDouble throw.
		tax1_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax1", this));
		tax2_percent_ = Double.parseDouble(GroceryGadgetPreference.getPreferenceByName("preference_per_tax2", this));
	}

	private void startProductDetails(int position)
	{
		// This depends on getItem leaving the shared cursor on the clicked row.
		Cursor cursor = (Cursor) list_.getAdapter().getItem(position);
		long product_id = cursor.getLong(cursor.getColumnIndex("item"));

		Intent intent = new Intent(this, ProductDetailsActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("com.soldevel.android.grocerygadget.product_id", product_id);
		intent.putExtra("com.soldevel.android.grocerygadget.shoplist_id", list_id_);
		// Request code 257 separates this result from 256 (add product) and 258 (internal
		// scanner).
		startActivityForResult(intent, 257);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only a real store (id above 1) is saved. An absent key leaves the default of 1.
		if(SORT_SHOP_ID > 1){
			outState.putInt("store_id", SORT_SHOP_ID);
		}
	}

	private void prepareViews()
	{
		btn_shop_mode_ = (Button) findViewById(R.id.btn_shop_mode);
		btn_prepare_mode_ = (Button) findViewById(R.id.btn_prepare_mode);


		btn_shop_mode_.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					setActivityState(2);
					if(GroceryGadgetApplication.VERSION == 0){
						saveMoment(getString(R.string.moment_switch_prepare_shop), true);
					}
				}
				// Returning false lets the touch continue to the button's normal handling.
				return false;
			}
		});

		btn_prepare_mode_.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{			
					// This acts only when leaving shop mode. The cart summaries are hidden and the
					// store is reset to 1 before the state changes.
					if( current_mode_ == 2){ 
						summary_in_cart_.setVisibility(View.INVISIBLE);
						summary_title_cart_.setVisibility(View.INVISIBLE);
						SORT_SHOP_ID = 1;
						setActivityState(1);
						if(GroceryGadgetApplication.VERSION == 0){
							saveMoment(getString(R.string.moment_switch_prepare_shop), true);
						}
					}
				}
				return false;
			}
		});

		btn_shop_mode_.requestFocus();		

		ImageButton btn_add_product = (ImageButton) findViewById(R.id.btn_add_product);
		btn_barcode = (ImageButton) findViewById(R.id.btn_barcode);
		btn_add_product.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(GroceriesListActivity.this, MasterGroceriesListActivity.class);
				intent.putExtra("com.soldevel.android.grocerygadget.ListId", list_id_);
				startActivityForResult(intent, 256);
			}
		});

		// The barcode button works only when VERSION is not 0 and the device has a camera.
		// Otherwise it is hidden but keeps its space.
		if ((GroceryGadgetApplication.VERSION != 0) && SharedFunction.featureAvailable(getApplicationContext(), PackageManager.FEATURE_CAMERA)){
			btn_barcode.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					SharedPreferences prefs = getSharedPreferences(DONT_SHOW_PREFS, MODE_PRIVATE);
					boolean dont_show = prefs.getBoolean(DONT_SHOW_BARCODE_MSG, false);
					boolean isDeviceInRiskGroup = isRiskGroupDeviceModel();

					// Motorola devices get dialog 10 unless the user opted out in preferences or
					// this screen's flag is set.
					if (isDeviceInRiskGroup && !dont_show && !is_dont_show_choose_barcode_dialog_){
						showDialog(10);
					}else{
						if (use_zxing_){ //use external scanner
							if (is_should_show_multiscan_dialog_){
								showDialog(9);
							}
							else {
								new IntentIntegrator(GroceriesListActivity.this).initiateScan(IntentIntegrator.PRODUCT_CODE_TYPES);

							}
							// Only single scan mode records that the external scanner was used.
							if (!use_multiscan_){//single scan mode
								is_zxing_used_ = true;
							}

						}
						else {  //use internal scanner	
							// The internal scanner reads the store, the list and the add flag from
							// these static fields, so they must be set before the activity starts.
							CaptureActivity.id_store = SORT_SHOP_ID;
							CaptureActivity.list_id = list_id_;
							Intent intent = new Intent("com.soldevel.android.grocerygadget.barcode.SCAN");
							intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
							CaptureActivity.isAdd = true;
							startActivityForResult(intent, 258);
						}

					}
				}
			});
		}
		else{
			btn_barcode.setVisibility(View.INVISIBLE);
		}

		View layout = findViewById(R.id.RLayout_screen_shoppinglist);
		// 0 is View.VISIBLE.
		layout.setVisibility(0);

		button_bar_ = (LinearLayout) findViewById(R.id.done_discard_buttonbar);
		button_bar_.setVisibility(View.GONE);

		// groups panel
		group_panel_ = (LinearLayout) findViewById(R.id.group_panel);
		group_panel_.setVisibility(View.GONE);

		//Summary bar for changing modes	
		SummaryView sum_panel = (SummaryView) findViewById(R.id.summary_panel);
		sum_panel.setMode(1);
		summary_in_list_= (TextView)sum_panel.findViewById(R.id.inlist_sum);			
		summary_in_cart_= (TextView)sum_panel.findViewById(R.id.incart_sum);	
		summary_title_cart_= (TextView)sum_panel.findViewById(R.id.incart_title);
		SummaryView sum_title = (SummaryView) findViewById(R.id.summary_title);
		sum_title.setMode(2);
		title_store_head= (TextView)sum_title.findViewById(R.id.incart_title);	
		if (GroceryGadgetApplication.VERSION == 0){
			title_store_head.setVisibility(View.INVISIBLE);
		}
		title_list_name= (TextView)sum_title.findViewById(R.id.inlist_sum);
		title_store_name= (TextView)sum_title.findViewById(R.id.incart_sum);
		if (GroceryGadgetApplication.VERSION == 0){
			title_store_name.setVisibility(View.INVISIBLE);
		}

		list_shop_dialog_ = new ContextMenuDialog(this);

		drb_shop_arrow_ = getResources().getDrawable(R.drawable.shop_arrow);
		// The arrow is drawn 25 by 4 pixels.
		drb_shop_arrow_.setBounds(0,0,25,4);
	}

	public ImageButton getBarcodeButton(){
		return btn_barcode;
	}

	private void updateSequences(int from, int to)
	{
	}

	private boolean isRiskGroupDeviceModel()
	{
		// This is an exact, case-sensitive match on the manufacturer name.
		return Build.MANUFACTURER.equals("Motorola");
	}

	private boolean checkExternalScannerInstalled()
	{
		PackageManager packageManager = getPackageManager();
		boolean installed = false;
		try {
			// throws if the package is not installed
			packageManager.getInstallerPackageName("com.google.zxing.client.android");
			installed = true;
		} catch (Exception e) {
		}
		// Any exception counts as not installed.
		return installed;
	}

	private void updateCheckedItemsCounter(int status)
	{
		// Statuses 1, -4 and 4 add an unchecked item and -2 removes one; any other status leaves
		// the count as is. The count starts at 0 for each activity instance.
		if (status == 1 || status == -4 || status == 4){
			uncheckedCounter++;
		}
		else if (status == -2){
			uncheckedCounter--;
		}
		Log.e("updateCheckedItemsCounter", "Unchecked counter " + uncheckedCounter);
		// Any pending completion report is cancelled on every change. It fires only if the counter
		// is 0 and stays unchanged for 2 seconds.
		msg_handler_.removeMessages(518);
		if (uncheckedCounter == 0){
			// every item is handled: report the completed list with delay
			Message msg = msg_handler_.obtainMessage(518);
			msg.arg1 = 0;
			msg.obj = getResources().getString(R.string.moment_completing_list);
			msg_handler_.sendMessageDelayed(msg, 2000L);
		}
	}

	public class GroceriesAdapter extends BaseAdapter implements SectionIndexer, TouchInterceptorPlusPinnedHeader.PinnedHeaderAdapter
	{
		private class GroceriesDataSetObserver extends DataSetObserver
		{
			Context context_;

			public GroceriesDataSetObserver(Context context)
			{
				context_ = context;
			}

			@Override
			public void onChanged()
			{
				super.onChanged();
				countBind = 0;
				// The summary is refreshed only when no animation or reordering is under way, and
				// only after a 500 ms delay.
				if(!isAnimate && !is_changing_items_order_){
					// set summary for actual list with delay
					msg_handler_.postDelayed(set_summary_task_, 500L);
				}
			}
		}

		private Cursor cursor_;
		private CountDownTimer timerUserActive;

		private final String[] sProductProjection = { "_id", "name", "category", "price", 
			"image", "imageUri", "coupon", "useTax1", "useTax2" };

		private final HashMap<Integer, Integer> sStatusImages = new HashMap<Integer, Integer>();

		private Context context_;
		private LayoutInflater inflater_;
		private DataSetObserver mDataSetObserver;
		private Resources res_;

		/**
		 * These keys are purchaseStatus values mapped to their checkbox images.
		 */
		public GroceriesAdapter(Context context, Cursor cursor)
		{
			sStatusImages.put(1, R.drawable.checkbox_mark_empty);
			sStatusImages.put(2, R.drawable.checkbox_mark_blue);
			sStatusImages.put(4, R.drawable.checkbox_mark_red);
			context_ = context;
			inflater_ = LayoutInflater.from(context);
			mDataSetObserver = new GroceriesDataSetObserver(context);
			registerDataSetObserver(mDataSetObserver);
			res_ = context.getResources();
			setCursor(cursor);
		}

		public void setCursor(Cursor c)
		{
			// A null cursor is ignored and the previous one is kept.
			if (c != null){
				cursor_ = c;
			}
		}

		/**
		 * As a side effect, this moves the cursor to the chosen item position. It returns null
		 * once the cursor is closed.
		 */
		public Cursor getCursor()
		{
			if (cursor_ != null && !cursor_.isClosed()){
				cursor_.moveToPosition(choosed_item_position_);
				return cursor_;
			}
			return null;
		}

		@Override
		public int getCount()
		{
			// The row count comes from arrList, not from the cursor. It is 0 while arrList is
			// null.
			return arrList != null ? arrList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// The same cursor is returned each time, moved to the position. Callers must read it
			// before the next getItem or getCursor call moves it again.
			if (cursor_ != null){
				cursor_.moveToPosition(position);
				return cursor_;
			}
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			long id = 0L;
			try {
				// This returns 0 when the cursor is null, closed, or cannot reach the position,
				// and also when its data is stale.
				if (cursor_ != null && !cursor_.isClosed() && cursor_.moveToPosition(position)){
					id = cursor_.getLong(cursor_.getColumnIndexOrThrow("_id"));
				}
			} catch (StaleDataException e) {
				GroceryGadgetLog.Log("ERROR: GroceriesListActivity getItemId(): getItemId() failed: " + e.toString());
			}
			return id;
		}
	}

}
