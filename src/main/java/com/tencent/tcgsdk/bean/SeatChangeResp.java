/*
 * Seat change response exposing the integer "code" from JSON.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class SeatChangeResp extends AckResp {
    @SerializedName("code")
    public int code;
}
