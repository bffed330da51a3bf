/*
 * Rectangle of the remote desktop, read by Gson from the screen_left, screen_top, screen_width and
 * screen_height keys.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Remote desktop rectangle from a km message.
 */
public class KmDesktop {
    @SerializedName("screen_left")
    public int left;

    @SerializedName("screen_top")
    public int top;

    @SerializedName("screen_width")
    public int width;

    @SerializedName("screen_height")
    public int height;
}
