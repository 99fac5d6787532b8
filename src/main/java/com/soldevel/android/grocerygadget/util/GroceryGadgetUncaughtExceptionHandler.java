package com.soldevel.android.grocerygadget.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;

/**
 * Class Description: writes an uncaught exception with its stack trace to the diagnostic log, then
 * hands it on to the handler that was the default before this one.
 * 
 */
public class GroceryGadgetUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private String app_name_;
	private Thread.UncaughtExceptionHandler default_handler_;

	/**
	 * Must be created before it is installed, so the handler it hands on to is the previous one.
	 */
	public GroceryGadgetUncaughtExceptionHandler(String app_name)
	{
		app_name_ = app_name;
		default_handler_ = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable ex)
	{
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		GroceryGadgetLog.Log("ERROR: " + app_name_ + " uncaught exception in thread " + thread.getName() + ": " + trace.toString());

		if (default_handler_ != null)
			default_handler_.uncaughtException(thread, ex);
	}
}
