package com.soldevel.android.grocerygadget.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.Sorting;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import java.util.ArrayList;
import java.util.HashMap;

public class GroceriesListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ContextMenuDialog.OnItemClickListener, AbsListView.OnScrollListener
{
	private static long list_id_;
	private static Integer SORT_SHOP_ID = Integer.valueOf(1);
	private static Context context_;
	private static int currentCheckItem = 0;  // current position of check item
	private static int countCheckItem = -1;  // count of checked item

	private static Object[][] queueCheckItem = new Object[12][];  // maximum 12 checked item as queue
	private static HashMap<Integer, Integer> saveStatus = new HashMap<Integer, Integer>();
	public static boolean isAnimate = false;
	private static boolean isBlock = false;
	private static boolean isPause = false;
	private static boolean isClear = false;  // force finish animate
	private static boolean isNotChange = false; // force don't change position of checked item
	private static boolean is_waiting_for_update_ = false;
	private static int lastPos = -1;
	private static int curPos = -1;
	
	public static Handler msg_handler_;
	private static ArrayList<Integer[]> arrList = null;
	private static ImageView flyingCell;
	private Cursor groceries_cursor_ = null;

	public class GroceriesAdapter extends BaseAdapter
	  	implements SectionIndexer, TouchInterceptorPlusPinnedHeader.PinnedHeaderAdapter
	{
		private Context context_;
		private Cursor cursor_;

		public class OnCheckBoxClickListner implements View.OnClickListener
		{
			private Handler handler_;
			private Cursor cursor_;
			private Context context_;
			private View view_;

			/**
			 * Clears the check queue and writes the saved purchaseStatus and sequenceStatus back
			 * for every row whose status no longer matches the arrList snapshot, then rebuilds the
			 * snapshot. arrList must be non-null here, or the loop throws.
			 */
			private void resetQueue() {
				currentCheckItem = 0;
				countCheckItem = -1;
				// A new 12-slot array replaces the old one, so slots still referenced elsewhere
				// are not changed.
				queueCheckItem = new Object[12][];  // maximum 12 checked item as queue
				saveStatus = new HashMap<Integer, Integer>();
				isBlock = false;
				
				// Each entry is {cursor position, purchaseStatus, sequenceStatus} as taken at the
				// last rebuild below.
				for (Integer[] ii : arrList) {
					cursor_.moveToPosition(ii[0]);
					int status = cursor_.getInt(cursor_.getColumnIndex("purchaseStatus"));
					
					if (status != ii[1]) {
						long id_product = cursor_.getLong(cursor_.getColumnIndex("item"));
						int seq_pref = cursor_.getInt(cursor_.getColumnIndex("sequence"));
						long id = cursor_.getLong(cursor_.getColumnIndex("_id"));
						Uri uri = ContentUris.withAppendedId(ShoppingListItems.CONTENT_URI, id);
						ContentValues values = new ContentValues();
						values.put("purchaseStatus", ii[1]);
		        		context_.getContentResolver().update(
								uri,
								values,
								null,
								null);
		        		values.clear();
		        		
		        		// SORT_SHOP_ID is unboxed here, so this compares the number, not the
		        		// Integer object.
		        		if (SORT_SHOP_ID == 1) {
		            		values.put("sequenceStatus", ii[2]);
		            		context_.getContentResolver().update(
									uri,
									values,
									null,
									null);
		        		} else {

							int current_seq_status = cursor_.getInt(cursor_.getColumnIndex("sequenceStatus"));
							
							// A row restored to a status other than 1 goes after every other row:
							// with other values 0..4 it gets 5, and with none it gets 0.
							if (ii[1] != 1) {
								Cursor cursor_seq;
					    		int max = -1;
								cursor_seq = context_.getContentResolver().query(
										ShoppingListItems.CONTENT_URI,
										null,
										"shoppingList = "+list_id_+" AND (sequenceStatus <> "+current_seq_status+")",
										null,
								  		"sequenceStatus");
					    		// Rows are ordered by sequenceStatus ascending, so the last row
					    		// holds the largest value.
					    		if (cursor_seq.moveToLast()) {
					    			max = cursor_seq.getInt(cursor_seq.getColumnIndex("sequenceStatus"));
					    		}

					    		max++;
					    		
								// update sortstatus in shoppinglistitem table
								values.put("sequenceStatus", max);
								
								if (cursor_seq != null)
									cursor_seq.close();
							} else {
								Cursor cursor_seq;
								// A row restored to status 1 is placed right after the nearest
								// item earlier in sequence with a lower sequenceStatus. A
								// predecessor at 3 gives 4, and no predecessor gives 0.
								cursor_seq = context_.getContentResolver().query(
										ShoppingListItems.CONTENT_URI,
										null,
										"shoppingList = "+list_id_+" AND (sequence < "+seq_pref+") AND (sequenceStatus < "+current_seq_status+")",
										null,
								  		"sequence");
								int seq = -1;
					    		if (cursor_seq.moveToLast())
					    			seq = cursor_seq.getInt(cursor_seq.getColumnIndex("sequenceStatus"));
					    		
					    		seq++;
					    		
								// update sortstatus in shoppinglistitem table
								values.put("sequenceStatus", seq);
								
								if (cursor_seq != null)
									cursor_seq.close();
							}
							
		            		context_.getContentResolver().update(
									uri,
									values,
									null,
									null);

							cursor_.moveToPosition(ii[0]);
							
		            		id = cursor_.getLong(cursor_.getColumnIndex("_idStore"));
							uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, id);
							// put replaces the sequenceStatus computed above, so the StoreItem row
							// gets the saved value ii[2], unlike the shopping list row.
							values.put("sequenceStatus", ii[2]);
		            		context_.getContentResolver().update(
									uri,
									values,
									null,
									null);
		        		}

					    // find product in storeitem that should be updated        		        		
					    Cursor cursor_add = context_.getContentResolver().query(
								StoreItem.CONTENT_URI,
								null,
								"item = "+id_product,
								null,
								null);
					    if (cursor_add.moveToFirst()) {
				    		do {
				    			// only the entries of the other stores are updated
				    			int shop = cursor_add.getInt(cursor_add.getColumnIndex("store"));
			    				// Store 1 and the current sorting store are skipped. Each other
			    				// store holding this product gets its own position, computed from
			    				// that store's rows.
			    				if ((shop != 1) && (shop != SORT_SHOP_ID)) {
					    			int cur_seq_status = cursor_add.getInt(cursor_add.getColumnIndex("sequenceStatus"));
					    			long _id = cursor_add.getLong(cursor_add.getColumnIndex("_id"));
					    			Cursor cursor_shop = context_.getContentResolver().query(
											StoreItem.CONTENT_URI,
											null,
											"store = "+shop+" AND (sequenceStatus <> "+cur_seq_status+")",
											null,
											"sequenceStatus");
					        		int max = -1;
				    				if (cursor_shop.moveToLast()) {
				    					max = cursor_shop.getInt(cursor_shop.getColumnIndex("sequenceStatus"));
				    				}
				    				if (cursor_shop != null)
				    					cursor_shop.close();
			    					
				    				uri = ContentUris.withAppendedId(StoreItem.CONTENT_URI, _id);
			    					values.clear();
				    				if (ii[1] != 1) {
				    					max++;
							    		values.put("sequenceStatus", max);
				    				} else {
				    					
								        // This is the same predecessor rule as above, but it uses
								        // this store's STOREITEM.sequenceStatus, joined through
								        // the shopping list and products.
								        String selection = "shoppingList="+list_id_+" AND (SHOPPINGLISTITEM.item = PRODUCTS._ID) AND ("
								        		+"SHOPPINGLISTITEM.item = STOREITEM.item) AND (SHOPPINGLISTITEM.sequence < "+seq_pref+") AND (STOREITEM."
								        		+"sequenceStatus < "+cur_seq_status+") AND (STOREITEM.store = "+shop+")";
										Cursor cursor_seq = context_.getContentResolver().query(
												Sorting.CONTENT_URI_THREE_TABLES,
												sSortingProjectionAisle,
												selection,
												null,
										  		"SHOPPINGLISTITEM.sequence");			
										int seq = -1;
							    		if (cursor_seq.moveToLast())
							    			seq = cursor_seq.getInt(cursor_seq.getColumnIndex("sequenceStatus"));
							    		
							    		seq++;
							    		
										// update sortstatus in storeitem table
							    		values.put("sequenceStatus", seq);
										
										if (cursor_seq != null)
											cursor_seq.close();
				    				}
					        		context_.getContentResolver().update(
											uri,
											values,
											null,
											null);
			    				}
					    	} while (cursor_add.moveToNext());
					    }
						if (cursor_add != null)
							cursor_add.close();
					}
				}
				
				
    			// The snapshot is rebuilt from the requeried cursor, so later resets compare
    			// against the state just written.
    			groceries_cursor_.requery();
    			if (groceries_cursor_.moveToFirst()) {
    				if (groceries_cursor_.getCount() <= 0)
						return;
					arrList = new ArrayList<Integer[]>();
					do {
					    int threadID = groceries_cursor_.getPosition();
				    	int status = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("purchaseStatus"));
				    	int seq = groceries_cursor_.getInt(groceries_cursor_.getColumnIndex("sequenceStatus"));
				    	arrList.add(new Integer[]{threadID, status, seq});
					} while (groceries_cursor_.moveToNext());
    			}

				isAnimate = false;

				// A pending update message is sent only once, after animation has stopped.
				if (is_waiting_for_update_)
				{
					msg_handler_.sendEmptyMessage(0x202);
					is_waiting_for_update_ = false;
				}
		    	((GroceriesListActivity)context_).notifyDataSetChanged();
			}

			private class AnimateListener implements Animation.AnimationListener {
				private boolean isUp = false;
				private Context context;
				private ContentValues values;
				private String id_product;
				private Uri uri;
				private ContentValues val;
				private int seq;
				private int top;
				public AnimateListener(Context context, ContentValues values, String id_product, Uri uri, ContentValues val, int seq, boolean isUp, int top) {
					this.context = context;
					this.values = values;
					this.id_product = id_product;
					this.uri = uri;
					this.val = val;
					this.isUp = isUp;
					this.seq = seq;
					this.top = top;
				}

			    @Override
				public void onAnimationEnd(Animation animation)
			    {
			    	try {
			    		flyingCell.setVisibility(View.INVISIBLE);

			        	if (!isPause) {
			        		int position = new Integer(values.get("positionArr").toString());

			        		if (!isNotChange) {
			        			// The entry is inserted one below the sequence at its target
			        			// position, which shifts later entries down by one. Otherwise it
			        			// is appended with the maximum sequence.
			        			if (isUp) {
					        		int seq = getSequence(position);
					        		seq--;
			        				arrList.add(position,new Integer[]{new Integer(values.get("position").toString()).intValue(), new Integer(values.get("status").toString()).intValue(), seq});
					        	} else {
					        		int seq = getMaxSeq();
					        		arrList.add(new Integer[]{new Integer(values.get("position").toString()).intValue(), new Integer(values.get("status").toString()).intValue(), seq});
					        	}
			        		}
			        		
			        		GroceriesAdapter.this.notifyDataSetChanged();
		        			// This frees the slot of the item that just finished. Any remaining
		        			// non-null slot means more work is queued.
		        			queueCheckItem[currentCheckItem] = null;
		        			// isNotChange ends only when curPos is exactly one past lastPos.
		        			if (curPos == lastPos + 1)
		        				isNotChange = false;

		        			boolean isNotClear = false;
		        			for (int k=0; k < queueCheckItem.length; k++) {
		        				if (queueCheckItem[k] != null) {
		        					isNotClear = true;
		        					break;
		        				}
		        			}
		        			
		        			if (!isClear) {
			        			if (isNotClear) {
			        				if (!isNotChange) {
				        				UpdateTop("insert", top, view_.getHeight());
			        				}
			        				// continue with the next queued item
			        				currentCheckItem = getNextCheckItem();
				        			// Slot [2] holds the Uri and slot [3] holds the ContentValues
				        			// of a queued check.
				        			uri = (Uri)queueCheckItem[currentCheckItem][2];
				        			values = (ContentValues)queueCheckItem[currentCheckItem][3];
				        			// The timer only serves as a 300 ms delay before the next
				        			// animation, so onTick does nothing. onFinish reads uri and
				        			// values from the listener's fields when it fires.
				        			CountDownTimer countDownTimer = new CountDownTimer(300, 1) {
										@Override
										public void onTick(long millisUntilFinished) {
										}

										@Override
										public void onFinish() {
											try {
												if (!isNotChange) { 
													animateFlyingCell(uri, values);
												} else { 
													animateFlyingCellNotChange(uri, values);
												}
											} catch (Exception e) {
												GroceryGadgetLog.Log("ERROR: GroceriesListActivity onAnimationEnd(): animateFlyingCell() or animateFlyingCellNotChange() failed: " + e.toString());
												// Any failure here breaks the sort order through
												// breakSortStatusOrder instead of leaving the queue
												// half-run.
												GroceriesListActivity.this.breakSortStatusOrder(true, e);
											}
										}
									};
								countDownTimer.start();
			        			} else {
		        					// With the queue empty, or after a forced clear, message 1 is
		        					// posted after the same 300 ms delay.
		        					Message msg = handler_.obtainMessage(1);
		        					handler_.sendMessageDelayed(msg, 300);
			        			}
		        			} else {
		        				Message msg = handler_.obtainMessage(1);
		        				handler_.sendMessageDelayed(msg, 300);
		        			}
			        	}
			    	} catch (Exception e) {
						GroceryGadgetLog.Log("ERROR: GroceriesListActivity onAnimationEnd(): onAnimationEnd() failed: " + e.toString());
						GroceriesListActivity.this.breakSortStatusOrder(true, e);
					}

			    }

			    @Override
				public void onAnimationRepeat(Animation animation) {
			    }
		
			    @Override
				public void onAnimationStart(Animation animation) {
			    }
			}
			
			public class AnimateThread extends Thread
			{
				private Context context;
				private Animation anim;
				public AnimateThread ( Context context ) {
					this.context = context;
				}
		
				public void setParam(int firstVisiblePosition, int y, ContentValues values, String id_product, Uri uri, ContentValues val, int seq, boolean isUp) throws Exception {
					// With isNotChange the duration is 0, so the cell jumps straight to y without
					// a visible flight.
					int time = 250;
					if (isNotChange)
						time = 0;
					
					// Only Y moves, from firstVisiblePosition to y. The listener keeps y as top
					// for UpdateTop.
					anim = new TranslateAnimation(0, 0, firstVisiblePosition, y);
					anim.setAnimationListener(new AnimateListener(context, values, id_product, uri, val, seq, isUp, y));
					anim.setDuration(time);
					anim.setInterpolator(AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_interpolator));

				}
		
			    @Override
				public synchronized void start() {
			    	flyingCell.setVisibility(View.VISIBLE);
			        flyingCell.startAnimation(anim);
			    }
			}
		}
	}
}
