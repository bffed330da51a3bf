/*
 * Gson-bound screen size as width and height, plus an orientation string.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class ScreenConfig {

    @SerializedName("width")
    public int width;

    @SerializedName("height")
    public int height;

    @SerializedName("orientation")
    public String orientation;

}
