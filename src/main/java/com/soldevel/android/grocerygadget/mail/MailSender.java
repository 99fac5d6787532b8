/*
 * Builds email messages and hands them to a mail app picked through the system chooser. It makes
 * three kinds: a shopping list read from a cursor, a support message with app and device details
 * and optional file attachments, and a fixed invitation message. Every method is static and shares
 * static fields. SendShoppinListItems must run first, because it loads the localized strings and
 * the recipient and subject that createIntent and getEmailContent later read. If no app can take
 * the intent, the failure is logged and not thrown to the caller.
 */
package com.soldevel.android.grocerygadget.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MailSender extends Activity {

	//--- Constants ---//
	private static final String CLASSNAME = "MailSender";
	private static final String SUPPORT_MAIL = "support@helpdesk.example";
	private static final String friend_info_ = "<html><body><div>Hi, check out <a href=\u201chttp://apps.example/app/shopping-list\u201d>this</a> awesome app! It auto-syncs between iPhones or iPods Touch, has a web portal. <a href=\u201chttp://www.shoppinglist.example/\u201d>www.shoppinglist.example</a>, has pictures and lost more. You can also try a free Lite version <a href=\u201chttp://apps.example/app/shopping-list-lite\u201d>here</a>. Hope you find as useful as it is for me!</div>" +
			"<div>Sent from my Android</div></body></html>";
	private static final String sub_friend_ = "Welcome to Grocery Gadget!";
	//--- End Constants ---//
	
	//--- Globals ---//
	private static final String type_ = "message/rfc822";
	/**
	 * setMailParam writes these and createIntent reads them; being static, they keep their values
	 * from one send to the next.
	 */
	private static String mail_to_ = "";
	private static String subject_ = "";
	/**
	 * This is loaded from a resource by both send paths before it is appended after the message
	 * body.
	 */
	private static String signature_;
	//--- End Globals ---//

	//--- HTML layout ---//
	private static String  html_header			= "<html><body>";
	private static String  html_footer			= "</body></html>";
	private static String  html_head 			= "<div>" ;
	/**
	 * These are scratch fields for one item. getEmailContent overwrites count, name, price and
	 * category for each row it writes, so the starting values never reach a message.
	 */
	private static String  html_count 			= "10";
	private static String  html_product_name 	= "Name product";
	private static String  html_price 			= " 0.00";
	private static String  html_category 		= " category";
	private static String  html_end 			= " </div>";
	//--- End HTML layout ---//
	
	private static String no_category_string_ = null;
	private static String no_aisle_string_ =  null;
	
	/**
	 * c must hold rows with quantity and item columns. store picks where prices come from: 1 means
	 * product defaults, and any other value means that store's own rows. The recipient is left
	 * empty so the user fills it in the chosen mail app.
	 */
	public static void SendShoppinListItems(Context context, Cursor c, long store)
	{
		//-------------------Initializing variables----------------------------//
		Resources res_ = context.getResources();
		GroceryGadgetLog.Log("MailSender onCreate()  Start");		
	    String subject = res_.getString(R.string.Title_Email);
	    MailSender.signature_ = res_.getString(R.string.Foot_Email);
	    MailSender.no_category_string_ = res_.getString(R.string.no_category); 
	    MailSender.no_aisle_string_ = res_.getString(R.string.no_aisle);
	    //----------------------End (Initializing variables)----------------------------//
	    MailSender.setMailParam("", subject);//The first parameter - email address of recipient
	    MailSender.createIntent(context, c, store);
	}
	
	/**
	 * Both values are assigned only together, so a null for either one keeps both earlier values.
	 */
	public static void setMailParam(String mail_to, String subject)
	{
		// the parameters can't be null
		if(mail_to != null && subject != null){
			// the recipient is optional parameter
			MailSender.mail_to_ = mail_to;
			MailSender.subject_ = subject;
		}
		
	}
	
	private static void createIntent(Context context, Cursor c, long store)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		String content = MailSender.getEmailContent(c, context, store);
		// message/rfc822 is the MIME type of a mail message, so the chooser offers mail-capable
		// apps.
		i.setType(type_);
		// EXTRA_EMAIL takes a String array; here it holds one empty address.
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{mail_to_});
		i.putExtra(Intent.EXTRA_SUBJECT, subject_);
		// Html.fromHtml turns the markup into styled text, so the mail app shows formatting
		// instead of raw tags.
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
		try
		{
			context.startActivity(Intent.createChooser(i, "Select email application."));
		}
		catch(Exception e)
		{
			GroceryGadgetLog.Log("ERROR: MailSender createIntent(): .startActivity() filed: "+ e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Returns an empty string, with no header or signature, when the cursor is null, closed or has
	 * no rows. Otherwise it walks every row from the first and wraps the item blocks in header,
	 * signature and footer.
	 */
	private static String getEmailContent(Cursor c, Context ctx, long store)
	{
			String out_str = "";
			int size = 0;
			String html = "";
			if(c != null && !c.isClosed())
			{
				size = c.getCount();			
				c.moveToFirst();				
			}
			// This guard is needed because the do-while body runs once before its condition is
			// tested.
			if(size == 0) return out_str;
								
			do{
				
				// In a do-while, continue jumps to the moveToNext condition, so a skipped row
				// still moves the cursor forward.
				double quantity = c.getDouble(c.getColumnIndex("quantity"));
				
				// items with zero quantity are not listed
				if (quantity == 0)
					continue;//skip this item
				
				// String.valueOf on a double keeps the decimal point; a quantity of 2 becomes
				// "2.0".
				MailSender.html_count = String.valueOf(quantity);
				
				long id = c.getLong(c.getColumnIndex("item"));								
				Cursor cursor = ctx.getContentResolver().query(Products.CONTENT_URI, 
						new String[]{"name"}, 
						"_id="+id,
						null,
						null);
				// If no product matches the id, the name is left empty instead of keeping the
				// previous item's name.
				if(cursor.moveToFirst())
				{
					MailSender.html_product_name = cursor.getString(cursor.getColumnIndex("name"));
				}
				else
				{
					MailSender.html_product_name = "";
				}
				cursor.close();
				
				// For store 1 the price and category come from the product row; for any other
				// store they come from the StoreItem row matching both item and store.
				if (store != 1L)
				{
					cursor = ctx.getContentResolver().query(StoreItem.CONTENT_URI, 
							new String[]{"price", "category"}, 
							"item="+id+" AND store="+store,
							null,
							null);
				}
				else
				{
					cursor = ctx.getContentResolver().query(Products.CONTENT_URI,
							new String[]{"price", "category"},
							"_id=" + id,
							null,
							null);
				}
				
				if(cursor.moveToFirst())
				{
					// The price is not padded to two decimals; 1.5 prints as "1.5".
					MailSender.html_price = String.valueOf(cursor.getDouble(cursor.getColumnIndex("price")));
					MailSender.html_category = cursor.getString(cursor.getColumnIndex("category"));
					// A missing category is replaced by the no-aisle text when store is above 1,
					// and by the no-category text otherwise. For example, store 3 with a null
					// category shows the no-aisle string, and store 1 shows the no-category
					// string.
					if( MailSender.html_category == null){
						// check the current store
						if (store > 1L)
							MailSender.html_category =  MailSender.no_aisle_string_;
						else
							MailSender.html_category =  MailSender.no_category_string_;
					}
				}
				else
				{
					// With no price row the price is blank, and the category falls back by the
					// same store rule as above.
					MailSender.html_price = "";
					if (store > 1L)
						MailSender.html_category =  MailSender.no_aisle_string_;
					else
						MailSender.html_category =  MailSender.no_category_string_;
				}
				cursor.close();
					
				// Each item becomes one div: a bold name, the category on the next line, the bold
				// quantity, a dash, the price, then a line of underscores as a separator.
				out_str = (out_str.concat(MailSender.html_head)).concat("<b>");
				out_str = (out_str.concat(MailSender.html_product_name)).concat("</b><BR>");//--- add "bold" product name
				out_str = (out_str.concat(MailSender.html_category)).concat("<BR><b>");
				out_str = (out_str.concat(MailSender.html_count)).concat("</b>    -     ");		
				out_str = (out_str.concat(MailSender.html_price)).concat("<BR>");		
				out_str = (out_str.concat("_____________________________________"));
				out_str = (out_str.concat(MailSender.html_end));				
			}while (c.moveToNext());
			html = html.concat(html_header).concat(out_str);
			html = html.concat("<div> "+ signature_ +"</div>");
			html = html.concat(html_footer);
			out_str = html;
			return out_str;
	}
	
	
	/**
	 * When logAttachement is true, this attaches an encrypted copy of the database and the log
	 * file when each is available. It switches to ACTION_SEND_MULTIPLE only if at least one
	 * attachment exists. The body lists the device ID, group name, app version, build number,
	 * platform and device model.
	 */
	public static void sendSupportInfo(Context ctx, boolean logAttachement)
	{
		Uri path_db = null;
		Uri path_dgn_info = null;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		
		Intent i;
		if ( logAttachement == true )
		{
			GroceryGadgetCripto cripto = new GroceryGadgetCripto();
			String DB_path = ctx.getDatabasePath("grocerygadget.db").getAbsolutePath();			
			// A null result means no encrypted file was made, so the database attachment is
			// skipped.
			String file_encript_path = cripto.encrypt(DB_path);			
			if(file_encript_path != null)
			{
				path_db = MailSender.getDB(ctx, file_encript_path);
			}
			
			if (GroceryGadgetLog.logFileExist())
				path_dgn_info = GroceryGadgetLog.getLogFilePath();
			
			if(path_db !=null)
				uris.add(path_db);
			if(path_dgn_info != null)
				uris.add(path_dgn_info);
			// With attachments wanted but none found, a plain single send is used, with no stream
			// extra.
			if(uris.size() == 0)
			{
				i = new Intent(Intent.ACTION_SEND);
			}
			else
			{
				i = new Intent(Intent.ACTION_SEND_MULTIPLE);
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
				
		}
		else
		{
			i = new Intent(Intent.ACTION_SEND);
		}
		i.setType("plain/text");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_MAIL});		
	
		//	Body.
		int version = 0;
		String versionName = "0";
		String android_id = null;		
		String out_str = "";
		String group_name = "";
		String platform_version = "";
		String device_model = "";
	
		PackageManager manager = ctx.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = info.versionCode;
			versionName = info.versionName;
			device_model = Build.MODEL;
			platform_version = Build.VERSION.RELEASE;
		} catch (PackageManager.NameNotFoundException e)
		{
			GroceryGadgetLog.Log("ERROR: MailSender onCreate(): getPackageInfo() failed: "+ e.toString());
			e.printStackTrace();
		}
		
		
		
		try
	    {
	      // getDeviceId can throw, for example when the phone permission is missing. Any exception
	      // leaves the ID null, and it then becomes an empty string below.
	      TelephonyManager mTelephonyMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE); 
	      android_id = mTelephonyMgr.getDeviceId();     	      
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	      GroceryGadgetLog.Log("ERROR: MailSender getting device id failed: "+ e.toString());
	    }
		
		if (android_id == null)
			android_id = "";
			
		// getting group name
		Cursor cursor = ctx.getContentResolver().query(CabinetItem.CONTENT_URI, 
				null, 
				null,
				null,
				null);
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			group_name = cursor.getString(cursor.getColumnIndex("sharecode"));				
			if(group_name == null)
				group_name = "";
		}
		if(cursor != null)
			cursor.close();
		
		// The footer closes the HTML before the BR and the signature are appended, so the
		// signature comes after the body markup.
		out_str = (out_str.concat(html_header));
		out_str = (out_str.concat(html_head));
		out_str = (out_str.concat("Device ID: "));
		out_str = (out_str.concat("<BR>"));
		out_str = (out_str.concat(android_id));
		if (group_name != null && group_name.length() > 0){
			out_str = (out_str.concat("<BR>"));
			out_str = (out_str.concat("Group name: "));
			out_str = (out_str.concat(group_name));
		}
		out_str = (out_str.concat("<BR>"));
		out_str = (out_str.concat("App Version: "));
		out_str = (out_str.concat(versionName));
		out_str = (out_str.concat("<BR>"));
		out_str = (out_str.concat("App Build: "));
		out_str = (out_str.concat(String.valueOf(version)));
		out_str = (out_str.concat("<BR>"));
		out_str = (out_str.concat("Platform Version: "));
		out_str = (out_str.concat(platform_version));
		out_str = (out_str.concat("<BR>"));
		out_str = (out_str.concat("Device Model: "));
		out_str = (out_str.concat(device_model));
		out_str = (out_str.concat(html_end));
		out_str = (out_str.concat(html_footer));
		out_str = (out_str.concat("<BR>"));
		// The signature is reloaded here, since this path does not depend on SendShoppinListItems
		// having run.
		signature_ = ctx.getResources().getString(R.string.Foot_Email);
		out_str = out_str.concat(signature_);
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(out_str));
		
		
		try
		{
			ctx.startActivity(Intent.createChooser(i, "Select email application."));
		}
		catch(Exception e)
		{
			GroceryGadgetLog.Log("ERROR: MailSender sendSupportInfo(): .startActivity() filed: "+ e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Copies file_path to the fixed relative path "sdcard/grocerygadget.db" and returns a file URI
	 * for that copy. It returns null for an empty path or a missing source file. Copy errors are
	 * only logged, and the URI is still returned.
	 */
	private static Uri getDB(Context ctx, String file_path)
	{
		String file_data = "sdcard/grocerygadget.db";
		Uri uri = null;
		if(file_path == null || file_path.length() == 0) return null;
		
		File file = new File(file_path);
		File file_pack = new File(file_data);		
		if(file_pack.exists() == false) 
		{
			try
			{
				file_pack.createNewFile();
			}
			catch(IOException e)
			{
				GroceryGadgetLog.Log("ERROR: MailSender getDB(): .createNewFile() filed: "+ e.toString());
				e.printStackTrace();
			}
		}
		
		if(file.exists() == true)
		{			
			FileInputStream file_input = null;
			FileOutputStream file_oitput = null;
			try 
			{
				file_input = new FileInputStream(file);
				file_oitput = new FileOutputStream("sdcard/grocerygadget.db");
				int read = 0;
				int offset = 0;
				// Reads in 1000-byte chunks. A short read writes only the bytes read, so a
				// 2500-byte file is written as 1000, 1000 and then 500 bytes.
				final int MAX_SIZE = 1000;
				byte[] data = new byte[MAX_SIZE];				
				while((read = file_input.read(data)) != -1)
				{
					if(read != data.length)
					{
						file_oitput.write(data, offset, read);
					}
					else
					{
						file_oitput.write(data);
					}
				}						
			}
			catch(Exception e)
			{
				GroceryGadgetLog.Log("ERROR: MailSender getDB(): FileInputStream filed: "+ e.toString());
				e.printStackTrace();
			}
			finally
			{
				closeQuietly(file_input);
				closeQuietly(file_oitput);
			}
			uri = Uri.fromFile(file_pack);
		}
		
		return uri;
	}
	
	/**
	 * Does nothing for null. An IOException is printed, not thrown, so a failed first close in a
	 * finally block does not stop the second close.
	 */
	static void closeQuietly(Closeable stream)
	{
		if(stream == null) return;
		try
		{
			stream.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the fixed invitation subject and HTML body with no recipient address.
	 */
	public static void sendFriendInfo(Context context)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("plain/text");
	    i.putExtra(Intent.EXTRA_EMAIL, "");
	    i.putExtra(Intent.EXTRA_SUBJECT, sub_friend_);
	    i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(friend_info_));
		try
		{
			context.startActivity(Intent.createChooser(i, "Select email application."));
		}
		catch(Exception e)
		{
			GroceryGadgetLog.Log("ERROR: MailSender sendFriendInfo(): .startActivity() filed: "+ e.toString());
			e.printStackTrace();
		}
	}
}
