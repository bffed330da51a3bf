/*
 * Manages multiplayer seats over a ClientSession. It sends seat-sync, apply and seat-change
 * commands as Gson-built JSON. It also registers itself as a response callback, so messages the
 * server pushes without a request arrive in onResponse. Every result and listener notification
 * follows the public handler field: when it is null, the call runs on the thread that delivered
 * the response; otherwise it is posted to that Handler. Seat listeners live in one list that this
 * class and SeatRoleAppliedRunnable both iterate.
 */
package com.tencent.tcgsdk.core;

import android.os.Handler;

import com.google.gson.Gson;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.api.multiplayer.IApplyResult;
import com.tencent.tcgsdk.api.multiplayer.IChangeResult;
import com.tencent.tcgsdk.api.multiplayer.IMultiPlayer;
import com.tencent.tcgsdk.api.multiplayer.ISeatListener;
import com.tencent.tcgsdk.api.multiplayer.Role;
import com.tencent.tcgsdk.bean.AckCmd;
import com.tencent.tcgsdk.bean.AckGuestApplyResp;
import com.tencent.tcgsdk.bean.AckSyncSeatInfoResp;
import com.tencent.tcgsdk.bean.ApplyAckCmd;
import com.tencent.tcgsdk.bean.ApplyResp;
import com.tencent.tcgsdk.bean.CdnAckResp;
import com.tencent.tcgsdk.bean.SeatChangeAckCmd;
import com.tencent.tcgsdk.bean.SeatChangeResp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.twebrtc.SessionDescription;

public final class MultiPlayerImpl implements DataChannelMessageHandler.ResponseCallback, IMultiPlayer {
    /**
     * This list is package-visible so that SeatRoleAppliedRunnable can iterate it. Because it is
     * copy-on-write, a listener can register or unregister while a notification loop runs, without
     * a ConcurrentModificationException.
     */
    final List<ISeatListener> seatListeners = new CopyOnWriteArrayList<>();
    private final ClientSession session;
    /**
     * The handler is read when each response or timeout arrives, not when the request is sent.
     * Setting it after a request has gone out still changes where that request's result is
     * delivered.
     */
    public Handler handler;

    public MultiPlayerImpl(ClientSession session) {
        this.session = session;
        // Registering here means pushed server messages reach onResponse as soon as the
        // constructor returns.
        session.addResponseCallback(this);
    }

    @Override
    public void syncSeatInfo() {
        TLog.i(true, "MultiPlayer", "sync seat info.");
        // The reply is parsed the same way as a pushed seats_info_sync message. The userId
        // reported to listeners is the local user's ID from the server session, not an ID taken
        // from the reply.
        session.sendRequest("sync seat info.",
                new Gson().toJson(new AckCmd("sync_seats")),
                new DataChannelMessageHandler.TimeoutCallback() {
                    @Override
                    public void onResponse(String data, String cmd) {
                        TLog.i(true, "MultiPlayer", "sync seat info result:" + data);
                        notifySeatChanged(session.getServerSession().userID, data);
                    }

                    @Override
                    public void onTimeout() {
                        // A timeout only logs; listeners get no notification, so their seat state
                        // stays as it was.
                        TLog.w(true, "MultiPlayer", "sync seat info timeout.");
                    }
                });
    }

    @Override
    public void apply(final String userId, final Role role, final int index, final IApplyResult result) {
        TLog.i(true, "MultiPlayer", userId + " apply to " + role + " " + index);

        // role.toString() is the wire form of the role, and onResponse compares incoming role
        // strings with Role.PLAYER.toString().
        session.sendRequest(userId + " apply to " + role + " " + index,
                new Gson().toJson(new ApplyAckCmd(userId, role.toString(), index)),
                new DataChannelMessageHandler.TimeoutCallback() {
                    @Override
                    public void onResponse(String data, String cmd) {
                        TLog.w(true, "MultiPlayer", userId + " apply to " + role + " " + index + " result:" + data);
                        // The code field of the server reply is passed through unchanged as the
                        // caller's status.
                        ApplyResp applyResp = new Gson().fromJson(data, ApplyResp.class);
                        if (result != null) {
                            // With no handler set, the callback runs synchronously on the thread
                            // that delivered the response.
                            if (handler == null) {
                                result.status(applyResp.code);
                            } else {
                                handler.post(new ApplyStatusRunnable(MultiPlayerImpl.this, result, applyResp.code));
                            }
                        }
                    }

                    @Override
                    public void onTimeout() {
                        TLog.w(true, "MultiPlayer", userId + " apply to " + role + " " + index + " timeout.");
                        if (result != null) {
                            if (handler == null) {
                                // A timeout is reported through the same status() call as a server
                                // reply, with the fixed status 100000. change() uses the same
                                // value.
                                result.status(100000);
                            } else {
                                handler.post(new ApplyStatusRunnable(MultiPlayerImpl.this, result, 100000));
                            }
                        }
                    }
                });
    }

    @Override
    public void change(final String userId, final Role role, final int index, final IChangeResult result) {
        TLog.i(true, "MultiPlayer", userId + " change to " + role + " " + index);

        // This mirrors apply() step for step, using a SeatChangeAckCmd request, a SeatChangeResp
        // reply and ChangeStatusRunnable for posting.
        session.sendRequest(userId + " change to " + role + " " + index,
                new Gson().toJson(new SeatChangeAckCmd(userId, role.toString(), index)),
                new DataChannelMessageHandler.TimeoutCallback() {
                    @Override
                    public void onResponse(String data, String cmd) {
                        TLog.w(true, "MultiPlayer", userId + " change to " + role + " " + index + " result:" + data);
                        SeatChangeResp seatChangeResp = new Gson().fromJson(data, SeatChangeResp.class);
                        if (result != null) {
                            if (handler == null) {
                                result.status(seatChangeResp.code);
                            } else {
                                handler.post(new ChangeStatusRunnable(MultiPlayerImpl.this, result, seatChangeResp.code));
                            }
                        }
                    }

                    @Override
                    public void onTimeout() {
                        TLog.w(true, "MultiPlayer", userId + " change to " + role + " " + index + " timeout.");
                        if (result != null) {
                            if (handler == null) {
                                result.status(100000);
                            } else {
                                handler.post(new ChangeStatusRunnable(MultiPlayerImpl.this, result, 100000));
                            }
                        }
                    }
                });
    }

    @Override
    public void registerSeatChangeListener(ISeatListener listener) {
        // The contains check, which uses equals(), stops a listener from being added twice, so it
        // gets one callback per event.
        if (!seatListeners.contains(listener))
            seatListeners.add(listener);
    }

    @Override
    public void unRegisterSeatChangeListener(ISeatListener listener) {
        // Removing a listener that was never registered does nothing.
        seatListeners.remove(listener);
    }

    /**
     * Pushed notifications use this to run inline when no handler is set, or to post to the
     * handler otherwise. apply() and change() repeat the same check inline.
     */
    private void runOnHandler(Runnable r) {
        if (null == handler) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * Pushed messages are routed by substring search over the raw JSON text, in this order:
     * submit_seat_change, then seats_info_sync, then user_update. A message containing several
     * markers is handled only by the first matching branch, and a message matching none is
     * ignored.
     */
    @Override
    public void onResponse(String data, String cmd) {
        TLog.i(true, "MultiPlayer", "on server:" + data);

        if (data.contains("submit_seat_change")) {
            AckGuestApplyResp ack = new Gson().fromJson(data, AckGuestApplyResp.class);
            final String userId = ack.userID;
            // Any role string other than PLAYER's toString() becomes VIEWER. For example,
            // "VIEWER", "" and "observer" all map to Role.VIEWER.
            final Role role = ack.role.equals(Role.PLAYER.toString()) ? Role.PLAYER : Role.VIEWER;
            final int index = ack.seatIndex;

            runOnHandler(new SeatRoleAppliedRunnable(this, userId, role, index));
        } else if (data.contains("seats_info_sync")) {
            // Pushed seat snapshots take the same path as the reply to syncSeatInfo().
            notifySeatChanged(session.getServerSession().userID, data);
        } else if (data.contains("user_update")) {
            CdnAckResp cdnAckResp = new Gson().fromJson(data, CdnAckResp.class);
            if (cdnAckResp != null) {
                // The substring match alone can hit text anywhere in the message. Rechecking the
                // parsed type field means only a real user_update applies its sdp to the session
                // as a remote OFFER.
                if ("user_update".equals(cdnAckResp.type)) {
                    session.setDescription(SessionDescription.Type.OFFER, cdnAckResp.sdp);
                }
            }
        }
    }

    private void notifySeatChanged(final String userId, String data) {
        // JSON is parsed on the calling thread; only the list copies and the listener calls move
        // to the handler.
        final AckSyncSeatInfoResp ack = new Gson().fromJson(data, AckSyncSeatInfoResp.class);

        runOnHandler(new Runnable() {
            @Override
            public void run() {
                // A null viewers or players field becomes an empty list, so listeners receive
                // non-null lists. They also get fresh copies rather than the parsed object's own
                // lists.
                List<String> viewerList = new ArrayList<>();
                if (ack.viewers != null) {
                    viewerList.addAll(ack.viewers);
                }
                List<String> playerList = new ArrayList<>();
                if (ack.players != null) {
                    playerList.addAll(ack.players);
                }

                for (ISeatListener listener : seatListeners) {
                    listener.onSeatChanged(userId, playerList, viewerList);
                }
            }
        });
    }
}
