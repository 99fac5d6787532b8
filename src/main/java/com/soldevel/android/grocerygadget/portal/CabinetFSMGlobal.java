/*
 * Drives cabinet synchronisation as a table of states and events. processEvent wraps each event
 * with its JSON parameters and queues it, and the outermost call drains the queue by passing each
 * entry to processEventInternal. That method switches on currentState and runs the first branch
 * whose event and delegate guards match. A branch runs its transition actions, stores a fresh
 * CabinetFSMStates object, then runs the actions that belong to entering the new state.
 * CabinetFSMDelegate supplies every test and every side effect, and each call receives the same
 * parameter object.
 */
package com.soldevel.android.grocerygadget.portal;

import android.util.Log;

import java.text.MessageFormat;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Cabinet state machine: a small ring buffer for pending events and the
 * routine that moves the machine from one state to the next, calling the
 * delegate for every action on the way.
 */
public class CabinetFSMGlobal {

    /**
     * Number of slots in the event ring buffer. start == end is read as empty and QueuePush never
     * compares end with start, so at most 39 events can be told apart while pending. A 40th push
     * without a pop moves end onto start, and the queue then reads as empty.
     */
    public static final int kQUEUE_SIZE = 40;

    /**
     * One machine instance, which owns the delegate, the current state and a private event queue.
     * None of the methods here take a lock, so processEvent must be called from one thread at a
     * time; the queue indices and currentState are shared by every call.
     */
    public static class CabinetFSM {

        /**
         * Ring buffer of pending event envelopes. start indexes the oldest entry and end the next
         * free slot. Both wrap from kQUEUE_SIZE - 1 back to 0, so with 40 slots and start at 38
         * and end at 1, three entries sit in slots 38, 39 and 0.
         */
        private class CabinetFSMEventQueue {
            public int end;
            public int start;
            public Object[] values = new Object[kQUEUE_SIZE];
        }

        /**
         * Receives every guard query and every action the machine performs; it is set once in the
         * constructor and never replaced in this class.
         */
        private CabinetFSMDelegate delegate;
        /**
         * Public, so code outside the class can read it or replace it. Transitions never change
         * the stored object; they assign a new CabinetFSMStates, and the switch in
         * processEventInternal reads only its int code through getState.
         */
        public CabinetFSMStates currentState;
        /**
         * Holds events posted while another event is still being handled; it is created and set to
         * empty in the constructor before any event can arrive.
         */
        private CabinetFSMEventQueue eventQueue;

        /**
         * Puts both indices at 0, the empty position; the slot array is not touched, and a new
         * queue's slots are all null anyway.
         */
        private static void QueueInit(CabinetFSMEventQueue queue)
        {
            queue.start = 0;
            queue.end = 0;
        }

        /**
         * Equal indices are the only emptiness test, which is why a buffer of kQUEUE_SIZE slots
         * can hold at most kQUEUE_SIZE - 1 distinguishable entries.
         */
        private static boolean IsQueueEmpty(CabinetFSMEventQueue queue)
        {
            return queue.start == queue.end;
        }

        /**
         * Returns the oldest entry without moving start, or null for an empty queue; processEvent
         * relies on this null as the signal to stop draining.
         */
        private static Object QueueTop(CabinetFSMEventQueue queue)
        {
            Object v;

            v = IsQueueEmpty(queue) ? null : queue.values[queue.start];

            return v;
        }

        /**
         * Removes and returns the oldest entry. On an empty queue it returns null and leaves both
         * indices unchanged, so a stray pop cannot push start past end.
         */
        private static Object QueuePop(CabinetFSMEventQueue queue)
        {
            Object v;

            if (!IsQueueEmpty(queue))
            {
                v = QueueTop(queue);
                queue.values[queue.start] = null; // release the reference held by the queue
                // start wraps to 0 after the last slot: with kQUEUE_SIZE 40 and start at 39, the
                // increment gives 40, which fails the range and is reset to 0.
                if (++queue.start >= kQUEUE_SIZE)
                {
                    queue.start = 0;
                }
            }
            else
            {
                v = null;
            }

            return v;
        }

        /**
         * Stores value at end and advances end with the same wrap as QueuePop. It does not check
         * for a full buffer, so callers must keep fewer than kQUEUE_SIZE entries pending.
         */
        private static void QueuePush(CabinetFSMEventQueue queue, Object value)
        {
            queue.values[queue.end] = value;
            if (++queue.end >= kQUEUE_SIZE)
            {
                queue.end = 0;
            }
        }

        // The parameters themselves are not written to the log; the text is kept short
        private static String debugWithLen(Object obj, int len)
        {
            String txt = "";
            if (txt.length() > len)
            {
                txt = MessageFormat.format("{0}...{1}", txt.substring(0, len / 2 - 2), txt.substring(txt.length() - len / 2 + 2));
            }
            return txt;
        }

        /**
         * Every machine starts in Uncertain with an empty queue. No delegate method is called
         * until the first processEvent, and the first Sync in Uncertain decides where the machine
         * really belongs.
         */
        public CabinetFSM(CabinetFSMDelegate aDelegate)
        {
            delegate = aDelegate;
            currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateUncertain);
            eventQueue = new CabinetFSMEventQueue();
            QueueInit(eventQueue);
        }

        /**
         * Handles one dequeued event. It switches on the current state code, then tests the
         * branches of that case from top to bottom, so the first matching event and guard pair
         * wins. Guards are delegate predicates, and each else-if calls them again, so one event
         * can query the same predicate several times. Calls logged without "output" run before
         * currentState changes; calls logged with "output" run after it, as the actions of
         * entering the new state. An event that no branch accepts only writes an impasse line and
         * leaves the state unchanged.
         */
        private void processEventInternal(CabinetFSMEvents event, JSONObject parameter)
        {
            // eventName returns "Unknown" for a code it does not list, so this line is still
            // written for such events before the switch decides anything.
            Log.v("CabinetFSM", MessageFormat.format("- event {0}:{1}", eventName(event), debugWithLen(parameter, 80)));

            switch (currentState.getState())
            {
                // Entered from CheckPassword when a reply does not pass both password guards. Here
                // the machine waits for the password alert to close or for the user to leave the
                // group.
                case CabinetFSMStates.CabinetFSMStateAskForPassword:
                {
                    // Leaving sends the logout request, then runs the NotInGroup entry sequence:
                    // beginTransaction, updateAppVersionTo31, setCabinetInvalid, resetConnection,
                    // unregisterPushNotifications, dismissBusyView and commitTransaction. Every
                    // transition into NotInGroup in this method runs this same sequence, except
                    // the JoinEmptyGroup shortcut taken from Uncertain.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateAskForPassword -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView && delegate.isPasswordChanged(parameter))
                    {
                        // Only a DidCloseAlertView for which isPasswordChanged is true reaches
                        // this branch. saveNewPassword runs before the state changes, so the check
                        // request that CheckPassword's entry sends goes out after the save.
                        Log.v("CabinetFSM", MessageFormat.format("- saveNewPassword:{0}", debugWithLen(parameter, 80)));
                        delegate.saveNewPassword(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateAskForPassword -> CabinetFSMStateCheckPassword: entered");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView)
                    {
                        // Any other alert close, where isPasswordChanged returned false, gives up
                        // and takes the NotInGroup sequence. Unlike the LeaveGroup branch above,
                        // no logout request is sent first.
                        Log.v("CabinetFSM", "- CabinetFSMStateAskForPassword -> CabinetFSMStateNotInGroup: disconnect");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // Events other than LeaveGroup and DidCloseAlertView, including Sync and
                        // packets, are only logged while the password alert is pending.
                        Log.v("CabinetFSM", "- impasse state AskForPassword");
                    }
                }
                break;

                // Reached from SyncToClient after applySyncToClient ran inside a transaction that
                // is still open. Three branches close that transaction: commit on
                // DidSucceedApplySyncToClient, and rollback on DidFailApplySyncToClient or
                // UninterruptableTaskTimeout.
                case CabinetFSMStates.CabinetFSMStateCheckForMergeConflicts:
                {
                    // A timeout ends the uninterruptable task and rolls back the applied client
                    // data before entering DeviceIsInactive. That state's entry dismisses the busy
                    // view, resets estimations and clears the push-required flag.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventUninterruptableTaskTimeout)
                    {
                        Log.v("CabinetFSM", MessageFormat.format("- endUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.endUninterruptableTask(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- rollbackTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.rollbackTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckForMergeConflicts -> CabinetFSMStateDeviceIsInactive: timeout");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsInactive);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidSucceedApplySyncToClient)
                    {
                        // A successful merge commits the open transaction and returns to
                        // SyncToClient, whose entry asks for the next batch and updates progress.
                        // The two states keep alternating until a packet without sync data
                        // arrives.
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckForMergeConflicts -> CabinetFSMStateSyncToClient: merge succeeded");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSyncToClient);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendSyncToClientRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToClientRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidFailApplySyncToClient)
                    {
                        // A failed merge rolls back the applied data and turns to SyncToServer.
                        // That state's entry builds the next outgoing packet in its own short
                        // transaction (beginTransaction, makeNextPacket, commitTransaction), then
                        // sends it and updates progress.
                        Log.v("CabinetFSM", MessageFormat.format("- rollbackTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.rollbackTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckForMergeConflicts -> CabinetFSMStateSyncToServer: conflicts during merge");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSyncToServer);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output makeNextPacket:{0}", debugWithLen(parameter, 80)));
                        delegate.makeNextPacket(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendSyncToServerRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToServerRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // LeaveGroup sends the logout request and then runs the NotInGroup entry
                        // sequence, which opens and commits its own transaction.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckForMergeConflicts -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // Any other event, a further DidReceivePacket included, is only logged
                        // while the outcome of applying the client data is still pending.
                        Log.v("CabinetFSM", "- impasse state CheckForMergeConflicts");
                    }
                }
                break;

                // Entered after SyncToServer confirms a packet. Together with SyncToServer it
                // forms a loop that sends one packet per Sync event until isSyncQueueEmpty reports
                // true, and then turns to the download side.
                case CabinetFSMStates.CabinetFSMStateCheckForMoreToSend:
                {
                    // On timeout it ends the uninterruptable task and goes to DeviceIsInactive.
                    // The purge that led here was already committed, so this branch has nothing to
                    // roll back.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventUninterruptableTaskTimeout)
                    {
                        Log.v("CabinetFSM", MessageFormat.format("- endUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.endUninterruptableTask(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckForMoreToSend -> CabinetFSMStateDeviceIsInactive: timeout");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsInactive);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // LeaveGroup sends the logout request and runs the NotInGroup sequence.
                        // cancelCurrentConnection is not called here, because no request is issued
                        // on entering this state.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckForMoreToSend -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSync && delegate.isSyncQueueEmpty(parameter))
                    {
                        // With the queue empty, the cycle switches to downloading: the download
                        // busy view may be shown and setPushRequiredFlag runs before entering
                        // SyncToClient. SyncToClient clears the flag again on its sync-data,
                        // finish and timeout paths.
                        Log.v("CabinetFSM", MessageFormat.format("- presentDownloadingBusyViewIfDataLong:{0}", debugWithLen(parameter, 80)));
                        delegate.presentDownloadingBusyViewIfDataLong(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- setPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.setPushRequiredFlag(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckForMoreToSend -> CabinetFSMStateSyncToClient: all sent");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSyncToClient);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendSyncToClientRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToClientRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSync)
                    {
                        // The isSyncQueueEmpty guard above has already returned false when Sync
                        // reaches this branch, so only the event is tested. For example, if
                        // isSyncQueueEmpty returns false twice and then true, this branch runs
                        // twice and the third Sync takes the branch above.
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckForMoreToSend -> CabinetFSMStateSyncToServer: more to send");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSyncToServer);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output makeNextPacket:{0}", debugWithLen(parameter, 80)));
                        delegate.makeNextPacket(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendSyncToServerRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToServerRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                    }
                    else
                    {
                        // Events other than Sync, LeaveGroup and the timeout are only logged
                        // between packets.
                        Log.v("CabinetFSM", "- impasse state CheckForMoreToSend");
                    }
                }
                break;

                // Waits for the reply to sendCheckPasswordRequest, which every transition into
                // this state sends on entry. Packet branches are tried in order: isResponseNull
                // first, then the report-and-valid pair, and any remaining packet leads to
                // AskForPassword.
                case CabinetFSMStates.CabinetFSMStateCheckPassword:
                {
                    // A retry re-enters the same state and sends the password check again. The new
                    // CabinetFSMStates object carries the same code, so nothing else changes.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckPassword -> CabinetFSMStateCheckPassword: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply here reports the server as unreachable and parks the
                        // machine in DeviceIsActive, whose entry schedules a later sync. The
                        // download and sync states handle a null reply differently: they return to
                        // this state and send the check again.
                        Log.v("CabinetFSM", MessageFormat.format("- setErrorServerNotReachable:{0}", debugWithLen(parameter, 80)));
                        delegate.setErrorServerNotReachable(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckPassword -> CabinetFSMStateDeviceIsActive: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsActive);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleSync(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The request in flight is cancelled before the logout request goes out,
                        // and then the NotInGroup sequence runs.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckPassword -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTAccountReportResult(parameter) && delegate.isPasswordValid(parameter))
                    {
                        // The reply must pass both isResponseTAccountReportResult and
                        // isPasswordValid. The machine then asks whether the cabinet is up to
                        // date, and CheckingUpToDate's entry also resets progress.
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckPassword -> CabinetFSMStateCheckingUpToDate: valid");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckingUpToDate);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckIfUpToDateRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckIfUpToDateRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.resetProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket)
                    {
                        // Any other packet, including an account report whose password fails
                        // isPasswordValid, opens the password alert. AskForPassword then acts on
                        // DidCloseAlertView.
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckPassword -> CabinetFSMStateAskForPassword: invalid");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateAskForPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output displayPasswordRequestAlert:{0}", debugWithLen(parameter, 80)));
                        delegate.displayPasswordRequestAlert(parameter);
                    }
                    else
                    {
                        // Events other than packets, retries and LeaveGroup are ignored while the
                        // password check is in flight.
                        Log.v("CabinetFSM", "- impasse state CheckPassword");
                    }
                }
                break;

                // Sorts the up-to-date reply into one of several paths. The four isApplication
                // branches and the plain estimated-ok branch all share the
                // isResponseTSyncClientEstimatedOk guard. Their order therefore decides the
                // winner: if isApplication17 and isApplication30 are both true, the
                // isApplication17 branch runs.
                case CabinetFSMStates.CabinetFSMStateCheckingUpToDate:
                {
                    // A null reply starts over from the password check instead of retrying the
                    // up-to-date request.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckingUpToDate -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The pending up-to-date request is cancelled and a logout request is sent
                        // before the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckingUpToDate -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientEstimatedOk(parameter) && delegate.isApplication17(parameter))
                    {
                        // With isApplication17 the upload and download amounts are computed, the
                        // upgrade busy view is shown and the sort-order alert opens. The upgrade
                        // then runs through ChooseSortOrder, optionally DownloadingSequences, then
                        // DownloadingItemCoupons, DownloadingListCoupons, DownloadingStores,
                        // DownloadingStoreItems, DownloadingCouponSystems and
                        // DownloadingSaveCards, and ends in DesideSyncMode.
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToDownload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToDownload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- presentUpgradePortalBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUpgradePortalBusyView(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckingUpToDate -> CabinetFSMStateChooseSortOrder: 1.7");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateChooseSortOrder);
                        Log.v("CabinetFSM", MessageFormat.format("- output displayPreferredSortOrderAlert:{0}", debugWithLen(parameter, 80)));
                        delegate.displayPreferredSortOrderAlert(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientEstimatedOk(parameter) && delegate.isApplication20(parameter))
                    {
                        // isApplication20 skips the sort-order choice and starts the same download
                        // chain at DownloadingItemCoupons.
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToDownload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToDownload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- presentUpgradePortalBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUpgradePortalBusyView(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckingUpToDate -> CabinetFSMStateDownloadingItemCoupons: 2.0");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingItemCoupons);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadItemCouponsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadItemCouponsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientEstimatedOk(parameter) && delegate.isApplication21(parameter))
                    {
                        // isApplication21 starts the chain at DownloadingStores. This branch
                        // computes the download amount before the upload amount, the reverse of
                        // the other isApplication branches.
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToDownload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToDownload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- presentUpgradePortalBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUpgradePortalBusyView(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckingUpToDate -> CabinetFSMStateDownloadingStores: 2.1");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingStores);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadStoresRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadStoresRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientEstimatedOk(parameter) && delegate.isApplication30(parameter))
                    {
                        // isApplication30 starts at DownloadingCouponSystems, so only the
                        // coupon-system and save-card downloads remain before DesideSyncMode.
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToDownload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToDownload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- presentUpgradePortalBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUpgradePortalBusyView(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckingUpToDate -> CabinetFSMStateDownloadingCouponSystems: 3.0");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingCouponSystems);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadCouponSystemsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadCouponSystemsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientEstimatedOk(parameter))
                    {
                        // An estimated-ok reply for which no isApplication predicate held takes no
                        // download step. The amounts are computed, the upload busy view may be
                        // shown, and DesideSyncMode chooses the sync direction after its scheduled
                        // immediate sync.
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToDownload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToDownload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- presentUploadingBusyViewIfDataLong:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUploadingBusyViewIfDataLong(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckingUpToDate -> CabinetFSMStateDesideSyncMode: up to date");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDesideSyncMode);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleImmediateSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleImmediateSync(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientCorrupted(parameter))
                    {
                        // A corrupted reply leads to ChooseOutOfDateResolve. Its entry shows the
                        // upgrade busy view and the out-of-date alert, and the choice made there
                        // arrives as DidCloseAlertView.
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckingUpToDate -> CabinetFSMStateChooseOutOfDateResolve: out of date");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateChooseOutOfDateResolve);
                        Log.v("CabinetFSM", MessageFormat.format("- output presentUpgradePortalBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUpgradePortalBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output displayOutOfDateAlert:{0}", debugWithLen(parameter, 80)));
                        delegate.displayOutOfDateAlert(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry re-enters the state and repeats its entry actions, sending the
                        // up-to-date request again and resetting progress.
                        Log.v("CabinetFSM", "- CabinetFSMStateCheckingUpToDate -> CabinetFSMStateCheckingUpToDate: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckingUpToDate);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckIfUpToDateRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckIfUpToDateRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.resetProgress(parameter);
                    }
                    else
                    {
                        // A packet that is neither null, estimated-ok nor corrupted, and any
                        // unexpected event, is only logged.
                        Log.v("CabinetFSM", "- impasse state CheckingUpToDate");
                    }
                }
                break;

                // Each resolve choice sends a logout request on entering its ResolveOutOfDate
                // state, and that state then acts on the reply. Only the disconnect choice also
                // dismisses the busy view at once.
                case CabinetFSMStates.CabinetFSMStateChooseOutOfDateResolve:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView && delegate.isResolveOutOfDateMergeData(parameter))
                    {
                        // The three choice predicates are tried in order (merge, portal data,
                        // disconnect), so if several return true the merge choice wins. It leads
                        // to ResolveOutOfDateUseDeviceData.
                        Log.v("CabinetFSM", "- CabinetFSMStateChooseOutOfDateResolve -> CabinetFSMStateResolveOutOfDateUseDeviceData: use device data");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateResolveOutOfDateUseDeviceData);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView && delegate.isResolveOutOfDateUsePortalData(parameter))
                    {
                        // The portal-data choice leads to ResolveOutOfDateUsePortalData. On a
                        // sync-results reply that state clears the local database and runs the
                        // up-to-date check again.
                        Log.v("CabinetFSM", "- CabinetFSMStateChooseOutOfDateResolve -> CabinetFSMStateResolveOutOfDateUsePortalData: use portal data");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateResolveOutOfDateUsePortalData);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView && delegate.isResolveOutOfDateDisconnect(parameter))
                    {
                        // The disconnect choice waits in ResolveOutOfDateDisconnect for the logout
                        // reply before taking the NotInGroup sequence.
                        Log.v("CabinetFSM", "- CabinetFSMStateChooseOutOfDateResolve -> CabinetFSMStateResolveOutOfDateDisconnect: disconnect");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateResolveOutOfDateDisconnect);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // Leaving while the alert is open sends the logout request and dismisses
                        // the alert, so no DidCloseAlertView from it is expected, and then runs
                        // the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- dismissCurrentAlert:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissCurrentAlert(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateChooseOutOfDateResolve -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // A DidCloseAlertView for which none of the three choice predicates holds
                        // also ends here, so the machine keeps waiting in this state.
                        Log.v("CabinetFSM", "- impasse state ChooseOutOfDateResolve");
                    }
                }
                break;

                // Waits for the sort-order alert opened by CheckingUpToDate's isApplication17
                // branch. Both choices end in DownloadingItemCoupons, one directly and one through
                // DownloadingSequences.
                case CabinetFSMStates.CabinetFSMStateChooseSortOrder:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView && delegate.isUseDeviceSequences(parameter))
                    {
                        // Keeping the device order does four things in one transaction: it queues
                        // the sequences for upload, recounts the upload size and calls
                        // updateAppVersionTo20, then commits. It goes straight to
                        // DownloadingItemCoupons and skips DownloadingSequences.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- enqueueUploadSequencesToPortal:{0}", debugWithLen(parameter, 80)));
                        delegate.enqueueUploadSequencesToPortal(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- updateAppVersionTo20:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo20(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- presentUploadingBusyViewIfDataLong:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUploadingBusyViewIfDataLong(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateChooseSortOrder -> CabinetFSMStateDownloadingItemCoupons: use device");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingItemCoupons);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadItemCouponsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadItemCouponsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView && delegate.isUsePortalSequences(parameter))
                    {
                        // Taking the portal order downloads the sequences first.
                        // DownloadingSequences calls updateAppVersionTo20 itself once it has
                        // applied them.
                        Log.v("CabinetFSM", "- CabinetFSMStateChooseSortOrder -> CabinetFSMStateDownloadingSequences: use portal");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingSequences);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadSequencesRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadSequencesRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // Leaving dismisses the open sort-order alert after the logout request and
                        // before the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- dismissCurrentAlert:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissCurrentAlert(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateChooseSortOrder -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // A DidCloseAlertView for which neither sort-order predicate holds is only
                        // logged, and the machine keeps waiting here.
                        Log.v("CabinetFSM", "- impasse state ChooseSortOrder");
                    }
                }
                break;

                // Both sync branches begin an uninterruptable task. It is ended later by the
                // finishing branches of SyncToClient, by the timeout branches, or by LeaveGroup
                // from SyncToClient or SyncToServer.
                case CabinetFSMStates.CabinetFSMStateDesideSyncMode:
                {
                    // An empty sync queue goes straight to the client sync, whatever the event
                    if (delegate.isSyncQueueEmpty(parameter))
                    {
                        // The download busy view may be shown before entering SyncToClient.
                        // SyncToClient's entry sends the first client request and updates
                        // progress.
                        Log.v("CabinetFSM", MessageFormat.format("- beginUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.beginUninterruptableTask(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- presentDownloadingBusyViewIfDataLong:{0}", debugWithLen(parameter, 80)));
                        delegate.presentDownloadingBusyViewIfDataLong(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDesideSyncMode -> CabinetFSMStateSyncToClient: sync to client");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSyncToClient);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendSyncToClientRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToClientRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSync)
                    {
                        // Only Sync reaches this branch, and only while the sync queue is not
                        // empty. The upload busy view may be shown, and SyncToServer's entry
                        // builds and sends the first packet.
                        Log.v("CabinetFSM", MessageFormat.format("- beginUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.beginUninterruptableTask(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- presentUploadingBusyViewIfDataLong:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUploadingBusyViewIfDataLong(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDesideSyncMode -> CabinetFSMStateSyncToServer: sync to server");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSyncToServer);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output makeNextPacket:{0}", debugWithLen(parameter, 80)));
                        delegate.makeNextPacket(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendSyncToServerRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToServerRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                    }
                    else
                    {
                        // A non-Sync event while the queue is not empty is only logged, and the
                        // machine keeps waiting for Sync.
                        Log.v("CabinetFSM", "- impasse state DesideSyncMode");
                    }
                }
                break;

                // Idle state reached after a finished sync, after a null password reply or on
                // waking up. Its entry schedules a sync, dismisses the busy view, resets
                // estimations and clears the push-required flag.
                case CabinetFSMStates.CabinetFSMStateDeviceIsActive:
                {
                    // A Sync starts a new cycle only while isCabinetValid is true; with an invalid
                    // cabinet it falls through to the impasse log.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSync && delegate.isCabinetValid(parameter))
                    {
                        Log.v("CabinetFSM", "- CabinetFSMStateDeviceIsActive -> CabinetFSMStateDesideSyncMode: sync");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDesideSyncMode);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleImmediateSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleImmediateSync(parameter);
                    }
                    else if ((event.getEvent() == CabinetFSMEvents.CabinetFSMEventSyncPendingChanges || event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidBecomeInactive) && !delegate.isSyncQueueEmpty(parameter))
                    {
                        // Pending changes go out before anything else. DidBecomeInactive also
                        // takes this branch while isSyncQueueEmpty is false, so queued changes
                        // start uploading under an uninterruptable task instead of the machine
                        // going straight to sleep.
                        Log.v("CabinetFSM", MessageFormat.format("- beginUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.beginUninterruptableTask(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDeviceIsActive -> CabinetFSMStateSyncToServer: sync pending changes");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSyncToServer);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output makeNextPacket:{0}", debugWithLen(parameter, 80)));
                        delegate.makeNextPacket(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendSyncToServerRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToServerRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidBecomeInactive)
                    {
                        // DidBecomeInactive with an empty queue goes straight to DeviceIsInactive.
                        Log.v("CabinetFSM", "- CabinetFSMStateDeviceIsActive -> CabinetFSMStateDeviceIsInactive: sleep");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsInactive);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // LeaveGroup sends the logout request and runs the NotInGroup sequence; no
                        // connection is cancelled here.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDeviceIsActive -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // A Sync with an invalid cabinet, SyncPendingChanges with an empty queue
                        // and other events are only logged.
                        Log.v("CabinetFSM", "- impasse state DeviceIsActive");
                    }
                }
                break;

                // Sleeping state. Its entry is shared with every timeout and with Uncertain's
                // inactive branch, and it dismisses the busy view, resets estimations and clears
                // the push-required flag.
                case CabinetFSMStates.CabinetFSMStateDeviceIsInactive:
                {
                    // Waking up runs the DeviceIsActive entry sequence, which schedules a sync.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidBecomeActive)
                    {
                        Log.v("CabinetFSM", "- CabinetFSMStateDeviceIsInactive -> CabinetFSMStateDeviceIsActive: awake");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsActive);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleSync(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSync && delegate.isDeviceActive(parameter))
                    {
                        // A Sync for which isDeviceActive returns true is handled exactly like
                        // DidBecomeActive, so a Sync alone can bring the machine back to
                        // DeviceIsActive.
                        Log.v("CabinetFSM", "- CabinetFSMStateDeviceIsInactive -> CabinetFSMStateDeviceIsActive: already awaken");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsActive);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleSync(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // LeaveGroup sends the logout request and runs the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDeviceIsInactive -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSyncPendingChanges && !delegate.isSyncQueueEmpty(parameter))
                    {
                        // Here only SyncPendingChanges starts an upload, and only while the queue
                        // is not empty. The machine enters SyncToServer directly under a new
                        // uninterruptable task.
                        Log.v("CabinetFSM", MessageFormat.format("- beginUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.beginUninterruptableTask(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDeviceIsInactive -> CabinetFSMStateSyncToServer: sync pending changes");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSyncToServer);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output makeNextPacket:{0}", debugWithLen(parameter, 80)));
                        delegate.makeNextPacket(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendSyncToServerRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToServerRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                    }
                    else
                    {
                        // A Sync while isDeviceActive is false, and SyncPendingChanges with an
                        // empty queue, are only logged.
                        Log.v("CabinetFSM", "- impasse state DeviceIsInactive");
                    }
                }
                break;

                // Second-to-last download step. A retry sends the same request again, and a null
                // reply goes back to the password check.
                case CabinetFSMStates.CabinetFSMStateDownloadingCouponSystems:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingCouponSystems -> CabinetFSMStateDownloadingCouponSystems: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingCouponSystems);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadCouponSystemsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadCouponSystemsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The download in flight is cancelled before the logout request and the
                        // NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingCouponSystems -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword. A later successful check leads
                        // back to CheckingUpToDate, which picks the download path again.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingCouponSystems -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTLoadTableResultParams(parameter))
                    {
                        // The coupon systems are applied in their own transaction, which is
                        // committed before the save-card request is sent. This step makes no
                        // updateAppVersion call.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- applyLoadCouponSystems:{0}", debugWithLen(parameter, 80)));
                        delegate.applyLoadCouponSystems(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingCouponSystems -> CabinetFSMStateDownloadingSaveCards: done");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingSaveCards);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadSaveCardsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadSaveCardsRequest(parameter);
                    }
                    else
                    {
                        // A packet that is neither null nor a table result is only logged.
                        Log.v("CabinetFSM", "- impasse state DownloadingCouponSystems");
                    }
                }
                break;

                // Download step that the isApplication20 path starts from. It is also reached from
                // ChooseSortOrder's device choice and from DownloadingSequences.
                case CabinetFSMStates.CabinetFSMStateDownloadingItemCoupons:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword, which sends the check request on
                        // entry.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingItemCoupons -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTLoadTableResultParams(parameter))
                    {
                        // The reply is applied with applyLoadItemProperties and committed, and the
                        // request for list coupons follows.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- applyLoadItemProperties:{0}", debugWithLen(parameter, 80)));
                        delegate.applyLoadItemProperties(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingItemCoupons -> CabinetFSMStateDownloadingListCoupons: got");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingListCoupons);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadListCouponsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadListCouponsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry sends the same item-coupon request again without changing
                        // anything else.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingItemCoupons -> CabinetFSMStateDownloadingItemCoupons: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingItemCoupons);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadItemCouponsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadItemCouponsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The download in flight is cancelled before the logout request and the
                        // NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingItemCoupons -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // A packet that is neither null nor a table result is only logged, and the
                        // machine keeps waiting here.
                        Log.v("CabinetFSM", "- impasse state DownloadingItemCoupons");
                    }
                }
                break;

                // Follows DownloadingItemCoupons and leads to DownloadingStores.
                case CabinetFSMStates.CabinetFSMStateDownloadingListCoupons:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingListCoupons -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry sends the same list-coupon request again.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingListCoupons -> CabinetFSMStateDownloadingListCoupons: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingListCoupons);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadListCouponsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadListCouponsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The download in flight is cancelled before the logout request and the
                        // NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingListCoupons -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTLoadTableResultParams(parameter))
                    {
                        // Applying the list coupons and calling updateAppVersionTo21 share one
                        // transaction, so both are committed together before the store request is
                        // sent.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- applyLoadListCoupons:{0}", debugWithLen(parameter, 80)));
                        delegate.applyLoadListCoupons(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- updateAppVersionTo21:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo21(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingListCoupons -> CabinetFSMStateDownloadingStores: done");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingStores);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadStoresRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadStoresRequest(parameter);
                    }
                    else
                    {
                        // A packet that is neither null nor a table result is only logged.
                        Log.v("CabinetFSM", "- impasse state DownloadingListCoupons");
                    }
                }
                break;

                // Last download step. It leads to DesideSyncMode, and from there into the normal
                // sync cycle.
                case CabinetFSMStates.CabinetFSMStateDownloadingSaveCards:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry sends the same save-card request again.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingSaveCards -> CabinetFSMStateDownloadingSaveCards: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingSaveCards);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadSaveCardsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadSaveCardsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The download in flight is cancelled before the logout request and the
                        // NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingSaveCards -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingSaveCards -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTLoadTableResultParams(parameter))
                    {
                        // The save cards are applied and updateAppVersionTo31 is called in one
                        // transaction. DesideSyncMode's entry then schedules an immediate sync to
                        // choose the sync direction.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- applyLoadSaveCards:{0}", debugWithLen(parameter, 80)));
                        delegate.applyLoadSaveCards(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingSaveCards -> CabinetFSMStateDesideSyncMode: done");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDesideSyncMode);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleImmediateSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleImmediateSync(parameter);
                    }
                    else
                    {
                        // A packet that is neither null nor a table result is only logged.
                        Log.v("CabinetFSM", "- impasse state DownloadingSaveCards");
                    }
                }
                break;

                // Entered only from ChooseSortOrder's portal choice. It leads to
                // DownloadingItemCoupons, where both sort-order paths meet.
                case CabinetFSMStates.CabinetFSMStateDownloadingSequences:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingSequences -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTLoadTableResultParams(parameter))
                    {
                        // applyLoadSequences and updateAppVersionTo20 are committed together. The
                        // device-order branch of ChooseSortOrder also calls updateAppVersionTo20
                        // before reaching DownloadingItemCoupons, so both paths arrive there after
                        // that call.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- applyLoadSequences:{0}", debugWithLen(parameter, 80)));
                        delegate.applyLoadSequences(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- updateAppVersionTo20:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo20(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingSequences -> CabinetFSMStateDownloadingItemCoupons: got seqs");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingItemCoupons);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadItemCouponsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadItemCouponsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The download in flight is cancelled before the logout request and the
                        // NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingSequences -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry sends the same sequence request again.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingSequences -> CabinetFSMStateDownloadingSequences: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingSequences);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadSequencesRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadSequencesRequest(parameter);
                    }
                    else
                    {
                        // A packet that is neither null nor a table result is only logged.
                        Log.v("CabinetFSM", "- impasse state DownloadingSequences");
                    }
                }
                break;

                // Follows DownloadingStores and leads to DownloadingCouponSystems.
                case CabinetFSMStates.CabinetFSMStateDownloadingStoreItems:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry sends the same store-item request again.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingStoreItems -> CabinetFSMStateDownloadingStoreItems: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingStoreItems);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadStoreItemsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadStoreItemsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The download in flight is cancelled before the logout request and the
                        // NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingStoreItems -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingStoreItems -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTLoadTableResultParams(parameter))
                    {
                        // The store items are applied and updateAppVersionTo30 is called in one
                        // transaction, which is committed before the coupon-system request.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- applyLoadStoreItemProperties:{0}", debugWithLen(parameter, 80)));
                        delegate.applyLoadStoreItemProperties(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- updateAppVersionTo30:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo30(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingStoreItems -> CabinetFSMStateDownloadingCouponSystems: done");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingCouponSystems);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadCouponSystemsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadCouponSystemsRequest(parameter);
                    }
                    else
                    {
                        // A packet that is neither null nor a table result is only logged.
                        Log.v("CabinetFSM", "- impasse state DownloadingStoreItems");
                    }
                }
                break;

                // Download step that the isApplication21 path starts from. Its packet guards are
                // ordered with the table-result test before the null test, unlike the other
                // download states.
                case CabinetFSMStates.CabinetFSMStateDownloadingStores:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry sends the same store request again.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingStores -> CabinetFSMStateDownloadingStores: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingStores);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadStoresRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadStoresRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTLoadTableResultParams(parameter))
                    {
                        // The store properties are applied in their own transaction, with no
                        // updateAppVersion call, before the store-item request.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- applyLoadStoreProperties:{0}", debugWithLen(parameter, 80)));
                        delegate.applyLoadStoreProperties(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingStores -> CabinetFSMStateDownloadingStoreItems: done");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDownloadingStoreItems);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendDownloadStoreItemsRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendDownloadStoreItemsRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The download in flight is cancelled before the logout request and the
                        // NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingStores -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword; it is tested only after the
                        // table-result branch has failed.
                        Log.v("CabinetFSM", "- CabinetFSMStateDownloadingStores -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else
                    {
                        // A packet that is neither a table result nor null is only logged.
                        Log.v("CabinetFSM", "- impasse state DownloadingStores");
                    }
                }
                break;

                // Inner loop of the full-database upload that UploadFullDatabase starts. Each
                // DidEnqueueChunk calls enqueueChunk once more, and DidCompleteEnqueue ends the
                // loop. The transaction opened on entering UploadFullDatabase stays open through
                // every pass and is committed only in the DidCompleteEnqueue branch.
                case CabinetFSMStates.CabinetFSMStateEnqueueingChunk:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidEnqueueChunk)
                    {
                        // Re-entering the same state keeps the loop going, one enqueueChunk call
                        // for each DidEnqueueChunk event.
                        Log.v("CabinetFSM", "- CabinetFSMStateEnqueueingChunk -> CabinetFSMStateEnqueueingChunk: next");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateEnqueueingChunk);
                        Log.v("CabinetFSM", MessageFormat.format("- output enqueueChunk:{0}", debugWithLen(parameter, 80)));
                        delegate.enqueueChunk(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCompleteEnqueue)
                    {
                        // The upload size is recounted and the long transaction is committed
                        // before DesideSyncMode takes over. There a non-empty sync queue sends the
                        // queued data to the server.
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateEnqueueingChunk -> CabinetFSMStateDesideSyncMode: done");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDesideSyncMode);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleImmediateSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleImmediateSync(parameter);
                    }
                    else
                    {
                        // Events other than the two enqueue events are only logged, LeaveGroup and
                        // timeouts included.
                        Log.v("CabinetFSM", "- impasse state EnqueueingChunk");
                    }
                }
                break;

                // Resting state outside any group; only the two join events move the machine on.
                case CabinetFSMStates.CabinetFSMStateNotInGroup:
                {
                    // Joining an empty group runs ProcessSignUp's entry inside one transaction:
                    // updateAppVersionTo31, the up-to-date request, a progress reset and the
                    // upload busy view, then the commit.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventJoinEmptyGroup)
                    {
                        Log.v("CabinetFSM", "- CabinetFSMStateNotInGroup -> CabinetFSMStateProcessSignUp: sign up");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateProcessSignUp);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckIfUpToDateRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckIfUpToDateRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.resetProgress(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output presentUploadingBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUploadingBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventJoinUsedGroup)
                    {
                        // Joining a used group clears the package counters before entering
                        // ProcessSignIn. That entry sends the same up-to-date request, also resets
                        // estimations, and shows the upgrade busy view after the commit.
                        Log.v("CabinetFSM", MessageFormat.format("- clearPackageCounters:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPackageCounters(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateNotInGroup -> CabinetFSMStateProcessSignIn: join");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateProcessSignIn);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.resetProgress(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckIfUpToDateRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckIfUpToDateRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output presentUpgradePortalBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUpgradePortalBusyView(parameter);
                    }
                    else
                    {
                        // Sync, LeaveGroup and every other event are only logged while the machine
                        // is outside a group.
                        Log.v("CabinetFSM", "- impasse state NotInGroup");
                    }
                }
                break;

                // Reached after the device-data resolve. Only an estimated-ok reply moves the
                // machine on; any other packet ends in NotInGroup.
                case CabinetFSMStates.CabinetFSMStateOutOfDateGetDownloadAmount:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientEstimatedOk(parameter))
                    {
                        // The download amount is computed before entering UploadFullDatabase. That
                        // entry opens the long transaction (committed on DidCompleteEnqueue),
                        // calls setCabinetValid, updateAppVersionTo31 and clearPackageCounters,
                        // queues the full database and switches the busy view to progress.
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToDownload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToDownload(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateOutOfDateGetDownloadAmount -> CabinetFSMStateUploadFullDatabase: got amount");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateUploadFullDatabase);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetValid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetValid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPackageCounters:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPackageCounters(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output enqueueFullDatabaseUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.enqueueFullDatabaseUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setBusyViewToProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.setBusyViewToProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket)
                    {
                        // Any other packet, a null reply included, shows the server-error alert
                        // and drops to NotInGroup without a logout request.
                        Log.v("CabinetFSM", MessageFormat.format("- displayServerErrorAlert:{0}", debugWithLen(parameter, 80)));
                        delegate.displayServerErrorAlert(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateOutOfDateGetDownloadAmount -> CabinetFSMStateNotInGroup: still invalid");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // LeaveGroup sends the logout request and runs the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateOutOfDateGetDownloadAmount -> CabinetFSMStateNotInGroup: leave");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // Events other than packets and LeaveGroup are only logged.
                        Log.v("CabinetFSM", "- impasse state OutOfDateGetDownloadAmount");
                    }
                }
                break;

                // Entered from SignInSyncDatabase when portal data is chosen. The local database
                // is cleared only when the next Sync arrives.
                case CabinetFSMStates.CabinetFSMStatePresentDownloadingBusyView:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSync)
                    {
                        // The local database is cleared in its own transaction before
                        // DesideSyncMode. That state checks whether the sync queue is empty and
                        // picks the direction.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- clearLocalDatabase:{0}", debugWithLen(parameter, 80)));
                        delegate.clearLocalDatabase(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStatePresentDownloadingBusyView -> CabinetFSMStateDesideSyncMode: proceed");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDesideSyncMode);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleImmediateSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleImmediateSync(parameter);
                    }
                    else
                    {
                        // Any event other than Sync, LeaveGroup included, is only logged here.
                        Log.v("CabinetFSM", "- impasse state PresentDownloadingBusyView");
                    }
                }
                break;

                // Waits for the up-to-date reply after joining a used group, either from
                // NotInGroup or from Uncertain.
                case CabinetFSMStates.CabinetFSMStateProcessSignIn:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword.
                        Log.v("CabinetFSM", "- CabinetFSMStateProcessSignIn -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // LeaveGroup sends the logout request and runs the NotInGroup sequence;
                        // the request in flight is not cancelled here.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateProcessSignIn -> CabinetFSMStateNotInGroup: leave");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientEstimatedOk(parameter))
                    {
                        // An estimated-ok reply resets progress, computes the download amount,
                        // registers for push notifications and shows the sign-in alert.
                        // SignInSyncDatabase then acts on the user's choice.
                        Log.v("CabinetFSM", MessageFormat.format("- resetProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.resetProgress(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToDownload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToDownload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- registerPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.registerPushNotifications(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateProcessSignIn -> CabinetFSMStateSignInSyncDatabase: sign in");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSignInSyncDatabase);
                        Log.v("CabinetFSM", MessageFormat.format("- output displaySignInAlert:{0}", debugWithLen(parameter, 80)));
                        delegate.displaySignInAlert(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientCorrupted(parameter))
                    {
                        // A corrupted reply marks the cabinet valid and registers for push
                        // notifications, then offers the same out-of-date choices that
                        // CheckingUpToDate offers for a corrupted reply.
                        Log.v("CabinetFSM", MessageFormat.format("- setCabinetValid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetValid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToDownload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToDownload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- registerPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.registerPushNotifications(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateProcessSignIn -> CabinetFSMStateChooseOutOfDateResolve: out of date");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateChooseOutOfDateResolve);
                        Log.v("CabinetFSM", MessageFormat.format("- output presentUpgradePortalBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUpgradePortalBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output displayOutOfDateAlert:{0}", debugWithLen(parameter, 80)));
                        delegate.displayOutOfDateAlert(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // The retry repeats the whole ProcessSignIn entry sequence, not just the
                        // request: the transaction, updateAppVersionTo31, progress and estimation
                        // resets, the request and the busy view.
                        Log.v("CabinetFSM", "- CabinetFSMStateProcessSignIn -> CabinetFSMStateProcessSignIn: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateProcessSignIn);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.resetProgress(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckIfUpToDateRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckIfUpToDateRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output presentUpgradePortalBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUpgradePortalBusyView(parameter);
                    }
                    else
                    {
                        // A packet that is neither null, estimated-ok nor corrupted is only
                        // logged.
                        Log.v("CabinetFSM", "- impasse state ProcessSignIn");
                    }
                }
                break;

                // Waits for the up-to-date reply after joining an empty group. Only an
                // estimated-ok reply leads on; any other reply means the sign-up failed.
                case CabinetFSMStates.CabinetFSMStateProcessSignUp:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncClientEstimatedOk(parameter))
                    {
                        // An estimated-ok reply registers for push notifications and enters
                        // UploadFullDatabase, so the whole local database is queued for upload
                        // into the empty group.
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToDownload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToDownload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- registerPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.registerPushNotifications(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateProcessSignUp -> CabinetFSMStateUploadFullDatabase: uploadDatabase");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateUploadFullDatabase);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetValid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetValid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPackageCounters:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPackageCounters(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output enqueueFullDatabaseUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.enqueueFullDatabaseUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setBusyViewToProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.setBusyViewToProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket)
                    {
                        // Any other reply, null included, shows the server-error alert and sends a
                        // logout request before the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- displayServerErrorAlert:{0}", debugWithLen(parameter, 80)));
                        delegate.displayServerErrorAlert(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateProcessSignUp -> CabinetFSMStateNotInGroup: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // The retry repeats the ProcessSignUp entry sequence, transaction and busy
                        // view included.
                        Log.v("CabinetFSM", "- CabinetFSMStateProcessSignUp -> CabinetFSMStateProcessSignUp: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateProcessSignUp);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckIfUpToDateRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckIfUpToDateRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.resetProgress(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output presentUploadingBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUploadingBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // Events other than packets and retries are only logged, LeaveGroup
                        // included.
                        Log.v("CabinetFSM", "- impasse state ProcessSignUp");
                    }
                }
                break;

                case CabinetFSMStates.CabinetFSMStateResolveOutOfDateDisconnect:
                {
                    // Waits for the reply to the logout request sent on entry. Either that reply
                    // or LeaveGroup finishes in NotInGroup, and this branch sends no second logout
                    // request.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket || event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        Log.v("CabinetFSM", "- CabinetFSMStateResolveOutOfDateDisconnect -> CabinetFSMStateNotInGroup: logged out");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // Any event other than a packet or LeaveGroup is only logged.
                        Log.v("CabinetFSM", "- impasse state ResolveOutOfDateDisconnect");
                    }
                }
                break;

                // The reply to the logout request sent on entry is tested first with
                // isResponseNull and then with isResponseTSyncResults.
                case CabinetFSMStates.CabinetFSMStateResolveOutOfDateUseDeviceData:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword.
                        Log.v("CabinetFSM", "- CabinetFSMStateResolveOutOfDateUseDeviceData -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncResults(parameter))
                    {
                        // A sync-results reply shows the upload busy view and sends the up-to-date
                        // request. OutOfDateGetDownloadAmount then uses the estimate to start the
                        // full upload.
                        Log.v("CabinetFSM", "- CabinetFSMStateResolveOutOfDateUseDeviceData -> CabinetFSMStateOutOfDateGetDownloadAmount: logged out");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateOutOfDateGetDownloadAmount);
                        Log.v("CabinetFSM", MessageFormat.format("- output presentUploadingBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUploadingBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckIfUpToDateRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckIfUpToDateRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // No logout request is sent on this path; the request issued on entering
                        // this state is the only one.
                        Log.v("CabinetFSM", "- CabinetFSMStateResolveOutOfDateUseDeviceData -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry sends the logout request again, because that is the request this
                        // state issued on entry.
                        Log.v("CabinetFSM", "- CabinetFSMStateResolveOutOfDateUseDeviceData -> CabinetFSMStateResolveOutOfDateUseDeviceData: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateResolveOutOfDateUseDeviceData);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                    }
                    else
                    {
                        // A packet that is neither null nor sync results is only logged.
                        Log.v("CabinetFSM", "- impasse state ResolveOutOfDateUseDeviceData");
                    }
                }
                break;

                // Throws away the device data once the logout reply arrives, then runs the
                // up-to-date check again from CheckingUpToDate.
                case CabinetFSMStates.CabinetFSMStateResolveOutOfDateUsePortalData:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword.
                        Log.v("CabinetFSM", "- CabinetFSMStateResolveOutOfDateUsePortalData -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncResults(parameter))
                    {
                        // updateAppVersionTo31, clearPackageCounters and clearLocalDatabase are
                        // committed together in one transaction, and then the up-to-date check
                        // runs again from CheckingUpToDate.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- clearPackageCounters:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPackageCounters(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- clearLocalDatabase:{0}", debugWithLen(parameter, 80)));
                        delegate.clearLocalDatabase(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateResolveOutOfDateUsePortalData -> CabinetFSMStateCheckingUpToDate: logged out");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckingUpToDate);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckIfUpToDateRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckIfUpToDateRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.resetProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // Unlike ResolveOutOfDateUseDeviceData, leaving here sends another logout
                        // request before the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateResolveOutOfDateUsePortalData -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry sends the logout request again, the request this state issued on
                        // entry.
                        Log.v("CabinetFSM", "- CabinetFSMStateResolveOutOfDateUsePortalData -> CabinetFSMStateResolveOutOfDateUsePortalData: network error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateResolveOutOfDateUsePortalData);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                    }
                    else
                    {
                        // A packet that is neither null nor sync results is only logged.
                        Log.v("CabinetFSM", "- impasse state ResolveOutOfDateUsePortalData");
                    }
                }
                break;

                // Waits for the sign-in alert opened by ProcessSignIn. It tries the same three
                // resolve predicates as ChooseOutOfDateResolve, in the same order, so the merge
                // choice wins when several hold.
                case CabinetFSMStates.CabinetFSMStateSignInSyncDatabase:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView && delegate.isResolveOutOfDateMergeData(parameter))
                    {
                        // Merging shows the upload busy view and calls scheduleImmediateSync
                        // before UploadFullDatabase's entry opens its transaction and queues the
                        // full upload.
                        Log.v("CabinetFSM", MessageFormat.format("- presentUploadingBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUploadingBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- scheduleImmediateSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleImmediateSync(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSignInSyncDatabase -> CabinetFSMStateUploadFullDatabase: merge");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateUploadFullDatabase);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetValid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetValid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPackageCounters:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPackageCounters(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output enqueueFullDatabaseUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.enqueueFullDatabaseUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setBusyViewToProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.setBusyViewToProgress(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView && delegate.isResolveOutOfDateUsePortalData(parameter))
                    {
                        // Using portal data marks the cabinet valid and shows the download busy
                        // view. PresentDownloadingBusyView then clears the local database on the
                        // next Sync.
                        Log.v("CabinetFSM", MessageFormat.format("- setCabinetValid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetValid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- presentDownloadingBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentDownloadingBusyView(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSignInSyncDatabase -> CabinetFSMStatePresentDownloadingBusyView: use portal");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStatePresentDownloadingBusyView);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleImmediateSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleImmediateSync(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCloseAlertView && delegate.isResolveOutOfDateDisconnect(parameter))
                    {
                        // Disconnecting sends the logout request and calls dismissBusyView here
                        // and again inside the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSignInSyncDatabase -> CabinetFSMStateNotInGroup: disconnect");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else
                    {
                        // A DidCloseAlertView for which no choice predicate holds, and any other
                        // event, is only logged.
                        Log.v("CabinetFSM", "- impasse state SignInSyncDatabase");
                    }
                }
                break;

                // Pulls server changes one batch at a time. Each packet with sync data is applied
                // in a transaction that CheckForMergeConflicts closes, and a packet without sync
                // data ends the cycle.
                case CabinetFSMStates.CabinetFSMStateSyncToClient:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword, which sends the check request on
                        // entry.
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToClient -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The request in flight is cancelled, the logout request sent and the
                        // uninterruptable task ended, all before the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- endUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.endUninterruptableTask(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToClient -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventUninterruptableTaskTimeout)
                    {
                        // A timeout resets the connection and ends the uninterruptable task, then
                        // enters DeviceIsInactive.
                        Log.v("CabinetFSM", MessageFormat.format("- resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- endUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.endUninterruptableTask(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToClient -> CabinetFSMStateDeviceIsInactive: timeout");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsInactive);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isPacketHasSyncData(parameter))
                    {
                        // The transaction opened here stays open after this event;
                        // CheckForMergeConflicts commits or rolls it back.
                        // dismissCurrentlySentToken runs after the state change, as the entry
                        // action of CheckForMergeConflicts.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- applySyncToClient:{0}", debugWithLen(parameter, 80)));
                        delegate.applySyncToClient(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToClient -> CabinetFSMStateCheckForMergeConflicts: merge");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckForMergeConflicts);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissCurrentlySentToken:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissCurrentlySentToken(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && !delegate.isPacketHasSyncData(parameter) && !delegate.isDeviceActive(parameter))
                    {
                        // When a packet has no sync data and isDeviceActive is false, the cycle
                        // ends in DeviceIsInactive. isPacketHasSyncData is asked again in each of
                        // these guards, so it can be called three times for one packet.
                        Log.v("CabinetFSM", MessageFormat.format("- dismissCurrentlySentToken:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissCurrentlySentToken(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- endUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.endUninterruptableTask(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToClient -> CabinetFSMStateDeviceIsInactive: all received, sleep");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsInactive);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && !delegate.isPacketHasSyncData(parameter))
                    {
                        // The same ending with the device active: after the token and the task are
                        // dealt with, DeviceIsActive's entry schedules the next sync.
                        Log.v("CabinetFSM", MessageFormat.format("- dismissCurrentlySentToken:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissCurrentlySentToken(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- endUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.endUninterruptableTask(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToClient -> CabinetFSMStateDeviceIsActive: all received");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsActive);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleSync(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // A retry re-enters the state and sends the client request again, updating
                        // progress as on any entry.
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToClient -> CabinetFSMStateSyncToClient: retry");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateSyncToClient);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendSyncToClientRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToClientRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                    }
                    else
                    {
                        // Events other than packets, retries, timeouts and LeaveGroup are only
                        // logged.
                        Log.v("CabinetFSM", "- impasse state SyncToClient");
                    }
                }
                break;

                // Sends one packet, built on entry, and waits for its result. A confirmed packet
                // leads to CheckForMoreToSend, which decides between the next packet and the
                // download side.
                case CabinetFSMStates.CabinetFSMStateSyncToServer:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventUninterruptableTaskTimeout)
                    {
                        // A timeout resets the connection and ends the uninterruptable task, then
                        // enters DeviceIsInactive.
                        Log.v("CabinetFSM", MessageFormat.format("- resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- endUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.endUninterruptableTask(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToServer -> CabinetFSMStateDeviceIsInactive: timeout");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsInactive);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseNull(parameter))
                    {
                        // A null reply returns to CheckPassword.
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToServer -> CabinetFSMStateCheckPassword: error");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidReceivePacket && delegate.isResponseTSyncResults(parameter) && delegate.isPacketStateOk(parameter))
                    {
                        // Only a TSyncResults reply with isPacketStateOk removes the sent packet,
                        // using purgeCurrentPacket in its own transaction. Entering
                        // CheckForMoreToSend then calls scheduleImmediateSync,
                        // dismissCurrentlySentToken and writeLastSendTimestamp.
                        Log.v("CabinetFSM", MessageFormat.format("- beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- purgeCurrentPacket:{0}", debugWithLen(parameter, 80)));
                        delegate.purgeCurrentPacket(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- updateProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.updateProgress(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToServer -> CabinetFSMStateCheckForMoreToSend: sent successfully");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckForMoreToSend);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleImmediateSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleImmediateSync(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissCurrentlySentToken:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissCurrentlySentToken(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output writeLastSendTimestamp:{0}", debugWithLen(parameter, 80)));
                        delegate.writeLastSendTimestamp(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventLeaveGroup)
                    {
                        // The request in flight is cancelled, the logout request sent and the
                        // uninterruptable task ended, all before the NotInGroup sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- cancelCurrentConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.cancelCurrentConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- sendLogOutRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendLogOutRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- endUninterruptableTask:{0}", debugWithLen(parameter, 80)));
                        delegate.endUninterruptableTask(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateSyncToServer -> CabinetFSMStateNotInGroup: leave group");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventRetryAfterNetworkError)
                    {
                        // The retry does not reassign currentState and does not call
                        // makeNextPacket; it calls sendSyncToServerRequest once more, without
                        // updateProgress.
                        Log.v("CabinetFSM", MessageFormat.format("- sendSyncToServerRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendSyncToServerRequest(parameter);
                    }
                    else
                    {
                        // A reply that is neither null nor a TSyncResults with isPacketStateOk
                        // true, such as sync results that fail the packet-state test, is only
                        // logged, and the machine stays here.
                        Log.v("CabinetFSM", "- impasse state SyncToServer");
                    }
                }
                break;

                // Start state set by the constructor. The first Sync sorts the machine by two
                // predicates: an invalid cabinet goes to NotInGroup, a valid and active one to
                // CheckPassword, and a valid and inactive one to DeviceIsInactive.
                case CabinetFSMStates.CabinetFSMStateUncertain:
                {
                    // Example: with isCabinetValid false this branch runs after one call. With it
                    // true and isDeviceActive false, isCabinetValid is called three times and
                    // isDeviceActive twice before the third branch runs.
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSync && !delegate.isCabinetValid(parameter))
                    {
                        Log.v("CabinetFSM", "- CabinetFSMStateUncertain -> CabinetFSMStateNotInGroup: not in group, not backed up");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetConnection:{0}", debugWithLen(parameter, 80)));
                        delegate.resetConnection(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output unregisterPushNotifications:{0}", debugWithLen(parameter, 80)));
                        delegate.unregisterPushNotifications(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSync && delegate.isCabinetValid(parameter) && delegate.isDeviceActive(parameter))
                    {
                        // A valid cabinet on an active device starts at the password check, whose
                        // entry sends the request.
                        Log.v("CabinetFSM", "- CabinetFSMStateUncertain -> CabinetFSMStateCheckPassword: active");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateCheckPassword);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckPasswordRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckPasswordRequest(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventSync && delegate.isCabinetValid(parameter) && !delegate.isDeviceActive(parameter))
                    {
                        // A valid cabinet on an inactive device goes to sleep at once, without
                        // sending anything.
                        Log.v("CabinetFSM", "- CabinetFSMStateUncertain -> CabinetFSMStateDeviceIsInactive: Inactive");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDeviceIsInactive);
                        Log.v("CabinetFSM", MessageFormat.format("- output dismissBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.dismissBusyView(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output clearPushRequiredFlag:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPushRequiredFlag(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventJoinUsedGroup)
                    {
                        // Joining a used group from here also calls setCabinetInvalid, which
                        // NotInGroup's version of this branch does not. It then runs the same
                        // ProcessSignIn entry sequence.
                        Log.v("CabinetFSM", MessageFormat.format("- clearPackageCounters:{0}", debugWithLen(parameter, 80)));
                        delegate.clearPackageCounters(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- setCabinetInvalid:{0}", debugWithLen(parameter, 80)));
                        delegate.setCabinetInvalid(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateUncertain -> CabinetFSMStateProcessSignIn: join");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateProcessSignIn);
                        Log.v("CabinetFSM", MessageFormat.format("- output beginTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.beginTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output updateAppVersionTo31:{0}", debugWithLen(parameter, 80)));
                        delegate.updateAppVersionTo31(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetProgress:{0}", debugWithLen(parameter, 80)));
                        delegate.resetProgress(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output sendCheckIfUpToDateRequest:{0}", debugWithLen(parameter, 80)));
                        delegate.sendCheckIfUpToDateRequest(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output resetEstimations:{0}", debugWithLen(parameter, 80)));
                        delegate.resetEstimations(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- output presentUpgradePortalBusyView:{0}", debugWithLen(parameter, 80)));
                        delegate.presentUpgradePortalBusyView(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventJoinEmptyGroup)
                    {
                        // A sign-up can come while no sync has left Uncertain yet (on the first
                        // start the database did not exist when the application started). It is
                        // handled as NotInGroup handles it.
                        Log.v("CabinetFSM", "- CabinetFSMStateUncertain -> CabinetFSMStateNotInGroup: sign up");
                        // The nested call runs at once, outside the queue, and lands in
                        // NotInGroup's JoinEmptyGroup branch, so ProcessSignUp's entry actions
                        // happen within this one event. The NotInGroup entry sequence is not run
                        // on this path.
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateNotInGroup);
                        processEventInternal(event, parameter);
                    }
                    else
                    {
                        // Other events, LeaveGroup included, are only logged until a Sync or a
                        // join event arrives.
                        Log.v("CabinetFSM", "- impasse state Uncertain");
                    }
                }
                break;

                // Entered with a transaction already opened by its entry sequence. Chunk events
                // either move on to EnqueueingChunk, or, when enqueueing completes at once, commit
                // here and go on to DesideSyncMode.
                case CabinetFSMStates.CabinetFSMStateUploadFullDatabase:
                {
                    if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidEnqueueChunk)
                    {
                        // The first DidEnqueueChunk hands over to EnqueueingChunk, which calls
                        // enqueueChunk again for each further DidEnqueueChunk.
                        Log.v("CabinetFSM", "- CabinetFSMStateUploadFullDatabase -> CabinetFSMStateEnqueueingChunk: enqueue");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateEnqueueingChunk);
                        Log.v("CabinetFSM", MessageFormat.format("- output enqueueChunk:{0}", debugWithLen(parameter, 80)));
                        delegate.enqueueChunk(parameter);
                    }
                    else if (event.getEvent() == CabinetFSMEvents.CabinetFSMEventDidCompleteEnqueue)
                    {
                        // When DidCompleteEnqueue arrives with no DidEnqueueChunk before it, this
                        // branch performs the same recount and commit that EnqueueingChunk
                        // performs.
                        Log.v("CabinetFSM", MessageFormat.format("- calculateBytesToUpload:{0}", debugWithLen(parameter, 80)));
                        delegate.calculateBytesToUpload(parameter);
                        Log.v("CabinetFSM", MessageFormat.format("- commitTransaction:{0}", debugWithLen(parameter, 80)));
                        delegate.commitTransaction(parameter);
                        Log.v("CabinetFSM", "- CabinetFSMStateUploadFullDatabase -> CabinetFSMStateDesideSyncMode: bypass");
                        currentState = new CabinetFSMStates(CabinetFSMStates.CabinetFSMStateDesideSyncMode);
                        Log.v("CabinetFSM", MessageFormat.format("- output scheduleImmediateSync:{0}", debugWithLen(parameter, 80)));
                        delegate.scheduleImmediateSync(parameter);
                    }
                    else
                    {
                        // Events other than the two enqueue events are only logged while the
                        // transaction stays open.
                        Log.v("CabinetFSM", "- impasse state UploadFullDatabase");
                    }
                }
                break;

                // A state code with no case is ignored silently: no impasse line is written, only
                // the event line at the top of the method.
                default:
                    break;
            }
        }

		/**
		 * Every event enters here. The entry stays at the head of the queue while
		 * processEventInternal runs and is popped only afterwards. A delegate that calls
		 * processEvent during a transition therefore finds the queue non-empty, and its event is
		 * handled after the current one, in arrival order.
		 */
		public void processEvent(CabinetFSMEvents event, JSONObject params) {
			// only the outermost call drains the queue; nested calls just enqueue
			boolean __empty = IsQueueEmpty(this.eventQueue);
			// The envelope holds the event object itself under "event" and the parameters under
			// "params"; the drain loop reads back exactly these two keys.
			JSONObject dic = new JSONObject();
			try {
				dic.put("event", event);
				dic.put("params", params);
			} catch (JSONException e) {
				// When building the envelope fails, the exception is only logged and the envelope
				// is still pushed below.
				Log.v("CabinetFSM", MessageFormat.format(
						"- processEvent exception: {0}", new Object[] { e }));
			}
			// The push comes before the drain, so the loop below always finds at least this event
			// at the head.
			QueuePush(this.eventQueue, dic);
			if (__empty)
				while (true) {
					// The loop peeks instead of popping because the head must stay in the queue
					// while it is handled. Otherwise a nested processEvent would find an empty
					// queue and start a second drain loop inside the first.
					JSONObject dic1 = (JSONObject) QueueTop(this.eventQueue);
					// processEvent pushes only non-null JSONObject envelopes, so null here means
					// the queue is empty: this event and every event queued during it have been
					// handled.
					if (dic1 == null)
						return;
					try {
						// opt yields null when no "params" entry is present, so in that case every
						// delegate call for this event receives null.
						processEventInternal(
								(CabinetFSMGlobal.CabinetFSMEvents) dic1
										.get("event"),
								(JSONObject) dic1.opt("params"));
					} catch (Exception e) {
						// An exception from the handler or from a delegate is logged and printed,
						// and the loop carries on with the next event. The transition may stop
						// partway, with currentState already replaced or not depending on where
						// the exception was thrown.
						Log.v("CabinetFSM", MessageFormat.format(
								"- processEvent exception: {0}",
								new Object[] { e }));
						e.printStackTrace();
					}
					// The handled entry is removed only now, after processing, and it is removed
					// even when an exception was caught above.
					QueuePop(this.eventQueue);
				}
		}

		/**
		 * Maps a state code to its label for logs. Any code without a case, such as the -1 field
		 * default, gives "Unknown".
		 */
		public String stateName(CabinetFSMGlobal.CabinetFSMStates state) {
			String retVal = "Unknown";
			// The switch is on the int code, so giving two state constants the same value would be
			// rejected at compile time as a duplicate case label.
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
		 * Called for the event line at the top of processEventInternal; a code without a case
		 * gives "Unknown".
		 */
		public String eventName(CabinetFSMGlobal.CabinetFSMEvents event) {
			String retVal = "Unknown";
			// As in stateName, the cases are int codes, so each event constant must keep a
			// distinct value for this switch to compile.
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
    }

	/**
	 * Wraps a state code. The constants below are the codes: each is distinct, together they cover
	 * 0 to 30, and their declaration order does not follow their numeric order.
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
		 * -1 matches no state constant, but the constructor always overwrites it.
		 */
		private int state = -1;

		/**
		 * Accepts any int without checking it. A code outside the constants reaches the default
		 * branch of processEventInternal and gets "Unknown" from stateName.
		 */
		public CabinetFSMStates(int state) {
			this.state = state;
		}

		public int getState() {
			return state;
		}
	}
	
	/**
	 * Wraps an event code. The constants cover 0 to 14, each used once, and events are compared
	 * only by this code.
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
		 * -1 matches no event constant, but the constructor always overwrites it.
		 */
		private int event = -1;

		/**
		 * Two separate CabinetFSMEvents objects with the same code are handled alike, because
		 * processEventInternal compares only getEvent values.
		 */
		public CabinetFSMEvents(int event) {
			this.event = event;
		}

		public int getEvent() {
			return event;
		}
	}
	
	/**
	 * Every effect of the machine outside itself goes through this interface. Boolean methods
	 * serve as branch guards and may be called several times for one event; void methods are the
	 * actions. Each receives the params object given to processEvent for the event being handled,
	 * or null when none was stored.
	 */
	static public interface CabinetFSMDelegate {
	    /**
	     * Decides between sleeping and active endings in Uncertain, DeviceIsInactive and
	     * SyncToClient.
	     */
	    public boolean isDeviceActive(JSONObject params);
	    /**
	     * Called in the NotInGroup entry sequence and in Uncertain's JoinUsedGroup branch.
	     */
	    public void setCabinetInvalid(JSONObject params);
	    public void updateAppVersionTo30(JSONObject params);
	    /**
	     * Guard for the isApplication30 path in CheckingUpToDate, which starts the downloads at
	     * DownloadingCouponSystems.
	     */
	    public boolean isApplication30(JSONObject params);
	    public void updateAppVersionTo31(JSONObject params);
	    /**
	     * Tested on packets in the download states. A true result applies the table and moves to
	     * the next download step.
	     */
	    public boolean isResponseTLoadTableResultParams(JSONObject params);
	    /**
	     * Asked only in AskForPassword, when the password alert closes.
	     */
	    public boolean isPasswordChanged(JSONObject params);
	    /**
	     * Asked only in CheckPassword, after isResponseTAccountReportResult has returned true.
	     */
	    public boolean isPasswordValid(JSONObject params);
	    public boolean isResponseTAccountReportResult(JSONObject params);
	    /**
	     * Asked in DesideSyncMode before the event is even checked, and in DeviceIsActive,
	     * DeviceIsInactive and CheckForMoreToSend to choose between uploading and downloading.
	     */
	    public boolean isSyncQueueEmpty(JSONObject params);
	    /**
	     * In most states that ask it, it is the first packet guard, but DownloadingStores tests
	     * the table result first. A true result sends the machine to CheckPassword, except in
	     * CheckPassword itself, which goes to DeviceIsActive.
	     */
	    public boolean isResponseNull(JSONObject params);
	    /**
	     * Asked in CheckingUpToDate and ProcessSignIn, where a true result leads to
	     * ChooseOutOfDateResolve.
	     */
	    public boolean isResponseTSyncClientCorrupted(JSONObject params);
	    public void presentDownloadingBusyView(JSONObject params);
	    public void dismissBusyView(JSONObject params);
	    /**
	     * Asked in CheckingUpToDate, OutOfDateGetDownloadAmount, ProcessSignIn and ProcessSignUp.
	     * In CheckingUpToDate it is re-evaluated in each of the five branches that use it.
	     */
	    public boolean isResponseTSyncClientEstimatedOk(JSONObject params);
	    /**
	     * Guards Sync in Uncertain and DeviceIsActive; with a false result a Sync in
	     * DeviceIsActive is only logged.
	     */
	    public boolean isCabinetValid(JSONObject params);
	    /**
	     * Called on entering UploadFullDatabase, and in the ProcessSignIn corrupted branch and the
	     * SignInSyncDatabase portal branch.
	     */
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
	    /**
	     * Guard for the portal choice in ChooseSortOrder; it is asked only after
	     * isUseDeviceSequences has returned false.
	     */
	    public boolean isUsePortalSequences(JSONObject params);
	    public boolean isResolveOutOfDateDisconnect(JSONObject params);
	    /**
	     * Guard for the device choice in ChooseSortOrder, tried first.
	     */
	    public boolean isUseDeviceSequences(JSONObject params);
	    public void sendSyncToClientRequest(JSONObject params);
	    public void applySyncToClient(JSONObject params);
	    public void updateProgress(JSONObject params);
	    public void applyLoadStoreProperties(JSONObject params);
	    public void purgeCurrentPacket(JSONObject params);
	    /**
	     * Called in both JoinUsedGroup branches, on entering UploadFullDatabase and in the
	     * ResolveOutOfDateUsePortalData wipe.
	     */
	    public void clearPackageCounters(JSONObject params);
	    /**
	     * Asked only in SyncToClient, possibly three times for one packet.
	     */
	    public boolean isPacketHasSyncData(JSONObject params);
	    public void applyLoadStoreItemProperties(JSONObject params);
	    /**
	     * Asked only in SyncToServer, after isResponseTSyncResults has returned true.
	     */
	    public boolean isPacketStateOk(JSONObject params);
	    public void applyLoadItemProperties(JSONObject params);
	    public void applyLoadListCoupons(JSONObject params);
	    public void applyLoadSaveCards(JSONObject params);
	    public void applyLoadCouponSystems(JSONObject params);
	    public void applyLoadSequences(JSONObject params);
	    /**
	     * Asked in both ResolveOutOfDate data states and in SyncToServer.
	     */
	    public boolean isResponseTSyncResults(JSONObject params);
	    public void presentUploadingBusyViewIfDataLong(JSONObject params);
	    public void presentUploadingBusyView(JSONObject params);
	    public void setBusyViewToProgress(JSONObject params);
	    /**
	     * Called from SyncToClient's packet branches and on entering CheckForMoreToSend from
	     * SyncToServer.
	     */
	    public void dismissCurrentlySentToken(JSONObject params);
	    /**
	     * Most uses open and commit within a single transition. Two openings stay open across
	     * later events: the one in SyncToClient's sync-data branch, closed by
	     * CheckForMergeConflicts, and the one on entering UploadFullDatabase, closed by the
	     * DidCompleteEnqueue branches.
	     */
	    public void beginTransaction(JSONObject params);
	    /**
	     * Called in PresentDownloadingBusyView on Sync and in the ResolveOutOfDateUsePortalData
	     * wipe, each time inside its own transaction.
	     */
	    public void clearLocalDatabase(JSONObject params);
	    /**
	     * Called only from CheckForMergeConflicts, on DidFailApplySyncToClient and on
	     * UninterruptableTaskTimeout.
	     */
	    public void rollbackTransaction(JSONObject params);
	    /**
	     * First of the three resolve predicates, tried in ChooseOutOfDateResolve and
	     * SignInSyncDatabase.
	     */
	    public boolean isResolveOutOfDateMergeData(JSONObject params);
	    public void sendCheckPasswordRequest(JSONObject params);
	    public void saveNewPassword(JSONObject params);
	    public void commitTransaction(JSONObject params);
	    public void displayServerErrorAlert(JSONObject params);
	    /**
	     * Called only when CheckPassword receives a null reply.
	     */
	    public void setErrorServerNotReachable(JSONObject params);
	    public void sendCheckIfUpToDateRequest(JSONObject params);
	    public void displaySignInAlert(JSONObject params);
	    public void calculateBytesToDownload(JSONObject params);
	    public void sendDownloadStoresRequest(JSONObject params);
	    /**
	     * Called only on entering CheckForMoreToSend after a confirmed packet.
	     */
	    public void writeLastSendTimestamp(JSONObject params);
	    public void sendDownloadCouponSystemsRequest(JSONObject params);
	    public void sendDownloadListCouponsRequest(JSONObject params);
	    public void sendDownloadItemCouponsRequest(JSONObject params);
	    public void sendDownloadSaveCardsRequest(JSONObject params);
	    public void sendDownloadSequencesRequest(JSONObject params);
	    public void sendDownloadStoreItemsRequest(JSONObject params);
	    public void updateAppVersionTo21(JSONObject params);
	    public void displayPasswordRequestAlert(JSONObject params);
	    /**
	     * Called when LeaveGroup arrives in ChooseOutOfDateResolve or ChooseSortOrder, while their
	     * alert is open.
	     */
	    public void dismissCurrentAlert(JSONObject params);
	    /**
	     * Called on LeaveGroup in states that sent a request on entry: CheckPassword,
	     * CheckingUpToDate, the download states, SyncToClient and SyncToServer.
	     */
	    public void cancelCurrentConnection(JSONObject params);
	    public void sendLogOutRequest(JSONObject params);
	    public void presentDownloadingBusyViewIfDataLong(JSONObject params);
	    public boolean isApplication17(JSONObject params);
	    /**
	     * Called only in CheckForMoreToSend when the queue is empty, just before SyncToClient is
	     * entered.
	     */
	    public void setPushRequiredFlag(JSONObject params);
	    public void presentUpgradePortalBusyView(JSONObject params);
	    public void calculateBytesToUpload(JSONObject params);
	    public void enqueueUploadSequencesToPortal(JSONObject params);
	    public void resetProgress(JSONObject params);
	    public void clearPushRequiredFlag(JSONObject params);
	    public void enqueueFullDatabaseUpload(JSONObject params);
	    public void unregisterPushNotifications(JSONObject params);
	    /**
	     * Called in ProcessSignIn's estimated-ok and corrupted branches and in ProcessSignUp's
	     * estimated-ok branch; its counterpart runs in the NotInGroup sequence.
	     */
	    public void registerPushNotifications(JSONObject params);
	    /**
	     * Called when a sync cycle starts from DesideSyncMode, DeviceIsActive or DeviceIsInactive.
	     * endUninterruptableTask runs in the timeout, LeaveGroup and finishing branches.
	     */
	    public void beginUninterruptableTask(JSONObject params);
	    public void endUninterruptableTask(JSONObject params);
	    /**
	     * Called once for each DidEnqueueChunk, in UploadFullDatabase and in EnqueueingChunk.
	     */
	    public void enqueueChunk(JSONObject params);
	    /**
	     * Called only in SyncToServer's entry sequence, inside its own beginTransaction and
	     * commitTransaction pair; SyncToServer's retry branch does not call it.
	     */
	    public void makeNextPacket(JSONObject params);
	    public void resetConnection(JSONObject params);
	}
}
