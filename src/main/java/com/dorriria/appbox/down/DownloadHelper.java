/*
 * Turns a tap on a game's download button into an action chosen from TasksManager.getStatus. It
 * starts new downloads by recording the task in TasksManager before handing it to FileDownloader.
 * Each started task carries its gameId as tag, which is how TasksManager routes later callbacks to
 * the listener registered for that game.
 */
package com.dorriria.appbox.down;

import android.content.Context;
import android.content.Intent;

import com.dorriria.appbox.util.BaseAppUtil;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import java.io.File;

/**
 * 下载按钮的点击处理与任务启动
 */
public class DownloadHelper {

    /**
     * 按任务当前状态处理点击：未下载、暂停、失败时开始或继续下载，等待或下载中时暂停，
     * 下载完成时安装，已安装时打开
     */
    public static void onClick(String gameId, ApklDownloadListener listener) {
        TasksManagerModel model = TasksManager.getImpl().getTaskModelByGameId(gameId);
        Context context = FileDownloadHelper.getAppContext();
        // INITIAL, PAUSE and RETRY all fall to the default branch; the other branches only occur
        // when a model exists, because getStatus returns INITIAL for a game with no task.
        switch (TasksManager.getImpl().getStatus(gameId)) {
            case ApkDownloadStatus.WAIT:
            case ApkDownloadStatus.DOWNLOADING:
                FileDownloader.getImpl().pause(model.getId());
                break;
            case ApkDownloadStatus.INSTALL:
                BaseAppUtil.installApk(context, new File(model.getPath()));
                break;
            case ApkDownloadStatus.OPEN:
                Intent intent = context.getPackageManager()
                        .getLaunchIntentForPackage(BaseAppUtil.getApkPackageName(context, model.getPath()));
                if (intent != null) {
                    // NEW_TASK is needed because the application context, not an Activity, starts
                    // the game.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                break;
            default:
                // The model is null for a game with no task yet, and wifi-only is then passed as
                // false.
                listener.prepareDown(model, model != null && model.getOnlyWifi() == 1);
                break;
        }
    }

    /**
     * 记录任务并交给 FileDownloader 下载(已有的临时文件会续传)
     */
    public static void start(TasksManagerModel model) {
        // Recording first sets the FileDownloader id on the model and stores it, so callbacks that
        // look the model up by id can find it.
        TasksManager.getImpl().addTask(model);
        FileDownloader.getImpl().create(model.getUrl())
                .setPath(model.getPath())
                .setTag(model.getGameId())
                .setWifiRequired(model.getOnlyWifi() == 1)
                .setListener(TasksManager.getImpl().getTaskListener())
                .start();
    }
}
