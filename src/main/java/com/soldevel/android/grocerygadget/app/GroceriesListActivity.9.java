package com.soldevel.android.grocerygadget.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.database.ShoppingListItems;
import com.soldevel.android.grocerygadget.database.StoreItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GroceriesListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
                                                                   AdapterView.OnItemLongClickListener,
                                                                   ContextMenuDialog.OnItemClickListener,
                                                                   AbsListView.OnScrollListener
{
	/**
	 * Each entry: [0] cursor position, [1] status, [2] sequence.
	 */
	private static ArrayList<Integer[]> arrList;
	static GroceriesAdapter.OnCheckBoxClickListner.AnimateThread at;
	private static Context context_;
	private static ImageView flyingCell;
	private static ListView list_add_;
	private static long list_id_;
	public static final String[] sProjection = 
		{"_id",
		 "item",
		 "memo",
		 "purchaseStatus",
		 "quantity",
		 "shoppingList",
		 "sequence",
		 "sequenceStatus"};	
	private static Integer SORT_SHOP_ID = 1;
	private static int offset = 0;
	
	private static int currentCheckItem = 0;
	// Each queued entry: [0] list position, [1] cell bitmap, [2] uri, [3] content values, [4] top of the cell
	private static Object[][] queueCheckItem = new Object[12][];
	/**
	 * Maps a queued list position to its check status; 1 marks a checked row.
	 */
	private static HashMap<Integer, Integer> saveStatus = new HashMap<Integer, Integer>();
	private static boolean isPause = false; 
	private static boolean isNotChange = false;
	/**
	 * -1 means unset; isChangeList recomputes firstPos and lastPos on every call.
	 */
	private static int firstPos = -1;
	private static int lastPos = -1;
	private static int curPos = -1;

	public class GroceriesAdapter  extends BaseAdapter implements SectionIndexer,
			TouchInterceptorPlusPinnedHeader.PinnedHeaderAdapter {
		private Cursor cursor_;
		private Context context_;

		public class OnCheckBoxClickListner implements View.OnClickListener {
			
			private Context context_;
			private Cursor cursor_;
			private View view_;

			
			/**
			 * Returns false only when the current queued row sits at either end of a run of
			 * consecutive queued positions that ends on the last visible row. Otherwise it returns
			 * true, including when fewer than two positions are saved.
			 */
			private boolean isChangeList() {
				int[] posArr;
				int count = 0;
				Set<Map.Entry<Integer, Integer>> set = saveStatus.entrySet();
				posArr = new int[set.size()];
				firstPos = -1;
				lastPos = -1;
				for(Map.Entry<Integer, Integer> me : set) {
					int pos = me.getKey();
					
					posArr[count] = pos;
					count++;
				}
				count = 0;
				Arrays.sort(posArr);
				for(int i=1; i < posArr.length; i++) {
					if(posArr[i] == 0) break;
					count++;
				}
				if(count != 0) {
					lastPos = posArr[count];
					// offset plus child count minus one is taken as the last visible position, so
					// the run must end on the bottom row.
					if(lastPos != (offset + list_add_.getChildCount() - 1) ) {
						return true;
					}
					// Walks down from the largest key while keys stay consecutive and the upper
					// one's status is not 1. With keys {5,6,7}, offset 0, 8 children and no status
					// 1, firstPos becomes 5.
					for(int i=count; i > 0; i--) {
						if((posArr[i-1]==posArr[i]-1) && (saveStatus.get(posArr[i])!=1)) {
							firstPos = posArr[i-1];
						}
						else break;
					}
					if(firstPos == -1) return true;
					return !((lastPos == (Integer) queueCheckItem[currentCheckItem][0]) || (firstPos == (Integer) queueCheckItem[currentCheckItem][0]));
				}
				
				return true;
				
			}


			private ContentValues getValues(int position, int posArrAdd) {
				ContentValues values = new ContentValues();
				int pos;
				int status;
				int seq;
				Integer[] obj = arrList.get(position);
				pos = (int)obj[0];
				status = (int)obj[1];
				seq= (int)obj[2];
				values.put("position", pos);
				values.put("status", status);
				values.put("seq", seq);
				values.put("positionArr", posArrAdd);
				
				return values;
			}

			
			private void setFlyImage() {
				Bitmap cellBitmap;
				
				cellBitmap = (Bitmap) queueCheckItem[currentCheckItem][1];
				flyingCell.setBackgroundColor(flyingCell.getResources().getColor(R.color.flying_cell_background));
				flyingCell.setImageBitmap(cellBitmap);
			}
			
			
			private void UpdateTop(String action, int top, int height) {
				int status;
				int[] arrStatus = new int[12];
				int[] arrPos = new int[12];
				int count = 0;
				
				// Compared by reference. Only the interned literals "delete" and "insert" match.
				if(action=="delete") { 
					// Cells whose top is below the removed cell move up by height. Top 300 with
					// height 60 becomes 240.
					for(int i=0; i < queueCheckItem.length; i++) {
						if(queueCheckItem[i] == null) continue;
						if((int)queueCheckItem[i][4] > top) {
							status = (int)saveStatus.get(queueCheckItem[i][0]);
							saveStatus.remove(queueCheckItem[i][0]);
							queueCheckItem[i][4] = (Integer)queueCheckItem[i][4] - height;
							arrStatus[count] = status;
							arrPos[count] = (int)queueCheckItem[i][0];
							count++;
						}
					}
					for(int i=0; i < count; i++) {
						saveStatus.put(arrPos[i], arrStatus[i]);
					}
				}
				if(action=="insert") { 
					// For an insert, cells at or below top move down by height, walking the slots
					// from last to first.
					for(int i = queueCheckItem.length-1; i >= 0; i--) {
						if(queueCheckItem[i] == null) continue;
						if((int)queueCheckItem[i][4] >= top) {
							status = (int)saveStatus.get(queueCheckItem[i][0]);
							saveStatus.remove(queueCheckItem[i][0]);
							queueCheckItem[i][4] = (Integer)queueCheckItem[i][4] + height;
							arrStatus[count] = status;
							arrPos[count] = (int)queueCheckItem[i][0];
							count++;
						}
					}	
					for(int i=0; i < count; i++) {
						saveStatus.put(arrPos[i], arrStatus[i]);
					}
				}
			}


			private void animateFlyingCellNotChange(Uri uri, ContentValues val) throws Exception{
				// Skips while paused, or when the current position is the one right after the
				// saved run.
				if((isPause) || ((lastPos+1)==curPos)) return;
				isNotChange = true;
				int position = (int)queueCheckItem[currentCheckItem][0];
				int t = (int)queueCheckItem[currentCheckItem][4];
				Cursor shopListItems = GroceriesAdapter.this.getCursor();
				shopListItems.moveToPosition(position);
				String id_product = shopListItems.getString(shopListItems.getColumnIndex("item"));
				shopListItems.close();
				Cursor c = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, sProjection, "item="+id_product+" AND (shoppingList = "+ list_id_ +")", null, null);
				if(c==null) return;
				
				setFlyImage();
				int posArr = this.getPosArr(position);
				ContentValues values = this.getValues(posArr, -1);	
				
				arrList.remove(posArr);
				
				GroceriesAdapter.this.notifyDataSetChanged();
				
				saveStatus.remove(position);
				// Start and end tops are equal, so the cell does not travel vertically.
				at.setParam(t, t, values, id_product, uri, val, 0, false);
				curPos++;
				at.setName("AnimThread");
				at.start();
			}

			private void animateFlyingCell(Uri uri, ContentValues val) throws Exception{
				// This local shadows the static isNotChange, so this method never changes the
				// field.
				boolean isNotChange = false;
				if(isPause) return; 
				Uri uString;
				
				int position = (int)queueCheckItem[currentCheckItem][0];
				this.cursor_.moveToPosition(position);
				if((int)saveStatus.get(position) == 1) {
					// A checked row already at position 0 has nowhere to fly. It is dropped and
					// the next queued row is processed, or the queue is reset when none is left.
					if(position == 0) {
						queueCheckItem[currentCheckItem] = null;
						saveStatus.remove(position);
						boolean isNotClear = false;
						for(int i=0; i < queueCheckItem.length; i++) {
							if(queueCheckItem[i] != null) {
								isNotClear = true;
								break;
							}
						}
						if(isNotClear) {
							currentCheckItem = getNextCheckItem();
							uString = (Uri) queueCheckItem[currentCheckItem][2];
							ContentValues values = (ContentValues) queueCheckItem[currentCheckItem][3];
							try {
								animateFlyingCell(uString, values);
							} catch (Exception e) {
								GroceryGadgetLog.Log("ERROR: GroceriesListActivity animateFlyingCell(): animateFlyingCell() failed: uries = " + uString.toString() + " values = " + values.toString() + ": " + e.toString());
								GroceriesListActivity.this.breakSortStatusOrder(true, e);
							}
						}
						else {		
							resetQueue();
						}	
					}
					else {
						int t = (int)queueCheckItem[currentCheckItem][4];
						int seq = new Integer(this.cursor_.getString(this.cursor_.getColumnIndex("sequence")));
						int[] sortArr = null;
						sortArr = createArraySequence(position, this.cursor_.getString(this.cursor_.getColumnIndex("item")));
						
						boolean f = false;
						int yLastCell;
						int posArr_add=0;
						if(offset != 0) {
							// Without a greater sequence the target defaults to the first child's
							// top, or two row heights above it when the list is scrolled.
							yLastCell = list_add_.getChildAt(0).getTop() - list_add_.getChildAt(0).getHeight() * 2;
						}	 
						else {
							yLastCell = list_add_.getChildAt(0).getTop();
						}	
						// getChildAt(i) indexes visible rows, so the i-th collected sequence is
						// taken to be the i-th visible child. With no greater sequence, the cell
						// goes below the last one.
						if(sortArr !=null && sortArr.length!=0) {
							for (int i = 0; i < sortArr.length; i++) {
								if(sortArr[i] > seq) {
									yLastCell = list_add_.getChildAt(i).getTop();
									posArr_add = i;
									f = true;
									break;
								}
								f = false;
							}
							if(!f) {
								posArr_add = sortArr.length;
								yLastCell = list_add_.getChildAt(sortArr.length).getTop();
							}
						}	
						// A target within 3 px of the cell's current top counts as no move. With
						// target 240 and top 242 the row is dequeued without animating.
						if( (yLastCell-3<t) && (yLastCell+3>t) ) isNotChange = true;
						this.cursor_.moveToPosition(position);
						String id_product = this.cursor_.getString(this.cursor_.getColumnIndex("item"));
						Cursor c = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, sProjection, "item="+id_product+" AND (shoppingList = "+ list_id_ +")", null, null);
						if(c!=null) {
							if(isNotChange) {
								saveStatus.remove(position);
								queueCheckItem[currentCheckItem] = null;
								boolean isNotClear = false;
								for(int i=0; i < queueCheckItem.length; i++) {
									if(queueCheckItem[i] != null) {
										isNotClear = true;
										break;
									}
								}
								if(isNotClear) {
									currentCheckItem = getNextCheckItem();
									uString = (Uri) queueCheckItem[currentCheckItem][2];
									ContentValues values = (ContentValues) queueCheckItem[currentCheckItem][3];
									try {
										animateFlyingCell(uString, values);
									} catch (Exception e) {
										GroceryGadgetLog.Log("ERROR: GroceriesListActivity animateFlyingCell(): animateFlyingCell() failed: uries = " + uString.toString() + " values = " + values.toString() + ": " + e.toString());
										GroceriesListActivity.this.breakSortStatusOrder(true, e);
									}
								}
								else {		
									resetQueue();
								}		
							}	
							else {
								setFlyImage();
								int posArr = this.getPosArr(position);
								ContentValues values = this.getValues(posArr, posArr_add);	
						
								// The entry is taken out of arrList before notifyDataSetChanged so
								// the adapter drops the row while the flying image stands in for
								// it.
								arrList.remove(posArr);
						
								GroceriesAdapter.this.notifyDataSetChanged();
						
								saveStatus.remove(position);
								// Queued cells below the removed one move up by its height before
								// the animation uses their stored tops.
								UpdateTop("delete", t, this.view_.getHeight());
								at.setParam(t, yLastCell, values, id_product, uri, val, seq, true);
								at.setName("AnimThread");
								at.start();
							}	
						}
						c.close();
					}	
				}
				else {	
					cursor_.moveToPosition(position);							
					// With a single row there is nothing to move below, so the queue is cleared.
					if(cursor_.getCount()==1) {
						saveStatus.remove(position);
						queueCheckItem[currentCheckItem] = null;
						resetQueue();
						return;
					}	
					int t = (int)queueCheckItem[currentCheckItem][4];
					// An unchecked row flies to the bottom of the second-to-last child. When the
					// cursor has more rows than are visible, it goes one row height past the last
					// child.
					int yLastCell = list_add_.getChildAt(list_add_.getChildCount()-2).getBottom();
					if(cursor_.getCount() > list_add_.getChildCount()) {
						yLastCell = list_add_.getChildAt(list_add_.getChildCount()-1).getBottom() + 
							list_add_.getChildAt(list_add_.getChildCount()-1).getHeight();
					}	
					if( (yLastCell-3<t) && (yLastCell+3>t) ) isNotChange = true;
					cursor_.moveToPosition(position);
					String id_product = cursor_.getString(cursor_.getColumnIndex("item"));
					Cursor c = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, sProjection, "item="+id_product+" AND (shoppingList = "+ list_id_ +")", null, null);
					if(c!=null) {
						if(isNotChange) {
							queueCheckItem[currentCheckItem] = null;
							saveStatus.remove(position);
							boolean isNotClear = false;
							for(int i=0; i < queueCheckItem.length; i++) {
								if(queueCheckItem[i] != null) {
									isNotClear = true;
									break;
								}
							}
							if(isNotClear) {
								currentCheckItem = getNextCheckItem();
								uString = (Uri) queueCheckItem[currentCheckItem][2];
								ContentValues values = (ContentValues) queueCheckItem[currentCheckItem][3];
								try {
									animateFlyingCell(uString, values);
								} catch (Exception e) {
									GroceryGadgetLog.Log("ERROR: GroceriesListActivity animateFlyingCell(): animateFlyingCell() failed: uries = " + uString.toString() + " values = " + values.toString() + ": " + e.toString());
									GroceriesListActivity.this.breakSortStatusOrder(true, e);
								}
							}
							else {		
								resetQueue();
							}	
						}	
						else {
							setFlyImage();
							int posArr = this.getPosArr(position);
							ContentValues values = this.getValues(posArr, -1);	
					
							arrList.remove(posArr);
					
							GroceriesAdapter.this.notifyDataSetChanged();
					
							saveStatus.remove(position);
							UpdateTop("delete", t, this.view_.getHeight());
							at.setParam(t, yLastCell, values, id_product, uri, val, 0, false);
							at.setName("AnimThread");
							at.start();
						}	
					}
					c.close();
				}		
			} 
			
			/**
			 * Collects, in arrList order, the sequences of status-1 entries before index "to",
			 * skipping rows for the same item.
			 */
			private int[] createArraySequence(int to, String item) {
				Iterator<Integer> seqAll;
				String item_check;
				
				ArrayList<Integer> vector = new ArrayList<Integer>();
				
				for(int i = 0; i < to; i++)
				{
					Integer[] obj = arrList.get(i);
					int pos = (int)obj[0];
					int status = (int)obj[1];
					if(status == 1) {
						cursor_.moveToPosition(pos);
						item_check = cursor_.getString(cursor_.getColumnIndex("item"));
						if(!item_check.equals(item)) {
							vector.add(new Integer(cursor_.getString(cursor_.getColumnIndex("sequence"))));
						}	
					}	
				}
				seqAll = vector.iterator();
				int[] arrSeq = new int[vector.size()];
				int count = 0;
				while(seqAll.hasNext())
				{
					arrSeq[count]=(int)seqAll.next();
					count++;
				} 
				
				return arrSeq;
			}


			/**
			 * Returns -1 when no entry refers to that cursor position.
			 */
			private int getPosArr(int posCursor) {
				int posArr=-1;
				
				for(int i = 0; i < arrList.size(); i++)
				{
					Integer[] obj = arrList.get(i);
					int pos = (int)obj[0];
					if(pos == posCursor){posArr=i;break;}
				}	
				
				return posArr;
			}
			
			/**
			 * One more than the largest sequence. Sequences 2, 5, 3 give 6, and an empty list
			 * gives 0.
			 */
			private int getMaxSeq() {
				int max = -1;
				
				for(int i = 0; i < arrList.size(); i++)
				{
					Integer[] obj = arrList.get(i);
					int seq = (int)obj[2];
					if(seq > max) {
						max = seq;
					}	
				}
				max++;
				
				return max;
			}


			/**
			 * True only if an entry before position already uses this sequence.
			 */
			private boolean findSequence(int sequence, int position) {
				
				boolean flag = false;
				
				int i = 0;
				for (Integer[] obj: arrList) {
					if(i < position) {
						if((int)obj[2] == sequence) {
							flag = true;
							break;
						}
					}    
					i++;
				}
				
				return flag;
			}
			
			
			/**
			 * Adds one to the sequence of the entry at position and of every entry after it, so
			 * the order among them is kept.
			 */
			private void changeSequence(int position) {
				int i = 0;
				for (Integer[] obj: arrList) {
					if(i >= position) {
						obj[2] = (int)obj[2] + 1; 
						arrList.set(i, obj);
					}	
					i++;
				}
			}
			
			/**
			 * Returns the sequence read before any shift. For sequences [0,1,1], getSequence(2)
			 * bumps entry 2 to 2 but returns 1.
			 */
			private int getSequence(int position) {
				int seq = (int)arrList.get(position)[2];
				if(findSequence(seq, position)) changeSequence(position);
				return seq;
			}
			
			
			private int getMaxSeqShop() {
				int maxSeq = 0;
				
				String sortOrder = "sequenceStatus";
				Cursor cur;
				// SORT_SHOP_ID 1 reads this list's items; any other value reads the store items
				// for that store id.
				if(SORT_SHOP_ID == 1) {
					cur = context_.getContentResolver().query(ShoppingListItems.CONTENT_URI, sProjection, "shoppingList="+list_id_, null, sortOrder);
				}
				else {
					cur = context_.getContentResolver().query(StoreItem.CONTENT_URI, null, "store="+String.valueOf(SORT_SHOP_ID), null, sortOrder);
				}
				// Rows come sorted ascending by sequenceStatus, so the last row holds the maximum.
				// The result is that plus one, or 0 when there are no rows.
				if(cur.moveToLast()) {
					maxSeq = cur.getInt(cur.getColumnIndex("sequenceStatus"));
					cur.close();
					maxSeq++;
				}
				else {
					if(cur != null) cur.close();
				}
				return maxSeq;
			}
		}

	}
}
