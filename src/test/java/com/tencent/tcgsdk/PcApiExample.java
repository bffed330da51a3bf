/*
 * Runs the PC SDK the way a host app would and prints a transcript of each call and what the
 * remote side did. run connects a PcHost and calls input, cursor, helpers, dataChannel,
 * multiPlayer and views in that order on one shared host, then closes it in a finally block. It
 * then connects a second host to check that frames reach a TextureGameView. Each section prints a
 * step label, calls host.sdk or the view, blocks on host.event or host.await until the outcome
 * shows up, and prints remote state read from host.session.pc. All sections share one session, so
 * each sees what earlier ones left behind, such as the shift key held down or the cursor type.
 */
package com.tencent.tcgsdk;

import android.app.Application;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tencent.tcgsdk.api.BitrateUnit;
import com.tencent.tcgsdk.api.CursorStyle;
import com.tencent.tcgsdk.api.CursorType;
import com.tencent.tcgsdk.api.ITcgSdk;
import com.tencent.tcgsdk.api.PCGameView;
import com.tencent.tcgsdk.api.PcHost;
import com.tencent.tcgsdk.api.ScaleType;
import com.tencent.tcgsdk.api.datachannel.IStatusChangeListener;
import com.tencent.tcgsdk.api.multiplayer.IMultiPlayer;
import com.tencent.tcgsdk.api.multiplayer.ISeatListener;
import com.tencent.tcgsdk.api.multiplayer.Role;
import com.tencent.tcgsdk.core.StatsOverlay;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The PC API as a host app uses it: a host activity with a GameView builds TcgSdk2, starts a
 * session from the backend stand-in's server session and drives each PC call against the
 * game-server stand-in, printing what it sent and what came back. Run with
 * mvn -q test -Dtest=PcApiExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PcApiExample {
    /**
     * The session the current phase drives. run reassigns it for the TextureGameView phase, and
     * every helper reads it, so helpers only work between a connect and its close.
     */
    private PcHost host;

    private void step(String what) {
        System.out.println("-> " + what);
    }

    @Test
    public void run() throws Exception {
        System.out.println("== session");
        // The builder sets a 60000 ms idle timeout and a low-fps threshold of 20, with a second
        // argument of 2. The 10 fps stream profile in helpers is below that 20, which is what
        // raises the low fps event helpers waits for.
        host = PcHost.connect(false, true, builder -> builder.idleTimeMs(60000).lowFpsThreshold(20, 2));
        // The finally block closes the host even when a section throws.
        try {
            input();
            cursor();
            helpers();
            dataChannel();
            multiPlayer();
            views();
        } finally {
            host.close();
        }
        System.out.println("== a TextureGameView");
        host = PcHost.connect(true, true, builder -> { });
        try {
            step("frames reach the TextureGameView");
            System.out.println("  " + host.activity.gameView.getViewRenderer().get().getClass().getSimpleName()
                    + " " + host.event("resolution") + ", " + host.event("first frame"));
        } finally {
            host.close();
        }
        System.out.println("== stopped");
    }

    /**
     * Each ScaleType is tried with a tap a quarter of the way in from the top-left corner, so the
     * printed remote cursor shows how that type maps view pixels onto the remote screen; for a
     * 1280x720 view, every tap lands at view point 320,180.
     */
    private void views() throws Exception {
        System.out.println("== GameView");
        PCGameView<?> view = host.activity.gameView;
        float w = view.getWidth(), h = view.getHeight();
        for (ScaleType type : ScaleType.values()) {
            step("setScaleType(" + type + "), touch at (" + (int) (w / 4) + "," + (int) (h / 4) + ") of the "
                    + (int) w + "x" + (int) h + " view");
            view.setScaleType(type);
            // Waits until the layout requested by setScaleType has run; tapping earlier would map
            // the touch through the previous scale type.
            host.await("layout", () -> !view.isLayoutRequested());
            tap(view, w / 4, h / 4);
            System.out.println("  remote cursor " + host.session.pc.cursorX() + "," + host.session.pc.cursorY());
        }
        step("setCursorType(RELATIVE_MOVE), drag 20 px right");
        // In RELATIVE_MOVE mode a touch drag moves the remote cursor by the drag's offset rather
        // than to the touched point; x is read before the gesture so the await below can tell that
        // the 20 px drag moved it.
        view.setCursorType(CursorType.RELATIVE_MOVE);
        int x = host.session.pc.cursorX();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, h / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w / 2 + 20, h / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, w / 2 + 20, h / 2, 0));
        host.await("a move", () -> host.session.pc.cursorX() != x);
        System.out.println("  remote cursor " + host.session.pc.cursorX() + "," + host.session.pc.cursorY());
        step("key A down on the view");
        view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        host.await("key held", () -> !host.session.pc.heldKeys().isEmpty());
        System.out.println("  remote keys held " + host.session.pc.heldKeys());
        step("enableDebugView(true)");
        // Turning on the debug view adds a StatsOverlay child. The loop finds it among the
        // children, waits until its bottom text is filled, and prints only the Resolution, FPS and
        // RTT lines.
        view.enableDebugView(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof StatsOverlay) {
                StatsOverlay overlay = (StatsOverlay) view.getChildAt(i);
                host.await("stats", () -> overlay.bottomView.getText().length() > 0);
                for (String line : overlay.bottomView.getText().toString().split("\n")) {
                    if (line.startsWith("Resolution") || line.startsWith("FPS") || line.startsWith("RTT")) {
                        System.out.println("  " + line);
                    }
                }
            }
        }
    }

    /**
     * One tap is a down and an up, each sent as a mouseleft request, so the requests are counted
     * first and the await wants two more: with 4 already sent, it waits for 6. This keeps the next
     * ScaleType from starting before this click has arrived.
     */
    private void tap(PCGameView<?> view, float x, float y) throws InterruptedException {
        int before = host.session.requests("mouseleft").size();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.await("a click", () -> host.session.requests("mouseleft").size() == before + 2);
    }

    private void input() throws Exception {
        System.out.println("== input");
        // mouseMove places the cursor at absolute coordinates and mouseDeltaMove shifts it, so
        // 640,360 moved by -40,20 gives 600,380. Each await checks only the X coordinate, and for
        // paired calls only the last result label is awaited.
        step("mouseMove(640, 360)");
        host.sdk.mouseMove(640, 360);
        host.await("cursor at 640,360", () -> host.session.pc.cursorX() == 640);
        System.out.println("  remote cursor " + host.session.pc.cursorX() + "," + host.session.pc.cursorY());
        step("mouseDeltaMove(-40, 20)");
        host.sdk.mouseDeltaMove(-40, 20);
        host.await("cursor at 600,380", () -> host.session.pc.cursorX() == 600);
        System.out.println("  remote cursor " + host.session.pc.cursorX() + "," + host.session.pc.cursorY());
        step("sendMouseLeft(true/false)");
        host.sdk.sendMouseLeft(true, host.result("mouse left down"));
        host.sdk.sendMouseLeft(false, host.result("mouse left up"));
        host.event("mouse left up");
        step("sendMouseRight(true/false), sendMouseMiddle(true/false)");
        host.sdk.sendMouseRight(true, host.result("mouse right down"));
        host.sdk.sendMouseRight(false, host.result("mouse right up"));
        host.sdk.sendMouseMiddle(true, host.result("mouse middle down"));
        host.sdk.sendMouseMiddle(false, host.result("mouse middle up"));
        host.event("mouse middle up");
        step("sendMouseScroll(-3)");
        host.sdk.sendMouseScroll(-3, host.result("scroll"));
        host.event("scroll");
        System.out.println("  remote scroll " + host.session.pc.scroll());
        // Shift is pressed and not released here, so the printed held keys include it until
        // clearRemoteKeys in helpers. Key code 20, which the step label calls CapsLock, is sent
        // down and then up.
        step("sendShiftKey(true), sendKeyboardEvent(20 CapsLock)");
        host.sdk.sendShiftKey(true, host.result("shift down"));
        host.sdk.sendKeyboardEvent(20, true, host.result("caps lock down"));
        host.sdk.sendKeyboardEvent(20, false, host.result("caps lock up"));
        host.event("caps lock up");
        System.out.println("  remote keys held " + host.session.pc.heldKeys() + " caps lock " + host.session.pc.capsLock());
        step("sendGamePadConnected, sendRawEvent(gamepadkey A down), sendGamePadDisconnected");
        host.sdk.sendGamePadConnected(host.result("gamepad connected"));
        host.sdk.sendRawEvent("{\"type\":\"gamepadkey\",\"key\":4096,\"down\":true}", host.result("raw gamepad A"));
        host.event("raw gamepad A");
        System.out.println("  remote gamepad " + host.session.pc.gamepadState());
        host.sdk.sendGamePadDisconnected(host.result("gamepad disconnected"));
        host.event("gamepad disconnected");
        step("sendSeqRawEvents / sendKmEvents");
        // Both absolute moves are sent in sequence, and waiting for X 120 means the second one has
        // been applied. The delta move of 5,5 then gives 125,65.
        host.sdk.sendSeqRawEvents(new JSONArray().put("{\"type\":\"mousemove\",\"x\":100,\"y\":50}")
                .put("{\"type\":\"mousemove\",\"x\":120,\"y\":60}"));
        host.await("cursor at 120,60", () -> host.session.pc.cursorX() == 120);
        host.sdk.sendKmEvents("{\"type\":\"mousedeltamove\",\"x\":5,\"y\":5}");
        host.await("cursor at 125,65", () -> host.session.pc.cursorX() == 125);
        System.out.println("  remote cursor " + host.session.pc.cursorX() + "," + host.session.pc.cursorY());
        step("touch the GameView at its centre");
        long t = SystemClock.uptimeMillis();
        // The centre is computed in view pixels; the await relies on the touch mapping it to a
        // remote X other than 125.
        float cx = host.activity.gameView.getWidth() / 2f, cy = host.activity.gameView.getHeight() / 2f;
        host.activity.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        host.activity.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
        host.await("cursor moved by touch", () -> host.session.pc.cursorX() != 125);
        System.out.println("  remote cursor " + host.session.pc.cursorX() + "," + host.session.pc.cursorY());
    }

    /**
     * Switches between the remote system cursor drawn by the client (type 1) and the client's own
     * pointer (type 0), then leaves the type at 1 for the later sections.
     */
    private void cursor() throws Exception {
        System.out.println("== cursor");
        step("setRemoteCursorType(1): the remote system cursor, drawn by the client");
        host.sdk.setRemoteCursorType(1, host.result("cursor type 1"));
        host.event("cursor type 1");
        step("setCursorStyle(HUGE)");
        // Clearing first makes host.event wait for the image sent for the new style, rather than
        // return the one that arrived when the session connected.
        host.clear();
        host.sdk.setCursorStyle(CursorStyle.HUGE, host.result("cursor style"));
        host.event("cursor image");
        step("checkCursorVisibility, checkCursorPos");
        host.sdk.checkCursorVisibility();
        host.sdk.checkCursorPos(host);
        host.event("cursor pos");
        step("setRemoteCursorType(0): the client's own pointer");
        host.sdk.setRemoteCursorType(0, host.result("cursor type 0"));
        host.event("cursor hidden");
        host.sdk.setRemoteCursorType(1);
        host.event("cursor showing");
    }

    /**
     * Results arrive either as labelled events or, for the login window and caps lock queries,
     * through callbacks that record their own lines. Their onSuccess adds nothing, because the
     * answer comes through the query-specific method.
     */
    private void helpers() throws Exception {
        System.out.println("== remote helpers and status");
        step("getLoginWindowStat");
        host.sdk.getLoginWindowStat(new ITcgSdk.IAutoLoginWindowStatCallback() {
            public void onFailed(String msg) { host.add("login window failed " + msg); }
            public void onLoginWindowStat(boolean found) { host.add("login window found " + found); }
            public void onSuccess() { }
            public void onTimeout() { host.add("login window timeout"); }
        });
        host.event("login window");
        step("getInputMethodStat, resetRemoteCapsLock");
        // One callback object serves both queries, so both record lines that start with caps lock;
        // the second wait asks specifically for caps lock false.
        ITcgSdk.IInputMethodCallback capsLock = new ITcgSdk.IInputMethodCallback() {
            public void onFailed(String msg) { host.add("caps lock failed " + msg); }
            public void onInputmethod(boolean on) { host.add("caps lock " + on); }
            public void onSuccess() { }
            public void onTimeout() { host.add("caps lock timeout"); }
        };
        host.sdk.getInputMethodStat(capsLock);
        host.event("caps lock");
        host.sdk.resetRemoteCapsLock(host.result("reset caps lock"));
        host.sdk.getInputMethodStat(capsLock);
        host.event("caps lock false");
        step("clearRemoteKeys");
        host.sdk.clearRemoteKeys(host.result("clear keys"));
        host.event("clear keys");
        System.out.println("  remote keys held " + host.session.pc.heldKeys());
        step("click the login window's account box, pasteInputBox(\"Guest\")");
        // Moves onto the account box and clicks it with no result callbacks, then waits for the
        // input box true event before pasting text into it.
        host.sdk.mouseMove(600, 330);
        host.sdk.sendMouseLeft(true);
        host.sdk.sendMouseLeft(false);
        host.event("input box true");
        host.sdk.pasteInputBox("Guest", host.result("paste"));
        host.event("paste");
        System.out.println("  remote account box \"" + host.session.pc.accountText() + "\"");
        step("loginHelper(\"Player1\", \"s3cret!\")");
        // loginHelper fills the login window's account and password boxes; after auto login, the
        // printed line shows both boxes and the account that logged in.
        host.sdk.loginHelper("Player1", "s3cret!", host.result("login helper"));
        host.event("auto login");
        System.out.println("  remote login: \"" + host.session.pc.accountText() + "\" / \""
                + host.session.pc.passwordText() + "\", logged in as " + host.session.pc.loggedInAs());
        step("gameRestart");
        host.clear();
        host.sdk.gameRestart(host.result("restart"));
        host.event("archive loaded");
        step("pause / resume");
        host.sdk.pause(host.result("pause"));
        host.event("input disabled true");
        host.sdk.resume(host.result("resume"));
        host.event("input disabled false");
        step("setStreamProfile(10 fps, 1-3 MB), low fps");
        // Three numbers with no unit: 10 fps with a bitrate range of 1 to 3, which the step label
        // calls MB. The second call gives the unit explicitly as BitrateUnit.KB.
        host.sdk.setStreamProfile(10, 1, 3, host.result("stream profile"));
        host.event("low fps");
        host.sdk.setStreamProfile(30, 1000, 5000, BitrateUnit.KB, host.result("stream profile KB"));
        host.event("stream profile KB");
        step("setVolume(3), setMicVolume(0.5)");
        host.sdk.setVolume(3f);
        host.sdk.setMicVolume(0.5f);
        System.out.println("  volume " + host.sdk.getVolume());
        step("the game changes its resolution to 1920x1080");
        // The game switches its screen to 1920x1080 landscape. The client then reports a 1280x720
        // resolution and a 1920x1080 desktop, and the await holds until host.stats shows the new
        // 1920 frame width before printing.
        host.session.changeScreen(1920, 1080, "landscape");
        host.event("resolution 1280x720");
        host.event("desktop 0,0 1920x1080");
        host.await("stats of the new frames", () -> host.stats.frameWidth == 1920);
        System.out.println("  stats: " + host.stats.fps + " fps, " + host.stats.frameWidth + "x" + host.stats.frameHeight
                + ", rtt " + host.stats.rtt + " ms");
        step("reconnect");
        // Clearing first makes the connected wait match the reconnection, not the connect at
        // startup.
        host.clear();
        host.sdk.reconnect();
        host.event("reconnecting");
        host.event("connected");
    }

    /**
     * Opens user data channel 6000 and waits until it is connected before listening on it. The
     * ping sent on it comes back through the listener, which copies the remaining bytes of the
     * buffer and decodes them as UTF-8.
     */
    private void dataChannel() throws Exception {
        System.out.println("== data channel");
        step("connect(6000), listen(6000), send(6000, \"ping\"), close(6000)");
        host.sdk.connect(6000, new IStatusChangeListener() {
            public void onSuccess() { host.add("port 6000 connected"); }
            public void onFailed(String reason) { host.add("port 6000 failed: " + reason); }
            public void onTimeout() { host.add("port 6000 timeout"); }
        });
        host.event("port 6000 connected");
        host.sdk.listen(6000, buffer -> {
            byte[] bytes = new byte[buffer.data.remaining()];
            buffer.data.get(bytes);
            host.add("port 6000 got \"" + new String(bytes, StandardCharsets.UTF_8) + "\"");
        });
        System.out.println("  send returned " + host.sdk.send(6000, "ping".getBytes(StandardCharsets.UTF_8)));
        host.event("port 6000 got");
        System.out.println("  close returned " + host.sdk.close(6000));
    }

    /**
     * The seat listener is registered before syncSeatInfo so the sync's seats event reaches it.
     */
    private void multiPlayer() throws Exception {
        System.out.println("== multiplayer");
        IMultiPlayer players = host.sdk.supportMultiPlayer();
        players.registerSeatChangeListener(new ISeatListener() {
            public void onRoleApplied(String userId, Role role, int seatIndex) {
                host.add("applied " + userId + " " + role + " " + seatIndex);
            }

            public void onSeatChanged(String id, List<String> players, List<String> viewers) {
                host.add("seats players " + players + " viewers " + viewers);
            }
        });
        step("syncSeatInfo");
        players.syncSeatInfo();
        host.event("seats");
        step("guest-1 joins as a viewer");
        host.session.pc.join("guest-1");
        // After guest-1 joins, the host's own user holds the first of four player seats, the other
        // three are empty, and guest-1 is a viewer.
        host.event("seats players [" + host.session.userId + ", , , ] viewers [guest-1]");
        step("apply(guest-1, PLAYER, 1), then change(guest-1, PLAYER, 1)");
        // apply is followed by change on the same seat; the awaited seats line then shows guest-1
        // in the second player seat, index 1.
        players.apply("guest-1", Role.PLAYER, 1, code -> host.add("apply status " + code));
        host.event("applied");
        host.event("apply status");
        players.change("guest-1", Role.PLAYER, 1, code -> host.add("change status " + code));
        host.event("change status");
        host.event("seats players [" + host.session.userId + ", guest-1, , ]");
        step("change(nobody, PLAYER, 9)");
        // A user who holds no seat, asking for seat index 9, still gets a status callback; its
        // code is recorded but not checked.
        players.change("nobody", Role.PLAYER, 9, code -> host.add("bad change status " + code));
        host.event("bad change status");
    }
}
