package com.dorriria.appbox.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用相关工具：是否已安装
 */
public class BaseAppUtil {

    /**
     * 判断某个包名的应用是否已安装
     */
    public static boolean isInstallApp(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
