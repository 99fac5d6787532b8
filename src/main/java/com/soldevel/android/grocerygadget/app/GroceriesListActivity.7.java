package com.soldevel.android.grocerygadget.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TextView;

import com.soldevel.android.grocerygadget.GroceryGadgetApplication;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.StoreItem;
import java.util.ArrayList;
import java.util.HashMap;

public class GroceriesListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		ContextMenuDialog.OnItemClickListener,
		AbsListView.OnScrollListener {

	/**
	 * The indexer is static, so it is shared by every instance of this activity and its adapter.
	 */
	private static SectionIndexer indexer_;

	public static Handler msg_handler_;

	/**
	 * Store id 1 is the default store, whose prices and categories come from the product row.
	 */
	private static Integer SORT_SHOP_ID = 1;
	private static boolean visible_images_=false;

	// 1: list editing with quantity buttons, 2: shopping with purchase checkboxes
	private static int current_mode_ = -1;
	/**
	 * Sort mode 2 groups rows by category with section headers and hides the per-row category.
	 * Mode 3 shows drag handles. Mode 4 is the only mode where isBlock disables checkboxes.
	 */
	private static int sort_mode_ = 4;

	public AlertDialog edit_quantity_dialog_;
	private LayoutInflater inflater_;
	private static Context context_;
	private static ArrayList<Integer[]> arrList;
	private static int countBind = 0;

	private static boolean isBlock = false;
	private static boolean isClear = false;

	private double edit_quantity_before_edition_quantity_ = -1;

	public class GroceriesAdapter extends BaseAdapter implements SectionIndexer,
			TouchInterceptorPlusPinnedHeader.PinnedHeaderAdapter {

		private Cursor cursor_;

		private LayoutInflater inflater_;
		private Context context_;
		private Resources res_;

		/**
		 * Column order matters only for readability. Every lookup goes through getColumnIndex by
		 * name.
		 */
		private final String[] sProductProjection = new String[] {
                "_id", // 0
                "name", // 1
                "category", // 2
                "price", // 3
                "image", // 4
                "imageUri", // 5
                "coupon",     // 6
                "useTax1", // 7
                "useTax2"  // 8
		};

		private final HashMap<Integer, Integer> sStatusImages = new HashMap<Integer, Integer>();

		private class ViewHolder{
			TextView title;
			TextView category;
			TextView quantity;
			TextView quantity_shop;
			TextView price;
			ImageView image;
			ImageView decrease;
			ImageView increase;
			ImageView coupon;
			ImageView status;
			ImageView drag_field;
			ImageView remark_icon;
			LinearLayout prepare_click;
		}

		private void bindView(View view, int statusValue, int pos) {
			// Mode 1 binds every row. Mode 2 skips rows whose stored quantity text is exactly "0",
			// matching the blank placeholder views getView creates for them. A value such as "0.0"
			// does not match and is still bound.
			if((current_mode_ == 1) || ((current_mode_ == 2) && !cursor_.getString(cursor_.getColumnIndex("quantity")).equals("0"))){
				ViewHolder holder = (ViewHolder)view.getTag();

				TextView title = holder.title;
				TextView category = holder.category;
				if(sort_mode_ == 2){
					category.setVisibility(View.INVISIBLE);
				}
				TextView price = holder.price;
				ImageView remark_icon = holder.remark_icon;
				ImageView coupon_icon = holder.coupon;
				TextView quantity;
				ImageView increase;
				ImageView decrease;
				ImageView image = null;
				final int c_position = pos;
				String quantitityStr;
				String sub;

				if(current_mode_ == 1){
					quantity = holder.quantity;
					increase = holder.increase;
					decrease = holder.decrease;
					final ImageView drag_field = holder.drag_field;

					if(3 == sort_mode_){
						drag_field.setVisibility(View.VISIBLE);
					}else{
						drag_field.setVisibility(View.GONE);
					}

					LinearLayout prepare_click = holder.prepare_click;
					prepare_click.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.setSelected(true);
							startProductDetails(c_position);
						}
					});

					try{
						final TextView quantity_ = quantity;
						// The cursor position is captured now because the shared cursor moves to
						// other rows before any click happens.
						increase.setOnClickListener(new OnCounterButtonClickListner(context_, cursor_.getPosition()) {
							@Override
							public void onClick(View v) {
								Double value = Double.valueOf((String) quantity_.getText());
								value = value + 1;
								// Rounds to two decimals and drops a lone ".0". For example, 3.0
								// shows as "3", 2.5 as "2.5" and 2.25 as "2.25".
								String quantitityStr = new Double(SharedFunction.formatDouble(value, 2)).toString();
								String sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);

								if(sub.length() == 1 && sub.equals("0")){
									quantity_.setText(String.valueOf(value.intValue()));
								}else{
									quantity_.setText(quantitityStr);
								}

								// Cancelling the pending save first means rapid taps store only
								// the last value, once 0.5 s pass with no further tap.
								handler_.removeMessages(515);

								Message save_msg = handler_.obtainMessage(515);
								save_msg.obj = value;
								handler_.sendMessageDelayed(save_msg, 500);//0.5 sec delay
							}
						});

						decrease.setOnClickListener(new OnCounterButtonClickListner(context_, cursor_.getPosition()) {
							@Override
							public void onClick(View v) {
								Double value = Double.valueOf((String) quantity_.getText());
								// Quantities above 0 but at most 1 drop straight to 0; for
								// example, 0.5 becomes 0. A tap at 0 sends 513 with the listener's
								// position_ and saves nothing.
								if(value > 0){
									if(value>1){
										value = value - 1;

										String quantitityStr = new Double(SharedFunction.formatDouble(value, 2)).toString();
										String sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);

										if(sub.length() == 1 && sub.equals("0")){
											quantity_.setText(String.valueOf(value.intValue()));
										}else{
											quantity_.setText(quantitityStr);
										}
									}else{// value <=1
										value = 0.0;
										quantity_.setText("0");
									}

									handler_.removeMessages(515);

									Message save_msg = handler_.obtainMessage(515);
									save_msg.obj = value;
									handler_.sendMessageDelayed(save_msg, 500);//0.5 sec delay
								}
								else{//value=0
									Message msg = msg_handler_.obtainMessage(513, position_, 0);
									msg_handler_.sendMessage(msg);
								}
							}
						});

						// The ids are read at bind time, because the cursor will point at another
						// row when the click fires.
						final long product_id = cursor_.getLong(cursor_.getColumnIndex("item"));
						final long item_id = cursor_.getLong(cursor_.getColumnIndex("_id"));
						quantity_.setOnClickListener(new OnCounterButtonClickListner(context_, cursor_.getPosition()) {
							@Override
							public void onClick(View v) {
								// The dialog is built once and reused. The quantity before editing
								// is recorded only on the call that creates it.
								if(edit_quantity_dialog_ == null){
									edit_quantity_before_edition_quantity_ = Double.valueOf(quantity_.getText().toString());
									createEditQuantityDialog(product_id,item_id).show();
								}
								else{
									edit_quantity_dialog_.show();
								}

								// Climbs two parents to reach the row, so this depends on the
								// counter's nesting in groceries_row.
								TextView product_name = (TextView) ((View) v.getParent().getParent())
										.findViewById(R.id.product_info_text_box)
										.findViewById(R.id.product_name);

								String str_title = getString(R.string.edit_quantity_title, product_name.getText());
								edit_quantity_dialog_.setTitle(str_title);
								SharedFunction.showKeyboard(GroceriesListActivity.this);

								((EditText) edit_quantity_dialog_.findViewById((R.id.edit_text_field))).setText(((TextView) v).getText());
								((EditText) edit_quantity_dialog_.findViewById((R.id.edit_text_field))).selectAll();
							}
						});
					}
					catch(StaleDataException sde){
					}

					try{
						Double value = Double.parseDouble(cursor_.getString(cursor_.getColumnIndex("quantity")));
						quantitityStr = new Double(SharedFunction.formatDouble(value, 2)).toString();
						sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);

						if(sub.length() == 1 && sub.equals("0")){
							quantity.setText(String.valueOf(value.intValue()));
						}else{
							quantity.setText(quantitityStr);
						}
					}
					catch(NumberFormatException nfe){
						nfe.printStackTrace();
					}
					catch(NullPointerException npe){
						npe.printStackTrace();
					}
					catch(StaleDataException sde){
						sde.printStackTrace();
					}
				}//current_mode_ == 1
				else{//current_mode_ == 2
					TextView quantity_shop = holder.quantity_shop;
					image = holder.image;
					ImageView status = holder.status;
					try{
						// A status with no map entry unboxes null and throws NullPointerException.
						// The catch leaves the checkbox image unchanged and skips the counter
						// update.
						status.setImageResource(sStatusImages.get(statusValue));
						if (GroceryGadgetApplication.VERSION == 0){
							updateCheckedItemsCounter(statusValue);
						}
					}
					catch(NullPointerException npe){
						npe.printStackTrace();
					}

					status.setOnClickListener(new OnCheckBoxClickListner(view, context_, cursor_));

					// The checkbox is disabled only while isBlock is set in sort mode 4 and
					// isClear is not set.
					if(!isClear) {
						if(isBlock && sort_mode_ == 4) {
							status.setEnabled(false);
						} else {
							status.setEnabled(true);
						}
					} else {
						status.setEnabled(true);
					}

					Double value = Double.parseDouble(cursor_.getString(cursor_.getColumnIndex("quantity")));

					quantitityStr = new Double(SharedFunction.formatDouble(value, 2)).toString();
					sub = quantitityStr.substring(quantitityStr.indexOf(".") + 1);

					if(sub.length() == 1 && sub.equals("0")){
						quantity_shop.setText(String.valueOf(value.intValue()));
					}else{
						quantity_shop.setText(quantitityStr);
					}

				}//current_mode_ == 2

				try{
					Cursor productCursor_;
					String id_product_ = cursor_.getString(cursor_.getColumnIndex("item"));
					// This runs one product query per bound row. The cursor is closed at the end
					// of this block.
					productCursor_ = context_.getContentResolver().query(Products.CONTENT_URI, sProductProjection, "_id=" + id_product_, null, null);

					if(productCursor_ != null){
						productCursor_.moveToFirst();
						title.setText(productCursor_.getString(productCursor_.getColumnIndex("name")));

						if(sort_mode_ != 2){
							String catgr = getCategory(productCursor_, context_);
							category.setText(catgr);
						}

						if(current_mode_ == 2){
							String strPrice = getPrice(productCursor_, context_);
							if(GroceryGadgetApplication.VERSION == 0){
								price.setVisibility(View.INVISIBLE);
							}
							else{
								price.setTextColor(res_.getColor(getColorPrice(id_product_, context_)) );
								price.setText(SharedFunction.setToFormatPrice(strPrice));
							}
						}

						String uri = productCursor_.getString(productCursor_.getColumnIndex("image"));
						if(current_mode_ == 2){
							if(!visible_images_){
								image.setVisibility(View.GONE);
							}
							else{
								image.setVisibility(View.VISIBLE);
								if(!SharedFunction.GetProductImage(uri, image, inflater_.getContext().getContentResolver())){
									image.setImageResource(R.drawable.camera);
								}
							}
						}

						String coupon = productCursor_.getString(productCursor_.getColumnIndex("coupon"));
						String remark = cursor_.getString(cursor_.getColumnIndex("memo"));

						if((coupon != null) && coupon.length() >0){
							coupon_icon.setVisibility(View.VISIBLE);
						} else {
							coupon_icon.setVisibility(View.INVISIBLE);
						}

						if((remark != null) && remark.length() >0){
							remark_icon.setVisibility(View.VISIBLE);
						} else {
							remark_icon.setVisibility(View.INVISIBLE);
						}

						productCursor_.close();
					}
				}
				catch(StaleDataException sde){sde.printStackTrace();}

			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View contentView_ = convertView;
			try{
				// Each entry holds {cursor position, purchase status}, so the list position and
				// the cursor row can differ.
				Integer[] obj = arrList.get(position);
				int pos = obj[0];
				int status = obj[1];

				if((cursor_!=null && cursor_.getCount() > 0)){
					cursor_.moveToPosition(pos);

					if (convertView == null) {

						// Zero-quantity rows in mode 2 become an invisible plain View. Its holder
						// fields come back null, and bindView never touches them.
						if(!((current_mode_ == 1) || ((current_mode_ == 2) && !cursor_.getString(cursor_.getColumnIndex("quantity")).equals("0")))){
							contentView_ = new View(context_);
							contentView_.setVisibility(View.INVISIBLE);
						}
						else{
							contentView_ = inflater_.inflate(R.layout.groceries_row, parent, false);
						}

						ViewHolder holder = new ViewHolder();

						holder.title = (TextView) contentView_.findViewById(R.id.product_name);
						holder.category = (TextView) contentView_.findViewById(R.id.product_category);
						holder.remark_icon = (ImageView) contentView_.findViewById(R.id.product_remarks);
						holder.coupon = (ImageView) contentView_.findViewById(R.id.product_coupon);

						if(current_mode_ == 1) {
							holder.quantity = (TextView) contentView_.findViewById(R.id.product_quantity);
							holder.increase = (ImageView) contentView_.findViewById(R.id.product_increase);
							holder.decrease = (ImageView) contentView_.findViewById(R.id.product_decrease);
							holder.drag_field = (ImageView) contentView_.findViewById(R.id.dragndrop_icon);
							holder.prepare_click = (LinearLayout) contentView_.findViewById(R.id.product_info_text_box);
						} else {
							holder.quantity_shop = (TextView) contentView_.findViewById(R.id.product_quantity_shop);
							holder.price = (TextView) contentView_.findViewById(R.id.product_price);
							holder.status = (ImageView) contentView_.findViewById(R.id.product_checkbox);
							holder.image = (ImageView) contentView_.findViewById(R.id.product_image);
						}
						contentView_.setTag(holder);

					} else {
						ViewHolder tag = (ViewHolder) contentView_.getTag();
					}

					// Keeps the list position most recently passed to getView.
					countBind = position;

					// Column collapsing applies only to inflated rows. The invisible placeholders
					// have no table.
					if(contentView_.getVisibility() == View.VISIBLE){
						TableLayout table = (TableLayout) contentView_.findViewById(R.id.shopping_lists_raw_table);
						if(current_mode_ == 1){
							table.setColumnCollapsed(3, false);
							table.setColumnCollapsed(7, false);
							table.setColumnCollapsed(1, true);
							table.setColumnCollapsed(2, true);
							table.setColumnCollapsed(6, true);
						}
					}

					bindView(contentView_, status, pos);

					// Section headers are drawn only when sort mode 2 groups rows by category, and
					// never on placeholders.
					if((sort_mode_ == 2) &&
							((current_mode_ == 1) || ((current_mode_ == 2) && !cursor_.getString(cursor_.getColumnIndex("quantity")).equals("0")))){
						bindSectionHeader(contentView_, position);
					}

				}
				else{
					contentView_ = new View(context_);
					contentView_.setVisibility(View.INVISIBLE);
				}
			}
			catch(IndexOutOfBoundsException iobe){
				contentView_ = new View(context_);
				iobe.printStackTrace();
			}
			catch(StaleDataException sde){
				contentView_ = new View(context_);
				sde.printStackTrace();
			}
			catch(NullPointerException npe){
				contentView_ = new View(context_);
				npe.printStackTrace();
			}
			catch(IllegalStateException ise){
				contentView_ = new View(context_);
				ise.printStackTrace();
			}

			return contentView_;
		}

		private void bindSectionHeader(View itemView, int position) {
			final int section = getSectionForPosition(position);

			// Only the first row of a section shows the inline header.
			if (getPositionForSection(section) == position) {
				String title = (String) indexer_.getSections()[section];
				setSectionHeader(title, itemView);
			}
		}

		@Override
		public int getItemViewType(int position) {
			// -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, so ListView keeps no scrap for these rows.
			// Rows built for one mode or as placeholders are therefore not handed back for
			// another.
			return -1;
		}

		public void setSectionHeader(String title, View view) {
			TextView header = (TextView)view.findViewById(R.id.header_view_shoppinglist);
			header.setText(title);
			header.setTextSize(14);
			header.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			header.setVisibility(View.VISIBLE);
		}

		private String getPrice(Cursor productCursor,Context context){
			String price = "0.00";
			// Store 1 reads the price from the product itself. Any other store needs a StoreItem
			// row, and if it is missing the price is "0.00".
			if(SORT_SHOP_ID.intValue() == 1){
				price = productCursor.getString(productCursor.getColumnIndex("price"));
			}
			else{
				String id_product = productCursor.getString(productCursor.getColumnIndex("_id"));
				Cursor cursor_storeItem = context.getContentResolver().query(StoreItem.CONTENT_URI,
						null,"item=" + id_product +" AND(store=" + String.valueOf(SORT_SHOP_ID) + ")", null, null);

				if(cursor_storeItem == null){
					return price;
				}
				cursor_storeItem.moveToFirst();
				if(cursor_storeItem.getCount() == 0){
					cursor_storeItem.close();
					return price;
				}
				price = cursor_storeItem.getString(cursor_storeItem.getColumnIndex("price"));
				cursor_storeItem.close();

			}

			// A null price from either source is shown as "0.00".
			if(price==null){price="0.00";}
			return price;
		}

		private String getCategory(Cursor productCursor, Context context){
			String category = context.getString(R.string.empty);
			if(SORT_SHOP_ID.intValue() == 1){
				category = productCursor.getString(productCursor.getColumnIndex("category"));
			}
			else{
				String id_product = productCursor.getString(productCursor.getColumnIndex("_id"));
				Cursor cursor_storeItem = context.getContentResolver().query(StoreItem.CONTENT_URI,
						null,"item=" + id_product +" AND(store=" + String.valueOf(SORT_SHOP_ID) + ")", null, null);

				if(cursor_storeItem == null){
					return category;
				}
				cursor_storeItem.moveToFirst();
				if(cursor_storeItem.getCount() == 0){
					cursor_storeItem.close();
					return category;
				}
				category = cursor_storeItem.getString(cursor_storeItem.getColumnIndex("category"));
				cursor_storeItem.close();
			}

			// A missing or empty category falls back to the R.string.empty text.
			if(category==null || category.length()==0){category = context.getString(R.string.empty);}
			return category;
		}

		/**
		 * Returns white when there is no StoreItem row for the current store, when only the
		 * default store has one, or when the current price is 0. Otherwise it returns red if any
		 * store other than 1 has a lower positive price, and green if none does. For example, 2.50
		 * here against 1.99 elsewhere gives red.
		 */
		private int getColorPrice(String id_product, Context context){
			int color = R.color.white;
			double current_price;
			Cursor cursor_storeItem;

			if(id_product==null || id_product.length()==0 || context ==null) return color;

			cursor_storeItem = context.getContentResolver().query(StoreItem.CONTENT_URI,
					null,"item=" + id_product +" AND(store=" + String.valueOf(SORT_SHOP_ID) + ")", null, null);

			if(cursor_storeItem == null){return color;}
			cursor_storeItem.moveToFirst();

			if(cursor_storeItem.getCount()==0){
				cursor_storeItem.close();
				return color;
			}

			if(cursor_storeItem.getCount()==1 && SORT_SHOP_ID == 1)//if current store found only in default store
			{
				cursor_storeItem.close();
				return color;//then current store price = default price, not color
			}

			current_price = cursor_storeItem.getDouble(cursor_storeItem.getColumnIndex("price"));
			if(current_price == 0)
			{
				cursor_storeItem.close();
				return color;
			}

			cursor_storeItem.close();

			cursor_storeItem = context.getContentResolver().query(StoreItem.CONTENT_URI,
					null,"item=" + id_product +" AND(store <> 1)", null, null);

			if(cursor_storeItem == null){return color;}
			cursor_storeItem.moveToFirst();

			double price;
			do{
				price = cursor_storeItem.getDouble(cursor_storeItem.getColumnIndex("price"));

				// A price of 0 counts as unset and never makes a row red. An equal price also does
				// not.
				if(price < current_price && price > 0){
					cursor_storeItem.close();
					return R.color.red;
				}
			}
			while(cursor_storeItem.moveToNext());

			cursor_storeItem.close();
			return R.color.green;
		}

		@Override
		public int getPositionForSection(int section) {
			return indexer_.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return indexer_.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			// With no indexer yet, a single blank section keeps fast-scroll callers from failing.
			// The other indexer methods dereference indexer_ directly.
			return indexer_ == null ? new String[]{" "} : indexer_.getSections();
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
			TextView from_section = (TextView) header.findViewById(R.id.header_text);

			int section = getSectionForPosition(position);
			// A section of -1 leaves the header's previous text in place.
			if (section != -1) {
				String title = (String) indexer_.getSections()[section];
				from_section.setText(title);
			}
		}

		//section header state: 0 gone, 1 visible, 2 pushed up
		@Override
		public int getPinnedHeaderState(int position) {
			if (indexer_ == null || this.cursor_ == null) {
				return 0;
			}

			int realPosition = position;
			if (realPosition < 0) {
				return 0;
			}

			final int section = getSectionForPosition(realPosition);
			final int nextSectionPosition = getPositionForSection(section + 1);

			// State 2 covers the row just before the next section starts, so the pinned header is
			// pushed up. For example, if the next section starts at 10, position 9 gives 2 and
			// positions 0 to 8 give 1.
			return (nextSectionPosition != -1 && realPosition == nextSectionPosition - 1) ? 2 : 1;
		}

		/**
		 * Purchase status cycles 1 → 2 → 4 → 1. When VERSION is 0, the counter receives -2 or -4
		 * on the first two steps. Any other status throws.
		 */
		private int getNextPurchaseStatus(int status) {
			switch (status) {
			case 1:
				if(GroceryGadgetApplication.VERSION == 0)
					updateCheckedItemsCounter(-2);
				return 2;
			case 2:
				if(GroceryGadgetApplication.VERSION == 0)
					updateCheckedItemsCounter(-4);
				return 4;
			case 4:
				return 1;
			}
			throw new IllegalArgumentException("Unknown item status");
		}

	}

}
