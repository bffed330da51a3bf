/*
 * Reports connectivity, the active network's type and the carrier name from the system's
 * connectivity and telephony services, treating a missing service as offline or as an empty name.
 */
package com.tencent.tcgsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetUtils {
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null here makes both callers report offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * The connected network's type name, "WIFI", "MOBILE", "ETHERNET" or "OTHER"; "NONE" when offline.
     */
    public static String getNetworkState(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is not connected still counts as NONE.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            // Any other type, such as TYPE_VPN or TYPE_BLUETOOTH, maps to OTHER.
            default:
                return "OTHER";
        }
    }

    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getNetworkOperatorName();
    }
}
