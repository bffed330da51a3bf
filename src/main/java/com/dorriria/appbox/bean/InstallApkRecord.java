package com.dorriria.appbox.bean;

/**
 * 正在安装的 apk 记录，以包名为键存放在 MainApplication.getInstallingApkList 中
 */
public class InstallApkRecord {
    /**
     * Key in the installing map; AppInstallReceiver removes the entry by this name.
     */
    public String packageName;
    public String apkPath;
}
