/*
 * Shared plumbing for the engine tests: a Recorder hands out proxies for the listener interfaces
 * and turns every callback into a text line plus its raw arguments, while await and idle drive the
 * Robolectric main looper until such a line or another condition appears. Tests call initialize
 * with a config and a Recorder, then connect, which needs the onOfferCreate line before it can
 * answer. A Recorder keeps its lines for its whole life, so waiting for a line that an earlier run
 * already produced returns at once.
 */
package com.tencent.xbright.lebwebrtcsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.twebrtc.MediaStreamTrack;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import streaming.LebPeer;

/** Test helper: listeners that record their calls, bounded waits on the main looper, the connect steps. */
final class LebTesting {
    private LebTesting() {
    }

    /** Runs the main looper (where the engine posts its callbacks by default) until the condition holds, at most 15 s. */
    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        // The condition is tested before any idling, so one that already holds returns without
        // running the looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
        }
        // Checked again after the loop, so a condition met during the last idle still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    static void idle(long ms) {
        // Drains the looper, sleeps so background threads can progress, then drains again to run
        // whatever they posted meanwhile.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the track is enabled (the stand-in track keeps it in a field that the engine never reads back). */
    static boolean enabled(MediaStreamTrack track) {
        try {
            Field enabled = MediaStreamTrack.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            return enabled.getBoolean(track);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static LEBWebRTCVideoSink countingSink(AtomicInteger frames, AtomicInteger lastWidth) {
        return frame -> {
            // The width is set before the count rises, so a test that sees the count move also
            // sees that frame's width or a newer one.
            lastWidth.set(frame.getRotatedWidth());
            frames.incrementAndGet();
        };
    }

    static LEBWebRTCEngineImpl initialize(LEBWebRTCEngineConfig config, Recorder recorder) {
        // The cast reaches the package fields the tests assert on; null means the caller supplies
        // no EglBase.
        LEBWebRTCEngineImpl engine = (LEBWebRTCEngineImpl) LEBWebRTCEngineImpl.create(RuntimeEnvironment.getApplication(), null);
        assertTrue(engine.initialize(config, recorder.listeners()));
        return engine;
    }

    /** start → onOfferCreate → the peer's answer → setRemoteSDP → onConnect; returns the offer. */
    static String connect(LEBWebRTCEngine engine, Recorder recorder, LebPeer peer) {
        assertTrue(engine.start());
        // Also matches an earlier onOfferCreate, so a second connect on the same Recorder does not
        // wait for a new offer.
        recorder.await("onOfferCreate");
        String offer = (String) recorder.lastArgs.get("onOfferCreate")[0];
        engine.setRemoteSDP(peer.answer(offer));
        recorder.await("onConnect");
        return offer;
    }

    /** Implements the four listener interfaces; records each call as "name arg arg" (texts with line breaks left out). */
    static final class Recorder implements InvocationHandler {
        final List<String> calls = new CopyOnWriteArrayList<>();
        final Map<String, Object[]> lastArgs = new ConcurrentHashMap<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            StringBuilder call = new StringBuilder(method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                // For example onRemoteResolutionChanged(640, 360) becomes
                // "onRemoteResolutionChanged 640 360"; an SDP text is left out of the line but
                // stays in lastArgs.
                if (!(arg instanceof String && ((String) arg).contains("\n"))) {
                    call.append(' ').append(arg);
                }
            }
            // Only the latest arguments per method name are kept, replacing earlier ones.
            lastArgs.put(method.getName(), args == null ? new Object[0] : args);
            calls.add(call.toString());
            return null;
        }

        <T> T as(Class<T> iface) {
            // Each interface gets its own proxy, but all share this handler, so calls from the
            // four listeners land in one ordered list.
            return iface.cast(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, this));
        }

        LEBWebRTCEngineListeners listeners() {
            return new LEBWebRTCEngineListeners(as(LEBWebRTCEngineListeners.ConnectionStateListener.class),
                    as(LEBWebRTCEngineListeners.PlaybackListener.class),
                    as(LEBWebRTCEngineListeners.PublishListener.class),
                    as(LEBWebRTCEngineListeners.PublishStatsListener.class));
        }

        int count(String call) {
            int n = 0;
            for (String c : calls) {
                // Exact match: "onConnect" does not count "onConnectFailed ..." lines.
                if (c.equals(call)) {
                    n++;
                }
            }
            return n;
        }

        void await(String call) {
            try {
                LebTesting.await(() -> calls.contains(call), call);
            } catch (AssertionError e) {
                // Adds the recorded calls to the timeout message.
                throw new AssertionError(e.getMessage() + ", had " + calls);
            }
        }
    }
}
