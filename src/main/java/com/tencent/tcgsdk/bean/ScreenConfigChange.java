/*
 * Response wrapping a ScreenConfig read from its "data" key.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class ScreenConfigChange extends AckResp {
    @SerializedName("data")
    public ScreenConfig config;
}
