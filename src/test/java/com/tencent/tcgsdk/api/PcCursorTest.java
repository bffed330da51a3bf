package com.tencent.tcgsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.tencent.tcgsdk.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The remote cursor: its type, style, image, visibility and position, and the local one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PcCursorTest {
    private PcHost host;

    @Before
    public void connect() throws Exception {
        host = PcHost.connect();
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void imagesFollowTypeStyleAndShapeAndAreCached() throws Exception {
        // The GameView asked for the remote system cursor once connected; its image came on cd.
        assertEquals("cursor image 32x32 hotspot 0,0", host.event("cursor image"));
        // Cleared so each awaited "cursor image" is the one caused by the call that follows.
        host.clear();
        host.sdk.setCursorStyle(CursorStyle.HUGE, host.result("style"));
        // HUGE doubles the default 32x32 image to 64x64.
        assertEquals("cursor image 64x64 hotspot 0,0", host.event("cursor image"));
        // Over the login window's account box the cursor is an I-beam, then an arrow again.
        host.clear();
        // 640,330 lies over the account box. The I-beam has its hotspot at the centre, 32,32, of
        // its 64x64 image.
        host.sdk.mouseMove(640, 330);
        assertEquals("cursor image 64x64 hotspot 32,32", host.event("cursor image"));
        host.clear();
        host.sdk.mouseMove(10, 10);
        assertEquals("cursor image 64x64 hotspot 0,0", host.event("cursor image"));
        // Each image was acked once; the arrow came back by its key alone and the client's cache
        // drew it, with no nack.
        List<String> acks = host.session.received("cd");
        // Three acks for the default arrow, the huge arrow and the I-beam. The arrow that came
        // back by key alone adds none.
        assertEquals(3, acks.size());
        assertTrue(acks.get(2).contains("\"data_key\":\"ibeam_64\"") && acks.get(2).contains("\"type\":\"ack\""));
        // Type 0 uses the client's own pointer, so moving over the box afterwards must bring no
        // cursor image.
        host.sdk.setRemoteCursorType(0, host.result("local"));
        host.event("local");
        host.clear();
        host.sdk.mouseMove(640, 330);
        host.sdk.checkCursorPos(host);
        host.event("cursor pos");
        assertEquals(null, host.latest("cursor image"));
    }

    @Test
    public void visibilityAndPosition() throws Exception {
        host.sdk.checkCursorVisibility();
        host.event("cursor showing");
        assertTrue(host.activity.gameView.getRemoteCursorVisibility());
        host.clear();
        host.sdk.setRemoteCursorType(0, host.result("type 0"));
        host.event("cursor hidden");
        assertFalse(host.activity.gameView.getRemoteCursorVisibility());
        // Out of range: nothing is sent and no result comes.
        host.clear();
        // The type 1 result that follows shows type 3's call went by without a result.
        host.sdk.setRemoteCursorType(3, host.result("type 3"));
        host.sdk.setRemoteCursorType(1, host.result("type 1"));
        host.event("type 1");
        host.event("cursor showing");
        assertEquals(null, host.latest("type 3"));
        // The game hides its cursor while the right button is held.
        host.clear();
        host.sdk.sendMouseRight(true);
        host.event("cursor hidden");
        host.sdk.sendMouseRight(false);
        host.event("cursor showing");

        host.sdk.mouseMove(321, 123);
        host.sdk.checkCursorPos(host);
        assertEquals("cursor pos 321,123", host.event("cursor pos"));
    }

    @Test
    public void localCursorWhenTheRemoteSendsNoImage() throws Exception {
        // A separate view given its resolution, desktop and visibility directly: a 1280x720 remote
        // in a 640x360 view, with no image ever sent.
        GameView view = new GameView(host.activity);
        host.activity.addContentView(view, new android.view.ViewGroup.LayoutParams(640, 360));
        host.await("layout", () -> view.getWidth() == 640);
        view.onResolutionChange(0, 0, 1280, 720);
        view.onDesktop(0, 0, 1280, 720, true);
        view.onCursorVisibility(true);
        host.await("the local cursor", () -> cursorView(view) != null);
        BitmapDrawable drawn = (BitmapDrawable) cursorView(view).getBackground();
        BitmapDrawable local = (BitmapDrawable) host.activity.getResources().getDrawable(R.drawable.cursor, null);
        assertNotNull(drawn.getBitmap());
        // The drawn bitmap has the width of the bundled cursor drawable.
        assertEquals(local.getBitmap().getWidth(), drawn.getBitmap().getWidth());
    }

    /**
     * Picks the child whose class is exactly View, not a subclass. Returns null when there is
     * none.
     */
    private static View cursorView(GameView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getClass() == View.class) {
                return view.getChildAt(i);
            }
        }
        return null;
    }
}
