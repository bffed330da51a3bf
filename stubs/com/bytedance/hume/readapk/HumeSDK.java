/*
 * Plain stand-in for an ad-attribution SDK that reads the channel written into the installed apk.
 * No channel is written into this build, so the channel is empty.
 */
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {
    public static String getChannel(Context context) {
        return "";
    }

    public static String getVersion() {
        return "stand-in";
    }
}
