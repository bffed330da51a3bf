/*
 * Holds one captured log call (timestamp, thread id, level, tag, message) and turns it into text
 * lines for a log file. Rendering splits the message at newlines and gives each non-blank line its
 * own copy of the header plus a number from a process-wide counter, so line numbers are assigned
 * when the entry is formatted, not when it is created.
 */
package com.tencent.tcgsdk.util.log;

import com.tencent.tcgsdk.TLog;

import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicLong;

public class LogData {
    private static final String TAG = "LogData";
    /**
     * Shared by all instances and advanced once per emitted line; getAndIncrement keeps the
     * numbers distinct even when several threads format at once.
     */
    private static final AtomicLong LOG_SEQ = new AtomicLong(0);

    final long mTime;
    final long mTid;
    final Level mLevel;
    final String mTag;
    private final String mMsg;
    /**
     * mTime holds epoch milliseconds and is rendered with this pattern in the default locale and
     * time zone, to millisecond precision.
     */
    private final SimpleDateFormat sFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public enum Level {
        V {
            public final String toString() {
                return "V";
            }
        }, D {
            public final String toString() {
                return "D";
            }
        }, I {
            public final String toString() {
                return "I";
            }
        }, W {
            public final String toString() {
                return "W";
            }
        }, E {
            public final String toString() {
                return "E";
            }
        }
    }
    LogData(String msg, long time, Level level, String tag, long tid) {
        mTime = time;
        mTid = tid;
        mLevel = level;
        mTag = tag;
        mMsg = msg;
    }

    @Override
    public String toString() {
        // The header is built once and repeated in front of every line of a multi-line message.
        StringBuilder header = new StringBuilder();
        header.append(sFORMAT.format(mTime))
                .append(" ")
                .append(mLevel)
                .append(" ")
                .append(mTid)
                .append(" ")
                .append(mTag)
                .append(" ");
        StringBuilder released = new StringBuilder();
        // A null message makes split throw; the catch logs it, and an empty string is returned
        // because nothing was appended yet.
        try {
            // Example: "a\n\n b" yields two lines, numbered n for "a" and n+1 for " b"; the empty
            // middle piece fails the trim test and takes no number.
            String[] lines = mMsg.split("\\n");
            for (String line : lines) {
                if (line != null && line.trim().length() > 0) {
                    released.append(header)
                            .append(LOG_SEQ.getAndIncrement())
                            .append("\t")
                            .append(line)
                            .append("\n");
                }
            }
        } catch (Throwable t) {
            TLog.e(TAG, "getPrintableText: " + t.toString());
        }
        return released.toString();
    }
}
