package com.soldevel.android.grocerygadget.portal;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.app.GroceryGadgetPreference;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.DatabaseOpenHelper;
import com.soldevel.android.grocerygadget.database.Products;
import com.soldevel.android.grocerygadget.database.ShoppingLists;
import com.soldevel.android.grocerygadget.database.Stores;
import com.soldevel.android.grocerygadget.database.SyncQueueItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import com.soldevel.android.grocerygadget.widget.GGWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegate for the cabinet sync state machine. The connection, database and sync flags are static,
 * so every Cabinet instance shares them. When is_transactions_approved_ is true, writes go
 * straight to db_ inside the transaction opened by beginTransaction. Otherwise they go through the
 * ContentResolver.
 */
public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate {
	
	private static ShoppingListsActivity activity_ 		= null;

	private static Context context_ 						= null;
	private static SQLiteDatabase db_ 						= null;
	private static DatabaseOpenHelper db_helper_ 			= null;
	
	private GGWidget widget_ = null;

	private static boolean is_has_changes_ 							= false;
	public static boolean is_transactions_approved_ 				= false;
	public static boolean is_first_sync_now_ 						= false;
	private static boolean is_update_screen_after_first_sync_ 		= false;
	
	public int cabinet_id = 0;
	
	
	private int bytesLeftToDownload;
	private int totalBytesToDownload;
	private int totalBytesToUpload;
	private Cursor cursor_ = null;
	private JSONArray json_a1 = null;
	private JSONObject json_o1 = null;
	private ContentValues values_ = null;
	// Broadcast telling screens that synced data changed
	private Intent intent_ = new Intent("com.soldevel.android.grocerygadget.sync_update");
	private Handler handler_ = null;
	private int incoming_packet_counter_ = 0;
	private CabinetFSMGlobal.CabinetFSM stateMachine = null;
	
	
	private boolean applyRenameProductFrame(JSONObject frame) throws Exception {
		
		String oldName = frame.getString("sync_name");
		String newName = frame.getString("sync_sub_name");
		
		// Backslash, % and _ are escaped so that names match literally under "LIKE ? ESCAPE '\'".
		// For example, 50%_off becomes 50\%\_off.
		String[] old_name_args = new String[]{escapeLikePattern(oldName)};
		String[] new_name_args = new String[]{escapeLikePattern(newName)};
		int count = 0;

		if (is_transactions_approved_ == false) {
			count = getSyncCount(5, 3, oldName, newName);
			// Returning false stops applySyncToClient at this frame. The packet then fires event 5
			// instead of 7, and its packet_id is not stored.
			if (count > 0) { // pending local changes exist
				return false;
			}
		}
		
		// check if product with the name new_name exists
		if (is_transactions_approved_ == false) {
			cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "name LIKE ? ESCAPE '\\'", new_name_args, null);			
		} else {
			cursor_ = db_.query("PRODUCTS", new String[]{"_id", "name"}, "name LIKE ? ESCAPE '\\'", new_name_args, null, null, null);
		}
		
		// A product that already has the new name is deleted first, so the rename cannot leave two
		// rows with that name. If that delete fails, the rename is abandoned.
		if (cursor_ != null && cursor_.getCount() > 0) {
			// if it exists, delete it first
			JSONObject new_packet = new JSONObject();
			new_packet.put("sync_name", newName);
			if (!applyDeleteProductFrame(new_packet)) {
				return false;
			}
		}
		cursor_.close();

		if (is_transactions_approved_ == false) {
			cursor_ = context_.getContentResolver().query(Products.CONTENT_URI, new String[]{"_id", "name"}, "name LIKE ? ESCAPE '\\'", old_name_args, null);			
		} else {
			cursor_ = db_.query("PRODUCTS", new String[]{"_id", "name"}, "name LIKE ? ESCAPE '\\'", old_name_args, null, null, null);			
		}
		
		// Only the first product matching the old name is renamed. Returns false when no product
		// matches.
		if (cursor_ != null && cursor_.getCount() > 0) {
			cursor_.moveToFirst();
			int itemId = cursor_.getInt(cursor_.getColumnIndex("_id"));

			values_.clear();
			values_.put("name", newName);
			if (is_transactions_approved_ == false) {
				// Only the ContentResolver path tags the row with incoming_update. Direct writes
				// inside an approved transaction leave it unset.
				values_.put("incoming_update", "true");
			}
			
			if (is_transactions_approved_ == false) {
				context_.getContentResolver().update(Products.CONTENT_URI, values_, "_id=" + itemId, null);
			} else {
				db_.update("PRODUCTS", values_, "_id=" + itemId, null);
			}
			
			values_.clear();
			cursor_.close();
			
		} else {
			return false;
		}
		return true;
	}
	
	
	public boolean applyRenameListFrame(JSONObject frame) throws Exception {
		
		String oldName = frame.getString("sync_name");
		String newName = frame.getString("sync_sub_name");
		// This is built before the quotes are doubled below, so the bound LIKE argument carries
		// the name as received.
		String[] old_name_args = new String[]{escapeLikePattern(oldName)};
		int count = 0;
		
		// From here on, oldName and newName hold doubled quotes. Those forms are what
		// getSyncCount2 receives and what is written to "name".
		if (oldName.contains("'")) {
			oldName = oldName.replace("'", "''");	
		} 
		
		if (newName.contains("'")) {
			newName = newName.replace("'", "''");	
		} 
		
		if (is_transactions_approved_ == false) {
			count = getSyncCount2(4, oldName, newName);
			if (count > 0) { // pending local changes exist
				return false;
			}
		}
		
		values_.clear();
		values_.put("name", newName);
		if (is_transactions_approved_ == false) {
			values_.put("incoming_update", "true");
		}
		
		if (is_transactions_approved_ == false) {
			context_.getContentResolver().update(ShoppingLists.CONTENT_URI, values_, "name LIKE ? ESCAPE '\\'", old_name_args);
		} else {
			db_.update("SHOPPINGLISTS", values_, "name LIKE ? ESCAPE '\\'", old_name_args);
		}

		values_.clear();

		return true;
	}
	
	public boolean applyRenameStoreFrame(JSONObject frame) throws Exception {
		
		String oldName = frame.getString("sync_name");
		String newName = frame.getString("sync_sub_name");
		String[] old_name_args = new String[]{escapeLikePattern(oldName)};
		int count = 0;
		
		if (oldName.contains("'")) {
			oldName = oldName.replace("'", "''");	
		} 
		
		if (newName.contains("'")) {
			newName = newName.replace("'", "''");	
		} 

		if (is_transactions_approved_ == false) {
			count = getSyncCount2(8, oldName, newName);
			if (count > 0) { // pending local changes exist
				return false;
			}
		}
		
		values_.clear();
		values_.put("name", newName);
		if (is_transactions_approved_ == false) {
			values_.put("incoming_update", "true");
		}
		
		if (is_transactions_approved_ == false) {
			context_.getContentResolver().update(Stores.CONTENT_URI, values_, "name LIKE ? ESCAPE '\\'", old_name_args);
		} else {
			db_.update("STORES", values_, "name LIKE ? ESCAPE '\\'", old_name_args);
		}
		
		values_.clear();

		return true;
	}

	private static String escapeLikePattern(String value) {
		return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
	
	/**
	 * Applies each frame in sync_data, dispatching on __type, and for delete and rename frames
	 * also on table_id. It stops at the first frame that returns false. Unrecognised types and
	 * table ids are skipped and leave returnBool as it was. On success it records packet_id and
	 * QueueSizeLeft and fires event 7. On failure it fires event 5.
	 */
	@Override
	public void applySyncToClient(JSONObject packet) {
		
		Object value = null;
		boolean returnBool = true;

		try {
			value = packet.getJSONObject("d").get("sync_data");

		} catch (JSONException e1) {
			android.util.Log.e("applySyncToClient", "exception while getting json data");
			// If "d" or "sync_data" is missing, the method returns without firing any state
			// machine event.
			return;
		}
			
		if (!isNull(value) && value instanceof JSONArray) {
			json_a1 = (JSONArray)value;
		}
		
		try {
			
			if (json_a1 != null) { 
				
				for (int i = 0; i < json_a1.length() ; i++) {
					
					json_o1 = json_a1.getJSONObject(i);
					
					if (json_o1.getString("__type").equals("TSyncFrame_cabinets:http://grocerygadget.net/GroceryService")) { 
						
						returnBool = applyCabinetFrame(json_o1);
						json_o1 = null;
					} 
				
					else if (json_o1.getString("__type").equals("TSyncFrameTXT_items:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyProductFrame(json_o1);
						json_o1 = null;
					} 
					
					else if (json_o1.getString("__type").equals("TSyncFrame_list_items:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyListItemFrame(json_o1);
						json_o1 = null;
					} 
					
					else if (json_o1.getString("__type").equals("TSyncFrame_lists:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyListFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrame_store_items:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyStoreItemFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrame_stores:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyStoreFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrame_users:http://grocerygadget.net/GroceryService")) {
						
						returnBool = applyUserFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrameToDelete:http://grocerygadget.net/GroceryService")) {
						 
						switch (json_o1.getInt("table_id")) {
							case 2 : {
								returnBool = applyDeleteCabinetFrame(json_o1);
								json_o1 = null;
								break;
							} case 3 : {
								returnBool = applyDeleteProductFrame(json_o1);
								json_o1 = null;
								break;
							} case 4 : {
								returnBool = applyDeleteListFrame(json_o1);
								json_o1 = null;
								break;
							} case 5 : {
								returnBool = applyDeleteListItemFrame(json_o1);
								json_o1 = null;
								break;
							} case 8 : {
								returnBool = applyDeleteStoreFrame(json_o1);
								json_o1 = null;
								break;
							} case 9 : {
								returnBool = applyDeleteStoreItemFrame(json_o1);
								json_o1 = null;
								break;
							}
						}
					} else if (json_o1.getString("__type").equals("TSyncFrameForIndexerRename:http://grocerygadget.net/GroceryService")) {
						
						switch (json_o1.getInt("table_id")) {
							case 3 : {
								returnBool = applyRenameProductFrame(json_o1);
								json_o1 = null;
								break;
							} case 4 : {
								returnBool = applyRenameListFrame(json_o1);
								json_o1 = null;
								break;
							} case 8 : {
								returnBool = applyRenameStoreFrame(json_o1);
								json_o1 = null;
								break;
							}
						}
					} else if (json_o1.getString("__type").equals("TSyncFrameForCategoryRename:http://grocerygadget.net/GroceryService")) {
						returnBool = applyRenameCategoryFrame(json_o1);
						json_o1 = null;
					} else if (json_o1.getString("__type").equals("TSyncFrameForCategoryDelete:http://grocerygadget.net/GroceryService")) {
						returnBool = applyDeleteCategoryFrame(json_o1);
						json_o1 = null;
					}
					
					// A failed frame ends the loop. The frames after it in this packet are not
					// applied.
					if (returnBool == false) {
						break;
					}
					
					// clear object for future use
					json_o1 = null;
					
				}
				
				if (Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_debug", context_)) == true) {
					GroceryGadgetLog.Log(getClass().getSimpleName() + " " + "applySyncToClient");
					GroceryGadgetLog.Log("Response: " + packet.toString());
				}
				
				// clear object for future use
				json_a1 = null;
			}
			
		} catch (Exception e) {
			android.util.Log.e("applySyncToClient", "exception while applying frames");
			e.printStackTrace();
			// Any exception while applying frames counts as a failed packet.
			returnBool = false;
		}
		
		if (returnBool == true) {
			
			try {
				values_.clear();
				values_.put("incomingpacketcounter", packet.getJSONObject("d").getInt("packet_id"));
				
				if (is_transactions_approved_ == false) {
					context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, "_id=" + cabinet_id, null);						
				} else {
					// On the direct path, every CABINETITEM row gets the counter. The
					// ContentResolver path updates only the row for cabinet_id.
					db_.update("CABINETITEM", values_, null, null);
				}
				
				incoming_packet_counter_ = packet.getJSONObject("d").getInt("packet_id");
				
				bytesLeftToDownload = packet.getJSONObject("d").getInt("QueueSizeLeft");
				android.util.Log.e("applySyncToClient", "bytesLeftToDownload " + bytesLeftToDownload);
				
				values_.clear();
				
				if (Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_debug", context_)) == true) {
					GroceryGadgetLog.Log("Packet counter: " + incoming_packet_counter_ + "\n");
					GroceryGadgetLog.Log("Bytes left to download: " + bytesLeftToDownload + "\n");
				}
			} catch (Exception e) {
				android.util.Log.e("applySyncToClient", "exception while updating sync counter");
				e.printStackTrace();
				if (Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_debug", context_)) == true) {
					GroceryGadgetLog.Log("Packet counter update failed " + e.getMessage() + "\n");
				}
			}
		
			stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(7), packet);
		} else {
			stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(5), packet);
		}

		System.gc();
	}

	/**
	 * Unlike the indexer renames, the old name is passed to LIKE unescaped, so % and _ in it act
	 * as wildcards. Always returns true, so a failed update never halts the batch.
	 */
	private boolean applyRenameCategoryFrame(JSONObject frame) {
		
		String oldName = frame.optString("sync_name");
		String newName = frame.optString("sync_sub_name");
		
		values_.clear();
		values_.put("category", newName);
		
		if (is_transactions_approved_ == false) {
			values_.put("incoming_update", "true");	
		}
		
		try {
			if (is_transactions_approved_ == false) {
				context_.getContentResolver().update(Products.CONTENT_URI, values_, "category LIKE ?", new String[]{oldName});
			} else {
				db_.update("PRODUCTS", values_, "category LIKE ?", new String[]{oldName});
			}
			
			values_.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		
		return true;
	}

	/**
	 * Products in the named category, matched exactly, have their category set to null. Always
	 * returns true, and errors are only logged.
	 */
	private boolean applyDeleteCategoryFrame(JSONObject frame) {
		
		String categoryName = frame.optString("sync_name");
		
		values_.clear();
		
		values_.put("category", (String)null);
		if (is_transactions_approved_ == false) {
			values_.put("incoming_update", "true");
		}
		
		try {
			if (is_transactions_approved_ == false) {
				context_.getContentResolver().update(Products.CONTENT_URI, values_, "category=?", new String[]{categoryName});
			} else {
				db_.update("PRODUCTS", values_, "category=?", new String[]{categoryName});
			}
		} catch (Exception e) {
			android.util.Log.e("applyDeleteCategoryFrame", "exception");
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Opens a transaction only in approved mode, reopening db_ first if it is null or closed.
	 * commitTransaction ends it.
	 */
	@Override
	public void beginTransaction(JSONObject packet) {
		
		if (is_transactions_approved_ == true) {
			if (db_ == null || (db_ != null && db_.isOpen() == false)) {
				db_ = db_helper_.getWritableDatabase();
			}
			
			db_.beginTransaction();
		}
	}

	/**
	 * Total and remaining bytes both start at QueueSizeLeft. applySyncToClient then replaces the
	 * remaining figure with each packet's value. A missing value reads as 0.
	 */
	@Override
	public void calculateBytesToDownload(JSONObject info) {
		
		try {
			totalBytesToDownload = info.getJSONObject("d").optInt("QueueSizeLeft");
			bytesLeftToDownload = totalBytesToDownload;
		} catch (JSONException e) {
			android.util.Log.e("calculateBytesToDownload", "exception");
		}
	}

	/**
	 * Adds the character count of every queued columnencodedvalue to totalBytesToUpload, which is
	 * never reset here. For example, two rows of 120 and 80 characters add 200.
	 */
	@Override
	public void calculateBytesToUpload(JSONObject info) {
		
		String encodedvalue = null;
		
		try {
			if (is_transactions_approved_ == false) {
				cursor_ = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI, new String[]{"_id", "columnencodedvalue"}, null, null, null);			
			} else {
				cursor_ = db_.query("SYNCQUEUEITEM", new String[]{"_id", "columnencodedvalue"}, null, null, null, null, null);
			}
				
			if (cursor_ != null && cursor_.getCount() > 0) {
				cursor_.moveToFirst();
				
				do {
					
					encodedvalue = cursor_.getString(cursor_.getColumnIndex("columnencodedvalue"));
					totalBytesToUpload += encodedvalue.toCharArray().length;
					
				} while (cursor_.moveToNext());
			}
			
		} catch (Exception e) {
			android.util.Log.e("calculateBytesToUpload", "exception");
			e.printStackTrace();
		}
		
		cursor_.close();
	}
	
	
	@Override
	public void cancelCurrentConnection(JSONObject info) {
		
	}
	
	
	/**
	 * Works on db_ directly, so the database must already be open. CABINETITEM is left untouched.
	 * The tables are emptied in order, so an exception skips the deletes after it.
	 */
	@Override
	public void clearLocalDatabase(JSONObject info) {
		try {
			db_.delete("PRODUCTS", null, null);
			db_.delete("PRODUCTIMAGE", null, null);
			db_.delete("SHOPPINGLISTS", null, null);
			db_.delete("SHOPPINGLISTITEM", null, null);
			db_.delete("STORES", null, null);
			db_.delete("STOREITEM", null, null);
			db_.delete("SYNCQUEUEITEM", null, null);
			db_.delete("SYNCPACKET", null, null);
			
		} catch (Exception e) {
			android.util.Log.e("clearLocalDatabase", "exception");
			e.printStackTrace();
		}
	}
	

	/**
	 * Resets both packet counters on every CABINETITEM row. This always goes through db_,
	 * regardless of approval, and the database is opened on demand.
	 */
	@Override
	public void clearPackageCounters(JSONObject packet) {
		try {
			values_.put("incomingpacketcounter", 0);
			values_.put("outgoingpacketcounter", 0);
			
			if (db_ == null || (db_ != null && db_.isOpen() == false)) {	
				if (db_helper_ == null) {
					db_helper_ = new DatabaseOpenHelper(context_.getApplicationContext());
				}
				
				db_ = db_helper_.getWritableDatabase();
			}
			
			db_.update("CABINETITEM", values_, null, null);
			values_.clear();
		} catch (Exception e) {
			android.util.Log.e("clearPackageCounters", "exception");
			e.printStackTrace();
		}
	}
	
	
	/**
	 * In approved mode, the batch is marked successful and the transaction opened by
	 * beginTransaction is ended.
	 */
	@Override
	public void commitTransaction(JSONObject packet) {
		
		if (is_transactions_approved_ == true) {
			db_.setTransactionSuccessful();
			db_.endTransaction();	
		}
		
		// && binds tighter than ||. During a first sync, the broadcast waits until nothing is left
		// to download. Otherwise it is sent only when is_has_changes_ is set.
		if (isValid() == true && bytesLeftToDownload == 0 && is_first_sync_now_ == true ||
			isValid() == true && is_first_sync_now_ == false && is_has_changes_ == true) {

			context_.sendBroadcast(intent_);
			is_has_changes_ = false;		
		}
	}

	
	/**
	 * The work is posted to handler_ because it touches dialogs and widgets.
	 */
	@Override
	public void dismissBusyView(JSONObject info) {
		
		handler_.post(new Runnable() {
			
			public void run() {
				
				try {
					if (activity_ != null) {
						// stop and hide progress dialog
						if (activity_.getUpgradingDialog() != null && activity_.getUpgradingDialog().isShowing() == true) {
							// List sequence status is updated before the dialog closes, for either
							// dialog.
							changeSequenceStatusForAllLists();
							activity_.removeDialog(2);
							is_update_screen_after_first_sync_ = true;
						}
						
						// also dismiss the long download dialog if it is showing
						if (activity_.getLongDataUpgradingDialog() != null && 
								activity_.getLongDataUpgradingDialog().isShowing() == true) {
							changeSequenceStatusForAllLists();
							activity_.getLongDataUpgradingDialog().dismiss();
							is_update_screen_after_first_sync_ = true;
						}
					}
					
					// The static flag makes the refresh broadcast and the widget update happen
					// once per dismissal, then it is cleared.
					if (is_update_screen_after_first_sync_ == true) {
		                context_.sendBroadcast(intent_); // sync_update - to update shopping list screen
		                widget_.updateAllWidgets();
		                is_update_screen_after_first_sync_ = false;
		                
					}
				} catch (Exception e) {
					GroceryGadgetLog.Log("CABINET dismissBusyView:" + e.toString());
					e.printStackTrace();
				}
			}
		});
	}

	
	@Override
	public void dismissCurrentAlert(JSONObject info) {
		
	}

	
	/**
	 * Shows dialog 3 and wires its three buttons. Each button sends event 2 with buttonIndex 0, 1
	 * or 2.
	 */
	@Override
	public void displayOutOfDateAlert(JSONObject info) {
		handler_.post(new Runnable() {
			
			public void run() {
				
				if (activity_ != null) {
					activity_.showDialog(3);
					
					final Dialog firstSyncDialog = activity_.getOutOfDateAlertDialog();
					
					Button useGroupDataButton = (Button) firstSyncDialog.findViewById(R.id.btn_use_group_data);
				    
				    useGroupDataButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							activity_.removeDialog(3);

							try {
								// This is set before the event so that any transaction work the
								// state machine triggers takes the direct database path.
								is_transactions_approved_ = true;
								
								JSONObject json_object = new JSONObject();
								json_object.put("buttonIndex", 0);
								stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(2), json_object);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				    
				    Button mergeDataButton = (Button) firstSyncDialog.findViewById(R.id.btn_merge_app_and_group);
				    
				    mergeDataButton.setOnClickListener(new View.OnClickListener() {
						    
						public void onClick(View v) {
							activity_.removeDialog(3);
							try {
								is_transactions_approved_ = true;
								
								JSONObject json_object = new JSONObject();
								json_object.put("buttonIndex", 1);
								stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(2), json_object);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

				    
				    Button dontJoinButton = (Button) firstSyncDialog.findViewById(R.id.btn_dont_join_group);
				    
				    dontJoinButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
							// This is the only choice that also removes dialog 2. It leaves
							// is_transactions_approved_ unchanged.
							activity_.removeDialog(3);
							activity_.removeDialog(2);
							
							try {
								JSONObject json_object = new JSONObject();
								json_object.put("buttonIndex", 2);
								stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(2), json_object);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}
				
			}
		});
	} // displayOutOfDateAlert
	
	
	@Override
	public void displayPasswordRequestAlert(JSONObject info) {
	} // displayPasswordRequestAlert
	
	
	@Override
	public void displayServerErrorAlert(JSONObject info) {		

	}
	
	
	@Override
	public void displayPreferredSortOrderAlert(JSONObject info) {
	} // displayPreferredSortOrderAlert
}
