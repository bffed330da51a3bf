/*
 * Callback, registered via registerIDleListener, that reports the game going idle.
 */
package com.tencent.tcgsdk.api;

public interface IIDleListener {
    /** 游戏闲置时回调 */
    void onIdle();
}
