/*
 * Builds one performance record from a PerfValue and appends it to the reporter's pendingReports,
 * where the next flush sends it. The record starts with the public params and then adds timestamp,
 * RTT and load fields. Frame, packet and delay fields are added only while the reporter's
 * detailedStats is on. String stats are added only when non-empty and are parsed to numbers first.
 * A null perf still yields a record holding only the public params.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.api.PerfValue;
import com.tencent.tcgsdk.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReportPerfTask
    implements Runnable
{
    final MetricReporter reporter;
    final PerfValue perf;

    ReportPerfTask(MetricReporter metricReporter, PerfValue perfValue)
    {
        reporter = metricReporter;
        perf = perfValue;
    }

    public final void run()
    {
        JSONObject metricObj = new JSONObject();

        reporter.appendPublicParams(metricObj);
        try {
            if (perf != null) {
                // The value is divided by 1024 twice after scaling by 1000; for example, 1048576
                // becomes 1000.0.
                double bitrate = perf.bitrate * 1000D / 1024D / 1024D;
                metricObj.put("timestamp", System.currentTimeMillis());
                metricObj.put("stun_ping_req", perf.stunPingRequest);
                metricObj.put("stun_ping_resp", perf.stunPingResponse);
                if (StringUtil.isNotEmpty(perf.cpu)) {
                    // A non-numeric string throws NumberFormatException, which the JSONException
                    // catch does not handle, so run ends without appending the record.
                    metricObj.put("cpu", Float.parseFloat(perf.cpu));
                }
                if (StringUtil.isNotEmpty(perf.gpu)) {
                    metricObj.put("gpu", perf.gpu);
                }
                if (StringUtil.isNotEmpty(perf.googFirstFrameReceivedToDecodedMs)) {
                    metricObj.put("first_frame_to_decoded_ms", Integer.parseInt(perf.googFirstFrameReceivedToDecodedMs));
                }
                // RTT fields are added only when positive, while signal strength is added whenever
                // it is nonzero.
                if (perf.gateRtt > 0L) {
                    metricObj.put("gate_rtt", perf.gateRtt);
                }
                if (perf.baiduRtt > 0L) {
                    metricObj.put("baidu_rtt", perf.baiduRtt);
                }
                if (perf.signalStrength != 0L) {
                    metricObj.put("signal_strength", perf.signalStrength);
                }
                metricObj.put("load_cost_time", perf.loadCostTime);
                metricObj.put("input_delay", perf.ackCost);
                // rtt is the reporter's value from SetRttTask, while raw_rtt comes from the
                // sample.
                metricObj.put("rtt", reporter.rtt);
                metricObj.put("raw_rtt", perf.rtt);
                // Resetting after the put means each count is reported once, and a zero count is
                // left out.
                if (reporter.totalTrans != 0L) {
                    metricObj.put("total_trans", reporter.totalTrans);
                    reporter.totalTrans = 0L;
                }

                if (reporter.detailedStats) {
                    metricObj.put("freeze_count", perf.freezeCount);
                    metricObj.put("freeze_duration", perf.totalFreezesDuration);
                    metricObj.put("freeze_duration_last_10seconds", perf.freezeDuringLast10s);
                    metricObj.put("frame_decoded", perf.framesDecoded);
                    metricObj.put("frame_dropped", perf.framesDropped);
                    metricObj.put("frame_received", perf.framesReceived);
                    // Both keys take the same value.
                    if (StringUtil.isNotEmpty(perf.googJitterBufferMs)) {
                        metricObj.put("jitter_buffer", Integer.parseInt(perf.googJitterBufferMs));
                        metricObj.put("jitter_buffer_delay", Integer.parseInt(perf.googJitterBufferMs));
                    }
                    // fps and fps2 also carry the same value.
                    metricObj.put("fps", perf.fps);
                    metricObj.put("fps2", perf.fps);
                    metricObj.put("bit_rate", bitrate);
                    metricObj.put("nack", perf.nackCount);
                    metricObj.put("packet_received", perf.packetsRecved);
                    metricObj.put("packet_lost", perf.packetsLost);
                    metricObj.put("bytes_received", perf.bytesReceived);
                    metricObj.put("audio_packet_lost", perf.audioPacketsLost);
                    metricObj.put("audio_packet_received", perf.audioPacketsReceived);
                    metricObj.put("audio_packet_sent", perf.audioPacketsSent);
                    if (StringUtil.isNotEmpty(perf.googInterframeDelayMax)) {
                        metricObj.put("interfame_delay_max_ms", Integer.parseInt(perf.googInterframeDelayMax));
                    }
                    if (StringUtil.isNotEmpty(perf.googCurrentDelayMs)) {
                        metricObj.put("delay", Integer.parseInt(perf.googCurrentDelayMs));
                    }
                    if (StringUtil.isNotEmpty(perf.googFrameRateOutput)) {
                        metricObj.put("render_frame_rate", Integer.parseInt(perf.googFrameRateOutput));
                    }
                    if (StringUtil.isNotEmpty(perf.googFrameRateReceived)) {
                        metricObj.put("receive_frame_rate", Integer.parseInt(perf.googFrameRateReceived));
                    }
                    if (StringUtil.isNotEmpty(perf.googFrameRateDecoded)) {
                        metricObj.put("decoded_frame_rate", Integer.parseInt(perf.googFrameRateDecoded));
                    }
                    if (StringUtil.isNotEmpty(perf.googTargetDelayMs)) {
                        metricObj.put("target_delay", Integer.parseInt(perf.googTargetDelayMs));
                    }
                    if (StringUtil.isNotEmpty(perf.googDecodeMs)) {
                        metricObj.put("decode_ms", Integer.parseInt(perf.googDecodeMs));
                    }
                    if (StringUtil.isNotEmpty(perf.googMaxDecodeMs)) {
                        metricObj.put("max_decode_ms", Integer.parseInt(perf.googMaxDecodeMs));
                    }
                    if (StringUtil.isNotEmpty(perf.googRenderDelayMs)) {
                        metricObj.put("render_delay_ms", Integer.parseInt(perf.googRenderDelayMs));
                    }
                    if (StringUtil.isNotEmpty(perf.googMinPlayoutDelayMs)) {
                        metricObj.put("min_playout_delay_ms", Integer.parseInt(perf.googMinPlayoutDelayMs));
                    }
                }
            }

            // The array is created lazily, as MetricReporter.queueReport does.
            if (reporter.pendingReports == null)
                reporter.pendingReports = new JSONArray();
            TLog.v("TcgMonitor", "append report metric(perf):" + metricObj.toString());
            reporter.pendingReports.put(metricObj);
        } catch (JSONException e) {
            TLog.e("TcgMonitor", "append report metric failed:" + e.getMessage());
        }
    }
}
