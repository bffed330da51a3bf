package com.tencent.tcgsdk.api;

import android.graphics.Bitmap;

/**
 * Receives the remote cursor image and its hotspot.
 */
public interface ICursorBitmapListener {
    /**
     * hotX and hotY give the point in the image that the pointer position refers to.
     */
    void onGetCursor(Bitmap bitmap, int hotX, int hotY);
}
