/*
 * Sends mouse, keyboard, gamepad and raw input through the SDK of a connected host and checks the
 * state the remote desktop keeps. Before each test a host is connected and its desktop is taken
 * from the session, and after each test the host is closed. Many checks wait for the recorded
 * result of the last request sent and then read the desktop's state.
 */
package com.tencent.tcgsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cloudgame.PcDesktop;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** TcgSdk2's mouse, keyboard, gamepad and raw input, as the remote desktop receives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PcInputTest {
    private PcHost host;
    private PcDesktop desktop;

    @Before
    public void connect() throws Exception {
        host = PcHost.connect();
        desktop = host.session.pc;
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void mouseMovesClicksAndScrolls() throws Exception {
        // The absolute move to the centre and then the delta give 640 - 40 = 600 and 360 + 20 =
        // 380.
        host.sdk.mouseMove(640, 360);
        host.sdk.mouseDeltaMove(-40, 20);
        host.sdk.sendMouseScroll(-3, host.result("scroll"));
        // Only the scroll has a result, and it is awaited before the cursor and the scroll are
        // read.
        host.event("scroll");
        assertEquals(600, desktop.cursorX());
        assertEquals(380, desktop.cursorY());
        assertEquals(-3, desktop.scroll());
        // A delta past the screen's edge stops at the edge.
        host.sdk.mouseDeltaMove(5000, -5000);
        // The corner is 1279 on the right, the last pixel of the 1280-wide screen, and 0 at the
        // top.
        host.await("cursor at the corner", () -> desktop.cursorX() == 1279 && desktop.cursorY() == 0);

        host.sdk.sendMouseRight(true, host.result("right down"));
        host.sdk.sendMouseMiddle(true, host.result("middle down"));
        host.sdk.sendMouseMiddle(false, host.result("middle up"));
        host.sdk.sendMouseRight(false, host.result("right up"));
        // The last release is awaited first, and the other three results are then expected in the
        // list.
        assertEquals("right up ok", host.event("right up"));
        assertTrue(host.events.containsAll(Arrays.asList("right down ok", "middle down ok", "middle up ok")));
        // Only the release of the left button reports the input box under the cursor: the login
        // window's account box is at 640,330 on this 1280x720 screen.
        host.sdk.mouseMove(640, 330);
        host.sdk.sendMouseLeft(true, host.result("left down"));
        host.event("left down");
        // The press alone reports no input box.
        assertEquals(null, host.latest("input box"));
        host.sdk.sendMouseLeft(false, host.result("left up"));
        host.event("left up");
        // The release reaches both input-box listeners. The one without arguments gets a hit, and
        // the other is told the box takes input and the login helper is on.
        assertTrue(host.events.containsAll(Arrays.asList("input box hit", "input box true login helper true")));
        // A miss reaches only the listener that hears misses.
        host.clear();
        host.sdk.mouseMove(10, 10);
        host.sdk.sendMouseLeft(true);
        host.sdk.sendMouseLeft(false, host.result("left up"));
        host.event("left up");
        assertTrue(host.events.contains("input box false login helper true"));
        assertFalse(host.events.contains("input box hit"));
    }

    @Test
    public void keysTypeIntoTheFocusedBox() throws Exception {
        // A click on the account box focuses it before typing.
        host.sdk.mouseMove(640, 330);
        host.sdk.sendMouseLeft(true);
        host.sdk.sendMouseLeft(false);
        host.event("input box true");
        host.sdk.sendShiftKey(true, host.result("shift"));
        // This key, typed with shift held, gives the first letter of the expected text.
        host.sdk.sendKeyboardEvent(65, true, null);
        host.sdk.sendKeyboardEvent(65, false, null);
        host.sdk.sendShiftKey(false);
        // Caps lock toggles on its press, not on its release.
        host.sdk.sendKeyboardEvent(20, true, null);
        // Only the release has a result, and it is awaited before caps lock is checked.
        host.sdk.sendKeyboardEvent(20, false, host.result("caps lock"));
        host.event("caps lock");
        assertTrue(desktop.capsLock());
        // A key sequence goes on km: each element becomes a string, as the server reads it.
        host.sdk.sendSeqRawEvents(new JSONArray()
                .put("{\"type\":\"keyboard\",\"key\":66,\"down\":true}")
                .put("{\"type\":\"keyboard\",\"key\":66,\"down\":false}"));
        host.sdk.sendKmEvents("{\"type\":\"keyboard\",\"key\":49,\"down\":true}");
        host.await("typed text", () -> desktop.accountText().equals("AB1"));
        // The last key had no release, so it is still held.
        assertEquals(new HashSet<>(Arrays.asList(49)), desktop.heldKeys());
        // An empty sequence is not sent.
        host.sdk.sendSeqRawEvents(new JSONArray());
        // A later km event still arrives after the empty sequence, as the awaited text shows.
        host.sdk.sendKmEvents("{\"type\":\"keyboard\",\"key\":67,\"down\":true}");
        host.await("typed text", () -> desktop.accountText().equals("AB1C"));
    }

    @Test
    public void gamepadConnectsSendsAndDisconnects() throws Exception {
        host.sdk.sendGamePadConnected(host.result("connect"));
        // A gamepad key goes down through a raw event after the connect.
        host.sdk.sendRawEvent("{\"type\":\"gamepadkey\",\"key\":4096,\"down\":true}", host.result("raw"));
        host.sdk.sendRawEvent("{\"type\":\"axisleft\",\"x\":100,\"y\":-200}");
        host.event("raw");
        // The stick event has no result, so its own state key is awaited.
        host.await("left stick", () -> desktop.gamepadState().containsKey("axisleft.y"));
        assertTrue(desktop.gamepadConnected());
        assertEquals(Integer.valueOf(1), desktop.gamepadState().get("key4096"));
        assertEquals(Integer.valueOf(-200), desktop.gamepadState().get("axisleft.y"));
        host.sdk.sendGamePadDisconnected(host.result("disconnect"));
        host.event("disconnect");
        assertFalse(desktop.gamepadConnected());
        // Disconnecting clears everything the pad held.
        assertTrue(desktop.gamepadState().isEmpty());
    }
}
