/*
 * SDK listener that additionally receives snapshots of the remote screen configuration.
 */
package com.tencent.tcgsdk.api.mobile;

import com.tencent.tcgsdk.api.ITcgListener;

public interface ITcgMobileListener extends ITcgListener {
    void onConfigurationChanged(Configuration newConfig);
}
