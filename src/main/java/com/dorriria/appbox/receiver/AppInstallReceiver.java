/*
 * Removes an apk's entry, keyed by package name, from MainApplication's installing list once
 * Android broadcasts that the package was added or replaced. It works only while registered at
 * runtime with register, until unRegister is called on the same context.
 */
package com.dorriria.appbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dorriria.appbox.MainApplication;

/**
 * 应用安装监听：安装完成后移除对应的安装记录
 */
public class AppInstallReceiver extends BroadcastReceiver implements ReceiverManager.IReceiver {
    private static final String TAG = "HDYY";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        // Package broadcasts carry a package:name URI, so the scheme-specific part is the package
        // name; removing a name that has no record changes nothing.
        String packageName = intent.getData().getSchemeSpecificPart();
        Log.i(TAG, "installed " + packageName);
        MainApplication.getInstance().getInstallingApkList().remove(packageName);
    }

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry data URIs, so without the package scheme this filter would not
        // match them.
        filter.addDataScheme("package");
        context.registerReceiver(this, filter);
    }

    @Override
    public void unRegister(Context context) {
        context.unregisterReceiver(this);
    }
}
