/*
 * Shows the stored shopping lists from the ShoppingLists provider, ordered by their sequence
 * column, and lets the user open, rename, delete, reorder and add lists. A tap opens
 * GroceriesListActivity. A long tap opens a context-menu dialog whose actions come back through
 * onItemClick. The options menu switches into a manage mode. In that mode drags call the drop
 * listener to rewrite sequences, and delete icons remove rows at once while keeping their values.
 * Done then deletes the lists' items, or Revert re-inserts the rows. Static fields (list_,
 * adapter_, connection_status_, is_delete_list_) let the static updateAfterSync reach the latest
 * instance and keep the group status across recreation.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GroceryGadget's shopping lists screen
 * 
 * Shows created shopping lists.
 * This screen is also used for creation of new shopping list.
 */
public class ShoppingListsActivity 
	extends BaseActivity
	implements ContextMenuDialog.OnItemClickListener
{
    /**
     * Prefix for the log messages this screen writes through GroceryGadgetLog.
     */
    private static final String CLASSNAME = "ShoppingListsActivity";

	/**
	 * Sentinel meaning no row has been chosen by a long tap; the edit, delete and open paths check
	 * against it before asking the list for an item id.
	 */
	private static final int INVALID_ITEM_POSITION = -1;

	// Activity request names
	private static final int REQUEST_NEW_LIST_NAME = 1;
	/**
	 * These request codes are matched in onActivityResult to decide which returned extras to read.
	 */
	private static final int REQUEST_UPDATE_LIST_NAME = 2;
	private static final int REQUEST_MODIFY_GROUP_STATUS = 3;
	/**
	 * Passed when opening a list in GroceriesListActivity; onActivityResult has no case for it, so
	 * that result falls to the default branch.
	 */
	public static final int REQUEST_SHOP_SORT_ID = 4;

		
	// Context menu action ids for this activity
	private static final int VIEW_LIST_ACTION = 1;
	/**
	 * Action ids given to ContextMenuAdapter.MenuItem in onCreateDialog and matched again in
	 * onItemClick.
	 */
	private static final int EDIT_LIST_ACTOIN = 2;
	private static final int DELETE_LIST_ACTOIN = 3;
	
	// Groups dialog status codes
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_NOT_IN_GROUP = 2;
	public static final int STATUS_NETWORK_NOT_REACHABLE = 3;
	public static final int STATUS_SERVER_NOT_REACHABLE = 4;
	/**
	 * Static, so the last status survives a new instance; onCreate re-applies it to the fresh
	 * views through setConnectionStatus, starting from not-in-group.
	 */
	public static int connection_status_ = STATUS_NOT_IN_GROUP;
	
	// Dialog ids
	public static final int DLG_UPGRADINGDATABASE = 2;
	/**
	 * Ids for showDialog and onCreateDialog; each of the three public ones has a matching getter
	 * below that returns its dialog instance.
	 */
	private static final int DLG_ITEMOPERATIONS = 1;
	public static final int DLG_OUTOFDATE_ALERT = 3;
	private static final int DLG_ATTENTION_DELETE_LIST = 4;
	public static final int DLG_LONG_DATA_PROGRESS = 5;
	private static final int DLG_FINISH_BY_EXCEPTION = 6;

    // Data arrays
    private static final String[] sProjection = new String[] {
        "_id",
        "name",
        "sequence"
    };

    /**
     * Columns for the per-row count query in bindView; only the number of returned rows is used.
     */
    private static final String[] sItemsProjection = new String[] {
    	"_id",
    	"shoppingList"
    };
	
	// Internal state data
	/**
	 * Position of an item choosed in the list 
	 */
	private int choosed_item_position_ = INVALID_ITEM_POSITION;
	/**
	 * Last item-operations dialog built; onCreateDialog declares a local with the same name, so it
	 * writes this field through this.
	 */
	private AlertDialog context_menu_;
	// used in modes when we are deleting shiping lists or editing lists
	private ArrayList<ContentValues> deleted_items_;
	/**
	 * deleted_ids_ and deleted_items_ gain one entry each per delete-icon tap, so index i in one
	 * matches index i in the other, which completeListDeletion relies on. Both are allocated in
	 * onCreate and cleared whenever manage mode ends.
	 */
	private ArrayList<Long> deleted_ids_;
	// cleared when list deletion is completed or reverted
	public static boolean is_delete_list_ = false;
	/**
	 * True while in manage mode; it changes how newView lays out rows, whether bindView counts
	 * items, what a tap does, which menu items show and which delete message is built.
	 */
	private boolean is_edit_mode_ = false;
	// for reestablishing in a revert operation
	private HashMap<Long, Long> old_lists_sequence_ = new HashMap<Long, Long>();
	
	/**
	 * Singletons taken in onCreate and used for group joining and foreground tracking.
	 */
	private Cabinet cabinet_;
	private UpdateEngine uengine_;
	
	// Dialogs
	private AlertDialog attention_delete_list_;
	/**
	 * The next three are created in onCreateDialog and stay null until their dialog is first
	 * shown; the public getters hand them out.
	 */
	private Dialog dlg_outofdate_alert_;
    private ProgressDialog dlg_upgradingdb_;
    private ProgressDialog dlg_long_data_upgradingdb_;
	/**
	 * Set in onCreate; updateAfterSync only tests it for null and then works through list_.
	 */
	private static CursorAdapter adapter_;

	/**
	 * Static so updateAfterSync can reach the list view of the most recently created instance.
	 */
	private static ListView list_;
	private TextView txt_connection_status_;
	private ImageView img_connection_status_;
	/**
	 * The Done/Revert bar is visible only in manage mode, and the group status panel is hidden for
	 * the same span.
	 */
	private LinearLayout button_bar_;
	private LinearLayout group_status_panel_;
	private Button btn_done_;
	private Button btn_revert_;

	/**
	 * Builds the screen in this order: layout, Done and Revert handlers, status views, the
	 * pending-deletion arrays, the list query and adapter, then the Cabinet and UpdateEngine
	 * singletons. When VERSION is 0 it finishes by opening the single list straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GroceryGadgetLog.Log(CLASSNAME + " onCreate()  Start");

		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_shoppinglist);
        // for button_change_mode purposes
        button_bar_ = (LinearLayout)findViewById(R.id.done_discard_buttonbar);
        // A new instance starts outside manage mode, so the bar starts hidden.
        if (!is_edit_mode_)
        	button_bar_.setVisibility(Button.INVISIBLE);
        
        group_status_panel_ = (LinearLayout)findViewById(R.id.group_panel);
        // Button of done for situations when you are in delete lists mode
    	btn_done_ =(Button)findViewById(R.id.btn_done_edit_lists);
    	// Done asks for confirmation only when rows were removed; the dialog's Delete button then
    	// runs completeListDeletion, otherwise manage mode ends at once.
    	btn_done_.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// if any list was deleted, dialog should be shown
    			if (deleted_ids_.size() > 0)
					showDialog(DLG_ATTENTION_DELETE_LIST);
    			else// Else just return to manage lists mode
    			{
					((TouchInterceptor)list_).setDropListener(null);
    				is_delete_list_ = false;
                    is_edit_mode_ = false;
                    // Setting the same adapter again makes the ListView drop its recycled rows and
                    // call newView anew, so rows are rebuilt with the layout for the new mode.
                    list_.setAdapter(list_.getAdapter());
                    button_bar_.setVisibility(Button.INVISIBLE);
        			group_status_panel_.setVisibility(View.VISIBLE);
        			deleted_items_.clear();
        			deleted_ids_.clear();
    			}
    		}
    	});
    	
    	// revert changes in manage lists mode
    	btn_revert_ =(Button)findViewById(R.id.btn_discard_edit_lists);
    	// Revert re-inserts the removed rows first, so the cursor walked below includes them
    	// before sequences are restored.
    	btn_revert_.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
				revertListDeletion();
				try
				{
					// Filled only when manage mode was entered; the stored values are the
					// positions written then, so this brings back that order.
					if (!old_lists_sequence_.isEmpty())
					{
						// Set the old values of sequence for lists
						Cursor cursor = ((CursorAdapter)list_.getAdapter()).getCursor();
						ContentValues values = new ContentValues();
						ContentResolver resolver = getContentResolver();
				        String where = "_id = ?";
				        String[] wherearg = new String[1];
						// Walks as many cursor rows as stored entries and looks each row's old
						// sequence up by _id; for example ids 7 and 9 stored as 7→0 and 9→1 get
						// sequences 0 and 1 again.
						int listSize = old_lists_sequence_.size();
						int idcolidx = cursor.getColumnIndexOrThrow("_id");
						for (int count = 0; count < listSize; count++)
						{
							cursor.moveToPosition(count);
							values.put("sequence", old_lists_sequence_.get(cursor.getLong(idcolidx)));
							wherearg[0] = cursor.getString(idcolidx);
							resolver.update(ShoppingLists.CONTENT_URI, values, where, wherearg);
						}
						
						old_lists_sequence_.clear();
					}
				}
				catch (Exception e)
				{
					// A failing cursor is logged and the restore skipped, but the code below still
					// leaves manage mode.
					GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " btn_revert_.onClick(): cursor.getColumnIndexOrThrow() or .getCursor() failed: " + e.toString());	
				}
				
				((TouchInterceptor)list_).setDropListener(null);
				list_.setAdapter(list_.getAdapter());
				button_bar_.setVisibility(Button.INVISIBLE);
				group_status_panel_.setVisibility(View.VISIBLE);
				deleted_items_.clear();
				deleted_ids_.clear();
    		}
    	});

		txt_connection_status_ = (TextView)findViewById(R.id.group_status_text);
		img_connection_status_ = (ImageView)findViewById(R.id.group_status_image);
		
		// The views are new, so the status kept in the static field is drawn again.
		setConnectionStatus(connection_status_);
    	
   		// Allocated after the button handlers are installed, but those handlers only run on a
   		// later click.
   		deleted_ids_ = new ArrayList<Long>();
    	deleted_items_ = new ArrayList<ContentValues>();

		Cursor cursor = null;
		String where = null;
		// With VERSION 0 the query keeps only the row with the lowest sequence, so the screen
		// holds a single list; the add and manage menu items are hidden in that case as well.
		if (GroceryGadgetApplication.VERSION == 0)
			where = "sequence=(SELECT MIN(SEQUENCE) FROM SHOPPINGLISTS)";
		try 
    	{
			// managedQuery ties the cursor to the activity lifecycle. On SQLiteException the
			// cursor stays null, the adapter is built on null, and the error dialog closes the
			// activity when OK is pressed.
			cursor = managedQuery(ShoppingLists.CONTENT_URI, sProjection, where, null, "sequence");
        } 
		catch (SQLiteException e)
		{
			showDialog(DLG_FINISH_BY_EXCEPTION);
		}
	
        ListAdapter adapter = new ShoppingListsAdapter(this, cursor);
    	
        // The layout's list is a TouchInterceptor; no drop listener is set until manage mode
        // installs dropListener_.
        list_ = (ListView)findViewById(android.R.id.list);
        list_.setAdapter(adapter);
		list_.setOnItemClickListener(new OnSListItemClickListener());
		list_.setOnItemLongClickListener(new OnSListItemLongClickListener());
		((TouchInterceptor)list_).setDropListener(null);
        
    	uengine_ = UpdateEngine.getInstance();

        cabinet_ = Cabinet.getInstance();
        // Registers this activity with the Cabinet singleton and calls initFields when
        // isSharecodeNull reports true.
        cabinet_.setActivityInstance(this);
        if (cabinet_.isSharecodeNull())
        {
        	Log.i(CLASSNAME, "initFields");
        	cabinet_.initFields();
        }
        
        // Store current cursorAdapter instance
        adapter_ = (CursorAdapter)adapter;

		// With VERSION 0 the only list is at position 0 and is opened immediately, provided the
		// query returned a row.
		if (GroceryGadgetApplication.VERSION == 0)
		{
			if (cursor != null && cursor.getCount() > 0)
				startGroceriesListActivity(0);
		}
	}

	/**
	 * Runs on every showDialog; the item-operations dialog takes the name at the adapter cursor's
	 * current position as its title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch(id)
		{
		case DLG_ITEMOPERATIONS:
			dialog.setTitle(getColumnValue("name"));
			break;
		default:
			break;
		}
	}

	/**
	 * Called once per id until removeDialog; the local context_menu_ shadows the field, and every
	 * branch leaves the dialog to return in it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Resources res = getResources();
		Dialog context_menu_;
		ArrayList<ContextMenuAdapter.MenuItem> menu_items_ = new ArrayList<ContextMenuAdapter.MenuItem>();

		switch(id)
		{
		case DLG_ITEMOPERATIONS:
			menu_items_.add(new ContextMenuAdapter.MenuItem(VIEW_LIST_ACTION, res, R.string.menu_item_view_list, android.R.drawable.ic_menu_view));
			menu_items_.add(new ContextMenuAdapter.MenuItem(EDIT_LIST_ACTOIN, res, R.string.menu_item_edit_list, android.R.drawable.ic_menu_edit));
			menu_items_.add(new ContextMenuAdapter.MenuItem(DELETE_LIST_ACTOIN, res, R.string.menu_item_delete_list, android.R.drawable.ic_menu_delete));
			ContextMenuDialog context_menu_dialog_ = new ContextMenuDialog(this);
			context_menu_dialog_.setItems(menu_items_, this);
			context_menu_dialog_.setTitle(R.string.app_name);
			context_menu_dialog_.setCancelable(true);
			this.context_menu_ = context_menu_dialog_.create();
			context_menu_ = this.context_menu_;
			break;
		case DLG_UPGRADINGDATABASE:
			// onKeyDown returns true for every key, Back included, so the user cannot close this
			// progress dialog.
			dlg_upgradingdb_ = new ProgressDialog(this)
        	{
        		@Override 
        		public boolean onKeyDown(int keyCode, KeyEvent event)
        		{
        			return true;
        		}
        	};
        	dlg_upgradingdb_.setMessage(getResources().getString(R.string.msg_upgrading_database));   
			context_menu_ = dlg_upgradingdb_;
			break;
		case DLG_OUTOFDATE_ALERT:
			dlg_outofdate_alert_ = new Dialog(this);
			dlg_outofdate_alert_.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg_outofdate_alert_.setContentView(R.layout.out_of_date_alert);
			context_menu_ = dlg_outofdate_alert_;		
			break;
		case DLG_ATTENTION_DELETE_LIST:
			// The message is fixed when the dialog is built; both buttons remove it, so the next
			// showDialog rebuilds it with the current message.
			context_menu_ = createWarningDeleteIndepentStore();
			break;
        case DLG_LONG_DATA_PROGRESS:
        	dlg_long_data_upgradingdb_ = new ProgressDialog(this)
        	{
        		@Override 
        		public boolean onKeyDown(int keyCode, KeyEvent event)
        		{
        			return true;
        		}
        	};
        	dlg_long_data_upgradingdb_.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	dlg_long_data_upgradingdb_.setMessage(getResources().getString(R.string.msg_downlading_database));
			context_menu_ = dlg_long_data_upgradingdb_;
			break;
		case DLG_FINISH_BY_EXCEPTION:
			// Not cancelable; the only way out is OK, which finishes the activity.
			context_menu_ = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(android.R.string.dialog_alert_title)
			.setCancelable(false).setMessage(R.string.msg_db_creation_error).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() 
					{
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
					}).create();
			break;
		default:
			// Unknown ids return null, so showDialog creates nothing for them.
			context_menu_ = null;
			break;
		}
		return context_menu_;
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    	super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.shoppinglists, menu);
		return true;
	}
	
    /**
     * Manage lists is shown only outside manage mode and only when VERSION is not 0; add is hidden
     * for VERSION 0.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
    	super.onPrepareOptionsMenu(menu);
		if (!is_edit_mode_ && GroceryGadgetApplication.VERSION != 0)
			menu.findItem(R.id.menu_item_manage_lists).setVisible(true);
		else
			menu.findItem(R.id.menu_item_manage_lists).setVisible(false);
		// If android version - hide add shopping list button
		if (GroceryGadgetApplication.VERSION == 0)
			menu.findItem(R.id.menu_item_add).setVisible(false);
		return true;
    }
    
    /**
     * Returns false for ids it does not handle, and true after starting or switching for the ones
     * it does.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean result = true;
	    switch (item.getItemId())
		{
		case R.id.menu_item_add:
			{
				// TextFieldEditActivity returns the entered name in the TextField extra, which
				// onActivityResult inserts as a new list.
				final Intent intent = new Intent(this, TextFieldEditActivity.class);
		    	intent.putExtra("com.soldevel.android.grocerygadget.WindowTitle", R.string.wnd_title_new_shoppinglist);
				intent.putExtra("com.soldevel.android.grocerygadget.TypeField", 1);
				intent.setAction(Intent.ACTION_INSERT);
				startActivityForResult(intent, REQUEST_NEW_LIST_NAME);
			}
		    break;
		case R.id.menu_item_manage_lists:
			{
				// Set before re-setting the adapter so newView builds the manage-mode row layout.
				is_edit_mode_ = true;
				
				((TouchInterceptor)list_).setDropListener(dropListener_);
				list_.setAdapter(list_.getAdapter());
				old_lists_sequence_.clear();
				// Need to store the old values of sequence for each list
				Cursor cursor = ((CursorAdapter)list_.getAdapter()).getCursor();
				int listSize = cursor.getCount();
				int idcolidx = cursor.getColumnIndexOrThrow("_id");
				for (int count = 0; count < listSize; count++)
				{
					cursor.moveToPosition(count);
					// The drop listener takes the sequences for list positions, and new lists have
					// none yet, so each list gets its position, which Cancel brings back
					old_lists_sequence_.put(cursor.getLong(idcolidx), (long)count);
					ContentValues position = new ContentValues();
					position.put("sequence", count);
					getContentResolver().update(ContentUris.withAppendedId(ShoppingLists.CONTENT_URI, cursor.getLong(idcolidx)), position, null, null);
				}
				// Requery so the cursor holds the new sequences before any drop reads them.
				cursor.requery();
				button_bar_.setVisibility(Button.VISIBLE);
				group_status_panel_.setVisibility(View.GONE);
			}
			break;
		case R.id.menu_item_groups:
		    Intent group_intent = new Intent(this, GroupAccountActivity.class);
		    startActivityForResult(group_intent, REQUEST_MODIFY_GROUP_STATUS);
			break;
		case R.id.menu_item_setting_app:
			Intent intent_setting = new Intent(this, GroceryGadgetPreference.class);
			startActivity(intent_setting);		
			break;
		case R.id.menu_information:
			
			Intent intent_info = new Intent(this, GroceryGadgetInfo.class);
			startActivity(intent_info);
			break;
		default:
		    result = false;
		    break;
		}
		return result;
	}

	/**
	 * Dispatches on the request code; new and renamed names are written to the ShoppingLists
	 * provider, and a group result sets sync state and may start a join.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case REQUEST_NEW_LIST_NAME:
			if (Activity.RESULT_OK == resultCode && null != data)
			{
				// The name comes back as a CharSequence extra and is converted to a String before
				// use.
				String name = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
				if (null != name)
				{
					ContentValues values = new ContentValues();
					values.put("name", name);
					// Only the name is inserted; the sequence is left to whatever the provider
					// fills in.
					getContentResolver().insert(ShoppingLists.CONTENT_URI, values);
					values.clear();
					if (GroceryGadgetApplication.VERSION == 0)
					{
						saveMoment(getResources().getString(R.string.moment_change_shopping_list), true);
					}
				}
			}
			break;
		case REQUEST_UPDATE_LIST_NAME:
			if (Activity.RESULT_OK == resultCode && null != data)
			{
				String name = data.getCharSequenceExtra("com.soldevel.android.grocerygadget.TextField").toString();
				// Long.MIN_VALUE marks a missing FieldId extra, and the update is skipped in that
				// case.
				long id = data.getLongExtra("com.soldevel.android.grocerygadget.FieldId", Long.MIN_VALUE);
				if (null != name && Long.MIN_VALUE != id)
				{
					Uri uri = ContentUris.withAppendedId(ShoppingLists.CONTENT_URI, id);
					if (null != uri)
					{
						ContentValues values = new ContentValues();
						values.put("name", name);
						getContentResolver().update(uri, values, null, null);
						values.clear();
						if (GroceryGadgetApplication.VERSION == 0)
							saveMoment(getResources().getString(R.string.moment_change_shopping_list), true);
					}
				}
			}
			// The chosen position is cleared after any rename result, accepted or not.
			choosed_item_position_ = INVALID_ITEM_POSITION;
			// In manage mode with pending deletions, rows are rebuilt so they keep the manage
			// layout.
			if (is_edit_mode_ && !deleted_items_.isEmpty())
					list_.setAdapter(list_.getAdapter());
			break;
		case REQUEST_MODIFY_GROUP_STATUS:
			if (Activity.RESULT_OK == resultCode && null != data)
			{
				// Any OK result marks the first sync in the SyncState preferences. ButtonIndex 1
				// calls joinUsedGroup and 3 calls joinEmptyGroup with the uploading message; any
				// other index stops after the flags.
				int button_index = data.getIntExtra("com.soldevel.android.grocerygadget.ButtonIndex", -1);
		    	Cabinet.is_first_sync_now_ = true;
		    	SharedPreferences prefs = this.getSharedPreferences("SyncState", 0); 
		    	SharedPreferences.Editor editor = prefs.edit();
		    	editor.putInt("first_sync", 1);
		    	editor.commit();
				if (button_index == 1)
				{
					showDialog(DLG_UPGRADINGDATABASE);
	                cabinet_.joinUsedGroup();
				}
				else if (button_index == 3)
				{
					showDialog(DLG_UPGRADINGDATABASE);
		        	// showDialog has created or reused dlg_upgradingdb_ by this point, so its
		        	// message can be replaced.
		        	dlg_upgradingdb_.setMessage(getResources().getString(R.string.msg_uploading_database));   
		            cabinet_.joinEmptyGroup();
				}
			}
			break;
		default:
			break;
		}
    }

	/**
	 * Handles the three actions of the long-tap dialog for the row whose position
	 * OnSListItemLongClickListener stored.
	 */
	@Override
	public void onItemClick(ContextMenuAdapter.MenuItem item)
	{
		switch (item.getId())
		{
		case VIEW_LIST_ACTION:
			// Opening a list leaves choosed_item_position_ as it is; only edit and delete reset
			// it.
			startGroceriesListActivity(choosed_item_position_);
			break;
		case EDIT_LIST_ACTOIN:
			if (INVALID_ITEM_POSITION != choosed_item_position_)
			{
				long id = list_.getItemIdAtPosition(choosed_item_position_);				
				if (Long.MIN_VALUE != id)
				{
					final Intent intent = new Intent(this, TextFieldEditActivity.class);
					intent.setAction(Intent.ACTION_EDIT);
			    	intent.putExtra("com.soldevel.android.grocerygadget.WindowTitle", R.string.wnd_title_edit_shoppinglist);
					intent.putExtra("com.soldevel.android.grocerygadget.TextField", getColumnValue("name"));
					intent.putExtra("com.soldevel.android.grocerygadget.FieldId", id);
					intent.putExtra("com.soldevel.android.grocerygadget.TypeField", 1);
					startActivityForResult(intent, REQUEST_UPDATE_LIST_NAME);
				}
				choosed_item_position_ = INVALID_ITEM_POSITION;
			}
			break;
		case DELETE_LIST_ACTOIN:
			{
				// attention_delete_list_ is removed after each button press, so this refresh only
				// matters while an earlier dialog is still cached; otherwise the message is built
				// in createWarningDeleteIndepentStore.
				if (null != attention_delete_list_)				
				{
					String message = getMessageDialogDeleteList();
					attention_delete_list_.setMessage(message);
				}
			}
			
			showDialog(DLG_ATTENTION_DELETE_LIST);
			break;
		}
	}
	// Method generate message depending on title list
	private String getMessageDialogDeleteList()
	{
		String string;
		if (null != list_ && list_.getCount() != 0)
		{
			// The name is read by asking the adapter for a fresh view of the chosen row and taking
			// its title text; an empty list gives a single space.
			TextView view_name = 
				(TextView)list_.getAdapter().getView(choosed_item_position_, null, list_).
				findViewById(R.id.list_title);
			String name = view_name.getText().toString();
			string = getString(R.string.attention_delete_list, name);
		}
		else
			string = " ";
		return string;
	}
	
	// Method generate message depending on quantity lists
	private String getMessageDialogDeleteSeveralLists()
	{
		// The count is put into the string resource; when it is exactly 1 the last two characters
		// of the formatted message are dropped.
		String delete_quantity = String.valueOf(deleted_ids_.size());
		String message = getString(R.string.attention_delete_several_lists, delete_quantity);
		if (Integer.valueOf(delete_quantity) == 1)
			message = message.substring(0, message.length() - 2);
		return message;
	}

	/**
	 * One dialog serves both the single delete from the long-tap menu and the batch confirmation
	 * from Done, chosen by is_edit_mode_ both for the message and for the Delete action.
	 */
	private Dialog createWarningDeleteIndepentStore()
	{
		String message;
		if (is_edit_mode_)
			message = getMessageDialogDeleteSeveralLists();
		else
			message = getMessageDialogDeleteList();
		
		attention_delete_list_ = new AlertDialog.Builder(this).
		setIcon(android.R.drawable.ic_dialog_alert).
		setTitle(android.R.string.dialog_alert_title).
		setMessage(message).
		setPositiveButton(R.string.text_Delete,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// In manage mode the list rows were already deleted when their icons were tapped,
				// so Delete finishes the batch; otherwise the chosen list is deleted here.
				if (is_edit_mode_)
					completeListDeletion();
				else if (INVALID_ITEM_POSITION != choosed_item_position_)
				{
					long id = list_.getItemIdAtPosition(choosed_item_position_);
					if (Long.MIN_VALUE != id)
					{
						Uri uri = ContentUris.withAppendedId(ShoppingLists.CONTENT_URI, id);
						if (null != uri)
						{
							ContentResolver resolver = getContentResolver();
							// A single delete removes the list row and then every item whose
							// shoppingList column equals the list id.
							resolver.delete(uri, null, null);
							resolver.delete(ShoppingListItems.CONTENT_URI, 
									   "shoppingList=" + id, null);
						}
						
					}
					choosed_item_position_ = INVALID_ITEM_POSITION;
					list_.setAdapter(list_.getAdapter());
				}
				// Dismissed and then removed, so the next showDialog rebuilds the dialog with a
				// fresh message.
				dismissDialog(DLG_ATTENTION_DELETE_LIST);
				removeDialog(DLG_ATTENTION_DELETE_LIST);
			}
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dismissDialog(DLG_ATTENTION_DELETE_LIST);
				removeDialog(DLG_ATTENTION_DELETE_LIST);
			}
		})
 		.create();
		return attention_delete_list_;
	}
	
	/**
	 * Opens GroceriesListActivity with the row's id in the ListId extra when the position is
	 * valid; the return value is always false.
	 */
	private boolean startGroceriesListActivity(int choosedItemPosition)
	{
		if (INVALID_ITEM_POSITION != choosedItemPosition)
		{
			long id = list_.getItemIdAtPosition(choosedItemPosition);                
			if (Long.MIN_VALUE != id)
			{
				final Intent intent = new Intent(this, GroceriesListActivity.class);
				intent.putExtra("com.soldevel.android.grocerygadget.ListId", id);
		    	startActivityForResult(intent, REQUEST_SHOP_SORT_ID);
			}
		}
		return false;
	}

	// Moves a dragged list and renumbers the sequence of the lists in between
	private TouchInterceptor.DropListener dropListener_ = new TouchInterceptor.DropListener()
	{
		// Moves the row at position from to position to. The moved row takes the stored sequence
		// of the target row, and every row it passes takes the stored sequence of its neighbour on
		// the side the moved row came from, so sequences that no longer equal positions (after a
		// delete) keep their order. Example: dragging from 1 to 3 gives row 1 the sequence of
		// row 3, row 2 that of row 1 and row 3 that of row 2.
		public void drop(int from, int to)
		{                
			// All sequences are read from this cursor, which is requeried only at the end, so
			// every read sees the values from before the drop even after earlier updates were
			// written. Example for an upward drag from 3 to 1: row 3 takes row 1's sequence, row 2
			// takes row 3's and row 1 takes row 2's.
			Cursor c = ((CursorAdapter)list_.getAdapter()).getCursor();
			ContentValues values = new ContentValues();
			ContentResolver resolver = getContentResolver();
	        String where = "_id = ?";
	        String[] wherearg = new String[1];
	        int colidx = c.getColumnIndexOrThrow("sequence");
	        int idcolidx = c.getColumnIndexOrThrow("_id");
	        
			if (from < to)
			{
				c.moveToPosition(to);
				long toidx = c.getLong(colidx);
				c.moveToPosition(from);
				values.put("sequence", toidx);
				wherearg[0] = c.getString(idcolidx);
				resolver.update(ShoppingLists.CONTENT_URI, values, where, wherearg);
				for(int i = from + 1; i <= to; i++)
				{
					c.moveToPosition(i - 1);
					values.put("sequence", c.getLong(colidx));
					c.moveToPosition(i);
					wherearg[0] = c.getString(idcolidx);
					resolver.update(ShoppingLists.CONTENT_URI, values, where, wherearg);
				}
			} 
			else if (from > to)
			{
				c.moveToPosition(to);
				long toidx = c.getLong(colidx);
				c.moveToPosition(from);
				values.put("sequence", toidx);
				wherearg[0] = c.getString(idcolidx);
				resolver.update(ShoppingLists.CONTENT_URI, values, where, wherearg);
				for (int i = from - 1; i >= to; i--)
				{
					c.moveToPosition(i + 1);
					values.put("sequence", c.getLong(colidx));
					c.moveToPosition(i);
					wherearg[0] = c.getString(idcolidx);
					resolver.update(ShoppingLists.CONTENT_URI, values, where, wherearg);
				}
			}
			c.requery();
	        ((CursorAdapter)list_.getAdapter()).notifyDataSetChanged();
	     }
	};

	
	/**
	 * No moveToPosition is made, so the value comes from whatever row the adapter cursor was last
	 * positioned on.
	 */
	private CharSequence getColumnValue(String columnName)
	{
		ShoppingListsAdapter adapter = (ShoppingListsAdapter)list_.getAdapter();
		Cursor cursor; 
		cursor = adapter.getCursor();
		return cursor.getString(cursor.getColumnIndex(columnName));
	}
	
	/**
	 * Stores the code in the static field and sets the matching text and lamp image; an unknown
	 * code is stored but leaves the views unchanged.
	 */
	public void setConnectionStatus(int connection_status)
	{
		if (connection_status_ != connection_status)
			connection_status_ = connection_status;
		
		switch(connection_status_)
		{
		case STATUS_CONNECTED:
			txt_connection_status_.setText(R.string.group_connected);
			img_connection_status_.setImageResource(R.drawable.green_lamp); 
			break;
		case STATUS_NOT_IN_GROUP:
			txt_connection_status_.setText(R.string.group_status_not_in);
			img_connection_status_.setImageResource(R.drawable.red_lamp); 
			break;
		case STATUS_NETWORK_NOT_REACHABLE:
			txt_connection_status_.setText(R.string.group_status_net_not_reachable);
			img_connection_status_.setImageResource(R.drawable.yellow_lamp); 
			break;
		case STATUS_SERVER_NOT_REACHABLE:
			txt_connection_status_.setText(R.string.group_status_serve_not_reachable);
			img_connection_status_.setImageResource(R.drawable.yellow_lamp); 
			break;
		default:
			break;
		}
	}

	public Dialog getOutOfDateAlertDialog() 
	{
		return dlg_outofdate_alert_;
	}
	
	public ProgressDialog getUpgradingDialog() {
		return dlg_upgradingdb_;
	}
	
	public ProgressDialog getLongDataUpgradingDialog() {
		return dlg_long_data_upgradingdb_;
	}

	@Override
	protected void onPause()
	{
		super.onPause();		
	}

	/**
	 * Sets orientation before super.onResume and marks this screen as foreground 2 in
	 * UpdateEngine; when Cabinet reports not valid, the long progress dialog is removed and the
	 * list re-enabled.
	 */
	@Override
	public void onResume()
	{
		SharedFunction.setOrientation(this);
		super.onResume();
		uengine_.setForegroundActivity(2);
		Log.w("LISTS", "ON RESUME");

		if (!cabinet_.isValid()) 
		{
			removeDialog(ShoppingListsActivity.DLG_LONG_DATA_PROGRESS);
			list_.setEnabled(true);
		}
	}
	
	/**
	 * Clears the foreground marker only if it is still 2, so a marker set meanwhile by another
	 * screen is kept.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (uengine_.getForegroundActivity() == 2)
			uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);
		Log.w("LISTS", "ON STOP");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	/**
	 * Static, so it can be called without an instance; it requeries the list cursor, rebuilds rows
	 * and posts a redraw, and any exception is dropped.
	 */
	public static void updateAfterSync() {
		Log.w("LISTS", "UPDATE AFTER SYNC");
		try
		{
			if (adapter_ != null)
			{
				((ShoppingListsAdapter)list_.getAdapter()).getCursor().requery();
				list_.setAdapter(list_.getAdapter());
				list_.postInvalidate();
			}
		}
		catch (Exception e)
		{
			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// When we deleting multiple lists
	private void completeListDeletion(){
		// For each pending deletion, the Cabinet is told the list's name and then the list's items
		// are deleted; the list rows themselves were deleted when their icons were tapped. A
		// Cabinet exception is printed and the item delete still runs.
		is_delete_list_ = false;
		is_edit_mode_ = false;
		
		for(int i = 0; i < deleted_ids_.size(); i++)
		{
			try {
				cabinet_.didRemoveShopListWithName(deleted_items_.get(i).getAsString("name"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Delete the items of the removed list
			Uri uri = ContentUris.withAppendedId(ShoppingLists.CONTENT_URI, deleted_ids_.get(i));
            // The list URI is only checked for null; the delete itself targets the items URI,
            // filtered by shoppingList.
            if (null != uri)
            {
            	ContentResolver resolver = getContentResolver();
            	resolver.delete(ShoppingListItems.CONTENT_URI, 
            				  "shoppingList=" +
            				  String.valueOf(deleted_ids_.get(i)), null);
            }
		}
		
		((TouchInterceptor)list_).setDropListener(null);
        list_.setAdapter(list_.getAdapter());
        button_bar_.setVisibility(Button.INVISIBLE);
		group_status_panel_.setVisibility(View.VISIBLE);
		deleted_items_.clear();
		deleted_ids_.clear();
	}
	
	/**
	 * Each saved row is inserted again with name, sequence and _id. Name and _id are then stripped
	 * from the same values so the follow-up update sets only the sequence on the row with that id.
	 * Callers clear the arrays afterwards.
	 */
	private void revertListDeletion()
	{
		is_edit_mode_ = false;
		long id ;
		for(int i = 0; i < deleted_items_.size(); i++)
		{
			id =  deleted_items_.get(i).getAsInteger("_id");			
			getContentResolver().insert(ShoppingLists.CONTENT_URI, deleted_items_.get(i));
			deleted_items_.get(i).remove("name");
			deleted_items_.get(i).remove("_id");
			getContentResolver().update(ShoppingLists.CONTENT_URI, deleted_items_.get(i), "_id=" + id, null);
		}
		is_delete_list_ = false;
		((CursorAdapter)list_.getAdapter()).getCursor().requery();		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Log.w("onKeyDown", "Back pressed");
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Rows show the list name and, outside manage mode, a count. The layout depends on
	 * is_edit_mode_ at newView time, which is why each mode change re-sets the adapter.
	 */
	private class ShoppingListsAdapter
	extends CursorAdapter
	{
		LayoutInflater inflater_;
		
		public ShoppingListsAdapter(Context context, Cursor c)
		{
			super(context, c);
			inflater_ = LayoutInflater.from(context);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor)
        {
            TextView title = (TextView)view.findViewById(R.id.list_title);
            title.setText(cursor.getString(cursor.getColumnIndex("name")));
            
        	// Outside manage mode each bind runs a query counting this list's items with nonzero
        	// quantity and purchaseStatus 1, using the id the ListView gives for the cursor's
        	// position.
        	if (!is_edit_mode_)
        	{
        		// If mode manage shopping lists - don't show count of shopping items
        		Cursor count_cursor = context.getContentResolver().
        			query(ShoppingListItems.CONTENT_URI, sItemsProjection, 
        				  "shoppingList=" +
        				  list_.getItemIdAtPosition(cursor.getPosition()) +
        				  " AND quantity!=0 AND purchaseStatus=1", null, null);
        		TextView count = (TextView)view.findViewById(R.id.shopping_items_count);
        		int c_int = count_cursor.getCount();
        		if (c_int != 0)
        		{
	        		String c_string = String.valueOf(c_int);
	        		count.setText(c_string);
	        		// A recycled row may have hidden the panel for a zero count, so it is shown again.
	        		((LinearLayout)view.findViewById(R.id.shopping_items_count_layout)).setVisibility(View.VISIBLE);
        		}
        		else
        			((LinearLayout)view.findViewById(R.id.shopping_items_count_layout)).setVisibility(View.INVISIBLE);       		
        		
        		// This query is not managed by the activity, so it is closed here after the count
        		// is read.
        		count_cursor.close();
            }
        }
        
        /**
         * Inflates a row, wires its delete icon and, in manage mode, changes the layout before
         * binding it.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
        	View v = inflater_.inflate(R.layout.shoppinglists_row, parent, false);
			
			final ImageView list_delete = (ImageView)v.findViewById(R.id.list_delete);
			// Views are reused for other rows, so the delete listener reads id, name and sequence
			// from the row the view shows when tapped.
			// Deletes the list row right away but keeps its values so revert can re-insert it. Its
			// items are deleted only in completeListDeletion.
			list_delete.setOnClickListener(new View.OnClickListener() {			
					public void onClick(View button_view){
						// Удаляем строку
						is_delete_list_ = true;
						ContentResolver resolver = getContentResolver();
						Cursor row = ShoppingListsAdapter.this.getCursor();
						// The position comes from the tapped view through the ListView, so it
						// names the row the view shows now, not the row it was created for.
						row.moveToPosition(list_.getPositionForView(button_view));
						long id = row.getLong(row.getColumnIndex("_id"));
						deleted_ids_.add(id);
						ContentValues values = new ContentValues();
						values.put("name", row.getString(row.getColumnIndex("name")));
						values.put("sequence", row.getString(row.getColumnIndex("sequence")));
						values.put("_id", id);
						deleted_items_.add(values);   
						// The list row is deleted at once, and re-setting the adapter rebuilds the
						// visible rows.
						resolver.delete(ShoppingLists.CONTENT_URI, "_id=" + id, null);
						list_.setAdapter(list_.getAdapter());
					}
			});
			
			ImageView arrow = (ImageView)v.findViewById(R.id.arrow_left);
			TableLayout table = (TableLayout)v.findViewById(R.id.shopping_lists_raw_table);
			LinearLayout count = (LinearLayout)v.findViewById(R.id.shopping_items_count_layout);
			
			if (is_edit_mode_)
			{
				// Only newView applies this layout, so a view built in one mode keeps it until the
				// adapter is re-set.
				table.setColumnCollapsed(1, false);
				table.setColumnCollapsed(5, false);
				arrow.setVisibility(View.INVISIBLE);
				count.setVisibility(View.GONE);
			}
			
			bindView(v, context, cursor);
            return v;
		}
	}
	
	/**
	 * In manage mode a tap opens the rename editor for the tapped row's id and clears the chosen
	 * position; otherwise it opens the list.
	 */
	private class OnSListItemClickListener
	implements AdapterView.OnItemClickListener
	{	
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		    if (is_edit_mode_)
		    {
		    	if (Long.MIN_VALUE != id)
				{
					final Intent intent = new Intent(ShoppingListsActivity.this, TextFieldEditActivity.class);
					intent.setAction(Intent.ACTION_EDIT);
			    	intent.putExtra("com.soldevel.android.grocerygadget.WindowTitle", R.string.wnd_title_edit_shoppinglist);
					intent.putExtra("com.soldevel.android.grocerygadget.TextField", getColumnValue("name"));
					intent.putExtra("com.soldevel.android.grocerygadget.FieldId", id);
					intent.putExtra("com.soldevel.android.grocerygadget.TypeField", 1);
					startActivityForResult(intent, REQUEST_UPDATE_LIST_NAME);
				}
				choosed_item_position_ = INVALID_ITEM_POSITION;
		    }
			else
				startGroceriesListActivity(position);
		}
	}
	
	/**
	 * Long taps act only outside manage mode, storing the position for onItemClick and showing the
	 * item-operations dialog; returning true consumes the event in both modes.
	 */
	private class OnSListItemLongClickListener
	implements AdapterView.OnItemLongClickListener
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (!is_edit_mode_)
			{
				choosed_item_position_ = position;
				showDialog(DLG_ITEMOPERATIONS);
			}
			return true;
		}
	}

}
