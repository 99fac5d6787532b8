package com.soldevel.android.grocerygadget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.soldevel.android.grocerygadget.app.GroupAccountActivity;
import com.soldevel.android.grocerygadget.app.GroupSignupActivity;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.portal.Cabinet;
import com.soldevel.android.grocerygadget.portal.CabinetFSMGlobal;

import stubserver.StubServer;

/**
 * Groups and sync against the stand-in server: sign-up, upload, a second device joining,
 * changes both ways, the status lamp, leaving; then the rules the sync rests on. Two devices share
 * one sandbox: a device is "parked" (screens gone, database files moved aside) while the other runs.
 */
@RunWith(AppTestRunner.class)
public class GroupSyncJobsTest {
	static final int PORT = URI.create(System.getProperty("grocerygadget.server")).getPort();
	// Cabinet state machine states
	static final int OUT_OF_DATE = 5, CONNECTED = 8, NOT_IN_GROUP = 18;

	@Rule public TemporaryFolder parked = new TemporaryFolder();
	ActivityController<ShoppingListsActivity> lists;
	com.sun.net.httpserver.HttpServer junk;
	Relay relay;

	@Before public void setUp() throws Exception {
		StubServer.start(PORT);
	}

	@After public void tearDown() {
		if (junk != null) junk.stop(0);
		if (relay != null) relay.server.stop(0);
		StubServer.stop();
		resetCabinet();   // no group membership left for other tests
	}

	// ---------------------------------------------------------------- jobs

	/** Sign-up form: each missing or wrong field is refused with its message; a taken name is reported. */
	@Test public void signUpRefusesIncompleteFormsAndTakenNames() throws Exception {
		createGroupElsewhere("family");
		start("A");
		GroupSignupActivity s = openSignUp();
		String[][] cases = {
			{ "", "pw", "pw", "anna@example.com", str(R.string.no_group_name_entered_dialog_text) },
			{ "club", "", "", "anna@example.com", str(R.string.no_password_entered_dialog_text) },
			{ "club", "pw", "", "anna@example.com", str(R.string.password_not_repeated_dialog_text) },
			{ "club", "pw", "px", "anna@example.com", str(R.string.password_do_not_match_dialog_text) },
			{ "club", "pw", "pw", "", str(R.string.no_email_entered_dialog_text) },
			{ "club", "pw", "pw", "anna@example", str(R.string.email_not_valid_text) },
		};
		for (String[] c : cases) {
			fillSignUp(s, c[0], c[1], c[2], c[3]);
			assertEquals(c[0] + "/" + c[1] + "/" + c[2] + "/" + c[3], c[4], latestAlertMessage());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		fillSignUp(s, "family", "pw", "pw", "anna@example.com");
		waitFor("taken name reported", () -> str(R.string.group_already_exists_text).equals(latestAlertMessage()));
		assertFalse(s.isFinishing());
		assertFalse(Cabinet.getInstance().isValid());
	}

	/**
	 * Device A signs up and uploads its lists; device B (own list) joins with the group's data;
	 * changes made on either device reach the other on its next sync and refresh the open screen;
	 * B leaves the group.
	 */
	@Test public void twoDevicesShareListsThroughTheGroup() throws Exception {
		// ---- A: a new install with an item on its list signs up a group
		start("A");
		long list = listId("My shopping list");
		insertItem(list, "Apples", 2);
		signUp("family", "secret");
		waitFor("A uploaded", () -> fsm() == CONNECTED && queueEmpty());
		assertEquals("family", cabinetColumn("sharecode"));
		assertEquals("1", cabinetColumn("valid"));
		park("A");

		// ---- B: a new install with its own list joins and takes the group's data
		start("B");
		ContentValues own = new ContentValues();
		own.put("name", "B only list");
		resolver().insert(ShoppingLists.CONTENT_URI, own);
		join("family", "secret");
		choose(R.id.btn_use_group_data);
		waitFor("B has the group's data", () -> fsm() == CONNECTED && listId("B only list") == -1 && listId("My shopping list") != -1);
		assertEquals("{Apples=2.0/1}", items("My shopping list"));   // A's upload reached the group

		// ---- B changes: a new item, a ticked item, a renamed list
		list = listId("My shopping list");
		tick(list, "Apples");
		ContentValues p = new ContentValues();
		p.put("name", "Oat milk");
		p.put("category", "Dairy");
		resolver().insert(Products.CONTENT_URI, p);
		insertItem(list, "Oat milk", 3);
		rename(list, "Weekend's list");
		waitFor("B sent its changes", () -> fsm() == CONNECTED && queueEmpty());
		park("B");

		// ---- A: gets B's changes on its next sync; the open lists screen is refreshed by sync_update
		start("A");
		ShadowLog.clear();
		waitFor("A synced", () -> fsm() == CONNECTED);
		loop(100);
		assertEquals("{Apples=2.0/2, Oat milk=3.0/1}", items("Weekend's list"));
		assertTrue(Screens.text(lists.get()), Screens.text(lists.get()).contains("Weekend's list"));
		assertTrue("sync_update reached the lists screen", ShadowLog.getLogsForTag("LISTS").stream().anyMatch(l -> l.msg.equals("UPDATE AFTER SYNC")));
		// A changes: a quantity and a delete
		list = listId("Weekend's list");
		setQuantity(list, "Oat milk", 5);
		resolver().delete(ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, itemRow(list, "Apples")), null, null);
		waitFor("A sent its changes", () -> fsm() == CONNECTED && queueEmpty());
		park("A");

		// ---- B: gets A's changes, then leaves the group
		start("B");
		waitFor("B synced", () -> fsm() == CONNECTED);
		assertEquals("{Oat milk=5.0/1}", items("Weekend's list"));
		GroupAccountActivity account = openGroupScreen();
		account.findViewById(R.id.btn_join_group).performClick();   // "Leave group" while in a group
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("B left", () -> fsm() == NOT_IN_GROUP);
		loop(100);
		assertEquals(str(R.string.group_status_not_in), ((TextView) account.findViewById(R.id.group_account_information)).getText().toString());
		assertEquals("0", cabinetColumn("valid"));
		assertEquals(str(R.string.group_status_not_in), lamp());
		assertTrue("the group service let B go", call("SyncService", "webSyncToClient", "SyncToClientParams", client("family", "secret", "B-guid").put("confirm_packet_id", 1)).isNull("d"));
	}

	/** The lists screen's lamp: not in a group, connected after sign-up, server not reachable when it answers nonsense. */
	@Test public void statusLampFollowsTheConnection() throws Exception {
		start("A");
		assertEquals(str(R.string.group_status_not_in), lamp());
		signUp("family", "secret");
		waitFor("connected", () -> fsm() == CONNECTED && queueEmpty());
		loop(100);
		assertEquals(str(R.string.group_connected), lamp());
		StubServer.stop();
		junk = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", PORT), 0);
		junk.createContext("/", ex -> { byte[] b = "<html>down</html>".getBytes(); ex.sendResponseHeaders(500, b.length); ex.getResponseBody().write(b); ex.close(); });
		junk.start();
		Cabinet.getInstance().sync();
		waitFor("server not reachable", () -> str(R.string.group_status_serve_not_reachable).equals(lamp()));
	}

	// ---------------------------------------------------------------- rules

	/**
	 * A packet is done only when its reply comes: a lost reply makes the app send the same packet
	 * again, which the group takes once; a change made while a packet waits for its reply goes in
	 * the next packet instead of being purged with it.
	 */
	@Test public void packetsAreResentUntilConfirmedAndLaterChangesFollow() throws Exception {
		relay();
		start("A");
		long list = listId("My shopping list");
		insertItem(list, "Apples", 2);
		signUp("family", "secret");
		waitFor("connected", () -> fsm() == CONNECTED && queueEmpty());
		relay.lose = "webSyncToServer";
		setQuantity(list, "Apples", 3);
		waitFor("reply lost", () -> str(R.string.group_status_net_not_reachable).equals(lamp()));
		relay.lose = null;
		waitFor("sent again", () -> fsm() == CONNECTED && queueEmpty());
		relay.hold = "webSyncToServer";
		setQuantity(list, "Apples", 4);
		awaitHeld();
		setQuantity(list, "Apples", 5);
		relay.release.release();
		waitFor("sent", () -> fsm() == CONNECTED && queueEmpty());
		List<String> quantities = new ArrayList<>();
		for (JSONObject f : groupLog("family", "secret"))
			if (f.getString("__type").startsWith("TSyncFrame_list_items") && "Apples".equals(f.optString("sync_sub_name")) && f.has("quantity"))
				quantities.add(f.getString("quantity"));
		assertEquals(List.of("200", "300", "400", "500"), quantities);
		assertEquals(str(R.string.group_connected), lamp());
	}

	/**
	 * A change arriving for an item the device changed itself, not yet sent: the device keeps its
	 * own change, sends it, and still takes the rest of the packet; both devices end the same.
	 */
	@Test public void localChangeWinsOverAnIncomingChangeToTheSameItem() throws Exception {
		relay();
		start("A");
		long list = listId("My shopping list");
		insertItem(list, "Apples", 2);
		insertItem(list, "Bananas", 1);
		signUp("family", "secret");
		waitFor("A uploaded", () -> fsm() == CONNECTED && queueEmpty());
		park("A");
		start("B");
		join("family", "secret");
		choose(R.id.btn_use_group_data);
		waitFor("B joined", () -> fsm() == CONNECTED && listId("My shopping list") != -1);
		list = listId("My shopping list");
		setQuantity(list, "Apples", 7);
		setQuantity(list, "Bananas", 6);
		waitFor("B sent", () -> fsm() == CONNECTED && queueEmpty());
		park("B");
		relay.hold = "webSyncToClient";
		start("A");
		awaitHeld();                      // B's changes are on their way to A
		setQuantity(listId("My shopping list"), "Apples", 4);
		relay.release.release();
		waitFor("A synced", () -> fsm() == CONNECTED && queueEmpty());
		assertEquals("{Apples=4.0/1, Bananas=6.0/1}", items("My shopping list"));
		park("A");
		start("B");
		waitFor("B synced", () -> fsm() == CONNECTED);
		assertEquals("{Apples=4.0/1, Bananas=6.0/1}", items("My shopping list"));
	}

	/**
	 * The group no longer fits the device's packet counter: the out-of-date alert. "Use group data"
	 * replaces the device's data with the group's; "don't join" leaves the group and keeps the data.
	 */
	@Test public void outOfDateDeviceChoosesGroupDataOrLeaves() throws Exception {
		start("A");
		insertItem(listId("My shopping list"), "Apples", 2);
		signUp("family", "secret");
		waitFor("A uploaded", () -> fsm() == CONNECTED && queueEmpty());
		park("A");
		alterParked("A", "Stale list");
		start("A");
		choose(R.id.btn_use_group_data);
		assertEquals(OUT_OF_DATE, chosenIn);
		waitFor("group data taken", () -> fsm() == CONNECTED && listId("My shopping list") != -1);
		assertEquals(-1, listId("Stale list"));
		assertEquals("{Apples=2.0/1}", items("My shopping list"));
		assertEquals(str(R.string.group_connected), lamp());

		park("A");
		alterParked("A", "Stale list");
		start("A");
		choose(R.id.btn_dont_join_group);
		assertEquals(OUT_OF_DATE, chosenIn);
		waitFor("left", () -> fsm() == NOT_IN_GROUP);
		loop(100);
		assertNotEquals(-1, listId("Stale list"));
		assertEquals("0", cabinetColumn("valid"));
		assertEquals(str(R.string.group_status_not_in), lamp());
	}

	// ---------------------------------------------------------------- helpers: devices

	static Context app() { return RuntimeEnvironment.getApplication(); }
	static ContentResolver resolver() { return app().getContentResolver(); }
	static String str(int id) { return app().getString(id); }
	static int fsm() { return Cabinet.getInstance().getStateMachine().currentState.getState(); }
	static boolean queueEmpty() { return Cabinet.getInstance().isSyncQueueEmpty(null); }

	/** Lets the app's HTTP threads run, then runs the main looper for ms of its clock. */
	static void loop(int ms) throws InterruptedException {
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 800; i++) {
			if (condition.getAsBoolean()) return;
			loop(50);
		}
		fail("timed out waiting: " + what + " (state " + fsm() + ")");
	}

	/** The app stops on this device: screens gone, database closed and moved aside. */
	void park(String device) throws Exception {
		waitFor("sync idle", () -> fsm() == CONNECTED || fsm() == NOT_IN_GROUP);
		lists.pause().stop().destroy();
		lists = null;
		loop(50);
		ContentProviderClient client = resolver().acquireContentProviderClient("com.soldevel.android.grocerygadget");
		Object provider = client.getLocalContentProvider();
		((SQLiteOpenHelper) ReflectionHelpers.getField(provider, "dbOpenHelper_")).close();
		client.close();
		SQLiteDatabase db = ReflectionHelpers.getStaticField(Cabinet.class, "db_");
		if (db != null) db.close();
		SQLiteOpenHelper helper = ReflectionHelpers.getStaticField(Cabinet.class, "db_helper_");
		if (helper != null) helper.close();
		for (File f : databaseFiles())
			if (f.exists() && !f.renameTo(new File(parked.getRoot(), device + "." + f.getName()))) fail("cannot park " + f);
	}

	/** The app starts on this device (its own GUID); a device never started before is a new install. */
	void start(String device) throws Exception {
		boolean existed = false;
		for (File f : databaseFiles()) {
			File held = new File(parked.getRoot(), device + "." + f.getName());
			if (held.exists()) {
				existed |= held.renameTo(f);
			}
		}
		app().getSharedPreferences("GroupAccount", 0).edit().putString("device_guid", device + "-guid").commit();
		app().getSharedPreferences("SyncState", 0).edit().putInt("first_sync", 0).commit();
		resetCabinet();
		lists = Screens.start();          // splash installs a missing database, lists screen loads the cabinet
		if (existed) Cabinet.getInstance().sync();   // as the application does when its database exists
		loop(50);
	}

	/** The Cabinet singleton as a freshly started process has it. */
	static void resetCabinet() {
		Cabinet cabinet = Cabinet.getInstance();
		((Handler) ReflectionHelpers.getField(cabinet, "handler_")).removeCallbacksAndMessages(null);
		cabinet.getStateMachine().currentState = new CabinetFSMGlobal.CabinetFSMStates(29);
		cabinet.sharecode = null;
		cabinet.passcode = null;
		ReflectionHelpers.setField(cabinet, "valid", false);
		Cabinet.is_transactions_approved_ = false;
		Cabinet.is_first_sync_now_ = false;
		Cabinet.is_continued_after_power_off = false;
		Cabinet.is_device_active_ = true;
		Cabinet.is_sleep_mode_approved_ = false;
		ReflectionHelpers.setStaticField(Cabinet.class, "db_", null);
		ReflectionHelpers.setStaticField(Cabinet.class, "is_has_changes_", false);
		ShoppingListsActivity.connection_status_ = ShoppingListsActivity.STATUS_NOT_IN_GROUP;
	}

	/** While the device is parked: a list that only it has, and a packet counter the group never sent. */
	void alterParked(String device, String list) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(parked.getRoot(), device + ".grocerygadget.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		ContentValues v = new ContentValues();
		v.put("name", list);
		db.insert("SHOPPINGLISTS", null, v);
		v.clear();
		v.put("incomingpacketcounter", 99);
		db.update("CABINETITEM", v, "_id=1", null);
		db.close();
	}

	static File[] databaseFiles() {
		String db = app().getDatabasePath("grocerygadget.db").getPath();
		return new File[] { new File(db), new File(db + "-journal"), new File(db + "-wal"), new File(db + "-shm") };
	}

	// ---------------------------------------------------------------- helpers: screens

	Intent nextForResult(Activity a) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
			if (r != null) return r.intent;
			loop(50);
		}
		throw new AssertionError("nothing started from " + a);
	}

	Intent toAccount;
	ActivityController<GroupAccountActivity> account;

	GroupAccountActivity openGroupScreen() throws InterruptedException {
		shadowOf(lists.get()).clickMenuItem(R.id.menu_item_groups);
		toAccount = nextForResult(lists.get());
		account = Robolectric.buildActivity(GroupAccountActivity.class, toAccount).setup();
		return account.get();
	}

	Intent toSignUp;

	GroupSignupActivity openSignUp() throws InterruptedException {
		openGroupScreen().findViewById(R.id.btn_signup).performClick();
		toSignUp = nextForResult(account.get());
		return Robolectric.buildActivity(GroupSignupActivity.class, toSignUp).setup().get();
	}

	static void fillSignUp(GroupSignupActivity s, String name, String pass, String repeat, String email) {
		((EditText) s.findViewById(R.id.group_signup_group_name)).setText(name);
		((EditText) s.findViewById(R.id.group_signup_password)).setText(pass);
		((EditText) s.findViewById(R.id.group_signup_repeat_password)).setText(repeat);
		((EditText) s.findViewById(R.id.group_signup_email)).setText(email);
		s.findViewById(R.id.btn_signup_group_signup).performClick();
	}

	/** Sign-up screen → group screen → lists screen, each result handed back. */
	void signUp(String group, String pass) throws Exception {
		GroupSignupActivity s = openSignUp();
		fillSignUp(s, group, pass, pass, "anna@example.com");
		waitFor("sign-up done", s::isFinishing);
		shadowOf(account.get()).receiveResult(toSignUp, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertTrue(account.get().isFinishing());
		shadowOf(lists.get()).receiveResult(toAccount, shadowOf(account.get()).getResultCode(), shadowOf(account.get()).getResultIntent());
	}

	void join(String group, String pass) throws Exception {
		GroupAccountActivity a = openGroupScreen();
		((EditText) a.findViewById(R.id.group_account_group_name)).setText(group);
		((EditText) a.findViewById(R.id.group_account_password)).setText(pass);
		a.findViewById(R.id.btn_join_group).performClick();
		assertTrue(a.isFinishing());
		shadowOf(lists.get()).receiveResult(toAccount, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	int chosenIn;

	/** Waits for the join / out-of-date alert on the lists screen and presses one of its buttons. */
	void choose(int button) throws InterruptedException {
		waitFor("the group data alert", () -> lists.get().getOutOfDateAlertDialog() != null && lists.get().getOutOfDateAlertDialog().isShowing());
		chosenIn = fsm();
		lists.get().getOutOfDateAlertDialog().findViewById(button).performClick();
	}

	String lamp() { return ((TextView) lists.get().findViewById(R.id.group_status_text)).getText().toString(); }

	static String latestAlertMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	// ---------------------------------------------------------------- helpers: data

	static long id(android.net.Uri uri, String where, String... args) {
		try (Cursor c = resolver().query(uri, new String[] { "_id" }, where, args, null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}
	static long listId(String name) { return id(ShoppingLists.CONTENT_URI, "name=?", name); }
	static long productId(String name) { return id(Products.CONTENT_URI, "name=?", name); }
	static long itemRow(long list, String product) {
		return id(ShoppingListItems.CONTENT_URI, "shoppingList=? AND item=?", String.valueOf(list), String.valueOf(productId(product)));
	}

	static void insertItem(long list, String product, int quantity) {
		ContentValues v = new ContentValues();
		v.put("shoppingList", list);
		v.put("item", productId(product));
		v.put("quantity", quantity);
		resolver().insert(ShoppingListItems.CONTENT_URI, v);
	}

	static void tick(long list, String product) {
		ContentValues v = new ContentValues();
		v.put("purchaseStatus", 2);
		resolver().update(ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, itemRow(list, product)), v, null, null);
	}

	static void setQuantity(long list, String product, int quantity) {
		ContentValues v = new ContentValues();
		v.put("quantity", quantity);
		resolver().update(ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, itemRow(list, product)), v, null, null);
	}

	static void rename(long list, String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		resolver().update(ContentUris.withAppendedId(ShoppingLists.CONTENT_URI, list), v, null, null);
	}

	/** A list's items as {product=quantity/purchaseStatus, ...}, by product name. */
	static String items(String listName) {
		TreeMap<String, String> out = new TreeMap<>();
		try (Cursor c = resolver().query(ShoppingListItems.CONTENT_URI, new String[] { "item", "quantity", "purchaseStatus" }, "shoppingList=?", new String[] { String.valueOf(listId(listName)) }, null)) {
			while (c.moveToNext())
				try (Cursor p = resolver().query(Products.CONTENT_URI, new String[] { "name" }, "_id=?", new String[] { c.getString(0) }, null)) {
					out.put(p.moveToFirst() ? p.getString(0) : "#" + c.getLong(0), c.getDouble(1) + "/" + c.getInt(2));
				}
		}
		return out.toString();
	}

	static String cabinetColumn(String column) {
		try (Cursor c = resolver().query(CabinetItem.CONTENT_URI, new String[] { column }, "_id=1", null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	// ---------------------------------------------------------------- helpers: the group service as another client

	static JSONObject call(String service, String method, String wrapper, JSONObject params) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/Android/" + service + ".svc/json/" + method).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) { o.write(new JSONObject().put(wrapper, params).toString().getBytes(StandardCharsets.UTF_8)); }
		try (InputStream i = c.getInputStream()) { return new JSONObject(new String(i.readAllBytes(), StandardCharsets.UTF_8)); }
	}

	static JSONObject client(String group, String pass, String guid) throws Exception {
		return new JSONObject().put("sharecode", group).put("passcode", new JSONArray(Cabinet.encodePasscode(pass))).put("device_guid", guid);
	}

	/** The group's frames in order, as a device joining now receives them. */
	static List<JSONObject> groupLog(String group, String pass) throws Exception {
		call("SyncService", "webCheckSyncState", "CheckSyncStateParams", client(group, pass, "reader-guid").put("last_confirmed_packet", 0));
		JSONArray data = call("SyncService", "webSyncToClient", "SyncToClientParams", client(group, pass, "reader-guid").put("confirm_packet_id", 0)).getJSONObject("d").getJSONArray("sync_data");
		List<JSONObject> frames = new ArrayList<>();
		for (int i = 0; i < data.length(); i++) frames.add(data.getJSONObject(i));
		return frames;
	}

	/** Another user signs up the group name first. */
	static void createGroupElsewhere(String name) throws Exception {
		call("GroceryService", "webCreateCabinet", "CabinetCreateParams", new JSONObject().put("sharecode", name)
				.put("passcode", new JSONArray(Cabinet.encodePasscode("other"))).put("device_guid", "elsewhere-guid"));
	}

	/** Runs the app until the relay holds back the reply it was told to. */
	void awaitHeld() throws InterruptedException {
		waitFor("the call to hold", relay.held::tryAcquire);
	}

	/** Puts a relay on the app's port in front of the stand-in server (moved to a free port). */
	void relay() throws Exception {
		StubServer.stop();
		relay = new Relay(StubServer.start(0));
	}

	/**
	 * Passes the app's calls on to the stand-in server. While lose names a method, the server's
	 * replies to it are lost on the way back; hold makes the next reply to that method wait (held
	 * is released) until release is released.
	 */
	static final class Relay {
		final com.sun.net.httpserver.HttpServer server;
		volatile String lose, hold;
		final Semaphore held = new Semaphore(0), release = new Semaphore(0);

		Relay(int target) throws Exception {
			server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", PORT), 0);
			server.createContext("/", ex -> {
				String path = ex.getRequestURI().getPath(), method = path.substring(path.lastIndexOf('/') + 1);
				byte[] body = ex.getRequestBody().readAllBytes();
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + target + path).openConnection();
				c.setConnectTimeout(10000);
				c.setReadTimeout(10000);
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				try (OutputStream o = c.getOutputStream()) { o.write(body); }
				byte[] reply;
				try (InputStream i = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) { reply = i.readAllBytes(); }
				if (method.equals(hold)) {
					hold = null;
					held.release();
					try { release.tryAcquire(30, TimeUnit.SECONDS); } catch (InterruptedException e) { }
				}
				if (method.equals(lose)) {
					ex.close();
					return;
				}
				ex.sendResponseHeaders(c.getResponseCode(), reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			});
			server.start();
		}
	}
}
