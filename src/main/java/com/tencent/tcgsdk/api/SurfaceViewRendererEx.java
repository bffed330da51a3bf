/*
 * Adapts the WebRTC SurfaceViewRenderer to IViewRenderer by returning itself from get(), so one
 * object serves as both renderer and layout child.
 */
package com.tencent.tcgsdk.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.twebrtc.SurfaceViewRenderer;

public class SurfaceViewRendererEx extends SurfaceViewRenderer implements IViewRenderer {
    public SurfaceViewRendererEx(Context context) {
        super(context);
    }

    public SurfaceViewRendererEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View get() {
        return this;
    }
}
