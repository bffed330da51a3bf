/*
 * Helpers for apk files and installed packages. installApk records the apk before opening the
 * system installer, getApkPackageName reads the package name from an archive, and isInstallApp
 * asks PackageManager whether a package exists. TasksManager's status and DownloadHelper's open
 * action both use getApkPackageName to link a downloaded file to its installed app.
 */
package com.dorriria.appbox.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.StrictMode;

import com.dorriria.appbox.MainApplication;
import com.dorriria.appbox.bean.InstallApkRecord;

import java.io.File;

/**
 * 应用相关工具：安装 apk、是否已安装、apk 的包名
 */
public class BaseAppUtil {

    /**
     * 打开系统安装器安装 apk；能读出包名的 apk 记入正在安装的列表，安装完成后由 AppInstallReceiver 移除
     */
    public static void installApk(Context context, File file) {
        String packageName = getApkPackageName(context, file.getPath());
        // The record is keyed by package name, so installing the same package again replaces its
        // record.
        if (packageName != null && MainApplication.getInstance() != null) {
            InstallApkRecord record = new InstallApkRecord();
            record.packageName = packageName;
            record.apkPath = file.getPath();
            MainApplication.getInstance().getInstallingApkList().put(packageName, record);
        }
        // 安装器按路径读取文件，允许以 file:// 交给它
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity context start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * apk 文件的包名，不是有效 apk 时为 null
     */
    public static String getApkPackageName(Context context, String apkPath) {
        // Flags 0 reads only basic package info from the archive.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    /**
     * 判断某个包名的应用是否已安装
     */
    public static boolean isInstallApp(Context context, String packageName) {
        // Null or empty names short-circuit to false before PackageManager is asked.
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
