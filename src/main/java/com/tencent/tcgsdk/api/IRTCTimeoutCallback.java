package com.tencent.tcgsdk.api;

/**
 * Called when a request to the remote side got no answer in time.
 */
public interface IRTCTimeoutCallback {
    /**
     * No request id is passed, so keep one callback per request.
     */
    void onTimeout();
}
