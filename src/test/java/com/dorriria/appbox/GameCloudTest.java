/*
 * Robolectric tests that open GameCloud through CloudGame, with launch parameters aimed at a local
 * backend. They then wait on the screen's views and on the game server's session to check how a
 * cloud-game session starts, runs and ends. Each test builds its own CloudGame in start and stops
 * it in stop, so no backend, server or screen carries over to the next test. The helpers below
 * find views under the activity's content view by type and by a regex on their text. waitFor gives
 * each asynchronous step a named timeout.
 */
package com.dorriria.appbox;

import static com.dorriria.appbox.CloudGame.find;
import static com.dorriria.appbox.CloudGame.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorriria.appbox.util.floatview.view.CustomDrawerPopupView;
import com.dorriria.appbox.util.floatview.view.ProgressButton;
import com.facebook.react.bridge.JavaOnlyMap;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tcgsdk.api.TcgSdkImpl;
import com.tencent.tcgsdk.api.mobile.MobileSurfaceView;

import cloudgame.GameServer;
import gdut.bsx.view.FloatDragLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class GameCloudTest {
    /**
     * Rebuilt before every test and stopped after it, so the game server's session and the open
     * screen belong to one test only.
     */
    private CloudGame app;

    @Before
    public void start() throws Exception {
        app = new CloudGame();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Opens a screen whose countdown starts at secs seconds: 16 shows 0:16, and 600 gives ten
     * minutes, so the drawer soon reads 9:5x.
     */
    private GameCloud open(int secs) throws Exception {
        return app.open(app.params(app.backend.baseUrl(), secs));
    }

    private static View content(GameCloud screen) {
        return screen.findViewById(android.R.id.content);
    }

    /**
     * String.matches needs the whole text to fit the regex, so "\\d+ms" hits only the ping label
     * and "\\d+:\\d\\d" only the countdown. A null result means no such label yet, which the waits
     * rely on.
     */
    private static TextView label(GameCloud screen, String regex) {
        return find(content(screen), TextView.class, v -> v.getText().toString().matches(regex));
    }

    @Test
    public void javascriptOpensTheScreenWhichStartsTheSessionFromTheBackend() throws Exception {
        GameCloud screen = open(600);
        assertNotNull(find(content(screen), MobileSurfaceView.class, v -> true));
        // Straight after open, the screen's popup is the loading one, placed in the content view.
        LoadingPopupView loading = (LoadingPopupView) screen.popupView;
        assertTrue(loading.isShow());
        assertEquals(content(screen), loading.getParent());

        // session() is checked for null first because it can be null, as it is after a failed
        // start.
        waitFor("the session", 10_000, () -> app.session() != null && app.session().isConnected());
        waitFor("the first frame", 10_000, () -> !loading.isShow());
        // Dismissing the loading popup also takes it out of the view tree.
        assertNull(loading.getParent());
    }

    @Test
    public void countdownWarnsTellsTheBackendAndClosesTheScreen() throws Exception {
        // A 16-second trial lets the whole countdown, from the warning to the close, play out
        // inside the summed timeouts of the waits.
        GameCloud screen = open(16);
        waitFor("the countdown label", 10_000, () -> label(screen, "0:16") != null);
        // Kept before the stop so the later isStopped check reads this same session.
        GameServer.Session session = app.session();
        waitFor("0:14", 5_000, () -> label(screen, "0:14") != null);
        // The warning toast is expected by the time the label reaches 0:14, two seconds in.
        assertTrue(ShadowToast.showedToast("体验时间鸡酱结束！"));
        waitFor("tencentCloudOut at 3 s", 14_000, session::isStopped);
        // When the stop reaches the game server the label still reads between 0:04 and 0:09. So
        // the backend is told before the countdown ends, and the screen closes only later.
        assertNotNull(label(screen, "0:0[4-9]"));
        waitFor("the end at 0 s", 5_000, screen::isFinishing);
        // mSDK is private, so reflection reads it to check that the SDK stopped along with the
        // finishing screen.
        assertTrue(((TcgSdkImpl) ReflectionHelpers.getField(screen, "mSDK")).isStopped());
    }

    @Test
    public void jitterAddsThePingLabelThenShowsEachDelayByColour() throws Exception {
        GameCloud screen = open(600);
        // pingTextView exists only once heartbeats arrive, hence the wait on the private field
        // before checking the label.
        waitFor("the ping label", 10_000, () -> ReflectionHelpers.getField(screen, "pingTextView") != null);
        assertNotNull(label(screen, "\\d+ms"));
        // A fresh local heartbeat yields a small delay drawn in pure green.
        assertEquals(Color.rgb(0, 255, 0), label(screen, "\\d+ms").getCurrentTextColor());

        // A heartbeat answer that comes 300 ms after its send time.
        GameServer.Session session = app.session();
        session.send("hb", new JSONObject().put("token", session.token)
                .put("timestamp", System.currentTimeMillis() - 300).toString());
        // "[3-9]\\d\\dms" accepts 300 to 999 ms, so it matches once the late heartbeat is shown;
        // the same label must then be pure red.
        waitFor("a late delay", 5_000, () -> label(screen, "[3-9]\\d\\dms") != null);
        assertEquals(Color.rgb(255, 0, 0), label(screen, "\\d+ms").getCurrentTextColor());
    }

    @Test
    public void configurationChangeSetsTheOrientation() throws Exception {
        // Set before open so the very first screen configuration is landscape 1280x720.
        app.gameServer.screen(1280, 720, "landscape");
        GameCloud screen = open(600);
        waitFor("landscape", 10_000,
                () -> screen.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The countdown label appears only after connecting, so it marks the point where a screen
        // change can be pushed.
        waitFor("the connection", 10_000, () -> label(screen, "\\d+:\\d\\d") != null);
        // Swapping width and height and sending "portrait" must flip the requested orientation.
        app.session().changeScreen(720, 1280, "portrait");
        waitFor("portrait", 5_000,
                () -> screen.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Test
    public void backIsIgnoredAndDestroyStopsTheSdkAndTheTimer() throws Exception {
        GameCloud screen = open(600);
        waitFor("the countdown", 10_000, () -> label(screen, "\\d+:\\d\\d") != null);
        GameServer.Session session = app.session();
        // Back is swallowed: the screen stays open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // Drives the activity through the rest of its lifecycle by hand; app.screen is then
        // cleared, as the failure test does after each destroyed screen.
        app.screen.pause().stop().destroy();
        app.screen = null;
        // Destroying the screen has to drop the game server connection.
        waitFor("the game server to see the end", 5_000, () -> !session.isConnected());
        // java.util.Timer throws IllegalStateException on schedule once it is cancelled, so this
        // proves destroy cancelled the screen's timer.
        assertThrows(IllegalStateException.class, () -> screen.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1));
    }

    /**
     * Clicking the float handle opens the drawer, which is then looked up under the content view;
     * the screen must already be open.
     */
    private CustomDrawerPopupView openDrawer(GameCloud screen) {
        find(content(screen), FloatDragLayout.class, v -> true).performClick();
        return find(content(screen), CustomDrawerPopupView.class, v -> true);
    }

    @Test
    public void floatHandleOpensTheDrawerFromTheRightWithTimeDelayAndMemberCard() throws Exception {
        GameCloud screen = open(600);
        // Waiting for the ping first means the drawer has a delay to copy.
        waitFor("the ping label", 10_000, () -> label(screen, "\\d+ms") != null);
        CustomDrawerPopupView drawer = openDrawer(screen);
        assertTrue(drawer.isShow());
        View panel = (View) drawer.findViewById(R.id.drawer_timeOut).getParent();
        // Gravity END on the panel is what places the drawer on the right edge.
        assertEquals(Gravity.END, ((FrameLayout.LayoutParams) panel.getLayoutParams()).gravity);

        TextView time = drawer.findViewById(R.id.drawer_timeOut);
        TextView delay = drawer.findViewById(R.id.drawer_delay);
        // open(600) starts at ten minutes, so a few seconds later the drawer reads 9:5x.
        waitFor("the remaining time", 5_000, () -> time.getText().toString().matches("剩余体验时间：9:5\\d"));
        waitFor("the delay", 10_000, () -> delay.getText().toString().matches("延迟：\\d+ms"));

        drawer.findViewById(R.id.vip_card).performClick();
        // The member card only answers with a not-yet-available toast.
        assertEquals("此功能尚未开放，敬请期待！", ShadowToast.getTextOfLatestToast());

        // Clicking the drawer view itself closes it and detaches it from the tree.
        drawer.performClick();
        assertFalse(drawer.isShow());
        assertNull(drawer.getParent());
    }

    @Test
    public void drawerShowsTheFirstTimeAndDelayItIsGiven() throws Exception {
        GameCloud screen = open(600);
        waitFor("the session", 10_000, () -> app.session() != null && app.session().isConnected());
        CustomDrawerPopupView drawer = openDrawer(screen);
        // Set by hand right after opening; these first values must appear at once, with their
        // prefixes added.
        drawer.setTimeOut("1:05");
        drawer.setDelay(120);
        assertEquals("剩余体验时间：1:05", ((TextView) drawer.findViewById(R.id.drawer_timeOut)).getText().toString());
        TextView delay = drawer.findViewById(R.id.drawer_delay);
        assertEquals("延迟：120ms", delay.getText().toString());
        // 120 ms already takes the red colour that the 300 ms heartbeat got on the ping label.
        assertEquals(Color.rgb(255, 0, 0), delay.getCurrentTextColor());
    }

    @Test
    public void drawerDownloadBroadcastsAndShowsTheGamesProgress() throws Exception {
        // Port 0 lets the system pick a free port; the handler sends 200,000 zero bytes as the
        // game's apk.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/g77.apk", exchange -> {
            byte[] apk = new byte[200_000];
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        files.start();
        try {
            // FileDownloader binds its download service; Robolectric hands it the service's binder.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloadService.SeparateProcessService.class);
            FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent)
                    .create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    intent.getComponent(), service.onBind(intent));
            List<String> events = new ArrayList<>();
            // Every device event is recorded as "name:data", the form the waits below match.
            app.rc.addDeviceEventListener((name, data) -> events.add(name + ":" + data));
            // InitDownloadTask comes before gotoLoadGame, as in the other download tests.
            app.rc.callNativeMethod("NativeUtils", "InitDownloadTask");
            app.rc.callNativeMethod("NativeUtils", "gotoLoadGame", JavaOnlyMap.of("gameId", "g77",
                    "downUrl", "http://127.0.0.1:" + files.getAddress().getPort() + "/g77.apk",
                    "gameName", "Game", "gameIcon", "icon.png", "packageName", "com.example.game"));
            // The install status event for g77 marks the file as fully downloaded.
            waitFor("the download", 10_000, () -> events.contains("EventReminderg77:{status=安装}"));

            GameCloud screen = open(600);
            CustomDrawerPopupView drawer = openDrawer(screen);
            // Dismissing and reopening checks that a second drawer also gets a working progress
            // button.
            drawer.dismiss();
            assertFalse(drawer.isShow());
            drawer = openDrawer(screen);
            ProgressButton button = drawer.findViewById(R.id.button_progress);
            // The click sends DOWN_GAME to JavaScript, and the button ends on the completed
            // download's text.
            button.performClick();
            waitFor("DOWN_GAME", 2_000, () -> events.contains("DOWN_GAME:{status=下载游戏}"));
            waitFor("the progress", 5_000, () -> button.getText().toString().equals("下载完成"));
        } finally {
            // Stopped in finally so the port is freed even when a wait fails.
            files.stop(0);
        }
    }

    @Test
    public void drawerExitAsksThenTellsTheBackendAndFinishes() throws Exception {
        GameCloud screen = open(600);
        waitFor("the session", 10_000, () -> app.session() != null && app.session().isConnected());
        // Kept before exiting so the stop can be checked after the screen is gone.
        GameServer.Session session = app.session();
        CustomDrawerPopupView drawer = openDrawer(screen);

        drawer.findViewById(R.id.exitBtn).performClick();
        // View::isShown picks the confirmation that is on screen.
        ConfirmPopupView confirm = find(content(screen), ConfirmPopupView.class, View::isShown);
        find(confirm, Button.class, b -> b.getText().equals("取消")).performClick();
        // Cancel only closes the confirmation; the screen stays.
        assertFalse(confirm.isShow());
        assertFalse(screen.isFinishing());

        drawer.findViewById(R.id.exitBtn).performClick();
        // Filtering by isShow picks the newly shown confirmation over any earlier one still in the
        // tree.
        confirm = find(content(screen), ConfirmPopupView.class, ConfirmPopupView::isShow);
        find(confirm, Button.class, b -> b.getText().equals("确定")).performClick();
        // Confirming finishes the screen at once and closes the drawer, then the game server is
        // told to stop.
        assertTrue(screen.isFinishing());
        assertFalse(drawer.isShow());
        waitFor("tencentCloudOut", 5_000, session::isStopped);
    }

    @Test
    public void failuresShowAToastAndCloseTheScreen() throws Exception {
        int closedPort;
        // Binding to port 0 and closing at once leaves a port that nothing listens on, so the
        // third request fails with a connection error.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Three ways for the backend request to fail; each must end in the same busy toast.
        JSONObject[] failures = {
                app.params(app.backend.baseUrl() + "/none", 600),                 // HTTP 404
                app.params(app.backend.baseUrl(), 600).put("token", ""),          // body code 400
                app.params("http://127.0.0.1:" + closedPort, 600),                // I/O error
        };
        for (JSONObject params : failures) {
            // Cleared each round so the latest toast belongs to this screen.
            ShadowToast.reset();
            GameCloud screen = app.open(params);
            waitFor("the toast for " + params, 10_000,
                    () -> "云游戏服务器繁忙 请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(screen.popupView.isShow());
            assertTrue(screen.isFinishing());
            // No session is made on the game server when the backend fails.
            assertNull(app.session());
            // Tears the failed screen down by hand and clears it before the next round.
            app.screen.pause().stop().destroy();
            app.screen = null;
        }

        GameCloud playing = open(600);
        waitFor("heartbeats on hb", 10_000, () -> label(playing, "\\d+ms") != null);
        // Stop code 1 from the game server makes the screen show the exit toast and finish.
        app.session().sendStopCode(1);                                        // logged in elsewhere
        waitFor("the exit toast", 10_000, () -> "云游戏已退出！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(playing.isFinishing());
        app.screen.pause().stop().destroy();

        // With capacity 0 the start cannot get an instance, and the expected toast is the init
        // failure rather than the busy one.
        app.gameServer.capacity(0);                                           // no idle instance
        GameCloud screen = open(600);
        waitFor("the init failure", 10_000,
                () -> "云游戏初始化失败失败,请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
    }
}
