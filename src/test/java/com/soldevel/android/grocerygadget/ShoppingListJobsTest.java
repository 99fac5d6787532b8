/*
 * Drives the app's screens under Robolectric the way a user would and checks both the views and
 * the rows in the app's content provider. Each test starts at the launcher through Screens.start.
 * It then builds the next activity from the intent the previous screen queued, and feeds results
 * back with receiveResult. Seed data is added by inserting rows straight through the provider
 * URIs. Before each test, resetStatics puts the activities' static fields back to a starting
 * state. The helpers idle the main looper with short real sleeps in between, so work handed to
 * other threads can finish before the views are read.
 */
package com.soldevel.android.grocerygadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.soldevel.android.grocerygadget.app.GroceriesListActivity;
import com.soldevel.android.grocerygadget.app.MasterGroceriesListActivity;
import com.soldevel.android.grocerygadget.app.ProductDetailsActivity;
import com.soldevel.android.grocerygadget.app.SharedFunction;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.app.TextFieldEditActivity;

/** The shopping-list jobs, from the lists screen through a list, its catalogue, shop mode, bulk edits and e-mail. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp")	// every row of the seeded catalogue on screen
public class ShoppingListJobsTest {
	/**
	 * Prefix the app puts before its intent extra keys, so X + "ListId" names the same key the
	 * activities read and write.
	 */
	static final String X = "com.soldevel.android.grocerygadget.";
	/**
	 * URIs of the app's own provider; helpers insert, update, query and count rows through them,
	 * so a change of authority or path breaks every helper below.
	 */
	static final Uri LISTS = Uri.parse("content://com.soldevel.android.grocerygadget/shoppinglists");
	static final Uri ITEMS = Uri.parse("content://com.soldevel.android.grocerygadget/shoppinglistitems");
	static final Uri PRODUCTS = Uri.parse("content://com.soldevel.android.grocerygadget/products");
	static final Uri STORES = Uri.parse("content://com.soldevel.android.grocerygadget/stores");
	/**
	 * Per-store prices: storeItem writes rows here, and the shop test's store-2 totals come from
	 * these prices.
	 */
	static final Uri STOREITEM = Uri.parse("content://com.soldevel.android.grocerygadget/storeitem");
	// seed products (scripts/make_database.py): 1 Apples 3.49, 2 Bananas 0.59, 3 Bread 2.99, 4 Coffee 7.99, 5 Eggs 3.19, 6 Milk 2.49, 7 Pasta 1.49

	@Before public void resetStatics() {
		// The activities keep state in static fields, which stay set from one test to the next in
		// the same Robolectric sandbox. Each test therefore starts from these values, so an
		// earlier test's mode, sort or pending work cannot leak in. The fields are set by name
		// through reflection, so renaming one in the app makes this method throw.
		ReflectionHelpers.setStaticField(GroceryGadgetApplication.class, "VERSION", 1);
		ReflectionHelpers.setStaticField(ShoppingListsActivity.class, "is_delete_list_", false);
		Class<?> g = GroceriesListActivity.class;
		// These numbers are the app's own mode and sort codes, left undecoded; the tests rely only
		// on the first view they produce, such as shop mode with checked items last on the first
		// open.
		ReflectionHelpers.setStaticField(g, "current_mode_", -1);
		ReflectionHelpers.setStaticField(g, "sort_mode_", 4);
		ReflectionHelpers.setStaticField(g, "sort_mode_shop_", 4);
		ReflectionHelpers.setStaticField(g, "sort_mode_prepare_", 1);
		ReflectionHelpers.setStaticField(g, "SORT_SHOP_ID", Integer.valueOf(1));
		ReflectionHelpers.setStaticField(g, "current_shop_", 1);
		ReflectionHelpers.setStaticField(g, "choosed_item_position_", -1);
		ReflectionHelpers.setStaticField(g, "choosed_item_id_", -1L);
		// New, empty containers replace whatever an earlier test's activity left in these fields.
		ReflectionHelpers.setStaticField(g, "arrList", null);
		ReflectionHelpers.setStaticField(g, "queueCheckItem", new Object[12][]);
		ReflectionHelpers.setStaticField(g, "saveStatus", new HashMap<Integer, Integer>());
		ReflectionHelpers.setStaticField(g, "countCheckItem", -1);
		ReflectionHelpers.setStaticField(g, "currentCheckItem", 0);
		// Every flag starts false, as in a freshly started process.
		ReflectionHelpers.setStaticField(g, "isAnimate", false);
		ReflectionHelpers.setStaticField(g, "isBlock", false);
		ReflectionHelpers.setStaticField(g, "isPause", false);
		ReflectionHelpers.setStaticField(g, "isClear", false);
		ReflectionHelpers.setStaticField(g, "is_waiting_for_update_", false);
		// The catalogue screen has its own statics: sort order, the create-product flag and the
		// selection count.
		ReflectionHelpers.setStaticField(MasterGroceriesListActivity.class, "items_sort_mode_", 1);
		ReflectionHelpers.setStaticField(MasterGroceriesListActivity.class, "is_create_new_product_", false);
		ReflectionHelpers.setStaticField(MasterGroceriesListActivity.class, "selected_items_size_", 0);
	}

	// ---------------------------------------------------------------- jobs

	/** Job 1: create a list (empty and duplicate names refused), rename it, delete it with confirmation. */
	@Test public void createRenameAndDeleteAList() throws Exception {
		// Screens.start grants the phone-state permission, runs the splash screen, and builds the
		// lists screen from the intent the splash started.
		ShoppingListsActivity lists = Screens.start().get();
		shadowOf(lists).clickMenuItem(R.id.menu_item_add);
		// The test plays the started screen itself: it reads the queued start, builds that
		// activity from its intent, and later hands the result back with receiveResult.
		ShadowActivityResult started = next(lists);
		assertEquals(1, started.requestCode);
		Intent create = started.intent;
		assertEquals(Intent.ACTION_INSERT, create.getAction());
		// The create intent carries a type code the edit screen reads; the test only checks that
		// it is 1.
		assertEquals(1, create.getIntExtra(X + "TypeField", -1));

		TextFieldEditActivity edit = Robolectric.buildActivity(TextFieldEditActivity.class, create).setup().get();
		// type returns null when the screen refuses and stays open, so the toast text is the only
		// sign of why.
		assertEquals(null, type(edit, ""));
		assertEquals("The name must not be empty", ShadowToast.getTextOfLatestToast());
		// The seeded list already has this name, so it counts as a duplicate.
		assertEquals(null, type(edit, "My shopping list"));
		assertEquals("\"My shopping list\" already exists", ShadowToast.getTextOfLatestToast());
		// Surrounding spaces are trimmed: "  Weekend " comes back as "Weekend".
		Intent named = type(edit, "  Weekend ");
		assertEquals("Weekend", named.getStringExtra(X + "TextField"));
		shadowOf(lists).receiveResult(create, Activity.RESULT_OK, named);
		// Lets the lists screen reload after handling the result, before the provider and the rows
		// are read.
		idle();
		long weekend = listId("Weekend");
		// The seeded list has id 1 (openList expects it), so a new list gets a larger id.
		assertTrue(weekend > 1);
		assertTrue(listNames(lists).containsAll(java.util.Arrays.asList("My shopping list", "Weekend")));

		// rename: long press → Edit
		longClickRow(lists, "Weekend");
		// Index 1 of the long-press dialog is Edit and index 2 is Delete; the test depends on that
		// item order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivityResult rename = next(lists);
		assertEquals(2, rename.requestCode);
		assertEquals(Intent.ACTION_EDIT, rename.intent.getAction());
		// The edit intent names the list's row id, and the edit screen loads the current name from
		// it.
		assertEquals(weekend, rename.intent.getLongExtra(X + "FieldId", -1));
		edit = Robolectric.buildActivity(TextFieldEditActivity.class, rename.intent).setup().get();
		assertEquals("Weekend", ((EditText) edit.findViewById(R.id.shoppinglist_name_editor)).getText().toString());
		// The renamed list keeps its id; the old name no longer matches any row.
		shadowOf(lists).receiveResult(rename.intent, Activity.RESULT_OK, type(edit, "Party"));
		assertEquals(weekend, listId("Party"));
		assertEquals(-1, listId("Weekend"));

		// delete: long press → Delete → confirm; its items go too
		insertItem(weekend, 1, 2, 1);
		// One item was placed on the list first, so the test can check that deleting a list also
		// deletes its items.
		longClickRow(lists, "Party");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the shopping list \"Party\" and all its items?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(-1, listId("Party"));
		// Counts rows through the provider, so this checks the stored items, not only the screen.
		assertEquals(0, count(ITEMS, "shoppingList=" + weekend));
		assertEquals("[My shopping list]", listNames(lists).toString());
	}

	/** Job 1b: in manage mode the delete icon removes a list at once; Discard brings it back, Done asks and then drops its items. */
	@Test public void manageModeDeletionsDiscardedOrConfirmed() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// The list is inserted directly with sequence 1, so the test can check that Discard
		// restores that column too.
		ContentValues v = new ContentValues();
		v.put("name", "Weekend");
		v.put("sequence", 1);
		// The provider's insert returns a URI ending in the new row id.
		long weekend = Long.parseLong(cr().insert(LISTS, v).getLastPathSegment());
		insertItem(weekend, 2, 1, 1);
		idle();
		shadowOf(lists).clickMenuItem(R.id.menu_item_manage_lists);
		// In manage mode the delete icon removes the row from the provider right away, before any
		// confirmation.
		click(listRow(lists, "Weekend"), R.id.list_delete);
		assertEquals(-1, listId("Weekend"));
		// Discard puts the list back with the same id, sequence and items.
		lists.findViewById(R.id.btn_discard_edit_lists).performClick();
		assertEquals(weekend, listId("Weekend"));
		assertEquals(1, count(LISTS, "_id=" + weekend + " AND sequence=1"));
		assertEquals(1, count(ITEMS, "shoppingList=" + weekend));

		shadowOf(lists).clickMenuItem(R.id.menu_item_manage_lists);
		click(listRow(lists, "Weekend"), R.id.list_delete);
		// The second time, Done asks for confirmation, and the message counts the lists removed.
		lists.findViewById(R.id.btn_done_edit_lists).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete 1 shopping list", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(-1, listId("Weekend"));
		// Only after that confirmation are the list's items gone.
		assertEquals(0, count(ITEMS, "shoppingList=" + weekend));
		assertEquals("[My shopping list]", listNames(lists).toString());
	}

	/** Job 2: open a list, switch to prepare mode, +/- and the quantity dialog (- at zero asks to delete), and the four sort orders. */
	@Test public void prepareAListQuantitiesAndSortOrders() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// insertItem takes list, product, quantity and purchase status; the ids are kept to read
		// quantities back later.
		long apples = insertItem(1, 1, 2, 1), milk = insertItem(1, 6, 1, 2);
		// The sequence values are set against name order (Coffee 0, Bread 1, Apples 2, Milk 3), so
		// each later sort gives a different row order; preferred order, for example, gives Coffee,
		// Bread, Apples.
		sequence(apples, 2); sequence(insertItem(1, 4, 1, 1), 0); sequence(insertItem(1, 3, 1, 4), 1); sequence(milk, 3);
		GroceriesListActivity list = openList(lists);
		assertEquals("[Apples, Coffee, Milk, Bread]", rowNames(list).toString());	// first open: shop mode, checked items last

		// touch sends a down and an up event, because the mode buttons act on the down.
		touch(list, R.id.btn_prepare_mode);
		// Re-sorting finishes later on the looper, so the test waits for the expected order
		// instead of reading once.
		idleUntil(() -> rowNames(list).toString().equals("[Apples, Bread, Coffee, Milk]"));	// prepare mode sorts by name
		View applesRow = row(list, "Apples");
		click(applesRow, R.id.product_increase);
		click(applesRow, R.id.product_increase);
		// Two taps take Apples from 2 to 4 on screen at once, read before any idling.
		assertEquals("4", quantityShown(list, "Apples"));
		assertEquals(2.0, quantity(apples), 0);	// written only after 500 ms without a tap
		// idle advances the looper by a whole second, past the delay before the quantity is
		// written.
		idle();
		assertEquals(4.0, quantity(apples), 0);

		// Milk goes from 1 to 0 on the first tap.
		click(row(list, "Milk"), R.id.product_decrease);
		idle();
		assertEquals(0.0, quantity(milk), 0);
		click(row(list, "Milk"), R.id.product_decrease);	// at zero: asks to remove the item
		idle();
		AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove this item from the list?", shadowOf(remove).getMessage().toString());
		remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal of the row shows up only after the list reloads, so the test waits for three
		// rows.
		idleUntil(() -> rowNames(list).size() == 3);
		assertEquals(0, count(ITEMS, "_id=" + milk));

		click(row(list, "Apples"), R.id.product_quantity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quantity of Apples", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(R.id.edit_text_field)).setText("2.5");
		// The dialog stores the typed decimal as is: 2.5 in the provider and "2.5" on screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2.5, quantity(apples), 0);
		assertEquals("2.5", quantityShown(list, "Apples"));

		shadowOf(list).clickMenuItem(R.id.menu_item_sort_categories);	// Bakery, Beverages, Produce
		// Category order is Bakery (Bread), Beverages (Coffee), Produce (Apples).
		idleUntil(() -> rowNames(list).toString().equals("[Bread, Coffee, Apples]"));
		shadowOf(list).clickMenuItem(R.id.menu_item_sort_preferred);
		idleUntil(() -> rowNames(list).toString().equals("[Coffee, Bread, Apples]"));
		shadowOf(list).clickMenuItem(R.id.menu_item_sort_abc);
		idleUntil(() -> rowNames(list).toString().equals("[Apples, Bread, Coffee]"));
		// The checked sort is offered only in shop mode, so the test switches modes first.
		touch(list, R.id.btn_shop_mode);
		shadowOf(list).clickMenuItem(R.id.menu_item_sort_checked);	// shop mode only: in-list first, checked after
		// Bread has status 4 from the seed, so it sorts after the two status-1 items.
		idleUntil(() -> rowNames(list).toString().equals("[Apples, Coffee, Bread]"));
	}

	/** In prepare mode with the preferred order, the top one of new items dragged to the bottom lands there. */
	@Test public void dragDownInThePreferredOrderMovesAnItem() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// Three items with no sequence set, so their preferred order is whatever the app gives new
		// items.
		insertItem(1, 1, 1, 1); insertItem(1, 3, 1, 1); insertItem(1, 4, 1, 1);
		GroceriesListActivity list = openList(lists);
		touch(list, R.id.btn_prepare_mode);
		shadowOf(list).clickMenuItem(R.id.menu_item_sort_preferred);
		List<String> before = rowNames(list);
		// The drag helper from ProductDetailsJobsTest moves row 0 to row 2 of the list view.
		ProductDetailsJobsTest.drag(list, list.findViewById(android.R.id.list), 0, 2);
		// For rows [a, b, c], moving a to the bottom must give [b, c, a].
		assertEquals(java.util.Arrays.asList(before.get(1), before.get(2), before.get(0)), rowNames(list));
	}

	/** Job 3a: tick products in the catalogue and return; new ones join the list, a listed one rises by 1. Search by the bar and by SEARCH intent. */
	@Test public void addItemsFromTheCatalogueAndSearchIt() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		long apples = insertItem(1, 1, 1, 1);
		GroceriesListActivity list = openList(lists);
		list.findViewById(R.id.btn_add_product).performClick();
		ShadowActivityResult add = next(list);
		// The list screen starts the catalogue with request code 256 and the list id 1.
		assertEquals(256, add.requestCode);
		assertEquals(1L, add.intent.getLongExtra(X + "ListId", -1));

		MasterGroceriesListActivity master = Robolectric.buildActivity(MasterGroceriesListActivity.class, add.intent).setup().get();
		// The catalogue shows all seven seed products by name, and Done stays disabled while
		// nothing is ticked.
		assertEquals("[Apples, Bananas, Bread, Coffee, Eggs, Milk, Pasta]", rowNames(master).toString());
		assertFalse(master.findViewById(R.id.btn_done).isEnabled());
		clickRow(master, "Apples");
		clickRow(master, "Eggs");
		clickRow(master, "Milk");
		clickRow(master, "Milk");	// a second tap unticks
		master.findViewById(R.id.btn_done).performClick();
		assertTrue(master.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(master).getResultCode());
		Intent picked = shadowOf(master).getResultIntent();
		// The result holds product ids, not list item ids: Apples is 1 and Eggs is 5, with Milk
		// untoggled.
		assertEquals("[1, 5]", java.util.Arrays.toString(picked.getLongArrayExtra(X + "Items")));

		// Apples was already on the list at quantity 1, so it rises to 2; Eggs joins with quantity
		// 1 and status 1.
		shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, picked);
		idleUntil(() -> rowNames(list).toString().equals("[Apples, Eggs]"));
		assertEquals(2.0, quantity(apples), 0);
		assertEquals(1, count(ITEMS, "shoppingList=1 AND item=5 AND quantity=1 AND purchaseStatus=1"));

		// the search bar: by name, then by category
		master = Robolectric.buildActivity(MasterGroceriesListActivity.class, add.intent).setup().get();
		// The search view stays hidden until the search menu item shows it.
		assertEquals(View.GONE, master.findViewById(R.id.searchView).getVisibility());
		shadowOf(master).clickMenuItem(R.id.menu_item_search);
		assertEquals(View.VISIBLE, master.findViewById(R.id.searchView).getVisibility());
		((EditText) master.findViewById(R.id.search_src_text)).setText("ban");
		// An effectively final copy for the lambdas, since master is reassigned.
		MasterGroceriesListActivity m = master;
		// "ban" matches a name; "dairy" matches the Dairy category of Eggs and Milk, so matching
		// ignores case and covers categories.
		idleUntil(() -> rowNames(m).toString().equals("[Bananas]"));
		((EditText) master.findViewById(R.id.search_src_text)).setText("dairy");
		idleUntil(() -> rowNames(m).toString().equals("[Eggs, Milk]"));
		((EditText) master.findViewById(R.id.search_src_text)).setText("zzz");
		idleUntil(() -> rowNames(m).isEmpty());
		// Sorting an empty search result must neither fail nor bring rows back.
		shadowOf(master).clickMenuItem(R.id.menu_item_sort_abc);	// sorts the empty result
		assertTrue(rowNames(master).isEmpty());

		// the platform's search hands over ACTION_SEARCH with the query
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(lists, MasterGroceriesListActivity.class)
				.putExtra(android.app.SearchManager.QUERY, "PAS").putExtra(X + "ListId", 1L);
		// The query "PAS" finds Pasta through the ACTION_SEARCH path, again ignoring case.
		MasterGroceriesListActivity found = Robolectric.buildActivity(MasterGroceriesListActivity.class, search).setup().get();
		idleUntil(() -> rowNames(found).toString().equals("[Pasta]"));

		// its suggestions come from the app's provider; a chosen one is searched as its query column says
		Cursor suggestions = lists.getContentResolver().query(Uri.parse("content://com.soldevel.android.grocerygadget/"
				+ android.app.SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {"nan"}, null);
		// The suggestion URI, the selection " ?" and the argument "nan" give exactly one row,
		// Bananas.
		assertTrue(suggestions.moveToFirst());
		assertEquals(1, suggestions.getCount());
		assertEquals("Bananas", suggestions.getString(suggestions.getColumnIndexOrThrow(android.app.SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// The chosen suggestion's query column becomes the new search, and it must again show
		// Bananas.
		Intent chosen = new Intent(Intent.ACTION_SEARCH).setClass(lists, MasterGroceriesListActivity.class).putExtra(X + "ListId", 1L)
				.putExtra(android.app.SearchManager.QUERY, suggestions.getString(suggestions.getColumnIndexOrThrow(android.app.SearchManager.SUGGEST_COLUMN_QUERY)));
		MasterGroceriesListActivity suggested = Robolectric.buildActivity(MasterGroceriesListActivity.class, chosen).setup().get();
		idleUntil(() -> rowNames(suggested).toString().equals("[Bananas]"));
	}

	/** Job 3b: a new product from the catalogue joins the list once its details are added; cancel removes it; products on no list can be removed. */
	@Test public void newProductFromTheCatalogueAndRemovingUnusedProducts() throws Exception {
		GroceriesListActivity list = openList(Screens.start().get());
		list.findViewById(R.id.btn_add_product).performClick();
		ShadowActivityResult add = next(list);
		MasterGroceriesListActivity master = Robolectric.buildActivity(MasterGroceriesListActivity.class, add.intent).setup().get();
		shadowOf(master).clickMenuItem(R.id.menu_item_search);
		((EditText) master.findViewById(R.id.search_src_text)).setText("Tofu");
		Button done = master.findViewById(R.id.btn_done);
		// With no match, Done turns into "Add new" and becomes enabled; both change after the
		// search runs, so the test waits.
		idleUntil(() -> "Add new".contentEquals(done.getText()) && done.isEnabled());
		done.performClick();	// no match: Done offers to add the typed name
		ShadowActivityResult details = next(master);
		// The details screen is started with request code 257, and its data URI ends in the new
		// product's id.
		assertEquals(257, details.requestCode);
		assertEquals(Intent.ACTION_INSERT, details.intent.getAction());
		assertEquals("Tofu", details.intent.getStringExtra(X + "name"));
		long tofu = Long.parseLong(details.intent.getData().getLastPathSegment());
		// The product and its list item already exist before the details screen opens, and both
		// taxes start on.
		assertEquals(1, count(PRODUCTS, "_id=" + tofu + " AND name='Tofu' AND useTax1=1 AND useTax2=1"));
		assertEquals(1, count(ITEMS, "shoppingList=1 AND item=" + tofu));

		ProductDetailsActivity pd = Robolectric.buildActivity(ProductDetailsActivity.class, details.intent).setup().get();
		// The tax-2 box starts ticked, so one click turns useTax2 off.
		pd.findViewById(R.id.product_tax2).performClick();
		pd.findViewById(R.id.btn_product_add).performClick();
		assertTrue(pd.isFinishing());
		assertEquals(1, count(PRODUCTS, "_id=" + tofu + " AND useTax1=1 AND useTax2=0"));
		// The details screen's result code and intent are passed to the catalogue, which then
		// finishes with the new id.
		shadowOf(master).receiveResult(details.intent, shadowOf(pd).getResultCode(), shadowOf(pd).getResultIntent());
		assertTrue(master.isFinishing());
		Intent result = shadowOf(master).getResultIntent();
		assertEquals("[" + tofu + "]", java.util.Arrays.toString(result.getLongArrayExtra(X + "Items")));
		shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, result);
		idleUntil(() -> rowNames(list).toString().equals("[Tofu]"));
		// Adding the details also links the product to store 1.
		assertEquals(1, count(STOREITEM, "item=" + tofu + " AND store=1"));
		assertEquals(1, count(ITEMS, "item=" + tofu + " AND quantity=1"));	// not added twice

		// cancel: the placeholder product and its list item go again
		master = Robolectric.buildActivity(MasterGroceriesListActivity.class, add.intent).setup().get();
		// The add menu item creates a placeholder product and its list item before the details
		// screen opens.
		shadowOf(master).clickMenuItem(R.id.menu_item_add);
		details = next(master);
		long placeholder = Long.parseLong(details.intent.getData().getLastPathSegment());
		assertEquals(1, count(ITEMS, "item=" + placeholder));
		pd = Robolectric.buildActivity(ProductDetailsActivity.class, details.intent).setup().get();
		pd.findViewById(R.id.btn_product_cancel).performClick();
		// A cancelled details screen returns no intent, and the catalogue then removes the
		// placeholder, its list item and its store link.
		shadowOf(master).receiveResult(details.intent, shadowOf(pd).getResultCode(), null);
		assertTrue(master.isFinishing());
		assertEquals(0, count(PRODUCTS, "_id=" + placeholder));
		assertEquals(0, count(ITEMS, "item=" + placeholder));
		assertEquals(0, count(STOREITEM, "item=" + placeholder));

		// edit the catalogue: only products on no list are offered for removal
		insertItem(1, 2, 1, 1);	// Bananas is on the list
		// Tofu and now Bananas are on list 1, so edit mode must leave both out.
		master = Robolectric.buildActivity(MasterGroceriesListActivity.class, add.intent).setup().get();
		shadowOf(master).clickMenuItem(R.id.menu_item_edit_list);
		assertTrue(shadowOf(master).getManagedCursors().stream().noneMatch(Cursor::isClosed));	// the platform requeries these on restart
		// The six offered rows are the products on no list, by name.
		assertEquals("[Apples, Bread, Coffee, Eggs, Milk, Pasta]", rowNames(master).toString());
		clickRow(master, "Bread");
		clickRow(master, "Milk");
		master.findViewById(R.id.btn_ml_delete_selected).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the selected products from all products?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MasterGroceriesListActivity m = master;
		// Back in normal mode, all remaining products show again, Bananas and Tofu included.
		idleUntil(() -> rowNames(m).toString().equals("[Apples, Bananas, Coffee, Eggs, Pasta, Tofu]"));
		assertEquals(0, count(PRODUCTS, "name IN ('Bread','Milk')"));
		// Bread and Milk are products 3 and 6; their store links go with them.
		assertEquals(0, count(STOREITEM, "item IN (3,6)"));
	}

	/** Job 3c: the catalogue keeps its order and section headers when edit mode is left with Back, in both sorts, and every row has its section. */
	@Test public void catalogueKeepsItsOrderAndSectionsAroundEditMode() throws Exception {
		GroceriesListActivity list = openList(Screens.start().get());
		// A product added directly to the Produce section, to check order and sections with a new
		// name between seed names.
		ContentValues avocado = new ContentValues();
		avocado.put("name", "Avocado");
		avocado.put("category", "Produce");
		cr().insert(PRODUCTS, avocado);
		insertItem(1, 4, 1, 1);	// Coffee is on the list, so edit mode leaves it out
		list.findViewById(R.id.btn_add_product).performClick();
		MasterGroceriesListActivity master = Robolectric.buildActivity(MasterGroceriesListActivity.class, next(list).intent).setup().get();
		shadowOf(master).clickMenuItem(R.id.menu_item_edit_list);
		// Back leaves edit mode, and Coffee returns in its place by name.
		master.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("[Apples, Avocado, Bananas, Bread, Coffee, Eggs, Milk, Pasta]", rowNames(master).toString());

		shadowOf(master).clickMenuItem(R.id.menu_item_sort_categories);
		// The expected text in the form sections builds: each header followed by its rows.
		String all = "Bakery: Bread Beverages: Coffee Dairy: Eggs Milk Pantry: Pasta Produce: Apples Avocado Bananas";
		assertEquals(all, sections(master));
		shadowOf(master).clickMenuItem(R.id.menu_item_edit_list);
		// In edit mode Coffee, the only Beverages row, is left out, so its header is gone as well.
		assertEquals("Bakery: Bread Dairy: Eggs Milk Pantry: Pasta Produce: Apples Avocado Bananas", sections(master));
		android.widget.SectionIndexer indexer = (android.widget.SectionIndexer) ((ListView) master.findViewById(android.R.id.list)).getAdapter();
		// Rows here are Bread 0, Eggs 1, Milk 2, Pasta 3, Apples 4, Avocado 5, Bananas 6, and the
		// sections Bakery 0, Dairy 1, Pantry 2, Produce 3, so position 6 maps to section 3.
		assertEquals(3, indexer.getSectionForPosition(6));	// Bananas, the last section's third row
		master.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(all, sections(master));
	}

	/** Job 4: with items in two stores, shop mode asks for the store; ticking cycles in list → in cart → deferred → in list; totals carry both taxes. */
	@Test public void shopAtAChosenStoreTickingItemsWithTotals() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// Both taxes are stored as strings and added together: 10 + 5 gives a factor of 1.15.
		// commit writes them before the list opens.
		PreferenceManager.getDefaultSharedPreferences(lists).edit().putString("preference_per_tax1", "10").putString("preference_per_tax2", "5").commit();
		// An explicit id, so the test knows it is store 2.
		store(2, "Corner shop");
		// Coffee costs 6.00 and Milk 2.00 at store 2; Apples has no price there, so it drops out
		// once store 2 is chosen.
		storeItem(4, 2, 6.00);
		storeItem(6, 2, 2.00);
		insertItem(1, 1, 2, 1);
		long coffee = insertItem(1, 4, 1, 1), milk = insertItem(1, 6, 3, 1);
		GroceriesListActivity list = openList(lists);
		assertEquals("[Apples, Coffee, Milk]", rowNames(list).toString());
		assertEquals("25.81", text(list, R.id.summary_panel, R.id.inlist_sum));	// (2*3.49 + 7.99 + 3*2.49) * 1.15 = 25.806

		touch(list, R.id.btn_shop_mode);	// in shop mode already: choose the store
		AlertDialog stores = ShadowAlertDialog.getLatestAlertDialog();
		// Two stores: the one the products are linked to by default (store 1) and the one created
		// above.
		assertEquals(2, stores.getListView().getAdapter().getCount());
		// Index 1 selects Corner shop; this relies on the dialog listing stores in that order.
		shadowOf(stores).clickOnItem(1);
		idleUntil(() -> rowNames(list).toString().equals("[Coffee, Milk]"));
		// The summary title's field shows the store's name, while the panel's field with the same
		// id shows the sum.
		assertEquals("Corner shop", text(list, R.id.summary_title, R.id.incart_sum));
		assertEquals("13.80", text(list, R.id.summary_panel, R.id.inlist_sum));	// (6.00 + 3*2.00) * 1.15
		assertEquals("0.00", text(list, R.id.summary_panel, R.id.incart_sum));

		// the shop mode's own sort: a ticked item moves down after its animation
		click(row(list, "Coffee"), R.id.product_checkbox);
		// The tick is written and the row moves only after its animation, so the test waits for
		// the new order.
		idleUntil(() -> rowNames(list).toString().equals("[Milk, Coffee]"));
		assertEquals(2, status(coffee));
		// Only Coffee is in the cart: 6.00 × 1.15 = 6.90.
		assertEquals("6.90", text(list, R.id.summary_panel, R.id.incart_sum));

		// sorted by name, a tick is written at once: in cart → deferred → in list
		shadowOf(list).clickMenuItem(R.id.menu_item_sort_abc);
		// Coffee is still status 2 from the tick above; only the order changes.
		idleUntil(() -> rowNames(list).toString().equals("[Coffee, Milk]"));
		click(row(list, "Milk"), R.id.product_checkbox);
		// Both are in the cart now: (6.00 + 3 × 2.00) × 1.15 = 13.80.
		assertEquals(2, status(milk));
		assertEquals("13.80", text(list, R.id.summary_panel, R.id.incart_sum));
		click(row(list, "Coffee"), R.id.product_checkbox);
		// A second tick moves Coffee from 2 to 4, out of the cart: Milk's 3 × 2.00 × 1.15 = 6.90
		// remains.
		assertEquals(4, status(coffee));
		assertEquals("6.90", text(list, R.id.summary_panel, R.id.incart_sum));
		click(row(list, "Coffee"), R.id.product_checkbox);
		// A third tick moves Coffee from 4 back to 1.
		assertEquals(1, status(coffee));
		assertEquals("6.90", text(list, R.id.summary_panel, R.id.incart_sum));
		// The in-list sum keeps both items whatever their status: (6.00 + 6.00) × 1.15.
		assertEquals("13.80", text(list, R.id.summary_panel, R.id.inlist_sum));
	}

	/** Job 5: the list's edit menu, in shop mode (shopping done, clear checkboxes, remove checked) and prepare mode (zero all, remove all). */
	@Test public void editMenuBulkActions() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// Statuses: Apples 2, Bread 4, Milk 1, Eggs 2.
		long apples = insertItem(1, 1, 2, 2), bread = insertItem(1, 3, 1, 4), milk = insertItem(1, 6, 1, 1), eggs = insertItem(1, 5, 3, 2);
		GroceriesListActivity list = openList(lists);
		shadowOf(list).clickMenuItem(R.id.menu_item_sort_abc);
		assertEquals("[Apples, Bread, Eggs, Milk]", rowNames(list).toString());

		editMenu(list, 0);	// shopping done: bought items leave with quantity 0, deferred ones come back
		idleUntil(() -> rowNames(list).toString().equals("[Bread, Milk]"));
		// Apples and Eggs (status 2) drop to 0/1 and leave the shop-mode rows; Bread (4) returns
		// to 1 with its quantity; Milk is unchanged.
		assertEquals("0.0/1 0.0/1 1.0/1 1.0/1", state(apples) + " " + state(eggs) + " " + state(bread) + " " + state(milk));

		click(row(list, "Bread"), R.id.product_checkbox);
		click(row(list, "Milk"), R.id.product_checkbox);
		click(row(list, "Milk"), R.id.product_checkbox);
		// One tick puts Bread at 2, and two ticks put Milk at 4.
		assertEquals("1.0/2 1.0/4", state(bread) + " " + state(milk));
		editMenu(list, 1);	// clear checkboxes: all back in the list, quantities kept
		idle();
		assertEquals("1.0/1 1.0/1", state(bread) + " " + state(milk));

		// Bread is ticked once, to status 2, so it counts as checked for the removal.
		click(row(list, "Bread"), R.id.product_checkbox);
		editMenu(list, 2);	// remove checked, after a confirmation
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove all checked items from this list?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> rowNames(list).toString().equals("[Milk]"));
		assertEquals(0, count(ITEMS, "_id=" + bread));

		touch(list, R.id.btn_prepare_mode);
		// Prepare mode shows the zero-quantity Apples and Eggs again.
		idleUntil(() -> rowNames(list).toString().equals("[Apples, Eggs, Milk]"));
		editMenu(list, 0);	// zero all quantities
		idle();
		assertEquals(0, count(ITEMS, "shoppingList=1 AND quantity<>0"));
		// Zeroing keeps the rows; only the quantities change.
		assertEquals(3, count(ITEMS, "shoppingList=1"));
		editMenu(list, 1);	// remove all items, after a confirmation
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove all items from this list?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> rowNames(list).isEmpty());
		assertEquals(0, count(ITEMS, "shoppingList=1"));
	}

	/** Job 6: Send composes an HTML e-mail of the items with a quantity and offers it to the e-mail apps. */
	@Test public void emailTheList() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// Milk at quantity 0 and Coffee at 1.5 with status 2 check which items the e-mail keeps.
		insertItem(1, 1, 2, 1);
		insertItem(1, 6, 0, 1);
		insertItem(1, 4, 1.5, 2);
		GroceriesListActivity list = openList(lists);
		touch(list, R.id.btn_prepare_mode);
		idleUntil(() -> rowNames(list).size() == 3);
		shadowOf(list).clickMenuItem(R.id.menu_item_send);
		// Polls the plain start queue while idling, so the chooser is found even if it starts only
		// after more looper work.
		Intent chooser = Screens.nextStarted(list);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		assertEquals("Shopping list", send.getStringExtra(Intent.EXTRA_SUBJECT));
		CharSequence body = send.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(body instanceof android.text.Spanned);	// the HTML, as rich text
		String text = body.toString();
		// The quantity is shown as a double, "2.0", followed by the product's price.
		assertTrue(text, text.contains("Apples\nProduce\n2.0 - 3.49"));
		assertTrue(text, text.contains("Coffee\nBeverages\n1.5 - 7.99"));
		assertFalse(text, text.contains("Milk"));	// quantity 0 is not sent
		assertTrue(text, text.contains("Sent from the Shopping list app"));
		// Two items sent, each with a bold name and a bold quantity, gives 4 spans.
		assertEquals(4, ((android.text.Spanned) body).getSpans(0, body.length(), android.text.style.StyleSpan.class).length);	// names and quantities in bold
	}


	// ---------------------------------------------------------------- rules

	/** Quantity rules in prepare mode: − from at most 1 goes to 0 and the list total follows; the quantity dialog edits the row it was opened on. */
	@Test public void quantityChangesKeepTheTotalAndTheirRow() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// Both taxes at 10 give a factor of 1.2.
		PreferenceManager.getDefaultSharedPreferences(lists).edit().putString("preference_per_tax1", "10").putString("preference_per_tax2", "10").commit();
		long apples = insertItem(1, 1, 1, 1), milk = insertItem(1, 6, 0.5, 1);
		GroceriesListActivity list = openList(lists);
		touch(list, R.id.btn_prepare_mode);
		idleUntil(() -> rowNames(list).size() == 2);
		// Milk is set to half a unit so that its price counts at 0.5.
		assertEquals("5.68", text(list, R.id.summary_panel, R.id.inlist_sum));	// (3.49 + 0.5 * 2.49) * 1.2 = 5.682

		click(row(list, "Milk"), R.id.product_decrease);	// 0.5 → 0
		idle();
		assertEquals(0.0, quantity(milk), 0);
		assertEquals("0", quantityShown(list, "Milk"));
		assertEquals("4.19", text(list, R.id.summary_panel, R.id.inlist_sum));	// 3.49 * 1.2 = 4.188
		click(row(list, "Apples"), R.id.product_decrease);	// 1 → 0: nothing left to pay
		idle();
		// With Apples and Milk both at 0, the sum is zero.
		assertEquals("0.00", text(list, R.id.summary_panel, R.id.inlist_sum));
		// Apples goes back to 1, and the sum back to 3.49 × 1.2.
		click(row(list, "Apples"), R.id.product_increase);
		idle();
		assertEquals("4.19", text(list, R.id.summary_panel, R.id.inlist_sum));

		// the dialog opened on Apples is cancelled; the next one, on Milk, must write Milk
		click(row(list, "Apples"), R.id.product_quantity);
		// The first dialog is cancelled, not confirmed, so the next dialog must not still point at
		// the Apples row.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		click(row(list, "Milk"), R.id.product_quantity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quantity of Milk", shadowOf(dialog).getTitle().toString());
		// The dialog starts with the row's current quantity.
		assertEquals("0", ((EditText) dialog.findViewById(R.id.edit_text_field)).getText().toString());
		((EditText) dialog.findViewById(R.id.edit_text_field)).setText("3");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3.0, quantity(milk), 0);
		// Apples keeps its quantity, so the write went only to Milk.
		assertEquals(1.0, quantity(apples), 0);
	}

	/** Prices and totals show two decimals, rounded on the third; rounding carries through the point, up to a new leading digit. */
	@Test public void priceRoundingCarriesIntoANewDigit() {
		// The third decimal 4 rounds down: 3.36.
		assertEquals("3.36", SharedFunction.setToFormatPrice("3.3649"));
		// 0.996 rounds up, and the carry passes the point: 1.00.
		assertEquals("1.00", SharedFunction.setToFormatPrice("0.996"));
		assertEquals("10.00", SharedFunction.setToFormatPrice("9.996"));
		// Each 9 carries on, up to a new leading digit: 99.999 becomes 100.00.
		assertEquals("100.00", SharedFunction.setToFormatPrice("99.999"));
	}

	// ---------------------------------------------------------------- helpers

	static class ShadowActivityResult { Intent intent; int requestCode; }

	/**
	 * Takes the last start-for-result and returns its intent and request code.
	 */
	static ShadowActivityResult next(Activity a) {
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// Fails with a message when the screen started nothing for a result.
		assertNotNull("no activity started", r);
		// Drops the matching entry from the plain start queue as well, so a later nextStarted does
		// not pick up this old start.
		shadowOf(a).getNextStartedActivity();	// the same start, as the plain queue holds it
		ShadowActivityResult out = new ShadowActivityResult();
		out.intent = r.intent;
		out.requestCode = r.requestCode;
		return out;
	}

	/** Types the text into the shown editor and presses Done: the result intent, or null if the screen refused and stays open. */
	static Intent type(TextFieldEditActivity edit, String text) {
		EditText editor = edit.findViewById(R.id.shoppinglist_name_editor);
		editor.setText(text);
		edit.findViewById(R.id.btn_done).performClick();
		// A screen that refused the input stays open, so not finishing means refused.
		if (!edit.isFinishing()) return null;
		// An accepted name must finish with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		return shadowOf(edit).getResultIntent();
	}

	/** Long press on the named row of the lists screen. */
	static void longClickRow(ShoppingListsActivity lists, String name) {
		View row = listRow(lists, name);
		ListView lv = lists.findViewById(android.R.id.list);
		// The child index is used as the position; it matches the adapter position only while the
		// list is scrolled to the top.
		int i = lv.indexOfChild(row);
		// Calls the long-click listener directly instead of simulating a press, then idles so the
		// dialog shows.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, i, lv.getItemIdAtPosition(i));
		idle();
	}

	static View listRow(ShoppingListsActivity lists, String name) {
		// Idles first so the rows reflect the latest provider data.
		idle();
		ListView lv = lists.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (name.equals(((TextView) lv.getChildAt(i).findViewById(R.id.list_title)).getText().toString())) return lv.getChildAt(i);
		// Any name not among the laid-out rows fails the test.
		throw new AssertionError("no row " + name);
	}

	/**
	 * Reads only the laid-out children, so rows outside the screen would be missing; the tall
	 * screen qualifier keeps them all in view.
	 */
	static List<String> listNames(ShoppingListsActivity lists) {
		idle();
		ListView lv = lists.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) names.add(((TextView) lv.getChildAt(i).findViewById(R.id.list_title)).getText().toString());
		return names;
	}

	/** Opens the first list from the lists screen with a row click, as the user does. */
	static GroceriesListActivity openList(ShoppingListsActivity lists) throws Exception {
		// The first row is expected to be the seeded list with id 1, opened with request code 4.
		idle();
		ListView lv = lists.findViewById(android.R.id.list);
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		ShadowActivityResult open = next(lists);
		assertEquals(4, open.requestCode);
		assertEquals(1L, open.intent.getLongExtra(X + "ListId", -1));
		// Builds the list screen from the captured intent and idles so its rows load.
		GroceriesListActivity list = Robolectric.buildActivity(GroceriesListActivity.class, open.intent).setup().get();
		idle();
		return list;
	}

	/** The product names of the list's rows, top to bottom. */
	static List<String> rowNames(Activity list) {
		idle();
		ListView lv = list.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		// A list view that is not visible yields no names at all.
		if (lv.getVisibility() != View.VISIBLE) return names;
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView name = lv.getChildAt(i).findViewById(R.id.product_name);
			// Children without a product name view, or hidden ones, are skipped.
			if (name != null && lv.getChildAt(i).getVisibility() == View.VISIBLE) names.add(name.getText().toString());
		}
		return names;
	}

	static void clickRow(Activity a, String name) {
		View row = row(a, name);
		ListView lv = a.findViewById(android.R.id.list);
		// The child index plus the first visible position gives the adapter position the click
		// needs.
		int pos = lv.indexOfChild(row) + lv.getFirstVisiblePosition();
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
	}

	static View row(Activity list, String name) {
		// Called for its idle, so the rows are current before the search.
		rowNames(list);
		ListView lv = list.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.product_name);
			if (t != null && name.equals(t.getText().toString())) return lv.getChildAt(i);
		}
		// Fails when no laid-out row has that product name.
		throw new AssertionError("no row " + name);
	}

	/**
	 * Does not idle, so it can read the shown value right after a tap, before the delayed write.
	 */
	static String quantityShown(Activity list, String name) {
		ListView lv = list.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.product_name);
			if (t != null && name.equals(t.getText().toString()))
				return ((TextView) lv.getChildAt(i).findViewById(R.id.product_quantity)).getText().toString();
		}
		// Fails when no laid-out row has that product name.
		throw new AssertionError("no row " + name);
	}

	/** The catalogue's rows as "Header: name name …", each header where its section starts. */
	static String sections(Activity master) {
		// Idles first, then walks the laid-out rows in order.
		idle();
		ListView lv = master.findViewById(android.R.id.list);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView header = lv.getChildAt(i).findViewById(R.id.header_view);
			// A row's header view is visible only on the first row of its section, so each header
			// name appears once.
			if (header.getVisibility() == View.VISIBLE) out.append(" ").append(header.getText()).append(":");
			out.append(" ").append(((TextView) lv.getChildAt(i).findViewById(R.id.product_name)).getText());
		}
		// trim drops the space before the first header, e.g. "Bakery: Bread Dairy: Eggs Milk".
		return out.toString().trim();
	}

	static void click(View row, int id) {
		row.findViewById(id).performClick();
	}

	/** The mode buttons act on the touch going down. */
	static void touch(Activity a, int id) {
		// The up event follows ten milliseconds after the down, at the same point.
		View b = a.findViewById(id);
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		// Idles so the mode change and the reload it starts can finish.
		idle();
	}

	static double quantity(long item) {
		// Reads the stored quantity by item id and fails if the row does not exist.
		try (Cursor c = cr().query(ITEMS, null, "_id=" + item, null, null)) {
			assertTrue(c.moveToFirst());
			return c.getDouble(c.getColumnIndex("quantity"));
		}
	}

	static void sequence(long item, int sequence) {
		ContentValues v = new ContentValues();
		v.put("sequence", sequence);
		// Updates through the id-appended URI, so the where clause stays null.
		cr().update(ContentUris.withAppendedId(ITEMS, item), v, null, null);
	}

	/**
	 * Looks up the field inside the given panel, since two panels hold fields with the same id.
	 */
	static String text(Activity a, int panel, int id) {
		idle();
		return ((TextView) a.findViewById(panel).findViewById(id)).getText().toString();
	}

	static int status(long item) {
		// Reads the stored purchase status by item id and fails if the row does not exist.
		try (Cursor c = cr().query(ITEMS, null, "_id=" + item, null, null)) {
			assertTrue(c.moveToFirst());
			return c.getInt(c.getColumnIndex("purchaseStatus"));
		}
	}

	static void store(long id, String name) {
		ContentValues v = new ContentValues();
		// An explicit id, so store items can refer to the store.
		v.put("_id", id);
		v.put("name", name);
		cr().insert(STORES, v);
	}

	/**
	 * Links a product to a store with its price there; both sequence columns start at 0.
	 */
	static void storeItem(long product, long store, double price) {
		ContentValues v = new ContentValues();
		v.put("item", product);
		v.put("store", store);
		v.put("price", price);
		v.put("sequence", 0);
		v.put("sequenceStatus", 0);
		cr().insert(STOREITEM, v);
	}

	/** Menu Edit, then the entry at this index of the edit dialog. */
	static void editMenu(Activity list, int index) {
		// Idles before and after, so the edit dialog shows and its action finishes.
		idle();
		shadowOf(list).clickMenuItem(R.id.menu_item_edit);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	/** "quantity/purchaseStatus" of a list item. */
	static String state(long item) {
		// For example "1.0/1": the quantity as a double, then the status.
		return quantity(item) + "/" + status(item);
	}

	/**
	 * The application's resolver, so the helpers write to the same provider the activities read.
	 */
	static ContentResolver cr() { return RuntimeEnvironment.getApplication().getContentResolver(); }

	static long listId(String name) {
		try (Cursor c = cr().query(LISTS, null, "name=?", new String[] { name }, null)) {
			// Returns -1 when no list has that name.
			return c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : -1;
		}
	}

	static int count(Uri uri, String where) {
		// The where clause is raw SQL built by the callers, so string values need their own
		// quotes, as in "name='Tofu'".
		try (Cursor c = cr().query(uri, null, where, null, null)) { return c.getCount(); }
	}

	/**
	 * Inserts a list item and returns its new id from the last path segment of the returned URI.
	 */
	static long insertItem(long list, long product, double quantity, int status) {
		ContentValues v = new ContentValues();
		v.put("shoppingList", list);
		v.put("item", product);
		v.put("quantity", quantity);
		v.put("purchaseStatus", status);
		return Long.parseLong(cr().insert(ITEMS, v).getLastPathSegment());
	}

	static void idle() {
		// Five rounds of a 20 ms real sleep, for work on other threads, plus 200 ms of looper time
		// each; the 1 second of looper time in total passes the quantity write delay.
		for (int i = 0; i < 5; i++) {
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/**
	 * Up to 200 rounds of a 20 ms sleep plus 100 ms of looper time, so about 4 s real and 20 s of
	 * looper time before it gives up.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Checks again after the loop, so a condition never met fails with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}
}
