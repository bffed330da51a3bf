/*
 * Keeps one download task per gameId in an in-memory list mirrored to a SQLite table, loaded on
 * first use through db(). DownloadHelper.start calls addTask and then starts FileDownloader with
 * taskListener. Those callbacks come back through taskListener, which finds the registered
 * refresher by the task tag (the gameId) and the model by FileDownloader id. getStatus combines
 * FileDownloader's status, the temp file and the installed packages into one ApkDownloadStatus
 * value, and both the button text and the description text are derived from it.
 */
package com.dorriria.appbox.down;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorriria.appbox.util.BaseAppUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadHelper;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 游戏下载任务管理：任务记录保存在数据库中，下载由 FileDownloader 完成，
 * 下载过程的回调按 gameId 转给登记的下载状态刷新器
 */
public class TasksManager {

    /**
     * Lazy holder: the instance is created when getImpl first touches this class, and JVM class
     * initialisation makes that thread safe.
     */
    private final static class HolderClass {
        private final static TasksManager INSTANCE = new TasksManager();
    }

    public static TasksManager getImpl() {
        return HolderClass.INSTANCE;
    }

    /**
     * Null until db() or init() runs.
     */
    private TasksManagerDBController dbController;
    /**
     * Copy-on-write, so lookups can iterate without locking while the synchronized methods add and
     * remove models.
     */
    private final List<TasksManagerModel> modelList = new CopyOnWriteArrayList<>();
    /**
     * Maps gameId to refresher; ConcurrentHashMap accepts no null key or value, so gameId and
     * listener must both be non-null.
     */
    private final Map<String, ApklDownloadListener> listenerMap = new ConcurrentHashMap<>();

    private TasksManager() {
    }

    /**
     * 读入保存的任务
     */
    public synchronized void init() {
        // Calling init again replaces the in-memory list with the rows currently in the table.
        dbController = new TasksManagerDBController(FileDownloadHelper.getAppContext());
        modelList.clear();
        modelList.addAll(dbController.getAllTasks());
    }

    /**
     * Opens the table and loads the list on the first call; init is reentered under the same lock.
     */
    private synchronized TasksManagerDBController db() {
        if (dbController == null) {
            init();
        }
        return dbController;
    }

    public List<TasksManagerModel> getAllTasks() {
        db();
        // Returns a copy, so callers can't change the managed list.
        return new ArrayList<>(modelList);
    }

    public TasksManagerModel getTaskModelByGameId(String gameId) {
        db();
        for (TasksManagerModel model : modelList) {
            // The first match wins; a null gameId argument never matches and yields null.
            if (model.getGameId() != null && model.getGameId().equals(gameId)) {
                return model;
            }
        }
        return null;
    }

    /**
     * Searches only the in-memory list without loading it first; returns null when no task has
     * this id.
     */
    private TasksManagerModel getTaskModelById(int id) {
        for (TasksManagerModel model : modelList) {
            if (model.getId() == id) {
                return model;
            }
        }
        return null;
    }

    /**
     * 记录任务；同一 gameId 的旧记录被替换
     */
    public synchronized void addTask(TasksManagerModel model) {
        // The same url and path give the same id FileDownloader uses for its task, so this id
        // links the record to FileDownloader's status and progress.
        model.setId(FileDownloadUtils.generateId(model.getUrl(), model.getPath()));
        TasksManagerModel old = getTaskModelByGameId(model.getGameId());
        // Removing the old record first keeps at most one model per gameId, even when a new url or
        // path produces a different id.
        if (old != null) {
            modelList.remove(old);
            db().delete(old.getId());
        }
        // The insert replaces any table row that already has this id.
        db().add(model);
        modelList.add(model);
    }

    /**
     * 删除任务：停止下载，删掉已下载的文件和临时文件以及任务记录
     */
    public synchronized Boolean deleteTaskByModel(TasksManagerModel model) {
        if (model == null) {
            return false;
        }
        // Clears FileDownloader's task for this id and path, then deletes the temp file and the
        // finished file; the results of the file deletions are not used.
        FileDownloader.getImpl().clear(model.getId(), model.getPath());
        new File(FileDownloadUtils.getTempPath(model.getPath())).delete();
        new File(model.getPath()).delete();
        modelList.remove(model);
        db().delete(model.getId());
        return true;
    }

    public void addDownloadListenerById(String gameId, ApklDownloadListener listener) {
        // One refresher per game; registering again for the same gameId replaces the earlier one.
        listenerMap.put(gameId, listener);
    }

    public void removeDownloadListenerById(String gameId, ApklDownloadListener listener) {
        // Removes the entry only if this exact listener is still mapped, so an older view can't
        // unregister a newer one for the same game.
        listenerMap.remove(gameId, listener);
    }

    /**
     * 任务的状态，取值见 ApkDownloadStatus
     */
    public int getStatus(String gameId) {
        TasksManagerModel model = getTaskModelByGameId(gameId);
        if (model == null) {
            return ApkDownloadStatus.INITIAL;
        }
        switch (FileDownloader.getImpl().getStatus(model.getId(), model.getPath())) {
            case FileDownloadStatus.toLaunchPool:
            case FileDownloadStatus.toFileDownloadService:
            case FileDownloadStatus.pending:
            case FileDownloadStatus.started:
            case FileDownloadStatus.connected:
                return ApkDownloadStatus.WAIT;
            case FileDownloadStatus.progress:
            case FileDownloadStatus.retry:
            case FileDownloadStatus.blockComplete:
                return ApkDownloadStatus.DOWNLOADING;
            case FileDownloadStatus.paused:
                return ApkDownloadStatus.PAUSE;
            case FileDownloadStatus.error:
                return ApkDownloadStatus.RETRY;
            case FileDownloadStatus.completed:
                Context context = FileDownloadHelper.getAppContext();
                // An apk whose package name can't be read counts as not installed, which gives
                // INSTALL.
                return BaseAppUtil.isInstallApp(context, BaseAppUtil.getApkPackageName(context, model.getPath()))
                        ? ApkDownloadStatus.OPEN : ApkDownloadStatus.INSTALL;
            default:
                // 下载服务不知道的任务(如应用重启前中断的)：有临时文件即为暂停
                return new File(FileDownloadUtils.getTempPath(model.getPath())).exists()
                        ? ApkDownloadStatus.PAUSE : ApkDownloadStatus.INITIAL;
        }
    }

    /**
     * 按钮上的状态文字，下载中为进度百分比
     */
    public String getStatusText(String gameId) {
        switch (getStatus(gameId)) {
            case ApkDownloadStatus.WAIT:
                return "等待中";
            case ApkDownloadStatus.DOWNLOADING:
                // The text is the bare number, such as 42, with no percent sign.
                return "" + getProgress(getTaskModelByGameId(gameId).getId());
            case ApkDownloadStatus.PAUSE:
                return "继续";
            case ApkDownloadStatus.INSTALL:
                return "安装";
            case ApkDownloadStatus.OPEN:
                return "打开";
            case ApkDownloadStatus.RETRY:
                return "重新下载";
            default:
                return "下载";
        }
    }

    /**
     * 进度前的描述文字
     */
    public String getDescText(String gameId) {
        switch (getStatus(gameId)) {
            case ApkDownloadStatus.WAIT:
                return "等待中";
            case ApkDownloadStatus.DOWNLOADING:
                return "下载中";
            case ApkDownloadStatus.PAUSE:
                return "已暂停";
            case ApkDownloadStatus.INSTALL:
            case ApkDownloadStatus.OPEN:
                return "下载完成";
            case ApkDownloadStatus.RETRY:
                return "下载失败";
            default:
                return "未下载";
        }
    }

    /**
     * 下载进度 0-100，文件已下载完成时为 100
     */
    public int getProgress(int id) {
        TasksManagerModel model = getTaskModelById(id);
        // Downloads are written to the temp path from getTempPath, so a file at the final path is
        // taken as finished.
        if (model != null && new File(model.getPath()).exists()) {
            return 100;
        }
        long total = FileDownloader.getImpl().getTotal(id);
        // The total is 0 or less before it is known, and returning 0 here avoids dividing by zero.
        if (total <= 0) {
            return 0;
        }
        // Long arithmetic keeps soFar * 100 from overflowing; for example, soFar 30 and total 120
        // in the same unit give 30 * 100 / 120 = 25, and fractions are truncated.
        return (int) (FileDownloader.getImpl().getSoFar(id) * 100 / total);
    }

    FileDownloadListener getTaskListener() {
        return taskListener;
    }

    private ApklDownloadListener listenerOf(BaseDownloadTask task) {
        // The tag is the gameId set in DownloadHelper.start; when no refresher is registered, the
        // callback is dropped by the null checks below.
        return listenerMap.get(String.valueOf(task.getTag()));
    }

    /**
     * FileDownloader 的回调(主线程)，按任务的 tag(gameId)转给登记的刷新器
     */
    private final FileDownloadListener taskListener = new FileDownloadSampleListener() {
        // Callbacks not overridden here keep FileDownloadSampleListener's empty bodies and are not
        // forwarded.
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            ApklDownloadListener listener = listenerOf(task);
            if (listener != null) {
                // getTaskModelById returns null once the list no longer holds this id, and that
                // null is passed on to the refresher.
                listener.pending(getTaskModelById(task.getId()), soFarBytes, totalBytes);
            }
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            ApklDownloadListener listener = listenerOf(task);
            if (listener != null) {
                listener.progress(getTaskModelById(task.getId()), soFarBytes, totalBytes);
            }
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            ApklDownloadListener listener = listenerOf(task);
            if (listener != null) {
                listener.completed(getTaskModelById(task.getId()));
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            ApklDownloadListener listener = listenerOf(task);
            if (listener != null) {
                listener.paused(getTaskModelById(task.getId()), soFarBytes, totalBytes);
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            ApklDownloadListener listener = listenerOf(task);
            if (listener != null) {
                listener.error(getTaskModelById(task.getId()), e);
            }
        }
    };

    /**
     * 任务记录表
     */
    private static class TasksManagerDBController extends SQLiteOpenHelper {
        /**
         * Rows are keyed by the FileDownloader id, not by gameId.
         */
        private static final String TABLE_NAME = "tasksmanager";

        TasksManagerDBController(Context context) {
            // The database is at version 1, and onUpgrade is empty, so raising the version leaves
            // the table as it is.
            super(context, "tasksmanager.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists " + TABLE_NAME + "(id integer primary key,"
                    + "gameId text,gameName text,gameIcon text,url text,path text,gameType text,"
                    + "downcnt text,onlyWifi integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        List<TasksManagerModel> getAllTasks() {
            List<TasksManagerModel> list = new ArrayList<>();
            // Try-with-resources closes the cursor; a missing column makes getColumnIndexOrThrow
            // throw IllegalArgumentException.
            try (Cursor c = getReadableDatabase().rawQuery("select * from " + TABLE_NAME, null)) {
                while (c.moveToNext()) {
                    TasksManagerModel model = new TasksManagerModel();
                    model.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                    model.setGameId(c.getString(c.getColumnIndexOrThrow("gameId")));
                    model.setGameName(c.getString(c.getColumnIndexOrThrow("gameName")));
                    model.setGameIcon(c.getString(c.getColumnIndexOrThrow("gameIcon")));
                    model.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                    model.setPath(c.getString(c.getColumnIndexOrThrow("path")));
                    model.setGameType(c.getString(c.getColumnIndexOrThrow("gameType")));
                    model.setDowncnt(c.getString(c.getColumnIndexOrThrow("downcnt")));
                    model.setOnlyWifi(c.getInt(c.getColumnIndexOrThrow("onlyWifi")));
                    list.add(model);
                }
            }
            return list;
        }

        void add(TasksManagerModel model) {
            ContentValues values = new ContentValues();
            values.put("id", model.getId());
            values.put("gameId", model.getGameId());
            values.put("gameName", model.getGameName());
            values.put("gameIcon", model.getGameIcon());
            values.put("url", model.getUrl());
            values.put("path", model.getPath());
            values.put("gameType", model.getGameType());
            values.put("downcnt", model.getDowncnt());
            values.put("onlyWifi", model.getOnlyWifi());
            // CONFLICT_REPLACE turns an insert with an existing id into an overwrite instead of a
            // failure.
            getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        void delete(int id) {
            // Deleting an id that has no row changes nothing.
            getWritableDatabase().delete(TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
        }
    }
}
