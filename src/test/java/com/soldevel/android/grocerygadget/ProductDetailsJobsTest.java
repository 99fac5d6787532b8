/*
 * Robolectric tests that drive the grocery app from its first screen and check what each screen
 * writes and shows. Most tests open the shopping list, add catalogue products, open a product's
 * details, and walk each child screen the same way: `child` builds the activity the caller started
 * for a result, the test acts on its views, and `back` feeds the result to the caller. Assertions
 * read the app's content provider through `query`, `one`, `value` and `count`, and compare with
 * the text that `Screens.text` returns. `waitFor` and `settle` sleep and advance the main looper
 * so that the app's worker threads and posted messages can finish. The list screen's controller is
 * kept in a field so that the details screen can pause and restart it.
 */
package com.soldevel.android.grocerygadget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.soldevel.android.grocerygadget.app.CameraActivity;
import com.soldevel.android.grocerygadget.app.ExtendedQuantityActivity;
import com.soldevel.android.grocerygadget.app.GroceriesListActivity;
import com.soldevel.android.grocerygadget.app.GroceryGadgetAisle;
import com.soldevel.android.grocerygadget.app.GroceryGadgetInfo;
import com.soldevel.android.grocerygadget.app.GroceryGadgetPreference;
import com.soldevel.android.grocerygadget.app.GroceryGadgetWebView;
import com.soldevel.android.grocerygadget.app.ImageListFolderActivity;
import com.soldevel.android.grocerygadget.app.ImagesGallery;
import com.soldevel.android.grocerygadget.app.MasterGroceriesListActivity;
import com.soldevel.android.grocerygadget.app.ProductDetailsActivity;
import com.soldevel.android.grocerygadget.app.ProductRemarksActivity;
import com.soldevel.android.grocerygadget.app.ShopEditActivity;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.app.ShopsListActivity;
import com.soldevel.android.grocerygadget.app.TextFieldEditActivity;
import com.soldevel.android.grocerygadget.app.TutorialScreenActivity;
import com.soldevel.android.grocerygadget.barcode.UPCCodeEncoder;
import com.soldevel.android.grocerygadget.mail.GroceryGadgetCripto;

import stubserver.StubServer;

/**
 * A product's details and the screens they open (text fields, aisle/category/brand,
 * quantity, remarks, stores, taxes, photo, barcode image), settings, info, and the orphan screens
 * (tutorial, camera, image folders), each from the app's start; then the rules they rest on.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductDetailsJobsTest {
	/**
	 * Base URI of the app's content provider; a table name appended to it gives the URI that is
	 * queried or watched, as in AUTHORITY + "shoppinglistitems".
	 */
	private static final String AUTHORITY = "content://com.soldevel.android.grocerygadget/";
	/**
	 * Prefix of the intent extra keys the app reads, as in PKG + ".edit_field".
	 */
	private static final String PKG = "com.soldevel.android.grocerygadget";
	/** The app's relative "sdcard/..." paths resolve against the working folder, its "/sdcard/..." ones against the root. */
	private final ArrayList<File> made_ = new ArrayList<File>();
	/** The list screen, driven through its lifecycle while the details screen is over it. */
	private org.robolectric.android.controller.ActivityController<GroceriesListActivity> listCtl_;

	/**
	 * Static fields of the activities live as long as the JVM, so each one is reset here; without
	 * this, a mode, shop or flag left by one test would carry into the next.
	 */
	@Before public void setUp() throws Exception {
		// Only the port of the URL in the grocerygadget.server system property is used; the stub
		// listens there until tearDown stops it.
		StubServer.start(java.net.URI.create(System.getProperty("grocerygadget.server")).getPort());
		// The list screen's static mode starts at -1 in every test.
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "current_mode_", -1);
		// Store 1 is both the sort store of the list and the current shop of the details screen;
		// later assertions on "store=1" rows rely on this.
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "SORT_SHOP_ID", Integer.valueOf(1));
		ReflectionHelpers.setStaticField(ProductDetailsActivity.class, "ID_CURRENT_SHOP", Integer.valueOf(1));
		// The catalogue starts each test outside its create-new-product state.
		ReflectionHelpers.setStaticField(MasterGroceriesListActivity.class, "is_create_new_product_", false);
		// The info screen starts each test with its attachment flag off.
		ReflectionHelpers.setStaticField(GroceryGadgetInfo.class, "attached_", false);
		// Clears the stores screen's return-to-list flag left by an earlier test.
		ShopsListActivity.resetReturnToShoppingList(false);
		// Reports external storage as mounted, so the app's code that writes to sdcard paths runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A relative "sdcard" folder under the working folder; `folder` records it so tearDown
		// removes it and everything the app wrote into it.
		folder(new File("sdcard"));
	}

	/**
	 * Stops the stub, then deletes each made folder in reverse order of creation, deepest first;
	 * `delete` is recursive, so files the app left inside go too.
	 */
	@After public void tearDown() {
		StubServer.stop();
		for (int i = made_.size() - 1; i >= 0; i--) delete(made_.get(i));
	}

	// ---------------------------------------------------------------- jobs: product details

	@Test public void textFieldsAreSavedAndShown() throws Exception {
		// Each job test starts from the app's first screen, with a fresh list holding just the
		// named catalogue products.
		GroceriesListActivity list = openListWith("Milk");
		ProductDetailsActivity det = details(list, "Milk");
		// Product ids are looked up by the original name, before the renames that follow.
		long milk = productId("Milk");

		det.findViewById(R.id.product_row_name).performClick();
		Child<TextFieldEditActivity> name = child(det, TextFieldEditActivity.class);
		// The editor's content observer is read by reflection and compared by identity with the
		// observers registered on the list-items URI.
		Object observer = ReflectionHelpers.getField(name.activity, "provider_status_observer_");
		assertEquals(1, shadowOf(det.getContentResolver()).getContentObservers(Uri.parse(AUTHORITY + "shoppinglistitems")).stream().filter(o -> o == observer).count());	// once, as onPause unregisters once
		((EditText) name.activity.findViewById(R.id.shopping_edit_product_name)).setText("Oat milk");
		// Done finishes the editor; `back` hands its result to the details screen, which saves the
		// new name.
		name.activity.findViewById(R.id.btn_done).performClick();
		back(det, name);
		det.findViewById(R.id.product_row_price).performClick();
		// `type` fills the editor opened by the price row's click and presses Done.
		type(det, "3.5");
		det.findViewById(R.id.product_row_coupon).performClick();
		type(det, "2 for 1");
		// The provider returns every column as text, so the stored values are compared as strings.
		assertEquals("Oat milk", value("products", "name", milk));
		assertEquals("3.5", value("products", "price", milk));
		assertEquals("2 for 1", value("products", "coupon", milk));
		String shown = Screens.text(det);
		// The price typed as "3.5" is stored as typed but shown with two decimals, "3.50".
		assertTrue(shown, shown.contains("Oat milk\n") && shown.contains("3.50\n") && shown.contains("2 for 1\n"));

		// A typed barcode is looked up on the product search page, which names the product.
		det.findViewById(R.id.img_barcode).performClick();
		type(det, "012345678905");
		// The barcode lookup finishes after the editor closes, so the test polls the provider
		// until the barcode is written.
		waitFor(() -> "012345678905".equals(value("products", "barcode", milk)));
		// The lookup also replaces the product name, so the name typed above is gone.
		assertEquals("Whole Milk 1 gal", value("products", "name", milk));
		assertTrue(Screens.text(det).contains("Whole Milk 1 gal\n"));

		// Back on the details screen saves it and returns to the list, whose row must show the
		// looked-up name and the price.
		backTo(list, det);
		String row = Screens.text(list);
		assertTrue(row, row.contains("Whole Milk 1 gal\n") && row.contains("3.50\n"));
	}

	/**
	 * The aisle screen serves both fields; the edit_field extra tells it which product column to
	 * set.
	 */
	@Test public void categoryIsPickedAndABrandAddedOnTheAisleScreen() throws Exception {
		GroceriesListActivity list = openListWith("Milk");
		ProductDetailsActivity det = details(list, "Milk");
		long milk = productId("Milk");

		det.findViewById(R.id.product_row_category).performClick();
		Child<GroceryGadgetAisle> cat = child(det, GroceryGadgetAisle.class);
		// ".category" is the extra when store 1 is the shop; the aisle test below gets ".aisle"
		// once another store is chosen.
		assertEquals(".category", cat.intent.getStringExtra(PKG + ".edit_field"));
		// Tapping the row's status icon, not the row itself, picks the value; the screen then
		// finishes on its own, which the test polls for.
		rowView(cat.activity, cat.activity.getListView(), "Produce").findViewById(R.id.aisle_status).performClick();
		waitFor(() -> cat.activity.isFinishing());
		back(det, cat);
		assertEquals("Produce", value("products", "category", milk));

		det.findViewById(R.id.product_row_brand).performClick();
		Child<GroceryGadgetAisle> brand = child(det, GroceryGadgetAisle.class);
		// This button leads to a text editor for a new entry, here the brand "Acme", which the
		// aisle screen saves and returns as the pick.
		brand.activity.findViewById(R.id.btn_done_edit_lists).performClick();
		type(brand.activity, "Acme");
		waitFor(() -> brand.activity.isFinishing());
		back(det, brand);
		assertEquals("Acme", value("products", "brand", milk));
		String shown = Screens.text(det);
		assertTrue(shown, shown.contains("Produce\n") && shown.contains("Acme\n"));
	}

	/**
	 * Renaming a category value changes it on every product that has it, not only on the open one.
	 */
	@Test public void renamedCategoryFollowsEveryProductWithIt() throws Exception {
		GroceriesListActivity list = openListWith("Milk", "Eggs", "Bread");
		ProductDetailsActivity det = details(list, "Milk");

		det.findViewById(R.id.product_row_category).performClick();
		Child<GroceryGadgetAisle> cat = child(det, GroceryGadgetAisle.class);
		// A plain row click opens the text editor that renames the value.
		clickRow(cat.activity, cat.activity.getListView(), "Dairy");
		type(cat.activity, "Chilled");
		waitFor(() -> Screens.text(cat.activity).contains("Chilled\n"));
		// Milk and Eggs shared "Dairy", so both move to "Chilled"; Bread's "Bakery" is untouched.
		assertEquals("Chilled", value("products", "category", productId("Milk")));
		assertEquals("Chilled", value("products", "category", productId("Eggs")));
		assertEquals("Bakery", value("products", "category", productId("Bread")));
		assertFalse(Screens.text(cat.activity).contains("Dairy\n"));

		// Back picks the renamed value, which was the selected one.
		cat.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back still returns a result: the selected value, now renamed.
		back(det, cat);
		assertTrue(Screens.text(det).contains("Chilled\n"));
	}

	/**
	 * Quantity editing: an unparsable quantity is refused, a new unit is added to the predefined
	 * list, and a packaging type is picked from it.
	 */
	@Test public void quantitySizeUnitAndPackagingWithANewUnit() throws Exception {
		GroceriesListActivity list = openListWith("Bread");
		ProductDetailsActivity det = details(list, "Bread");
		long bread = productId("Bread");

		det.findViewById(R.id.product_row_quantity).performClick();
		Child<ExtendedQuantityActivity> q = child(det, ExtendedQuantityActivity.class);
		((EditText) q.activity.findViewById(R.id.extended_quantity_quantity_editor)).setText(".");
		// "." does not parse as a quantity, so saving shows the invalid-quantity toast and the
		// screen stays open.
		q.activity.findViewById(R.id.btn_save_quantity).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_quantity_param), ShadowToast.getTextOfLatestToast());
		((EditText) q.activity.findViewById(R.id.extended_quantity_quantity_editor)).setText("3");
		((EditText) q.activity.findViewById(R.id.extended_quantity_size_editor)).setText("2");
		// The unit button opens a dialog whose positive button opens a text editor, so the typed
		// "loaf" becomes a new predefined unit.
		q.activity.findViewById(R.id.btn_edit_unit_of_measure).performClick();
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		type(q.activity, "loaf");
		q.activity.findViewById(R.id.btn_edit_packaging_type).performClick();
		// The packaging dialog lists predefined constants from a cursor; `pick` matches their
		// "value" column.
		pick(ShadowDialog.getLatestDialog(), "bag");
		q.activity.findViewById(R.id.btn_save_quantity).performClick();
		back(det, q);

		// Exactly one "unit" row with value "loaf" must exist after the save.
		assertEquals(1, count("predefinedconstants", "type=? AND value=?", "unit", "loaf"));
		// Size, unit and packaging are product columns, while the quantity is stored on the list
		// item, found by item = product id.
		assertEquals("2", value("products", "size", bread));
		assertEquals("loaf", value("products", "unitOfMeasure", bread));
		assertEquals("bag", value("products", "packagingType", bread));
		assertEquals("3", one("shoppinglistitems", "quantity", "item=?", String.valueOf(bread)));
		// Quantity 3, size 2, unit "loaf" and packaging "bag" are shown together as "3 - 2 loaf
		// bags".
		assertTrue(Screens.text(det), Screens.text(det).contains("3 - 2 loaf bags\n"));
	}

	@Test public void remarksAreSavedOnTheListItem() throws Exception {
		GroceriesListActivity list = openListWith("Eggs");
		ProductDetailsActivity det = details(list, "Eggs");

		det.findViewById(R.id.product_remarks).performClick();
		Child<ProductRemarksActivity> r = child(det, ProductRemarksActivity.class);
		((EditText) r.activity.findViewById(R.id.edit_text_remarks)).setText("free range\nlarge");
		r.activity.findViewById(R.id.bt_save_remarks).performClick();
		back(det, r);

		// Remarks go to the list item's memo column, newline included, not to the product.
		assertEquals("free range\nlarge", one("shoppinglistitems", "memo", "item=?", String.valueOf(productId("Eggs"))));
		assertTrue(Screens.text(det).contains("free range\nlarge\n"));
	}

	/**
	 * Store links live in storeitem rows (item, store); the details screen counts them as "In N
	 * store(s)".
	 */
	@Test public void storesAreAddedLinkedEditedAndDeleted() throws Exception {
		GroceriesListActivity list = openListWith("Milk");
		ProductDetailsActivity det = details(list, "Milk");
		long milk = productId("Milk");

		// A new store that sells this item; an empty name is refused first.
		Child<ShopsListActivity> shops = stores(det);
		// Every cursor the stores screen manages must be open on arrival.
		assertTrue(shadowOf(shops.activity).getManagedCursors().stream().noneMatch(Cursor::isClosed));	// the platform requeries these on restart
		// Saving a new store with an empty name shows the empty-store toast and leaves the editor
		// open.
		shops.activity.findViewById(R.id.btn_shop_add).performClick();
		Child<ShopEditActivity> edit = child(shops.activity, ShopEditActivity.class);
		edit.activity.findViewById(R.id.bt_shop_edit_save).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_store_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.activity.isFinishing());
		((EditText) edit.activity.findViewById(R.id.shop_edit_name)).setText("Corner Shop");
		edit.activity.findViewById(R.id.bt_shop_edit_save).performClick();
		back(shops.activity, edit);
		back(det, shops);
		// A store added from a product's details is linked to that product only: one storeitem row
		// for Milk and the new store.
		long corner = storeId("Corner Shop");
		assertEquals(1, count("storeitem", "item=? AND store=?", String.valueOf(milk), String.valueOf(corner)));
		assertTrue(Screens.text(det).contains("In 1 store\n"));

		// A second store that sells all items.
		shops = stores(det);
		shops.activity.findViewById(R.id.btn_shop_add).performClick();
		edit = child(shops.activity, ShopEditActivity.class);
		((EditText) edit.activity.findViewById(R.id.shop_edit_name)).setText("Market");
		// "Sells all items" links the new store to every product, so its storeitem rows number as
		// many as the products table.
		edit.activity.findViewById(R.id.btn_edit_sells_what).performClick();
		pick(ShadowDialog.getLatestDialog(), "Sells all items");
		edit.activity.findViewById(R.id.bt_shop_edit_save).performClick();
		back(shops.activity, edit);
		Child<ShopsListActivity> all = shops;
		// After this save the stores screen finishes by itself; the test polls for that before
		// handing its result back.
		waitFor(() -> all.activity.isFinishing());
		back(det, shops);
		long market = storeId("Market");
		assertEquals(count("products", null), count("storeitem", "store=?", String.valueOf(market)));
		assertTrue(Screens.text(det).contains("In 2 stores\n"));

		// Unlink the first, rename the second, then delete it.
		shops = stores(det);
		// The row's checkbox toggles the link; the removal is checked only after Done has returned
		// to the details screen.
		rowView(shops.activity, shops.activity.getListView(), "Corner Shop").findViewById(R.id.checkBox_shop_select).performClick();
		// A row click opens that store's editor, where a rename is saved to the stores table.
		clickRow(shops.activity, shops.activity.getListView(), "Market");
		edit = child(shops.activity, ShopEditActivity.class);
		((EditText) edit.activity.findViewById(R.id.shop_edit_name)).setText("Farmers Market");
		edit.activity.findViewById(R.id.bt_shop_edit_save).performClick();
		back(shops.activity, edit);
		assertEquals("Farmers Market", value("stores", "name", market));
		assertTrue(Screens.text(shops.activity).contains("Farmers Market\n"));
		shops.activity.findViewById(R.id.btn_shop_done).performClick();
		back(det, shops);
		assertEquals(0, count("storeitem", "item=? AND store=?", String.valueOf(milk), String.valueOf(corner)));
		assertTrue(Screens.text(det).contains("In 1 store\n"));

		shops = stores(det);
		clickRow(shops.activity, shops.activity.getListView(), "Farmers Market");
		edit = child(shops.activity, ShopEditActivity.class);
		// Delete asks for confirmation; the positive button removes the store row.
		edit.activity.findViewById(R.id.bt_shop_delete).performClick();
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		back(shops.activity, edit);
		// The store row is gone, and `count` also shows that no storeitem row still points at the
		// deleted id.
		assertEquals(0, count("stores", "_id=?", String.valueOf(market)));
		assertEquals(0, count("storeitem", "store=?", String.valueOf(market)));	// no link is left for a store that gets its id
		assertFalse(Screens.text(shops.activity).contains("Farmers Market\n"));
		shops.activity.findViewById(R.id.btn_shop_done).performClick();
		back(det, shops);
		// With both links gone the details screen reads "In no store".
		assertTrue(Screens.text(det).contains("In no store\n"));
	}

	/**
	 * Tax toggles are not saved on the click but when Back leaves the details screen.
	 */
	@Test public void taxTogglesAreSavedOnBack() throws Exception {
		GroceriesListActivity list = openListWith("Coffee");
		ProductDetailsActivity det = details(list, "Coffee");
		long coffee = productId("Coffee");

		// Coffee starts with both taxes on; turning the first off must leave useTax2 at "1".
		det.findViewById(R.id.product_tax1).performClick();
		backTo(list, det);
		assertEquals("0", value("products", "useTax1", coffee));
		assertEquals("1", value("products", "useTax2", coffee));

		// Reopening the details screen reads the saved flags back into the toggle buttons.
		det = details(list, "Coffee");
		assertFalse(((ToggleButton) det.findViewById(R.id.product_tax1)).isChecked());
		assertTrue(((ToggleButton) det.findViewById(R.id.product_tax2)).isChecked());
	}

	/**
	 * Context menu item ids used here: 1 picks from the gallery, 0 takes a photo, 3 removes the
	 * photo.
	 */
	@Test public void photoFromTheGalleryOrTheCameraIsStoredAndDeleted() throws Exception {
		GroceriesListActivity list = openListWith("Apples");
		ProductDetailsActivity det = details(list, "Apples");
		long apples = productId("Apples");

		// Gallery: a 700x500 picture is stored halved, as PNG.
		det.onContextItemSelected(new RoboMenuItem(1));
		// The gallery pick is a chooser wrapping an ACTION_GET_CONTENT intent.
		ShadowActivity.IntentForResult pick = shadowOf(det).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// A 700x500 solid-colour PNG in the cache folder stands as the picked picture.
		File picture = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"), 700, 500, Bitmap.CompressFormat.PNG);
		// The result carries the picture's file Uri as its data.
		shadowOf(det).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		String image = value("products", "image", apples);
		assertNotNull(image);
		// The image column holds the productimage row id; that row's blob decodes to 350x250, half
		// of 700x500.
		Bitmap stored = storedImage(image);
		assertEquals(350, stored.getWidth());
		assertEquals(250, stored.getHeight());
		assertNotNull(((BitmapDrawable) ((ImageView) det.findViewById(R.id.product_photo)).getDrawable()).getBitmap());

		// Camera: the shot is written to the file the camera was given; a portrait EXIF turns it.
		det.onContextItemSelected(new RoboMenuItem(0));
		// The camera request is ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT Uri naming the file to
		// write.
		ShadowActivity.IntentForResult shot = shadowOf(det).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The test writes the shot itself into that file, as a camera app would.
		File out = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(out, 300, 200, Bitmap.CompressFormat.JPEG);
		ExifInterface exif = new ExifInterface(out.getPath());
		// ROTATE_90 on a 300x200 picture means the stored image is turned to 200 wide and 300
		// tall.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// The result carries no data; the app reads the file it named in EXTRA_OUTPUT.
		shadowOf(det).receiveResult(shot.intent, Activity.RESULT_OK, null);
		// A second picture reuses the same productimage row, so the product's image id stays and
		// there is one row.
		assertEquals("the picture replaces the one in place", image, value("products", "image", apples));
		assertEquals(1, count("productimage", null));
		stored = storedImage(image);
		assertEquals(200, stored.getWidth());
		assertEquals(300, stored.getHeight());

		// Removing the photo clears the product's image column and deletes its productimage row.
		det.onContextItemSelected(new RoboMenuItem(3));
		assertNull(value("products", "image", apples));
		assertEquals(0, count("productimage", null));
	}

	@Test public void barcodeImagesAreDrawnForEan13Ean8AndUpcA() throws Exception {
		GroceriesListActivity list = openListWith("Pasta");
		ProductDetailsActivity det = details(list, "Pasta");
		long pasta = productId("Pasta");
		// Codes of 13, 8 and 12 digits, the EAN-13, EAN-8 and UPC-A lengths, each with a valid
		// check digit.
		for (String code : new String[] { "4006381333931", "96385074", "036000291452" }) {
			det.findViewById(R.id.img_barcode).performClick();
			type(det, code);
			// Each code is saved after the editor closes, so the test polls before reading the
			// drawn image.
			waitFor(() -> code.equals(value("products", "barcode", pasta)));
			Bitmap drawn = ((BitmapDrawable) ((ImageView) det.findViewById(R.id.img_barcode)).getDrawable()).getBitmap();
			// The drawn bars are decoded with ZXing and must give back the typed digits.
			assertEquals(code, decode(drawn));
		}
	}

	// ---------------------------------------------------------------- jobs: aisles of a store

	@Test public void aislesOfAStoreAreReorderedByDragAndRenamedInThatStoreOnly() throws Exception {
		// A second store that sells all items is set up first, so it has aisles for both products.
		GroceriesListActivity list = openListWith("Milk", "Eggs");
		ProductDetailsActivity det = details(list, "Milk");
		Child<ShopsListActivity> shops = stores(det);
		shops.activity.findViewById(R.id.btn_shop_add).performClick();
		Child<ShopEditActivity> edit = child(shops.activity, ShopEditActivity.class);
		((EditText) edit.activity.findViewById(R.id.shop_edit_name)).setText("Market");
		edit.activity.findViewById(R.id.btn_edit_sells_what).performClick();
		pick(ShadowDialog.getLatestDialog(), "Sells all items");
		edit.activity.findViewById(R.id.bt_shop_edit_save).performClick();
		back(shops.activity, edit);
		waitFor(() -> shops.activity.isFinishing());
		back(det, shops);
		backTo(list, det);
		// Choosing the store puts the list in shop mode for Market; the details screen then edits
		// that store's aisles.
		String market = String.valueOf(storeId("Market"));
		chooseStore(list, "Market");

		det = details(list, "Milk");
		// With a store other than 1 chosen, the details screen labels the row "Aisle".
		assertTrue(Screens.text(det).contains("Aisle\n"));
		det.findViewById(R.id.product_row_category).performClick();
		Child<GroceryGadgetAisle> aisles = child(det, GroceryGadgetAisle.class);
		assertEquals(".aisle", aisles.intent.getStringExtra(PKG + ".edit_field"));
		ListView view = aisles.activity.getListView();
		// Market's aisles as stored, ordered by sequence; five are expected before any change.
		String[] before = aisleOrder(market);
		assertEquals(5, before.length);

		// This button is pressed before the drag; the new order is already stored right after the
		// drag, before Done.
		aisles.activity.findViewById(R.id.btn_discard_edit_lists).performClick();
		drag(aisles.activity, view, 0, 2);
		// Dragging row 0 onto row 2 moves rows 1 and 2 up one: { b0, b1, b2, b3, b4 } becomes {
		// b1, b2, b0, b3, b4 }.
		String[] expected = { before[1], before[2], before[0], before[3], before[4] };
		assertArrayEquals(expected, aisleOrder(market));
		aisles.activity.findViewById(R.id.btn_done_edit_lists).performClick();
		assertArrayEquals(expected, aisleOrder(market));
		// The list rows must show the same order as the stored sequence.
		assertArrayEquals(expected, rows(aisles.activity, view));

		// Rename: every item of this store with the aisle follows; the products and store 1 keep theirs.
		clickRow(aisles.activity, view, "Dairy");
		type(aisles.activity, "Aisle 5");
		// Milk and Eggs both sit in Market's "Dairy", so two Market storeitem rows take the new
		// name; the test polls because the rename completes off the main thread.
		waitFor(() -> count("storeitem", "store=? AND category=?", market, "Aisle 5") == 2);
		assertEquals(0, count("storeitem", "store=? AND category=?", market, "Dairy"));
		// Store 1's two "Dairy" rows and the products' category column keep the old name.
		assertEquals(2, count("storeitem", "store=1 AND category=?", "Dairy"));
		assertEquals("Dairy", value("products", "category", productId("Eggs")));

		// Pick: the item takes the aisle and its place in the order.
		rowView(aisles.activity, view, expected[0]).findViewById(R.id.aisle_status).performClick();
		waitFor(() -> aisles.activity.isFinishing());
		back(det, aisles);
		String milk = String.valueOf(productId("Milk"));
		assertEquals(expected[0], one("storeitem", "category", "item=? AND store=?", milk, market));
		assertEquals("0", one("storeitem", "sequence", "item=? AND store=?", milk, market));
		assertTrue(Screens.text(det).contains(expected[0] + "\n"));
	}

	// ---------------------------------------------------------------- jobs: settings and info

	@Test public void settingsAreSavedAndTheScreensFollow() throws Exception {
		// Settings are opened from the first screen's menu, and the started intent is used to
		// build the preference screen.
		ShoppingListsActivity lists = Screens.start().get();
		shadowOf(lists).clickMenuItem(R.id.menu_item_setting_app);
		Intent open = shadowOf(lists).getNextStartedActivity();
		GroceryGadgetPreference prefs = Robolectric.buildActivity(GroceryGadgetPreference.class, open).setup().get();

		// Each click toggles a check-box preference.
		clickPref(prefs, "preference_show_images");
		clickPref(prefs, "preference_landscape_mode");
		clickPref(prefs, "preference_cupon_provider");
		clickPref(prefs, "preference_use_zxing_barcode_scanner");
		clickPref(prefs, "preference_debug");
		enterPref(prefs, "preference_name_tax1", "VAT");
		// "ten" is not a number, so a toast appears and the stored tax percentage stays "0".
		enterPref(prefs, "preference_per_tax1", "ten");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invalid_tax_value), ShadowToast.getTextOfLatestToast());
		assertEquals("0", GroceryGadgetPreference.getPreferenceByName("preference_per_tax1", prefs));
		enterPref(prefs, "preference_per_tax1", "10");
		assertEquals("10", GroceryGadgetPreference.getPreferenceByName("preference_per_tax1", prefs));
		// `getPreferenceByName` returns each preference as text; the toggled debug flag reads
		// "true".
		assertEquals("true", GroceryGadgetPreference.getPreferenceByName("preference_debug", prefs));
		// The tax name is also written to the cabinetitem row with _id 1.
		assertEquals("VAT", one("cabinetitem", "tax1name", "_id=1"));

		// The list is opened on the same first screen after the settings changed.
		GroceriesListActivity list = openListWith(lists, "Milk");
		assertTrue(Screens.text(list), Screens.text(list).contains("In list\n2.74\n"));
		ProductDetailsActivity det = details(list, "Milk");
		// After the toggles, the details screen requests no fixed orientation, hides the image
		// area, shows the coupon button and names the first tax "VAT".
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, det.getRequestedOrientation());
		assertEquals(View.GONE, det.findViewById(R.id.LLayout_ImageProduct).getVisibility());
		assertEquals(View.VISIBLE, det.findViewById(R.id.btn_product_coupon).getVisibility());
		assertTrue(Screens.text(det).contains("VAT\n"));
		// A camera feature plus an activity registered for the ZXing SCAN intent let the barcode
		// button start that intent for a result.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		det.findViewById(R.id.btn_edit_barcode).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(det).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// The scan is started with this request code.
		assertEquals(0xc0de, scan.requestCode);
	}

	/**
	 * The info screen's buttons: support mail with and without attachments, a friend mail, and the
	 * guide page.
	 */
	@Test public void infoShowsTheVersionAndSendsSupportAndFriendMailsAndTheGuide() throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		shadowOf(lists).clickMenuItem(R.id.menu_information);
		GroceryGadgetInfo info = Robolectric.buildActivity(GroceryGadgetInfo.class, shadowOf(lists).getNextStartedActivity()).setup().get();
		// The version text must read "1.0".
		assertEquals("1.0", ((TextView) info.findViewById(R.id.tv_version)).getText().toString());

		info.findViewById(R.id.btn_support).performClick();
		// `chosen` unwraps the chooser to the mail intent inside it.
		Intent mail = chosen(info);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Without attachments the support mail is a single ACTION_SEND to the support address,
		// with the app version in its body.
		assertArrayEquals(new String[] { "support@helpdesk.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("App Version: 1.0"));

		// With the attachments: a scrambled copy of the database and the diagnostic log.
		File db = RuntimeEnvironment.getApplication().getDatabasePath("grocerygadget.db");
		((CheckBox) info.findViewById(R.id.cb_attach)).performClick();
		info.findViewById(R.id.btn_support).performClick();
		mail = chosen(info);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		// Both attachments are written into the sdcard folder under the working folder: the
		// database copy first, then the diagnostic log.
		assertEquals(new File("sdcard/grocerygadget.db").getAbsolutePath(), files.get(0).getPath());
		assertEquals(new File("sdcard/GGDiagnosticInfo.txt").getAbsolutePath(), files.get(1).getPath());
		byte[] original = Files.readAllBytes(db.toPath());
		byte[] scrambled = Files.readAllBytes(new File(files.get(0).getPath()).toPath());
		// The copy is 128 bytes longer than the database, and the SQLite header text does not
		// appear in it.
		assertEquals(original.length + 128, scrambled.length);
		assertFalse(new String(scrambled, "ISO-8859-1").contains("SQLite format 3"));
		// Decrypting the copy must return a file with exactly the database's bytes.
		assertArrayEquals(original, Files.readAllBytes(new File(new GroceryGadgetCripto().dencrypt(files.get(0).getPath())).toPath()));
		// The log holds the line the info screen writes at the start of onCreate.
		assertTrue(new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath()), "UTF-8").contains("GroceryGadgetInfo onCreate()  Start"));

		info.findViewById(R.id.btn_friend).performClick();
		mail = chosen(info);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The friend mail is a single ACTION_SEND identified by its subject.
		assertEquals("Welcome to Grocery Gadget!", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		info.findViewById(R.id.btn_guide).performClick();
		Intent guide = shadowOf(info).getNextStartedActivity();
		// The guide opens a web view screen that loads the help page.
		GroceryGadgetWebView web = Robolectric.buildActivity(GroceryGadgetWebView.class, guide).setup().get();
		assertEquals("http://www.shoplist-help.example/customer-service/help/android-quick-guide.aspx",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.WebView)).getLastLoadedUrl());
	}

	// ---------------------------------------------------------------- jobs: screens no code opens

	@Test public void tutorialOpensTheListsOrTheVideos() throws Exception {
		// The first screen is started so the app is set up before the tutorial screen, which no
		// code opens, is built directly.
		Screens.start();
		TutorialScreenActivity tutorial = Robolectric.buildActivity(TutorialScreenActivity.class).setup().get();
		// The video button starts ACTION_VIEW on a YouTube mobile page.
		tutorial.findViewById(R.id.btn_youtube).performClick();
		Intent video = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("m.youtube.com", video.getData().getHost());
		// "Don't show" starts no screen.
		tutorial.findViewById(R.id.btn_dontshow).performClick();
		assertNull(shadowOf(tutorial).getNextStartedActivity());
		// The lists button starts the shopping lists screen and finishes the tutorial; that
		// screen, built from the intent, shows the default list.
		tutorial.findViewById(R.id.btn_shopping_lists).performClick();
		Intent lists = shadowOf(tutorial).getNextStartedActivity();
		assertEquals(ShoppingListsActivity.class.getName(), lists.getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
		assertTrue(Screens.text(Robolectric.buildActivity(ShoppingListsActivity.class, lists).setup().get()).contains("My shopping list\n"));
	}

	/**
	 * The camera device: a shot hands the JPEG callback a real picture, on the looper of the thread
	 * that opened the camera, as a device does (Robolectric's camera hands an empty one to the caller's thread).
	 */
	@Implements(android.hardware.Camera.class)
	public static class CameraWithPicture extends ShadowCamera {
		/**
		 * The picture bytes the next shot delivers; the test sets them before the shot.
		 */
		static byte[] jpeg;
		@Implementation
		protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw, android.hardware.Camera.PictureCallback jpegCallback) {
			// ShadowCamera keeps the real camera object in its realCamera field, which the
			// callback needs.
			android.hardware.Camera camera = ReflectionHelpers.getField(this, "realCamera");
			// Posted to the main looper, so the callback runs when the test idles it, as `waitFor`
			// does.
			new android.os.Handler(Looper.getMainLooper()).post(() -> jpegCallback.onPictureTaken(jpeg, camera));
		}
	}

	/**
	 * Installs the camera shadow above for this test only.
	 */
	@Config(shadows = CameraWithPicture.class)
	@Test public void cameraCapturesAndSavesAPicture() throws Exception {
		Screens.start();
		// The camera screen uses absolute "/sdcard" paths, which resolve against the root, so that
		// folder is made too.
		folder(new File("/sdcard"));
		// A 640x480 JVM-encoded JPEG becomes the bytes each shot delivers.
		CameraWithPicture.jpeg = Files.readAllBytes(jpeg(new File("/sdcard/shot.jpg"), 640, 480).toPath());

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, camera.getRequestedOrientation());
		// The preview is the first child of the preview frame; its fake holder does not call
		// callbacks by itself.
		SurfaceView preview = (SurfaceView) ((FrameLayout) camera.findViewById(R.id.preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		// The surface callbacks are fired by hand, created then changed to 480x320, after which
		// the camera must be previewing.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 480, 320);
		// The preview view holds the opened camera in its "camera" field.
		android.hardware.Camera device = (android.hardware.Camera) ReflectionHelpers.getField(preview, "camera");
		assertTrue(((ShadowCamera) Shadow.extract(device)).isPreviewing());
		// Save stays disabled until a shot has been taken.
		assertFalse(camera.findViewById(R.id.bt_save_img).isEnabled());

		camera.findViewById(R.id.bt_capture_img).performClick();
		// The shot arrives through the posted callback, so the test polls until Save is enabled.
		waitFor(() -> camera.findViewById(R.id.bt_save_img).isEnabled());
		// The screen's static current_tmp_path names the file the shot was written to, byte for
		// byte.
		File shot = new File((String) ReflectionHelpers.getStaticField(CameraActivity.class, "current_tmp_path"));
		assertArrayEquals(CameraWithPicture.jpeg, Files.readAllBytes(shot.toPath()));
		assertNotNull(((ImageView) camera.findViewById(R.id.camera_img)).getDrawable());

		// The device's media store takes the saved picture.
		ByteArrayOutputStream media = new ByteArrayOutputStream();
		// The next insert into the media store is given this Uri, and its output stream is
		// captured, so the bytes the app writes can be measured.
		Uri stored = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
		shadowOf(camera.getContentResolver()).setNextDatabaseIdForInserts(0);
		shadowOf(camera.getContentResolver()).registerOutputStream(stored, media);
		camera.findViewById(R.id.bt_save_img).performClick();
		waitFor(() -> camera.isFinishing());
		// Saving finishes the screen with RESULT_OK and an ACTION_INSERT result whose data is the
		// media Uri.
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		Intent result = shadowOf(camera).getResultIntent();
		assertEquals(Intent.ACTION_INSERT, result.getAction());
		assertEquals(stored, result.getData());
		assertTrue(media.size() > 0);
		// The temporary shot file is deleted once the picture is saved.
		assertFalse(shot.exists());
	}

	@Test public void imageFoldersAreListedAndAPictureIsPickedInTheGallery() throws Exception {
		Screens.start();
		// Pictures holds two JPEGs and a text file; Camera holds one JPEG.
		File pictures = folder(new File("sdcard/Pictures"));
		jpeg(new File(pictures, "a.jpg"), 64, 48);
		jpeg(new File(pictures, "b.jpg"), 64, 48);
		Files.write(new File(pictures, "notes.txt").toPath(), "x".getBytes());
		File camera = folder(new File("sdcard/Camera"));
		jpeg(new File(camera, "c.jpg"), 64, 48);

		ImageListFolderActivity folders = Robolectric.buildActivity(ImageListFolderActivity.class).setup().get();
		String shown = Screens.text(folders);
		// Each folder row counts only its pictures, so the text file is not counted in "(2)".
		assertTrue(shown, shown.contains("sdcard/Pictures (2)\n") && shown.contains("sdcard/Camera (1)\n"));
		// Only the two picture folders are rows; sdcard itself, which holds only folders, gives
		// none.
		assertEquals(2, folders.getListView().getCount());

		// Picking a folder opens the gallery for a result with request code 0x201.
		clickRow(folders, folders.getListView(), "sdcard/Camera (1)");
		Child<ImagesGallery> gallery = child(folders, ImagesGallery.class);
		assertEquals(0x201, gallery.requestCode);
		android.widget.GridView grid = (android.widget.GridView) gallery.activity.findViewById(R.id.gridview);
		// Layout is forced so the grid has child views to read and click.
		Screens.layout(gallery.activity);
		assertEquals(1, grid.getCount());
		// Thumbnails load asynchronously; the test polls until the first cell has a drawable.
		waitFor(() -> ((ImageView) grid.getChildAt(0)).getDrawable() != null);
		// Clicking the picture finishes the gallery; its result goes back to the folder screen,
		// which then finishes too.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		back(folders, gallery);
		assertTrue(folders.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
		// The folder screen's result is ACTION_EDIT with the picture's relative path as data.
		assertEquals(Intent.ACTION_EDIT, shadowOf(folders).getResultIntent().getAction());
		assertEquals("sdcard/Camera/c.jpg", shadowOf(folders).getResultIntent().getData().toString());
	}

	// ---------------------------------------------------------------- rules

	@Test public void priceInAChosenStoreGoesToThatStoreOnly() throws Exception {
		// With a second store chosen, a price typed on the details screen changes only that
		// store's link.
		GroceriesListActivity list = openListWith("Milk");
		ProductDetailsActivity det = details(list, "Milk");
		long milk = productId("Milk");
		Child<ShopsListActivity> shops = stores(det);
		shops.activity.findViewById(R.id.btn_shop_add).performClick();
		Child<ShopEditActivity> edit = child(shops.activity, ShopEditActivity.class);
		((EditText) edit.activity.findViewById(R.id.shop_edit_name)).setText("Corner Shop");
		edit.activity.findViewById(R.id.bt_shop_edit_save).performClick();
		back(shops.activity, edit);
		back(det, shops);
		backTo(list, det);
		// Corner Shop is linked only to Milk, so the store chooser offers it.
		String corner = String.valueOf(storeId("Corner Shop"));
		chooseStore(list, "Corner Shop");

		det = details(list, "Milk");
		det.findViewById(R.id.product_row_price).performClick();
		type(det, "1.99");
		// The new price is on the Milk-Corner Shop storeitem row; the store 1 row and the product
		// keep "2.49".
		assertEquals("1.99", one("storeitem", "price", "item=? AND store=?", String.valueOf(milk), corner));
		assertEquals("2.49", one("storeitem", "price", "item=? AND store=1", String.valueOf(milk)));
		assertEquals("2.49", value("products", "price", milk));
		assertTrue(Screens.text(det).contains("1.99\n"));
		backTo(list, det);
		// The list row shows the chosen store's price.
		assertTrue(Screens.text(list), Screens.text(list).contains("In list\n1.99\n"));
	}

	@Test public void scrambledCopyUnscramblesToTheOriginalAndMissingFilesGiveNull() throws Exception {
		byte[] original = new byte[1000];
		// Bytes i * 7 truncated to a byte vary along the file, so an unchanged copy of them would
		// show in the comparison below.
		for (int i = 0; i < original.length; i++) original[i] = (byte) (i * 7);
		File plain = new File("sdcard/plain.bin");
		Files.write(plain.toPath(), original);
		GroceryGadgetCripto cripto = new GroceryGadgetCripto();
		// `encrypt` returns the path of the scrambled file, which is 128 bytes longer than the
		// plain one.
		byte[] scrambled = Files.readAllBytes(new File(cripto.encrypt(plain.getPath())).toPath());
		assertEquals(128 + original.length, scrambled.length);
		// The scrambled bytes after the first 128 are not the plain bytes copied as they are.
		assertFalse(java.util.Arrays.equals(java.util.Arrays.copyOfRange(original, 0, 896), java.util.Arrays.copyOfRange(scrambled, 128, 1024)));
		// Decrypting sdcard/encrypt.db, the name `encrypt` wrote to, must give the original 1000
		// bytes back.
		assertArrayEquals(original, Files.readAllBytes(new File(cripto.dencrypt("sdcard/encrypt.db")).toPath()));
		// A missing source file makes `encrypt` return null, and an empty path makes `dencrypt`
		// return null.
		assertNull(cripto.encrypt("sdcard/none.db"));
		assertNull(cripto.dencrypt(""));
	}

	@Test public void barcodeWithABadCheckDigitDrawsNothing() {
		// Codes with valid check digits give a bitmap, including twelve zeros.
		for (String good : new String[] { "4006381333931", "96385074", "036000291452", "000000000000" })
			assertNotNull(good, UPCCodeEncoder.getBitmap(good));
		// Each bad code is a good code with its final check digit raised by one, and gives null.
		for (String bad : new String[] { "4006381333932", "96385075", "036000291453" })
			assertNull(bad, UPCCodeEncoder.getBitmap(bad));
	}

	// ---------------------------------------------------------------- driving the app

	static final class Child<T extends Activity> {
		/**
		 * The intent the caller started, kept so `back` can hand the result to the right request.
		 */
		final Intent intent;
		/**
		 * The request code the caller used for this start.
		 */
		final int requestCode;
		/**
		 * The child screen, built and taken through setup.
		 */
		final T activity;
		Child(Intent intent, int requestCode, T activity) { this.intent = intent; this.requestCode = requestCode; this.activity = activity; }
	}

	/** Builds the screen the caller started for a result. */
	static <T extends Activity> Child<T> child(Activity caller, Class<T> cls) {
		// Takes the caller's next for-result start off its queue; it must exist and name the
		// expected class.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull("nothing started by " + caller, started);
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume before the test touches its
		// views.
		return new Child<T>(started.intent, started.requestCode, Robolectric.buildActivity(cls, started.intent).setup().get());
	}

	/** Hands the finished screen's result back to its caller. */
	static void back(Activity caller, Child<?> child) {
		// The child must have finished itself; otherwise the result read below would not be final.
		assertTrue(child.activity + " still open", child.activity.isFinishing());
		// The child's result code and intent reach the caller's onActivityResult for the original
		// intent.
		shadowOf(caller).receiveResult(child.intent, shadowOf(child.activity).getResultCode(), shadowOf(child.activity).getResultIntent());
		// Idling runs whatever the caller posted while handling the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text editor the caller opened: types the text and presses Done. */
	static void type(Activity caller, String text) {
		// The editor screen shows one field for the kind of text being edited; each candidate is
		// checked, and the last visible one is used.
		Child<TextFieldEditActivity> edit = child(caller, TextFieldEditActivity.class);
		EditText editor = null;
		for (int id : new int[] { R.id.shopping_edit_product_name, R.id.shoppinglist_name_editor, R.id.shopping_edit_price, R.id.shopping_edit_barcode })
			if (edit.activity.findViewById(id).getVisibility() == View.VISIBLE) editor = (EditText) edit.activity.findViewById(id);
		editor.setText(text);
		edit.activity.findViewById(R.id.btn_done).performClick();
		back(caller, edit);
	}

	/** Runs the main looper, waiting for the app's worker threads, until the condition holds. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 150 rounds of 20 ms sleep for worker threads plus 100 ms of main-looper time:
		// about 3 s of real time.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// Fails the test when the condition still does not hold after the last round.
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Finds the row among the list's child views whose subtree shows exactly this text.
	 */
	static View rowView(Activity a, ListView list, String text) {
		// Layout first, so the list has child views; rows scrolled off screen are not searched.
		Screens.layout(a);
		for (int i = 0; i < list.getChildCount(); i++)
			if (contains(list.getChildAt(i), text)) return list.getChildAt(i);
		throw new AssertionError("no row " + text + " in\n" + Screens.text(a));
	}

	static void clickRow(Activity a, ListView list, String text) {
		// The click uses the row's own position and id, as a touch would.
		View row = rowView(a, list, text);
		int p = list.getPositionForView(row);
		list.performItemClick(row, p, list.getItemIdAtPosition(p));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The aisle names the list shows, top down. */
	static String[] rows(Activity a, ListView list) {
		// Reads the aisle_name text of each visible row, top down.
		Screens.layout(a);
		String[] out = new String[list.getChildCount()];
		for (int i = 0; i < out.length; i++) out[i] = ((TextView) list.getChildAt(i).findViewById(R.id.aisle_name)).getText().toString();
		return out;
	}

	/**
	 * Matches a TextView whose whole text equals the text and which is itself VISIBLE; groups are
	 * searched whatever their own visibility.
	 */
	static boolean contains(View v, String text) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Clicks the entry with this text in a list dialog. */
	static void pick(android.app.Dialog dialog, String text) {
		// Items of a cursor-backed dialog are rows, read from their "value" column; other items
		// are compared by String.valueOf.
		ListView items = ((AlertDialog) dialog).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			Object item = items.getItemAtPosition(i);
			String label = item instanceof Cursor ? ((Cursor) item).getString(((Cursor) item).getColumnIndex("value")) : String.valueOf(item);
			// Clicks the first matching entry and idles so that the click's handler runs.
			if (label.equals(text)) { shadowOf((AlertDialog) dialog).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle(); return; }
		}
		throw new AssertionError("no " + text + " in the dialog");
	}

	/** From the start: opens the list, adds the products from the catalogue; the list screen is in shop mode. */
	GroceriesListActivity openListWith(String... names) throws Exception {
		return openListWith(Screens.start().get(), names);
	}

	/**
	 * Opens the shopping list on an already started first screen, then adds products through the
	 * catalogue.
	 */
	GroceriesListActivity openListWith(ShoppingListsActivity lists, String... names) throws Exception {
		clickRow(lists, (ListView) lists.findViewById(android.R.id.list), "My shopping list");
		// `Screens.nextStarted` gives the intent that opens the list screen.
		Intent open = Screens.nextStarted(lists);
		// Takes the next for-result start of the lists screen off its queue, so a later
		// `child(lists, ...)` does not read it.
		shadowOf(lists).getNextStartedActivityForResult();
		// The controller is kept in listCtl_ so that `details` and `backTo` can move the list
		// through its lifecycle.
		listCtl_ = Robolectric.buildActivity(GroceriesListActivity.class, open).setup();
		GroceriesListActivity list = listCtl_.get();
		list.findViewById(R.id.btn_add_product).performClick();
		Child<MasterGroceriesListActivity> catalogue = child(list, MasterGroceriesListActivity.class);
		// The catalogue fills asynchronously, so the test waits for its first rows.
		waitFor(() -> catalogue.activity.getListView().getCount() > 0);
		// Each click in the catalogue marks one product for the list; Done returns them.
		for (String n : names) clickRow(catalogue.activity, catalogue.activity.getListView(), n);
		catalogue.activity.findViewById(R.id.btn_done).performClick();
		back(list, catalogue);
		// The list must show one row per name before the test goes on.
		waitFor(() -> ((ListView) list.findViewById(android.R.id.list)).getCount() == names.length);
		// Lets remaining delayed work finish, so later reads see a stable screen.
		settle();
		return list;
	}

	/** A row tap in shop mode opens the product's details. */
	ProductDetailsActivity details(GroceriesListActivity list, String name) throws Exception {
		// The tapped row must open ProductDetailsActivity for a result.
		clickRow(list, (ListView) list.findViewById(android.R.id.list), name);
		ProductDetailsActivity det = child(list, ProductDetailsActivity.class).activity;
		// Pauses and stops the list as the platform does when another screen covers it.
		listCtl_.pause().stop();
		return det;
	}

	/** Back on the details screen saves it and returns to the list. */
	void backTo(GroceriesListActivity list, ProductDetailsActivity det) throws Exception {
		// A Back key on the details screen saves it and must finish it.
		det.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(det.isFinishing());
		// Restart, then the result, then resume: the platform's order for a screen returning to
		// the front.
		listCtl_.restart();
		shadowOf(list).receiveResult(det.getIntent(), shadowOf(det).getResultCode(), shadowOf(det).getResultIntent());
		listCtl_.resume();
		settle();
	}

	/** Lets the app's worker threads and delayed messages run. */
	static void settle() throws InterruptedException {
		// Eight rounds of 20 ms sleep and 100 ms of looper time, with no condition to wait for.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static Child<ShopsListActivity> stores(ProductDetailsActivity det) {
		// The row of stores opens the stores screen for a result.
		det.findViewById(R.id.row_shops).performClick();
		return child(det, ShopsListActivity.class);
	}

	/** Shop mode again: the store chooser lists the stores of the list's items. */
	static void chooseStore(GroceriesListActivity list, String store) throws Exception {
		// The shop-mode button is driven by a touch down and up instead of a click.
		View shop = list.findViewById(R.id.btn_shop_mode);
		shop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		android.app.Dialog chooser = ShadowDialog.getLatestDialog();
		ListView items = ((AlertDialog) chooser).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((com.soldevel.android.grocerygadget.app.ContextMenuAdapter.MenuItem) items.getItemAtPosition(i)).getTitle().toString().equals(store)) {
				shadowOf((AlertDialog) chooser).clickOnItem(i);
				// The list then shows the store name, once the switch has finished.
				waitFor(() -> Screens.text(list).contains(store + "\n"));
				return;
			}
		throw new AssertionError("no store " + store);
	}

	static void drag(Activity a, ListView list, int from, int to) {
		// Layout first, so row positions and sizes are known.
		Screens.layout(a);
		View handle = list.getChildAt(from).findViewById(R.id.dragndrop_icon);
		int[] l = new int[2];
		int[] h = new int[2];
		list.getLocationInWindow(l);
		handle.getLocationInWindow(h);
		// The touch starts at the centre of the row's drag handle, in the list's coordinates.
		float x = h[0] - l[0] + handle.getWidth() / 2f;
		float y = h[1] - l[1] + handle.getHeight() / 2f;
		View target = list.getChildAt(to);
		// The target point is the vertical middle of the destination row.
		float ty = target.getTop() + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down, a move halfway, a move to the target and up, 50 ms apart, so the list sees a drag
		// rather than a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + ty) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, ty, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, ty, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickPref(GroceryGadgetPreference prefs, String key) {
		// Finds the preference's row by identity among the list's items.
		Preference p = prefs.getPreferenceScreen().findPreference(key);
		ListView list = prefs.getListView();
		Screens.layout(prefs);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == p) {
				// Child views are indexed from the first visible row, so the item position is
				// shifted by it.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	static void enterPref(GroceryGadgetPreference prefs, String key, String text) {
		// The click opens the preference's text dialog; the text is set on that preference's
		// editor and confirmed.
		clickPref(prefs, key);
		((EditTextPreference) prefs.getPreferenceScreen().findPreference(key)).getEditText().setText(text);
		press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	static void press(android.app.Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The mail the chooser offers. */
	static Intent chosen(Activity a) {
		// The next started activity must be a chooser; its EXTRA_INTENT is the mail offered.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	// ---------------------------------------------------------------- reading the database and files

	static Cursor query(String table, String column, String where, String... args) {
		// A null column asks for all columns; no sort order is given.
		return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(AUTHORITY + table), column == null ? null : new String[] { column }, where, args, null);
	}

	static String one(String table, String column, String where, String... args) {
		// Fails when no row matches; otherwise returns the first column of the first row as text.
		try (Cursor c = query(table, column, where, args)) {
			assertTrue(table + " " + where, c.moveToFirst());
			return c.getString(0);
		}
	}

	static String value(String table, String column, long id) {
		// One column of the row with this _id.
		return one(table, column, "_id=?", String.valueOf(id));
	}

	static int count(String table, String where, String... args) {
		// Counts all matching rows; a null where counts the whole table.
		try (Cursor c = query(table, null, where, args)) { return c.getCount(); }
	}

	/**
	 * Fails when no product has this name; the first match is used.
	 */
	static long productId(String name) { return Long.parseLong(one("products", "_id", "name=?", name)); }

	/**
	 * Fails when no store has this name; the first match is used.
	 */
	static long storeId(String name) { return Long.parseLong(one("stores", "_id", "name=?", name)); }

	/** The aisles of a store, in the order the aisle screen lists them. */
	static String[] aisleOrder(String store) {
		ArrayList<String> out = new ArrayList<String>();
		// The store id goes into the where text as given, and rows come back by ascending
		// sequence.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(AUTHORITY + "aisle"), new String[] { "_id", "category", "sequence", "store", "item" }, "store = " + store, null, "sequence ASC ")) {
			while (c.moveToNext()) out.add(c.getString(1));
		}
		return out.toArray(new String[0]);
	}

	/**
	 * `id` is the productimage _id stored in the product's image column.
	 */
	static Bitmap storedImage(String id) {
		try (Cursor c = query("productimage", "imageData", "_id=?", id)) {
			assertTrue(c.moveToFirst());
			// The blob is decoded whatever its format, PNG or JPEG.
			byte[] png = c.getBlob(0);
			return BitmapFactory.decodeByteArray(png, 0, png.length);
		}
	}

	static String decode(Bitmap b) throws Exception {
		// Copies the bitmap's ARGB pixels into a luminance source for ZXing.
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		// TRY_HARDER makes the one-dimensional reader search the whole image more thoroughly.
		Result r = new MultiFormatOneDReader(hints).decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), hints);
		return r.getText();
	}

	static File picture(File file, int w, int h, Bitmap.CompressFormat format) throws IOException {
		// A solid-colour bitmap of the given size, compressed to the file at quality 90.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 60, 40));
		try (FileOutputStream out = new FileOutputStream(file)) { b.compress(format, 90, out); }
		return file;
	}

	/** A JPEG file written by the JVM's encoder (the screens that read files run on Robolectric's legacy bitmaps). */
	static File jpeg(File file, int w, int h) throws IOException {
		// A new TYPE_INT_RGB image is all zero pixels, so the file is a black picture of the given
		// size.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "jpg", file);
		return file;
	}

	/** Makes the folder (and the missing ones above it); they are removed after the test. */
	File folder(File dir) {
		// Walks up from the folder and collects each ancestor that does not exist yet, outermost
		// first.
		ArrayList<File> missing = new ArrayList<File>();
		for (File f = dir.getAbsoluteFile(); f != null && !f.exists(); f = f.getParentFile()) missing.add(0, f);
		// Passes when mkdirs makes the folder or it already exists.
		assertTrue("cannot make " + dir, dir.mkdirs() || dir.isDirectory());
		// Records them in creation order; tearDown deletes them in reverse.
		made_.addAll(missing);
		return dir;
	}

	static void delete(File f) {
		// listFiles gives null for a plain file, so only folders recurse; their contents are
		// deleted before the folder itself.
		File[] in = f.listFiles();
		if (in != null) for (File c : in) delete(c);
		f.delete();
	}
}
