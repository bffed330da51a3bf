/*
 * Apply response exposing the integer "code" field from JSON.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class ApplyResp extends AckResp {

    @SerializedName("code")
    public int code;
}
