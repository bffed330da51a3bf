/*
 * Stand-in for WebRTC's EglRenderer (part of the org.twebrtc media-engine stand-in): the renderers'
 * frame intake. Nothing is drawn on the JVM; each frame counts as rendered, and the renderer events
 * (first frame, resolution change) are called on the main looper, once init() gave them.
 */
package org.twebrtc;

import android.os.Handler;
import android.os.Looper;

public class EglRenderer implements VideoSink {
    public enum ScaleType {
        SCALE_FILL, SCALE_FIT, SCALE_CROP
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RendererCommon.RendererEvents events;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private int videoRotation;

    /**
     * Takes no name and is package-private in this stub; WebRTC's EglRenderer is public and is
     * built with a name.
     */
    EglRenderer() {
    }

    synchronized void init(RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    synchronized void setVideoRotation(int rotation) {
        videoRotation = rotation;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        final RendererCommon.RendererEvents target;
        final boolean first;
        final boolean resized;
        final int width = frame.getBuffer().getWidth();
        final int height = frame.getBuffer().getHeight();
        final int rotation = (frame.getRotation() + videoRotation) % 360;
        synchronized (this) {
            target = events;
            if (target == null) {
                return;
            }
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = width != frameWidth || height != frameHeight || rotation != frameRotation;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
        }
        if (first || resized) {
            mainHandler.post(() -> {
                synchronized (this) {
                    if (events != target) {
                        return;
                    }
                }
                if (first) {
                    target.onFirstFrameRendered();
                }
                if (resized) {
                    target.onFrameResolutionChanged(width, height, rotation);
                }
            });
        }
    }

    /**
     * This stub only drops the event target; WebRTC's release also stops its render thread and
     * frees the GL surface.
     */
    synchronized void release() {
        events = null;
    }
}
