package com.tencent.tcgsdk.api;

/**
 * SDK lifecycle callbacks: init, connection and the first drawn frame.
 */
public interface ITcgListener {
    /** 初始化成功，clientSession 交给业务后台换取 ServerSession */
    void onInitSuccess(String clientSession);

    /**
     * Gives only an errorCode, with no message, unlike onConnectionFailure.
     */
    void onInitFailure(int errorCode);

    void onConnectionSuccess();

    void onConnectionFailure(int errorCode, String errorMsg);

    /**
     * A timeout is reported separately, not through onConnectionFailure.
     */
    void onConnectionTimeout();

    void onDrawFirstFrame();
}
