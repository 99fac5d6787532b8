/*
 * Cannot be instantiated, and exposes only the column names inherited from BaseColumns.
 */
package com.soldevel.android.grocerygadget.database;

import android.provider.BaseColumns;

public class GroceriesUtils implements BaseColumns {

	private GroceriesUtils() {
	}
}
