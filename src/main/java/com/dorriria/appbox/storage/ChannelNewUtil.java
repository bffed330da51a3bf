/*
 * Reads the channel from the app's own manifest meta-data under the key SdkNativeConfig.HS_AGENT
 * and returns it as text, or an empty string when the key is missing or the package lookup fails.
 */
package com.dorriria.appbox.storage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.game.sdk.so.SdkNativeConfig;

/**
 * 渠道号：打包时写入清单 meta-data 的代理商(HS_AGENT)
 */
public class ChannelNewUtil {

    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(SdkNativeConfig.HS_AGENT) != null) {
                // String.valueOf is used because a numeric meta-data value is stored as a number,
                // not as a string.
                return String.valueOf(info.metaData.get(SdkNativeConfig.HS_AGENT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
