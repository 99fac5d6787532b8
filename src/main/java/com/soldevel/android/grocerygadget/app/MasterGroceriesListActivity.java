/*
 * Shows every product from the Products provider as a checkable list, so the user can pick items
 * for the shopping list whose id arrives in the launching intent, and hands the picked ids back
 * through setResult. A static cursor, adapter, list view and context are shared by the activity,
 * the static helpers sortByCategories and updateAfterSync, and the AsyncQueryHandler callback, so
 * those helpers work only after onCreate has filled them. Typing, a search intent or the search
 * menu start asynchronous LIKE queries whose cursor replaces the adapter's. Edit mode swaps in a
 * cursor of products on no shopping list and deletes the checked ones on a worker thread that
 * reports back through a Handler. Selection is kept twice: selected_products_ holds product ids
 * and checked_store_ holds one 0/1 flag per row position.
 */
package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.ProductImage;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.portal.UpdateEngine;
import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the row, context-menu, click, editor-action, text-change and key listener interfaces
 * itself, so this one instance receives every input event from its views.
 */
public class MasterGroceriesListActivity extends ListActivity
		implements AdapterView.OnItemClickListener, ContextMenuDialog.OnItemClickListener, View.OnClickListener,
		TextView.OnEditorActionListener, TextWatcher, View.OnKeyListener
{
	private final static String CLASSNAME = "MasterGroceriesListActivity";
	
	public static final String EXTRA_ITEMS = ".Items";

	/**
	 * Columns read back by the adapter's bindView (_id, name, category, image, coupon) and by
	 * prepareSeparators (category); every product query in the activity uses this projection.
	 */
	private static final String[] sProjection =
	{	"_id",
		"name",
		"category",
		"image",
		"imageUri",
		"coupon",
	};

	/**
	 * Sentinel for choosed_item_position_; each use of that position is guarded by a check against
	 * this value.
	 */
	private static final int INVALID_ITEM_POSITION = -1;
	private static final int MODIFY_PRODUCT_ACTION = 1;
	private static final int DELETE_PRODUCT_ACTION = 2;
	/**
	 * Ids passed to showDialog; onCreateDialog builds a dialog for DLG_ATTENTION,
	 * DLG_ATTENTION_DELET_PRODUCT and DLG_WAITING.
	 */
	private static final int DLG_ITEMOPERATIONS = 1;
	private static final int DLG_ATTENTION = 2;
	private static final int DLG_ATTENTION_DELET_PRODUCT = 3;
	private static final int DLG_WAITING = 4;
	private static final int SORT_MODE_ABC = 1;
	private static final int SORT_MODE_CATEGORIES = 2;

	private int choosed_item_position_ = INVALID_ITEM_POSITION;
	/**
	 * Static, so the chosen order outlives this instance and decides the query order and
	 * separators of the next onCreate in the same process.
	 */
	private static int items_sort_mode_ = SORT_MODE_ABC;

	// local search token in the AsyncQueryHandler
	private final static int LOCAL_SEARCH_TOKEN = 55;
	/**
	 * Shares its value with LOCAL_SEARCH_TOKEN; onQueryComplete never reads the token, so both
	 * kinds of query are handled alike.
	 */
	private final static int ORDINAL_QUERY_TOKEN = 55;
	/**
	 * Full product list, requeried or replaced by the static updateAfterSync as well as by
	 * instance code.
	 */
	private static Cursor master_cursor_;
	/**
	 * Set in onCreate and read back from the list at the end of onCreate, so the static helpers
	 * and the query callback drive the adapter attached to the current list.
	 */
	private static MasterGroceriesListAdapter adapter_;
	private static Button btn_insert_;

	/**
	 * Assigned in onCreate from the system service; sortByCategories inflates the pinned header
	 * view with it.
	 */
	private static LayoutInflater inflater_;
	private static SearchEditText input_field_;
	private ImageButton btn_voice_search_;

	/**
	 * Parsed from the "preference_show_images" preference; when false, bindView hides every
	 * product image.
	 */
	private static boolean visible_images_;
	/**
	 * Button labels cached as strings so the static QueryHandler can compare and switch the done
	 * button's text without a context.
	 */
	private static String btn_insert_text_insert_;
	private static String btn_insert_text_add_new_;

	/**
	 * Filled by prepareSeparators; the underscored arrays below are copies of these lists, handed
	 * to the adapter's indexer.
	 */
	private static ArrayList<String> categories_;
	private static ArrayList<Integer> positions_;
	private static String[] _categories_;
	private static int[] _positions_;

	private AlertDialog attention_dialog_delete_product;

	public static boolean is_create_new_product_ = false; // This value equal true when a new product is added to MasterList

	private static String current_category_ = "";

	/**
	 * Products that no SHOPPINGLISTITEM row references; the adapter shows it in edit mode, where
	 * select-all walks it.
	 */
	private Cursor edit_cursor_;
	private Button btn_ml_select_all_, btn_ml_deselect_all_, btn_ml_delete_selected_;
	private LinearLayout edit_layout_, insert_layout_, search_bar_;

	/**
	 * Ids of checked products; bindView sets each checkbox from membership in this list, so it
	 * decides checkbox state whenever rows are rebound.
	 */
	ArrayList <Long> selected_products_;		// Selected products in the MASTER GROCERIES LIST

	private QueryHandler async_query_handler_;
	/**
	 * Created on the UI thread in onCreate, so messages posted from DBPreloadingThread are handled
	 * on the UI thread, where dialogs and views may be touched.
	 */
	private static Handler db_msg_handler_;
	private static final int  MSG_ACTION_STARTED = 200;
	private static final int  MSG_ACTION_FINISHED = 202;
	/**
	 * Shopping-list id from the intent, -1 when the extra is absent; used for the link row
	 * addNewProduct inserts and in updateAfterSync to check the list still exists.
	 */
	private static long list_id_;

	/**
	 * Written by the adapter's onScroll and used by updateAfterSync to restore the scroll position
	 * after replacing the cursor.
	 */
	private static int  first_visible_item_ = 0;
	/**
	 * Latest instance, used by the static helpers and the query callback for content access and
	 * for finishing the activity.
	 */
	private static Context context_;

	/**
	 * Mirrors selected_products_.size() after each row tap; the query callback uses it to choose
	 * between the Insert and Add new labels, and onDestroy resets it.
	 */
	private static int selected_items_size_ = 0;
	private static ListView list_;
	/**
	 * Last cursor returned by a search query; the sort menu reorders this one instead of the full
	 * list while is_search_mode_ is set.
	 */
	private static Cursor search_cursor_;
	private boolean is_search_mode_ = false;

	/**
	 * Row inserted by addNewProduct, else Uri.EMPTY; onActivityResult compares it with Uri.EMPTY
	 * by reference, so it must be reset to that same constant.
	 */
	private Uri uri_new_product_ = Uri.EMPTY;
	/**
	 * Last path segment of the ShoppingListItems row inserted together with the new product,
	 * deleted again if product creation is cancelled.
	 */
	private String id_shopinglist = "";

	/**
	 * Request codes that let onActivityResult tell the product editor's result from the speech
	 * recognizer's.
	 */
	private int REQUEST_CREATE_NEW_PRODUCT = 257;
	private int REQUEST_RECOGNIZE_PRODUCT = 258;
	
	private ProgressDialog     waiting_dlg_;
	private DBPreloadingThread thread_;
	private UpdateEngine uengine_;

	/**
	 * One Integer per row of the shown cursor, 1 when checked, indexed by list position; it is
	 * rebuilt with zeros each time the product list is reloaded, and its size is compared with the
	 * selection size to enable Select all.
	 */
	private ArrayList<Integer> checked_store_;
	private String search_query_;
	/**
	 * While set, the options menu hides all entries, local search and key-started search are
	 * refused, and back restores the full list instead of closing.
	 */
	private boolean is_edit_mode_ = false;

	/**
	 * Reapplies the shared orientation setting and records foreground value 3 in the update
	 * engine; onStop clears that value only if it is still 3.
	 */
	@Override
	public void onResume() {

		super.onResume();
		SharedFunction.setOrientation(this);
		uengine_.setForegroundActivity(3);
		Log.w("MASTER","ON RESUME");
	}

	/**
	 * Builds the list in the stored sort mode, wires the edit buttons, the deletion handler, the
	 * search field and voice search, and starts a search at once when launched with ACTION_SEARCH.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.screen_master_groceries_list);

		btn_insert_ = (Button)findViewById( R.id.btn_done);
		btn_insert_.setOnClickListener(this);
		btn_insert_.setEnabled(false);


		btn_ml_select_all_ =  (Button)findViewById(R.id.btn_ml_select_all);
		btn_ml_deselect_all_ =  (Button)findViewById(R.id.btn_ml_deselect_all);
		btn_ml_delete_selected_ = (Button)findViewById( R.id.btn_ml_delete_selected);
		edit_layout_ =  (LinearLayout)findViewById(R.id.LLMasterListEdit);
		insert_layout_ =  (LinearLayout)findViewById(R.id.MasterLLayout);

		findViewById( R.id.btn_discard).setOnClickListener(this);

		list_id_ = getIntent().getLongExtra("com.soldevel.android.grocerygadget.ListId", (long)-1);

		// Must exist before prepareSeparators runs in the category branch, because it clears and
		// refills them.
		categories_ = new ArrayList<String>();
		positions_= new ArrayList<Integer>();

		// Category mode sorts by lower(category) then lower(name) so each category's rows are
		// contiguous and prepareSeparators can record where each one starts; for rows Dairy/Milk,
		// Dairy/Yogurt, Fruit/Apple the sections are Dairy at 0 and Fruit at 2.
		if (items_sort_mode_ != SORT_MODE_CATEGORIES)
		{
			master_cursor_ = managedQuery( Products.CONTENT_URI, sProjection, null, null, "lower(name) ASC");
			adapter_ = new MasterGroceriesListAdapter( this, master_cursor_);
		}
		else
		{
			master_cursor_ = managedQuery( Products.CONTENT_URI, sProjection, null, null, "lower(category) ASC, lower(name) ASC");
			adapter_ = new MasterGroceriesListAdapter( this, master_cursor_);
			prepareSeparators(master_cursor_);
			adapter_.setIndexer(_positions_, _categories_, master_cursor_.getCount());
		}
		// One zero flag per product row, for example three products give [0, 0, 0].
		checked_store_= new ArrayList<Integer>(master_cursor_.getCount());

		for(int i = 0; i < master_cursor_.getCount() ; i++ ){checked_store_.add(i,new Integer(0));}

		// Boolean.valueOf yields true only for the string "true" in any case; a null or any other
		// value turns images off.
		visible_images_ = Boolean.valueOf(GroceryGadgetPreference.getPreferenceByName("preference_show_images", this));

		setListAdapter( adapter_);
		list_ = getListView();
		list_.setOnItemClickListener(this);
		list_.setFastScrollEnabled(true);
		// The adapter doubles as scroll listener so onScroll can record the first visible row and
		// move the pinned header.
		list_.setOnScrollListener((AbsListView.OnScrollListener) list_.getAdapter());

		// A pinned header is installed only in category mode and only when the layout supplies a
		// PinnedHeaderListView.
		if(items_sort_mode_ == SORT_MODE_CATEGORIES && list_ instanceof PinnedHeaderListView)
		{
			final PinnedHeaderListView pinnedHeaderList = (PinnedHeaderListView) list_;

			// Set pinned header view
			final View pinnedHeader = inflater_.inflate( R.layout.list_section, list_, false);
			pinnedHeaderList.setPinnedHeaderView(pinnedHeader);
		}

		selected_products_ = new ArrayList<Long>();
		// Typed keys the activity does not handle start a local search, which arrives in
		// startSearch below.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		// Get the intent, verify the action and get the query
		Intent query_intent = getIntent();
		String query_action = query_intent.getAction();

		if (Intent.ACTION_SEARCH.equals(query_action))
		{
			String query_string = query_intent.getStringExtra(SearchManager.QUERY);
			search_query_ = query_string;
			doSearch( query_string);
		}
		else
		if (Intent.ACTION_VIEW.equals(query_action))
		{
		}

		// Select all marks every edit_cursor_ row; Select all stays enabled while fewer ids are
		// selected than there are flags in checked_store_.
		btn_ml_select_all_.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				selectedAllEditItems(edit_cursor_.getCount());
				btn_ml_delete_selected_.setEnabled(selected_products_.size() > 0);
				btn_ml_deselect_all_.setEnabled(selected_products_.size() > 0);
				btn_ml_select_all_.setEnabled(selected_products_.size() < checked_store_.size());
			}
		});

		btn_ml_deselect_all_.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				deselectAllItems();
				btn_ml_delete_selected_.setEnabled(selected_products_.size() > 0);
				btn_ml_deselect_all_.setEnabled(selected_products_.size() > 0);
				btn_ml_select_all_.setEnabled(selected_products_.size() < checked_store_.size());
			}
		});

		// Only asks for confirmation; the deletion itself starts from the positive button of the
		// DLG_ATTENTION dialog.
		btn_ml_delete_selected_.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				showDialog( DLG_ATTENTION );
				btn_ml_deselect_all_.setEnabled(selected_products_.size() > 0);
				btn_ml_select_all_.setEnabled(selected_products_.size() < checked_store_.size());
			}
		});

		setEditCursor();

		SharedFunction.setOrientation(this );

		// MSG_ACTION_STARTED shows the waiting dialog; MSG_ACTION_FINISHED closes it, reloads the
		// products with an unmanaged query, zeroes the flags, puts a product cursor back in the
		// adapter and leaves edit mode.
		db_msg_handler_ = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch ( msg.what )
				{
					case MSG_ACTION_STARTED:
						MasterGroceriesListActivity.this.showDialog( DLG_WAITING );
						break;

					case MSG_ACTION_FINISHED:
						MasterGroceriesListActivity.this.dismissDialog( DLG_WAITING );
						thread_.interrupt();

						if (items_sort_mode_ != SORT_MODE_CATEGORIES)
						{
							master_cursor_ = getContentResolver().query( Products.CONTENT_URI, sProjection, null, null, "lower(name) ASC");
						}
						else
						{
							master_cursor_ = getContentResolver().query( Products.CONTENT_URI, sProjection, null, null, "lower(category) ASC, lower(name) ASC");
						}
						master_cursor_.moveToFirst();
						checked_store_= new ArrayList<Integer>(master_cursor_.getCount());
						for(int i = 0; i < master_cursor_.getCount() ; i++ ){checked_store_.add(i,new Integer(0));}
						if (items_sort_mode_ == SORT_MODE_ABC)
						{
							MasterGroceriesListAdapter adapter = (MasterGroceriesListAdapter) list_.getAdapter();
							adapter.setCursor(master_cursor_);
						}
						else
						{
							// sortByCategories(null) runs its own category-ordered query, so the
							// cursor queried just above is not the one handed to the adapter in
							// this branch.
							sortByCategories(null);
						}
						edit_layout_.setVisibility(View.INVISIBLE);
						insert_layout_.setVisibility(View.VISIBLE);
						is_edit_mode_ = false;
						break;

					default:
						break;
				}
			}
		};
		inflater_ = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		input_field_ = (SearchEditText) findViewById(R.id.search_src_text);
		input_field_.addTextChangedListener(this);
		input_field_.setOnEditorActionListener(this);
		input_field_.setOnKeyListener(this);
		btn_voice_search_ = (ImageButton) findViewById(R.id.search_voice_btn);

		// The voice button is shown only when some activity resolves the speech-recognition
		// intent; a RuntimeException from the package manager counts as no match.
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = null;
		try
		{
			activities = pm.queryIntentActivities( new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		}
		catch (RuntimeException e)
		{
		}

		if (activities == null || activities.size() == 0)
		{
			btn_voice_search_.setVisibility(View.GONE);
		}
		else
		{
			btn_voice_search_.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startVoiceRecognitionActivity();
				}
			});
		}

		search_bar_= (LinearLayout)findViewById(R.id.searchView);
		// Hidden until startSearch or onKey opens it.
		search_bar_.setVisibility(View.GONE);

		// Reads the adapter back from the list so adapter_ is the instance this list actually
		// uses.
		adapter_ = (MasterGroceriesListAdapter) list_.getAdapter();
		async_query_handler_ = new QueryHandler( this);
		context_ = this;

		uengine_ = UpdateEngine.getInstance();
		btn_insert_text_insert_ = (String) getResources().getString(R.string.insert);
		btn_insert_text_add_new_ = (String) getResources().getString(R.string.btn_add_new);
	}

	/**
	 * Loads the products no shopping-list item refers to, in the same order as the master list,
	 * which resetSelectAndCheckedStore relies on when it walks both cursors side by side; a null
	 * cursor throws IllegalArgumentException.
	 */
	private void setEditCursor()
	{
		String where = "NOT EXISTS (SELECT item FROM SHOPPINGLISTITEM WHERE SHOPPINGLISTITEM.item = PRODUCTS._id)";
		if (items_sort_mode_ == SORT_MODE_ABC)
		{
			edit_cursor_ = managedQuery( Products.CONTENT_URI, sProjection, where, null, "lower(name) ASC");
		}
		else //(items_sort_mode_ == SORT_MODE_CATEGORIES)
		{
			edit_cursor_ = managedQuery( Products.CONTENT_URI, sProjection, where, null, "lower(category) ASC, lower(name) ASC");
		}

		if (edit_cursor_ != null)
		{
			edit_cursor_.moveToFirst();
		}
		else
		{
			throw new IllegalArgumentException( "Products cursor is null");
		}
	}

	/**
	 * Replaces the selection with the id of every edit_cursor_ row and sets the flag at the same
	 * position, which matches the list row because the adapter shows edit_cursor_ in edit mode; an
	 * exception, for example reading from an empty cursor, is printed and swallowed, leaving the
	 * partly built selection.
	 */
	private void selectedAllEditItems(int cursor_count)
	{
		try
		{
			selected_products_ = new ArrayList<Long>();
			edit_cursor_.moveToFirst();
			do
			{
				long id = edit_cursor_.getLong( edit_cursor_.getColumnIndex("_id"));
				selected_products_.add(id);
				checked_store_.set(edit_cursor_.getPosition(),new Integer(1));
			}while( edit_cursor_.moveToNext());
			edit_cursor_.moveToFirst();
			MasterGroceriesListAdapter adapter = (MasterGroceriesListAdapter) list_.getAdapter();
			adapter.notifyDataSetChanged();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Toggles the tapped row's checkbox and mirrors the change in both selection stores, then
	 * updates the done button and the three edit buttons from the new selection size.
	 */
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id)
	{
		CheckBox ch_box = (CheckBox)view.findViewById(R.id.product_checkbox);
		if (ch_box.isChecked())
		{
			ch_box.setChecked(false);
			// Boxing to Long removes the id by value rather than treating it as an index.
			selected_products_.remove(Long.valueOf(id));
			checked_store_.set(position,new Integer(0));
			selected_items_size_ = selected_products_.size();
		}
		else
		{
			ch_box.setChecked(true);
			selected_products_.add(id);
			checked_store_.set(position,new Integer(1));
			selected_items_size_ = selected_products_.size();
		}
		// The done button is enabled only while at least one product is checked.
		if(!selected_products_.isEmpty())
		{
			btn_insert_.setEnabled(true);
		}
		else
		{
			btn_insert_.setEnabled(false);
		}
		btn_ml_delete_selected_.setEnabled(selected_products_.size() > 0);
		btn_ml_deselect_all_.setEnabled(selected_products_.size() > 0);
		btn_ml_select_all_.setEnabled(selected_products_.size() < checked_store_.size());
	}

	/**
	 * ContextMenuDialog.OnItemClickListener callback.
	 * 
	 * @param item the chosen menu item; MODIFY_PRODUCT_ACTION opens the product for editing.
	 */
	@Override
	public void onItemClick( ContextMenuAdapter.MenuItem item)
	{
		switch ( item.getId())
		{
			case MODIFY_PRODUCT_ACTION:
			{
				if ( INVALID_ITEM_POSITION != choosed_item_position_ )
				{
					// getItemIdAtPosition returns Long.MIN_VALUE (AdapterView.INVALID_ROW_ID) for
					// a position outside the adapter, so no editor is opened then.
					long id = list_.getItemIdAtPosition( choosed_item_position_);
					if ( Long.MIN_VALUE != id )
					{
						Intent intent = new Intent( this, ProductDetailsActivity.class);
						intent.setAction( Intent.ACTION_EDIT);
						intent.putExtra( "com.soldevel.android.grocerygadget.product_id", id);
						startActivity( intent);
					}
					// Cleared after each attempt so a later menu choice cannot act on a stale row.
					choosed_item_position_ = INVALID_ITEM_POSITION;
				}
			}
			break;

			default:
		}
	}

	/**
	 * Deletes a product's dependents before the product: its ProductImage row, its StoreItem rows,
	 * its ShoppingListItems rows, then the Products row. Returns the count of product rows
	 * deleted, or 0 when the product is not found or any lookup cursor is null. Each dependent
	 * table is queried first and deleted only when it has matching rows.
	 */
	private int deleteProduct(long id)
	{
		int ret=0;
		Cursor sub_cursor = null;

		sub_cursor = getContentResolver ().query(Products.CONTENT_URI, null, "_id=" + id, null, null);

		if(sub_cursor == null)
		{
			return ret;
		}

		sub_cursor.moveToFirst();

		if(sub_cursor.getCount()==0)
		{
			sub_cursor.close();
			return ret;
		}

		// The product's image column holds the id of its ProductImage row.
		String id_image =  sub_cursor.getString(sub_cursor.getColumnIndex("image"));

		if(id_image!=null && id_image.length()>0)
		{
			getContentResolver().delete(ProductImage.CONTENT_URI, "_id=" +id_image, null);
		}

		sub_cursor.close();

		sub_cursor = getContentResolver ().query(StoreItem.CONTENT_URI, null, "item=" + id, null, null);

		if(sub_cursor == null)
		{
			return ret;
		}

		sub_cursor.moveToFirst();

		if(sub_cursor.getCount()>0)
		{
			getContentResolver().delete(StoreItem.CONTENT_URI, "item=" + id, null);
		}

		sub_cursor.close();

		sub_cursor = getContentResolver ().query(ShoppingListItems.CONTENT_URI, null, "item=" + id, null, null);

		if(sub_cursor == null)
		{
			return ret;
		}

		sub_cursor.moveToFirst();

		if(sub_cursor.getCount()>0)
		{
			getContentResolver().delete(ShoppingListItems.CONTENT_URI, "item=" + id, null);
		}

		sub_cursor.close();

		ret = getContentResolver().delete( Products.CONTENT_URI, "_id=" + id, null);

		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{	
		Dialog dialog = null;

		switch ( id)
		{
			case DLG_ATTENTION:
				dialog = new AlertDialog.Builder(this)
			    .setIcon(android.R.drawable.ic_dialog_alert)
			    .setTitle(android.R.string.dialog_alert_title)
			    .setMessage(R.string.attention_delete_items_master_list)
			    .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Deletion runs off the UI thread; the thread posts the started and
						// finished messages to db_msg_handler_.
						thread_ = new DBPreloadingThread(db_msg_handler_);
						thread_.start();
					}
			    })
			    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
			    })
			    .create();
			break;

			case DLG_ATTENTION_DELET_PRODUCT:
			{
				dialog = createWarningDeleteProduct();
			}
			break;

			case DLG_WAITING:
				waiting_dlg_ = new ProgressDialog(this);
				waiting_dlg_.setMessage( getString( R.string.msg_deleting));
				waiting_dlg_.setIndeterminate(true);
				// Cancelling only hides this dialog; the deleting thread keeps running and still
				// posts its finished message.
				waiting_dlg_.setCancelable(true);
				dialog = waiting_dlg_;
				break;
		}
		return dialog;
	}

	/**
	 * Builds a fresh row view for choosed_item_position_ through the adapter just to read the
	 * displayed product name; an empty or missing list gives " ".
	 */
	private String getMessageDialogDeleteProduct()
	{
		String message = " ";
		if(list_ != null && list_.getCount()!=0)
		{
			ListAdapter list_adapters = list_.getAdapter();
			View view = list_adapters.getView(choosed_item_position_, null, list_);

			TextView view_name = (TextView)view.findViewById(R.id.product_name);
			message = view_name.getText().toString();
		}
		return message;
	}

	private Dialog createWarningDeleteProduct()
	{
		String rc_string = getMessageDialogDeleteProduct();

		attention_dialog_delete_product = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(getString(R.string.attention_delete_item_master_list,rc_string))
				.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						// The flag is zeroed and then removed so later rows shift up one position
						// and stay aligned with the list once the product is gone; flags [0, 1, 0]
						// with row 1 deleted become [0, 0]. Here deleteProduct runs on the UI
						// thread.
						if (INVALID_ITEM_POSITION != choosed_item_position_) {
							long id = list_.getItemIdAtPosition(choosed_item_position_);
							if (Long.MIN_VALUE != id) {
								selected_products_.remove(Long.valueOf(id));
								checked_store_.set(choosed_item_position_,new Integer(0));
								checked_store_.remove(choosed_item_position_);
								deleteProduct(id);
							}
							choosed_item_position_ = INVALID_ITEM_POSITION;
						}
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
		return attention_dialog_delete_product;
	}

	/**
	 * Same name lookup as getMessageDialogDeleteProduct but without the empty-list check.
	 */
	private String getTitleDialog()
	{
		ListAdapter list_adapters = list_.getAdapter();
		View view = list_adapters.getView(choosed_item_position_, null, list_);

		TextView view_name = (TextView)view.findViewById(R.id.product_name);
		String title = view_name.getText().toString();
		return title;
	}

	/**
	 * Runs on DBPreloadingThread: takes the first id, drops it from the selection and deletes the
	 * product until no ids remain. With an empty selection get(0) throws, which run() catches,
	 * logs and answers by finishing the activity.
	 */
	private void deleteSelectedItems()
	{
		do
		{
			long id = selected_products_.get(0);
			selected_products_.remove(Long.valueOf(id));
			deleteProduct(id);
		}while(selected_products_.size()> 0);

		System.gc();
		// Every flag is reset to 0 and the list keeps its size; the finished handler rebuilds it
		// from the reloaded cursor anyway.
		int i = 0;
		if(checked_store_.size()!=0)
		{
			do
			{
				checked_store_.set(i,new Integer(0));
				i=i+1;
			}while(checked_store_.size()>i);
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mastergroceries, menu);
		return true;
	}

	/**
	 * Edit mode hides every entry; otherwise only the sort entry for the other mode is shown, and
	 * Edit is enabled only when both the edit and master cursors have rows and no search is
	 * active.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		if (is_edit_mode_)
		{
			menu.findItem(R.id.menu_item_sort_categories).setVisible(false);
			menu.findItem(R.id.menu_item_sort_abc).setVisible(false);
			menu.findItem(R.id.menu_item_edit_list).setVisible(false);
			menu.findItem(R.id.menu_item_search).setVisible(false);
			menu.findItem(R.id.menu_item_add).setVisible(false);
		}
		else
		{
			menu.findItem(R.id.menu_item_search).setVisible(true);
			menu.findItem(R.id.menu_item_add).setVisible(true);
			switch (items_sort_mode_)
			{
				case SORT_MODE_ABC:
					menu.findItem(R.id.menu_item_sort_categories).setVisible(true);
					menu.findItem(R.id.menu_item_sort_abc).setVisible(false);
					break;

				case SORT_MODE_CATEGORIES:
					menu.findItem(R.id.menu_item_sort_categories).setVisible(false);
					menu.findItem(R.id.menu_item_sort_abc).setVisible(true);
					break;
				default:
					// do nothing
			}
			menu.findItem(R.id.menu_item_edit_list).setVisible(!is_edit_mode_);
			if(edit_cursor_ == null || edit_cursor_.getCount() == 0 || master_cursor_.getCount() == 0 )
			{
				menu.findItem(R.id.menu_item_edit_list).setEnabled(false);
			}
			else
			{
				menu.findItem(R.id.menu_item_edit_list).setEnabled(true);
			}
			if(is_search_mode_)
			{
				menu.findItem(R.id.menu_item_edit_list).setEnabled(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item)
	{
		boolean result = true;
		switch ( item.getItemId())
		{
			// While searching, the current search result is reordered instead of reloading the
			// full product list.
			case R.id.menu_item_sort_abc:
			{
				items_sort_mode_ = SORT_MODE_ABC;
				if(!is_search_mode_)
				{	sortAlphabetically(null);
				}
				else
				{	sortAlphabetically(search_cursor_);
				}
			}
			break;
			case R.id.menu_item_sort_categories:
			{
				items_sort_mode_ = SORT_MODE_CATEGORIES;
				if(!is_search_mode_)
				{	sortByCategories(null);
				}
				else
				{	sortByCategories(search_cursor_);
				}
			}
			break;
			case R.id.menu_item_search:
			{
				onSearchRequested();
			}
			break;
			case R.id.menu_item_add:
			{
				addNewProduct();
			}
			break;
			case R.id.menu_item_edit_list:
			{
				// setEditCursor must run before resetSelectAndCheckedStore, which walks the
				// adapter's current cursor against the new edit cursor, and both must run before
				// the adapter switches to edit_cursor_.
				edit_layout_.setVisibility(View.VISIBLE);
				insert_layout_.setVisibility(View.INVISIBLE);
				is_edit_mode_ = true;
				setEditCursor();
				resetSelectAndCheckedStore();
				MasterGroceriesListAdapter adapter = (MasterGroceriesListAdapter) list_.getAdapter();
				if (items_sort_mode_ == SORT_MODE_CATEGORIES)
				{
					prepareSeparators(edit_cursor_);
					adapter.setIndexer(_positions_, _categories_, edit_cursor_.getCount());
				}
				adapter.setCursor(edit_cursor_);
				btn_ml_delete_selected_.setEnabled(selected_products_.size() > 0);
				btn_ml_deselect_all_.setEnabled(selected_products_.size() > 0);
				btn_ml_select_all_.setEnabled(selected_products_.size() < checked_store_.size());
			}
			break;

			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Shrinks checked_store_ to the rows of edit_cursor_ by walking the current cursor and the
	 * edit cursor together, which needs both in the same order and the edit rows a subset. A row
	 * whose id differs from the current edit row is dropped, and shift counts drops so pos-shift
	 * indexes the shrinking list. A match keeps its flag, re-adds its id when the flag is 1, and
	 * advances the edit cursor. For ids [5, 7, 9], edit ids [7] and flags [1, 1, 0] the result is
	 * flags [1] and selection {7}.
	 */
	private void resetSelectAndCheckedStore()
	{
		boolean is_end = false;
		int shift = 0;
		int pos = 0;
		int pos_edit_cursor = 0;
		selected_products_= new ArrayList<Long>();
		Cursor current_cursor = ((MasterGroceriesListAdapter)list_.getAdapter()).getCursor();
		current_cursor.moveToFirst();
		edit_cursor_.moveToFirst();
		do
		{
			if(!is_end)
			{
				long current_id = current_cursor.getLong(current_cursor.getColumnIndex("_id"));
				long id = edit_cursor_.getLong(edit_cursor_.getColumnIndex("_id"));
				if(current_id != id)
				{
					checked_store_.remove(pos-shift);
					shift++;
				}
				else
				{
					if(checked_store_.get(pos-shift).intValue()== 1)
					{
						selected_products_.add(current_id);
					}
					pos_edit_cursor++;
					if(edit_cursor_.moveToPosition(pos_edit_cursor))
					{
						is_end = false;
					}
					else
					{
						is_end = true;
					}
				}
			}
			else
			{
				// Once the edit cursor is exhausted, every remaining row of the current cursor is
				// dropped.
				checked_store_.remove(pos-shift);
				shift++;
			}
			pos++;

		}while(current_cursor.moveToPosition(pos));			
	}

	/**
	 * Zeroes the flags of the first getCount() rows of the adapter's tracked cursor, clears the id
	 * list and rebinds rows so the checkboxes clear.
	 */
	private void deselectAllItems()
	{
		int pos = 0;
		MasterGroceriesListAdapter adapter =  (MasterGroceriesListAdapter) list_.getAdapter();
		int real_count_cursor = adapter.getCurrentCursor().getCount();

		do
		{
			int ret_value = checked_store_.get(pos).intValue();
			if (ret_value > 0)
			{
				checked_store_.set(pos, Integer.valueOf(0));
			}
			pos++;

		}while(pos < real_count_cursor);
		selected_products_ = new ArrayList<Long>();
		((MasterGroceriesListAdapter)list_.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Handles the product editor and the speech recognizer. A cancelled editor undoes
	 * addNewProduct's inserts and closes the activity; an accepted one returns the new product
	 * with the current selection. Recognized speech is put into the search field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==REQUEST_CREATE_NEW_PRODUCT)
		{
			if(resultCode == RESULT_CANCELED)
			{
				// Nothing was inserted, so there is nothing to undo.
				if( uri_new_product_==Uri.EMPTY)
				{
					return;
				}
				getContentResolver().delete( uri_new_product_, null, null);
				getContentResolver().delete(ShoppingListItems.CONTENT_URI,
						 "_id = " + id_shopinglist, null );

				// Deletes the new product's StoreItem rows one store at a time, each delete
				// matching both item and store.
				Cursor store_cursor = getContentResolver().query(StoreItem.CONTENT_URI,
						new String[] { "_id", "store" },
						"item=" + uri_new_product_.getLastPathSegment(), null, null);

				if (store_cursor != null && store_cursor.getCount() > 0)
				{
					store_cursor.moveToFirst();
					long shop;
					do
					{
						shop = store_cursor.getLong( store_cursor.getColumnIndex( "store"));
						getContentResolver().delete( StoreItem.CONTENT_URI,
							"item=" + uri_new_product_.getLastPathSegment() +
							" AND (store=" + shop + " )", null);
					}
					while( store_cursor.moveToNext());
				}

				uri_new_product_ = Uri.EMPTY;
				id_shopinglist = "";
				// This cursor is used only for its row count to rebuild zero flags, then closed.
				Cursor cursor =  managedQuery( Products.CONTENT_URI, sProjection, null, null, null);
				cursor.moveToFirst();
				checked_store_= new ArrayList<Integer>(cursor.getCount());
				for(int i = 0; i < cursor.getCount() ; i++ ){checked_store_.add(i,new Integer(0));}
				if (cursor != null)
				{
					cursor.close();
				}
				is_create_new_product_ = false;
				finish();
			}
			if(resultCode == RESULT_OK)
			{
				// The new product's id is the last path segment of the uri its insert returned.
				long id = Long.valueOf( uri_new_product_.getLastPathSegment());
				selected_products_.add(id);
				saveResult();
				finish();
			}
		}
		if (requestCode == REQUEST_RECOGNIZE_PRODUCT && resultCode == RESULT_OK)
        {
            // Put the first string the recognizer heard into the search field
            ArrayList<String> matches = data.getStringArrayListExtra( RecognizerIntent.EXTRA_RESULTS);
            // setText fires afterTextChanged, so the list filters to the first phrase heard.
            input_field_.setText(matches.get(0));
        }
	}

	/**
	 * Reads the named column at the adapter cursor's current position, wherever the last move left
	 * it.
	 */
	private CharSequence getColumnValue( String columnName)
	{
		MasterGroceriesListAdapter adapter = (MasterGroceriesListAdapter) getListAdapter();
		Cursor cursor = adapter.getCursor();
		String value = cursor.getString( cursor.getColumnIndex( columnName));
		return value;
	}

	/**
	 * Back in edit mode reloads the full product list, zeroes the flags, restores the insert
	 * layout and returns false without calling the base class, so the activity stays open. Outside
	 * edit mode it hides the search bar, stores any selection as the result and lets the base
	 * class handle the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret_value;

		// This procedure is for the back key pressing in order to return back into 'Grocery List' activity
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)
		&& event.getRepeatCount() == 0)
		{
			if (is_edit_mode_)
			{
				if (items_sort_mode_ == SORT_MODE_ABC)
				{
					master_cursor_ = managedQuery( Products.CONTENT_URI, sProjection, null, null, "lower(name) ASC");
				}
				else //(items_sort_mode_ == SORT_MODE_CATEGORIES)
				{
					master_cursor_ = managedQuery( Products.CONTENT_URI, sProjection, null, null, "lower(category) ASC, lower(name) ASC");
					prepareSeparators(master_cursor_);
					adapter_.setIndexer(_positions_, _categories_, master_cursor_.getCount());
				}
				checked_store_= new ArrayList<Integer>(master_cursor_.getCount());
				for(int i = 0; i < master_cursor_.getCount() ; i++ ){checked_store_.add(i,new Integer(0));}

				MasterGroceriesListAdapter adapter = (MasterGroceriesListAdapter) list_.getAdapter();
				adapter.setCursor(master_cursor_);
				edit_layout_.setVisibility(View.INVISIBLE);
				insert_layout_.setVisibility(View.VISIBLE);
				is_edit_mode_ = false;
				ret_value = false;
			}
			else
			{
				search_bar_.setVisibility(View.GONE);

				if(selected_products_.size() != 0)
				{
					saveResult();
					ret_value = super.onKeyDown(keyCode, event);					
				}
				else
				{
					ret_value = super.onKeyDown(keyCode, event);
				}
			}
		}
		else
		{
			ret_value = super.onKeyDown(keyCode, event);
		}
		return ret_value;
	}

	/**
	 * Done while searching with the Add new label creates a product and returns early, since the
	 * editor's result finishes the activity later. Otherwise Done stores the selection and Discard
	 * cancels; both then fall through to finish, as does any other view id.
	 */
	@Override
	public void onClick(View v)
	{
		switch ( v.getId())
		{
			case R.id.btn_done:
			{
				if (is_search_mode_ && btn_insert_.getText().equals(getResources().getString(R.string.btn_add_new)))
				{
					addNewProduct();
					return;
				}
				else
				{
					hideSoftKeyboard();
					saveResult();
				}
			}
			break;

			case R.id.btn_discard:
			{
				hideSoftKeyboard();
				is_search_mode_ = false;
				setResult( RESULT_CANCELED);
			}
			break;
		}
		finish();
	}

	/**
	 * Packs the selected ids into a long[] under the Items extra, for example a selection [12, 40]
	 * gives {12, 40}, and marks the intent ACTION_INSERT when a product was just created; an empty
	 * selection still returns RESULT_OK, with no extra.
	 */
	private void saveResult()
	{
		Intent intent = new Intent();
		if ( selected_products_.size() != 0)
		{
			long[] items = new long[selected_products_.size()];
			for ( int i=0; i<items.length; ++i )
			{
				items[i] = selected_products_.get(i);
			}

			if (is_create_new_product_ == true)
			{
				// user requested to work with just created product, send the action
				intent.setAction( Intent.ACTION_INSERT);
				is_create_new_product_ = false; // reset value to the default
			}

			intent.putExtra( "com.soldevel.android.grocerygadget.Items", items);
		}

		setResult( RESULT_OK, intent);
	}

	/**
	 * A null cursor means reload every product by lower(name); the pinned header is removed
	 * because alphabetic mode has no sections.
	 */
	private void sortAlphabetically(Cursor cursor)
	{
		if (cursor == null)
		{
			cursor = managedQuery( Products.CONTENT_URI, sProjection, null, null, "lower(name) ASC");
		}
		adapter_.setCursor(cursor);
		list_.setSelection(0);
		if(list_ instanceof PinnedHeaderListView)
		{
			PinnedHeaderListView list = (PinnedHeaderListView) list_;
			list.setPinnedHeaderView(null);
		}
	}

	/**
	 * Static, so it reaches the activity only through the shared fields and needs onCreate to have
	 * run. The separators are rebuilt from the new cursor before it reaches the adapter so the
	 * indexer and rows agree, and the scroll listener is reattached for the new header.
	 */
	private static void sortByCategories(Cursor cursor)
	{
		current_category_ = "";

		if (cursor == null)
		{
			cursor = context_.getContentResolver().query( Products.CONTENT_URI, sProjection, null, null, "lower(category) ASC, lower(name) ASC");
		}
		prepareSeparators(cursor);
		adapter_.setIndexer(_positions_, _categories_, cursor.getCount());
		adapter_.setCursor(cursor);
		list_.setSelection(0);

		if(list_ instanceof PinnedHeaderListView)
		{
			final PinnedHeaderListView pinnedHeaderList = (PinnedHeaderListView) list_;

			// Set pinned header view
			final View pinnedHeader = inflater_.inflate( R.layout.list_section, list_, false);
			pinnedHeaderList.setPinnedHeaderView(pinnedHeader);
		}
		list_.setOnScrollListener((AbsListView.OnScrollListener) list_.getAdapter());
	}

	/**
	 * Records the first position of each category in the cursor, naming a null or empty category
	 * "Uncategorized"; rows [null, "", Dairy, Dairy] give "Uncategorized" at 0 and Dairy at 2. A
	 * category seen earlier is never added again, so the sorted order is what keeps sections
	 * contiguous. A closed or empty cursor clears the lists but leaves the arrays from the
	 * previous call, and the cursor is left past its last row.
	 */
	private static void prepareSeparators(Cursor cur)
	{
		if (!categories_.isEmpty())
		{
			categories_.clear();
		}
		if (!positions_.isEmpty())
		{
			positions_.clear();
		}
		if (cur != null && !cur.isClosed())
		{
			cur.moveToFirst();
			if(cur.getCount()!=0)
			{
				do
				{
					String category = cur.getString(cur.getColumnIndex("category"));
					int position = cur.getPosition();
					if (category == null || category.equals(""))
					{
						category = "Uncategorized";
					}
					if (isNotTheSameCategory(category))
					{
						categories_.add(category);
						positions_.add(position);
					}
				} while (cur.moveToNext());
				_categories_= new String[categories_.size()];
				categories_.toArray(_categories_);
				_positions_= new int[positions_.size()];
				for (int i = 0; i < positions_.size(); i++)
				{
					_positions_[i] = positions_.get(i);
				}
			}
		}
	}
	/**
	 * Linear contains over the categories found so far, run once per cursor row.
	 */
	public static boolean isNotTheSameCategory(String cat)
	{
		return !categories_.contains(cat);
	}

	/**
	 * Done on the keyboard closes the search bar and leaves search mode, but the list keeps its
	 * filtered cursor.
	 */
	@Override
	public boolean onEditorAction( TextView v, int actionId, KeyEvent event)
	{
		boolean ret = false;

		if ( actionId == EditorInfo.IME_ACTION_DONE)
		{
			hideSoftKeyboard();
			is_search_mode_ = false;
			search_bar_.setVisibility(View.GONE);
			ret = true;
		}
		return ret;
	}

	/**
	 * Every text change, including setText from startSearch, onKey and voice results, reruns the
	 * filter query.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		onSearchTextChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	/**
	 * Global search goes to the platform; a local search opens the in-activity search bar unless
	 * edit mode is on, and setting the initial text starts the query.
	 */
	@Override
	public void startSearch( String initialQuery, boolean selectInitialQuery,
		Bundle appSearchData, boolean globalSearch)
	{
		if (globalSearch)
		{
			super.startSearch( initialQuery, selectInitialQuery, appSearchData, globalSearch);
		}
		else if(!is_edit_mode_)
		{
			is_search_mode_ = true;
			search_bar_.setVisibility(View.VISIBLE);
			showSoftKeyboard();
			input_field_.setText(initialQuery);
			input_field_.requestFocus();
		}
	}

	/**
	 * The first key typed while neither mode is active opens the search bar. A printable key's
	 * character is set here and again by startSearch, and the key is consumed; a key with no
	 * character leaves the field empty and returns false. Once search or edit mode is on, keys
	 * pass to the field unchanged.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if(is_search_mode_ || is_edit_mode_)
		{
			return false;
		}
		
		is_search_mode_ = true;
		search_bar_.setVisibility(View.VISIBLE);
		input_field_.requestFocus();
		showSoftKeyboard();
		int unicode = event.getUnicodeChar();

		input_field_.setText(unicode != 0 ? new String( new int[] { unicode }, 0, 1) : "");
		//Only search with normal characters
		if (unicode != 0)
		{
			startSearch(new String( new int[] { unicode }, 0, 1), false, null, false);
			return true;
		}

		return false;
	}

	/**
	 * Same ACTION_SEARCH handling as onCreate, for an instance that is already running.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent( intent);
		// Do not reset the activity here, because it might be not necessary to rebuild the views.

		Intent query_intent = intent;
		String query_action = query_intent.getAction();

		if (Intent.ACTION_SEARCH.equals(query_action))
		{
			String query_string = intent.getStringExtra(SearchManager.QUERY);
			search_query_ = query_string;
			doSearch(query_string);
		}
		else
		if (Intent.ACTION_VIEW.equals(query_action))
		{
		}
	}

	/**
	 * Wraps the query in wildcards, so "milk" becomes "%milk%" and is matched against name or
	 * category through bound arguments. Alphabetic mode orders by name and category mode by
	 * category then lower(name); the cursor arrives in QueryHandler.onQueryComplete.
	 */
	private void doSearch(String search_query)
	{
		is_search_mode_ = true;
		if ( async_query_handler_ == null )
		{
			async_query_handler_ = new QueryHandler( this);
		}

		String pattern = "%" + search_query + "%";
		async_query_handler_.startQuery( LOCAL_SEARCH_TOKEN, null,
			Products.CONTENT_URI,
			sProjection,
			"name LIKE ? OR category LIKE ?",
			new String[] { pattern, pattern },
			(items_sort_mode_ == SORT_MODE_ABC) ?
			"name" : "category, lower(name) ASC");
	}

	private void hideSoftKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow( input_field_.getWindowToken(), 0);
	}

	private void showSoftKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0);
	}

	private static String getTextFilter()
	{
		return ( input_field_ != null ? input_field_.getText().toString() : null);
	}

	/**
	 * An empty field gives "%%", which matches any non-null name or category, so clearing the text
	 * brings back the whole list.
	 */
	protected void onSearchTextChanged()
	{
		String pattern = "%" + getTextFilter() + "%";
		async_query_handler_.startQuery( ORDINAL_QUERY_TOKEN, null,
			Products.CONTENT_URI,
			sProjection,
			"name LIKE ? OR category LIKE ?",
			new String[] { pattern, pattern },
			(items_sort_mode_ == SORT_MODE_ABC) ?
			"name" : "category, lower(name) ASC");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Ends the analytics session started in onStart, and clears the foreground marker only if it
	 * is still 3 so a value set by another screen is kept.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
		if (uengine_.getForegroundActivity() == 3)
		{
			uengine_.setForegroundActivity(UpdateEngine.NON_UPDATABLE_ON_FOREGROUND);
		}
		Log.w("MASTER","ON STOP");
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, GroceryGadgetApplication.FLURRY_KEY);
	}
	
	/**
	 * Refreshes the shared list from outside the activity and returns at once when no adapter or
	 * list exists. If shopping list list_id_ no longer exists, the activity finishes with
	 * RESULT_CANCELED and the CloseKey extra. The master cursor is then requeried, or queried anew
	 * when null or closed, separators are rebuilt in category mode, and the previous scroll
	 * position is restored.
	 */
	public static void updateAfterSync()
	{
		Log.w("MASTER","UPDATE AFTER SYNC");
		MasterGroceriesListAdapter adapter = adapter_;
		if ( adapter == null || list_ == null)
		{
			return;
		}
		Cursor tmp = context_.getContentResolver().query(	ShoppingLists.CONTENT_URI,
				new String[] { "_id"},
				"_id=" + list_id_, null, null);

		if (tmp != null && tmp.getCount() > 0)
		{
			tmp.close();
		}
		else
		{
			tmp.close();
			Intent intent = new Intent();
			intent.putExtra( "com.soldevel.android.grocerygadget.CloseKey", true);
			((MasterGroceriesListActivity)context_).setResult( RESULT_CANCELED, intent);
			((MasterGroceriesListActivity)context_).finish();
		}

		if(master_cursor_!= null && !master_cursor_.isClosed())
		{
			master_cursor_.requery();
		}
		else
		{
			if (items_sort_mode_ != SORT_MODE_CATEGORIES)
			{
				master_cursor_ = context_.getContentResolver().query( Products.CONTENT_URI, sProjection, null, null, "lower(name) ASC");
			}
			else
			{
				master_cursor_ = context_.getContentResolver().query( Products.CONTENT_URI, sProjection, null, null, "lower(category) ASC, lower(name) ASC");
			}
		}
		if (items_sort_mode_ == SORT_MODE_CATEGORIES)
		{
			prepareSeparators(master_cursor_);
			adapter_.setIndexer(_positions_, _categories_, master_cursor_.getCount());
		}
		// setAdapter resets the list's scroll position, so the saved index is taken first and
		// applied after.
		int pos = first_visible_item_;
		adapter_.setCursor(master_cursor_);
		// Setting the same adapter again forces the list to rebuild its rows from the new cursor.
		list_.setAdapter(list_.getAdapter());
		list_.postInvalidate();
		list_.setSelection(pos);
	}

	/**
	 * Static with a weak reference so a pending query does not keep a finished activity alive; it
	 * still reaches the button, adapter and sort mode through the activity's static fields.
	 */
	private static class QueryHandler extends AsyncQueryHandler
	{
		protected final WeakReference<MasterGroceriesListActivity> mActivity;
		public QueryHandler( Context context)
		{
			super( context.getContentResolver());
			mActivity = new WeakReference<MasterGroceriesListActivity>( ( MasterGroceriesListActivity) context);
		}

		/**
		 * Closes the cursor when the activity is gone or finishing. With rows, an Add new label
		 * goes back to Insert, enabled only when something was selected, and the cursor reaches
		 * the adapter, through sortByCategories in category mode. With no rows the empty cursor is
		 * shown.
		 */
		@Override
		protected void onQueryComplete( int token, Object cookie, Cursor cursor)
		{
			MasterGroceriesListActivity activity = mActivity.get();
			if (activity == null || activity.isFinishing())
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			else if ( cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					if (btn_insert_.getText().equals(btn_insert_text_add_new_))
					{
						btn_insert_.setText(btn_insert_text_insert_);
						if(selected_items_size_ > 0)
							btn_insert_.setEnabled(true);
						else
							btn_insert_.setEnabled(false);
					}

					if (items_sort_mode_ != SORT_MODE_CATEGORIES)
					{
						adapter_.setCursor(cursor);
					}
					else
					{
						sortByCategories(cursor);
					}
					
					search_cursor_ = cursor;
				}
				else 
				{
					search_cursor_ = cursor;
					adapter_.setCursor(cursor);
				}

				// With no match and nothing selected the button becomes Add new and is enabled, so
				// Done creates a product named after the typed text.
				if (cursor.getCount() == 0 && selected_items_size_ == 0)
				{
					btn_insert_.setEnabled(true);
					btn_insert_.setText(context_.getResources().getString(R.string.btn_add_new));
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// DATABASE PRELOADER THREAD
	//
	////////////////////////////////////////////////////////////////////////////////////////////////
	private class DBPreloadingThread extends Thread
	{
		private Handler msg_handler_;

		public DBPreloadingThread( Handler handler) { msg_handler_ = handler; }

		/**
		 * Posts the started message, deletes the selected products, and posts the finished message
		 * even after a failure; a failure is logged and the activity is asked to finish.
		 */
		@Override
		public void run()
		{
			msg_handler_.sendEmptyMessage(MSG_ACTION_STARTED);
			try
			{
				deleteSelectedItems();
			}
			catch (Exception e)
			{
				GroceryGadgetLog.Log("ERROR: MasterGroceriesListActivity DBPreloadingThread.run(): deleteSelectedItems() failed: " + e.toString());
				finish();
			}
			msg_handler_.sendEmptyMessage(MSG_ACTION_FINISHED);
		}
	}

	/**
	 * Inserts a product row with category null and both tax flags set to 1, named after the search
	 * text only when nothing is selected and the search bar shows text, and links it to shopping
	 * list list_id_. The flags are reset to zeros, then the product editor opens on the new row's
	 * uri; onActivityResult keeps the product or deletes both rows.
	 */
	public void addNewProduct()
	{
		is_create_new_product_ = true;
		ContentValues values = new ContentValues();
		String search_query = null; 

		if( selected_products_.isEmpty() && search_bar_.isShown() && (input_field_.getText().toString().length()>0))
		{
			search_query = input_field_.getText().toString();
			values.put("name", search_query); 
			hideSoftKeyboard();
		}
		is_search_mode_ = false;
		String category = null;
		values.put("category", category); 
		values.put("useTax1", 1);
		values.put("useTax2", 1);

		// The product row must exist before the editor starts, because the editor receives its uri
		// as data.
		uri_new_product_ = getContentResolver().insert( Products.CONTENT_URI, values); 
		values.clear();
		String product_id = uri_new_product_.getLastPathSegment().toString(); 
		values.put("item", product_id);	
		values.put("shoppingList", String.valueOf(list_id_));
		Uri uri_shopinglist_product = getContentResolver().insert( ShoppingListItems.CONTENT_URI, values); 
		id_shopinglist = uri_shopinglist_product.getLastPathSegment();
		values.clear();

		// Used only for its row count, to rebuild zero flags.
		Cursor cursor =  managedQuery( Products.CONTENT_URI, sProjection, null, null, null);
		cursor.moveToFirst();
		checked_store_= new ArrayList<Integer>(cursor.getCount());
		for(int i = 0; i < cursor.getCount() ; i++ ){checked_store_.add(i,new Integer(0));}
		Intent intent = new Intent(this, ProductDetailsActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.setData(uri_new_product_);
		intent.putExtra( "com.soldevel.android.grocerygadget.shoplist_id", Long.valueOf(list_id_));
		if (search_query != null)
		{
			intent.putExtra( "com.soldevel.android.grocerygadget.name", search_query);
		}
		startActivityForResult( intent, REQUEST_CREATE_NEW_PRODUCT);
	}

	/**
	 * The static count would otherwise carry a stale selection size into the next instance.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		selected_items_size_ = 0;
	}

	/**
	 * Free-form speech recognition; its matches come back under REQUEST_RECOGNIZE_PRODUCT.
	 */
	private void startVoiceRecognitionActivity()
	{
		SharedFunction.hideKeyboard(this);

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra( RecognizerIntent.EXTRA_PROMPT, "Speech recognition in Grocery Gadget");
		startActivityForResult(intent, REQUEST_RECOGNIZE_PRODUCT);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////////////
	private class MasterGroceriesListAdapter extends CursorAdapter implements AbsListView.OnScrollListener, 
	SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter
	{
		/**
		 * These two fields hide the activity's static inflater_ and context_ inside the adapter.
		 */
		LayoutInflater inflater_;
		Context context_;
		/**
		 * Tracked beside the CursorAdapter's own cursor; getView positions this one directly, and
		 * setCursor keeps both the same.
		 */
		public Cursor cursor_;
		private SectionIndexer indexer_;

		/**
		 * The indexer starts with a single empty section at position 0 until setIndexer supplies
		 * real sections.
		 */
		public MasterGroceriesListAdapter( Context context, Cursor c)
		{
			super( context, c);
			inflater_ = LayoutInflater.from(context);
			context_ = context;
			cursor_ = c;
			indexer_ = new MasterSectionIndexer( new String[]{ "" }, new int[1]);
			cursor_.moveToFirst();
		}

		public void setCursor( Cursor c )
		{
			// changeCursor closes a replaced cursor, so the activity must not requery it on restart.
			if (getCursor() != c)
				stopManagingCursor( getCursor());
			cursor_ = c;
			changeCursor( cursor_);
			notifyDataSetChanged();
		}

		public Cursor getCurrentCursor()
		{
			return cursor_;
		}

		/**
		 * The casts hold because indexer_ is always the MasterSectionIndexer created in the
		 * constructor.
		 */
		public void setIndexer( int[] positions, String[] categories, int count)
		{
			( ( MasterSectionIndexer) indexer_).setPositions( positions);
			( ( MasterSectionIndexer) indexer_).setSections(  categories);
			( ( MasterSectionIndexer) indexer_).updateCount( count);
		}

		/**
		 * Fills a row from the cursor's current position: the image only when images are on, with
		 * a camera icon when none loads; the coupon icon when the coupon column has text; the
		 * category text only in alphabetic mode; and the checkbox from selected_products_.
		 */
		@Override
		public void bindView( View view, Context context, Cursor cursor)
		{
			ViewHolder holder = ( ViewHolder) view.getTag();

			TextView name = holder.name;
			TextView category = holder.category;
			CheckBox checkbox = holder.checkbox;

			ImageView image = holder.image;
			ImageView coupon = holder.coupon;
		
			String product_image = cursor.getString( cursor.getColumnIndex( "image"));
			String str_coupon = cursor.getString( cursor.getColumnIndex( "coupon"));

			if (!visible_images_)
			{
				image.setVisibility( View.GONE);
			}
			else
			{
				image.setVisibility( View.VISIBLE);
				if (!SharedFunction.GetProductImage( product_image, image, getContentResolver()))
				{
					image.setImageResource( R.drawable.camera);
				}
			}

			if (str_coupon == null || str_coupon.length() == 0)
			{
				coupon.setVisibility( View.INVISIBLE);
			}
			else
			{
				coupon.setVisibility( View.VISIBLE);
			}

			name.setText( cursor.getString( cursor.getColumnIndex( "name")));
			String product_category = cursor.getString( cursor.getColumnIndex( "category"));

			if( items_sort_mode_ != SORT_MODE_CATEGORIES)
			{
				if (product_category == null || product_category.length() == 0)
				{
					category.setText( R.string.empty);
				}
				else
				{
					category.setText( product_category);
				}
			}

			if (selected_products_.contains(cursor.getLong( cursor.getColumnIndex( "_id"))) == false)
			{
				checkbox.setChecked( false);
			}
			else
			{
				checkbox.setChecked( true);
			}
		}

		/**
		 * Builds rows itself instead of going through newView: a new row gets its ViewHolder and
		 * hides the category in category mode. It then binds from cursor_ at the row's position
		 * and, in category mode, adds the section header.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			ViewHolder holder;

			if ( null == convertView)
			{
				view = inflater_.inflate(R.layout.master_list_row, null);
				holder = new ViewHolder();
				holder.name = ( TextView) view.findViewById( R.id.product_name);
				holder.category = ( TextView) view.findViewById( R.id.product_category);
				if(items_sort_mode_ == SORT_MODE_CATEGORIES)
					holder.category.setVisibility(View.GONE);
				holder.checkbox = ( CheckBox) view.findViewById( R.id.product_checkbox);
				holder.image = ( ImageView) view.findViewById( R.id.product_image);
				holder.coupon = (ImageView) view.findViewById( R.id.master_list_coupon);
				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			if (cursor_!=null)
			{
				cursor_.moveToPosition(position);

				bindView( view, context_, cursor_);

				if(items_sort_mode_ == SORT_MODE_CATEGORIES)
				{
					bindSectionHeader( view, position);
				}
			}
			return view;
		}

		/**
		 * Shows a header only on the row that starts its section; with sections at [0, 2], row 2
		 * maps to section 1, whose start is 2, so it gets the second title, while row 3 gets none.
		 */
		private void bindSectionHeader( View itemView, int position)
		{
			int section = getSectionForPosition( position);

			if (getPositionForSection(section) == position)
			{
				String title = ( String) indexer_.getSections()[section];
				setSectionHeader( title, itemView);
			}
		}

		public void setSectionHeader( String title, View view)
		{
			TextView header_view = (TextView) view.findViewById(R.id.header_view);
			header_view.setText(title);
			header_view.setTextSize( 14);
			header_view.setTypeface( Typeface.create( Typeface.DEFAULT, Typeface.BOLD));
			header_view.setVisibility(View.VISIBLE);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return null;
		}

		/**
		 * -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not keep these rows for reuse.
		 */
		@Override
		public int getItemViewType(int position) {
			return -1;
		}

		private class ViewHolder
		{
			TextView name;
			TextView category;
			CheckBox checkbox;
			ImageView image;
			ImageView coupon;
		}

		/**
		 * Records the first visible row for updateAfterSync and, in category mode once the list
		 * has a child, moves the pinned header; exceptions there are logged, not thrown.
		 */
		@Override
		public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			first_visible_item_ = firstVisibleItem;
			if(items_sort_mode_ == SORT_MODE_CATEGORIES)
			{
				if( view instanceof PinnedHeaderListView)
				{
					try
					{
						if(list_.getChildAt(0)!=null)
						{
							( ( PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
						}
					}
					catch(Exception e)
					{
							GroceryGadgetLog.Log("ERROR: MasterGroceriesListActivity MasterGroceriesListAdapter.onScroll(): .configureHeaderView() failed: " + e.toString());

					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public int getPositionForSection(int section)
		{
			int ret_val = indexer_.getPositionForSection( section);
			return ret_val;
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return indexer_.getSectionForPosition( position);
		}

		/**
		 * A single blank section stands in when no indexer is set.
		 */
		@Override
		public Object[] getSections()
		{
			return  ( indexer_ == null ? new String[] { " " } : indexer_.getSections());
		}

		/**
		 * Caches the header's title view in its tag and shows the title of the section containing
		 * the position; section -1 leaves the old title.
		 */
		@Override
		public void configurePinnedHeader(View header, int position, int alpha)
		{
			HeaderHolder cache = (HeaderHolder) header.getTag();
			if (cache == null)
			{
				cache = new HeaderHolder();
				cache.title_header = (TextView) header.findViewById(R.id.header_text);
				header.setTag(cache);
			}

			final int realPosition = getRealPosition( position);
			final int section = getSectionForPosition( realPosition);
			if(section != -1)
			{
				final String title = ( String) indexer_.getSections()[section];
				cache.title_header.setText( title);
			}
		}

		// Header states: 0 - gone, 1 - visible, 2 - pushed up by the next section
		@Override
		public int getPinnedHeaderState(int position)
		{
			// With sections at [0, 2], position 1 is the row before the next section and gives 2,
			// position 0 gives 1, and an empty cursor gives 0.
			int ret_val = 0;
			if( indexer_ == null || this.cursor_ == null || this.cursor_.getCount() ==0)
			{
				return ret_val;
			}
			final int realPosition = getRealPosition( position);

			if ( realPosition < 0 )
			{
				return ret_val;
			}
			else
			{
				final int section = getSectionForPosition( realPosition);
				final int nextSectionPosition = getPositionForSection( section + 1);
				ret_val =  (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1)
						? 2
						: 1;
			}
			return ret_val;
		}

		/**
		 * Returns the position unchanged, so list and cursor positions are taken to be equal.
		 */
		private int getRealPosition(int pos)
		{
			return pos;
		}

		class HeaderHolder
		{
			TextView title_header;
		}
	}
}
