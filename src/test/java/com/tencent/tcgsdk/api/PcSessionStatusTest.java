/*
 * Checks session-level controls of the PC SDK against a PcHost: repeated pause and resume,
 * stream-profile range checks and the low-fps listener, volume clamping, and the desktop,
 * resolution, reconnect and idle callbacks. Each test connects its own host, some through the
 * three-argument connect with a builder change, and close() releases it.
 */
package com.tencent.tcgsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Pause and resume, the stream profile, volume and the session's status listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PcSessionStatusTest {
    private PcHost host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void pauseAndResumeOnce() throws Exception {
        host = PcHost.connect();
        host.sdk.pause(host.result("pause"));
        host.sdk.pause(host.result("pause again"));
        // The second pause is refused with this exact text while the first one goes ahead.
        assertEquals("pause again failed: The game is already paused!", host.event("pause again"));
        host.event("pause ok");
        host.event("input disabled true");
        // Frame count taken while paused; after resume the test waits until it grows, which shows
        // the stream really restarted.
        int frames = host.session.framesSent();
        host.sdk.resume(host.result("resume"));
        host.event("resume ok");
        host.event("input disabled false");
        host.await("frames again", () -> host.session.framesSent() > frames);
        host.sdk.resume(host.result("resume again"));
        assertEquals("resume again failed: game is no paused.", host.event("resume again"));
    }

    @Test
    public void streamProfileSetsTheFrameRateAndLowFpsIsHeard() throws Exception {
        // Threshold of 20 fps, which is the bound the later stats checks compare against.
        host = PcHost.connect(false, false, builder -> builder.lowFpsThreshold(20, 1));
        // Out of range: refused without a call to the server or the callback.
        host.sdk.setStreamProfile(5, 1, 3, host.result("5 fps"));
        host.sdk.setStreamProfile(30, 1, 5, BitrateUnit.KB, host.result("1 KB"));
        host.clear();
        host.sdk.setStreamProfile(10, 1, 3, host.result("10 fps"));
        host.event("10 fps ok");
        assertEquals("low fps", host.event("low fps"));
        // The low-fps event is backed by the stats the host last received.
        assertTrue(host.stats.fps < 20);
        host.sdk.setStreamProfile(30, 1000, 5000, BitrateUnit.KB, host.result("30 fps"));
        host.event("30 fps ok");
        host.await("30 fps", () -> host.stats.fps > 20);
        // latest returns null when no event carries the label, so neither refused call ever
        // reported back.
        assertEquals(null, host.latest("5 fps"));
        assertEquals(null, host.latest("1 KB"));
    }

    @Test
    public void volumeIsKeptWithinZeroToTen() throws Exception {
        host = PcHost.connect();
        host.sdk.setVolume(3f);
        assertEquals(3f, host.sdk.getVolume(), 0f);
        // 12 is clamped down to 10 and -1 up to 0, as the next assertions read back.
        host.sdk.setVolume(12f);
        assertEquals(10f, host.sdk.getVolume(), 0f);
        host.sdk.setVolume(-1f);
        assertEquals(0f, host.sdk.getVolume(), 0f);
    }

    @Test
    public void desktopResolutionReconnectAndIdle() throws Exception {
        // Idle time of 2000 ms, which the last assertion measures against.
        host = PcHost.connect(false, false, builder -> builder.idleTimeMs(2000));
        assertEquals("desktop 0,0 1280x720 cursor hidden", host.event("desktop"));
        // Switching the remote screen to 1920x1080 must raise both a resolution event naming the
        // old and new sizes and a new desktop event.
        host.session.changeScreen(1920, 1080, "landscape");
        assertEquals("resolution 1280x720 -> 1920x1080", host.event("resolution 1280x720"));
        host.event("desktop 0,0 1920x1080");
        host.await("stats of the new frames", () -> host.stats != null && host.stats.frameWidth == 1920);

        host.clear();
        host.sdk.reconnect();
        assertEquals("reconnecting 1", host.event("reconnecting"));
        host.event("connected");
        // The reconnect counts as the session's second connection.
        assertEquals(2, host.session.connections());

        // Idle comes once, idleTimeMs after the last input.
        host.clear();
        // Timestamp taken before the mouse move, so the measured wait includes the whole idle
        // period that follows the input.
        long sent = SystemClock.uptimeMillis();
        host.sdk.mouseMove(1, 1);
        host.event("idle");
        assertTrue(SystemClock.uptimeMillis() - sent >= 2000);
    }
}
