/*
 * Robolectric tests for the NativeUtils download bridge. Each test serves a 400,000-byte apk from
 * a local HttpServer, sets up the download tasks with InitDownloadTask and follows the status
 * events the module sends to JavaScript. The server honours Range requests so that a paused
 * download can resume. It sends slowly until gate opens, giving a pause time to land. Events are
 * recorded as "name:data" strings and callback answers go into results, so tests wait on event
 * text and read answers by index.
 */
package com.dorriria.appbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.game.sdk.db.impl.UserLoginAndPackagedao;
import com.game.sdk.domain.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
    /**
     * Not final because one test swaps in the app's own package file before the download starts.
     */
    private byte[] apk = new byte[400_000];
    /** Until this opens the server sends slowly, so that a download can be paused midway. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Built once the server has its port.
     */
    private String url;
    private ReactContext rc;
    private MainApplication app;
    private final List<String> events = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private final Callback cb = args -> results.add(args[0]);

    @Before
    public void start() throws IOException {
        // A fixed seed gives the same bytes each run; the install test compares the downloaded
        // file to them.
        new Random(1).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            // A missing Range header becomes the string "null", which does not match, so the whole
            // file goes out with 200. For "bytes=8192-" the reply is 206 with from 8192, to
            // 399999, length 391808 and Content-Range "bytes 8192-399999/400000".
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)")
                    .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            int from = 0;
            int to = apk.length - 1;
            if (range.matches()) {
                from = Integer.parseInt(range.group(1));
                to = range.group(2).isEmpty() ? to : Integer.parseInt(range.group(2));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + apk.length);
            }
            exchange.sendResponseHeaders(range.matches() ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends 8192-byte pieces; the 49th and last piece of the full file holds 400000 -
                // 393216 = 6784 bytes. While gate is shut each piece waits 50 ms, about 2.5 s in
                // all; once it is open the await returns at once.
                for (int i = from; i <= to; i += 8192) {
                    out.write(apk, i, Math.min(8192, to + 1 - i));
                    out.flush();
                    gate.await(50, TimeUnit.MILLISECONDS);
                }
            } catch (IOException | InterruptedException e) {
                // the client paused and went away
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";

        rc = AppHost.start();
        // The application is where install intents are started and where its install records are
        // read.
        app = (MainApplication) rc.getApplicationContext();
        rc.addDeviceEventListener((name, data) -> events.add(name + ":" + data));
        // Every test starts with the saved download tasks loaded.
        call("InitDownloadTask");
    }

    @After
    public void stop() {
        // Opening the gate lets any handler still sending finish quickly before the server stops.
        gate.countDown();
        server.stop(0);
        // FileDownloader hands its last callbacks to the main thread, which the next test goes on using.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void call(String method, Object... args) {
        rc.callNativeMethod("NativeUtils", method, args);
    }

    /**
     * gameId is an Object because JavaScript numbers arrive as doubles: 7.0 and "7" must name the
     * same task, whose events read EventReminder7.
     */
    private JavaOnlyMap game(Object gameId) {
        return JavaOnlyMap.of("gameId", gameId, "downUrl", url, "gameName", "Game", "gameIcon", "icon.png",
                "packageName", "com.example.game");
    }

    private String status(Object gameId) {
        // Cleared so the answer to this call is results.get(0).
        results.clear();
        call("getGameStatus", game(gameId), cb);
        return (String) results.get(0);
    }

    private void waitForEvent(String event) throws InterruptedException {
        // Waits until this exact event string has been recorded.
        AppHost.waitFor(event, () -> events.contains(event));
    }

    @Test
    public void gotoLoadGameDownloadsPausesContinuesAndInstalls() throws Exception {
        // A saved login lets gotoLoadGame store the account for the game's package, checked below.
        rc.callNativeMethod("NativeStorage", "saveLoginInfo",
                JavaOnlyMap.of("username", "alice", "password", "pw", "postfix", "/v1"));
        // Before any task exists, the status is the download one.
        assertEquals("下载", status(7.0));

        call("gotoLoadGame", game(7.0));
        AppHost.waitFor("progress", () -> events.stream().anyMatch(e -> e.matches("EventReminder7:\\{status=\\d+}")));
        // The first event is the waiting status, before any progress number.
        assertEquals("EventReminder7:{status=等待中}", events.get(0));
        UserInfo saved = UserLoginAndPackagedao.getInstance(app).findUserInfoByPackageName("com.example.game");
        assertEquals("alice", saved.username);
        assertEquals("pw", saved.password);

        // A second call on a running task pauses it and reports the continue status.
        call("gotoLoadGame", game(7.0));
        waitForEvent("EventReminder7:{status=继续}");
        assertEquals("继续", status(7.0));
        // FileDownloader reports the pause at once, but its download thread stops only at its next read
        // (here up to 50 ms away); a task continued before then is dropped by its service.
        AppHost.waitFor("the paused download to stop", () -> !AppHost.downloadRunning());

        gate.countDown();
        // The third call, with the id as a string, resumes the same task from where it stopped.
        call("gotoLoadGame", game("7"));
        waitForEvent("EventReminder7:{status=安装}");
        // Progress 100 comes just before the install status.
        assertEquals("EventReminder7:{status=100}", events.get(events.size() - 2));
        assertEquals("安装", status("7"));

        // Once the file is downloaded, another call starts the system installer with the apk MIME
        // type.
        call("gotoLoadGame", game(7.0));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file on disk must match byte for byte what the server sent, across the pause and
        // resume.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void taskListAndDelete() throws Exception {
        gate.countDown();
        call("gotoLoadGame", game("9"));
        waitForEvent("EventReminder9:{status=安装}");
        // Reloading after the download shows that the task list comes from saved records.
        call("InitDownloadTask"); // reloads the saved tasks
        call("getAllTaskList", cb);
        JSONObject task = new JSONArray((String) results.get(0)).getJSONObject(0);
        assertEquals("9", task.getString("gameId"));
        assertEquals(100, task.getInt("currentProgress"));
        assertEquals("Game", task.getString("gameName"));
        assertEquals("icon.png", task.getString("gameIcon"));
        assertEquals(url, task.getString("downUrl"));
        assertEquals("安装", task.getString("status"));

        // The task's file path is taken before the delete so that the file's removal can be
        // checked.
        File file = new File(com.dorriria.appbox.down.TasksManager.getImpl().getTaskModelByGameId("9").getPath());
        assertTrue(file.exists());
        // Deleting answers {"delete":true}, resets the status to redownload and removes the file.
        call("deleteGameTask", JavaOnlyMap.of("gameId", "9"), cb);
        assertEquals("{\"delete\":true}", results.get(1));
        assertTrue(events.contains("EventReminder9:{status=重新下载}"));
        assertFalse(file.exists());
        call("getAllTaskList", cb);
        assertEquals("[]", results.get(2));
        // A second delete, by string or by the number 9.0, answers false because the task is gone.
        call("deleteGameTask", JavaOnlyMap.of("gameId", "9"), cb);
        assertEquals("{\"delete\":false}", results.get(3));
        call("deleteGameTask", JavaOnlyMap.of("gameId", 9.0), cb);
        assertEquals("{\"delete\":false}", results.get(4));
        assertEquals("下载", status("9"));
    }

    @Test
    public void aDownloadedApkOfAnInstalledAppOpensIt() throws Exception {
        // The game served is this app's own package, so once downloaded it counts as installed.
        apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        gate.countDown();
        call("gotoLoadGame", game("5"));
        waitForEvent("EventReminder5:{status=安装}");
        // As the package is installed, the status is open rather than install, and the next call
        // launches MainActivity.
        assertEquals("打开", status("5"));
        call("gotoLoadGame", game("5"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
    }

    @Test
    public void installRecordIsDroppedWhenThePackageIsInstalled() throws Exception {
        File apkFile = new File(app.getCacheDir(), "own.apk");
        // Copies the app's own package so the package name read from the file is
        // com.dorriria.appbox.
        Files.copy(new File("target/resources.ap_").toPath(), apkFile.toPath());
        call("installApkForPath", JavaOnlyMap.of("apkPath", apkFile.getPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(apkFile), install.getData());
        // The pending install is recorded under the package name, with the apk's path.
        assertEquals(apkFile.getPath(), app.getInstallingApkList().get("com.dorriria.appbox").apkPath);

        // A package-added broadcast for that package must clear the record.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dorriria.appbox")));
        AppHost.waitFor("install record removed", () -> app.getInstallingApkList().isEmpty());
    }

    @Test
    public void downloadPathAndDownGameBroadcast() throws Exception {
        call("getApkDownloadPath", cb);
        File dir = new File((String) results.get(0));
        // Downloads go to a directory with this name, which must exist.
        assertEquals("1tsdkDownload", dir.getName());
        assertTrue(dir.isDirectory());

        // This local broadcast action is turned into a DOWN_GAME event for JavaScript.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.example.hdyy"));
        waitForEvent("DOWN_GAME:{status=下载游戏}");
    }
}
