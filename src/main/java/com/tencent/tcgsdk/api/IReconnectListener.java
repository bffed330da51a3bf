package com.tencent.tcgsdk.api;

/**
 * Called on each reconnect attempt, counted from 1 since the last connection.
 */
public interface IReconnectListener {
    /**
     * count starts again at 1 after each successful connection.
     */
    void onReconnecting(int count);
}
