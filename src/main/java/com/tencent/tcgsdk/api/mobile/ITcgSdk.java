/*
 * Public mobile SDK type; declares nothing beyond ITcgMobileSdk.
 */
package com.tencent.tcgsdk.api.mobile;

public interface ITcgSdk extends ITcgMobileSdk {
}
