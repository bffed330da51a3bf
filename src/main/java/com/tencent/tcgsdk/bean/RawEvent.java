/*
 * Input event with a type and an integer key; hasKey is true only for the types "keyboard" or
 * "gamepadkey", and a null type gives false.
 */
package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

public class RawEvent {
    @SerializedName("type")
    public String type;
    @SerializedName("key")
    public int key;

    public boolean hasKey() {
        return isKeyBoard() || isGamePadKey();
    }

    public boolean isGamePadKey() {
        return "gamepadkey".equals(type);
    }

    public boolean isKeyBoard() {
        return "keyboard".equals(type);
    }
}
