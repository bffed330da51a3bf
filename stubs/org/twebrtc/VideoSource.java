/*
 * Stand-in for WebRTC's VideoSource (part of the org.twebrtc media-engine stand-in): a capturer's
 * frames go through the video processor, when one is set, then to the source's video tracks.
 */
package org.twebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile VideoProcessor processor;

    private final VideoSink tracksSink = frame -> {
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    };

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            VideoProcessor p = processor;
            if (p != null) {
                p.onCapturerStarted(success);
            }
        }

        @Override
        public void onCapturerStopped() {
            VideoProcessor p = processor;
            if (p != null) {
                p.onCapturerStopped();
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            VideoProcessor p = processor;
            if (p != null) {
                // Frames are never dropped, scaled or re-timed here, unlike WebRTC, which first
                // adapts them to the requested output format.
                p.onFrameCaptured(frame, new VideoProcessor.FrameAdaptationParameters(false, frame.getTimestampNs()));
            } else {
                tracksSink.onFrame(frame);
            }
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void setVideoProcessor(VideoProcessor newProcessor) {
        if (processor != null) {
            processor.setSink(null);
        }
        processor = newProcessor;
        if (newProcessor != null) {
            newProcessor.setSink(tracksSink);
        }
    }

    public void dispose() {
        setVideoProcessor(null);
        tracks.clear();
    }
}
