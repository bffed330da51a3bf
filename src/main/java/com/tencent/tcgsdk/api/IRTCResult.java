package com.tencent.tcgsdk.api;

/**
 * this interface defines the methods for the result of the async operations
 */
public interface IRTCResult extends IRTCTimeoutCallback {
    /**
     * callback when the operation succeed
     */
    void onSuccess();

    /**
     * callback when the operation failed
     */
    void onFailed(String msg);

    /**
     * callback when the operation timed out
     */
    @Override
    void onTimeout();
}
