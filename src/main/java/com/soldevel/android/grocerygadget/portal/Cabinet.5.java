package com.soldevel.android.grocerygadget.portal;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.soldevel.android.grocerygadget.R;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.DatabaseOpenHelper;
import com.soldevel.android.grocerygadget.database.SyncPacket;
import com.soldevel.android.grocerygadget.database.SyncQueueItem;
import java.util.Date;
import java.util.Vector;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for the cabinet state machine, answering its condition queries and running
 * its actions. The flags, database handle, context and activity are static, so every instance
 * shares them.
 */
public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate {

    public String sharecode;
    public String passcode;

    private static SQLiteDatabase db_;
    private static boolean is_has_changes_ = false;

	private static DatabaseOpenHelper db_helper_;
	
    private int totalBytesToUpload;
    private int totalBytesToDownload;
    private int uploadedBytes;
    private int bytesLeftToDownload;
    
    private static Context context_;
    private Cursor cursor_;
    private ContentValues values_;
    private Handler handler_;
    private static ShoppingListsActivity activity_;

    private boolean valid;

    private CabinetFSMGlobal.CabinetFSM stateMachine;

	public static boolean is_sleep_mode_approved_ = false;

	public static boolean is_device_active_ = true;
	
	/**
	 * When true, every read and write below goes straight to db_ instead of through the content
	 * resolver, so rollbackTransaction can undo it. It is set just before the "use group data" or
	 * "merge" choice is sent to the state machine, and cleared once a response has no sync data.
	 */
	public static boolean is_transactions_approved_ = false;

	public static boolean is_first_sync_now_ = false;
	
    public static boolean is_continued_after_power_off = false;

    public void displaySignInAlert(JSONObject params) {
        // Posted to handler_ so the dialog work runs on that handler's thread. A later
        // scheduleSync call clears everything still queued on handler_, including this runnable if
        // it has not run yet.
        handler_.post(new Runnable() {
            public void run() {
            	
        		if (activity_ != null) {
                    activity_.showDialog(3);
                    Dialog alert = activity_.getOutOfDateAlertDialog();

                    final Button use_group = (Button)alert.findViewById(R.id.btn_use_group_data);
                    use_group.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	
                            activity_.removeDialog(3);
                            try {
                            	is_transactions_approved_ = true;
                                stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(2), new JSONObject().put("buttonIndex", 0));
                            } catch (JSONException e) {
                                Log.e("sign in alert use group click", "exception");
                                e.printStackTrace();
                            }
                        }
                    });

                    final Button merge_data = (Button)alert.findViewById(R.id.btn_merge_app_and_group);
                    merge_data.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        	
                            activity_.removeDialog(3);
                            try {
                            	is_transactions_approved_ = true;
                                stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(2), new JSONObject().put("buttonIndex", 1));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // This button is relabelled as a disconnect. It leaves
                    // is_transactions_approved_ as it was, so portal storage stays on the
                    // content-resolver path.
                    final Button disconnect_portal = (Button)alert.findViewById(R.id.btn_dont_join_group);
                    disconnect_portal.setText(context_.getResources().getString(R.string.btn_disconnect));
                    disconnect_portal.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            activity_.removeDialog(3);
                            // Dialog 2 is removed as well as 3, so no busy view remains after the
                            // user disconnects.
                            activity_.removeDialog(2);
                            try {
                                stateMachine.processEvent(new CabinetFSMGlobal.CabinetFSMEvents(2), new JSONObject().put("buttonIndex", 2));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    public void enqueueUploadSequencesToPortal(JSONObject params) {
    }

    public boolean isApplication17(JSONObject params) {
        return false;
    }

    public boolean isApplication20(JSONObject params) {
        return false;
    }

    public boolean isCabinetValid(JSONObject params) {
        return valid;
    }

    public boolean isDeviceActive(JSONObject params) {
        return is_device_active_;
    }

    public boolean isPacketHasSyncData(JSONObject json) {
        boolean isNotNull = false;
        try {
            // A null sync_data means the portal has nothing more to send. The sync winds down:
            // sleep is allowed, the direct database is closed and the transaction and first-sync
            // flags are cleared.
            if (json.getJSONObject("d").isNull("sync_data")) {
                is_sleep_mode_approved_ = true;
                if (db_ != null && db_.isOpen()) {
                    db_.close();
                }
                if (is_transactions_approved_) {
                    is_transactions_approved_ = false;
                }
                if (is_first_sync_now_) {
                    is_first_sync_now_ = false;
                    resetFirstSyncFlag();
                }
            } else {
                is_has_changes_ = true;
            }

            if (!json.getJSONObject("d").isNull("sync_data")) {
                isNotNull = true;
            }
        } catch (JSONException e) {
            Log.e("isPacketHasSyncData", "exception");
            e.printStackTrace();
            // An unreadable packet ends the sync the same way as an empty one. It also drops the
            // power-off continuation flag, which the empty case keeps.
            is_sleep_mode_approved_ = true;
            if (db_ != null && db_.isOpen()) {
                db_.close();
            }
            if (is_transactions_approved_) {
                is_transactions_approved_ = false;
            }
            if (is_first_sync_now_) {
                is_first_sync_now_ = false;
                resetFirstSyncFlag();
            }
            if (is_continued_after_power_off) {
                is_continued_after_power_off = false;
            }
        }

        return isNotNull;
    }

    public boolean isPacketStateOk(JSONObject json) {
        boolean ok = true;
        // If packet_state is missing or unreadable, the value stays 0, so the packet counts as OK.
        int packetState = 0;
        try {
            packetState = json.getJSONObject("d").getInt("packet_state");
        } catch (JSONException e) {
            Log.e("isPacketStateOk", "exception");
        }
        if (packetState == 0 || packetState == 1) {
            ok = true;
        } else {
            ok = false;
        }

        return ok;
    }

    public boolean isPasswordChanged(JSONObject params) {
        // This reads buttonIndex 1, the same index that means "merge" for the out-of-date choice.
        return (params.optInt("buttonIndex") == 1);
    }

    public boolean isPasswordValid(JSONObject json) {
        boolean valid_password = false;
        try {
            // If "d" is missing, this returns false, so an unreadable reply counts as a wrong
            // passcode.
            valid_password = json.getJSONObject("d").optBoolean("bPasscodeCorrect");
        } catch (JSONException e) {
            Log.e("isPasswordValid", "exception");
        }
        return valid_password;
    }

    public boolean isResolveOutOfDateDisconnect(JSONObject params) {
        return (params.optInt("buttonIndex") == 2);
    }

    public boolean isResolveOutOfDateMergeData(JSONObject params) {
        return (params.optInt("buttonIndex") == 1);
    }

    public boolean isResolveOutOfDateUsePortalData(JSONObject params) {
        // optInt returns 0 when buttonIndex is absent, so a missing index counts as "use portal
        // data".
        return (params.optInt("buttonIndex") == 0);
    }

    public boolean isResponseNull(JSONObject json) {
        // Covers a missing reply, JSON null and a reply without a "d" payload. The isResponse
        // checks below all need "d" to be present.
        return (json == null || json == JSONObject.NULL || json.isNull("d"));
    }

    public boolean isResponseTAccountReportResult(JSONObject json) {
        boolean is_status_report = false;
        try {
            is_status_report = json.getJSONObject("d").getString("__type").equals("TAccountReportResult:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
            Log.e("isResponseTAccountReportResult", "exception");
            e.printStackTrace();
        }
        return is_status_report;
    }

    public boolean isResponseTLoadTableResultParams(JSONObject json) {
        boolean is_load_table = false;
        try {
            is_load_table = json.getJSONObject("d").getString("__type").equals("TLoadTableResultParams:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
        }
        return is_load_table;
    }

    public boolean isResponseTSyncClientCorrupted(JSONObject json) {
        boolean is_sync_corrupted = false;
        try {
            is_sync_corrupted = json.getJSONObject("d").getString("__type").equals("TSyncClientCorrupted:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
            Log.e("isResponseTSyncClientCorrupted", "exception");
            e.printStackTrace();
        }
        return is_sync_corrupted;
    }

    public boolean isResponseTSyncClientEstimatedOk(JSONObject json) {
        boolean is_sync_estimated = false;
        try {
            is_sync_estimated = json.getJSONObject("d").getString("__type").equals("TSyncClientEstimatedOk:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
            Log.e("isResponseTSyncClientEstimatedOk", "exception");
            e.printStackTrace();
        }
        return is_sync_estimated;
    }

    public boolean isResponseTSyncResults(JSONObject json) {
        boolean is_sync_results = false;
        try {
            is_sync_results = json.getJSONObject("d").getString("__type").equals("TSyncResults:http://grocerygadget.net/GroceryService");
        } catch (JSONException e) {
            Log.e("isResponseTSyncResults", "exception");
            e.printStackTrace();
        }
        return is_sync_results;
    }

    public boolean isSyncQueueEmpty(JSONObject json) {
    	boolean is_empty = false;
    	try {
            cursor_ = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI, null, null, null, null);
    		if (cursor_.getCount() == 0) {
    			is_empty = true;
    			cursor_.close();
    		} else {
    			is_empty = false;
    			cursor_.close();
    		}
    	} catch (Exception e) {
    		Log.e("isSyncQueueEmpty", "exception");
    	}
    	
        // If the query fails, this returns false, so the queue is treated as not empty.
        return is_empty;
    }

    public boolean isUseDeviceSequences(JSONObject params) {
        return false;
    }

    public boolean isUsePortalSequences(JSONObject params) {
        return false;
    }

    /**
     * Synchronized so that two callers cannot assign the same queue rows to different packets.
     */
    public synchronized void makeNextPacket(JSONObject params) {
    	Cursor cursor = null;
    	
        ContentValues values = new ContentValues();
		try {
            // Duplicates and empty operators are removed first, so they never take up room in a
            // packet.
            findAndRemoveSyncQueueDuplicates();
            findAndRemoveEmptyShoppingDoneOperators();

			if (!is_transactions_approved_) {
				cursor = context_.getContentResolver().query(SyncPacket.CONTENT_URI, new String[] {"_id","packetid"}, null, null, null);
			} else {
				cursor = db_.query("SYNCPACKET", new String[] {"_id","packetid"}, null, null, null, null, null);
			}
			
			// A packet that is already built but not yet purged is checked rather than built
			// again. At most one packet is pending at a time.
			if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                checkPacketNotEmpty(cursor.getInt(cursor.getColumnIndex("_id")));
			} else {
                cursor.close();
				// Packet ids follow the stored outgoing counter. With a counter of 7 the new
				// packet is 8. If there is no cabinet row, the id stays 0.
				int packetId = 0;
                if (!is_transactions_approved_) {
                    cursor = context_.getContentResolver().query(CabinetItem.CONTENT_URI, new String[] { "_id", "outgoingpacketcounter" }, null, null, null);
                } else {
                    cursor = db_.query("CABINETITEM", new String[] {"_id","outgoingpacketcounter"}, null, null, null, null, null);
                }
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    packetId = cursor.getInt(cursor.getColumnIndex("outgoingpacketcounter")) + 1;
                }

                String oldRecordName = null;
                String oldSubRecordName = null;
                int oldActionId = -1;
                int oldTableId = -1;
                int packetDataSize = 0;
                int dataSize = 0;
                int packetRowCount = 0;
                Date date = new Date();
                cursor.close();
                if (!is_transactions_approved_) {
                    // Only queue rows not yet assigned to a packet are taken.
                    cursor = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI, new String[] {"_id", "actionid", "tableid", "recordname", "subrecordname", "columnencodedvalue", "syncid"}, "syncpacket IS NULL", null, null);
                } else {
                    cursor = db_.query("SYNCQUEUEITEM", new String[] {"_id", "actionid", "tableid", "recordname", "subrecordname", "columnencodedvalue", "syncid"}, "syncpacket IS NULL", null, null, null, null);
                }
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    cursor.moveToFirst();
                    boolean rowsFound = false;
                    do {
                        rowsFound = true;
                        packetRowCount++;
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String recName = cursor.getString(cursor.getColumnIndex("recordname"));
                        String subRecName = cursor.getString(cursor.getColumnIndex("subrecordname"));
                        int actionId = cursor.getInt(cursor.getColumnIndex("actionid"));
                        int tableId = cursor.getInt(cursor.getColumnIndex("tableid"));
                        String encoded_value = cursor.getString(cursor.getColumnIndex("columnencodedvalue"));

                        // The size counts UTF-16 chars, not encoded bytes.
                        if (encoded_value != null) {
                            dataSize = encoded_value.toCharArray().length;
                        }

                        packetDataSize += dataSize;
                        // Once the packet is too big or building it takes too long, close it at the next change of operation
                        if (packetDataSize > 12800
                                || ((packetRowCount % 100 == 0) && ((new Date().getTime() - date.getTime()) > 2000))) {
                            Log.i(" *** makeNextPacket", "packet size more than limit");
                            Log.i(" *** makeNextPacket", "Time ellapsed " + (new Date().getTime() - date.getTime()));

                            // This is true only when both subrecord names are present and equal,
                            // ignoring case. If either is null, the row counts as a different
                            // operation.
                            boolean isSubRecDiff = false;
                            if (oldSubRecordName != null && subRecName != null) {
                                isSubRecDiff = oldSubRecordName.equalsIgnoreCase(subRecName);
                            }
                            // A packet is split only where the action, table, record or subrecord
                            // changes, so the rows of one operation stay in one packet. The row
                            // that triggers the break is not assigned. It starts the next packet.
                            if (oldActionId != -1 && (oldActionId != actionId || oldTableId != tableId || !oldRecordName.equalsIgnoreCase(recName) || !isSubRecDiff)) {
                                Log.i(" *** makeNextPacket", "packetDataSize " + packetDataSize);
                                Log.i(" *** makeNextPacket", "packetRowCount " + packetRowCount);
                                break;
                            }
                        }

                        // One SYNCPACKET row is written per queue item. purgeCurrentPacket later
                        // adds up their datasize values to advance upload progress.
                        values.clear();
                        values.put("packetid", packetId);
                        values.put("datasize", dataSize);
                        if (!is_transactions_approved_) {
                            context_.getContentResolver().insert(SyncPacket.CONTENT_URI, values);
                        } else {
                            db_.insert("SYNCPACKET", null, values);
                        }
                        values.clear();
                        values.put("syncpacket", packetId);
                        if (!is_transactions_approved_) {
                            context_.getContentResolver().update(SyncQueueItem.CONTENT_URI, values, "_id=" + id, null);
                        } else {
                            db_.update("SYNCQUEUEITEM", values, "_id=" + id, null);

                        }
                        oldTableId = tableId;
                        oldActionId = actionId;
                        oldRecordName = recName;
                        oldSubRecordName = subRecName;
                    } while (cursor.moveToNext());

                    Log.i("makeNextPacket", "Packet " + packetId + " has " + packetRowCount + " records");

                    // The counter is saved only after rows were assigned. The update has no where
                    // clause, so every CABINETITEM row gets the new id.
                    if (rowsFound) {
                        values.clear();
                        values.put("outgoingpacketcounter", packetId);
                        if (!is_transactions_approved_) {
                            context_.getContentResolver().update(CabinetItem.CONTENT_URI, values, null, null);
                        } else {
                            db_.update("CABINETITEM", values, null, null);
                        }
                        values_.clear();
                    }
				} else {
				    // No packet is pending and nothing is left to assign. This is the place to
				    // reconcile queue items that point to a packet.
				    checkNotNullPacketSyncQueueItemsReallyHavePackets();
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
            Log.e("makeNextPacket", "exception");
		}
		
		cursor.close();
	}

    public void presentDownloadingBusyViewIfDataLong(JSONObject params) {
        if (isDataTooLong(totalBytesToUpload + totalBytesToDownload)) {
            handler_.post(new Runnable() {
                public void run() {
                    if (activity_ != null) {
                        activity_.removeDialog(2);
                        // Dialog 5 is shown only if it is not already visible. Its message and
                        // progress are reset every time either way.
                        if (!(activity_.getLongDataUpgradingDialog() != null && activity_.getLongDataUpgradingDialog().isShowing())) {
                            activity_.showDialog(5);
                        }
                        activity_.getLongDataUpgradingDialog().setMessage(context_.getResources().getString(R.string.msg_downlading_database));
                        activity_.getLongDataUpgradingDialog().setProgress(0);
                    }
                }
            });
        }
    }

    public void presentUploadingBusyView(JSONObject params) {
        handler_.post(new Runnable() {
            public void run() {
                if (activity_ != null) {
                    activity_.getUpgradingDialog().setMessage(context_.getResources().getString(R.string.msg_uploading_database));
                }
            }
        });
    }

    public void presentUploadingBusyViewIfDataLong(JSONObject params) {
        if (isDataTooLong(totalBytesToUpload + totalBytesToDownload)) {
            handler_.post(new Runnable() {
                public void run() {
                    try {
                        if (activity_ != null) {
                            activity_.removeDialog(2);
                            if (!(activity_.getLongDataUpgradingDialog() != null && activity_.getLongDataUpgradingDialog().isShowing())) {
                                activity_.showDialog(5);
                            }
                            activity_.getLongDataUpgradingDialog().setMessage(context_.getResources().getString(R.string.msg_uploading_database));
                            activity_.getLongDataUpgradingDialog().setProgress(0);
                        }
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void purgeCurrentPacket(JSONObject json) {
        try {
            int pack_id = json.getJSONObject("d").getInt("packet_id");
            if (!is_transactions_approved_) {
                cursor_ = context_.getContentResolver().query(SyncPacket.CONTENT_URI, new String[] {"_id", "datasize"}, "packetid=" + pack_id, null, null);
            } else {
                cursor_ = db_.query("SYNCPACKET", new String[] {"_id", "datasize"}, "packetid=" + pack_id, null, null, null, null);
            }
            if ((cursor_ != null) && (cursor_.getCount() > 0)) {
                cursor_.moveToFirst();
                int dataSize = 0;
                do {
                    // The datasize values written by makeNextPacket for this packet id are added
                    // together. The total is added to uploadedBytes before the packet and its
                    // queue items are deleted.
                    int size = cursor_.getInt(cursor_.getColumnIndex("datasize"));
                    dataSize += size;
                } while (cursor_.moveToNext());

                uploadedBytes += dataSize;
                // Runs only when rows for this packet were found, so an unknown packet_id deletes
                // nothing.
                clearQueuesForPacket(pack_id);
            }
        } catch (Exception e) {
            Log.e("purgeCurrentPacket", "exception");
        }
        cursor_.close();
    }

    private void clearQueuesForPacket(final int pPacketId) {
        try {
            if (!is_transactions_approved_) {
                // Packet rows are deleted first, then the queue items tagged with the same id, so
                // nothing stays assigned to a packet that no longer exists.
                context_.getContentResolver().delete(SyncPacket.CONTENT_URI, "packetid=" + pPacketId, null);
                context_.getContentResolver().delete(SyncQueueItem.CONTENT_URI, "syncpacket=" + pPacketId, null);
            } else {
                db_.delete("SYNCPACKET", "packetid=" + pPacketId, null);
                db_.delete("SYNCQUEUEITEM", "syncpacket=" + pPacketId, null);
            }
        } catch (Exception e) {
            Log.e("clearQueuesForPacket", "exception");
        }
    }
    
    public void resetConnection(JSONObject params) {
    }

    public void resetEstimations(JSONObject params) {
        totalBytesToDownload = 0;
        totalBytesToUpload = 0;
    }

    public void resetProgress(JSONObject params) {
        uploadedBytes = 0;
        // Download progress counts down from the current estimate. Estimates must be set before
        // this, because resetEstimations sets both totals to 0.
        bytesLeftToDownload = totalBytesToDownload;
    }

    public void rollbackTransaction(JSONObject params) {
    	if (is_transactions_approved_) {
    		// The success flag is never set on db_ here, so ending the transaction rolls back
    		// every direct write made since it began.
    		db_.endTransaction();
    	}
    }

    public void saveNewPassword(JSONObject params) {
    }

    private void scheduleSyncWithInterval(long refreshInterval) {
        // removeCallbacksAndMessages(null) clears every pending message and posted runnable on
        // handler_, not only earlier sync requests. Only one scheduled sync is ever pending.
        handler_.removeCallbacksAndMessages(null);
        handler_.sendMessageDelayed(Message.obtain(), refreshInterval);
    }
    public void scheduleImmediateSync(JSONObject params) {
        scheduleSyncWithInterval(0);
    }
    public void scheduleSync(JSONObject params) {
        // Regular syncs run every 20,000 ms, which is 20 s.
        scheduleSyncWithInterval(20000);
    }
    
    public Vector encodedPasscode() {
    	return encodePasscode(passcode);
    }

    public void sendCheckIfUpToDateRequest(JSONObject params) {
        try {
            int incoming_packet_counter = 0;
            if (!is_transactions_approved_) {
                cursor_ = context_.getContentResolver().query(CabinetItem.CONTENT_URI, new String[] { "incomingpacketcounter" }, null, null, null);
            } else {
            	// isPacketHasSyncData closes db_ when a sync ends, so the direct path reopens it
            	// here. The helper is created once, from the application context.
            	if (db_ == null || !db_.isOpen()) {
            		if (db_helper_ == null)
            			db_helper_ = new DatabaseOpenHelper(context_.getApplicationContext());
            		
            		db_ = db_helper_.getWritableDatabase();
            	}
                cursor_ = db_.query("CABINETITEM", new String[] {"incomingpacketcounter"}, null, null, null, null, null);
            }
            if ((cursor_ != null) && (cursor_.getCount() > 0)) {
                cursor_.moveToFirst();
                // With no cabinet row, 0 is sent as the last confirmed packet.
                incoming_packet_counter = cursor_.getInt(cursor_.getColumnIndex("incomingpacketcounter"));
            }
            JSONObject json = new JSONObject();
            json.put("sharecode", sharecode);
            json.put("passcode", getJSONForPasscode());
            json.put("device_guid", getDeviceId());
            json.put("last_confirmed_packet", incoming_packet_counter);
            json.put("get_sync_queue_size", 1);
            // The request body is {"CheckSyncStateParams": {...}}, sent to the webCheckSyncState
            // call.
            sendJSON(new JSONObject().put("CheckSyncStateParams", json).toString(), "webCheckSyncState");
        } catch (Exception e) {
            Log.e("sendCheckIfUpToDateRequest", "exception");
            e.printStackTrace();
        }
        cursor_.close();
    }
    
}
