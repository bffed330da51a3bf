package com.tencent.tcgsdk.api;

/**
 * Reports the remote desktop rectangle and whether the remote cursor shows.
 */
public interface IDesktopListener {
    /**
     * width and height are a size, not the right and bottom edges.
     */
    void onDesktop(int left, int top, int width, int height, boolean cursorShowing);
}
