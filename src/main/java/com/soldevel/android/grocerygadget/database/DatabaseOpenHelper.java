package com.soldevel.android.grocerygadget.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldevel.android.grocerygadget.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Database helper for creating reading and writing the grocery gadget
 * database.
 * </p>
 * 
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
	/**
	 * Only declared here; nothing shown reads it.
	 */
	private static final String CLASSNAME = "DatabaseOpenHelper"; 
	private static final String DATABASE_NAME = "grocerygadget.db";
	/**
	 * onUpgrade is empty, so raising this changes no schema.
	 */
	private static final int DATABASE_VERSION = 1;	
	/**
	 * Static methods read this, so they need a constructor call first or they throw
	 * NullPointerException.
	 */
	private static Context ctx_;

	/**
	 * The constructor.
	 *
	 * @param aContext context, required to create any database.
	 */
	public DatabaseOpenHelper(Context aContext) {
		super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
		ctx_ = aContext;
		// onCreate gets the new file already open and empty, where a copy no longer shows, so the
		// prebuilt database is copied before the first open, also when a provider is used first.
		if (!aContext.getDatabasePath(DATABASE_NAME).exists()) {
			try {
				copyDefaultDB();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * In case of empty database, create and fill it with default data from a RAW resource.
	 * @param aDB database to be created.
	 */
	@Override
	public void onCreate(SQLiteDatabase aDB) {
		// Fills the database by copying a prebuilt file from a raw resource rather than running
		// CREATE statements.
		try {
			createDefaultDatabase();
		} catch (IOException e) {
			/*
			 *   Clean up if copying the default database fails.
			 */
			aDB.close();
		}
	}
	/**
	 * Database upgrade check.
	 *
	 * @param db database to check.
	 * @param oldVersion number of the old version.
	 * @param newVersion number of the new version.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Checks if database exists.
	 */
	public static boolean databaseExists() {
		SQLiteDatabase aHelpped = null;
		boolean isCreated = false;
		try {
			// An SQLException here means no openable database at the path. NO_LOCALIZED_COLLATORS
			// lets a file copied from resources open without locale metadata.
			aHelpped = SQLiteDatabase.openDatabase(ctx_.getDatabasePath(DATABASE_NAME).getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLException e) {
		}
		if (aHelpped != null){
			aHelpped.close();
			isCreated = true;
		}

		return isCreated;
	}

	/**
	 * Creates default database if it does not exist.
	 *
	 * @throws IOException if the default database can't be copied.
	 */
	public static void createDefaultDatabase() throws IOException {
		// Copies only when nothing can be opened at the path, so an existing database is never
		// overwritten here.
		if(!databaseExists()){
			// If it doesn't exist, copy from raw resource.
			copyDefaultDB();
		}
	}
	/**
	 * Copy RAW resource database to device.
	 *
	 * @throws IOException if unable to copy the database.
	 */
	private synchronized static void copyDefaultDB() throws IOException{
		InputStream is = ctx_.getResources().openRawResource(R.raw.grocerygadget);
		File outFile = ctx_.getDatabasePath(DATABASE_NAME);
		// The databases directory may not exist before the first copy.
		outFile.getParentFile().mkdirs();
		outFile.createNewFile();
		OutputStream os = new FileOutputStream(outFile);
		byte[] buffer = new byte[1024];
		int length;
		// Copies 1 KB at a time until read reports no more bytes.
		while( (length = is.read(buffer)) > 0){
			os.write(buffer, 0, length);
		}
		os.flush();
		os.close();
		is.close();
	}
}
