/*
 * Drives the barcode paths end to end: the built-in scanner gets synthetic camera frames, and the
 * external scanner app is imitated by a registered resolve entry and hand-built result intents.
 * Results are passed back to the waiting activity by hand with receiveResult, so each test walks
 * every screen in order. Each test reaches its screen through openList, which starts the app and
 * then seeds the database. Outcomes are read back from the content provider with product and
 * quantity. Lookups whose answers arrive later are waited for with idleUntil.
 */
package com.soldevel.android.grocerygadget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GetInstallerPackageNameMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.UPCAWriter;
import com.soldevel.android.grocerygadget.app.GroceriesListActivity;
import com.soldevel.android.grocerygadget.app.ProductDetailsActivity;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.app.TextFieldEditActivity;
import com.soldevel.android.grocerygadget.barcode.CaptureActivity;

import stubserver.StubServer;

/** Adding an item by its barcode, with the built-in scanner or the external scanner app, from a list and from product details. */
@RunWith(AppTestRunner.class)
public class BarcodeJobsTest {
	static final Uri PRODUCTS = Uri.parse("content://com.soldevel.android.grocerygadget/products");
	static final Uri ITEMS = Uri.parse("content://com.soldevel.android.grocerygadget/shoppinglistitems");

	/**
	 * Static fields keep their values across tests that run in the same sandbox, so each one the
	 * screens read is set to a known value before every test.
	 */
	@Before public void setUp() throws Exception {
		StubServer.start(java.net.URI.create(System.getProperty("grocerygadget.server")).getPort());
		// The scan buttons are only exercised with the camera feature reported as present.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ReflectionHelpers.setStaticField(GroceryGadgetApplication.class, "VERSION", 1);
		// True makes the list ask about multiscan before the external scanner starts; the
		// not-installed test turns it off.
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "is_should_show_multiscan_dialog_", true);
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "current_mode_", -1);
		ReflectionHelpers.setStaticField(CaptureActivity.class, "isAdd", false);
		ReflectionHelpers.setStaticField(CaptureActivity.class, "targetId", -1L);
		ReflectionHelpers.setStaticField(CaptureActivity.class, "list_id", -1L);
		ReflectionHelpers.setStaticField(CaptureActivity.class, "id_store", 1);
		ReflectionHelpers.setStaticField(CaptureActivity.class, "is_add_for_barcode_final", false);
	}

	@After public void tearDown() { StubServer.stop(); }

	// --- jobs ---

	@Test public void builtInScannerFromListAddsUnknownBarcodeUnderItsLookedUpName() throws Exception {
		// Milk has no barcode in the seeded catalogue here, so this UPC-A code is unknown and its
		// name comes from the lookup.
		GroceriesListActivity list = openList();
		Intent scan = pressBarcode(list);
		assertEquals("com.soldevel.android.grocerygadget.barcode.SCAN", scan.getAction());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan)).setup().get();
		feed(capture, frame(new UPCAWriter(), BarcodeFormat.UPC_A, "012345678905"));
		// The scanner finishes only after the name lookup answers, so the test waits for it
		// instead of checking right after the frame.
		idleUntil(capture::isFinishing);
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("012345678905", result.getStringExtra("SCAN_RESULT"));
		assertEquals("UPC_A", result.getStringExtra("SCAN_RESULT_FORMAT"));
		assertEquals("Whole Milk 1 gal", result.getStringExtra("SCAN_RESULT_NAME"));

		// The scan result goes back to the list, which answers an unknown code by starting product
		// details for insert.
		shadowOf(list).receiveResult(scan, Activity.RESULT_OK, result);
		Intent insert = startedForResult(list).intent;
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, new Intent(insert)).setup().get();
		assertTrue(Screens.text(details).contains("Whole Milk 1 gal"));
		details.findViewById(R.id.btn_product_add).performClick();
		// Details' own result code is handed back, so the list sees exactly what the add button
		// returned.
		shadowOf(list).receiveResult(insert, shadowOf(details).getResultCode(), null);
		assertEquals("012345678905", product("Whole Milk 1 gal")[1]);
		assertEquals(1, quantity("Whole Milk 1 gal"));
		// The list redraws from the database after the result, so the new row shows only once the
		// main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Screens.text(list).contains("Whole Milk 1 gal"));
	}

	@Test public void builtInScannerFromProductDetailsStoresBarcodeAndName() throws Exception {
		ProductDetailsActivity details = openDetails("Eggs", () -> {});
		details.findViewById(R.id.btn_edit_barcode).performClick();
		Intent scan = startedForResult(details).intent;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan)).setup().get();
		// The 13-digit EAN-13 is read with its leading zero, yet the stored barcode is expected as
		// the 12-digit form.
		feed(capture, frame(new EAN13Writer(), BarcodeFormat.EAN_13, "0070000000027"));
		idleUntil(capture::isFinishing);
		shadowOf(details).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		// The edited product is renamed to the looked-up name, so no product is left under the old
		// name.
		assertNull(product("Eggs"));
		assertEquals("070000000027", product("Large Brown Eggs 12 ct")[1]);
		assertTrue(Screens.text(details).contains("Large Brown Eggs 12 ct"));
	}

	@Test public void externalScannerFromListAddsUnknownBarcodeUnderItsLookedUpName() throws Exception {
		useExternalScanner(true);
		GroceriesListActivity list = openList();
		// Pressing barcode with the external scanner chosen first shows the multiscan question.
		list.findViewById(R.id.btn_barcode).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.msg_use_multiscan), shadowOf(ask).getMessage().toString());
		// The negative button declines multiscan and goes on to the external scanner.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		ShadowActivity.IntentForResult scan = startedForResult(list);
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(49374, scan.requestCode);
		// The request asks the external app for product formats, EAN-13 among them.
		assertTrue(scan.intent.getStringExtra("SCAN_FORMATS").contains("EAN_13"));

		// A UPC-A result as the external app would return it; the name lookup follows and answers
		// later.
		shadowOf(list).receiveResult(scan.intent, Activity.RESULT_OK, scannerResult("036000000030", "UPC_A"));
		// The insert screen starts only after the lookup, so the test waits for it to be queued.
		idleUntil(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
		Intent insert = startedForResult(list).intent;
		assertEquals(ProductDetailsActivity.class.getName(), insert.getComponent().getClassName());
		// The name and barcode reach product details as extras, not as database rows.
		assertEquals("Ground Coffee 12 oz", insert.getStringExtra("com.soldevel.android.grocerygadget.name"));
		assertEquals("036000000030", insert.getStringExtra("com.soldevel.android.grocerygadget.barcode"));
	}

	@Test public void externalScannerFromProductDetailsStoresBarcodeAndName() throws Exception {
		useExternalScanner(true);
		ProductDetailsActivity details = openDetails("Coffee", () -> {});
		details.findViewById(R.id.btn_edit_barcode).performClick();
		ShadowActivity.IntentForResult scan = startedForResult(details);
		assertEquals(49374, scan.requestCode);
		shadowOf(details).receiveResult(scan.intent, Activity.RESULT_OK, scannerResult("036000000030", "UPC_A"));
		// The product under the looked-up name appears only once the lookup answers.
		idleUntil(() -> product("Ground Coffee 12 oz") != null);
		assertEquals("036000000030", product("Ground Coffee 12 oz")[1]);
	}

	/**
	 * REALISTIC makes the package manager fail, as on a device, when asked for the installer of a
	 * package that isn't installed, instead of answering for any name.
	 */
	@Test @GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC)
	public void externalScannerNotInstalledLeadsToItsMarketPage() throws Exception {
		// The preference is set but no resolve entry is added, so the external scanner's action
		// resolves to nothing.
		useExternalScanner(false);
		GroceriesListActivity list = openList();
		// Turning the multiscan question off makes the first dialog the download offer.
		ReflectionHelpers.setStaticField(GroceriesListActivity.class, "is_should_show_multiscan_dialog_", false);
		list.findViewById(R.id.btn_barcode).performClick();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		click(download, DialogInterface.BUTTON_POSITIVE);
		// The market page is opened through the started intent's data URI.
		assertEquals("market://details?id=com.google.zxing.client.android", shadowOf(list).getNextStartedActivity().getDataString());

		// Motorola devices are first asked which scanner to use; choosing ZXing's app checks that it is installed.
		ShadowBuild.setManufacturer("Motorola");
		// With the manufacturer set above, the same button first shows a chooser dialog.
		list.findViewById(R.id.btn_barcode).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_choose_zxing).performClick();
		assertEquals("market://search?q=pname:com.google.zxing.client.android", shadowOf(list).getNextStartedActivity().getDataString());
	}

	// --- rules ---

	@Test public void knownBarcodeAddsItsProductThenRaisesItsQuantity() throws Exception {
		// The seed gives Milk a barcode, so the scan matches an existing product rather than a
		// lookup.
		GroceriesListActivity list = openList(() -> setBarcode("Milk", "012345678905"));
		for (int n = 1; n <= 2; n++) {
			Intent scan = pressBarcode(list);
			CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(scan)).setup().get();
			feed(capture, frame(new UPCAWriter(), BarcodeFormat.UPC_A, "012345678905"));
			// A known code needs no lookup, so the scanner is finishing right after the frame with
			// no waiting.
			assertTrue(capture.isFinishing());
			// The first pass adds the item with quantity 1 and the second raises it to 2, as n
			// counts.
			assertEquals(n, quantity("Milk"));
		}
		// No product was made under the name the lookup would have given.
		assertNull(product("Whole Milk 1 gal"));
	}

	/**
	 * With multiscan checked the scanner stays open, handling each frame and saying what it did.
	 */
	@Test public void multiscanKeepsScanningAndTellsWhatEachBarcodeDid() throws Exception {
		GroceriesListActivity list = openList();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(pressBarcode(list))).setup().get();
		((CheckBox) capture.findViewById(R.id.capture_multiscan)).setChecked(true);
		TextView said = capture.findViewById(R.id.multiscan_text_view);
		TextView status = capture.findViewById(R.id.status_down_view);
		byte[] milk = frame(new UPCAWriter(), BarcodeFormat.UPC_A, "012345678905");
		feed(capture, milk);
		// The first code is unknown, so the message appears after the lookup, and the status must
		// be back to waiting before the next frame is fed.
		idleUntil(() -> said.getText().length() > 0 && status.getText().toString().equals(capture.getString(R.string.msg_default_status)));
		assertEquals(capture.getString(R.string.msg_multiscan_new_item), said.getText().toString());
		assertEquals("012345678905", product("Whole Milk 1 gal")[1]);
		assertEquals(1, quantity("Whole Milk 1 gal"));
		// The second frame is now a known code: it adds at once and the message shows the new
		// quantity, 2.
		feed(capture, milk);
		assertEquals(View.VISIBLE, said.getVisibility());
		assertEquals(String.format(capture.getString(R.string.msg_multiscan_add_item), 2), said.getText().toString());
		assertEquals(2, quantity("Whole Milk 1 gal"));
		assertFalse(capture.isFinishing());
	}

	@Test public void codesThatAreNotProductCodesAreRefused() throws Exception {
		// Bread gets the barcode that will be scanned, so it belongs to another product when Eggs
		// is edited.
		ProductDetailsActivity details = openDetails("Eggs", () -> setBarcode("Bread", "041000000010"));
		details.findViewById(R.id.btn_edit_barcode).performClick();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(startedForResult(details).intent)).setup().get();
		TextView status = capture.findViewById(R.id.status_down_view);
		String waiting = capture.getString(R.string.msg_default_status);
		// Not one of the product formats: not read at all.
		feed(capture, frame(new Code128Writer(), BarcodeFormat.CODE_128, "070000000027"));
		assertEquals(waiting, status.getText().toString());
		// A product code that another product has: read, refused, and scanning goes on.
		feed(capture, frame(new UPCAWriter(), BarcodeFormat.UPC_A, "041000000010"));
		// The refused code is shown for a moment in the status line.
		assertEquals("041000000010", status.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		// Once the main looper runs its delayed messages, the status is back to waiting and
		// scanning goes on.
		assertEquals(waiting, status.getText().toString());
		assertFalse(capture.isFinishing());
		// Eggs still has no barcode, so the refused code was not stored.
		assertNull(product("Eggs")[1]);
	}

	@Test public void typedBarcodeTakesItsNameFromTheMobileSearchPage() throws Exception {
		ProductDetailsActivity details = openDetails("Eggs", () -> {});
		// Tapping the barcode image opens a text field to type the code instead of scanning.
		details.findViewById(R.id.img_barcode).performClick();
		Intent edit = startedForResult(details).intent;
		TextFieldEditActivity field = Robolectric.buildActivity(TextFieldEditActivity.class, new Intent(edit)).setup().get();
		((EditText) field.findViewById(R.id.shopping_edit_barcode)).setText("088000000053");
		field.findViewById(R.id.btn_done).performClick();
		shadowOf(details).receiveResult(edit, shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
		// The name for the typed code comes back later from the lookup, so the test waits for the
		// renamed product.
		idleUntil(() -> product("Orange Juice 52 fl oz") != null);
		assertEquals("088000000053", product("Orange Juice 52 fl oz")[1]);
		assertTrue(Screens.text(details).contains("Orange Juice 52 fl oz"));
	}

	// --- helpers ---

	static void useExternalScanner(boolean installed) {
		// commit writes at once, so the next screen to read the preference sees the external
		// scanner chosen.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("preference_use_zxing_barcode_scanner", true).commit();
		// Without the resolve entry below, the scanner's action has no activity to go to, which is
		// the not-installed case.
		if (!installed) return;
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.google.zxing.client.android";
		app.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// CATEGORY_DEFAULT is needed because implicit intents started as activities only resolve
		// to activities that accept that category.
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, app);
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the messages posted by the click run before the caller checks what followed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What ZXing's Barcode Scanner app returns. */
	static Intent scannerResult(String contents, String format) {
		return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
	}

	/** Puts the product on the seeded list and opens its details from the list. */
	static ProductDetailsActivity openDetails(String name, Runnable seed) throws Exception {
		GroceriesListActivity list = openList(() -> {
			seed.run();
			ContentValues v = new ContentValues();
			// Throws if the named product is not in the catalogue, since product returns null; the
			// item joins shopping list 1, the seeded list.
			v.put("item", Long.valueOf(product(name)[0]));
			v.put("shoppingList", 1L);
			RuntimeEnvironment.getApplication().getContentResolver().insert(ITEMS, v);
		});
		ListView lv = list.findViewById(android.R.id.list);
		// The list view has no children until it is laid out, and getChildAt(0) would be null.
		Screens.layout(list);
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		Intent edit = startedForResult(list).intent;
		// The intent is used as given, unlike the copies made for the capture screens.
		return Robolectric.buildActivity(ProductDetailsActivity.class, edit).setup().get();
	}

	static void setBarcode(String name, String barcode) {
		ContentValues v = new ContentValues();
		v.put("barcode", barcode);
		RuntimeEnvironment.getApplication().getContentResolver().update(PRODUCTS, v, "name=?", new String[] { name });
		// Fails at once if no product has that name, since the update then changes nothing.
		assertEquals(barcode, product(name)[1]);
	}

	static int quantity(String name) {
		// Throws if the product is missing; with the product but no item on list 1, the result is
		// 0.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ITEMS, null, "item=" + product(name)[0] + " AND shoppingList=1", null, null)) {
			return c.moveToFirst() ? c.getInt(c.getColumnIndex("quantity")) : 0;
		}
	}

	static GroceriesListActivity openList() throws Exception { return openList(() -> {}); }

	/** Starts the app, then (the database installed) runs seed, then opens the seeded list. */
	static GroceriesListActivity openList(Runnable seed) throws Exception {
		ShoppingListsActivity lists = Screens.start().get();
		// The seed runs here because the database exists only once the app has started.
		seed.run();
		ListView lv = lists.findViewById(android.R.id.list);
		Screens.layout(lists);
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		Intent open = Screens.nextStarted(lists);
		// Starting from the list queues the splash's start and this one; both are drained so
		// startedForResult later sees only new starts.
		while (shadowOf(lists).getNextStartedActivityForResult() != null) {} // the splash's and this start: the queues are the app's
		return Robolectric.buildActivity(GroceriesListActivity.class, open).setup().get();
	}

	static Intent pressBarcode(GroceriesListActivity list) {
		list.findViewById(R.id.btn_barcode).performClick();
		return startedForResult(list).intent;
	}

	/** The activity started for a result (the started-activity queues are the app's: it is taken off both). */
	static ShadowActivity.IntentForResult startedForResult(Activity activity) {
		// The start is taken off the plain queue too, so a later getNextStartedActivity does not
		// return it again.
		shadowOf(activity).getNextStartedActivity();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** A 640x480 NV21 preview frame (the camera's preview size) whose Y plane shows the barcode. */
	static byte[] frame(com.google.zxing.Writer writer, BarcodeFormat format, String contents) throws Exception {
		// The NV21 buffer is a Y plane of w*h bytes plus w*h/2 bytes of chroma: 640*480 is 307200,
		// so 460800 in all.
		int w = 640, h = 480;
		BitMatrix m = writer.encode(contents, format, 400, 120);
		byte[] nv21 = new byte[w * h * 3 / 2];
		// 128 stays only in the chroma half, which leaves the frame grey; every Y byte is written
		// below.
		java.util.Arrays.fill(nv21, (byte) 128);
		// The code is centred: for a 400x120 matrix, ox is (640-400)/2 = 120 and oy is (480-120)/2
		// = 180.
		int ox = (w - m.getWidth()) / 2, oy = (h - m.getHeight()) / 2;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				boolean inside = x >= ox && y >= oy && x < ox + m.getWidth() && y < oy + m.getHeight();
				// Set bars are black (0), everything else, including the border, white (255).
				nv21[y * w + x] = (byte) (inside && m.get(x - ox, y - oy) ? 0 : 255);
			}
		return nv21;
	}

	/** The camera delivers the frame to the callback the scanner registered. */
	static void feed(CaptureActivity capture, byte[] frame) {
		// The scanner's camera sits in its private field camera_, so it is read by reflection.
		Camera camera = ReflectionHelpers.getField(capture, "camera_");
		// The preview callback runs right away on this thread, so a code needing no lookup is
		// already handled on return.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds, each sleeping 20 ms and moving the main looper 100 ms on, so about 4
		// s of real time before giving up.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// A condition still false after the last round fails the test with "timed out".
		assertTrue("timed out", done.getAsBoolean());
	}

	/** _id and barcode of the product with this name, or null. */
	static String[] product(String name) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PRODUCTS, null, "name=?", new String[] { name }, null)) {
			// The barcode column may be null, which is how a product without a barcode shows.
			if (!c.moveToFirst()) return null;
			return new String[] { c.getString(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("barcode")) };
		}
	}
}
