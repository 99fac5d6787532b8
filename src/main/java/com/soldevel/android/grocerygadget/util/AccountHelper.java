package com.soldevel.android.grocerygadget.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;

/**
 * Class Description: reads the accounts of the device.
 * 
 */
public class AccountHelper
{
	private static final String CLASSNAME = "AccountHelper";

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * Returns the e-mail of the first Google account on the device, or null when there is none or
	 * the accounts may not be read.
	 */
	public static String getPrimaryAccountEmail(Context context)
	{
		try
		{
			Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
			if (accounts.length > 0)
				return accounts[0].name;
		}
		catch (SecurityException e)
		{
			GroceryGadgetLog.Log("ERROR: " + CLASSNAME + " getPrimaryAccountEmail(): " + e.toString());
		}
		return null;
	}
}
