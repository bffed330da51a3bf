/*
 * Static logging facade that filters messages by level, prefixes tags and routes each message
 * either to an external ILogger or to logcat plus an optional upload logger. A level check runs
 * first, using an internal level, an external level (only for debug and verbose) or Log.isLoggable
 * on the tcgsdk tag. When withReport is true the message is also added to a LogReporter,
 * independent of routing. The system property log.tag.debug set to true forces the logcat route
 * even when an external logger is installed.
 */
package com.tencent.tcgsdk;

import android.util.Log;

import com.tencent.tcgsdk.api.ILogger;
import com.tencent.tcgsdk.api.LogLevel;
import com.tencent.tcgsdk.core.LogReporter;
import com.tencent.tcgsdk.util.SystemUtil;
import com.tencent.tcgsdk.util.log.LogWriter;

public class TLog {

    private TLog() {
    }

    /**
     * With Android's constants (VERBOSE 2 up to ERROR 6), the default internal level INFO enables
     * info, warn and error; e.g. setting level WARN (5) disables info unless Log.isLoggable allows
     * it for the tcgsdk tag.
     */
    private static boolean isInfo() {
        return (mInternalLogLevel <= Log.INFO || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.INFO));
    }

    private static boolean isError() {
        return (mInternalLogLevel <= Log.ERROR || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.ERROR));
    }

    /**
     * Unlike info, warn and error, debug and verbose also pass when the external level allows
     * them, so setExternalLogLevel(DEBUG) enables debug output without touching the internal
     * level.
     */
    public static boolean isDebug() {
        return (mInternalLogLevel <= Log.DEBUG || mExternalLogLevel <= Log.DEBUG || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.DEBUG));
    }

    private static boolean isWarn() {
        return (mInternalLogLevel <= Log.WARN || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.WARN));
    }

    public static boolean isVerbose() {
        return (mInternalLogLevel <= Log.VERBOSE || mExternalLogLevel <= Log.VERBOSE || Log.isLoggable(LOGCAT_TAG_LOG_LEVEL, Log.VERBOSE));
    }

    /**
     * True only when the system property log.tag.debug_view equals true, ignoring case; an unset
     * property reads as empty and gives false.
     */
    public static boolean enableDebugViewFromAdb() {
        return "true".equalsIgnoreCase(SystemUtil.getSysProperty("log.tag." + TLog.LOGCAT_TAG_DEBUG_VIEW, ""));
    }

    private static boolean enableLogFromAdb() {
        return "true".equalsIgnoreCase(SystemUtil.getSysProperty("log.tag." + TLog.LOGCAT_TAG_DEBUG_LOG, ""));
    }

    /**
     * Splits msg into pieces of at most LOGCAT_LEN_LIMIT chars; e.g. 9000 chars give 0-4000,
     * 4000-8000 and 8000-9000, while exactly 4000 chars stay one call. msg must be non-null
     * because length() is called on it.
     */
    private static void logMany(IOutput output, String tag, String msg) {
        if (msg.length() > LOGCAT_LEN_LIMIT) {
            for (int i = 0; i * LOGCAT_LEN_LIMIT < msg.length(); i++) {
                int start = i * LOGCAT_LEN_LIMIT;
                int end = (i + 1) * LOGCAT_LEN_LIMIT;
                end = (end > msg.length() ? msg.length() : end);
                output.output(tag, end == msg.length() ? msg.substring(start) : msg.substring(start, end));
            }
        } else {
            output.output(tag, msg);
        }
    }

    /**
     * E.g. tag("Net") gives [TCGLOG]Net with the default prefix.
     */
    private static String tag(String str) {
        return "[" + TAG_PREFIX + "]" + str;
    }


    public static void d(String tag, String msg) {
        d(false, tag, msg);
    }

    public static void d(boolean withReport, String tag, String msg) {
        if (!isDebug()) {
            return;
        }
        // The prefixed tag is used for both the report and the log output, and the report line is
        // tag, two spaces, msg.
        tag = tag(tag);
        if (withReport) {
            postReport(tag, msg);
        }
        // Routes exclusively: the external logger gets the message alone, otherwise logcat and the
        // upload logger both get it.
        if (sExtLogger != null && !enableLogFromAdb()) {
            sExtLogger.d(tag, msg);
        } else {
            sDEFAULT_LOG.d(tag, msg);
            if (sUploadLogger != null) {
                sUploadLogger.d(tag, msg);
            }
        }
    }

    public static void e(String tag, String msg) {
        e(false, tag, msg);
    }

    public static void e(boolean withReport, String tag, String msg) {
        if (!isError()) {
            return;
        }
        tag = tag(tag);
        if (withReport) {
            postReport(tag, msg);
        }
        if (sExtLogger != null && !enableLogFromAdb()) {
            sExtLogger.e(tag, msg);
        } else {
            sDEFAULT_LOG.e(tag, msg);
            if (sUploadLogger != null) {
                sUploadLogger.e(tag, msg);
            }
        }
    }

    public static void i(String tag, String msg) {
        i(false, tag, msg);
    }

    public static void i(boolean withReport, String tag, String msg) {
        if (!isInfo()) {
            return;
        }
        tag = tag(tag);
        if (withReport) {
            postReport(tag, msg);
        }
        if (sExtLogger != null && !enableLogFromAdb()) {
            sExtLogger.i(tag, msg);
        } else {
            sDEFAULT_LOG.i(tag, msg);
            if (sUploadLogger != null) {
                sUploadLogger.i(tag, msg);
            }
        }
    }

    /**
     * Reports regardless of any log level and writes nothing to a logger.
     */
    public static void post(String tag, String msg) {
        tag = tag(tag);
        postReport(tag, msg);
    }

    /**
     * Verbose messages have no withReport variant and are never sent to the reporter.
     */
    public static void v(String tag, String msg) {
        if (!isVerbose()) {
            return;
        }
        tag = tag(tag);
        if (sExtLogger != null && !enableLogFromAdb()) {
            sExtLogger.v(tag, msg);
        } else {
            sDEFAULT_LOG.v(tag, msg);
            if (sUploadLogger != null) {
                sUploadLogger.v(tag, msg);
            }
        }
    }

    public static void w(String tag, String msg) {
        w(false, tag, msg);
    }

    public static void w(boolean withReport, String tag, String msg) {
        if (!isWarn()) {
            return;
        }
        tag = tag(tag);
        if (withReport) {
            postReport(tag, msg);
        }
        if (sExtLogger != null && !enableLogFromAdb()) {
            sExtLogger.w(tag, msg);
        } else {
            sDEFAULT_LOG.w(tag, msg);
            if (sUploadLogger != null) {
                sUploadLogger.w(tag, msg);
            }
        }
    }


    /**
     * Default logcat sink; each level goes through logMany so long messages are split instead of
     * cut by logcat's line limit.
     */
    private static final ILogger sDEFAULT_LOG = new ILogger() {

        private final IOutput logV = new IOutput() {
            @Override
            public void output(String tag, String msg) {
                Log.v(tag, msg);
            }
        };

        private final IOutput logI = new IOutput() {
            @Override
            public void output(String tag, String msg) {
                Log.i(tag, msg);
            }
        };

        private final IOutput logD = new IOutput() {
            @Override
            public void output(String tag, String msg) {
                Log.d(tag, msg);
            }
        };

        private final IOutput logE = new IOutput() {
            @Override
            public void output(String tag, String msg) {
                Log.e(tag, msg);
            }
        };

        private final IOutput logW = new IOutput() {
            @Override
            public void output(String tag, String msg) {
                Log.w(tag, msg);
            }
        };

        @Override
        public final void v(String tag, String msg) {
            logMany(logV, tag, msg);
        }

        @Override
        public final void d(String tag, String msg) {
            logMany(logD, tag, msg);
        }

        @Override
        public final void w(String tag, String msg) {
            logMany(logW, tag, msg);
        }

        @Override
        public final void i(String tag, String msg) {
            logMany(logI, tag, msg);
        }

        @Override
        public final void e(String tag, String msg) {
            logMany(logE, tag, msg);
        }
    };

    /**
     * Stops the LogWriter singleton only under the same condition that selects the logcat route in
     * d, e, i, v and w.
     */
    public static void stop() {
        if (sExtLogger == null || enableLogFromAdb()) {
            LogWriter.getInstance().stop();
        }
    }

    interface IOutput {
        void output(String tag, String msg);
    }


    /**
     * Silently drops the report when no reporter has been set.
     */
    private static void postReport(String tag, String msg) {
        if (mReporter != null) {
            mReporter.addLog(tag + "  " + msg);
        }
    }


    /**
     * These keys are public and mutable; the debug and debug_view ones form the system property
     * names log.tag.debug and log.tag.debug_view read by the adb checks.
     */
    public static String LOGCAT_TAG_LOG_LEVEL = "tcgsdk";
    public static String LOGCAT_TAG_DEBUG_LOG = "debug";
    public static String LOGCAT_TAG_DEBUG_VIEW = "debug_view";
    public static String LOGCAT_TAG_DUMP_CURSOR = "cursor";
    public static String LOGCAT_TAG_DEBUG_POINTER = "pointer";

    private static String TAG_PREFIX = "TCGLOG";

    private static int mInternalLogLevel = Log.INFO;
    private static int mExternalLogLevel = Log.INFO;
    private static ILogger sExtLogger = null;
    private static ILogger sUploadLogger;
    private static LogReporter mReporter;

    /**
     * Chunk size used by logMany.
     */
    private static final int LOGCAT_LEN_LIMIT = 4000;

    /**
     * The confirmation is logged at info after the level changes, so it shows only if the new
     * level still enables info.
     */
    public static void setInternalLogLevel(int level) {
        mInternalLogLevel = level;
        i("TLog", "set debug level:" + level);
    }

    /**
     * Only VERBOSE and DEBUG change behaviour; every other LogLevel maps to INFO, which is already
     * the minimum level for info, warn and error.
     */
    public static void setExternalLogLevel(LogLevel level) {
        switch (level) {
            case VERBOSE:
                mExternalLogLevel = Log.VERBOSE;
                break;
            case DEBUG:
                mExternalLogLevel = Log.DEBUG;
                break;
            default:
                mExternalLogLevel = Log.INFO;
                break;
        }
        i("TLog", "set debug level(ex):" + level);
    }

    /**
     * Passing null restores the logcat and upload route.
     */
    public static void setLogger(ILogger logger) {
        sExtLogger = logger;
    }

    public static void setUploadLogger(ILogger logger) {
        sUploadLogger = logger;
    }

    public static void setReporter(LogReporter reporter) {
        mReporter = reporter;
    }


    public static void setTagPrefix(String tagPrefix) {
        TAG_PREFIX = tagPrefix;
    }
}
