package com.tencent.xbright.lebwebrtcsdk;

import org.twebrtc.VideoSink;

/**
 * Receives the video frames of playback (remote video) or publishing (local preview); the
 * engine hands it each frame through a VideoSinkProxy.
 */
public interface LEBWebRTCVideoSink extends VideoSink {
}
