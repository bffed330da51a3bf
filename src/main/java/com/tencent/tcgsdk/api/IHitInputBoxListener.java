package com.tencent.tcgsdk.api;

/**
 * Called when a click lands on a remote input box.
 */
public interface IHitInputBoxListener {
    /**
     * Takes no arguments and is called only on a hit, unlike IHitInputBoxListener2.
     */
    void onInputBox();
}
