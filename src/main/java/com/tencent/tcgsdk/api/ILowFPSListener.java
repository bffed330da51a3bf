package com.tencent.tcgsdk.api;

/**
 * Called when the frame rate stays under the threshold set on the builder.
 */
public interface ILowFPSListener {
    /**
     * No value is passed; the threshold is set on the builder.
     */
    void onLowFps();
}
