/*
 * Mutable holder for the remote screen's orientation and pixel size, defaulting to
 * ORIENTATION_UNSPECIFIED and 0x0. Values 1 and 2 equal Android's portrait and landscape codes,
 * which lets MobileView compare them directly.
 */
package com.tencent.tcgsdk.api.mobile;

public class Configuration implements Cloneable {
    public static final int ORIENTATION_UNSPECIFIED = 0;
    public static final int ORIENTATION_PORTRAIT = 1;
    public static final int ORIENTATION_LANDSCAPE = 2;

    public int orientation = ORIENTATION_UNSPECIFIED;
    public int width;
    public int height;

    /**
     * super.clone already copies these int fields, so the copy shares no state with the source.
     */
    @Override
    protected Configuration clone() throws CloneNotSupportedException {
        Configuration other = (Configuration) super.clone();
        other.orientation = orientation;
        other.width = width;
        other.height = height;
        return other;
    }

    @Override
    public String toString() {
        return "Configuration{" +
                "orientation=" + orientation +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
