/*
 * Drives the app under Robolectric to check its home-screen widget and the content provider that
 * other apps use. Every test but one first starts the app through Screens.start(), so the default
 * list, store and products exist. Widget tests place a widget with placeWidget(), read its text
 * views with shown() and press its views with tap(), which also runs WidgetService by hand. API
 * tests go through the ContentResolver with api() paths, then check the result through the app's
 * own provider URIs and, in several tests, through the app's screens. Static fields of the widget,
 * the configure screen and the list screen are reset around each test, so each test starts from
 * the same defaults.
 */
package com.soldevel.android.grocerygadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.soldevel.android.grocerygadget.app.GroceriesListActivity;
import com.soldevel.android.grocerygadget.app.MasterGroceriesListActivity;
import com.soldevel.android.grocerygadget.app.ProductDetailsActivity;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.app.TextFieldEditActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.database.SyncQueueItem;
import com.soldevel.android.grocerygadget.database.invite.InviteApiErrors;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.services.WidgetService;
import com.soldevel.android.grocerygadget.widget.GGWidget;
import com.soldevel.android.grocerygadget.widget.GGWidgetConfigActivity;
import com.soldevel.android.grocerygadget.widget.GroceryGadgetWidgetProvider;

/**
 * The home-screen widget (configure, previous/next, tap, following the app's changes) and the
 * data API that other apps call (InviteApiProvider), each driven from the app's start.
 */
@RunWith(AppTestRunner.class)
public class WidgetAndApiJobsTest {
	/**
	 * Authority of the provider other apps use; api() appends a table path and an optional row id,
	 * e.g. api("shoppinglists/1") for list 1.
	 */
	private static final Uri API = Uri.parse("content://com.soldevel.android.grocerygadget.inviteapiprovider");
	/**
	 * Extra key under which the widget's tap intent carries the id of the shown list; the tests
	 * read it back with -1 as the value when it is absent.
	 */
	private static final String LIST_ID = "com.soldevel.android.grocerygadget.ListId";

	private Application app;
	private ContentResolver resolver;

	/**
	 * GGWidget.instance_ is made by the app's provider when the providers start (before @Before),
	 * so it is cleared after each test (and before the first): every test's providers then make a
	 * fresh one, as a new process would.
	 */
	@BeforeClass public static void noWidgetYet() { ReflectionHelpers.setStaticField(GGWidget.class, "instance_", null); }
	@After public void dropWidget() { ReflectionHelpers.setStaticField(GGWidget.class, "instance_", null); }

	/**
	 * Runs before each test, once the application and its providers are up, so the application and
	 * resolver are fetched anew for each test.
	 */
	@Before public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// The configure screen keeps the widget id in a static field; resetting it stops an id
		// left by an earlier test's placeWidget() from carrying over.
		ReflectionHelpers.setStaticField(GGWidgetConfigActivity.class, "mAppWidgetId", 0);
		// The list screen's defaults: shop mode, sorted by status.
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "current_mode_", -1);
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "sort_mode_", 4);
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "sort_mode_shop_", 4);
	}

	// ---- widget ----

	@Test public void configuringAWidgetShowsTheFirstListWithItsFigures() throws Exception {
		// Starting the app gives list 1, "My shopping list", which addToList writes into.
		Screens.start();
		// The last argument is the purchase status; the figures below show that status 2 counts
		// toward the cart and status 1 does not.
		addToList(1, "Milk", 2, 1);
		addToList(1, "Eggs", 1, 2);
		int id = placeWidget();
		assertEquals("My shopping list", shown(id, R.id.widget_list_name));
		// With Milk at 2.49 (as the API tests read it), 2 × 2.49 = 4.98, so the in-list figure
		// 8.17 leaves 3.19 for one Eggs; the in-cart figure 3.19 is then Eggs alone, the only
		// status-2 item.
		assertEquals("8.17", shown(id, R.id.widget_in_list_value));
		assertEquals("3.19", shown(id, R.id.widget_in_cart_value));
	}

	@Test public void nextAndPreviousButtonsStepThroughTheListsAndWrapAround() throws Exception {
		// Screens.start() returns the lists screen's controller; get() gives the activity that
		// newListInApp drives.
		ShoppingListsActivity lists = Screens.start().get();
		newListInApp(lists, "Weekly");
		int id = placeWidget();
		String first = shown(id, R.id.widget_list_name);
		tap(id, R.id.widget_btn_next);
		String second = shown(id, R.id.widget_list_name);
		// The widget's starting list is not fixed here, so the check only requires that the two
		// names differ and that together they cover both lists.
		assertTrue(first + " / " + second, !first.equals(second) && (first + second).contains("Weekly") && (first + second).contains("My shopping list"));
		tap(id, R.id.widget_btn_next);
		// With two lists, a second next wraps back to the first; previous then steps the other way
		// and wraps as well.
		assertEquals(first, shown(id, R.id.widget_list_name));
		tap(id, R.id.widget_btn_previous);
		assertEquals(second, shown(id, R.id.widget_list_name));
		tap(id, R.id.widget_btn_previous);
		assertEquals(first, shown(id, R.id.widget_list_name));
	}

	@Test public void tappingTheWidgetOpensTheShownListInTheListScreen() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		newListInApp(lists, "Weekly");
		long weekly = listId("Weekly");
		addToList(weekly, "Coffee", 1, 1);
		int id = placeWidget();
		// With two lists, one step of next reaches the other list, so a single conditional tap is
		// enough.
		if (!"Weekly".equals(shown(id, R.id.widget_list_name))) tap(id, R.id.widget_btn_next);
		assertEquals("Weekly", shown(id, R.id.widget_list_name));

		// Tapping the widget body starts an activity rather than WidgetService, so tap() returns
		// that activity intent.
		Intent open = tap(id, R.id.widget);
		assertEquals(GroceriesListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(weekly, open.getLongExtra(LIST_ID, -1));
		// Built from the widget's own intent, so the screen opens on the list id that the intent
		// carries.
		GroceriesListActivity screen = Robolectric.buildActivity(GroceriesListActivity.class, open).setup().get();
		String text = listScreenText(screen);
		assertTrue(text, text.contains("Weekly") && text.contains("Coffee"));
	}

	@Test public void widgetFollowsANewListAndAnItemTickedInTheListScreen() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		addToList(1, "Coffee", 1, 1);
		int id = placeWidget();
		// Coffee was added at status 1, which does not count toward the cart, hence 0.00.
		assertEquals("0.00", shown(id, R.id.widget_in_cart_value));

		// A list made in the app is reached by the widget's arrows at once (the provider updates it).
		newListInApp(lists, "Weekly");
		List<String> names = new ArrayList<>();
		// Reads the name and then steps, twice; over two lists this sees both of them whatever
		// list the widget starts on.
		for (int i = 0; i < 2; i++) { names.add(shown(id, R.id.widget_list_name)); tap(id, R.id.widget_btn_next); }
		assertTrue(names.toString(), names.contains("Weekly") && names.contains("My shopping list"));

		// Ticking Coffee in the list screen; leaving the screen updates the widget's cart figure.
		while (!"My shopping list".equals(shown(id, R.id.widget_list_name))) tap(id, R.id.widget_btn_next);
		// Opens the list screen with the intent the widget tap sends, keeping the controller so
		// the screen can be paused later.
		ActivityController<GroceriesListActivity> screen = Robolectric.buildActivity(GroceriesListActivity.class, tap(id, R.id.widget)).setup();
		// Called only to wait until the rows are filled; its text is not used.
		listScreenText(screen.get());
		ListView rows = screen.get().findViewById(android.R.id.list);
		View box = null;
		// Takes the checkbox of the first row that has one; Coffee is the only item on this list.
		for (int i = 0; i < rows.getChildCount() && box == null; i++) box = rows.getChildAt(i).findViewById(R.id.product_checkbox);
		box.performClick();
		// Pausing the screen is the step that updates the widget, as the comment above says; the
		// following idle() runs the queued main-thread work before the checks.
		screen.pause();
		shadowOf(Looper.getMainLooper()).idle();
		// Status 2 is the in-cart status, so Coffee alone now makes up the whole cart figure of
		// 7.99.
		assertEquals(2, itemStatus(1, "Coffee"));
		assertEquals("7.99", shown(id, R.id.widget_in_cart_value));
	}

	@Test public void widgetFollowsTheShownListRenamedOrDeletedInTheListsScreen() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		newListInApp(lists, "Weekly");
		int id = placeWidget();
		while (!"My shopping list".equals(shown(id, R.id.widget_list_name))) tap(id, R.id.widget_btn_next);

		// Rename: long press on the row, "Edit", type the new name.
		listOperation(lists, "My shopping list", 1);
		// The Edit entry asks TextFieldEditActivity for a name and waits for its result; this
		// builds that screen from the same intent.
		Intent ask = shadowOf(lists).getNextStartedActivityForResult().intent;
		TextFieldEditActivity field = Robolectric.buildActivity(TextFieldEditActivity.class, ask).setup().get();
		((EditText) field.findViewById(R.id.shoppinglist_name_editor)).setText("Saturday");
		field.findViewById(R.id.btn_done).performClick();
		// Hands the edit screen's result code and intent back to the lists screen, as the
		// framework does when a started-for-result activity finishes.
		shadowOf(lists).receiveResult(ask, shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saturday", shown(id, R.id.widget_list_name));

		// Delete: long press, "Delete", confirm. The widget falls back to the list that is left.
		listOperation(lists, "Saturday", 2);
		// Confirms the dialog that the Delete entry opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Weekly is the only list left, so the widget must show it and its tap must carry Weekly's
		// id.
		assertEquals("Weekly", shown(id, R.id.widget_list_name));
		assertEquals(listId("Weekly"), tap(id, R.id.widget).getLongExtra(LIST_ID, -1));
	}

	// ---- data API for other apps ----

	@Test public void apiReadsShoppingLists() throws Exception {
		Screens.start();
		// One cursor reads the whole table, the other reads row 1 by path with only the name
		// column.
		try (Cursor all = resolver.query(api("shoppinglists"), null, null, null, null);
				Cursor one = resolver.query(api("shoppinglists/1"), new String[] {"name"}, null, null, null)) {
			// Right after start there is one list, the default one with id 1.
			assertEquals(1, all.getCount());
			assertTrue(one.moveToFirst());
			assertEquals("My shopping list", one.getString(0));
		}
	}

	@Test public void apiReadsListItemsAddedInTheApp() throws Exception {
		Screens.start();
		// addToList writes through the app's own provider and returns the new row id, which the
		// API then reads by path.
		long row = addToList(1, "Milk", 2, 1);
		try (Cursor c = resolver.query(api("shoppinglistitems/" + row), new String[] {"item", "quantity", "shoppingList"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			// The item column holds the product's id, not its name.
			assertEquals(productId("Milk"), c.getLong(0));
			assertEquals(2, c.getInt(1));
			assertEquals(1, c.getInt(2));
		}
	}

	@Test public void apiReadsProductsEvenBeforeTheAppIsFirstStarted() throws Exception {
		// No Screens.start() here: the API must find the default products in the database on its
		// own.
		try (Cursor c = resolver.query(api("products"), new String[] {"name", "price"}, "name=?", new String[] {"Milk"}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(2.49, c.getDouble(1), 0.001);
		}
	}

	@Test public void apiReadsStores() throws Exception {
		Screens.start();
		// Store 1 is the default store; column 1 of the projection is its name.
		try (Cursor c = resolver.query(api("stores/1"), new String[] {"_id", "name"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("unspecific", c.getString(1));
		}
	}

	@Test public void apiReadsStoreItems() throws Exception {
		Screens.start();
		// Store items are looked up by product id, given as a string selection argument; Milk's
		// default row carries its category and price.
		try (Cursor c = resolver.query(api("storeitem"), new String[] {"category", "price"}, "item=?", new String[] {String.valueOf(productId("Milk"))}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("Dairy", c.getString(0));
			assertEquals(2.49, c.getDouble(1), 0.001);
		}
	}

	@Test public void productAddedThroughTheApiShowsInTheCatalogue() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// insert returns the new row's API URI, so it is checked against the id that the app's own
		// provider reports for Tea.
		Uri made = resolver.insert(api("products"), product("Tea", "4.5", "12345"));
		assertEquals(api("products/" + productId("Tea")), made);

		GroceriesListActivity list = openFirstList(lists);
		// The add-product button starts the catalogue for a result; the catalogue is built from
		// that intent.
		list.findViewById(R.id.btn_add_product).performClick();
		MasterGroceriesListActivity catalogue = Robolectric.buildActivity(MasterGroceriesListActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String text = Screens.text(catalogue);
		// Catalogue rows show the name and then the category, one per line, so Tea shows with the
		// Beverages category that product() sets.
		assertTrue(text, text.contains("Tea\nBeverages"));
	}

	@Test public void listItemAddedThroughTheApiShowsInTheListScreen() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		ContentValues v = new ContentValues();
		v.put("shoppingList", 1);
		v.put("item", productId("Bread"));
		v.put("quantity", 3);
		// Only the list, product and quantity are given.
		Uri made = resolver.insert(api("shoppinglistitems"), v);
		// Only the prefix is checked, as the new row id is not known in advance.
		assertTrue(String.valueOf(made), made.toString().startsWith(api("shoppinglistitems/").toString()));

		String text = listScreenText(openFirstList(lists));
		// The row shows name, category and quantity on separate lines.
		assertTrue(text, text.contains("Bread\nBakery\n3"));
	}

	@Test public void storeItemAddedThroughTheApiShowsInTheProductDetails() throws Exception {
		Screens.start();
		ContentValues shop = new ContentValues();
		shop.put("name", "Corner shop");
		// A second store, made through the app's Stores provider; its id is the last path segment
		// of the returned URI.
		long store = Long.parseLong(resolver.insert(Stores.CONTENT_URI, shop).getLastPathSegment());
		ContentValues v = new ContentValues();
		v.put("item", productId("Milk"));
		v.put("store", store);
		// Only product and store are given; the query below shows the rest is taken from the
		// product.
		Uri made = resolver.insert(api("storeitem"), v);
		// The store item takes the product's category and price.
		try (Cursor c = resolver.query(made, new String[] {"store", "category", "price"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(store, c.getLong(0));
			assertEquals("Dairy", c.getString(1));
			assertEquals(2.49, c.getDouble(2), 0.001);
		}

		Intent details = new Intent(app, ProductDetailsActivity.class).setAction(Intent.ACTION_EDIT)
				.putExtra("com.soldevel.android.grocerygadget.product_id", productId("Milk"))
				.putExtra("com.soldevel.android.grocerygadget.shoplist_id", 1L);
		ProductDetailsActivity screen = Robolectric.buildActivity(ProductDetailsActivity.class, details).setup().get();
		// The details screen is opened in edit mode on Milk within list 1, as the list screen
		// does, and its text must show the store count line.
		String text = Screens.text(screen);
		assertTrue(text, text.contains("In 1 store"));
	}

	@Test public void syncQueueItemAddedThroughTheApiIsQueued() throws Exception {
		Screens.start();
		ContentValues v = new ContentValues();
		v.put("tableid", 3);
		v.put("actionid", 1);
		v.put("recordname", "Milk");
		v.put("columnname", "price");
		v.put("columnencodedvalue", "259");
		// The values go in as given; the query below reads them back through the app's own
		// provider by the new row's id.
		Uri made = resolver.insert(api("syncqueueitem"), v);
		assertTrue(String.valueOf(made), made.toString().startsWith(api("syncqueueitem/").toString()));
		// The app's sync reads the queue through its own provider.
		try (Cursor c = resolver.query(SyncQueueItem.CONTENT_URI, new String[] {"tableid", "recordname", "columnencodedvalue"},
				"_id=?", new String[] {made.getLastPathSegment()}, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(3, c.getInt(0));
			assertEquals("Milk", c.getString(1));
			assertEquals("259", c.getString(2));
		}
	}

	@Test public void inAGroupEachApiInsertIsQueuedForSync() throws Exception {
		Screens.start();
		Cabinet cabinet = Cabinet.getInstance();
		// Being in a group is what makes API inserts queue sync rows; the finally block leaves the
		// group, so the Cabinet instance is back to its start state for later tests.
		joinGroup(cabinet, true);
		try {
			ContentValues p = product("Tea", "4.5", "12345");
			p.put("brand", "Twinings");
			// Tea's id, taken from the returned API URI, links the list item and the store item
			// below.
			long tea = Long.parseLong(resolver.insert(api("products"), p).getLastPathSegment());
			ContentValues item = new ContentValues();
			item.put("shoppingList", 1);
			item.put("item", tea);
			resolver.insert(api("shoppinglistitems"), item);
			ContentValues storeItem = new ContentValues();
			storeItem.put("item", tea);
			storeItem.put("store", 1);
			resolver.insert(api("storeitem"), storeItem);

			List<String> queued = new ArrayList<>();
			// Ordered by _id, so the list follows the order in which the rows were queued.
			try (Cursor c = resolver.query(SyncQueueItem.CONTENT_URI, new String[] {"tableid", "recordname", "subrecordname", "columnname", "columnencodedvalue"}, null, null, "_id")) {
				while (c.moveToNext()) queued.add(c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + "=" + c.getString(4));
			}
			// The product's four columns come first, then the list item's two, then the store
			// item's two, each with its record and sub-record names as listed; the price 4.5
			// appears as 450, that is 4.5 × 100.
			assertEquals(List.of(
					"3 Tea null category=\"Beverages\"",
					"3 Tea null price=450",
					"3 Tea null brand=\"Twinings\"",
					"3 Tea null barcode=\"012345\"",
					"5 My shopping list Tea quantity=100",
					"5 My shopping list Tea purchase_status=\"NONE\"",
					"9 0e64149c-e58a-11de-8d04-001f5bb9f294 Tea category=\"2~:|:-Beverages\"",
					"9 0e64149c-e58a-11de-8d04-001f5bb9f294 Tea price=450"), queued);
		} finally {
			joinGroup(cabinet, false);
		}
	}

	@Test public void apiRefusesBadProductsAndIncompleteRows() throws Exception {
		Screens.start();
		// Products: a name already taken (any case) and a price or barcode that is not a number.
		assertEquals(InviteApiErrors.PRODUCT_ALREADY_EXISTS_ERROR_URI, resolver.insert(api("products"), product("milk", "1.00", null)));
		assertEquals(InviteApiErrors.INCORRECT_PRODUCT_DATA_ENTERED_ERROR_URI, resolver.insert(api("products"), product("Tea", "abc", null)));
		assertEquals(InviteApiErrors.INCORRECT_PRODUCT_DATA_ENTERED_ERROR_URI, resolver.insert(api("products"), product("Tea", "4.5", "12ab")));
		// Neither refused Tea insert left a row behind.
		assertEquals(-1, productIdOrMissing("Tea"));

		// List items need a list and a product, and a numeric quantity.
		ContentValues noList = new ContentValues();
		noList.put("item", productId("Milk"));
		// Missing required columns throw SQLException, which insertFails expects.
		insertFails(api("shoppinglistitems"), noList);
		ContentValues noItem = new ContentValues();
		noItem.put("shoppingList", 1);
		insertFails(api("shoppinglistitems"), noItem);
		// Copies noList's product and adds a list, so only the quantity is wrong.
		ContentValues badQuantity = new ContentValues(noList);
		badQuantity.put("shoppingList", 1);
		badQuantity.put("quantity", "lots");
		// A non-numeric quantity makes insert return null instead of throwing.
		assertNull(resolver.insert(api("shoppinglistitems"), badQuantity));
		// Store items need a product and a store.
		ContentValues noStore = new ContentValues();
		noStore.put("item", productId("Milk"));
		insertFails(api("storeitem"), noStore);
		ContentValues noProduct = new ContentValues();
		noProduct.put("store", 1);
		insertFails(api("storeitem"), noProduct);
		// None of the refused inserts wrote a list item.
		try (Cursor c = resolver.query(api("shoppinglistitems"), null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}

	@Test public void apiRefusesUnknownPathsAndColumnsAndChangesNothing() throws Exception {
		Screens.start();
		// A path the API does not serve, like cabinetitem, throws IllegalArgumentException; so do
		// inserts into shopping lists and stores.
		try { resolver.query(api("cabinetitem"), null, null, null, null); fail(); } catch (IllegalArgumentException expected) {}
		try { resolver.insert(api("shoppinglists"), new ContentValues()); fail(); } catch (IllegalArgumentException expected) {}
		try { resolver.insert(api("stores"), new ContentValues()); fail(); } catch (IllegalArgumentException expected) {}
		// A column outside what the API exposes is refused the same way.
		try { resolver.query(api("shoppinglists"), new String[] {"sequence"}, null, null, null); fail(); } catch (IllegalArgumentException expected) {}

		ContentValues rename = new ContentValues();
		rename.put("name", "Renamed");
		// Update and delete report 0 rows changed, and the read below shows the name kept.
		assertEquals(0, resolver.update(api("shoppinglists/1"), rename, null, null));
		assertEquals(0, resolver.delete(api("shoppinglists/1"), null, null));
		try (Cursor c = resolver.query(api("shoppinglists/1"), new String[] {"name"}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("My shopping list", c.getString(0));
		}
	}

	// ---- helpers ----

	private static Uri api(String path) { return Uri.withAppendedPath(API, path); }

	/**
	 * Builds product values with a fixed category and unit; price and barcode are left out when
	 * null and are passed as strings, so the API's own number checks apply to them.
	 */
	private static ContentValues product(String name, String price, String barcode) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("category", "Beverages");
		v.put("unitOfMeasure", "g");
		if (price != null) v.put("price", price);
		if (barcode != null) v.put("barcode", barcode);
		return v;
	}

	/**
	 * Fails with the values as its message if the insert returns instead of throwing SQLException.
	 */
	private void insertFails(Uri uri, ContentValues v) {
		try { resolver.insert(uri, v); fail(v.toString()); } catch (SQLException expected) {}
	}

	/** Places a widget on the home screen and runs its configure screen, as the launcher does. */
	private int placeWidget() {
		// Registers a widget with the shadow widget manager, inflating widget_layout, and returns
		// its new id.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(GroceryGadgetWidgetProvider.class, R.layout.widget_layout);
		// The configure intent carries the widget id as a launcher's would; create() is enough, as
		// the checks below show the screen answers and finishes in it.
		GGWidgetConfigActivity configure = Robolectric.buildActivity(GGWidgetConfigActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).create().get();
		// The screen must answer RESULT_OK with the same widget id, as Android does not add a
		// widget whose configure screen answers otherwise.
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(configure.isFinishing());
		return id;
	}

	private String shown(int widget, int view) {
		// getViewFor gives the view the shadow holds for that widget; the view id must name a
		// TextView or the cast fails.
		return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(view)).getText().toString();
	}

	/**
	 * Taps a view of the widget: its PendingIntent is sent. The arrows start WidgetService, which
	 * Robolectric only records, so the service is run here with that intent; a tap on the widget
	 * returns the activity intent it sent.
	 */
	private Intent tap(int widget, int view) {
		// The click sends the PendingIntent set on that view.
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(view).performClick();
		// Each call takes the recorded intent off the queue, so one tap's service is not seen
		// again by the next tap.
		Intent service = shadowOf(app).getNextStartedService();
		if (service == null) return shadowOf(app).getNextStartedActivity();
		// Runs the service's onStartCommand with flags 0 and start id 1, then idles so its widget
		// update lands before shown() reads it.
		Robolectric.buildService(WidgetService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** A new list made from the lists screen's menu, as a user makes one. */
	private void newListInApp(ShoppingListsActivity lists, String name) {
		// The same as choosing the add entry in the options menu.
		lists.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add));
		// The menu asks for a name through TextFieldEditActivity for a result; this picks up that
		// request.
		Intent ask = shadowOf(lists).getNextStartedActivityForResult().intent;
		TextFieldEditActivity field = Robolectric.buildActivity(TextFieldEditActivity.class, ask).setup().get();
		((EditText) field.findViewById(R.id.shoppinglist_name_editor)).setText(name);
		field.findViewById(R.id.btn_done).performClick();
		// Returning the result lets the lists screen create the list, and idle() runs the work it
		// posts.
		shadowOf(lists).receiveResult(ask, shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the named row of the lists screen and picks an entry of its menu (0 view, 1 edit, 2 delete). */
	private static void listOperation(ShoppingListsActivity lists, String name, int entry) {
		ListView rows = lists.findViewById(android.R.id.list);
		// Lays the screen out first so the ListView has row views to search.
		Screens.layout(lists);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (rowText(row).contains(name)) {
				// Calls the long-click listener directly with the row's position and id, then
				// idles so the menu dialog shows.
				rows.getOnItemLongClickListener().onItemLongClick(rows, row, i, rows.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				// Picks the entry in the newest dialog, which the long press just opened.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no laid-out row contains the name.
		fail(name);
	}

	private static String rowText(View v) {
		// A text view gives its text plus a newline, and a group joins its children's text in
		// order, so a row with views "Weekly" and "2" reads "Weekly\n2\n"; other views give
		// nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder out = new StringBuilder();
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.append(rowText(((android.view.ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	private GroceriesListActivity openFirstList(ShoppingListsActivity lists) throws InterruptedException {
		ListView rows = lists.findViewById(android.R.id.list);
		// Clicks the first row, which opens that list; Screens.nextStarted gives the intent that
		// the click started.
		shadowOf(rows).performItemClick(0);
		return Robolectric.buildActivity(GroceriesListActivity.class, Screens.nextStarted(lists)).setup().get();
	}

	/** The list screen's text once its background queries have filled the rows. */
	private static String listScreenText(Activity screen) throws InterruptedException {
		ListView rows = screen.findViewById(android.R.id.list);
		// Polls every 20 ms, at most 100 times (about 2 s), while an adapter exists but is empty;
		// it ends at once when rows arrive or when there is no adapter.
		for (int i = 0; i < 100 && rows.getAdapter() != null && rows.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle, so work posted by the last fill runs before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return Screens.text(screen);
	}

	/** Adds a product to a list through the app's provider, as the catalogue does. */
	private long addToList(long list, String product, int quantity, int status) {
		ContentValues v = new ContentValues();
		v.put("shoppingList", list);
		v.put("item", productId(product));
		v.put("quantity", quantity);
		v.put("purchaseStatus", status);
		// Returns the new row id, parsed from the URI the app's provider returns.
		return Long.parseLong(resolver.insert(ShoppingListItems.CONTENT_URI, v).getLastPathSegment());
	}

	private int itemStatus(long list, String product) {
		// Looks up by list and product id; the first matching row's status is returned, and a
		// missing row fails the test.
		try (Cursor c = resolver.query(ShoppingListItems.CONTENT_URI, new String[] {"purchaseStatus"}, "shoppingList=? AND item=?",
				new String[] {String.valueOf(list), String.valueOf(productId(product))}, null)) {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		}
	}

	private long productId(String name) {
		// A missing product fails the test with its name as the message.
		long id = productIdOrMissing(name);
		assertTrue(name, id != -1);
		return id;
	}

	private long productIdOrMissing(String name) {
		// Exact name match on the app's own products table; -1 marks that no row matched.
		try (Cursor c = resolver.query(com.soldevel.android.grocerygadget.database.Products.CONTENT_URI, new String[] {"_id"}, "name=?", new String[] {name}, null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	private long listId(String name) {
		// Fails if no list has the name; with several matches the first row is used.
		try (Cursor c = resolver.query(com.soldevel.android.grocerygadget.database.ShoppingLists.CONTENT_URI, new String[] {"_id"}, "name=?", new String[] {name}, null)) {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		}
	}

	/** Joins (or leaves) a group as the sync does: CABINETITEM row 1 gets a share code and valid, then the cabinet reloads. */
	private void joinGroup(Cabinet cabinet, boolean join) {
		ContentValues v = new ContentValues();
		// Leaving blanks the share code and clears valid.
		v.put("sharecode", join ? "ABC123" : "");
		v.put("valid", join ? 1 : 0);
		resolver.update(CabinetItem.CONTENT_URI, v, "_id=1", null);
		// initFields reloads the cabinet from the row just written, and the assert confirms the
		// new state took hold.
		cabinet.initFields();
		assertEquals(join, cabinet.isValid());
	}
}
