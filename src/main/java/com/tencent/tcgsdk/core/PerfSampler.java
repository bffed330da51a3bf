package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.api.PerfValue;
import com.tencent.tcgsdk.api.TrackData;

import java.util.HashMap;

/**
 * Holds the current and previous snapshots so that per-interval values can be taken as
 * differences, plus a 10-entry bitrate history.
 */
public final class PerfSampler
{
    final double[] freezeHistory;
    PerfSnapshot firstSnapshot;
    PerfSnapshot lastSnapshot;
    public PerfValue perfData;

    public static final class PerfSnapshot
    {
        int frameCount;
        int cpuUsage;
        long jitterBufferMs;
        long rttMs;
        long loadCostTime;
        long ackCost;
        double bitrate;
        long bytesReceived;
        long bytesSent;
        double fps;
        long packetsLost;
        long nackCount;
        long framesDecoded;
        long framesDropped;
        long freezeCount;
        long freezeDurationMs;
        long gateRtt;
        long baiduRtt;
        long audioPacketsLost;
        long audioPacketsReceived;
        long audioPacketsSent;
        /**
         * Track data keyed by track id, one map per snapshot.
         */
        HashMap<Long, TrackData> trackDataById = new HashMap<Long, TrackData>();
    }

    public PerfSampler()
    {
        freezeHistory = new double[10];
        perfData = new PerfValue();
    }
}
