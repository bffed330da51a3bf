/*
 * Defines seven int codes, 100 through 106, naming download stages from initial and wait through
 * install, open and retry.
 */
package com.dorriria.appbox.down;

/**
 * 游戏下载状态
 */

public class ApkDownloadStatus {
    public static final int INITIAL = 100;
    public static final int WAIT = 101;
    public static final int DOWNLOADING = 102;
    public static final int PAUSE = 103;
    public static final int INSTALL = 104;
    public static final int OPEN = 105;
    public static final int RETRY = 106;
}
