package com.tencent.tcgsdk.api;

import java.util.Locale;

/**
 * Remote cursor style, sent in set_pointer_style as its lower-case name.
 */
public enum CursorStyle {
    NORMAL,
    HUGE;

    /**
     * Locale.ENGLISH keeps the lower-casing the same whatever the device locale is.
     */
    @Override
    public String toString() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
