/*
 * Plain holder for one snapshot of playback statistics, with every field public and mutable and
 * toString rendering them on a single line. Numeric fields start at zero, so a metric that was
 * never set reads the same as a measured zero. cpu, gpu and others start non-null, and every other
 * reference field starts null.
 */
package com.tencent.tcgsdk.api;

import java.util.HashMap;

public class PerfValue {
    /**
     * Declared first but printed near the end of toString, after freezeDuringLast10s.
     */
    public long timestamp;

    //stats variable, value type varies
    public HashMap<Long, TrackData> audioTracksData;
    public long firstFrameRenderDelay;
    public long firstAudioPacketReceived;
    public long firstVideoPacketReceived;
    public double loadCostTime;
    /**
     * Defaulting to the empty string makes toString print cpu='' rather than cpu='null' when the
     * value is never set.
     */
    public String cpu = "";
    public String gpu = "";
    public long ackCost;
    public double frameRate;
    public long fps;
    public long bitrate;
    public long videoBitrate;
    public long framesDecoded;
    public long framesDropped;
    public long framesReceived;
    /**
     * This is an int, while the received count is a long. Compute a loss ratio in double: 5 lost
     * of 1000 received gives 5.0 / 1000 = 0.005, whereas 5 / 1000 in integer math is 0.
     */
    public int packetsLost;
    public long packetsRecved;
    public long frameWidth;
    public long frameHeight;
    public long rtt;
    public long nackCount;
    public int audioPacketsLost;
    public long audioPacketsReceived;
    public long audioPacketsSent;
    public long audioBytesSent;
    /**
     * Stored as a whole-number int, so a fractional loss such as 0.4% has to be rounded by whoever
     * sets it.
     */
    public int audioPacketsLossPercentage;
    public long audioBitrate;
    public double averageFrameRate;
    public long averageBitRate;
    public long averageRtt;
    public long gateRtt;
    public long bytesReceived;
    public long playTime;
    public long freezeCount;
    public double totalFreezesDuration;
    public double freezeDuringLast10s;

    /**
     * The goog-prefixed values are held as strings, so consumers must parse them before doing
     * arithmetic. Unset ones stay null, and toString prints them quoted, e.g. googDecodeMs='null'.
     */
    public String googTargetDelayMs;
    public String googCurrentDelayMs;
    public String googJitterBufferMs;
    public String codecImplementationName;
    public String googDecodeMs;
    public String googFirstFrameReceivedToDecodedMs;
    public String googMaxDecodeMs;
    public String googRenderDelayMs;
    public String googMinPlayoutDelayMs;
    public String googInterframeDelayMax;
    public String googFrameRateOutput;
    public String googFrameRateReceived;
    public String googFrameRateDecoded;
    public String stunPingRequest;
    public String stunPingResponse;
    public long baiduRtt;
    public long signalStrength;
    /**
     * Starts as an empty map, so extra key-value stats can be put without a null check, and
     * toString prints others={} when none were added.
     */
    public HashMap<String, String> others = new HashMap<>();

    @Override
    public String toString() {
        // Builds the text by plain concatenation in a fixed order, so a field appears in the
        // output only if it is listed here.
        return "PerfValue{" +
                "audioTracksData=" + audioTracksData +
                ", firstFrameRenderDelay=" + firstFrameRenderDelay +
                ", firstAudioPacketReceived=" + firstAudioPacketReceived +
                ", firstVideoPacketReceived=" + firstVideoPacketReceived +
                ", loadCostTime=" + loadCostTime +
                ", cpu='" + cpu + '\'' +
                ", gpu='" + gpu + '\'' +
                ", ackCost=" + ackCost +
                ", frameRate=" + frameRate +
                ", fps=" + fps +
                ", bitrate=" + bitrate +
                ", videoBitrate=" + videoBitrate +
                ", framesDecoded=" + framesDecoded +
                ", framesDropped=" + framesDropped +
                ", framesReceived=" + framesReceived +
                ", packetsLost=" + packetsLost +
                ", packetsRecved=" + packetsRecved +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", rtt=" + rtt +
                ", nackCount=" + nackCount +
                ", audioPacketsLost=" + audioPacketsLost +
                ", audioPacketsReceived=" + audioPacketsReceived +
                ", audioPacketsSent=" + audioPacketsSent +
                ", audioBytesSent=" + audioBytesSent +
                ", audioPacketsLossPercentage=" + audioPacketsLossPercentage +
                ", audioBitrate=" + audioBitrate +
                ", averageFrameRate=" + averageFrameRate +
                ", averageBitRate=" + averageBitRate +
                ", averageRtt=" + averageRtt +
                ", bytesReceived=" + bytesReceived +
                ", playTime=" + playTime +
                ", freezeCount=" + freezeCount +
                ", totalFreezesDuration=" + totalFreezesDuration +
                ", freezeDuringLast10s=" + freezeDuringLast10s +
                ", timestamp=" + timestamp +
                ", googTargetDelayMs='" + googTargetDelayMs + '\'' +
                ", googCurrentDelayMs='" + googCurrentDelayMs + '\'' +
                ", googJitterBufferMs='" + googJitterBufferMs + '\'' +
                ", codecImplementationName='" + codecImplementationName + '\'' +
                ", googDecodeMs='" + googDecodeMs + '\'' +
                ", googFirstFrameReceivedToDecodedMs='" + googFirstFrameReceivedToDecodedMs + '\'' +
                ", googMaxDecodeMs='" + googMaxDecodeMs + '\'' +
                ", googRenderDelayMs='" + googRenderDelayMs + '\'' +
                ", googMinPlayoutDelayMs='" + googMinPlayoutDelayMs + '\'' +
                ", googInterframeDelayMax='" + googInterframeDelayMax + '\'' +
                ", googFrameRateOutput='" + googFrameRateOutput + '\'' +
                ", googFrameRateReceived='" + googFrameRateReceived + '\'' +
                ", googFrameRateDecoded='" + googFrameRateDecoded + '\'' +
                ", stunPingRequest='" + stunPingRequest + '\'' +
                ", stunPingResponse='" + stunPingResponse + '\'' +
                ", others=" + others +
                '}';
    }
}
