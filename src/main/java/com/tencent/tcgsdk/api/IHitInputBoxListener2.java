package com.tencent.tcgsdk.api;

/**
 * Called after every left click with whether it hit an input box and whether auto login is on.
 */
public interface IHitInputBoxListener2 {
    /**
     * Also called on misses, with isInput false.
     */
    void onInputBox(boolean isInput, boolean enableLoginHelper);
}
