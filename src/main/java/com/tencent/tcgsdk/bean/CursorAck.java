/*
 * Mouse-data acknowledgement keyed by data_key; type defaults to "ack", and the two-argument
 * constructor replaces it, as CursorNack does with "nack".
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class CursorAck {
    @SerializedName("data_type")
    public String dataType = "mouse";
    @SerializedName("data_key")
    public String key;
    @SerializedName("type")
    public String type = "ack";

    public CursorAck(String key) {
        this.key = key;
    }

    public CursorAck(String key, String type) {
        this.key = key;
        this.type = type;
    }
}
