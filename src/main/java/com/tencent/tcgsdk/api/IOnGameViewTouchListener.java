package com.tencent.tcgsdk.api;

/**
 * Taps and long presses on a PCGameView in relative touch mode.
 */
public interface IOnGameViewTouchListener {
    /**
     * Used only in relative touch mode, CursorType.RELATIVE_TOUCH.
     */
    void onTap();

    void onLongPress();
}
