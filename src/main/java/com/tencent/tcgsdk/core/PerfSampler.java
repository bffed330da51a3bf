package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.api.PerfValue;
import com.tencent.tcgsdk.api.TrackData;

import java.util.HashMap;

/**
 * Holds the current and previous snapshots so that per-interval values can be taken as
 * differences, plus a 10-entry freeze history.
 */
public final class PerfSampler
{
    final double[] freezeHistory;
    PerfSnapshot firstSnapshot;
    PerfSnapshot lastSnapshot;
    public PerfValue perfData;

    public static final class PerfSnapshot
    {
        int videoPacketsLost;
        int audioPacketsLost;
        long frameHeight;
        long responsesReceived;
        long audioBytesReceived;
        long audioPacketsSent;
        double totalFreezesDuration;
        long videoPacketsReceived;
        long timestampUs;
        double totalRoundTripTime;
        long videoBytesReceived;
        long frameWidth;
        long framesReceived;
        long framesDecoded;
        long videoNackCount;
        long bytesReceived;
        long audioPacketsReceived;
        long audioBytesSent;
        long framesDropped;
        long currentRttMs;
        long freezeCount;
        /**
         * Audio track data keyed by SSRC, one map per snapshot.
         */
        HashMap<Long, TrackData> trackDataBySsrc = new HashMap<Long, TrackData>();
    }

    public PerfSampler()
    {
        freezeHistory = new double[10];
        perfData = new PerfValue();
    }
}
