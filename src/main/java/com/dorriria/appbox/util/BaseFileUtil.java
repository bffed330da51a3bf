/*
 * Returns a named subdirectory of the app's own files directory, preferring external storage and
 * falling back to internal storage, and creates it if it does not exist.
 */
package com.dorriria.appbox.util;

import android.content.Context;

import java.io.File;

/**
 * 文件工具
 */
public class BaseFileUtil {

    /**
     * 应用自己的存储目录下的子目录(没有外部存储时在内部存储)，不存在时创建
     *
     * @return 目录的绝对路径
     */
    public static String getApplicationPath(Context context, String dirName) {
        File root = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage isn't available.
        if (root == null) {
            root = context.getFilesDir();
        }
        File dir = new File(root, dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
