/*
 * Game view whose video is drawn by a SurfaceView-based renderer built through IViewRenderer.
 * Touch mapping, rotation and desktop handling are inherited from MobileView; this subclass only
 * supplies the renderer instance from onCreateViewRenderer.
 */
package com.tencent.tcgsdk.api.mobile;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.tcgsdk.api.IViewRenderer;
import com.tencent.tcgsdk.api.SurfaceViewRendererEx;

public class MobileSurfaceView extends MobileView<SurfaceViewRendererEx> {
    public MobileSurfaceView(Context context) {
        super(context);
    }

    public MobileSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobileSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected SurfaceViewRendererEx onCreateViewRenderer(Context context) {
        return IViewRenderer.createSurfaceViewRenderer(context);
    }
}
