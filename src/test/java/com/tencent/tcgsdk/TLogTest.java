/*
 * Checks how TLog routes SDK log lines: to a handler the app sets, filtered by the level chosen
 * when the SDK is built; to logcat under a tag with a [TCGLOG] prefix when no handler is set; and
 * to a log file after the SDK stops. initSdk builds a MobileTcgSdk on a fresh activity and pumps
 * the main looper until init reports a session. TLog's logger and external level are static, so
 * tearDown resets both after every test; otherwise one test's handler or level would carry into
 * the next.
 */
package com.tencent.tcgsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.tencent.tcgsdk.api.ILogger;
import com.tencent.tcgsdk.api.ITcgSdkBase;
import com.tencent.tcgsdk.api.LogLevel;
import com.tencent.tcgsdk.api.mobile.Configuration;
import com.tencent.tcgsdk.api.mobile.ITcgMobileListener;
import com.tencent.tcgsdk.api.mobile.MobileSurfaceView;
import com.tencent.tcgsdk.api.mobile.MobileTcgSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's logging: the app's log handler and level, logcat levels, and the log file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TLogTest {
    /**
     * Set by onInitSuccess; initSdk's loop stops as soon as it is non-null.
     */
    private String clientSession;

    private ITcgSdkBase initSdk(LogLevel level) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobileSurfaceView view = new MobileSurfaceView(activity);
        ITcgSdkBase sdk = new MobileTcgSdk.Builder(activity, 1L, new ITcgMobileListener() {
            @Override public void onInitSuccess(String session) { clientSession = session; }
            @Override public void onInitFailure(int code) { }
            @Override public void onConnectionSuccess() { }
            @Override public void onConnectionFailure(int code, String msg) { }
            @Override public void onConnectionTimeout() { }
            @Override public void onDrawFirstFrame() { }
            @Override public void onConfigurationChanged(Configuration config) { }
        }, view.getViewRenderer()).logLevel(level).build();
        // Init completes through main-looper callbacks, so the loop idles the looper every 10 ms
        // for at most 5000 ms and returns the SDK whether or not a session arrived.
        long end = System.currentTimeMillis() + 5000;
        while (clientSession == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return sdk;
    }

    @After
    public void tearDown() {
        TLog.setLogger(null);
        TLog.setExternalLogLevel(LogLevel.INFO);
    }

    @Test
    public void logHandlerGetsTheLinesOfTheChosenLevel() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        ITcgSdkBase sdk = initSdk(LogLevel.DEBUG);
        sdk.setLogHandler(new ILogger() {
            @Override public void v(String tag, String msg) { lines.add("V " + tag + " " + msg); }
            @Override public void d(String tag, String msg) { lines.add("D " + tag + " " + msg); }
            @Override public void i(String tag, String msg) { lines.add("I " + tag + " " + msg); }
            @Override public void w(String tag, String msg) { lines.add("W " + tag + " " + msg); }
            @Override public void e(String tag, String msg) { lines.add("E " + tag + " " + msg); }
        });
        TLog.v("LevelTest", "verbose");
        TLog.d("LevelTest", "debug");
        TLog.e("LevelTest", "error");
        // Only this test's tag is kept, since the SDK logs its own lines through the same handler.
        // At DEBUG, the verbose line is dropped and the debug and error lines pass.
        lines.removeIf(line -> !line.contains("LevelTest"));
        assertEquals(List.of("D [TCGLOG]LevelTest debug", "E [TCGLOG]LevelTest error"), lines);
        // The handler takes the lines instead of logcat.
        assertTrue(ShadowLog.getLogsForTag("[TCGLOG]LevelTest").isEmpty());

        // The external level also filters the handler: lowering it to VERBOSE lets the v call
        // through.
        TLog.setExternalLogLevel(LogLevel.VERBOSE);
        TLog.v("LevelTest", "verbose");
        assertEquals("V [TCGLOG]LevelTest verbose", lines.get(lines.size() - 1));
        sdk.stop();
    }

    @Test
    public void eachLevelGoesToLogcatAtThatLevel() {
        // No SDK is built here, so no handler is set and each call reaches logcat at its own
        // priority.
        TLog.i("LogcatTest", "info");
        TLog.w("LogcatTest", "warn");
        TLog.e("LogcatTest", "error");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("[TCGLOG]LogcatTest");
        assertEquals(3, items.size());
        assertEquals(Log.INFO, items.get(0).type);
        assertEquals(Log.WARN, items.get(1).type);
        assertEquals(Log.ERROR, items.get(2).type);
    }

    @Test
    public void logWriterWritesTheLogFileWhenTheSdkStops() throws Exception {
        // External storage is marked as mounted before the SDK starts, since the log file is
        // looked for under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ITcgSdkBase sdk = initSdk(LogLevel.INFO);
        TLog.i("FileTest", "a line for the file");
        sdk.stop();
        // The writer flushes 3 s after the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "tcglogs");
        String text = "";
        long end = System.currentTimeMillis() + 5000;
        // The loop rereads the first matching file every 20 ms for up to 5000 ms; listFiles gives
        // null while the directory does not exist yet.
        while (!text.contains("a line for the file") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            File[] files = dir.listFiles((d, name) -> name.startsWith("1.2.4.24_") && name.endsWith(".tcglog"));
            text = files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        }
        // Passing text as the message shows the file's contents when the check fails.
        assertTrue(text, text.contains("[TCGLOG]FileTest") && text.contains("a line for the file"));
    }
}
