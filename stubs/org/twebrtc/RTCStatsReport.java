/* Stand-in for WebRTC's RTCStatsReport (part of the org.twebrtc media-engine stand-in): the stats objects by id. */
package org.twebrtc;

import java.util.Map;

public class RTCStatsReport {
    public final long timestampUs;
    public final Map<String, RTCStats> stats;

    RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }

    @Override
    public String toString() {
        return "{ timestampUs: " + timestampUs + ", stats: " + stats.values() + " }";
    }
}
