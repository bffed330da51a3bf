/*
 * Message with a type, window left and top offsets, and integer found and capslock fields read
 * from JSON.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class WinPos extends AckCmd {

    @SerializedName("left")
    public int left;

    @SerializedName("top")
    public int top;

    @SerializedName("found")
    public int found;

    @SerializedName("capslock")
    public int capslock;

}
