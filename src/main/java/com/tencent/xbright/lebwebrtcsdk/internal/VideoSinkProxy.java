/*
 * Wraps a video sink so each frame is passed on to the downstream sink, while changes in rotated
 * frame size are reported to a playback or publish listener, depending on which constructor was
 * used. The last width and height start at 0, so the first frame with a nonzero size counts as a
 * change. After forwarding, the first frame triggers a one-time first-frame callback on the
 * playback listener. release() nulls the sink and both listeners, and onFrame copies each into a
 * local before checking it for null.
 */
package com.tencent.xbright.lebwebrtcsdk.internal;

import com.tencent.xbright.lebwebrtcsdk.LEBWebRTCEngineListeners;

import org.twebrtc.Logging;
import org.twebrtc.Size;
import org.twebrtc.VideoFrame;
import org.twebrtc.VideoSink;

/**
 * 视频回调代理，拦截宽高变化事件并下发给上层
 */
public class VideoSinkProxy implements VideoSink {

    public static final String TAG = "VideoSinkProxy";

    public VideoSink downstreamSink;
    /**
     * Only the playback constructor sets this to true, and it decides which listener receives
     * resolution changes.
     */
    public final boolean playback;
    public LEBWebRTCEngineListeners.PlaybackListener playbackListener;
    public LEBWebRTCEngineListeners.PublishListener publishListener;
    /**
     * Never reset, so onFirstFrameRendered fires at most once per proxy.
     */
    public boolean firstFrameRendered;

    /**
     * Both start at 0, so a first 640x480 frame is logged as a change from 0x0 and is reported to
     * the listener.
     */
    public int lastWidth;
    public int lastHeight;

    public VideoSinkProxy(VideoSink downstreamSink,
                          LEBWebRTCEngineListeners.PlaybackListener playbackListener) {
        this.downstreamSink = downstreamSink;
        this.playbackListener = playbackListener;
        playback = true;
    }

    public VideoSinkProxy(VideoSink downstreamSink,
                          LEBWebRTCEngineListeners.PublishListener publishListener) {
        this.downstreamSink = downstreamSink;
        this.publishListener = publishListener;
        playback = false;
    }

    public void release() {
        downstreamSink = null;
        publishListener = null;
        playbackListener = null;
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        // Rotated dimensions are used, so a 640x480 buffer with 90 degree rotation reports
        // 480x640, and a change in rotation alone counts as a change.
        int width = videoFrame.getRotatedWidth();
        int height = videoFrame.getRotatedHeight();
        if (lastWidth != width || lastHeight != height) {
            if (playback) {
                Logging.d("VideoSinkProxy", "remote resolution changed from " + new Size(lastWidth, lastHeight) + " to " + new Size(width, height));
                LEBWebRTCEngineListeners.PlaybackListener playbackListener = this.playbackListener;
                if (playbackListener != null) {
                    playbackListener.onRemoteResolutionChanged(width, height);
                }
            } else {
                Logging.d("VideoSinkProxy", "local resolution changed from " + new Size(lastWidth, lastHeight) + " to " + new Size(width, height));
                LEBWebRTCEngineListeners.PublishListener publishListener = this.publishListener;
                if (publishListener != null) {
                    publishListener.onLocalResolutionChanged(width, height);
                }
            }
            // Updated even when the listener is null, so each change is reported only once.
            lastWidth = width;
            lastHeight = height;
        }
        // Local copies guard against release() clearing the fields concurrently
        VideoSink downstreamSink = this.downstreamSink;
        if (downstreamSink != null) {
            downstreamSink.onFrame(videoFrame);
        }
        // The flag is set in publish mode too, but there playbackListener stays null and no
        // callback happens.
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            LEBWebRTCEngineListeners.PlaybackListener playbackListener = this.playbackListener;
            if (playbackListener != null) {
                playbackListener.onFirstFrameRendered();
            }
        }
    }
}
