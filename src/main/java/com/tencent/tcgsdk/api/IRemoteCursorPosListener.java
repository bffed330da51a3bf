/*
 * Receives the remote cursor position that checkCursorPos requests, as x and y doubles.
 */
package com.tencent.tcgsdk.api;

public interface IRemoteCursorPosListener {
    void onCursorPos(double x, double y);
}
