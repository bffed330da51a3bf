package com.tencent.tcgsdk.core;

/**
 * 监听数据通道上的心跳状态与延迟回调
 */
public interface HeartbeatListener {
    /**
     * 心跳通道返回 code 为 0 时回调
     */
    void onHeartbeatNormal();

    /**
     * 心跳通道返回 code 为 1 时回调
     */
    void onHeartbeatWarning();

    /**
     * 心跳通道返回 code 为 2 时回调
     */
    void onHeartbeatTimeout();

    /**
     * 收到 ack 回应时回调，值为往返耗时的一半 (ms)
     * @param rttDelay rttDelay
     */
    void onLatency(long rttDelay);

    /**
     * 收到带 token 的心跳回应时回调
     * @param count 自心跳发出起的耗时 (ms)
     * @param status 回应中的 token
     */
    void onHeartbeatResponse(long count, String status);
}
