/*
 * Holds one SDP string read from the "sdp" JSON key.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class Sdp {
    @SerializedName("sdp")
    public String sdp;
}
