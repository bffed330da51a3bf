package com.tencent.tcgsdk.api;

/**
 * Taps on a PCGameView; returning true from a press or release skips the default click.
 */
public interface IOnGameViewTapListener {
    /**
     * Return true to consume the press and skip the default click.
     */
    boolean onTapPressed();

    boolean onTapReleased();

    void onDoubleTap();
}
