/*
 * Builds mobile and PC SDK instances on a Robolectric activity and waits for onInitSuccess to hand
 * over a client session. That session is Base64-encoded JSON, so the tests decode it and inspect
 * its SDP offer. Other tests pass server sessions to start() and compare the onInitFailure codes
 * the Listener records. idleUntil keeps the main looper running while the tests wait, so callbacks
 * posted there are delivered.
 */
package com.tencent.tcgsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.tencent.tcgsdk.api.mobile.Configuration;
import com.tencent.tcgsdk.api.mobile.ITcgMobileListener;
import com.tencent.tcgsdk.api.mobile.MobileSurfaceView;
import com.tencent.tcgsdk.api.mobile.MobileTcgSdk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Building the SDK as the app does gives a client session made from the engine's offer; starting
 * it with a server session the core refuses gives onInitFailure. The SDK is a library, so a plain
 * Application hosts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkInitTest {
    private Activity activity;

    /**
     * Keeps only the client session and the list of failure codes; the connection and frame
     * callbacks do nothing here.
     */
    static final class Listener implements ITcgMobileListener {
        String clientSession;
        final List<Integer> initFailures = new ArrayList<>();

        @Override public void onInitSuccess(String session) { clientSession = session; }
        @Override public void onInitFailure(int code) { initFailures.add(code); }
        @Override public void onConnectionSuccess() { }
        @Override public void onConnectionFailure(int code, String msg) { }
        @Override public void onConnectionTimeout() { }
        @Override public void onDrawFirstFrame() { }
        @Override public void onConfigurationChanged(Configuration config) { }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls for up to 5 s, idling the main looper on each round so posted callbacks run, then
     * fails with "timed out" if the condition never held.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The client session is Base64 without line breaks over UTF-8 JSON; decoding reverses both
     * layers.
     */
    private static JSONObject decode(String clientSession) throws Exception {
        return new JSONObject(new String(Base64.decode(clientSession, Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    /**
     * Returns only after the client session has arrived, so callers can use listener.clientSession
     * straight away.
     */
    private ITcgSdkBase initMobile(Listener listener) throws InterruptedException {
        MobileSurfaceView view = new MobileSurfaceView(activity);
        ITcgSdkBase sdk = new MobileTcgSdk.Builder(activity, 1234L, listener, view.getViewRenderer())
                .logLevel(LogLevel.INFO).build();
        idleUntil(() -> listener.clientSession != null);
        return sdk;
    }

    @Test
    public void mobileSdkGivesClientSessionFromItsOffer() throws Exception {
        Listener listener = new Listener();
        ITcgSdkBase sdk = initMobile(listener);
        JSONObject session = decode(listener.clientSession);
        assertEquals("Android", session.getString("sdkType"));
        assertEquals("1.2.4.24", session.getString("sdkVersion"));
        String sdp = session.getString("sdp");
        // Data channels on, local audio and video off: one data section, audio and video only received.
        assertTrue(sdp.contains("m=application"));
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of occurrences: two "a=recvonly" give three pieces, hence 2.
        assertEquals(2, sdp.split("a=recvonly", -1).length - 1);
        assertFalse(sdp.contains("a=sendrecv"));
        // Some fmtp line for payload 111 has to end its parameters with stereo=1 right before the
        // CRLF.
        assertTrue(Pattern.compile("a=fmtp:111 [^\r]*;stereo=1\r\n").matcher(sdp).find());
        // Unified Plan: numbered mids.
        assertTrue(sdp.contains("a=mid:0"));
        assertFalse(session.getBoolean("isPlanB"));
        Matcher rtpmap = Pattern.compile("a=rtpmap:(\\d+) H264/").matcher(sdp);
        assertTrue(rtpmap.find());
        // The session's payloadType has to equal the first H264 rtpmap number in the SDP, and its
        // profile has to equal that payload's fmtp parameters.
        assertEquals(Integer.parseInt(rtpmap.group(1)), session.getInt("payloadType"));
        Matcher fmtp = Pattern.compile("a=fmtp:" + rtpmap.group(1) + " ([^\r]*)").matcher(sdp);
        assertTrue(fmtp.find());
        assertEquals(fmtp.group(1), session.getString("profile"));
        sdk.stop();
    }

    @Test
    public void pcSdkGivesClientSessionWithGameViewRenderer() throws Exception {
        Listener listener = new Listener();
        GameView view = new GameView(activity);
        ITcgSdk sdk = new TcgSdk2.Builder(activity, 1234L, listener, view.getViewRenderer()).build();
        idleUntil(() -> listener.clientSession != null);
        JSONObject session = decode(listener.clientSession);
        assertEquals("Android", session.getString("sdkType"));
        assertTrue(session.getString("sdp").contains("a=rtpmap:" + session.getInt("payloadType") + " H264/"));
        sdk.stop();
        // A stopped SDK takes no new data-channel handler, and does not throw.
        ((TcgSdk2) sdk).setDataChannelHandler(null);
    }

    @Test
    public void refusedServerSessionsGiveInitFailure() throws Exception {
        // Shows that start accepts Base64 JSON: 4001 is read from the encoded form and reported.
        String codeInBase64 = Base64.encodeToString("{\"code\":4001}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Five server sessions go in: null, text that is not JSON, Base64 JSON with code 4001,
        // plain JSON with retcode 7, and plain JSON with retcode 1.
        String[] sessions = {null, "hello", codeInBase64, "{\"code\":0,\"retcode\":7}", "{\"code\":0,\"retcode\":1}"};
        List<List<Integer>> failures = new ArrayList<>();
        for (String serverSession : sessions) {
            Listener listener = new Listener();
            ITcgSdkBase sdk = initMobile(listener);
            sdk.start(serverSession);
            // The list is stored by reference, so any code reported before the final assertion
            // counts for its session.
            failures.add(listener.initFailures);
            sdk.stop();
        }
        // Reconnection code 1 means the server is busy: nothing is reported.
        assertEquals(Arrays.asList(Arrays.asList(100), Arrays.asList(100), Arrays.asList(4001),
                Arrays.asList(7), Arrays.asList()), failures);
    }

    @Test
    public void secondStartGivesInitFailure100() throws Exception {
        Listener listener = new Listener();
        ITcgSdkBase sdk = initMobile(listener);
        sdk.start("{\"code\":5}");
        sdk.start("{\"code\":5}");
        // The first start reports the session's own code 5; the repeated start reports 100.
        assertEquals(Arrays.asList(5, 100), listener.initFailures);
        sdk.stop();
    }
}
