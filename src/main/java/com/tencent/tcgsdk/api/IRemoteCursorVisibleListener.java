package com.tencent.tcgsdk.api;

/**
 * Called when the remote cursor is shown or hidden.
 */
public interface IRemoteCursorVisibleListener {
    /**
     * Fires when visibility changes, not for every frame.
     */
    void onCursorVisibility(boolean showing);
}
