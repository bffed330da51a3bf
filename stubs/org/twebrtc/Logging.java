/*
 * Stand-in for WebRTC's Logging (part of the org.twebrtc media-engine stand-in): log lines of the
 * engine and its users go to the Loggable injected through PeerConnectionFactory.initialize, or to
 * android.util.Log once enableLogToDebugOutput was called.
 */
package org.twebrtc;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logging {
    public enum Severity {
        LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE
    }

    private static Loggable loggable;
    private static Severity loggableSeverity;
    private static Severity debugSeverity;

    static synchronized void injectLoggable(Loggable injected, Severity severity) {
        loggable = injected;
        loggableSeverity = severity;
    }

    public static synchronized void enableLogToDebugOutput(Severity severity) {
        debugSeverity = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        log(Severity.LS_ERROR, tag, message + "\n" + trace);
    }

    static void log(Severity severity, String tag, String message) {
        Loggable target;
        Severity min;
        synchronized (Logging.class) {
            target = loggable;
            min = target != null ? loggableSeverity : debugSeverity;
        }
        // With neither a Loggable nor enableLogToDebugOutput, this stub drops every line; WebRTC's
        // Logging then falls back to java.util.logging.
        if (min == null || severity == Severity.LS_NONE || severity.ordinal() < min.ordinal()) {
            return;
        }
        if (target != null) {
            target.onLogMessage(message, severity, tag);
            return;
        }
        switch (severity) {
            case LS_ERROR:
                Log.e(tag, message);
                break;
            case LS_WARNING:
                Log.w(tag, message);
                break;
            case LS_INFO:
                Log.i(tag, message);
                break;
            default:
                Log.v(tag, message);
        }
    }
}
