/*
 * Gson-bound decoder settings: an on/off flag and a thread count, which stay false and 0 when
 * their keys are absent.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class SoftwareDecoding {

    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("decoding_threads_num")
    public int decodingThreadsNum;

    @Override
    public String toString() {
        return "SoftwareDecoding{" +
                "enabled=" + enabled +
                ", decodingThreadsNum=" + decodingThreadsNum +
                '}';
    }
}
