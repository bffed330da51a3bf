package com.dorriria.appbox.down;

/**
 *
 * 下载apk列表，状态刷新器
 */

public interface ApklDownloadListener<T> {
    void netOff();

    /**
     * onlyWifi decides whether the task may only download over wifi.
     */
    void prepareDown(TasksManagerModel model, boolean onlyWifi); //准备下载时，基于datamodel 、 wifi 、下载 相关条件判断

    void installSuccess();

    void netRecover();

    void delete();

    /**
     * Byte counts are int, so files over Integer.MAX_VALUE bytes cannot be reported exactly here.
     */
    void pending(TasksManagerModel model, int soFarBytes, int totalBytes);

    void progress(TasksManagerModel model, int soFarBytes, int totalBytes);

    void completed(TasksManagerModel model);

    void paused(TasksManagerModel tasksManagerModel, int soFarBytes, int totalBytes);

    void error(TasksManagerModel tasksManagerModel, Throwable throwable);
}
