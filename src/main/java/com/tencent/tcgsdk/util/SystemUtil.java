package com.tencent.tcgsdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

public class SystemUtil {
    /**
     * Reads an Android system property, such as one set with "adb shell setprop"; def when it is
     * unset or cannot be read.
     */
    public static String getSysProperty(String key, String def) {
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure,
            // including a missing class or method, gives def.
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Total RAM rounded up to whole GB.
     */
    public static long getTotalMemoryInGb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Divides as a double and then rounds up: 5.6 GB reports as 6, while exactly 4 GB stays 4.
        return (long) Math.ceil(info.totalMem / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * The activity a view lives in, found by unwrapping its context; null when there is none.
     */
    public static Activity getActivityFor(View view) {
        Context context = view.getContext();
        // Wrappers can nest, so keep unwrapping until an Activity turns up; an application context
        // ends the loop with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static boolean checkSelfPermission(Context context, String permission) {
        // Context.checkSelfPermission exists only from API 23.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Device summary written at the head of the log file.
     */
    public static String sysInfo() {
        return "brand:" + Build.BRAND + "\n"
                + "model:" + Build.MODEL + "\n"
                + "board:" + getSysProperty("ro.board.platform", Build.BOARD) + "\n"
                + "android:" + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")\n"
                + "cpu_core:" + getCpuCores();
    }
}
