/*
 * Part of the org.twebrtc media-engine stand-in: the capture devices (cameras, screen) are plain
 * stand-ins that, while started, hand a blank frame of the asked size to their observer at the
 * asked frame rate, on their own daemon thread.
 */
package org.twebrtc;

import android.content.Context;

abstract class FrameCapturer implements VideoCapturer {
    CapturerObserver observer;
    private Thread thread;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (observer == null || thread != null) {
            return;
        }
        long periodMs = 1000L / Math.max(1, framerate);
        observer.onCapturerStarted(true);
        thread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    observer.onFrameCaptured(new VideoFrame(new TextureBufferImpl(width, height), 0, System.nanoTime()));
                    Thread.sleep(periodMs);
                }
            } catch (InterruptedException e) {
                // stopCapture
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stopCapture() throws InterruptedException {
        if (thread == null) {
            return;
        }
        thread.interrupt();
        thread.join(1000);
        thread = null;
        observer.onCapturerStopped();
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
