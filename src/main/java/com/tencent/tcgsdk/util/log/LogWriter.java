/*
 * Collects log calls from any thread and appends them to a log file from one background thread.
 * Each v/d/i/w/e call wraps the message in a LogData stamped with the time and thread id and posts
 * it to a Handler on a HandlerThread. handleMessage queues the entry, and once 300 are queued it
 * formats them all into a text buffer and appends that to the current file. start must run first:
 * until the thread's looper is prepared, mHandler is null and calls are dropped. stop posts a
 * flush 3 seconds later, which writes whatever is queued regardless of count.
 */
package com.tencent.tcgsdk.util.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tcgsdk.BuildConfig;
import com.tencent.tcgsdk.api.ILogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogWriter implements Handler.Callback, ILogger  {
    private static final String TAG = "LogWriter";

    private static final String PARENT_PATH = "tcglogs";
    private static final String FILE_SUFFIX = ".tcglog";

    private static final int MSG_WRITE_LOG = 2;
    private static final int MSG_FLUSH_LOG = 3;
    /**
     * Queue size that triggers a write; below it, entries wait in memory until more arrive or a
     * flush message is handled.
     */
    private static final int FLUSH_THRESHOLD = 300;
    private static final int MAX_UPLOAD_LINE = 2000;
    /**
     * Number of existing .tcglog files kept when a new file is created; with three old files, the
     * two earliest by name are deleted.
     */
    private static final int LAST_RESERVED_LOG_COUNT = 1;
    /**
     * Static and read at every directory lookup, but the directory is only looked up when no
     * usable file is open, so a change applies to the next file created.
     */
    private static boolean sWriteLogToSDCard = true;
    private Handler mHandler;
    private HandlerThread mLogThread;
    /**
     * Weak so the writer does not keep the Context alive; once it is collected, directory lookups
     * return null and no new file can be created.
     */
    private WeakReference<Context> mContext;
    /**
     * Filled only from handleMessage on the log thread; emptied after each write attempt, whether
     * or not the file write succeeded.
     */
    private final Queue<LogData> mLogs = new ConcurrentLinkedQueue<>();
    /**
     * Formatted text waiting to be written; reset only after a write returns normally, so after a
     * failure the text stays and goes out ahead of later entries.
     */
    private final StringBuffer mLogsBuffer = new StringBuffer();
    private File mLogFile;
    /**
     * Placed once at the top of the next non-empty buffer, then set to empty.
     */
    private String mLogHead;

    /**
     * The instance is created when getInstance first touches this class, and class initialisation
     * makes that happen exactly once.
     */
    static class Holder {
        static final LogWriter sInstance = new LogWriter();
    }

    public static LogWriter getInstance() {
        return Holder.sInstance;
    }

    private LogWriter() {
    }

    public static void setWriteToSdCard(boolean enable) {
        sWriteLogToSDCard = enable;
    }

    /**
     * At the 300th queued entry the whole queue is formatted and written, then emptied; the
     * cleared entries already sit in mLogsBuffer even if the file write failed.
     */
    private void addLog(LogData data) {
        mLogs.add(data);
        if (mLogs.size() >= FLUSH_THRESHOLD) {
            doWriteFile();
            mLogs.clear();
        }
    }

    private void appendToLogBuffer() {
        for (LogData data : mLogs) {
            mLogsBuffer.append(data.toString());
        }
    }

    private File createLogFile(File dir) {
        File logFile = null;
        if (dir != null && dir.exists()) {
            // 保留最后一个日志
            removeOldLogs(dir);
            // Pruning runs before creation, so afterwards the directory holds the one kept file
            // plus this new one.
            String logName = logName();
            logFile = new File(dir, logName);
            boolean success;
            try {
                // createNewFile returns false when the name already exists, for example a second
                // file within the same second; the File is still returned at the end.
                success = logFile.createNewFile();
                if (success) {
                    return logFile;
                }
            } catch (IOException e) {
                Log.e(TAG, "creat log file failed:" + e.getMessage());
            }
            Log.w(TAG, "create file " + logName + " failed.");
        } else {
            Log.e(TAG, "parent dir is not exists.");
        }
        return logFile;
    }

    private void doWriteFile() {
        appendToLogBuffer();
        if (mLogsBuffer.length() > 0) {
            if (!TextUtils.isEmpty(mLogHead)) {
                // Inserted at index 0 so the head comes before this batch's lines.
                mLogsBuffer.insert(0, mLogHead + "\n\n");
                // 只写一次
                mLogHead = "";
            }
            // The open file is reused across batches; a new file, and pruning, happen only on the
            // first write or once the file no longer exists.
            if (mLogFile == null || !mLogFile.exists()) {
                mLogFile = createLogFile(getParentDir());
            }
            if (mLogFile == null) {
                Log.e(TAG, "create log file faile!!");
                return;
            }
            BufferedWriter writer = null;
            try {
                // FileOutputStream opens in append mode, so each batch adds to the file, and UTF-8
                // is set instead of the platform default charset.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mLogFile, true), "UTF-8"));
                writer.write(mLogsBuffer.toString());
                mLogsBuffer.setLength(0);
            } catch (Exception e) {
                Log.d(TAG, "do write file failed:" + e.toString());
            } finally {
                if (null != writer) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Log.d(TAG, "close writer failed:" + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Flush path reached from stop; it writes whatever is queued, even if below the threshold.
     */
    private void flushLogs() {
        doWriteFile();
        mLogs.clear();
    }

    private File getAppParentDir() {
        File parentDir = null;
        if (null != mContext) {
            Context context = mContext.get();
            if (context == null) {
                Log.d(TAG, "Context is null!!");
            } else {
                // Internal storage path is filesDir/tcglogs; mkdir creates only this last level.
                String dir = context.getFilesDir().getAbsolutePath() + File.separator + PARENT_PATH;
                parentDir = new File(dir);
                boolean success = parentDir.exists() || parentDir.mkdir();
                if (!success) {
                    parentDir = null;
                }
            }
        }
        return parentDir;
    }

    private File getLogFile() {
        File parent = getParentDir();
        if (parent == null) {
            return null;
        }
        File[] files = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                // indexOf greater than zero matches names that contain the suffix after at least
                // one character.
                return f.getName().indexOf(FILE_SUFFIX) > 0;
            }
        });
        if (files == null) {
            return null;
        }
        if (files.length == 0) {
            return null;
        } else if (files.length == 1) {
            return files[0];
        } else {
            // Names start with a version and a yyyyMMdd_HHmmss stamp, so within one version the
            // newest file sorts last.
            Arrays.sort(files);
            Log.w(TAG, "Number of Log file is " + files.length);
            return files[files.length - 1];
        }

    }

    private File getParentDir(){
        if (sWriteLogToSDCard) {
            return getSDCardParentDir();
        } else {
            return getAppParentDir();
        }
    }

    private File getSDCardParentDir() {
        File parentDir = null;
        if (null != mContext) {
            Context context = mContext.get();
            if (context == null) {
                Log.d(TAG, "Context is null!!");
            } else {
                // Requires MEDIA_MOUNTED; if the state is unchanged, the readable check below then
                // also passes.
                if (isExternalStorageWritable() == false) {
                    Log.d(TAG, "SdCard is not writable!!");
                } else if (isExternalStorageReadable()) {
                    String dir = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + PARENT_PATH;
                    Log.d(TAG, "parentDir is " + dir);
                    parentDir = new File(dir);
                    boolean success = parentDir.exists() || parentDir.mkdir();
                    if (!success) {
                        parentDir = null;
                    }
                } else {
                    Log.d(TAG, "SdCard is not readable!!");
                }
            }
        }
        return parentDir;
    }

    private String logName() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so names sort by time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        return BuildConfig.VERSION + "_" + format.format(new Date()) + FILE_SUFFIX;
    }

    private void removeOldLogs(File dir) {
        String[] fileNameList = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
                return name.endsWith(FILE_SUFFIX);
            }
        });

        // Nothing is deleted when at most one matching file exists.
        if (null == fileNameList || fileNameList.length <= LAST_RESERVED_LOG_COUNT) {
            return;
        }

        Arrays.sort(fileNameList);
        // Deletes every name except the last after sorting; [a, b, c] removes a and b.
        for (int i = 0; i < fileNameList.length - LAST_RESERVED_LOG_COUNT; i++) {
            String absoluteFilename = dir.getAbsolutePath() + File.separator + fileNameList[i];
            File file = new File(absoluteFilename);
            boolean deleted = file.delete();
            if (!deleted) {
                Log.d(TAG, "delete file:"+ absoluteFilename + " failed!");
            }
        }
    }

    private void sendMsg(final String tag, final String msg, final LogData.Level level) {
        // Before start has prepared the handler, calls are silently dropped.
        if (mHandler != null) {
            Message m = mHandler.obtainMessage(MSG_WRITE_LOG);
            // Time and thread id are taken on the caller's thread, so they reflect the call site,
            // not when the log thread handles the message.
            m.obj = new LogData(msg, System.currentTimeMillis(), level, tag, Thread.currentThread().getId());
            mHandler.sendMessage(m);
        }
    }

    @Override
    public void v(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.V);
    }

    @Override
    public void d(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.D);
    }

    @Override
    public void i(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.I);
    }

    @Override
    public void w(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.W);
    }

    @Override
    public void e(String tag, String msg) {
        sendMsg(tag, msg, LogData.Level.E);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every other what value, including MSG_FLUSH_LOG, is handled as a flush.
        if (msg.what == MSG_WRITE_LOG) {
            addLog((LogData) msg.obj);
        } else {
            Log.d(TAG, "Msg flush log");
            flushLogs();
        }
        // Returning false also lets the Handler's own handleMessage run.
        return false;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public void setLogHead(String logHead){
        mLogHead = logHead;
    }

    public void start(Context context) {
        mContext = new WeakReference<Context>(context);
        mLogThread = new HandlerThread("LogWriter-Thread") {
            @Override
            protected void onLooperPrepared() {
                // Runs on the new thread once its looper exists; mHandler is assigned there, so
                // the thread that called start may briefly still see it null.
                final Looper looper = mLogThread.getLooper();
                if (looper != null) {
                    mHandler = new Handler(looper, LogWriter.this);
                }
            }
        };
        mLogThread.start();
    }


    public void stop() {
        // Queued after messages already posted, so those entries are queued before the flush
        // writes them.
        mHandler.sendEmptyMessageDelayed(MSG_FLUSH_LOG, 3000);
    }
}
