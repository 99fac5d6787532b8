package com.soldevel.android.grocerygadget.portal;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.ProductImage;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.util.Base64Coder;
import org.json.JSONObject;


public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate {

    private static Context context_;
    private static SQLiteDatabase db_;
    private Cursor cursor_;
    private ContentValues values_;

    public String sharecode;
    
    public String tax1name = "";
    public String tax2name = "";
    public String email = "";
    public int tax1value = 0;
    public int tax2value = 0;
    public static boolean is_transactions_approved_ = false;
    
    private SharedPreferences.Editor editor_;
    private byte[] decoded_image;
    private String encoded_image;
    private String str_1;

	private boolean applyCabinetFrame(JSONObject frame) throws Exception
				{
		if (frame.getString("sync_name").equals(sharecode))
		{
			int sync_mask;
			
			if(frame.isNull("sync_mask"))
				sync_mask = -1;
			else
				sync_mask = frame.getInt("sync_mask");
			
			if(syncMaskMatch(sync_mask, 1))
			{
				tax1name = frame.optString("tax_1_name");
				if (tax1name != null && !tax1name.equals("") && !tax1name.equals("null"))
					editor_.putString("preference_name_tax1", tax1name);
			}
			if(syncMaskMatch(sync_mask, 2))
			{
				tax1value = frame.optInt("tax_1_value");
				editor_.putString("preference_per_tax1", Double.toString((double)tax1value/10000.0));
			}
			if(syncMaskMatch(sync_mask, 4))
			{
				tax2name = frame.optString("tax_2_name");
				if (tax2name != null && !tax2name.equals("") && !tax2name.equals("null"))
					editor_.putString("preference_name_tax2", tax2name);
			}
			if(syncMaskMatch(sync_mask, 8))
			{
				tax2value = frame.optInt("tax_2_value");
				editor_.putString("preference_per_tax2", Double
						.toString((double) tax2value / 10000.0));
			}
			if(syncMaskMatch(sync_mask, 16))
			{
				email = frame.optString("email");
			}

			// Store the cabinet settings in the existing CABINETITEM row
			// (update, not insert)
			try {
				values_.put("tax1name", tax1name);
				values_.put("tax1value", tax1value);
				values_.put("tax2name", tax2name);
				values_.put("tax2value", tax2value);
				values_.put("email", email);
				if (!is_transactions_approved_)
					context_.getContentResolver().update(
							CabinetItem.CONTENT_URI, values_, null, null);
				else
					db_.update("CABINETITEM", values_, null, null);

				editor_.commit();
				values_.clear();
			} catch (Exception ex) {
				Log.e("applyCabinetFrame", "exception");
			}

		}

		return true;
	}

    private boolean applyUserFrame(JSONObject frame)
    {
        return true;
    } 

    private boolean applyProductFrame(JSONObject frame) throws Exception
    {
        boolean ok_to_apply = true;
        String name = frame.getString("sync_name");
        String p_name = null;
        if (name.contains("'"))
            p_name = name.replace("'", "''"); // escape single quotes for the query
		else
			p_name = name;

        if (!is_transactions_approved_)
		{
			int count;
            count = getSyncCount(3, name);
			if (count > 0)
				ok_to_apply = false;
		}

        if (ok_to_apply)
        {
            int sync_mask;

			if (frame.isNull("sync_mask"))
				sync_mask = -1;
			else
				sync_mask = frame.getInt("sync_mask");

            if ( name.length() < 1)
                return true;

            try
            {
				if (!is_transactions_approved_)
					cursor_ = context_.getContentResolver().query(
							Products.CONTENT_URI, new String[] { "_id", "name" }, "name LIKE '"
									+ p_name + "'", null, null);
				else
					cursor_ = db_.query("PRODUCTS", new String[] { "_id",
							"name" }, "name LIKE '" + p_name + "'", null, null, null,
							null);

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            int product_id = 0;
            boolean insert = false;

			values_.clear();

			if (cursor_ == null || cursor_.getCount() == 0) {
				insert = true;
				values_.put("name", name);
			} else {
				cursor_.moveToFirst();
				product_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
			}

            cursor_.close();

			if (syncMaskMatch(sync_mask, 1)) {
				str_1 = frame.optString("category");
				str_1 = str_1.trim();
				values_.put("category", ((str_1 == null
						|| str_1.equals("") || str_1.equals("null")) ? null
						: str_1));
			}

			if (syncMaskMatch(sync_mask, 512))
				values_.put("price", frame
						.optInt("price") / 100.0);

			if (syncMaskMatch(sync_mask, 1024))
				values_.put("useTax1",
						frame.optBoolean("use_tax_1"));

			if (syncMaskMatch(sync_mask, 2048))
				values_.put("useTax2",
						frame.optBoolean("use_tax_2"));

			if (syncMaskMatch(sync_mask, 4096)) {
				str_1 = frame.optString("coupon");
				values_.put("coupon",
						(str_1.equals("null")) ? null : str_1);
			}

			if (syncMaskMatch(sync_mask, 8192))
				values_.put("size", frame
						.optInt("size") / 100);

			if (syncMaskMatch(sync_mask, 16384)) {
				str_1 = frame.optString("unit");
				values_.put("unitOfMeasure",
						(str_1.equals("null")) ? null : str_1);
			}

			if (syncMaskMatch(sync_mask, 32768)) {
				str_1 = frame.optString("packaging");
				values_.put("packagingType",
						(str_1.equals("null")) ? null : str_1);
			}

			if (syncMaskMatch(sync_mask, 65536)) {
				str_1 = frame.optString("barcode");
				// drop the leading digit
                if ( str_1 != null && str_1.length() > 0 && !str_1.equals("null"))
					str_1 = str_1.substring(1, str_1.length());

				values_.put("barcode",
						(str_1.equals("null")) ? null : str_1);
			}

			if (syncMaskMatch(sync_mask, 131072)) {
				str_1 = frame.optString("brand");
				values_.put("brand",
						(str_1.equals("null") || str_1.equals("")) ? null : str_1);
			}

			if (!is_transactions_approved_)
				values_.put("incoming_update", "true");

			if (insert) {
				if (!is_transactions_approved_)
					context_.getContentResolver().insert(
							Products.CONTENT_URI, values_);
				else
					db_.insert("PRODUCTS", null, values_);
			} else {
				if (!is_transactions_approved_)
					context_.getContentResolver().update(Products.CONTENT_URI,
							values_, "_id=" + product_id, null);
				else
					db_.update("PRODUCTS", values_, "_id=" + product_id, null);
			}

			values_.clear();

			// decode the package image, or purge it when no image data is passed in
			if (syncMaskMatch(sync_mask, 4)) {
				encoded_image = frame
						.optString("base64_image");
				if (!encoded_image.equals("null") && !encoded_image.equals(""))
				{
					decoded_image = Base64Coder.decode(encoded_image);

					values_.put("imageData", decoded_image);
					
					if (product_id == 0) {
						if (!is_transactions_approved_)
							cursor_ = context_.getContentResolver().query(
									Products.CONTENT_URI,
									new String[] { "_id" }, "name LIKE '"
											+ p_name + "'", null, null);

						else
							cursor_ = db_.query("PRODUCTS", new String[] { "_id" },
									"name LIKE '" + p_name + "'", null, null, null,
									null);

						if (cursor_ != null && cursor_.getCount() > 0) {
							cursor_.moveToFirst();
							product_id = cursor_.getInt(cursor_
									.getColumnIndex("_id"));
						}
					}
					cursor_.close();

					if (!is_transactions_approved_)
						cursor_ = context_.getContentResolver().query(
								Products.CONTENT_URI,
								new String[] { "image" },
								"_id=" + product_id, null, null);
					else
						cursor_ = db_.query("PRODUCTS", new String[] { "image" },
								"_id=" + product_id, null, null, null, null);

					if (cursor_ != null && cursor_.getCount() > 0) {
						cursor_.moveToFirst();
						String image_id = cursor_.getString((cursor_
								.getColumnIndex("image")));
						String row_image;

						if (image_id == null) {
							if (!is_transactions_approved_)
								row_image = context_.getContentResolver()
										.insert(ProductImage.CONTENT_URI,
												values_).getLastPathSegment();
							else
								row_image = String.valueOf(db_.insert(
										"PRODUCTIMAGE", null, values_));
						} else {
							if (!is_transactions_approved_)
								cursor_ = context_.getContentResolver().query(
										ProductImage.CONTENT_URI, null,
										"_id=" + image_id, null, null);
							else
								cursor_ = db_.query("PRODUCTIMAGE", null,
										"_id=" + image_id, null, null, null,
										null);

							if (cursor_.getCount() == 0) {
								if (!is_transactions_approved_)
									row_image = context_.getContentResolver()
											.insert(ProductImage.CONTENT_URI,
													values_)
											.getLastPathSegment();
								else
									row_image = String.valueOf(db_.insert(
											"PRODUCTIMAGE", null, values_));

							} else {

								if (!is_transactions_approved_)
									context_.getContentResolver().update(
											ProductImage.CONTENT_URI, values_,
											"_id=" + image_id, null);
								else
									db_.update("PRODUCTIMAGE", values_,
											"_id=" + image_id, null);

								row_image = image_id;
							}

						}
						values_.clear();

						values_.put("image", row_image);
						if (!is_transactions_approved_)
							values_.put("incoming_update",
									"true");

						if (!is_transactions_approved_)
							context_.getContentResolver().update(
									Products.CONTENT_URI, values_,
									"_id=" + product_id, null);
						else
							db_.update("PRODUCTS", values_,
									"_id=" + product_id, null);

						values_.clear();

					}
					cursor_.close();
				}
				// remove packaging image, if present, and set image_id to null in product table
				else
				{
					if (product_id == 0)
						return true;
							
					if (!is_transactions_approved_)
						cursor_ = context_.getContentResolver().query(
								Products.CONTENT_URI, new String[] {
										"_id",
										"image" }, null,
								null, null);
					else
						cursor_ = db_.query("PRODUCTS", new String[] {
								"_id",
								"image" }, null, null, null,
								null, null);

					int image_id = 0;
					String image = null;
					
					if (cursor_ != null && cursor_.getCount() > 0) {
						cursor_.moveToFirst();
						image_id = cursor_.getInt(cursor_
								.getColumnIndex("image"));
					}
					if (!is_transactions_approved_)
						context_.getContentResolver().delete(
								ProductImage.CONTENT_URI,
								"_id=" + image_id, null);
					else
						db_.delete("PRODUCTIMAGE", "_id=" + image_id,
								null);

					// reset image
					values_.put("image", image);
					if (!is_transactions_approved_)
						values_.put("incoming_update", "true");
					
					if (!is_transactions_approved_)
						context_.getContentResolver().update(Products.CONTENT_URI,
								values_, "_id=" + product_id, null);
					else 
						db_.update("PRODUCTS", values_, "_id=" + product_id, null);	
					
					values_.clear();
				}
			}
			
			decoded_image = null;
			encoded_image = null;
            cursor_.close();
        }

        return ok_to_apply;
    }

    private boolean applyStoreFrame(JSONObject frame) throws Exception
    {
        boolean ok_to_apply = true;
		String name = frame.getString("sync_name");
		// map the unspecific store's UUID to its local name
		if (name.equals("0e64149c-e58a-11de-8d04-001f5bb9f294"))
			name = "unspecific";

		String s_name = null;
		if (name.contains("'"))
			s_name = name.replace("'", "''"); // escape single quotes for the query
		else
			s_name = name;

		int sync_mask;

		if (frame.isNull("sync_mask"))
			sync_mask = -1;
		else
			sync_mask = frame.getInt("sync_mask");

		if (!is_transactions_approved_)
			{
			int count;
			count = getSyncCount(8, name);
			if (count > 0) 
			{
				ok_to_apply = false;
			}
		}

        if (ok_to_apply)
        {
            try
            {
				if (!is_transactions_approved_)
					cursor_ = context_.getContentResolver().query(
							Stores.CONTENT_URI, new String[] { "_id", "name" }, "name LIKE '"
									+ s_name + "'", null, null);
				else 
					cursor_ = db_.query("STORES", new String[] { "_id",
							"name" }, "name LIKE '" + s_name + "'", null, null, null,
							null);
            }
            catch(Exception ex)
            {
				Log.e("applyStoreFrame", "exception");

				ex.printStackTrace();
            }


			boolean is_insert = false;
			int store_id = 0;

			values_.clear();

			if (cursor_ == null || cursor_.getCount() == 0) {
				values_.put("name", name);
				is_insert = true;
			} else {
				cursor_.moveToFirst();
				store_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
			}

            cursor_.close();

			if (syncMaskMatch(sync_mask, 1)) {
				str_1 = frame.optString("coupon");
				if (str_1.equals("null"))
					str_1 = null;
				values_.put("coupon", str_1);
			}

			if (!is_transactions_approved_)
				values_.put("incoming_update", "true");

			// an existing store is only updated when more than one value is set
			if (is_insert) {
				if (!is_transactions_approved_)
					context_.getContentResolver().insert(Stores.CONTENT_URI,
							values_);
				else
					db_.insert("STORES", null, values_);
			} else if (values_.size() > 1) {
				if (!is_transactions_approved_)
					context_.getContentResolver().update(Stores.CONTENT_URI,
							values_, "_id=" + store_id, null);
				else
					db_.update("STORES", values_, "_id=" + store_id, null);
			}

			values_.clear();

        }

        return ok_to_apply;
    }

    private boolean applyListFrame(JSONObject frame) throws Exception
    {
        boolean ok_to_apply = true;
		String name = frame.getString("sync_name");
        String s_name = null;
        if (name.contains("'"))
			s_name = name.replace("'", "''"); // escape single quotes for the query
		else
			s_name = name;

        if (!is_transactions_approved_)
		{
			int count;
            count = getSyncCount(4, name);
			
			if (count > 0)
				Log.v("applyListFrame","count > 0");
			
			if (count > 0)
				ok_to_apply = false;
		}

        if (ok_to_apply)
        {
            try
            {
				if (!is_transactions_approved_)
					cursor_ = context_.getContentResolver().query(
							ShoppingLists.CONTENT_URI, new String[] { "_id","name" }, "name LIKE '"
									+ s_name + "'", null, null);
				else
					cursor_ = db_.query("SHOPPINGLISTS", new String[] {
							"_id", "name" }, "name LIKE '" + s_name + "'", null, null, null,
							null);
            }
            catch(Exception ex)
            {
				ex.printStackTrace();
            }

			boolean is_insert = false;

			values_.clear();

			if (cursor_ == null || cursor_.getCount() == 0) {
				is_insert = true;
				values_.put("name", name);
			} else {
				cursor_.moveToFirst();
				cursor_.getInt(cursor_.getColumnIndex("_id"));
			}

			if (!is_transactions_approved_)
				values_.put("incoming_update", "true");

			if (is_insert) {
				if (!is_transactions_approved_)
					context_.getContentResolver().insert(
							ShoppingLists.CONTENT_URI, values_);
				else
					db_.insert("SHOPPINGLISTS", null, values_);
			}

			values_.clear();
            cursor_.close();

        }

        return ok_to_apply;
    }

    private boolean applyListItemFrame(JSONObject frame) throws Exception
    {
		boolean ok_to_apply = true;
        
		String s_list = frame.getString("sync_name");
		String list = null;
        if (s_list.contains("'"))
        	list = s_list.replace("'", "''"); // escape single quotes for the query
        else
        	list = s_list;

        String s_item = frame.getString("sync_sub_name");
		String item = null;
        if (s_item.contains("'"))
			item = s_item.replace("'", "''");
		else
			item = s_item;

        int sync_mask;

		if (frame.isNull("sync_mask"))
			sync_mask = -1;
		else
			sync_mask = frame.getInt("sync_mask");

		if (!is_transactions_approved_)
			{
			int count = getSyncCount(5,
					s_list, s_item);

			if (count > 0)
				ok_to_apply = false;
		}

        if (ok_to_apply)
        {
            int list_id = -1;
			boolean is_update = false;

			if (!is_transactions_approved_)
				cursor_ = context_.getContentResolver().query(
						ShoppingLists.CONTENT_URI,
						new String[] { "_id", "name" }, "name LIKE '" + list
								+ "'", null, null);
			else
				cursor_ = db_.query("SHOPPINGLISTS", new String[] { "_id",
						"name" }, "name LIKE '" + list + "'", null, null, null,
						null);

            if (cursor_ != null && cursor_.getCount() > 0)
            {
            	cursor_.moveToFirst();
            	list_id= cursor_.getInt(cursor_.getColumnIndex("_id"));
            }

            cursor_.close();

            int item_id = -1;

			if (!is_transactions_approved_)
				cursor_ = context_.getContentResolver().query(
						Products.CONTENT_URI,
						new String[] { "_id", "name" }, "name LIKE '" + item
								+ "'", null, null);
			else
				cursor_ = db_.query("PRODUCTS", new String[] { "_id",
						"name" }, "name LIKE '" + item + "'", null, null, null,
						null);

            if (cursor_ != null && cursor_.getCount() > 0)
            {
            	cursor_.moveToFirst();
            	item_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
            }

            cursor_.close();

			if (!is_transactions_approved_)
				cursor_ = context_.getContentResolver().query(
						ShoppingListItems.CONTENT_URI,
						new String[] { "_id", "item" },
						"shoppingList=" + list_id + " AND item=" + item_id,
						null, null);
			else
				cursor_ = db_.query("SHOPPINGLISTITEM", new String[] {
						"_id", "item" }, "shoppingList=" + list_id + " AND item="
						+ item_id, null, null, null, null);
                
            if (cursor_ != null && cursor_.getCount() > 0)
            {
				is_update = true;
				cursor_.moveToFirst();
                item_id = cursor_.getInt(cursor_.getColumnIndex("_id"));
            }

            cursor_.close();

			boolean something_to_update = false;

			if (syncMaskMatch(sync_mask, 1))
				something_to_update = true;

			if (syncMaskMatch(sync_mask, 2))
				something_to_update = true;

			if (!frame.isNull("memo")
					&& syncMaskMatch(sync_mask, 4))
				something_to_update = true;
			
			if (!frame.isNull("sequence2")
					&& syncMaskMatch(sync_mask, 8))
				something_to_update = true;

            if( something_to_update)
            {
				values_.clear();

				if (syncMaskMatch(sync_mask, 1)) {
                    double quantity = 0.0;

					if (!frame.isNull("quantity"))
						quantity = Double.valueOf(Integer.valueOf(
								frame.optInt("quantity")).toString()) / 100.0;
					values_.put("quantity", quantity);
				}

				if (syncMaskMatch(sync_mask, 2)) {
                	String purchase_status = "NONE";
                	int status = 1;
                	
					if (!frame.isNull("purchase_status")) {
						if (frame.optString("purchase_status").equals("NONE"))
							purchase_status = "NONE";
						else
							purchase_status = frame.optString("purchase_status");
					}
					
					if (purchase_status.equals("BUY"))
						status = 2;

					if (purchase_status.equals("SKIP"))
						status = 4;
						
					values_.put("purchaseStatus", status);
				}

				if (!frame.isNull("memo")
						&& syncMaskMatch(sync_mask, 4))
					values_.put("memo", frame
							.optString("memo"));
					
				if (!frame.isNull("sequence2") && syncMaskMatch(sync_mask, 8))
					values_.put("sequence", frame.optInt("sequence2") -1);
					
				if (!is_transactions_approved_)
					values_.put("incoming_update", "true");

				if (is_update) {
					if (!is_transactions_approved_)
						context_.getContentResolver()
								.update(
										ShoppingListItems.CONTENT_URI,
										values_,
										"shoppingList=" + list_id + " AND _id="
												+ item_id, null);
					else
						db_.update(
								"SHOPPINGLISTITEM",
								values_, "shoppingList=" + list_id + " AND _id="
										+ item_id, null);
				} else {
					values_.put("shoppingList",
							list_id);
					values_.put("item", item_id);
					try 
					{
						if (!is_transactions_approved_)
							context_.getContentResolver().insert(
									ShoppingListItems.CONTENT_URI, values_);
						else
							db_.insert("SHOPPINGLISTITEM", null, values_);

					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}

			values_.clear();
            cursor_.close();

        }

        return ok_to_apply;
    }
    
	@Override
	public void applyLoadSequences(JSONObject frame) {
	} 

	@Override
	public void applyLoadListCoupons(JSONObject frame) {
	}
}
