/*
 * Runs a full mobile session against local GameServer and BackendServer instances started in
 * setUp. build() creates the view and SDK and waits for the client session. start() trades that
 * session at the backend over HTTP for a server session and starts the SDK on a worker thread.
 * connect() waits for success, a first frame and a jitter reading, then returns the game server's
 * session for the token and game id used. Every callback appends text to the shared events list,
 * which tests poll with await while it idles the main looper; tearDown stops the SDK before the
 * servers.
 */
package com.tencent.tcgsdk.api.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import cloudgame.BackendServer;
import cloudgame.GameServer;

import com.tencent.tcgsdk.api.IRTCResult;
import com.tencent.tcgsdk.api.LogLevel;
import com.tencent.tcgsdk.api.ScaleType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The mobile session as GameCloud drives it, against the backend and game-server stand-ins. The
 * SDK is a library, so a plain Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileSessionTest {
    /**
     * Written from SDK callbacks, which may not run on the test thread, and iterated by count and
     * first; a copy-on-write list keeps that iteration from failing on concurrent changes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ITcgMobileListener listener = new ITcgMobileListener() {
        @Override
        public void onInitSuccess(String session) {
            clientSession = session;
        }

        @Override
        public void onInitFailure(int code) {
            // The suffix records whether the failure was delivered on the main looper, which one
            // test requires.
            events.add("initFailure " + code + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
        }

        @Override
        public void onConnectionSuccess() {
            events.add("success");
        }

        @Override
        public void onConnectionFailure(int code, String message) {
            events.add("failure " + code);
        }

        @Override
        public void onConnectionTimeout() {
            events.add("timeout");
        }

        @Override
        public void onDrawFirstFrame() {
            events.add("frame");
        }

        @Override
        public void onConfigurationChanged(Configuration config) {
            events.add("config " + config.orientation + " " + config.width + "x" + config.height);
        }
    };
    private GameServer game;
    private BackendServer backend;
    private MobileSurfaceView view;
    private ITcgSdk sdk;
    /**
     * Set by onInitSuccess and read in await loops, so the write has to be visible to the polling
     * thread.
     */
    private volatile String clientSession;

    @Before
    public void setUp() throws Exception {
        game = new GameServer().start();
        backend = new BackendServer(game).start();
    }

    @After
    public void tearDown() {
        // Null when a test has already stopped the SDK itself.
        if (sdk != null) {
            sdk.stop();
        }
        // Runs pending main-looper work from the stop before the servers shut down.
        shadowOf(Looper.getMainLooper()).idle();
        backend.stop();
        game.stop();
    }

    @Test
    public void connectsOnceOnTheDesktopDrawsFramesAndMeasuresJitter() throws Exception {
        long started = System.currentTimeMillis();
        GameServer.Session session = connect();
        assertTrue(events.contains("size 720x1280"));
        // "jitter " is 7 characters, so substring(7) leaves the number: "jitter 12" gives 12,
        // which cannot exceed the time elapsed since the test began.
        long jitter = Long.parseLong(first("jitter ").substring(7));
        assertTrue(jitter >= 0 && jitter <= System.currentTimeMillis() - started);
        session.changeScreen(1280, 720, "landscape");
        await(() -> events.contains("desktop 1280x720"));
        // A screen change must not count as a new connection.
        assertEquals(1, count("success"));
    }

    @Test
    public void screenConfigAndItsChangeReachTheListener() throws Exception {
        GameServer.Session session = connect();
        // Orientation value and size come from the server's screen; the landscape change switches
        // them to 2 and 1280x720.
        assertEquals("config 1 720x1280", first("config"));
        session.changeScreen(1280, 720, "landscape");
        await(() -> events.contains("config 2 1280x720"));
    }

    @Test
    public void touchKeyAndPointerArriveWithTheValuesSent() throws Exception {
        GameServer.Session session = connect();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        sdk.sendKey(ITcgMobileSdk.KEY_BACK, true);
        sdk.remotePointer(true);
        await(() -> !session.requests("event_touch").isEmpty() && !session.requests("keyboard").isEmpty()
                && !session.requests("show_touch_pos").isEmpty());
        JSONObject touch = session.requests("event_touch").get(0);
        assertEquals(ITcgMobileSdk.ACTION_DOWN, touch.getInt("event_type"));
        assertEquals(100, touch.getDouble("x"), 0);
        assertEquals(200, touch.getDouble("y"), 0);
        // The touch carries the view's size next to its coordinates, which gives the server the
        // scale of x and y.
        assertEquals(view.getWidth(), touch.getInt("width"));
        assertEquals(view.getHeight(), touch.getInt("height"));
        JSONObject key = session.requests("keyboard").get(0);
        assertEquals(ITcgMobileSdk.KEY_BACK, key.getInt("key"));
        assertTrue(key.getBoolean("down"));
        assertTrue(session.requests("show_touch_pos").get(0).getBoolean("show"));
    }

    @Test
    public void eachFingerOfAMoveIsSentAtItsOwnSpot() throws Exception {
        GameServer.Session session = connect();
        // Fingers 0, 1 and 2 were down and 1 lifted, so finger 2 is the move's second pointer.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] spots = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i * 2;
            spots[i] = new MotionEvent.PointerCoords();
            spots[i].x = 100 + i * 50;
            spots[i].y = 200 + i * 50;
        }
        long now = SystemClock.uptimeMillis();
        // The move event has two pointers with ids 0 and 2 at (100, 200) and (150, 250).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, spots, 0, 0, 1, 1, 0, 0, 0, 0));
        await(() -> session.requests("event_touch").size() == 2);
        for (JSONObject move : session.requests("event_touch")) {
            assertEquals(ITcgMobileSdk.ACTION_MOVE, move.getInt("event_type"));
            // The pointer id, not its index, has to reach the server: id 2 gives 100 + 2 × 25 =
            // 150, the second pointer's x.
            assertEquals(100 + move.getInt("finger_id") * 25, move.getDouble("x"), 0);
            assertEquals(200 + move.getInt("finger_id") * 25, move.getDouble("y"), 0);
        }
    }

    @Test
    public void anAckRequestGetsItsResponseBySeq() throws Exception {
        GameServer.Session session = connect();
        sdk.pause(new IRTCResult() {
            @Override
            public void onSuccess() {
                events.add("paused");
            }

            @Override
            public void onFailed(String message) {
                events.add("pause failed");
            }

            @Override
            public void onTimeout() {
                events.add("pause timeout");
            }
        });
        // The SDK gives up on a request after 5 s; the answer by seq must come well before.
        await(() -> events.contains("paused"), 3000);
        // The pause goes to the server as a game_op request with op "pause".
        assertEquals("pause", session.requests("game_op").get(0).getString("op"));
    }

    @Test
    public void stopEndsTheSessionAndTheServerSeesIt() throws Exception {
        GameServer.Session session = connect();
        sdk.stop();
        // Cleared so tearDown does not stop the SDK a second time.
        sdk = null;
        // The server has to see exactly one bye from the stop as well as the closed connection.
        await(() -> !session.isConnected() && session.byes() == 1);
    }

    @Test
    public void serverStopCodesEndTheSessionWithTheirFailureCode() throws Exception {
        // Each pair is a stop code the server sends and the failure code the listener has to
        // report for it.
        int[][] codes = {{0, 10003}, {1, 10004}, {2, 10008}};
        for (int[] code : codes) {
            GameServer.Session session = connect();
            session.sendStopCode(code[0]);
            await(() -> events.contains("failure " + code[1]));
            // The session stopped itself; a reconnect now does nothing.
            sdk.reconnect();
            sdk.stop();
            // Cleared so the next round's await cannot match the previous round's failure;
            // connect() builds a new SDK each time.
            events.clear();
        }
    }

    @Test
    public void aLostConnectionEndsTheSessionWithAFailure() throws Exception {
        connect();
        // Stopping the game server cuts the live connection without a stop code.
        game.stop();
        await(() -> events.contains("failure 10002"));
    }

    @Test
    public void noFirstFrameInTimeGivesConnectionTimeout() throws Exception {
        game.fps(0);
        // With no frames from the server and a 1 s timeout, the SDK has to report both a timeout
        // and failure 10009, and never a frame.
        build(1);
        start();
        await(() -> events.contains("timeout") && events.contains("failure 10009"));
        assertFalse(events.contains("frame"));
    }

    @Test
    public void reconnectReoffersThroughTheServerAndContinues() throws Exception {
        GameServer.Session session = connect();
        sdk.reconnect();
        await(() -> session.reconnects() == 1 && session.connections() == 2 && count("success") == 2);
        sdk.sendKey(ITcgMobileSdk.KEY_HOME, false);
        await(() -> !session.requests("keyboard").isEmpty());
        // After a drop that the client did not ask for, the session reconnects through the server
        // by itself, raising both counters to 3.
        session.dropConnection();
        await(() -> session.reconnects() == 2 && session.connections() == 3 && count("success") == 3);
    }

    @Test
    public void aFailedServerSessionReportsInitFailureOnTheMainThread() throws Exception {
        // With no capacity, the backend still answers 200 with a server session, and the SDK
        // reports NO_IDLE_INSTANCE from it.
        game.capacity(0);
        build(10);
        start();
        await(() -> events.contains("initFailure " + GameServer.NO_IDLE_INSTANCE + " on main"));
    }

    /** Builds the view and the SDK as GameCloud does, up to onInitSuccess. */
    private void build(long timeoutSeconds) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MobileSurfaceView(activity);
        view.setScaleType(ScaleType.ASPECT_FILL);
        activity.setContentView(view);
        clientSession = null;
        sdk = new MobileTcgSdk.Builder(activity.getApplicationContext(), 1, listener, view.getViewRenderer())
                .timeout(timeoutSeconds).logLevel(LogLevel.INFO).build();
        // Links the view to the SDK so that touches on the view are sent as input.
        view.setSDK(sdk);
        sdk.registerJitterListener(delay -> events.add("jitter " + delay));
        sdk.registerResolutionChangeListener((oldW, oldH, w, h) -> events.add("size " + w + "x" + h));
        sdk.registerRemoteDesktopChangeListener((left, top, w, h, display) -> events.add("desktop " + w + "x" + h));
        // Waits for the session from the fresh build; clientSession was reset just before, so an
        // old value cannot satisfy the wait.
        await(() -> clientSession != null);
    }

    /** Trades the client session for a server session at the backend and starts on a worker thread. */
    private void start() throws Exception {
        // The token tk and game id g7 here are the keys connect() later uses to look up the
        // server's session.
        String url = backend.baseUrl() + "/game/tencentCloud?gameId=7&token=tk&clientSession="
                + clientSession + "&game_id=g7";
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).get().build()).execute()) {
            JSONObject body = new JSONObject(response.body().string());
            assertEquals(200, body.getInt("code"));
            String serverSession = body.getJSONObject("data").getString("ServerSession");
            // sdk.start runs on its own thread, and join gives up after 5 s so a blocked start
            // cannot hang the test.
            Thread worker = new Thread(() -> sdk.start(serverSession));
            worker.start();
            worker.join(5000);
        }
    }

    private GameServer.Session connect() throws Exception {
        build(10);
        start();
        await(() -> events.contains("success") && events.contains("frame") && first("jitter ") != null);
        return game.sessionOf("tk", "g7");
    }

    /**
     * Counts events that equal the text exactly, unlike first, which matches by prefix.
     */
    private int count(String event) {
        int n = 0;
        for (String e : events) {
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns the earliest event starting with the prefix, or null when none does.
     */
    private String first(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return e;
            }
        }
        return null;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Default wait of 10 s.
        await(condition, 10000);
    }

    private void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // The failure message lists every event seen, so the cause of a timeout can be read from
        // it.
        fail("timed out; events: " + events);
    }
}
