/*
 * Stand-in for WebRTC's SurfaceViewRenderer (part of the org.twebrtc media-engine stand-in): a real
 * SurfaceView that takes frames; see EglRenderer for what it reports. Nothing is drawn on the JVM, so
 * the scaling settings have nothing to act on.
 */
package org.twebrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final EglRenderer eglRenderer = new EglRenderer();

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The EGL context is ignored here, unlike WebRTC, which draws with it.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglRenderer.init(rendererEvents);
    }

    public void release() {
        eglRenderer.release();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setScaleType(EglRenderer.ScaleType scaleType) {
    }

    public void setVideoRotation(int rotation) {
        eglRenderer.setVideoRotation(rotation);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        eglRenderer.onFrame(frame);
    }
}
