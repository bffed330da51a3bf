package com.tencent.tcgsdk.api;

/**
 * How touches on a PCGameView drive the remote mouse.
 */
public enum CursorType {
    TOUCH,
    NO_CURSOR_TOUCH,
    RELATIVE_MOVE,
    RELATIVE_TOUCH,
    NO_CURSOR;

    /**
     * The mouse button that a tap clicks.
     */
    public enum TouchClickKey {
        /**
         * Nested here, so it is referred to as CursorType.TouchClickKey.
         */
        MOUSE_LEFT,
        MOUSE_RIGHT
    }
}
