package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.api.PerfValue;

import java.nio.ByteBuffer;

/**
 * Also receives heartbeats and messages through the two interfaces it extends.
 */
public interface PerfSession extends HeartbeatListener, MessageHandler {
    void close();

    void flush();

    void init();

    /**
     * Carries a success flag together with a message text.
     */
    void onResult(boolean success, String message);

    void pause();

    void prepare();

    void release();

    void report(PerfValue perfValue);

    void reset();

    void resume();

    void setMuted(boolean muted);

    void onLocalSdpCreated(boolean paused);

    /**
     * The viewport is given as an x,y origin plus width and height.
     */
    void setViewport(int x, int y, int width, int height);

    void start2();

    void write(ByteBuffer buffer);
}
