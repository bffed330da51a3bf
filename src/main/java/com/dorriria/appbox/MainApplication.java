/*
 * Sets up the process for a React Native app: the JS bundle location, the native module package,
 * the file downloader and a download receiver. The React host registers NativeUtilsPackage in
 * addition to the auto-linked packages. At startup it prefers a hot-update folder whose name
 * NativeUtilsModel.saveJsBundlePath stores in shared preferences. onCreate also publishes the
 * instance through getInstance, and getInstallingApkList shares the map of installing APK records.
 */
package com.dorriria.appbox;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.dorriria.appbox.bean.InstallApkRecord;
import com.dorriria.appbox.receiver.ReceiverManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainApplication extends Application implements ReactApplication {

    private static final String TAG = "HDYY";
    /**
     * Set only at the end of onCreate, so getInstance returns null before then.
     */
    private static MainApplication mainApplication;
    //单例模式
    public static MainApplication getInstance() {
        return mainApplication;
    }

    // 将下载任务的信息存储在这个map对象下，保证通知栏上的通知与记录记住apk的安装信息
    private Map<String, InstallApkRecord> installingApkList = new HashMap<String, InstallApkRecord>();

    private final ReactNativeHost mReactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    // BuildConfig.DEBUG is false in this release build, so developer support is
                    // off.
                    return BuildConfig.DEBUG;
                }

                /**
                 * 返回需要注册的原生模块包，在自动链接的模块之外加入 NativeUtilsPackage
                 */
                @Override
                protected List<ReactPackage> getPackages() {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // 在这里添加待导入的原生模块包
                    packages.add(new NativeUtilsPackage());
                    return packages;

                }

                @Override
                public String getJSBundleFile() {
                    /**
                     * 自动判断是否存在热更新
                     */
                    String jsBundleFile = getFilesDir().getAbsolutePath() + "/index.android.bundle";
                    String bundlePath = getJsBundlePath();
                    // The saved folder name is used only when it resolves inside the files
                    // directory: "v2" gives files/v2/index.android.bundle, while "../x" keeps the
                    // default path.
                    if (bundlePath != null && !bundlePath.isEmpty() && isInsideFilesDir(bundlePath)) {
                        jsBundleFile = getFilesDir().getAbsolutePath() + "/"+bundlePath+"/index.android.bundle";
                    }
                    // Returning null when the chosen file does not exist lets ReactNativeHost fall
                    // back to the bundle asset shipped in the APK.
                    String existingBundleFile = new File(jsBundleFile).exists() ? jsBundleFile : null;
                    LogUtils.i(TAG, existingBundleFile, jsBundleFile);
                    return existingBundleFile;

                }

                /**
                 * 返回启动入口JS模块的名称。例如, 如果你的bundle文件包含了"index.js",返回"index"文件。
                 *
                 * @return 启动入口JS模块的名称
                 */
                @Override
                protected String getJSMainModuleName() {

                    return "index";
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);
        initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
        // Every download gets 15-second connect and read timeouts.
        FileDownloader.setupOnApplicationOnCreate(this)
                .connectionCreator(new FileDownloadUrlConnection
                        .Creator(new FileDownloadUrlConnection.Configuration()
                        .connectTimeout(15000) // set connection timeout.
                        .readTimeout(15000) // set read timeout.
                ))
                .commit();

        registReceiver();

        mainApplication = this;
    }

    /**
     * 管理正在下载的 apk 信息
     */
    public Map<String, InstallApkRecord> getInstallingApkList() {
        return installingApkList;
    }

    /**
     * 对下载过程当中的服务进行监听
     */
    private void registReceiver() {
        // 注册监听
        ReceiverManager.getInstance().register(this);
    }

    private void unregistReceiver() {
        // 注销监听
        ReceiverManager.getInstance().unRegister(this);
    }

    /**
     * 读取保存的热更新 JS bundle 目录名，未保存时为空字符串
     *
     * @return bundle 目录名
     */
    private String getJsBundlePath() {
        // This is the same prefs file and key that NativeUtilsModel.saveJsBundlePath writes.
        SharedPreferences preferences = getSharedPreferences("themeFileName", Context.MODE_PRIVATE);
        return preferences.getString("pathName", "");
    }

    private boolean isInsideFilesDir(String relativePath) {
        try {
            // Canonical paths resolve ".." and symlinks before the comparison. The target must
            // start with the base plus a separator, so "." resolving to the base itself is
            // rejected. An IOException counts as outside.
            String base = getFilesDir().getCanonicalPath();
            String target = new File(getFilesDir(), relativePath).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Flipper 在此版本中不做初始化
     */
    private static void initializeFlipper(
            Context context, ReactInstanceManager reactInstanceManager) {
    }


    /**
     * Undoes the registration that registReceiver makes during onCreate.
     */
    protected void onDestroy() {
        Log.e(TAG,"onDestroy: 清理监听");
        unregistReceiver();
    }
}
