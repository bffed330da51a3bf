/*
 * Runs a whole PC session inside one test process. The constructor starts a game server with a
 * 1280x720 landscape screen and a backend bound to it. It then builds the activity with the chosen
 * view kind, builds the SDK around that view's renderer, and registers this object as each
 * listener. start waits for init, asks the backend over HTTP for a server session for the client
 * session, starts the SDK with it, and waits for the connection and the first frame. Callbacks
 * append lines to events, and tests wait on those lines or on other state through await, which
 * drives the main looper.
 */
package com.tencent.tcgsdk.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import cloudgame.BackendServer;
import cloudgame.GameServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A host app of the PC API for the example and the tests: an activity holding a GameView (or a
 * TextureGameView) that builds TcgSdk2, gets a server session for its client session from the
 * backend stand-in and starts it against the game-server stand-in. It registers for every PC
 * callback and records each one as a line in events (and prints it when print is set).
 */
public final class PcHost implements ITcgListener, IDesktopListener, IGameStatusListener, IGameStatusListener2,
        IGameArchive.IArchiveListener, IRemoteLoginHelperListener, IRemoteInputStatusListener,
        IGameProcessLaunchListener, IHitInputBoxListener, IHitInputBoxListener2, ICursorBitmapListener,
        IRemoteCursorVisibleListener, IRemoteCursorPosListener, ILowFPSListener, IResolutionChangeListener,
        IReconnectListener, IIDleListener, IStatsListener {
    /**
     * Upper bound, in real milliseconds, on each call to await.
     */
    public static final long WAIT_MS = 10000;

    public static class HostActivity extends Activity {
        /**
         * Static because Robolectric creates the activity itself. It must be set before
         * buildActivity, and every host in the process shares it.
         */
        static boolean texture;
        public PCGameView<?> gameView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Both view kinds are PCGameView, so the rest of the host works the same way with
            // either.
            gameView = texture ? new TextureGameView(this) : new GameView(this);
            setContentView(gameView);
        }
    }

    /**
     * A copy-on-write list, so a test can iterate it while callbacks append without a
     * ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final GameServer gameServer;
    public final BackendServer backend;
    public final HostActivity activity;
    public final ITcgSdk sdk;
    /**
     * Assigned at the end of start, after the connection; null before that.
     */
    public GameServer.Session session;
    /**
     * The last stats reported. volatile makes a reader on another thread see the latest reference.
     */
    public volatile PerfValue stats;
    public boolean print;
    /**
     * Set by onInitSuccess; start waits for it to be non-null before asking the backend.
     */
    private String clientSession;

    private PcHost(boolean texture, Consumer<TcgSdk2.Builder> options) throws Exception {
        // The backend is given the game server, so the sessions it hands out are served there.
        gameServer = new GameServer().screen(1280, 720, "landscape").start();
        backend = new BackendServer(gameServer).start();
        // Must come before buildActivity, whose setup runs onCreate, which reads this flag.
        HostActivity.texture = texture;
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The SDK draws through the renderer of the view just created.
        TcgSdk2.Builder builder = new TcgSdk2.Builder(activity, 1234L, this, activity.gameView.getViewRenderer());
        // The caller's options are applied after the fixed arguments and before build, so they can
        // adjust the builder before the SDK exists.
        options.accept(builder);
        sdk = builder.build();
        activity.gameView.setSDK(sdk);
        sdk.registerRemoteDesktopChangeListener(this);
        // The casts select the register overload for each of the two status interfaces this class
        // implements.
        sdk.registerGameStatusListener((IGameStatusListener) this);
        sdk.registerGameStatusListener((IGameStatusListener2) this);
        sdk.registerGameArchiveListener(this);
        sdk.registerRemoteLoginHelperListener(this);
        sdk.registerRemoteInputStatusListener(this);
        sdk.registerGameProcessLaunchListener(this);
        sdk.registerHitInputBoxListener(this);
        sdk.registerHitInputBoxListener2(this);
        sdk.registerCursorBitmapListener(this);
        sdk.registerCursorVisibilityChangeListener(this);
        sdk.registerLowFPSListener(this);
        sdk.registerResolutionChangeListener(this);
        sdk.registerReconnectListener(this);
        sdk.registerIDleListener(this);
        sdk.registerStatsListener(this);
    }

    /** Builds the SDK, starts a session and waits until it is connected and the first frame drew. */
    public static PcHost connect() throws Exception {
        return connect(false, false, builder -> { });
    }

    /** The same with a TextureGameView or a GameView, printing or not, the builder set by the caller. */
    public static PcHost connect(boolean texture, boolean print, Consumer<TcgSdk2.Builder> options) throws Exception {
        PcHost host = new PcHost(texture, options);
        // print is set before start, so lines from the connection onward are printed when it is
        // on.
        host.print = print;
        host.start();
        return host;
    }

    private void start() throws Exception {
        // The client session exists only after the SDK's init callback, which needs the looper
        // driven by await.
        await("init success", () -> clientSession != null);
        // The token and game id in the query are the same pair used at the end of start to find
        // the session on the game server.
        String url = backend.baseUrl() + "/game/tencentCloud?gameId=7&token=host-token&game_id=pc-game&clientSession="
                + URLEncoder.encode(clientSession, "UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String body;
        try (InputStream in = connection.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The backend answers with JSON whose data.ServerSession string starts the SDK.
        // getJSONObject and getString throw if either key is missing.
        sdk.start(new JSONObject(body).getJSONObject("data").getString("ServerSession"));
        // Both lines are needed, because the connection alone does not mean a frame was drawn.
        await("connection and first frame", () -> events.contains("connected") && events.contains("first frame"));
        // Looked up only after the connection, by the token and game id sent to the backend.
        session = gameServer.sessionOf("host-token", "pc-game");
    }

    /**
     * Runs the main looper until the condition holds, its clock going on with the real one so that
     * delayed tasks come due; fails after WAIT_MS.
     */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            // Pending tasks run before each check, so a condition that is already true returns
            // without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Reached only when the condition is false; the failure message names what was
            // awaited.
            assertTrue("waited " + WAIT_MS + " ms for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits until an event line with this start was recorded and returns the latest one. */
    public String event(String prefix) throws InterruptedException {
        // Matching is by prefix, so a prefix such as "input box" matches every line that starts
        // with it. Older lines count too unless clear was called.
        await(prefix, () -> latest(prefix) != null);
        return latest(prefix);
    }

    public String latest(String prefix) {
        // Scans from the end, so the newest matching line wins; returns null when none matches.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith(prefix)) {
                return events.get(i);
            }
        }
        return null;
    }

    /** Forgets the events so far. */
    public void clear() {
        events.clear();
    }

    /** A result callback that records "<name> ok", "<name> failed: <msg>" or "<name> timeout". */
    public ITcgSdk.IRTCResult result(String name) {
        // Each call makes a new callback whose lines carry the given name, so results of different
        // requests stay apart.
        return new ITcgSdk.IRTCResult() {
            @Override
            public void onSuccess() {
                add(name + " ok");
            }

            @Override
            public void onFailed(String msg) {
                add(name + " failed: " + msg);
            }

            @Override
            public void onTimeout() {
                add(name + " timeout");
            }
        };
    }

    public void add(String event) {
        events.add(event);
        // The line is recorded whether or not print is set, so print only changes the console
        // output.
        if (print) {
            System.out.println("  <- " + event);
        }
    }

    public void close() {
        if (sdk != null) {
            sdk.stop();
        }
        backend.stop();
        gameServer.stop();
    }

    @Override
    public void onInitSuccess(String clientSession) {
        // Not recorded as an event; it only gives start the session it waits for.
        this.clientSession = clientSession;
    }

    @Override
    public void onInitFailure(int errorCode) {
        add("init failure " + errorCode);
    }

    @Override
    public void onConnectionSuccess() {
        add("connected");
    }

    @Override
    public void onConnectionFailure(int errorCode, String errorMsg) {
        add("connection failure " + errorCode + " " + errorMsg);
    }

    @Override
    public void onConnectionTimeout() {
        add("connection timeout");
    }

    @Override
    public void onDrawFirstFrame() {
        add("first frame");
    }

    @Override
    public void onDesktop(int left, int top, int width, int height, boolean cursorShowing) {
        add("desktop " + left + "," + top + " " + width + "x" + height + " cursor " + (cursorShowing ? "showing" : "hidden"));
    }

    @Override
    public void onGameLaunchedSuccess(String userId, String gameId, String requestId) {
        add("game launched " + gameId + " for " + userId);
    }

    @Override
    public void onGameLaunchedFailure(String userId, String gameId, String requestId) {
        add("game launch failed " + gameId + " for " + userId);
    }

    @Override
    public void onGameStatus(String userId, String gameId, String requestId, int status) {
        add("game status " + status);
    }

    @Override
    public void onLoadGameArchive(int status, String userId, String gameId, String name, String url,
                                  String saveType, String categoryId, long archiveSize, long loadedSize) {
        add("archive loaded " + status + " " + name + " " + loadedSize + "/" + archiveSize + " from " + url);
    }

    @Override
    public void onSaveGameArchive(int status, String userId, String gameId, String name, String md5,
                                  String saveType, String categoryId, long archiveSize, long savedSize) {
        add("archive saved " + status + " " + name + " " + savedSize + "/" + archiveSize);
    }

    @Override
    public void onAutoLogin(String userId, String gameId, int status) {
        add("auto login " + status + " " + gameId);
    }

    @Override
    public void onInputAbility(boolean disabled) {
        add("input disabled " + disabled);
    }

    @Override
    public void onGameProcessLaunched(long launchBegin, long launchComplete) {
        // Records the launch duration, not the two timestamps.
        add("process launched in " + (launchComplete - launchBegin) + " ms");
    }

    @Override
    public void onInputBox() {
        add("input box hit");
    }

    @Override
    public void onInputBox(boolean isInput, boolean enableLoginHelper) {
        add("input box " + isInput + " login helper " + enableLoginHelper);
    }

    @Override
    public void onGetCursor(Bitmap bitmap, int hotX, int hotY) {
        add("cursor image " + bitmap.getWidth() + "x" + bitmap.getHeight() + " hotspot " + hotX + "," + hotY);
    }

    @Override
    public void onCursorVisibility(boolean showing) {
        // This gives the "cursor showing" line the view tests wait for after connecting.
        add("cursor " + (showing ? "showing" : "hidden"));
    }

    @Override
    public void onCursorPos(double x, double y) {
        add("cursor pos " + (int) x + "," + (int) y);
    }

    @Override
    public void onLowFps() {
        add("low fps");
    }

    @Override
    public void onResolutionChange(int oldWidth, int oldHeight, int width, int height) {
        // The view test expects the first report to start from 0x0.
        add("resolution " + oldWidth + "x" + oldHeight + " -> " + width + "x" + height);
    }

    @Override
    public void onReconnecting(int count) {
        add("reconnecting " + count);
    }

    @Override
    public void onIdle() {
        add("idle");
    }

    @Override
    public void onStats(PerfValue perfValue, String sdkVersion, String region, String serverIp) {
        // Stats go into the field and are not added to events.
        stats = perfValue;
    }
}
