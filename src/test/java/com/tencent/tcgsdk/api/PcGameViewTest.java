/*
 * Drives a PC game view through a live session and checks what the remote desktop receives.
 * connect builds the host with either view kind and waits for the remote cursor to show. touch
 * builds multi-pointer touchscreen events and dispatches them to the view, and tapAndWait pairs a
 * down and an up with a wait on the desktop's cursor position. Each test reads remote state
 * (cursor, held keys, gamepad state, km messages, mouse button requests) through host.await, since
 * input reaches the desktop only while the main looper runs. The @After method stops the SDK and
 * both servers after every test.
 */
package com.tencent.tcgsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.tcgsdk.core.StatsOverlay;

import cloudgame.PcDesktop;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;

/** GameView and TextureGameView: frames, scale types, touch in each cursor type, pinch, keys, gamepad, debug view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PcGameViewTest {
    private PcHost host;
    private PCGameView<?> view;
    private PcDesktop desktop;

    /**
     * Every test calls this first; waiting for the "cursor showing" event means the touches that
     * follow start only after that callback arrived.
     */
    private void connect(boolean texture) throws Exception {
        host = PcHost.connect(texture, false, builder -> { });
        view = host.activity.gameView;
        desktop = host.session.pc;
        host.event("cursor showing");
    }

    @After
    public void close() {
        host.close();
    }

    /** One touch event at these points (x0, y0, x1, y1, ...), one pointer for each pair. */
    private void touch(int action, float... xy) {
        // The pointer count is the number of coordinate pairs, so an odd trailing value is
        // ignored. Ids run 0, 1, ... in pair order, so a later event keeps the same finger on the
        // same id.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime. The touchscreen source makes the
        // view treat this as a finger touch. The caller puts any pointer index in the high bits of
        // action.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Taps and waits for the remote cursor to land within two pixels of the point. */
    private void tapAndWait(float x, float y, float remoteX, float remoteY) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // On timeout the assertion is rethrown with the actual and the expected positions, so a
        // failed mapping shows how far off it was.
        try {
            host.await("the remote cursor", () ->
                    Math.abs(desktop.cursorX() - remoteX) <= 2 && Math.abs(desktop.cursorY() - remoteY) <= 2);
        } catch (AssertionError e) {
            throw new AssertionError("the remote cursor is at " + desktop.cursorX() + "," + desktop.cursorY()
                    + ", not " + remoteX + "," + remoteY, e);
        }
    }

    @Test
    public void textureViewRendersAndEachScaleTypeMapsTouches() throws Exception {
        connect(true);
        assertEquals("resolution 0x0 -> 1280x720", host.event("resolution"));
        // Sizes are read as floats so the divisions below keep their fractions.
        float w = view.getWidth();
        float h = view.getHeight();
        // The view is narrower than 16:9, the aspect of the 1280x720 remote screen, and the
        // expected mappings below depend on that.
        assertTrue(w / h < 16f / 9);
        // Fit (the default): the video sits in the middle with bars above and below; a touch on
        // the upper bar lands on the remote screen's top edge.
        tapAndWait(w / 2, h / 4, 640, 0);
        // A captured mouse's move past the left edge stops there, so a move back starts from it.
        view.moveDelta(-5000, 0);
        // A quarter of the view width should move the remote cursor a quarter of 1280, that is
        // 320, starting from the edge at 0.
        view.moveDelta(w / 4, 0);
        host.await("the cursor back from the edge", () -> Math.abs(desktop.cursorX() - 320) <= 2);
        // Fill: the video is stretched over the view.
        view.setScaleType(ScaleType.ASPECT_FILL);
        // The new scale type takes effect on the next layout, so the tap waits until no layout is
        // pending.
        host.await("layout", () -> !view.isLayoutRequested());
        // Stretched over the view, a quarter of the height maps to a quarter of 720, which is 180,
        // and the middle maps to 640.
        tapAndWait(w / 2, h / 4, 640, 180);
        // Crop: the video fills the height and its sides are cut off.
        view.setScaleType(ScaleType.ASPECT_CROP);
        host.await("layout", () -> !view.isLayoutRequested());
        // With the height filled, the video is h * 16 / 9 wide and centred, so (videoWidth - w) /
        // 2 of it is cut off on the left. For a 480x800 view, videoWidth is about 1422.2 and the
        // cut is about 471.1, so x = 120 maps to 1280 * 591.1 / 1422.2, about 532.
        float videoWidth = h * 16 / 9;
        tapAndWait(w / 4, h / 4, 1280 * (w / 4 + (videoWidth - w) / 2) / videoWidth, 180);
    }

    @Test
    public void cursorTypesTapsAndPinch() throws Exception {
        connect(false);
        float w = view.getWidth();
        float h = view.getHeight();
        // In the default mode the middle of the view maps to the middle of the remote screen.
        tapAndWait(w / 2, h / 2, 640, 360);
        // A tap gives a press and a release, hence two left-button requests.
        host.await("a click", () -> host.session.requests("mouseleft").size() == 2);
        // With a tap listener a tap waits out the double-tap time; a second tap inside it is a
        // double tap, which clicks nothing.
        view.setOnGameViewTapListener(new IOnGameViewTapListener() {
            @Override
            public boolean onTapPressed() {
                host.add("tap pressed");
                return false;
            }

            @Override
            public boolean onTapReleased() {
                host.add("tap released");
                return false;
            }

            @Override
            public void onDoubleTap() {
                host.add("double tap");
            }
        });
        // Two quick taps on the same spot make a double tap.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, w / 2, h / 2);
            touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        }
        host.event("double tap");
        touch(MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        // The single tap is held back for the double-tap time, so its release callback is awaited
        // before the click is checked.
        host.event("tap released");
        assertTrue(host.events.contains("tap pressed"));
        // Four left-button requests are two clicks in all: the first tap's and this one's. The
        // double tap added none.
        host.await("the tap's click", () -> host.session.requests("mouseleft").size() == 4);
        int clicks = 4;
        // No cursor: touches send nothing.
        view.setCursorType(CursorType.NO_CURSOR);
        // The count of km messages before these touches; it is compared after the relative move
        // below.
        int km = host.session.received("km").size();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        // Relative move: a drag moves the cursor by the drag, scaled by the sensitivity, and clicks nothing.
        view.setCursorType(CursorType.RELATIVE_MOVE);
        view.setMoveSensitivity(2f);
        touch(MotionEvent.ACTION_DOWN, w / 2, h / 2);
        touch(MotionEvent.ACTION_MOVE, w / 2 + 10, h / 2);
        touch(MotionEvent.ACTION_UP, w / 2 + 10, h / 2);
        // The drag is 10 view pixels to the right at sensitivity 2, and the cursor starts at 640
        // from the earlier taps, so passing 640 shows it moved.
        host.await("a relative move", () -> desktop.cursorX() > 640);
        // The drag must not add any left-button request to the four counted so far.
        assertEquals(clicks, host.session.requests("mouseleft").size());
        assertTrue(host.session.received("km").size() > km);
        // Relative touch: a tap clicks the set button where the cursor is, and is heard.
        view.setCursorType(CursorType.RELATIVE_TOUCH);
        view.setTouchClickKey(CursorType.TouchClickKey.MOUSE_RIGHT);
        view.setOnGameViewTouchListener(new IOnGameViewTouchListener() {
            @Override
            public void onTap() {
                host.add("relative tap");
            }

            @Override
            public void onLongPress() {
                host.add("long press");
            }
        });
        touch(MotionEvent.ACTION_DOWN, w / 2, h / 2);
        Thread.sleep(40);
        touch(MotionEvent.ACTION_UP, w / 2, h / 2);
        host.event("relative tap");
        // With the right button set above, one tap gives a press and a release, which are two
        // right-button requests.
        host.await("a right click", () -> host.session.requests("mouseright").size() == 2);

        // Two fingers spreading apart zoom the view in around their middle.
        view.setOnPinchZoomListener(new IPinchZoomListener() {
            @Override
            public void onPivot(float x, float y) {
                host.add("pivot " + (int) x + "," + (int) y);
            }

            @Override
            public void onScale(float x, float y) {
                host.add("scale " + x);
            }
        });
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // Pointer index 1 goes into the action's index bits, so this is the second finger going
        // down, 20 pixels right of the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 120, 200);
        // The fingers spread from 20 to 160 pixels apart, a gain of 140, and their middle moves
        // from 110 to 120.
        touch(MotionEvent.ACTION_MOVE, 40, 200, 200, 200);
        // Lifting the second finger ends the pinch and leaves the first finger at 40,200.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 200, 200, 200);
        // The finger left after the pinch moves without moving the cursor.
        host.sdk.sendMouseScroll(1, host.result("pinched"));
        host.event("pinched");
        long moves = host.session.received("km").stream().filter(m -> m.contains("move")).count();
        touch(MotionEvent.ACTION_MOVE, 20, 200);
        touch(MotionEvent.ACTION_UP, 20, 200);
        host.sdk.sendMouseScroll(1, host.result("lifted"));
        host.event("lifted");
        // The count of move messages is unchanged, so the finger left after the pinch sent no
        // cursor moves.
        assertEquals(moves, host.session.received("km").stream().filter(m -> m.contains("move")).count());
        // The pivot is the middle of the fingers after the spread, 120,200.
        assertEquals("pivot 120,200", host.event("pivot"));
        // The expected scale is 1 plus the spread divided by the view width. For a width of 700
        // that is 1 + 140 / 700 = 1.2.
        assertEquals(1f + 140f / w, view.getScaleX(), 1e-4);
        // The listener was told the same scale the view now has.
        assertEquals("scale " + view.getScaleX(), host.event("scale"));
        view.resetScaling();
        assertEquals(1f, view.getScaleX(), 0f);
    }

    @Test
    public void keysAndGamepad() throws Exception {
        connect(false);
        // The key stays in the desktop's held set until the matching key up empties it.
        view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        host.await("key held", () -> desktop.heldKeys().contains(KeyEvent.KEYCODE_A));
        view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        host.await("key released", () -> desktop.heldKeys().isEmpty());

        // The gamepad is declared connected, and its result is awaited before the first button is
        // sent.
        host.sdk.sendGamePadConnected(host.result("pad"));
        host.event("pad ok");
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // The test expects BUTTON_A to appear in the gamepad state as key4096 with value 1.
        host.await("button A", () -> Integer.valueOf(1).equals(desktop.gamepadState().get("key4096")));

        // A device with gamepad and joystick sources. Its id 7 matches the device id passed to
        // obtain below.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // One pointer carrying hat X, left stick and gas values.
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, -1f);
        coords[0].setAxisValue(MotionEvent.AXIS_GAS, 1f);
        long now = SystemClock.uptimeMillis();
        MotionEvent motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 7, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
        ((ShadowInputEvent) Shadow.extract(motion)).setDevice(pad);
        assertTrue(view.onGenericMotionEvent(motion));
        // rt.x is awaited as the sign that this event's axes reached the desktop; the other values
        // are checked after it.
        host.await("the stick, the d-pad and the trigger", () -> desktop.gamepadState().containsKey("rt.x"));
        assertEquals(Integer.valueOf(1), desktop.gamepadState().get("key8"));
        // Stick X of 0.5 is expected as 16383 and stick Y of -1 as 32767, with the sign of Y
        // reversed. Full gas is expected as 255.
        assertEquals(Integer.valueOf(16383), desktop.gamepadState().get("axisleft.x"));
        assertEquals(Integer.valueOf(32767), desktop.gamepadState().get("axisleft.y"));
        assertEquals(Integer.valueOf(255), desktop.gamepadState().get("rt.x"));
    }

    @Test
    public void debugViewShowsTheStats() throws Exception {
        connect(false);
        StatsOverlay overlay = null;
        // If several children are StatsOverlay, the loop keeps the last one.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof StatsOverlay) {
                overlay = (StatsOverlay) view.getChildAt(i);
            }
        }
        assertNotNull(overlay);
        // The overlay stays hidden until the debug view is enabled.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        view.enableDebugView(true);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // overlay is reassigned in the loop, so the lambda needs this effectively final copy.
        StatsOverlay shown = overlay;
        host.await("stats on the overlay", () -> shown.bottomView.getText().toString().contains("Resolution:1280x720"));
        // Read after the awaited resolution line, so it checks the same stats text.
        assertTrue(shown.bottomView.getText().toString().contains("ServerIp: 127.0.0.1"));
    }
}
