#!/usr/bin/env python3
#
# Makes src/main/res/raw/grocerygadget: the prebuilt SQLite database (R.raw.grocerygadget) that
# DatabaseOpenHelper.copyDefaultDB() copies byte for byte to databases/grocerygadget.db on the
# first start (SplashScreen's DBPreloadingThread). The app runs no CREATE statement of its own, so
# this file is its whole schema.
#
# Tables and columns come from the provider's table names and projection maps
# (providers/GroceryGadgetProvider.java, providers/InviteApiProvider.java), the column constants in
# database/*.java and database/invite/*.java, the raw SQL and ContentValues keys of portal/Cabinet
# and the queries of app/* and widget/*. Column types follow how the code reads and writes them:
# barcode stays TEXT (leading zeros), quantity and size are NUMERIC (the code compares their text
# with "0" and parses "3" / "1.5"), sequences are INTEGER (read back through Integer/Long.valueOf).
# DEFAULTs copy what GroceryGadgetProvider puts in on insert (quantity 1, purchaseStatus 1, valid 0);
# SHOPPINGLISTITEM.sequence defaults to 0 because no insert sets it and GroceriesListActivity
# parses it with new Integer(getString(...)). STOREITEM.sequence has no default: NULL is the
# "uncategorized aisle".
# STORES keeps a plain INTEGER PRIMARY KEY: the code takes store _id 1 for the unspecific store,
# and after Cabinet.clearLocalDatabase() empties STORES the next store inserted can get _id 1
# again only without AUTOINCREMENT.
# Deleting a list leaves its items to the code (ShoppingListsActivity deletes them itself, and its
# undo re-inserts the list row while the items are still there). Deleting a store takes all its
# STOREITEM links with it (one trigger), as Cabinet does for a store deleted on a group device,
# since its _id can come back for the next new store.
#
# Seed rows: store 1 "unspecific", CABINETITEM row 1 (only ever updated), one shopping list, the
# 'unit' and 'packaging' constants of ExtendedQuantityActivity, and a few products, each with its
# STOREITEM row for store 1 as GroceriesListActivity.saveStoreItemforNewProduct() makes them.
# PRAGMA user_version = DatabaseOpenHelper.DATABASE_VERSION (1), so SQLiteOpenHelper calls neither
# onCreate nor onUpgrade; android_metadata holds the locale Android expects.
#
# Usage: python3 scripts/make_database.py   (from /work/main, or any folder)

import os
import sqlite3

DATABASE_VERSION = 1

HERE = os.path.dirname(os.path.abspath(__file__))
OUTPUT = os.path.join(HERE, os.pardir, "src", "main", "res", "raw", "grocerygadget")

SCHEMA = [
	"CREATE TABLE android_metadata (locale TEXT)",
	"""CREATE TABLE SHOPPINGLISTS (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		name TEXT,
		sequence INTEGER)""",
	"""CREATE TABLE PRODUCTS (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		name TEXT,
		category TEXT,
		brand TEXT,
		barcode TEXT,
		coupon TEXT,
		image INTEGER,
		imageUri TEXT,
		packagingType TEXT,
		price REAL,
		size NUMERIC,
		unitOfMeasure TEXT,
		useTax1 INTEGER,
		useTax2 INTEGER)""",
	"""CREATE TABLE SHOPPINGLISTITEM (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		item INTEGER,
		shoppingList INTEGER,
		quantity NUMERIC DEFAULT 1,
		purchaseStatus INTEGER DEFAULT 1,
		memo TEXT,
		sequence INTEGER DEFAULT 0,
		sequenceStatus INTEGER)""",
	"""CREATE TABLE STORES (
		_id INTEGER PRIMARY KEY,
		name TEXT,
		coupon TEXT,
		storeAll INTEGER)""",
	"""CREATE TABLE STOREITEM (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		item INTEGER,
		store INTEGER,
		category TEXT,
		price REAL,
		sequence INTEGER,
		sequenceStatus INTEGER)""",
	"""CREATE TABLE PREDEFINEDCONSTANT (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		type TEXT,
		value TEXT)""",
	"""CREATE TABLE CABINETITEM (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		email TEXT,
		valid INTEGER DEFAULT 0,
		passcode TEXT,
		sharecode TEXT,
		tax1name TEXT,
		tax1value INTEGER,
		tax2name TEXT,
		tax2value INTEGER,
		cabinetid INTEGER,
		outgoingpacketcounter INTEGER,
		incomingpacketcounter INTEGER)""",
	"""CREATE TABLE SYNCQUEUEITEM (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		syncid INTEGER,
		cabinet INTEGER,
		syncmask INTEGER,
		tableid INTEGER,
		recordname TEXT,
		subrecordname TEXT,
		columnname TEXT,
		columnencodedvalue TEXT,
		actionid INTEGER,
		syncpacket INTEGER)""",
	"""CREATE TABLE SYNCPACKET (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		packetid INTEGER,
		datasize INTEGER)""",
	"""CREATE TABLE PRODUCTIMAGE (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		imageData BLOB)""",
	"""CREATE TABLE COUPONPROFILES (
		_id INTEGER PRIMARY KEY AUTOINCREMENT,
		SystemName TEXT,
		Attributes TEXT)""",
	"""CREATE TRIGGER STORES_DELETE AFTER DELETE ON STORES BEGIN
		DELETE FROM STOREITEM WHERE store = OLD._id;
	END""",
]

UNSPECIFIED_STORE_ID = 1
UNSPECIFIED_STORE_NAME = "unspecific"

SHOPPING_LISTS = [
	(1, "My shopping list", 0),
]

UNITS = ["g", "gal", "kg", "l", "lb", "ml", "oz", "pcs"]
PACKAGING = ["bag", "bottle", "box", "can", "jar", "pack"]

# name, category, price, size, unitOfMeasure, packagingType
PRODUCTS = [
	("Apples", "Produce", 3.49, 3, "lb", "bag"),
	("Bananas", "Produce", 0.59, 1, "lb", None),
	("Bread", "Bakery", 2.99, None, None, None),
	("Coffee", "Beverages", 7.99, 12, "oz", "can"),
	("Eggs", "Dairy", 3.19, 12, "pcs", "box"),
	("Milk", "Dairy", 2.49, 1, "gal", "bottle"),
	("Pasta", "Pantry", 1.49, 16, "oz", "box"),
]


def build(path):
	if os.path.exists(path):
		os.remove(path)
	db = sqlite3.connect(path)
	db.execute("PRAGMA journal_mode = DELETE")
	for ddl in SCHEMA:
		db.execute(ddl)

	db.execute("INSERT INTO android_metadata (locale) VALUES (?)", ("en_US",))
	db.execute("INSERT INTO STORES (_id, name) VALUES (?, ?)",
			(UNSPECIFIED_STORE_ID, UNSPECIFIED_STORE_NAME))
	db.execute("INSERT INTO CABINETITEM (_id, valid, tax1value, tax2value, cabinetid,"
			" outgoingpacketcounter, incomingpacketcounter) VALUES (?, ?, ?, ?, ?, ?, ?)",
			(1, 0, 0, 0, 1, 0, 0))
	db.executemany("INSERT INTO SHOPPINGLISTS (_id, name, sequence) VALUES (?, ?, ?)",
			SHOPPING_LISTS)
	db.executemany("INSERT INTO PREDEFINEDCONSTANT (type, value) VALUES (?, ?)",
			[("unit", u) for u in UNITS] + [("packaging", p) for p in PACKAGING])

	# Aisles of store 1: one sequence per category, in alphabetical order (the aisle screen
	# numbers them 0..n-1 the same way when rows are dragged).
	aisle_sequence = {c: i for i, c in enumerate(sorted({p[1] for p in PRODUCTS}))}
	for name, category, price, size, unit, packaging in PRODUCTS:
		cur = db.execute("INSERT INTO PRODUCTS (name, category, price, size, unitOfMeasure,"
				" packagingType, useTax1, useTax2) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				(name, category, price, size, unit, packaging, 1, 1))
		db.execute("INSERT INTO STOREITEM (item, store, category, price, sequence, sequenceStatus)"
				" VALUES (?, ?, ?, ?, ?, ?)",
				(cur.lastrowid, UNSPECIFIED_STORE_ID, category, price, aisle_sequence[category], 0))

	db.execute("PRAGMA user_version = %d" % DATABASE_VERSION)
	db.commit()
	db.execute("VACUUM")
	db.close()


if __name__ == "__main__":
	out = os.path.normpath(OUTPUT)
	os.makedirs(os.path.dirname(out), exist_ok=True)
	build(out)
	print(out)
