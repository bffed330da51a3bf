/*
 * Runs a playback-only engine against a LebPeer sending 640 by 360 video, covering the offer and
 * answer, frames at the sink, the listener callbacks, pausing and resuming, the playback enable
 * flags and the checks in initialize. setUp builds a fresh peer and engine for each test and
 * tearDown releases both, so a test may release the engine itself beforehand. Remote tracks are
 * inspected with enabled, and timing relies on await and idle.
 */
package com.tencent.xbright.lebwebrtcsdk;

import static com.tencent.xbright.lebwebrtcsdk.LebTesting.await;
import static com.tencent.xbright.lebwebrtcsdk.LebTesting.connect;
import static com.tencent.xbright.lebwebrtcsdk.LebTesting.enabled;
import static com.tencent.xbright.lebwebrtcsdk.LebTesting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.twebrtc.EglBase;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import streaming.LebPeer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackTest {
    private final LebTesting.Recorder recorder = new LebTesting.Recorder();
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicInteger width = new AtomicInteger();
    private LebPeer peer;
    private LEBWebRTCEngineImpl engine;

    @Before
    public void setUp() throws Exception {
        peer = new LebPeer(640, 360, 50);
        LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
        config.setPlaybackParams(new LEBWebRTCPlaybackParameters.Builder(LebTesting.countingSink(frames, width)).create());
        engine = LebTesting.initialize(config, recorder);
    }

    @After
    public void tearDown() {
        engine.release();
        peer.close();
    }

    @Test
    public void offerAnswerConnectAndRemoteVideoReachTheSink() {
        String offer = connect(engine, recorder, peer);
        // A playback-only engine offers to receive audio and video and to send nothing.
        assertTrue(offer.contains("m=audio") && offer.contains("m=video") && offer.contains("a=recvonly"));
        assertFalse(offer.contains("a=sendrecv"));

        await(() -> frames.get() >= 5, "frames at the sink");
        // The sink sees the rotated width of the peer's 640 by 360 frames.
        assertEquals(640, width.get());
        recorder.await("onFirstFrameRendered");
        assertTrue(recorder.calls.contains("onRemoteResolutionChanged 640 360"));
        assertTrue(recorder.calls.contains("onRemoteFirstPacketReceived MEDIATYPE_VIDEO"));
        // Gives late duplicate callbacks time to arrive before they are counted.
        idle(100);
        assertEquals(1, recorder.count("onFirstFrameRendered"));
        assertEquals(1, recorder.count("onRemoteResolutionChanged 640 360"));
    }

    @Test
    public void stopPausesPlaybackStartResumesItReleaseLeaves() {
        connect(engine, recorder, peer);
        await(() -> frames.get() > 0, "frames at the sink");
        engine.stop();
        // Checked right after stop with no idle, so stop disables both remote tracks
        // synchronously.
        assertFalse(enabled(engine.mRemoteVideoTrack));
        assertFalse(enabled(engine.mRemoteAudioTrack));
        // The first idle lets frames already in flight land; the next 300 ms must add none.
        idle(100);
        int stopped = frames.get();
        idle(300);
        assertEquals(stopped, frames.get());

        assertTrue(engine.start());
        await(() -> frames.get() > stopped, "frames after start");
        // start after stop resumes the same connection rather than creating a new offer.
        assertEquals(1, recorder.count("onOfferCreate"));

        engine.release();
        // Release tells the peer the engine leaves; afterwards start fails and a second release is
        // allowed.
        await(peer::isByeReceived, "the peer sees the engine leave");
        assertFalse(engine.start());
        engine.release();
    }

    @Test
    public void playbackEnableFlagsActOnTheRemoteTracks() {
        // Chosen before the remote tracks exist: they arrive with it.
        engine.setEnableAudioPlayback(false);
        connect(engine, recorder, peer);
        // The audio flag chosen before connecting applies to the remote audio track once it
        // arrives, leaving video enabled.
        assertFalse(enabled(engine.mRemoteAudioTrack));
        assertTrue(enabled(engine.mRemoteVideoTrack));

        engine.setEnableVideoPlayback(false);
        assertFalse(enabled(engine.mRemoteVideoTrack));
        idle(100);
        int disabled = frames.get();
        idle(300);
        assertEquals(disabled, frames.get());

        engine.setEnableVideoPlayback(true);
        engine.setEnableAudioPlayback(true);
        assertTrue(enabled(engine.mRemoteAudioTrack));
        await(() -> frames.get() > disabled, "frames after enabling video");
    }

    @Test
    public void aBadAnswerOrALostPeerIsReported() {
        assertTrue(engine.start());
        recorder.await("onOfferCreate");
        engine.setRemoteSDP("not an sdp");
        // The failure carries STATE_OFFER_CREATED; the session stays open, so the same offer can
        // still be answered below.
        recorder.await("onConnectFailed STATE_OFFER_CREATED");

        engine.setRemoteSDP(peer.answer((String) recorder.lastArgs.get("onOfferCreate")[0]));
        recorder.await("onConnect");
        peer.close();
        recorder.await("onDisconnect");
        // Losing the peer gives onDisconnect followed by a second onConnectFailed, matched by
        // prefix whatever state it carries.
        await(() -> recorder.calls.stream().filter(c -> c.startsWith("onConnectFailed")).count() == 2, "the failure after the disconnect");
    }

    @Test
    public void initializeRefusesAnInvalidConfigAndASecondCall() {
        LEBWebRTCEngine other = LEBWebRTCEngineImpl.create(RuntimeEnvironment.getApplication(), null);
        // A config with neither playback nor publish parameters is refused, as is a null playback
        // sink, and start fails on an engine whose initialize failed.
        assertFalse(other.initialize(new LEBWebRTCEngineConfig(), recorder.listeners()));
        LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
        config.setPlaybackParams(new LEBWebRTCPlaybackParameters.Builder(null).create());
        assertFalse(other.initialize(config, recorder.listeners()));
        assertFalse(other.start());

        // An engine already initialized refuses a second initialize, even with its own valid
        // config.
        assertFalse(engine.initialize(engine.mRtcEngineConfig, recorder.listeners()));
    }

    @Test
    public void initializeAgainAfterReleaseConnectsAgainAndKeepsACallersEglContext() throws Exception {
        connect(engine, recorder, peer);
        engine.release();
        peer.close();
        // The old peer is closed, so the second connection needs a new one.
        peer = new LebPeer(640, 360, 50);
        assertTrue(engine.initialize(engine.mRtcEngineConfig, recorder.listeners()));
        assertTrue(engine.start());
        // Counts are used because the Recorder still holds the first run's lines, which
        // recorder.await would match at once.
        await(() -> recorder.count("onOfferCreate") == 2, "a second offer");
        engine.setRemoteSDP(peer.answer((String) recorder.lastArgs.get("onOfferCreate")[0]));
        await(() -> recorder.count("onConnect") == 2, "a second connection");

        AtomicBoolean released = new AtomicBoolean();
        // Records whether the engine ever releases an EglBase it was given.
        EglBase callers = new EglBase() {
            @Override
            public void release() {
                released.set(true);
            }
        };
        LEBWebRTCEngine other = LEBWebRTCEngineImpl.create(RuntimeEnvironment.getApplication(), callers);
        assertTrue(other.initialize(engine.mRtcEngineConfig, recorder.listeners()));
        other.release();
        assertTrue(other.initialize(engine.mRtcEngineConfig, recorder.listeners()));
        // After a release and a new initialize the engine still shares the caller's context, and
        // its release never frees the caller's EglBase.
        assertSame(callers.getEglBaseContext(), other.getSharedContext());
        other.release();
        assertFalse(released.get());
    }
}
