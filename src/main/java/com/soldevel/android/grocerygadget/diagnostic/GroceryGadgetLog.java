/*
 * Appends timestamped lines to a diagnostic text file at sdcard/GGDiagnosticInfo.txt and exposes
 * where it is. Log calls GroceryGadgetLog() on first use; that sets the shared static log_file_,
 * deletes a file that is too large and creates a fresh one, and later calls reuse that File. Each
 * Log call opens the file in append mode, writes one line and closes it. logFileExist and
 * getLogFilePath report false or null until Log has run.
 */
package com.soldevel.android.grocerygadget.diagnostic;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GroceryGadgetLog 
{
	private static final String CLASSNAME     = "GroceryGadgetLog";

	public static final String PATH_FILE_LOG = "sdcard/GGDiagnosticInfo.txt";
	
	/**
	 * Measured in bytes, as returned by File.length().
	 */
	private static final long MAX_SIZE_LOG = 400000;

	private static File log_file_            = null;
	private static FileOutputStream out_stream_ = null;

	
	/**
	 * Runs only while log_file_ is null, so the size check happens once per class load, not on
	 * each write.
	 */
	public static void GroceryGadgetLog()
	{
		log_file_ = new File(PATH_FILE_LOG);
		
		if(log_file_.exists() == true)
		{
			/* if log file more then 400K delete it */
			if(log_file_.length() > MAX_SIZE_LOG)
			{
				log_file_.delete();
			}
		}

		if(log_file_.exists() == false)
		{
			try 
			{
				log_file_.createNewFile();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}

		return;
	}	

	public static void Log(String str_log)
	{
		if(log_file_ == null)
		{
			GroceryGadgetLog();
		}
		
		if(log_file_ == null)
		{
			return;
		}

		if(log_file_.exists() == false)
		{
			try 
			{
				log_file_.createNewFile();
			} 
			catch (IOException e) 
			{
			}	
		}

		// Null and empty messages are dropped only after the file has been made to exist, so
		// nothing, not even a timestamp, is written for them.
		if(str_log == null)
		{
			return;
		}

		if(str_log.length() == 0)
		{
			return;
		}

		try 
		{
			// Passing true opens the stream in append mode, so earlier lines are kept; the stream
			// is closed in the finally block after a single write.
			out_stream_ = new FileOutputStream(log_file_, true);
		} 
		catch (FileNotFoundException e) 
		{
			
		}

		if(out_stream_ == null)
		{
			return;
		}

		String str_temp = str_log.concat("\n");	

		//Timestamp format
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strDate = dateFormat.format(Calendar.getInstance().getTime());

		// Each line reads as the timestamp, a space, the message and a newline.
		str_temp = strDate + " " + str_temp;

		try 
		{
			out_stream_.write(str_temp.getBytes());
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				out_stream_.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return;
	}
	
	public static boolean logFileExist()
	{
	  // False before the first Log call, since log_file_ is only set there.
	  return (log_file_ == null ? false : log_file_.exists());
	}
	
	static public Uri getLogFilePath()
	{
	  if(logFileExist() == false)
	  {
	     return null;
	  }
	  	 
	  return Uri.fromFile(log_file_);
	}
}
