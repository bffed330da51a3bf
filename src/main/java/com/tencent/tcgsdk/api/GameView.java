/*
 * Game view whose renderer is a SurfaceViewRendererEx, built through the IViewRenderer factory in
 * the overridden onCreateViewRenderer hook.
 */
package com.tencent.tcgsdk.api;

import android.content.Context;
import android.util.AttributeSet;

public class GameView extends PCGameView<SurfaceViewRendererEx> {

    public GameView(Context context) {
        super(context);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected SurfaceViewRendererEx onCreateViewRenderer(Context context) {
        return IViewRenderer.createSurfaceViewRenderer(context);
    }

    /**
     * Returns the parent's mViewRenderer as the general IViewRenderer type, so callers need not
     * know which concrete renderer is in use.
     */
    public IViewRenderer getSurfaceRenderer() {
        return mViewRenderer;
    }
}
