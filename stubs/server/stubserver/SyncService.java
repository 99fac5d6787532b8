// Part of the stand-in server for the app's outside web services (see StubServer): the group
// sign-up calls (GroceryService) and the sync service (SyncService), state kept in memory.
//
// A group has a name, a passcode and the log of every data frame its devices sent, in order; a
// device that joins gets the whole log, so replaying it rebuilds the group's data. Each device
// has a queue of the frames other devices sent since, at most one packet sent but not yet
// confirmed (sent again until confirm_packet_id reaches it), and a flag telling whether it is in
// session: a new, signed-up or logged-out device joins (and gets the log) at its next
// webCheckSyncState.
package stubserver;

import static stubserver.StubServer.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class SyncService {

	private static final String NS = ":http://grocerygadget.net/GroceryService";
	private static final String[] FRAME_OF_TABLE = new String[10];
	static {
		FRAME_OF_TABLE[2] = "TSyncFrame_cabinets";
		FRAME_OF_TABLE[3] = "TSyncFrameTXT_items";
		FRAME_OF_TABLE[4] = "TSyncFrame_lists";
		FRAME_OF_TABLE[5] = "TSyncFrame_list_items";
		FRAME_OF_TABLE[8] = "TSyncFrame_stores";
		FRAME_OF_TABLE[9] = "TSyncFrame_store_items";
	}

	private static final class Group {
		final String passcode;
		final List<Map<String, Object>> log = new ArrayList<>();
		final Map<String, Device> devices = new LinkedHashMap<>();

		Group(String passcode) {
			this.passcode = passcode;
		}
	}

	private static final class Device {
		boolean inSession;
		List<Map<String, Object>> queue = new ArrayList<>();
		List<Map<String, Object>> pending; // the packet sent and not yet confirmed
		int pendingId;
		int confirmed;
		int lastSentId;
		int lastInId = -1;
		String lastInBody;
	}

	private final Map<String, Group> groups = new HashMap<>();

	/** Answers one call; params is the parsed request wrapper, or null when the body is not JSON. */
	synchronized Object handle(String method, Map<String, Object> params, String body) {
		String sharecode = str(param(params, body, "sharecode"));
		String passcode = passcode(param(params, body, "passcode"));
		String guid = str(param(params, body, "device_guid"));
		Group group = sharecode == null ? null : groups.get(sharecode);
		boolean passOk = group != null && group.passcode.equals(passcode);
		switch (method) {
		case "webComplianceTest":
			if (sharecode == null || sharecode.isEmpty() || passcode == null || passcode.isEmpty())
				return d(object("__type", "TComplianceInfo" + NS, "ErrorGroup", 2));
			if (group != null)
				return d(object("__type", "TComplianceInfo" + NS, "ErrorGroup", 1));
			return d(object("__type", "TComplianceTestResults" + NS, "ComplianceState", 1));
		case "webCreateCabinet":
			if (sharecode == null || sharecode.isEmpty() || passcode == null || passcode.isEmpty())
				return d(object("__type", "TComplianceInfo" + NS, "ErrorGroup", 2));
			if (group != null)
				return d(object("__type", "TComplianceInfo" + NS, "ErrorGroup", 1));
			group = new Group(passcode);
			groups.put(sharecode, group);
			if (guid != null)
				group.devices.put(guid, new Device()); // joins at its first webCheckSyncState
			return d(1);
		case "webAccountReport":
			return d(object("__type", "TAccountReportResult" + NS, "bPasscodeCorrect", passOk));
		case "webCheckSyncState":
			return passOk ? checkSyncState(group, guid, num(param(params, body, "last_confirmed_packet"), 0)) : d(null);
		case "webSyncToServer":
			return passOk ? syncToServer(group, guid, params, body) : d(null);
		case "webSyncToClient":
			return passOk ? syncToClient(group, group.devices.get(guid), params, body) : d(null);
		default:
			return d(null);
		}
	}

	/** EstimatedOk with the bytes waiting for the device, or Corrupted when its counter does not fit. */
	private Object checkSyncState(Group group, String guid, int last) {
		Device device = group.devices.get(guid);
		if (device == null && last > 0)
			return corrupted(); // never joined, yet claims packets from this group
		if (device == null)
			group.devices.put(guid, device = new Device());
		if (!device.inSession || (last == 0 && device.confirmed > 0)) {
			// Joins (again): 0 is what a device sends after clearing its counters to take the
			// group's data; the whole log is queued for it.
			device.inSession = true;
			device.queue = new ArrayList<>(group.log);
			device.pending = null;
			device.lastInId = -1;
			device.confirmed = 0;
			device.lastSentId = Math.max(device.lastSentId, last);
		} else if (last < device.confirmed || last > device.lastSentId) {
			return corrupted();
		} else {
			confirm(device, last);
		}
		return d(object("__type", "TSyncClientEstimatedOk" + NS, "QueueSizeLeft", size(device.queue) + size(device.pending)));
	}

	@SuppressWarnings("unchecked")
	private Object syncToServer(Group group, String guid, Map<String, Object> params, String body) {
		int packetId = num(param(params, body, "packet_id"), 0);
		Object data = params == null ? null : params.get("sync_data");
		Device device = group.devices.get(guid);
		Map<String, Object> result = object("__type", "TSyncResults" + NS, "packet_state", 0, "packet_id", packetId);
		if (data instanceof List && isLogout((List<?>) data)) {
			if (device == null)
				group.devices.put(guid, device = new Device());
			device.inSession = false;
			device.queue = new ArrayList<>();
			device.pending = null;
			return d(result);
		}
		if (device == null || !device.inSession)
			return d(null); // the app checks its password and sync state, which joins it, and sends again
		if (packetId == device.lastInId && body.equals(device.lastInBody))
			return d(result); // the same packet again: its reply was lost
		device.lastInId = packetId;
		device.lastInBody = body;
		// A packet the device did not apply is built again from the queue, less what it now sends.
		if (device.pending != null)
			device.queue.addAll(0, device.pending);
		device.pending = null;
		if (data instanceof List) {
			for (Object o : (List<?>) data) {
				if (!(o instanceof Map))
					continue;
				Map<String, Object> frame = new LinkedHashMap<>((Map<String, Object>) o);
				String type = String.valueOf(frame.get("__type"));
				frame.put("__type", type.substring(0, type.indexOf(':') < 0 ? type.length() : type.indexOf(':')) + NS);
				group.log.add(frame);
				supersede(device.queue, frame);
				for (Device other : group.devices.values())
					if (other != device && other.inSession)
						other.queue.add(frame);
			}
		}
		// A body that is not JSON (the app can send one) relays nothing, but its packet id is
		// echoed so that the app drops the packet.
		return d(result);
	}

	private Object syncToClient(Group group, Device device, Map<String, Object> params, String body) {
		if (device == null || !device.inSession)
			return d(null);
		int confirm = num(param(params, body, "confirm_packet_id"), 0);
		confirm(device, confirm);
		if (device.pending == null && !device.queue.isEmpty()) {
			int maxFrames = num(param(params, body, "MaxFrames"), 300);
			int maxSize = num(param(params, body, "MaxSize"), 102400);
			int n = 0, bytes = 0;
			while (n < device.queue.size() && n < maxFrames) {
				bytes += size(device.queue.subList(n, n + 1));
				if (n > 0 && bytes > maxSize)
					break;
				n++;
			}
			device.pending = new ArrayList<>(device.queue.subList(0, n));
			device.queue = new ArrayList<>(device.queue.subList(n, device.queue.size()));
			device.pendingId = ++device.lastSentId;
		}
		if (device.pending == null)
			return d(object("sync_data", null, "packet_id", confirm, "QueueSizeLeft", 0));
		return d(object("sync_data", device.pending, "packet_id", device.pendingId, "QueueSizeLeft", size(device.queue)));
	}

	private static void confirm(Device device, int packetId) {
		if (device.pending != null && device.pendingId <= packetId)
			device.pending = null;
		device.confirmed = packetId;
		device.lastSentId = Math.max(device.lastSentId, packetId);
	}

	/**
	 * Takes out of a device's queue what the frame it sent overrides, so that the device keeps its
	 * own change (it is later in the log): the fields in its sync_mask for the same record, or
	 * every change to a record it deletes.
	 */
	private static void supersede(List<Map<String, Object>> queue, Map<String, Object> frame) {
		String type = type(frame);
		boolean delete = type.equals("TSyncFrameToDelete");
		if (delete) {
			int table = num(frame.get("table_id"), 0);
			type = table >= 0 && table < FRAME_OF_TABLE.length ? FRAME_OF_TABLE[table] : null;
		} else if (!type.startsWith("TSyncFrame_") && !type.equals("TSyncFrameTXT_items")) {
			return; // renames keep their order in the queue
		}
		int mask = num(frame.get("sync_mask"), -1);
		for (int i = queue.size() - 1; i >= 0; i--) {
			Map<String, Object> q = queue.get(i);
			if (!type(q).equals(type) || !Objects.equals(q.get("sync_name"), frame.get("sync_name"))
					|| (!delete || frame.get("sync_sub_name") != null) && !Objects.equals(q.get("sync_sub_name"), frame.get("sync_sub_name")))
				continue;
			int left = num(q.get("sync_mask"), -1) & ~mask;
			if (delete || mask == -1 || left == 0) {
				queue.remove(i);
			} else {
				Map<String, Object> copy = new LinkedHashMap<>(q);
				copy.put("sync_mask", left);
				queue.set(i, copy);
			}
		}
	}

	private static boolean isLogout(List<?> frames) {
		for (Object o : frames)
			if (o instanceof Map && type((Map<?, ?>) o).equals("TSyncFrameToDelete") && num(((Map<?, ?>) o).get("table_id"), 0) == 1)
				return true;
		return false;
	}

	private static String type(Map<?, ?> frame) {
		String type = String.valueOf(frame.get("__type"));
		int colon = type.indexOf(':');
		return colon < 0 ? type : type.substring(0, colon);
	}

	private static Object corrupted() {
		return d(object("__type", "TSyncClientCorrupted" + NS));
	}

	private static Map<String, Object> d(Object value) {
		return object("d", value);
	}

	private static int size(List<Map<String, Object>> frames) {
		return frames == null || frames.isEmpty() ? 0 : GSON.toJson(frames).length();
	}

	private static Object param(Map<String, Object> params, String body, String name) {
		return params != null && params.containsKey(name) ? params.get(name) : find(body, name);
	}

	private static String str(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	/** Numbers may arrive quoted. */
	private static int num(Object value, int otherwise) {
		try {
			return value instanceof BigDecimal ? ((BigDecimal) value).intValue() : value == null ? otherwise : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The passcode array without its 16-value prefix (the app's "salt", which is not relied on). */
	private static String passcode(Object value) {
		if (!(value instanceof List))
			return null;
		List<?> list = (List<?>) value;
		return list.size() <= 16 ? "" : GSON.toJson(list.subList(16, list.size()));
	}
}
