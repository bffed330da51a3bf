package com.tencent.tcgsdk.api;

/**
 * Receives the heartbeat round trip in ms.
 */
public interface IJitterListener {
    /**
     * This is a round trip, so it is roughly double any one-way delay.
     */
    void onJitter(long costInMillis);
}
