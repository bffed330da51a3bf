package com.tencent.tcgsdk.api;

/**
 * Called when the stream's frame size changes, with the old and the new width and height.
 */
public interface IResolutionChangeListener {
    /**
     * The old size comes first, then the new width and height.
     */
    void onResolutionChange(int oldWidth, int oldHeight, int width, int height);
}
