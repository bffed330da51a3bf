/*
 * Extracts the H264 payload type and its fmtp parameters from SDP text and returns them as a JSON
 * object with "profile" and "payloadType". It first looks for an H264 rtpmap line whose fmtp line
 * is present, then scans again for that fmtp line. A missing piece is logged and gives an empty
 * object.
 */
package com.tencent.tcgsdk.util;

import com.tencent.tcgsdk.TLog;

import org.json.JSONObject;

public class SdpUtil {
    private static final String TAG = "SdpUtil";
    /**
     * sdp must not be null, since split is called on it directly.
     */
    public static JSONObject getH264Info(final String sdp) {
        JSONObject json = new JSONObject();
        String[] arr = sdp.split("\r\n");
        boolean h264Found  = false;
        String payloadType = "";
        String profile = "";
        String fmtpLine = "notset";
        for (int i = 0; i<arr.length; ++i) {
            String str = arr[i];
            // find rtpmap-profile
            if (!h264Found) {
                if (str.contains("a=rtpmap:") && str.contains("H264")) {
                    String []strarr = str.split(" ");
                    if (strarr.length>=2) {
                        // For "a=rtpmap:102 H264/90000" the first token splits into "" and "102".
                        // The payload type is therefore "102", and the fmtp prefix searched for is
                        // "a=fmtp:102 ".
                        String[] tmp = strarr[0].split("a=rtpmap:");
                        if (tmp.length>=2) {
                            payloadType = tmp[1];
                            fmtpLine = "a=fmtp:" + payloadType + " ";

                            if (sdp.contains(fmtpLine)){
                                h264Found = true;
                                // Restarts the scan for the fmtp line, which may come before the
                                // rtpmap line. Because continue then runs ++i, the rescan starts
                                // at the second line.
                                i = 0;
                                continue;
                            }
                        }
                    }
                }
            }
            if (str.contains(fmtpLine)) {
                String[] arrtmp = str.split(fmtpLine);
                if (arrtmp.length >= 2) {
                    // Everything after the prefix, for example
                    // "packetization-mode=1;profile-level-id=42e01f", is kept as the profile.
                    profile = arrtmp[1];
                    break;
                }
            }
        }
        TLog.d(TAG, "foundH264->"+h264Found + ",payloadType->"+payloadType + ",profile->"+profile);
        if (!h264Found) {
            TLog.e(TAG,"Your client do not support webrtc with H264, but continue try to load");
        } else if (payloadType.length()==0) {
            TLog.e(TAG,"get payloadType failed, but continue try to load");
        } else if (profile.equals("notset") || profile.trim().isEmpty()) {
            TLog.e(TAG,"get profile failed, but continue try to load");
        } else {
            try {
                // profile is put before payloadType is parsed, so a non-numeric payload type
                // leaves an object holding only profile.
                json.put("profile",profile.trim());
                json.put("payloadType",Integer.parseInt(payloadType));
            } catch (Exception e) {
                TLog.e(TAG, "get profile and payloadType failed");
            }
        }
        return json;
    }
}
