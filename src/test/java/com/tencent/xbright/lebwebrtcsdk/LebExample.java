/*
 * Plays a stream from a local LebPeer through the LEB engine. The engine creates an offer, the
 * peer answers it, and once the engine connects its frames go into a counting sink. Stop and
 * release then make the peer see a bye. The listeners print each callback and set the volatile
 * fields that await polls; await idles the main looper between checks so callbacks posted there
 * can run.
 */
package com.tencent.xbright.lebwebrtcsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import streaming.LebPeer;

/**
 * The README's example: plays a remote stream from a loopback peer stand-in through the engine,
 * printing each callback. Run it with
 * mvn -q test -Dtest=LebExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LebExample {
    /**
     * Set from callbacks and read by the polling loop, so each is volatile.
     */
    private volatile String offer;
    private volatile boolean connected;
    private volatile boolean firstFrame;
    /**
     * Incremented in the sink and read by the test thread.
     */
    private final AtomicInteger frames = new AtomicInteger();

    @Test
    public void run() throws Exception {
        // try-with-resources closes the peer even when a wait times out.
        try (LebPeer peer = new LebPeer(640, 360, 30)) {
            print("peer listening on 127.0.0.1:" + peer.getPort());

            LEBWebRTCEngine engine = LEBWebRTCEngineImpl.create(RuntimeEnvironment.getApplication(), null);
            LEBWebRTCVideoSink sink = frame -> {
                // Only the first frame's size is printed, which keeps the output short.
                if (frames.incrementAndGet() == 1) {
                    print("LEBWebRTCVideoSink.onFrame " + frame.getRotatedWidth() + "x" + frame.getRotatedHeight());
                }
            };
            LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
            config.setPlaybackParams(new LEBWebRTCPlaybackParameters.Builder(sink).setEnableHwDecoder(true).create());
            config.setLoggingSeverity(LEBWebRTCEngineConfig.LOG_WARNING);
            config.setLoggable((tag, severity, message) -> print("log " + severity + " " + tag + ": " + message));
            LEBWebRTCEngineListeners listeners = new LEBWebRTCEngineListeners(new ConnectionPrinter(), new PlaybackPrinter(), null, null);

            // Without a handler, the callbacks come on this thread's looper (the main looper here).
            print("initialize: " + engine.initialize(config, listeners));
            print("start: " + engine.start());
            // The offer arrives through onOfferCreate after start.
            await(() -> offer != null, "offer");

            String answer = peer.answer(offer);
            print("peer answer:\n" + answer.trim());
            // Handing over the peer's answer is what lets the connection form.
            engine.setRemoteSDP(answer);
            await(() -> connected, "connection");
            await(() -> firstFrame, "first frame");
            await(() -> frames.get() >= 10, "10 frames");
            print("frames rendered: " + frames.get() + ", frames the peer sent: " + peer.getFramesSent());

            engine.stop();
            print("stop");
            // Stop comes before release, and only after both does the test wait for the peer to
            // see the engine leave.
            engine.release();
            await(peer::isByeReceived, "peer sees the engine leave");
            print("release; the peer saw the engine leave");
        }
    }

    private void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Each wait has its own 15 s limit.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static void print(String line) {
        System.out.println("[LebExample] " + line);
    }

    /**
     * Only onOfferCreate and onConnect change state; a failed or dropped connection is just
     * printed and shows up as a timed-out wait.
     */
    private class ConnectionPrinter implements LEBWebRTCEngineListeners.ConnectionStateListener {
        @Override
        public void onOfferCreate(String sdp) {
            print("onOfferCreate:\n" + sdp.trim());
            offer = sdp;
        }

        @Override
        public void onConnect() {
            print("onConnect");
            connected = true;
        }

        @Override
        public void onConnectFailed(LEBWebRTCEngineListeners.ConnectionState state) {
            print("onConnectFailed " + state);
        }

        @Override
        public void onDisconnect() {
            print("onDisconnect");
        }
    }

    /**
     * Only onFirstFrameRendered sets a flag; the audio and resolution callbacks are printed and
     * nothing more.
     */
    private class PlaybackPrinter implements LEBWebRTCEngineListeners.PlaybackListener {
        @Override
        public void onFirstFrameRendered() {
            print("onFirstFrameRendered");
            firstFrame = true;
        }

        @Override
        public void onRemoteFirstPacketReceived(LEBWebRTCEngineListeners.MediaType mediaType) {
            print("onRemoteFirstPacketReceived " + mediaType);
        }

        @Override
        public void onAudioTrackInitError(String msg) {
            print("onAudioTrackInitError " + msg);
        }

        @Override
        public void onAudioTrackStartError(String msg) {
            print("onAudioTrackStartError " + msg);
        }

        @Override
        public void onAudioTrackError(String msg) {
            print("onAudioTrackError " + msg);
        }

        @Override
        public void onAudioTrackStart() {
            print("onAudioTrackStart");
        }

        @Override
        public void onAudioTrackStop() {
            print("onAudioTrackStop");
        }

        @Override
        public void onRemoteResolutionChanged(int w, int h) {
            print("onRemoteResolutionChanged " + w + "x" + h);
        }
    }
}
