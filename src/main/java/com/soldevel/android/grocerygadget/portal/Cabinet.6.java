package com.soldevel.android.grocerygadget.portal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.soldevel.android.grocerygadget.app.GroceryGadgetPreference;
import com.soldevel.android.grocerygadget.app.GroupAccountActivity;
import com.soldevel.android.grocerygadget.app.ShoppingListsActivity;
import com.soldevel.android.grocerygadget.database.CabinetItem;
import com.soldevel.android.grocerygadget.database.SyncPacket;
import com.soldevel.android.grocerygadget.database.SyncQueueItem;
import com.soldevel.android.grocerygadget.diagnostic.GroceryGadgetLog;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cabinet implements CabinetFSMGlobal.CabinetFSMDelegate{
	public class TableID {
		public static final int t_utility_bogus_table = 99;
		public static final int t_users = 1;
		public static final int t_cabinets = 2;
		public static final int t_items = 3;
		public static final int t_lists = 4;
		public static final int t_list_items = 5;

		public static final int t_stores = 8;
		public static final int t_store_items = 9;

		private int tableId;

		public TableID(int id) 
		{
			tableId = id;
		}

		public int getTableId() {
			return tableId;
		}
	}

	private static Context context_;
	private static ShoppingListsActivity activity_;


	public class ActionID {
		public static final int action_add = 1;
		public static final int action_update = 2;
		public static final int action_delete = 3;
		public static final int action_rename_indexer = 4;
		public static final int action_rename_category = 5;
		public static final int action_rename_brand = 6;

		private int actionId;

		public ActionID(int id) 
		{
			actionId = id;
		}

		public int getActionId() {
			return actionId;
		}
	}


	private int incoming_packet_counter_ = 0;
	public int cabinet_id;



	public String sharecode;

	private boolean valid;
	public String lastNetworkError;

	private static String SERVER_IS_NOT_REACHABLE_ERROR = null;

	private int totalBytesToUpload;
	private int totalBytesToDownload;
	private int bytesLeftToDownload;
	private int uploadedBytes;

	private static SQLiteDatabase db_;
	public static boolean is_transactions_approved_ = false;


	/**
	 * Returns null when the GUID lookup throws, and JSONFragment then writes it as null.
	 */
	public static String getDeviceId() {
		String deviceGUID = null;
		try {
			deviceGUID = GroupAccountActivity.getDeviceGUID(context_);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceGUID;
	}


	@Override
	public void sendCheckPasswordRequest(JSONObject options)
	{
		JSONObject d = new JSONObject();
		JSONObject json = new JSONObject();

		try{
			json.put("sharecode", this.sharecode);
			json.put("passcode", getJSONForPasscode());
			json.put("__type", "TCheckLoginParams:http://sync.example/GroceryService");
			json.put("check_for_devices", false);
			json.put("device_guid", getDeviceId());
			d.put("AccountReportParams", json);

			String group_data = d.toString();

			// moves "__type" to the front of the AccountReportParams object
			if( group_data.indexOf("__type") > 30 ) {
				String pattern = "\"__type\":\"TCheckLoginParams:http://sync.example/GroceryService\",";
				group_data = group_data.replace(pattern, "");
				StringBuilder strb = new StringBuilder(group_data);
				int position_offset = 25;
				strb.insert(position_offset, "__type\":\"TCheckLoginParams:http://sync.example/GroceryService\",");
				int i = strb.indexOf("check_for_devices") - 1;
				strb.insert(i, "\"");
				group_data = strb.toString();
			}


			sendJSON(group_data, "webAccountReport");	

		}catch(JSONException e){
			Log.e("sendCheckPasswordRequest", "exception");

		}
	}



	@Override
	public void sendDownloadItemCouponsRequest(JSONObject options) {

		JSONObject d = new JSONObject();
		JSONObject json = new JSONObject();

		try{
			json.put("sharecode", this.sharecode);
			json.put("passcode", getJSONForPasscode());
			json.put("device_guid", getDeviceId());
			json.put("sync_mask", 0xF000);
			d.put("Request", json);
			sendJSON(d.toString(), "webLoadTable");	

		}catch(JSONException e){
			Log.e("sendDownloadItemCouponsRequest", "exception");
		}

	}

	@Override
	public void sendDownloadListCouponsRequest(JSONObject options) {

		JSONObject d = new JSONObject();
		JSONObject json = new JSONObject();

		try{
			json.put("sharecode", this.sharecode);
			json.put("passcode", getJSONForPasscode());
			json.put("device_guid", getDeviceId());
			json.put("sync_mask", 0x2);
			json.put("sync_table_id", 4);
			d.put("Request", json);
			sendJSON(d.toString(), "webLoadTable");	

		}catch(JSONException e){
			Log.e("sendDownloadListCouponsRequest", "exception");
		}

	}

	@Override
	public void sendDownloadSequencesRequest(JSONObject options) {

		JSONObject d = new JSONObject();
		JSONObject json = new JSONObject();

		try{
			json.put("sharecode", this.sharecode);
			json.put("passcode", getJSONForPasscode());
			json.put("device_guid", getDeviceId());
			json.put("sync_mask", 0x8);
			json.put("sync_table_id", 5);
			d.put("Request", json);
			sendJSON(d.toString(), "webLoadTable");	

		}catch(JSONException e){
			Log.e("sendDownloadSequencesRequest", "exception");
		}

	}


	private Cursor cursor_;
	private ContentValues values_;

	/**
	 * Queues an add of the store under its name, so the store's name must be present in vals.
	 */
	public void didAddStore(ContentValues vals) throws Exception {
		String recordName = (String) vals.get("name");
		addRecordForTable(TableID.t_stores, ActionID.action_add, recordName, null, 0, null, "0");
	}

	public void didAddShopList(ContentValues vals) throws Exception {
		String recordName = (String) vals.get("name");
		addRecordForTable(TableID.t_lists, ActionID.action_add, recordName, null, 0, null, "0");
	}

	@Override
	public void updateAppVersionTo20(JSONObject options) {
	}

	@Override
	public void updateAppVersionTo21(JSONObject options) {
	}

	@Override
	public void setCabinetValid(JSONObject options) {
		this.setValid(true);
	}

	@Override
	public void setCabinetInvalid(JSONObject options) {
		// The check runs before setValid(false) so the handler is notified only on a
		// valid-to-invalid change, not on repeated invalidation.
		if (this.isValid() && GroupAccountActivity.msg_handler_ != null) {
			GroupAccountActivity.msg_handler_.sendMessage(GroupAccountActivity.msg_handler_.obtainMessage(1));
		}
		this.setValid(false);
	}
	@Override
	public void setErrorServerNotReachable(JSONObject options) {
		this.lastNetworkError = SERVER_IS_NOT_REACHABLE_ERROR;
	}

	@Override
	public void updateProgress(JSONObject options) { 

		if(activity_ != null && activity_.getLongDataUpgradingDialog() != null)
		{
			if(activity_.getLongDataUpgradingDialog().isShowing()) {



				// Uploaded bytes are capped at the upload total. Example: 250 of 200 uploaded and
				// 100 of 300 left to download gives (200+200)/500 = 0.8, or 80. The 0.01 floor
				// keeps the dialog at 1 or more, but if both totals are 0 the division yields NaN,
				// which casts to 0.
				int progress = (int)(Math.max(((float)((uploadedBytes > totalBytesToUpload)?totalBytesToUpload:uploadedBytes) + (totalBytesToDownload - bytesLeftToDownload))/(totalBytesToUpload + totalBytesToDownload), 0.01) * 100.0);

				activity_.getLongDataUpgradingDialog().setProgress(progress);

				Log.e("updateProgress", "progress is "+ progress);
			}
		}
	}

	/**
	 * Builds the SyncToServerParams body by hand from the queue rows of the first SYNCPACKET row,
	 * ordered by syncid. Returns null while the cabinet is invalid and "" when the packet has no
	 * queue rows, so callers must handle both.
	 */
	public synchronized String makeJSON() {
		if(valid==false) {
			return null;
		}

		Cursor cursor = null;
		String retval = "";

		try {

			// With transactions approved, both reads go straight to db_ rather than through the
			// content resolver.
			if( is_transactions_approved_ == false)
			{
				cursor = context_.getContentResolver().query(SyncPacket.CONTENT_URI, 
						new String[] { "_id", "packetid" }, 
						null, null, null);	
			}
			else
				cursor = db_.query("SYNCPACKET", new String[] { "_id", "packetid" }, null, null, null, null, null);

			int packetid = 0;
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();
				packetid = cursor.getInt(cursor.getColumnIndex("packetid"));
			}
			int cur_packetid = 0;
			int cur_table = 0;
			int cur_action = 0;
			int cur_sync_mask = 0;
			String cur_recordName = null;
			String cur_subrecordname = null;
			String done_shopping_status = null;
			cursor.close();


			if( is_transactions_approved_ == false)
			{
				cursor = context_.getContentResolver().query(SyncQueueItem.CONTENT_URI, 
						new String[] { "_id", "actionid", "tableid", "recordname", "subrecordname", "columnname", "columnencodedvalue", "syncmask", "syncid" }, 
						"syncpacket=" + packetid, null, "syncid ASC");
			}
			else
				cursor = db_.query("SYNCQUEUEITEM", new String[] { "_id", "actionid", "tableid", "recordname", "subrecordname", "columnname", "columnencodedvalue", "syncmask", "syncid" }, 
						"syncpacket=" + packetid, null, null, null, "syncid ASC");

			String sep = "[";
			if(cursor!=null && cursor.getCount()>0){
				cursor.moveToFirst();

				do {
					int table = cursor.getInt(cursor.getColumnIndex("tableid"));						    	
					int action = cursor.getInt(cursor.getColumnIndex("actionid"));
					String tmpRecordName = cursor.getString(cursor.getColumnIndex("recordname"));
					String tmpSubRecordName = cursor.getString(cursor.getColumnIndex("subrecordname"));
					String columnName = cursor.getString(cursor.getColumnIndex("columnname"));
					String encodedValue = cursor.getString(cursor.getColumnIndex("columnencodedvalue"));
					int sync_mask = cursor.getInt(cursor.getColumnIndex("syncmask"));

					if (cur_packetid != 0 && cur_packetid != packetid) { // packet id changed
						if( (cur_sync_mask & 4) != 0 )
							cur_sync_mask |= 2;

						if( cur_sync_mask != 0 )
							retval += ", \"sync_mask\": " + cur_sync_mask;

						if( cur_table == TableID.t_items )
							if( cur_action==ActionID.action_add || cur_action==ActionID.action_update )
							{
								if( (cur_sync_mask & 4) != 0 ) 
									retval +=", \"image\": null, \"auto_thumbnail\":true";
							}
						retval += "}]}}";	
						return retval;
					}
					if(cur_packetid != packetid) {
						retval += getHeaderForPacketId(packetid);
						cur_packetid = packetid;
					}

					// Rows of table 99 never become frames. A "begin" row sets the done_shopping
					// value that each following frame carries, until the next table-99 row clears
					// it.
					if (table == TableID.t_utility_bogus_table) {
						if( tmpRecordName.equals("begin") )
							done_shopping_status = encodedValue;
						else
							done_shopping_status = null;
					}
					else
					{
						// Consecutive rows with the same table, action, record name and sub name
						// merge into one frame. A change in any of them closes the previous frame
						// and opens a new one. The open "{" comes from the format, while sep
						// supplies "[" before the first frame and "}, " between frames.
						if (table != cur_table 
								|| action != cur_action
								|| (cur_recordName != null && !cur_recordName.equals(tmpRecordName))
								|| (cur_subrecordname != null && !cur_subrecordname.equals(tmpSubRecordName))
								) { // encountered a new record
							// When a frame closes, bit 4 in its mask pulls in bit 2 as well; for
							// example, rows with masks 4 and 1 give 5, which is sent as 7.
							if( (cur_sync_mask & 4) != 0 )
								cur_sync_mask |= 2;

							if( cur_sync_mask != 0 )
								retval += ", \"sync_mask\": " + cur_sync_mask;

							if( cur_table == TableID.t_items )
								if( cur_action==ActionID.action_add || cur_action==ActionID.action_update )
								{
									if( (cur_sync_mask & 4) != 0 ) 
										retval +=", \"image\": null, \"auto_thumbnail\":true";
								}

							retval += MessageFormat.format("{0}'{'\"__type\":{1}, \"sync_name\": {2}, \"sync_sub_name\": {3}",
									sep,
									JSONFragment(getFrameTypeName(new TableID(table),
											new ActionID(action))),
											JSONFragment(tmpRecordName),
											JSONFragment(tmpSubRecordName));
							if (done_shopping_status != null)
								retval += ", \"done_shopping\": " + done_shopping_status;

							sep = "}, ";
							cur_table = table;
							cur_action = action;
							cur_recordName = tmpRecordName;
							cur_subrecordname = tmpSubRecordName;
							cur_sync_mask = 0;
						}

						cur_sync_mask |= sync_mask;

						// Add and update rows each append one "column": value pair with the value
						// already encoded. Delete and indexer-rename rows append only table_id,
						// and the other actions append nothing.
						switch (action) {
						case ActionID.action_add:
						case ActionID.action_update:
							retval += MessageFormat.format(", {0}: {1}", JSONFragment(columnName),
									encodedValue);
							break;
						case ActionID.action_delete:
						case ActionID.action_rename_indexer:

							retval += MessageFormat.format(", \"table_id\": {0}", new Integer(table));
							break;
						default:
							break;
						} // switch (action) 
					} //	if (table == TableID.t_utility_bogus_table)
				} while(cursor.moveToNext());

				// the very last element
				if( cur_table == TableID.t_items )
					if( (cur_sync_mask & 4) != 0 )
						cur_sync_mask |= 2;
				// For the last frame, bit 2 is added for bit 4 only when it is an items frame, not
				// for every table as between frames.
				if( cur_sync_mask != 0 )
					retval += MessageFormat.format(", \"sync_mask\": {0}",
							new String(String.valueOf( cur_sync_mask)));

				if( cur_table == TableID.t_items )
					if( cur_action==ActionID.action_add || cur_action==ActionID.action_update )
					{
						if( (cur_sync_mask & 4) != 0 ) 
							retval +=", \"image\": null, \"auto_thumbnail\":true";
					}

				if (retval != null && retval.length()>0) {

					// A row with no column name and a value of 0 yields ", null: 0", which is
					// stripped here before the body is closed.
					if( retval.contains(", null: 0") )
						retval = retval.replace(", null: 0", "");

					// Closes the last frame, the sync_data array, SyncToServerParams and the outer
					// object opened by getHeaderForPacketId.
					retval += "}]}}"; 
				}
				else {
					retval = null;
				}

			}
		} catch (Exception e) {
			Log.e("makeJson", "exception");
			e.printStackTrace();
			GroceryGadgetLog.Log("Exception while make json " + e.toString());
		}
		cursor.close();
		return retval;
	}

	private String getHeaderForPacketId(int packetid) {
		String packetid_str = Integer.toString(packetid);
		// Quoted braces are literal in MessageFormat. The result stops after "sync_data": so that
		// makeJSON can append the frame array.
		String retval = MessageFormat.format("\'{\'\"SyncToServerParams\":\'{\'\"sharecode\":{0}, \"passcode\":{1}, \"device_guid\": {2}, \"leave_session_open\":false,\"packet_id\":{3},\"sync_data\":"
				,JSONFragment(sharecode),
				getJSONForPasscode().toString(),
				JSONFragment(getDeviceId()),
				packetid_str);
		return retval;
	}

	/**
	 * The passcode is always sent as a JSON array built from encodedPasscode().
	 */
	private JSONArray getJSONForPasscode()
	{
		JSONArray passcode = new JSONArray(encodedPasscode());
		return passcode;
	}

	/**
	 * Turns a value into a JSON text fragment. null becomes the literal null, strings are quoted,
	 * and byte arrays become arrays of signed byte values. Any type not listed throws
	 * RuntimeException, which the callers' catch blocks absorb.
	 */
	private static String JSONFragment(Object thing) {
		String jsonFragmentString;

		if (thing == null) {
			jsonFragmentString = "null";
		} else if(thing instanceof byte[]) {
			byte[] buf = (byte[]) thing;
			JSONArray jsonArray = new JSONArray();
			for(int i=0;i<buf.length;i++) {
				jsonArray.put(buf[i]);
			}	
			return jsonArray.toString();

		} else if ((thing instanceof Integer)
				|| (thing instanceof Double)
				|| (thing instanceof Float)
				|| (thing instanceof Boolean)) {
			jsonFragmentString = String.valueOf(thing);
		} else if (thing instanceof String) {
			jsonFragmentString = JSONObject.quote((String) thing);
		} else if (thing instanceof Vector) {
			jsonFragmentString = new JSONArray((Vector) thing).toString();
		} else if (thing instanceof Hashtable) {
			jsonFragmentString = new JSONObject((Hashtable) thing).toString();
		} else {
			throw new RuntimeException("Unknown object type");
		}
		return jsonFragmentString;

	}


	@Override
	public void sendSyncToClientRequest(JSONObject options) {
		try {
			cursor_ = context_.getContentResolver().query(CabinetItem.CONTENT_URI, new String[] { "incomingpacketcounter" }, 
					"_id=" + cabinet_id, null, null);	
			int incomingPacketCounter;
			// confirm_packet_id comes from the stored cabinet row and falls back to the in-memory
			// counter only when no row matches cabinet_id.
			if (cursor_ != null && cursor_.getCount() > 0) {
				cursor_.moveToFirst();
				incomingPacketCounter = cursor_.getInt(cursor_.getColumnIndex("incomingpacketcounter"));
				cursor_.close();
			} else {
				incomingPacketCounter = incoming_packet_counter_;
			}

			JSONObject out = new JSONObject();
			JSONObject d = new JSONObject();
			d.put("sharecode", this.sharecode);
			d.put("passcode", getJSONForPasscode());
			d.put("device_guid", getDeviceId());
			d.put("leave_session_open", false);
			d.put("bIsTextTransfer", true);
			d.put("MaxSize", 0x19000);
			d.put("MaxFrames", 0x12C);
			d.put("confirm_packet_id", incomingPacketCounter);
			d.put("get_sync_queue_size", 3);
			out.put("SyncToClientParams", d);
			sendJSON(out.toString(), "webSyncToClient");

			if (Boolean.parseBoolean(GroceryGadgetPreference.getPreferenceByName("preference_debug", context_)) == true) {
				GroceryGadgetLog.Log(this.getClass().getSimpleName() + " " + "sendSyncToClientRequest");
				GroceryGadgetLog.Log("Request: " + out.toString());
			}

		}catch (Exception e) {
			Log.e("sendSyncToClientRequest", "exception");
			e.printStackTrace();
		}

	}

	@Override
	public void sendLogOutRequest(JSONObject options) {
		try {
			cursor_ = context_.getContentResolver().query(CabinetItem.CONTENT_URI, new String[] { "outgoingpacketcounter" }, 
					"_id=" + cabinet_id, null, null);	
			int packetid = 0;
			if (cursor_ != null && cursor_.getCount() > 0) {
				cursor_.moveToFirst();
				// The outgoing counter is incremented and stored before sending. If the cabinet
				// row is missing, packet_id stays 0 and nothing is stored.
				packetid = cursor_.getInt(cursor_.getColumnIndex("outgoingpacketcounter")) + 1;
				values_.put("outgoingpacketcounter", Integer.valueOf(packetid));
				context_.getContentResolver().update(CabinetItem.CONTENT_URI, values_, "_id=" + cabinet_id, null);	
				values_.clear();
			}

			JSONArray sync_data = new JSONArray();
			JSONObject t_hash =  new JSONObject();
			// The logout frame deletes this device's entry from table 1 (users), named by its
			// device GUID.
			t_hash.put("__type", "TSyncFrameToDelete:http://sync.example/GroceryService");
			t_hash.put("table_id", 1);
			t_hash.put("sync_name", getDeviceId());
			sync_data.put(t_hash);

			JSONObject out = new JSONObject();

			JSONObject d = new JSONObject();

			d.put("sharecode", this.sharecode);
			d.put("passcode", getJSONForPasscode());
			d.put("packet_id", packetid);
			d.put("device_guid", getDeviceId());
			d.put("sync_data", sync_data);

			out.put("SyncToServerParams", d);
			sendJSON(out.toString(), "webSyncToServer");
			this.cursor_.close();
		}catch(Exception e){
			Log.e("sendLogOutRequest", "exception");
			e.printStackTrace();
		}
	}


	@Override
	public void sendSyncToServerRequest(JSONObject options) {

		String retval = null;
		retval = makeJSON();
		// A null body is logged and nothing is sent. An empty body from a packet with no rows is
		// still sent.
		if (retval == null) {
			Log.e("sendSyncToServerRequest", "exception");
		} else {
			sendJSON(retval, "webSyncToServer");
		}
	
	}

	@Override
	public void setBusyViewToProgress(JSONObject options) {
	}




}
