package com.tencent.tcgsdk.api;

/**
 * Reports the status of the remote auto login.
 */
public interface IRemoteLoginHelperListener {
    /**
     * status is a raw int code, not an enum.
     */
    void onAutoLogin(String userId, String gameId, int status);
}
