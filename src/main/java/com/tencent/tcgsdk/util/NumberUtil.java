/*
 * Float comparisons that treat values less than 0.0001 apart, or from zero, as equal: 1.00005
 * equals 1.0, but 1.0002 does not.
 */
package com.tencent.tcgsdk.util;

public class NumberUtil {
    public static boolean isEqual(float fValue , float fOther){
        return Math.abs(fValue - fOther) < 0.0001;
    }

    public static boolean isNoEqual(float fValue , float fOther){
        return !isEqual(fValue , fOther);
    }

    public static boolean isZero(float fValue){
        return Math.abs(fValue) < 0.0001;
    }

    public static boolean isNotZero(float fValue){
        return !isZero(fValue);
    }
}
