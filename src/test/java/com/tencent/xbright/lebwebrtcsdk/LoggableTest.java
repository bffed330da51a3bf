/*
 * Checks that a Loggable set in the config receives engine log lines as tag, severity and message,
 * only from the configured severity up, and nothing once the engine is released.
 */
package com.tencent.xbright.lebwebrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggableTest {
    @Test
    public void theLoggableGetsTheEngineLinesFromItsSeverityUp() {
        List<String> lines = new CopyOnWriteArrayList<>();
        LEBWebRTCEngineConfig config = new LEBWebRTCEngineConfig();
        // Playback parameters make the config valid; a config with neither playback nor publish
        // parameters is refused.
        config.setPlaybackParams(new LEBWebRTCPlaybackParameters.Builder(LebTesting.countingSink(new AtomicInteger(), new AtomicInteger())).create());
        config.setLoggingSeverity(LEBWebRTCEngineConfig.LOG_WARNING);
        config.setLoggable((tag, severity, message) -> lines.add(tag + "|" + severity + "|" + message));
        LebTesting.Recorder recorder = new LebTesting.Recorder();
        LEBWebRTCEngineImpl engine = LebTesting.initialize(config, recorder);

        engine.start();
        recorder.await("onOfferCreate");
        // A playback-only engine has no video sender to cap.
        assertTrue(lines.toString(), lines.contains(engine.mTag + "|" + LEBWebRTCEngineConfig.LOG_WARNING + "|setVideoMaxBitrate, sender is not ready"));
        // With LOG_WARNING as the threshold, no LOG_INFO line may get through.
        for (String line : lines) {
            assertFalse(line, line.contains("|" + LEBWebRTCEngineConfig.LOG_INFO + "|"));
        }
        engine.release();
        int released = lines.size();
        // A released engine must not log, even when handed an invalid SDP.
        engine.setRemoteSDP("v=0");
        assertEquals(released, lines.size());
    }
}
