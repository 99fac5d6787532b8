package com.soldevel.android.grocerygadget.portal;

import android.util.Log;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class CabinetFSMGlobal {
	public static class CabinetFSM {
		private CabinetFSMEventQueue eventQueue;

		/**
		 * Queues the event with its params. If the queue was empty beforehand, this call handles
		 * every queued event in turn before returning. Otherwise it returns at once and leaves the
		 * event to the loop already running.
		 */
		public void processEvent(CabinetFSMEvents event, JSONObject params) {
			// only the outermost call drains the queue; nested calls just enqueue
			boolean __empty = IsQueueEmpty(this.eventQueue);
			JSONObject dic = new JSONObject();
			try {
				// The event wrapper is stored as is and cast back to CabinetFSMEvents when
				// handled. A null params leaves no "params" key in org.json, so opt below hands
				// the handler null.
				dic.put("event", event);
				dic.put("params", params);
			} catch (JSONException e) {
				// A failed build is only logged and the entry is still pushed, possibly without
				// its "event". The get below then throws, and that is caught in the loop.
				Log.v("CabinetFSM", MessageFormat.format(
						"- processEvent exception: {0}", new Object[] { e }));
			}
			QueuePush(this.eventQueue, dic);
			if (__empty)
				while (true) {
					// Events pushed by handlers during this loop are handled by this same loop,
					// one per pass. The loop exits only when QueueTop yields null.
					JSONObject dic1 = (JSONObject) QueueTop(this.eventQueue);
					if (dic1 == null)
						return;
					try {
						// get throws when "event" is absent, which lands in the catch below. opt
						// just yields null for absent params.
						processEventInternal(
								(CabinetFSMGlobal.CabinetFSMEvents) dic1
										.get("event"),
								(JSONObject) dic1.opt("params"));
					} catch (Exception e) {
						// A failing handler is only logged, and its entry is still popped below.
						// One bad event therefore cannot stall the queue or be retried forever by
						// this loop.
						Log.v("CabinetFSM", MessageFormat.format(
								"- processEvent exception: {0}",
								new Object[] { e }));
						e.printStackTrace();
					}
					// Popping only after the handler returns keeps the queue non-empty while the
					// event runs. Any processEvent call made from inside the handler therefore
					// only enqueues. Popping first would let such a call start a second, nested
					// drain loop.
					QueuePop(this.eventQueue);
				}
		}

		/**
		 * Maps a state code to its label for logging. Codes that match no constant, such as -1 or
		 * 31, give "Unknown". A null state throws NullPointerException at getState.
		 */
		public String stateName(CabinetFSMGlobal.CabinetFSMStates state) {
			String retVal = "Unknown";
			switch (state.getState()) {
			case CabinetFSMStates.CabinetFSMStateUncertain:
				retVal = "Uncertain";
				break;
			case CabinetFSMStates.CabinetFSMStateDeviceIsActive:
				retVal = "DeviceIsActive";
				break;
			case CabinetFSMStates.CabinetFSMStateDeviceIsInactive:
				retVal = "DeviceIsInactive";
				break;
			case CabinetFSMStates.CabinetFSMStateNotInGroup:
				retVal = "NotInGroup";
				break;
			case CabinetFSMStates.CabinetFSMStateAskForPassword:
				retVal = "AskForPassword";
				break;
			case CabinetFSMStates.CabinetFSMStateProcessSignIn:
				retVal = "ProcessSignIn";
				break;
			case CabinetFSMStates.CabinetFSMStateProcessSignUp:
				retVal = "ProcessSignUp";
				break;
			case CabinetFSMStates.CabinetFSMStateSignInSyncDatabase:
				retVal = "SignInSyncDatabase";
				break;
			case CabinetFSMStates.CabinetFSMStateCheckPassword:
				retVal = "CheckPassword";
				break;
			case CabinetFSMStates.CabinetFSMStateCheckingUpToDate:
				retVal = "CheckingUpToDate";
				break;
			case CabinetFSMStates.CabinetFSMStateCheckForMergeConflicts:
				retVal = "CheckForMergeConflicts";
				break;
			case CabinetFSMStates.CabinetFSMStateChooseOutOfDateResolve:
				retVal = "ChooseOutOfDateResolve";
				break;
			case CabinetFSMStates.CabinetFSMStateResolveOutOfDateDisconnect:
				retVal = "ResolveOutOfDateDisconnect";
				break;
			case CabinetFSMStates.CabinetFSMStateResolveOutOfDateUseDeviceData:
				retVal = "ResolveOutOfDateUseDeviceData";
				break;
			case CabinetFSMStates.CabinetFSMStateResolveOutOfDateUsePortalData:
				retVal = "ResolveOutOfDateUsePortalData";
				break;
			case CabinetFSMStates.CabinetFSMStateSyncToServer:
				retVal = "SyncToServer";
				break;
			case CabinetFSMStates.CabinetFSMStateSyncToClient:
				retVal = "SyncToClient";
				break;
			case CabinetFSMStates.CabinetFSMStateOutOfDateGetDownloadAmount:
				retVal = "OutOfDateGetDownloadAmount";
				break;
			case CabinetFSMStates.CabinetFSMStateDownloadingStores:
				retVal = "DownloadingStores";
				break;
			case CabinetFSMStates.CabinetFSMStateDownloadingCouponSystems:
				retVal = "DownloadingCouponSystems";
				break;
			case CabinetFSMStates.CabinetFSMStateDownloadingListCoupons:
				retVal = "DownloadingListCoupons";
				break;
			case CabinetFSMStates.CabinetFSMStateDownloadingItemCoupons:
				retVal = "DownloadingItemCoupons";
				break;
			case CabinetFSMStates.CabinetFSMStateDownloadingSaveCards:
				retVal = "DownloadingSaveCards";
				break;
			case CabinetFSMStates.CabinetFSMStateDownloadingSequences:
				retVal = "DownloadingSequences";
				break;
			case CabinetFSMStates.CabinetFSMStateDownloadingStoreItems:
				retVal = "DownloadingStoreItems";
				break;
			case CabinetFSMStates.CabinetFSMStatePresentDownloadingBusyView:
				retVal = "PresentDownloadingBusyView";
				break;
			case CabinetFSMStates.CabinetFSMStateChooseSortOrder:
				retVal = "ChooseSortOrder";
				break;
			case CabinetFSMStates.CabinetFSMStateEnqueueingChunk:
				retVal = "EnqueueingChunk";
				break;
			case CabinetFSMStates.CabinetFSMStateCheckForMoreToSend:
				retVal = "CheckForMoreToSend";
				break;
			case CabinetFSMStates.CabinetFSMStateDesideSyncMode:
				retVal = "DesideSyncMode";
				break;
			case CabinetFSMStates.CabinetFSMStateUploadFullDatabase:
				retVal = "UploadFullDatabase";
				break;
			}
			return retVal;
		}

		/**
		 * Maps an event code to its label for logging. Codes outside 0 to 14 give "Unknown", and a
		 * null event throws NullPointerException at getEvent.
		 */
		public String eventName(CabinetFSMGlobal.CabinetFSMEvents event) {
			String retVal = "Unknown";
			switch (event.getEvent()) {
			case CabinetFSMEvents.CabinetFSMEventDidBecomeActive:
				retVal = "DidBecomeActive";
				break;
			case CabinetFSMEvents.CabinetFSMEventDidBecomeInactive:
				retVal = "DidBecomeInactive";
				break;
			case CabinetFSMEvents.CabinetFSMEventJoinEmptyGroup:
				retVal = "JoinEmptyGroup";
				break;
			case CabinetFSMEvents.CabinetFSMEventJoinUsedGroup:
				retVal = "JoinUsedGroup";
				break;
			case CabinetFSMEvents.CabinetFSMEventSync:
				retVal = "Sync";
				break;
			case CabinetFSMEvents.CabinetFSMEventLeaveGroup:
				retVal = "LeaveGroup";
				break;
			case CabinetFSMEvents.CabinetFSMEventDidCloseAlertView:
				retVal = "DidCloseAlertView";
				break;
			case CabinetFSMEvents.CabinetFSMEventDidReceivePacket:
				retVal = "DidReceivePacket";
				break;
			case CabinetFSMEvents.CabinetFSMEventDidEnqueueChunk:
				retVal = "DidEnqueueChunk";
				break;
			case CabinetFSMEvents.CabinetFSMEventDidCompleteEnqueue:
				retVal = "DidCompleteEnqueue";
				break;
			case CabinetFSMEvents.CabinetFSMEventDidSucceedApplySyncToClient:
				retVal = "DidSucceedApplySyncToClient";
				break;
			case CabinetFSMEvents.CabinetFSMEventDidFailApplySyncToClient:
				retVal = "DidFailApplySyncToClient";
				break;
			case CabinetFSMEvents.CabinetFSMEventUninterruptableTaskTimeout:
				retVal = "UninterruptableTaskTimeout";
				break;
			case CabinetFSMEvents.CabinetFSMEventSyncPendingChanges:
				retVal = "SyncPendingChanges";
				break;
			case CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError:
				retVal = "RetryAfterNetworkError";
				break;
			}
			return retVal;
		}

		/**
		 * Holds 40 slots in values; start and end both begin at 0.
		 */
		private class CabinetFSMEventQueue {
			public Object[] values;
			public int start;
			public int end;

			private CabinetFSMEventQueue() {
				this.values = new Object[40];
			}

		}
	}

	/**
	 * Wraps one int state code. The constants cover 0 to 30, each value used once. The switch in
	 * stateName needs distinct compile-time constants, so a new state needs an unused number and
	 * its own case there, or it is named "Unknown".
	 */
	static public class CabinetFSMStates {
		// states
		public static final int CabinetFSMStateUncertain = 29;
		public static final int CabinetFSMStateDeviceIsActive = 8;
		public static final int CabinetFSMStateDeviceIsInactive = 9;
		public static final int CabinetFSMStateNotInGroup = 18;
		public static final int CabinetFSMStateAskForPassword = 0;
		public static final int CabinetFSMStateProcessSignIn = 21;
		public static final int CabinetFSMStateProcessSignUp = 22;
		public static final int CabinetFSMStateSignInSyncDatabase = 26;
		public static final int CabinetFSMStateChooseOutOfDateResolve = 5;
		public static final int CabinetFSMStateResolveOutOfDateDisconnect = 23;
		public static final int CabinetFSMStateResolveOutOfDateUseDeviceData = 24;
		public static final int CabinetFSMStateResolveOutOfDateUsePortalData = 25;
		public static final int CabinetFSMStateSyncToServer = 28;
		public static final int CabinetFSMStateCheckingUpToDate = 4;
		public static final int CabinetFSMStateSyncToClient = 27;
	    public static final int CabinetFSMStateOutOfDateGetDownloadAmount = 19;
	    public static final int CabinetFSMStateDownloadingStores = 16;
	    public static final int CabinetFSMStateDownloadingCouponSystems = 10;
	    public static final int CabinetFSMStateDownloadingListCoupons = 12;
	    public static final int CabinetFSMStateDownloadingItemCoupons = 11;
	    public static final int CabinetFSMStateDownloadingSaveCards = 13;
	    public static final int CabinetFSMStateDownloadingSequences = 14;
	    public static final int CabinetFSMStateDownloadingStoreItems = 15;
	    public static final int CabinetFSMStatePresentDownloadingBusyView = 20;
	    public static final int CabinetFSMStateCheckPassword = 3;
	    public static final int CabinetFSMStateChooseSortOrder = 6;
	    public static final int CabinetFSMStateCheckForMergeConflicts = 1;
	    public static final int CabinetFSMStateEnqueueingChunk = 17;
	    public static final int CabinetFSMStateCheckForMoreToSend = 2;
	    public static final int CabinetFSMStateDesideSyncMode = 7;
	    public static final int CabinetFSMStateUploadFullDatabase = 30;

		/**
		 * The -1 is always replaced by the constructor argument. No value is checked, so any int
		 * can be wrapped.
		 */
		private int state = -1;

		public CabinetFSMStates(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}
	}
	
	/**
	 * Wraps one int event code. The constants cover 0 to 14, each value used once. A new event
	 * needs an unused number and a case in eventName, or it is named "Unknown".
	 */
	static public class CabinetFSMEvents {
		// event
		public static final int CabinetFSMEventDidBecomeActive = 0;
		public static final int CabinetFSMEventDidBecomeInactive = 1;
		public static final int CabinetFSMEventJoinEmptyGroup = 8;
		public static final int CabinetFSMEventJoinUsedGroup = 9;
		public static final int CabinetFSMEventSync = 12;
		public static final int CabinetFSMEventLeaveGroup = 10;
		public static final int CabinetFSMEventDidCloseAlertView = 2;
		public static final int CabinetFSMEventDidReceivePacket = 6;
		public static final int CabinetFSMEventDidEnqueueChunk = 4;
		public static final int CabinetFSMEventDidCompleteEnqueue = 3;
		public static final int CabinetFSMEventDidSucceedApplySyncToClient = 7;
		public static final int CabinetFSMEventDidFailApplySyncToClient = 5;
	    public static final int CabinetFSMEventUninterruptableTaskTimeout = 14;
	    public static final int CabinetFSMEventSyncPendingChanges = 13;
	    public static final int CabinetFSMEventRetryAfterNetworkError = 11;
	    
		/**
		 * The -1 is always replaced by the constructor argument, and any int is accepted
		 * unchecked.
		 */
		private int event = -1;

		public CabinetFSMEvents(int event) {
			this.event = event;
		}

		public int getEvent() {
			return event;
		}
	}
	
	static public interface CabinetFSMDelegate {
	    public boolean isDeviceActive(JSONObject params);
	    public void setCabinetInvalid(JSONObject params);
	    public void updateAppVersionTo30(JSONObject params);
	    public boolean isApplication30(JSONObject params);
	    public void updateAppVersionTo31(JSONObject params);
	    public boolean isResponseTLoadTableResultParams(JSONObject params);
	    public boolean isPasswordChanged(JSONObject params);
	    public boolean isPasswordValid(JSONObject params);
	    public boolean isResponseTAccountReportResult(JSONObject params);
	    public boolean isSyncQueueEmpty(JSONObject params);
	    public boolean isResponseNull(JSONObject params);
	    public boolean isResponseTSyncClientCorrupted(JSONObject params);
	    public void presentDownloadingBusyView(JSONObject params);
	    public void dismissBusyView(JSONObject params);
	    public boolean isResponseTSyncClientEstimatedOk(JSONObject params);
	    public boolean isCabinetValid(JSONObject params);
	    public void setCabinetValid(JSONObject params);
	    public void resetEstimations(JSONObject params);
	    public void scheduleImmediateSync(JSONObject params);
	    public void displayPreferredSortOrderAlert(JSONObject params);
	    public void displayOutOfDateAlert(JSONObject params);
	    public void sendSyncToServerRequest(JSONObject params);
	    public void scheduleSync(JSONObject params);
	    public void updateAppVersionTo20(JSONObject params);
	    public boolean isApplication20(JSONObject params);
	    public boolean isApplication21(JSONObject params);
	    public boolean isResolveOutOfDateUsePortalData(JSONObject params);
	    public boolean isUsePortalSequences(JSONObject params);
	    public boolean isResolveOutOfDateDisconnect(JSONObject params);
	    public boolean isUseDeviceSequences(JSONObject params);
	    public void sendSyncToClientRequest(JSONObject params);
	    public void applySyncToClient(JSONObject params);
	    public void updateProgress(JSONObject params);
	    public void applyLoadStoreProperties(JSONObject params);
	    public void purgeCurrentPacket(JSONObject params);
	    public void clearPackageCounters(JSONObject params);
	    public boolean isPacketHasSyncData(JSONObject params);
	    public void applyLoadStoreItemProperties(JSONObject params);
	    public boolean isPacketStateOk(JSONObject params);
	    public void applyLoadItemProperties(JSONObject params);
	    public void applyLoadListCoupons(JSONObject params);
	    public void applyLoadSaveCards(JSONObject params);
	    public void applyLoadCouponSystems(JSONObject params);
	    public void applyLoadSequences(JSONObject params);
	    public boolean isResponseTSyncResults(JSONObject params);
	    public void presentUploadingBusyViewIfDataLong(JSONObject params);
	    public void presentUploadingBusyView(JSONObject params);
	    public void setBusyViewToProgress(JSONObject params);
	    public void dismissCurrentlySentToken(JSONObject params);
	    public void beginTransaction(JSONObject params);
	    public void clearLocalDatabase(JSONObject params);
	    public void rollbackTransaction(JSONObject params);
	    public boolean isResolveOutOfDateMergeData(JSONObject params);
	    public void sendCheckPasswordRequest(JSONObject params);
	    public void saveNewPassword(JSONObject params);
	    public void commitTransaction(JSONObject params);
	    public void displayServerErrorAlert(JSONObject params);
	    public void setErrorServerNotReachable(JSONObject params);
	    public void sendCheckIfUpToDateRequest(JSONObject params);
	    public void displaySignInAlert(JSONObject params);
	    public void calculateBytesToDownload(JSONObject params);
	    public void sendDownloadStoresRequest(JSONObject params);
	    public void writeLastSendTimestamp(JSONObject params);
	    public void sendDownloadCouponSystemsRequest(JSONObject params);
	    public void sendDownloadListCouponsRequest(JSONObject params);
	    public void sendDownloadItemCouponsRequest(JSONObject params);
	    public void sendDownloadSaveCardsRequest(JSONObject params);
	    public void sendDownloadSequencesRequest(JSONObject params);
	    public void sendDownloadStoreItemsRequest(JSONObject params);
	    public void updateAppVersionTo21(JSONObject params);
	    public void displayPasswordRequestAlert(JSONObject params);
	    public void dismissCurrentAlert(JSONObject params);
	    public void cancelCurrentConnection(JSONObject params);
	    public void sendLogOutRequest(JSONObject params);
	    public void presentDownloadingBusyViewIfDataLong(JSONObject params);
	    public boolean isApplication17(JSONObject params);
	    public void setPushRequiredFlag(JSONObject params);
	    public void presentUpgradePortalBusyView(JSONObject params);
	    public void calculateBytesToUpload(JSONObject params);
	    public void enqueueUploadSequencesToPortal(JSONObject params);
	    public void resetProgress(JSONObject params);
	    public void clearPushRequiredFlag(JSONObject params);
	    public void enqueueFullDatabaseUpload(JSONObject params);
	    public void unregisterPushNotifications(JSONObject params);
	    public void registerPushNotifications(JSONObject params);
	    public void beginUninterruptableTask(JSONObject params);
	    public void endUninterruptableTask(JSONObject params);
	    public void enqueueChunk(JSONObject params);
	    public void makeNextPacket(JSONObject params);
	    public void resetConnection(JSONObject params);
	}
	
}
