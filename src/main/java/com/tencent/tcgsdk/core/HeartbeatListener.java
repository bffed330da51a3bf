package com.tencent.tcgsdk.core;

/**
 * 监听数据通道上的心跳状态与延迟回调
 */
public interface HeartbeatListener {
    /**
     * 心跳通道返回 code 为 0 时回调
     */
    void onDisconnectedByStopGame();

    /**
     * 心跳通道返回 code 为 1 时回调
     */
    void onDupConnect();

    /**
     * 心跳通道返回 code 为 2 时回调
     */
    void onDisconnectedByServer();

    /**
     * 收到 ack 回应时回调，值为往返耗时的一半 (ms)
     * @param rttDelay rttDelay
     */
    void onLatency(long rttDelay);

    /**
     * 收到带 token 的心跳回应时回调
     * @param rttMs 自心跳发出起的耗时 (ms)
     * @param token 回应中的 token
     */
    void onHeartbeatResponse(long rttMs, String token);
}
