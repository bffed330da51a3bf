/*
 * Because it implements ApklDownloadListener for TasksManagerModel, a subclass can be registered
 * with TasksManager.addDownloadListenerById and receive that game's download callbacks.
 */
package com.dorriria.appbox.down;

/**
 * 下载状态刷新器的基类：网络变化、安装成功、删除的回调默认不做处理，下载过程的回调由子类实现
 */
public abstract class BaseDownView implements ApklDownloadListener<TasksManagerModel> {

    @Override
    public void netOff() {
    }

    @Override
    public void installSuccess() {
    }

    @Override
    public void netRecover() {
    }

    @Override
    public void delete() {
    }
}
