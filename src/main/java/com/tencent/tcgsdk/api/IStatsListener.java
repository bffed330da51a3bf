package com.tencent.tcgsdk.api;

/**
 * Receives the stream statistics about once a second.
 */
public interface IStatsListener {
    /**
     * Runs about once a second, so keep the work done in it short.
     */
    void onStats(PerfValue perfValue, String sdkVersion, String region, String serverIp);
}
