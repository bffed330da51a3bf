package com.tencent.tcgsdk.api;

/**
 * How the stream fills the game view: stretched, letter/pillarboxed, or cropped.
 */
public enum ScaleType {
    /**
     * Stretches to fill both sides, so the aspect ratio may change.
     */
    ASPECT_FILL,
    ASPECT_FIT,
    ASPECT_CROP
}
