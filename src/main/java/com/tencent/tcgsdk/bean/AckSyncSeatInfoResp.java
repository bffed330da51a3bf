/*
 * Seat sync response listing player ids and viewer ids read from JSON.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AckSyncSeatInfoResp extends AckResp {
    @SerializedName("players")
    public List<String> players;
    @SerializedName("viewers")
    public List<String> viewers;
}
