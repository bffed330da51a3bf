/*
 * Message typed "user_update" by default and carrying an SDP string; the no-argument constructor
 * leaves sdp null for Gson to fill.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class CdnAckResp {
    @SerializedName("type")
    public String type = "user_update";
    @SerializedName("sdp")
    public String sdp;

    public CdnAckResp(String sdp) {
        this.sdp = sdp;
    }

    public CdnAckResp() {
    }
}
