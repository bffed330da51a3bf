/*
 * Video sink that is also an Android view: frames arrive through VideoSink, while these methods
 * set up EGL, scaling, rotation and layout, expose the backing View, and free it on release.
 */
package com.tencent.tcgsdk.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.twebrtc.EglBase;
import org.twebrtc.EglRenderer;
import org.twebrtc.RendererCommon;
import org.twebrtc.VideoSink;

public interface IViewRenderer extends VideoSink {

    void setScaleType(EglRenderer.ScaleType scaleType);

    void setScalingType(RendererCommon.ScalingType scalingType);

    void setVideoRotation(int videoRotation);

    void setLayoutParams(ViewGroup.LayoutParams params);

    void setFocusable(boolean focusable);

    void init(EglBase.Context eglContext, RendererCommon.RendererEvents rendererEvents);

    View get();

    void release();

    /**
     * The factories return concrete types, so a subclass such as GameView can declare exactly
     * which renderer it holds.
     */
    static SurfaceViewRendererEx createSurfaceViewRenderer(Context context) {
        return new SurfaceViewRendererEx(context);
    }

    static TextureViewRendererEx createTextureViewRenderer(Context context) {
        return new TextureViewRendererEx(context);
    }
}
