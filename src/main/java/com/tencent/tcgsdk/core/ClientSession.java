package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.api.PerfValue;
import com.tencent.tcgsdk.bean.ServerSession;

import org.twebrtc.DataChannel;
import org.twebrtc.SessionDescription;

/**
 * One client connection, with a listener for its lifecycle and stream events.
 */
public interface ClientSession {

    public interface Listener {
        void onDisconnectedByServer();

        void onDisconnectedByStopGame();

        void onDisconnection(String str);

        void onDupConnect();

        void onFirstFrameDraw();

        void onFirstFrameTimeout();

        /**
         * Receives a heartbeat value as a long.
         */
        void onHeartbeat(long j);

        void onInitFailure(int i);

        void onInitSuccess(String str);

        void onLowFps();

        void onPeerConnected();

        void onReconnecting();

        /**
         * Receives four int values describing a rectangle change.
         */
        void onRectChange(int i, int i2, int i3, int i4);

        void onServerSessionParsed();

        void onSetLocalDescriptionFailure();

        void onSetRemoteDescriptionFailed(String str);

        void onStatsDelivered(PerfValue perfValue);

        void onStopped();

        void onUserDefineMessage(String str, DataChannel.Buffer buffer);
    }

    ServerSession getServerSession();

    /**
     * The callback is handed the request's timeout.
     */
    void sendRequest(String str, String str2, DataChannelMessageHandler.TimeoutCallback timeoutCallback);

    void setDescription(SessionDescription.Type type, String str);

    void addResponseCallback(DataChannelMessageHandler.ResponseCallback responseCallback);
}
