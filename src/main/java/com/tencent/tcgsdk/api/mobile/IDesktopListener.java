/*
 * Receives the remote desktop rectangle and a display id whenever it is reported.
 */
package com.tencent.tcgsdk.api.mobile;

public interface IDesktopListener {
    void onDesktop(int left, int top, int width, int height, int displayId);
}
