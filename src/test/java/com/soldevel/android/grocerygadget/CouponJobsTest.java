/*
 * Exercises the coupon screens against the stub server: the list's store coupons, a product's
 * offers, an offer's page and the coupon profile editor. openListWith starts the app, opens the
 * seeded list and adds catalogue products through the catalogue screen, after which addStore can
 * link them to stores in the database. Coupon screens are built by loaded, which polls until the
 * answer or a dialog arrives, and rows reads their visible texts. The profile's saved state is
 * read back with profile, which also checks that there is never more than one row.
 */
package com.soldevel.android.grocerygadget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.soldevel.android.grocerygadget.app.*;

import stubserver.StubServer;

/** Coupons (job 20): the list's store coupons, a product's offers, the offer page and the coupon profile, against the stub server. */
@RunWith(AppTestRunner.class)
public class CouponJobsTest {
	static final Uri STORES = Uri.parse("content://com.soldevel.android.grocerygadget/stores");
	static final Uri STOREITEM = Uri.parse("content://com.soldevel.android.grocerygadget/storeitem");
	static final Uri PRODUCTS = Uri.parse("content://com.soldevel.android.grocerygadget/products");
	static final Uri PROFILES = Uri.parse("content://com.soldevel.android.grocerygadget/couponprofiles");

	/**
	 * The stub server's port comes from the URI in the grocerygadget.server system property.
	 */
	@Before public void setUp() throws Exception {
		StubServer.start(java.net.URI.create(System.getProperty("grocerygadget.server")).getPort());
		ReflectionHelpers.setStaticField(GroceryGadgetApplication.class, "VERSION", 1);
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "current_mode_", -1);
		// Static fields keep their values across tests in the same sandbox, so the fields the
		// coupon screens read are reset before every test.
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "SORT_SHOP_ID", Integer.valueOf(1));
		ReflectionHelpers.setStaticField(GroceryGadgetCouponProvider.class, "type_request_", -1);
		ReflectionHelpers.setStaticField(GroceryGadgetCouponProvider.class, "list_request_", null);
		ReflectionHelpers.setStaticField(GroceryGadgetEditProfile.class, "gender_select_", -1);
		// Coupons are turned on here; the product coupon button is asserted visible later.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("preference_cupon_provider", true).commit();
	}
	@After public void tearDown() { StubServer.stop(); }

	// ---------------------------------------------------------------- jobs

	/** The list's coupon menu lists the merchants of the stores its items are in. */
	@Test public void listMenuListsTheMerchantsOfTheListsStores() throws Exception {
		GroceriesListActivity list = openListWith("Milk", "Bread");
		// The store is added after the list is built, since the products must already exist as
		// catalogue rows.
		addStore("Green Valley Market", "Milk", "Bread");
		GroceryGadgetCouponProvider coupons = listCoupons(list);
		assertEquals("Store coupons", coupons.getTitle().toString());
		// Only the one store's merchant is listed, although the server has others.
		assertEquals(List.of("Green Valley Market"), rows(coupons, R.id.txt_list_photo));
	}

	/** A product's coupon button lists the offers for it at its stores. */
	@Test public void productButtonListsItsOffers() throws Exception {
		GroceriesListActivity list = openListWith("Milk");
		addStore("Green Valley Market", "Milk");
		GroceryGadgetCouponProvider coupons = productCoupons(list, "Milk");
		assertEquals("Milk", coupons.getTitle().toString());
		assertEquals(List.of("Milk"), rows(coupons, R.id.coupon_name));
		assertEquals(List.of("Green Valley Market"), rows(coupons, R.id.coupon_header));
		assertEquals(List.of("Save  0.50$"), rows(coupons, R.id.coupon_discount));
	}

	/** No offer for the product, or no answer from the service: the no-coupons message. */
	@Test public void noCouponsShowsTheMessage() throws Exception {
		GroceriesListActivity list = openListWith("Pasta", "Milk");
		// Pasta has no offer, and Milk gets no answer once the server is stopped; both show the
		// same message.
		assertNoCoupons(productCoupons(list, "Pasta"));
		// Stopping here leaves tearDown's stop to run a second time.
		StubServer.stop();
		assertNoCoupons(productCoupons(list, "Milk"));
	}

	/** Tapping an offer opens its page with the saved profile's values. */
	@Test public void tappingAnOfferOpensItsPageWithTheProfile() throws Exception {
		GroceriesListActivity list = openListWith("Coffee");
		// A saved profile is needed because its values are copied into the offer's address.
		insertProfile("{\"cfm_phone\":\"5551234567\",\"cfm_email\":\"ann@shop.com\",\"cfm_gender\":\"F\",\"cfm_yob\":\"1980\"}");
		GroceryGadgetCouponProvider coupons = productCoupons(list, "Coffee");
		// Position 0 is the only offer the stub returns for this product.
		coupons.getListView().performItemClick(null, 0, 0);
		Intent web = shadowOf(coupons).getNextStartedActivity();
		assertEquals(GroceryGadgetWebView.class.getName(), web.getComponent().getClassName());
		// The query carries the profile's e-mail, year, gender and phone, then the tapped offer's
		// and its merchant's ids.
		String url = "https://www.cellfire.com/mobile/?cfm_tlc=YOUR_CFM_TLC&cfm_appName=Grocery Gadget&cfm_console=1&cfm_email=ann@shop.com"
				+ "&cfm_yob=1980&cfm_gender=F&cfm_phone=5551234567&cfm_offerId=6001&cfm_merchantId=102";
		assertEquals(url, web.getStringExtra("html data"));
		GroceryGadgetWebView page = Robolectric.buildActivity(GroceryGadgetWebView.class, web).setup().get();
		// The same address is loaded by the page's WebView, unchanged.
		assertEquals(url, shadowOf((android.webkit.WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl());
	}

	/** The profile button edits the coupon profile, saved as the Cellfire row. */
	@Test public void profileButtonSavesTheProfile() throws Exception {
		GroceriesListActivity list = openListWith("Coffee");
		GroceryGadgetCouponProvider coupons = productCoupons(list, "Coffee");
		GroceryGadgetEditProfile profile = editProfile(coupons);
		// The phone is stored as typed, dashes included.
		fill(profile, "555-123-4567", "ann@shop.com", "1980");
		profile.findViewById(R.id.rb_female).performClick();
		profile.findViewById(R.id.btn_done).performClick();
		assertTrue(profile.isFinishing());
		// The female button gives the gender F; the values are saved as one JSON string.
		assertEquals("{\"cfm_phone\":\"555-123-4567\",\"cfm_email\":\"ann@shop.com\",\"cfm_gender\":\"F\",\"cfm_yob\":\"1980\"}", profile()[1]);
		assertEquals("Cellfire", profile()[0]);
	}

	// ---------------------------------------------------------------- rules

	/** Store 1 asks for the stores the list's items are in, and no others; with none it sends [], which every merchant answers. */
	@Test public void listCouponsAskForTheStoresOfTheListsItems() throws Exception {
		GroceriesListActivity list = openListWith("Milk", "Bread", "Coffee");
		// Before any store exists, the request holds no stores and all three merchants answer.
		assertEquals(List.of("Green Valley Market", "Corner Grocer", "Value Mart"), rows(listCoupons(list), R.id.txt_list_photo));
		addStore("Green Valley Market", "Milk", "Bread");
		addStore("Corner Grocer", "Coffee");
		// Value Mart only holds Apples, which is not on the list, so it drops out of the answer.
		addStore("Value Mart", "Apples");
		assertEquals(List.of("Green Valley Market", "Corner Grocer"), rows(listCoupons(list), R.id.txt_list_photo));
	}

	/** A product in one store asks with stores []. Offers show the name less its 9-character suffix, the price with two decimals and the merchant once per group; a tap opens the tapped offer. */
	@Test public void productInOneStoreGetsEveryMerchantsOffersGrouped() throws Exception {
		GroceriesListActivity list = openListWith("Milk");
		GroceryGadgetCouponProvider coupons = productCoupons(list, "Milk");
		// Three offers but two headers, because rows keeps only visible texts and a merchant's
		// header shows on the first offer of its group.
		assertEquals(List.of("Milk", "Milk", "Breakfast pack"), rows(coupons, R.id.coupon_name));
		assertEquals(List.of("Green Valley Market", "Corner Grocer"), rows(coupons, R.id.coupon_header));
		// The discount is printed with two decimals and two spaces after Save.
		assertEquals(List.of("Save  0.50$", "Save  0.40$", "Save  1.50$"), rows(coupons, R.id.coupon_discount));
		// Position 2 is the third offer, whose ids are asserted below.
		coupons.getListView().performItemClick(null, 2, 2);
		assertTrue(shadowOf(coupons).getNextStartedActivity().getStringExtra("html data").endsWith("&cfm_offerId=6003&cfm_merchantId=102"));
	}

	/** Done checks phone, then e-mail, then year: the first bad one shows its dialog and nothing is saved; empty fields pass; a second save updates the one row. */
	@Test public void profileRefusesBadValuesInOrderAndUpdatesItsRow() throws Exception {
		GroceriesListActivity list = openListWith("Coffee");
		GroceryGadgetCouponProvider coupons = productCoupons(list, "Coffee");
		GroceryGadgetEditProfile profile = editProfile(coupons);
		// Every field is bad here, yet only the phone's dialog shows, since checks stop at the
		// first failure.
		fill(profile, "12345", "ann@shop", "85");
		assertRefused(profile, R.string.phone_not_valid_title);
		// A phone with a country digit, brackets and spaces passes, so the e-mail check is
		// reached.
		fill(profile, "1 (555) 123-4567", "ann@shop", "85");
		assertRefused(profile, R.string.email_not_valid_title);
		fill(profile, "1 (555) 123-4567", "ann.lee@shop.com", "85");
		assertRefused(profile, R.string.year_not_valid_title);
		// 1899 is refused like 85, so a four-digit year is not enough.
		fill(profile, "1 (555) 123-4567", "ann.lee@shop.com", "1899");
		assertRefused(profile, R.string.year_not_valid_title);
		// Empty phone and e-mail pass; only the year must be valid.
		fill(profile, "", "", "2001");
		profile.findViewById(R.id.rb_male).performClick();
		profile.findViewById(R.id.btn_done).performClick();
		assertTrue(profile.isFinishing());
		assertEquals("{\"cfm_phone\":\"\",\"cfm_email\":\"\",\"cfm_gender\":\"M\",\"cfm_yob\":\"2001\"}", profile()[1]);

		// Opening again shows the saved year and gender, read back from the stored row.
		profile = editProfile(coupons);
		assertEquals("2001", ((EditText) profile.findViewById(R.id.et_year)).getText().toString());
		assertTrue(((android.widget.RadioButton) profile.findViewById(R.id.rb_male)).isChecked());
		fill(profile, "5551234567", "ann@shop.com", "2001");
		profile.findViewById(R.id.btn_done).performClick();
		assertTrue(profile.isFinishing());
		// The second save changed the same row, since profile asserts at most one.
		assertEquals("{\"cfm_phone\":\"5551234567\",\"cfm_email\":\"ann@shop.com\",\"cfm_gender\":\"M\",\"cfm_yob\":\"2001\"}", profile()[1]);
	}

	// ---------------------------------------------------------------- helpers

	static void idle() throws InterruptedException {
		// About 200 ms of real time and 1 s of looper time, for work that has no condition to wait
		// on.
		for (int i = 0; i < 10; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
	}

	static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		// Every value is stored as a String through String.valueOf, so ids and prices go in as
		// text; kv must hold name and value pairs, or the read past its end throws.
		for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
		return v;
	}

	/** A store as ShopEditActivity saves it, linked to the products as ShopsListActivity links them (item, store, category, price). */
	static long addStore(String name, String... products) {
		android.content.ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
		// The new store's id is the last path segment of the inserted row's URI.
		long store = Long.parseLong(r.insert(STORES, values("name", name, "coupon", "")).getLastPathSegment());
		for (String p : products) {
			try (Cursor c = r.query(PRODUCTS, new String[] { "_id", "category", "price" }, "name=?", new String[] { p }, null)) {
				// Fails with the product's name if it is not in the catalogue.
				assertTrue(p, c.moveToFirst());
				// Category and price are copied from the product row into the link.
				r.insert(STOREITEM, values("item", c.getLong(0), "store", store, "category", c.getString(1), "price", c.getString(2)));
			}
		}
		return store;
	}

	static void insertProfile(String attributes) {
		// Writes the row the profile editor would save, with its attributes as a JSON string.
		RuntimeEnvironment.getApplication().getContentResolver().insert(PROFILES, values("SystemName", "Cellfire", "Attributes", attributes));
	}

	/** The profile row (SystemName, Attributes), or null. */
	static String[] profile() {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PROFILES, null, null, null, null)) {
			// More than one profile row fails the test, so saving twice must update instead of
			// insert.
			assertTrue(c.getCount() <= 1);
			return c.moveToFirst() ? new String[] { c.getString(c.getColumnIndex("SystemName")), c.getString(c.getColumnIndex("Attributes")) } : null;
		}
	}

	static GroceryGadgetEditProfile editProfile(GroceryGadgetCouponProvider coupons) {
		coupons.findViewById(R.id.btn_profile).performClick();
		Intent edit = shadowOf(coupons).getNextStartedActivity();
		assertEquals(GroceryGadgetEditProfile.class.getName(), edit.getComponent().getClassName());
		return Robolectric.buildActivity(GroceryGadgetEditProfile.class, edit).setup().get();
	}

	/**
	 * Done on bad input keeps the editor open, shows a dialog with the expected title and saves
	 * nothing.
	 */
	static void assertRefused(GroceryGadgetEditProfile p, int title) throws Exception {
		p.findViewById(R.id.btn_done).performClick();
		idle();
		assertFalse(p.isFinishing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(p.getString(title), shadowOf(d).getTitle().toString());
		// The neutral button closes the dialog so the next check starts with none showing.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertNull(profile());
	}

	static void fill(GroceryGadgetEditProfile p, String phone, String mail, String year) {
		((EditText) p.findViewById(R.id.et_phone)).setText(phone);
		((EditText) p.findViewById(R.id.et_mail)).setText(mail);
		((EditText) p.findViewById(R.id.et_year)).setText(year);
	}

	static void clickRow(Activity a, ListView list, String text) {
		// Laying out first gives the list its children to search.
		Screens.layout(a);
		for (int i = 0; i < list.getChildCount(); i++)
			if (contains(list.getChildAt(i), text)) {
				// Children are the visible rows, so the adapter position is the first visible one
				// plus the child index.
				int p = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), p, list.getItemIdAtPosition(p));
				return;
			}
		// A missing row fails with the whole screen's text, to show what was there.
		fail("no row " + text + " in " + Screens.text(a));
	}
	static boolean contains(View v, String text) {
		// Searches the view tree depth first and matches only a TextView's whole text.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** From the start: open the seeded list and add the products from the catalogue. */
	static GroceriesListActivity openListWith(String... names) throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// The seeded list is found by its name, not by its position.
		clickRow(lists, (ListView) lists.findViewById(android.R.id.list), "My shopping list");
		GroceriesListActivity groceries = Robolectric.buildActivity(GroceriesListActivity.class, Screens.nextStarted(lists)).setup().get();
		idle();
		groceries.findViewById(R.id.btn_add_product).performClick();
		// The catalogue is started for a result, so its chosen rows come back to the list below.
		Intent cat = shadowOf(groceries).getNextStartedActivityForResult().intent;
		MasterGroceriesListActivity master = Robolectric.buildActivity(MasterGroceriesListActivity.class, cat).setup().get();
		idle();
		// Each name is a tap on a catalogue row; a name not shown fails in clickRow.
		for (String n : names) clickRow(master, master.getListView(), n);
		master.findViewById(R.id.btn_done).performClick();
		// The catalogue's own result intent is handed back, as the platform would deliver it.
		shadowOf(groceries).receiveResult(cat, Activity.RESULT_OK, shadowOf(master).getResultIntent());
		idle();
		return groceries;
	}

	/** The list's coupon menu item. */
	static GroceryGadgetCouponProvider listCoupons(GroceriesListActivity list) throws Exception {
		shadowOf(list).clickMenuItem(R.id.menu_item_coupon);
		// The coupon screen is a plain start, not one for a result.
		return loaded(shadowOf(list).getNextStartedActivity());
	}

	/** The product's details screen, then its coupon button. */
	static GroceryGadgetCouponProvider productCoupons(GroceriesListActivity list, String product) throws Exception {
		clickRow(list, (ListView) list.findViewById(android.R.id.list), product);
		Intent d = shadowOf(list).getNextStartedActivityForResult().intent;
		ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, d).setup().get();
		View button = details.findViewById(R.id.btn_product_coupon);
		// The coupon button must be visible before it is clicked.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		return loaded(shadowOf(details).getNextStartedActivity());
	}

	/** Builds the coupon screen and waits until it lists coupons or shows a dialog. */
	static GroceryGadgetCouponProvider loaded(Intent intent) throws Exception {
		assertEquals(GroceryGadgetCouponProvider.class.getName(), intent.getComponent().getClassName());
		GroceryGadgetCouponProvider c = Robolectric.buildActivity(GroceryGadgetCouponProvider.class, intent).setup().get();
		// At most 250 rounds of 20 ms, about 5 s: the loop ends when the list has an adapter or an
		// information dialog shows.
		for (int i = 0; i < 250 && c.getListView().getAdapter() == null && !infoShown(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return c;
	}

	static boolean infoShown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog is itself an AlertDialog, so it is excluded; otherwise the loading
		// spinner would count as the answer.
		return d != null && !(d instanceof ProgressDialog) && d.isShowing();
	}

	static void assertNoCoupons(GroceryGadgetCouponProvider c) {
		// No adapter means no coupons were listed.
		assertNull(c.getListView().getAdapter());
		assertTrue(infoShown());
		assertEquals("No coupons found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Dismissing it keeps infoShown from seeing this dialog when the next screen loads.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/** The texts of one view of every row, top to bottom (shown or not). */
	static List<String> rows(Activity a, int id) {
		Screens.layout(a);
		ListView lv = a.findViewById(android.R.id.list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(id);
			// Only visible views are added, so a hidden merchant header adds nothing for its row.
			if (t.getVisibility() == View.VISIBLE) out.add(t.getText().toString());
		}
		return out;
	}
}
