package com.tencent.tcgsdk.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Caps lock reply; capslock arrives as an int, 1 when on, as in WinPos.
 */
public class CapsLockResp extends AckResp {
    @SerializedName("capslock")
    public int capslock;

    /**
     * Any value but 1 reads as off, including a missing field, which Gson leaves at 0.
     */
    public boolean isCapsLock() {
        return capslock == 1;
    }
}
