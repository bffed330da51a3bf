/*
 * Declares what a client session offers its callers: the parsed server session, timed requests,
 * setting a WebRTC description by type, and response callbacks. A nested Listener receives the
 * session's lifecycle, connection, frame, size, stats and data-channel events.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.api.PerfValue;
import com.tencent.tcgsdk.bean.ServerSession;

import org.twebrtc.DataChannel;
import org.twebrtc.SessionDescription;

public interface ClientSession {

    /**
     * The methods are callbacks only, and none of them returns a value to the session.
     */
    public interface Listener {
        void onDisconnectedByServer();

        void onDisconnectedByStopGame();

        void onDisconnection(String message);

        void onDupConnect();

        void onFirstFrameDraw();

        void onFirstFrameTimeout();

        void onHeartbeat(long rttMs);

        void onInitFailure(int code);

        void onInitSuccess(String clientSession);

        void onLowFps();

        void onPeerConnected();

        void onReconnecting();

        /**
         * Gives the old size and the new size together, so a listener can compare them without
         * keeping its own copy.
         */
        void onRectChange(int oldWidth, int oldHeight, int width, int height);

        void onServerSessionParsed();

        void onSetLocalDescriptionFailure();

        void onSetRemoteDescriptionFailed(String error);

        void onStatsDelivered(PerfValue perfValue);

        void onStopped();

        /**
         * The raw data-channel buffer comes with its channel label and is not parsed.
         */
        void onUserDefineMessage(String label, DataChannel.Buffer buffer);
    }

    ServerSession getServerSession();

    void sendRequest(String description, String data, DataChannelMessageHandler.TimeoutCallback timeoutCallback);

    /**
     * The type says which kind of WebRTC session description the string holds.
     */
    void setDescription(SessionDescription.Type type, String description);

    void addResponseCallback(DataChannelMessageHandler.ResponseCallback responseCallback);
}
