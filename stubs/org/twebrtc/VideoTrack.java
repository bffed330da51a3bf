/* Stand-in for WebRTC's VideoTrack (part of the org.twebrtc media-engine stand-in): hands each frame to its sinks while enabled. */
package org.twebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        checkTrackExists();
        // A null sink is ignored here; WebRTC throws.
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    void deliver(VideoFrame frame) {
        if (disposed || !enabled) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
