package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One remote input step of a login script: a key, a mouse button or a mouse move.
 */
public class RemoteEvent {
    @SerializedName("type")
    public String type;
    @SerializedName("key")
    public int key;
    @SerializedName("down")
    public boolean down;
    @SerializedName("x")
    public int x;
    @SerializedName("y")
    public int y;

    /**
     * Key event; x and y stay 0.
     */
    public RemoteEvent(String type, int key, boolean down) {
        this.type = type;
        this.key = key;
        this.down = down;
    }

    /**
     * A move always has the type "mousemove"; key stays 0 and down stays false.
     */
    public RemoteEvent(int x, int y) {
        this.type = "mousemove";
        this.x = x;
        this.y = y;
    }

    /**
     * Mouse button event; key, x and y stay 0.
     */
    public RemoteEvent(String type, boolean down) {
        this.type = type;
        this.down = down;
    }
}
