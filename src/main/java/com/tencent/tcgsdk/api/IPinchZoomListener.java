package com.tencent.tcgsdk.api;

/**
 * Pivot and scale of a PCGameView as a pinch zooms it.
 */
public interface IPinchZoomListener {
    /**
     * The pivot is the fixed point about which the scale is applied.
     */
    void onPivot(float x, float y);

    void onScale(float scaleX, float scaleY);
}
