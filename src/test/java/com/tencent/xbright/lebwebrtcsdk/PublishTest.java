/*
 * Exercises the publish side: camera and custom-texture capture, the offer's stream lines, video
 * at the peer, the capture enable flags, camera switching and send statistics. publish() supplies
 * a counting sink as local preview at 640 by 480 and 30 fps, and initialize builds a new peer and
 * engine from the given parameters and a statistics interval in seconds. tearDown releases only
 * when initialize ran; a test that initializes twice releases the first engine itself.
 */
package com.tencent.xbright.lebwebrtcsdk;

import static com.tencent.xbright.lebwebrtcsdk.LebTesting.await;
import static com.tencent.xbright.lebwebrtcsdk.LebTesting.connect;
import static com.tencent.xbright.lebwebrtcsdk.LebTesting.enabled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

import streaming.LebPeer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublishTest {
    private final LebTesting.Recorder recorder = new LebTesting.Recorder();
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicInteger width = new AtomicInteger();
    private LebPeer peer;
    private LEBWebRTCEngineImpl engine;

    private LEBWebRTCPublishParameters.Builder publish() {
        return new LEBWebRTCPublishParameters.Builder(LebTesting.countingSink(frames, width)).setVideoSize(640, 480).setVideoFps(30);
    }

    private void initialize(LEBWebRTCPublishParameters params, int statsIntervalSec) throws Exception {
        // The peer sends 320 by 240, unlike the publish size, so a 640x480 size at the peer comes
        // from the engine.
        peer = new LebPeer(320, 240, 30);
        LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
        config.setPublishParams(params);
        config.setStatsCollectInterval(statsIntervalSec);
        engine = LebTesting.initialize(config, recorder);
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.release();
            peer.close();
        }
    }

    @Test
    public void cameraCapturePublishesToThePeer() throws Exception {
        initialize(publish().create(), 2);
        // Camera capture starts during initialize: no start call precedes these callbacks, and
        // preview frames reach the sink before any connection.
        recorder.await("onVideoCaptureStart");
        recorder.await("onVideoCaptureFirstFrame");
        assertTrue(recorder.calls.contains("onCaptureResolutionChanged 640 480"));
        recorder.await("onLocalResolutionChanged 640 480");
        await(() -> frames.get() > 0, "the local preview");

        String offer = connect(engine, recorder, peer);
        // The offer names the engine's stream id with each local track id.
        assertTrue(offer.contains("a=msid:" + engine.mStreamId + " " + engine.mVideoTrackId));
        assertTrue(offer.contains("a=msid:" + engine.mStreamId + " " + engine.mAudioTrackId));
        await(() -> peer.getFramesReceived() > 3, "frames at the peer");
        assertEquals("640x480", peer.getLastReceivedSize());
        recorder.await("onVideoEncoderStart");
        // The encoder started without falling back.
        assertFalse(recorder.calls.contains("onVideoEncoderFallback"));
    }

    @Test
    public void customTexturesAreCroppedToThePublishSize() throws Exception {
        initialize(publish().setVideoCaptureMode(LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_CUSTOM_TEXTURE).create(), 2);
        assertTrue(engine.start());
        recorder.await("onVideoCaptureStart");
        // A 1280 by 720 texture is reported as the capture size, then cropped to 640 by 480 for
        // the local track and the preview sink.
        assertTrue(engine.sendCustomTexture(1, 0, false, null, 1280, 720));
        recorder.await("onCaptureResolutionChanged 1280 720");
        recorder.await("onVideoCaptureFirstFrame");
        recorder.await("onLocalResolutionChanged 640 480");
        assertEquals(640, width.get());
    }

    @Test
    public void sendCustomTextureOnlyInTheCustomModes() throws Exception {
        initialize(publish().setVideoCaptureMode(LEBWebRTCPublishParameters.VideoCaptureMode.CAPTURE_CUSTOM_SURFACE).create(), 2);
        // Custom surface mode also accepts textures, even before start.
        assertTrue(engine.sendCustomTexture(1, 0, true, null, 640, 480));
        engine.release();
        peer.close();

        initialize(publish().create(), 2);
        // Camera mode refuses them.
        assertFalse(engine.sendCustomTexture(1, 0, true, null, 640, 480));
    }

    @Test
    public void captureEnableFlagsActOnTheLocalTracks() throws Exception {
        initialize(publish().create(), 2);
        recorder.await("onVideoCaptureStart");
        engine.setEnableVideoCapture(false);
        engine.setEnableAudioCapture(false);
        // Turning video capture off stops the capture and disables both local tracks.
        recorder.await("onVideoCaptureStop");
        assertFalse(enabled(engine.mLocalVideoTrack));
        assertFalse(enabled(engine.mLocalAudioTrack));

        // start() keeps what was chosen.
        assertTrue(engine.start());
        assertFalse(engine.mVideoCaptureStarted);
        engine.setEnableVideoCapture(true);
        engine.setEnableAudioCapture(true);
        // Re-enabling sets the tracks at once, while capture restarts later and yields a second
        // onVideoCaptureStart.
        assertTrue(enabled(engine.mLocalVideoTrack));
        assertTrue(enabled(engine.mLocalAudioTrack));
        await(() -> recorder.count("onVideoCaptureStart") == 2, "capture started again");
    }

    @Test
    public void switchCameraSetsTheMirrorOfTheOtherCamera() throws Exception {
        initialize(publish().create(), 2);
        // The flag starts true and flips with each switch; with video capture off, switchCamera
        // leaves it as is.
        assertTrue(engine.mCameraFlip);
        engine.switchCamera();
        assertFalse(engine.mCameraFlip);
        engine.switchCamera();
        assertTrue(engine.mCameraFlip);

        engine.setEnableVideoCapture(false);
        engine.switchCamera();
        assertTrue(engine.mCameraFlip);
    }

    @Test
    public void publishStatsReachTheListener() throws Exception {
        // A 1 second interval brings stats quickly; the maximum bitrate of 1500 comes back as
        // 1500000, that is 1500 times 1000.
        initialize(publish().setVideoMaxBitrate(1500).create(), 1);
        connect(engine, recorder, peer);
        await(() -> recorder.lastArgs.containsKey("onStats"), "stats");
        LEBWebRTCEngineListeners.PublishStats stats = (LEBWebRTCEngineListeners.PublishStats) recorder.lastArgs.get("onStats")[0];
        assertEquals(1500000, stats.mAvailableSendBitrate);
    }
}
