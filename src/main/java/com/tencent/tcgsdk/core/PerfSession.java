package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.api.PerfValue;

import java.nio.ByteBuffer;

/**
 * Also receives heartbeats and messages through the two interfaces it extends.
 */
public interface PerfSession extends HeartbeatListener, MessageHandler {
    void onFirstFrameTimeout();

    void onPeerConnected();

    void onFirstVideoPacket();

    /**
     * Carries whether a reconnect is under way, together with the error text.
     */
    void onRemoteDescriptionFailure(boolean reconnecting, String error);

    void onIceConnected();

    void onFirstFrameRendered();

    void onAnswerFailure();

    void report(PerfValue perfValue);

    void onFirstAudioPacket();

    void onDisconnected();

    void onLocalOfferFailure(boolean reconnecting);

    void onLocalSdpCreated(boolean reconnecting);

    /**
     * Carries the previous video width and height, then the new ones.
     */
    void onVideoSizeChanged(int oldWidth, int oldHeight, int width, int height);

    void onAnswerSetFailure();

    void onSeiReceived(ByteBuffer buffer);
}
