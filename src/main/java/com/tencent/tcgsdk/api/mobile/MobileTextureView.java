/*
 * Game view whose video is drawn by a TextureView-based renderer built through IViewRenderer.
 * Touch mapping, rotation and desktop handling are inherited from MobileView; this subclass only
 * supplies the renderer instance from onCreateViewRenderer.
 */
package com.tencent.tcgsdk.api.mobile;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.tcgsdk.api.IViewRenderer;
import com.tencent.tcgsdk.api.TextureViewRendererEx;

public class MobileTextureView extends MobileView<TextureViewRendererEx> {
    public MobileTextureView(Context context) {
        super(context);
    }

    public MobileTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobileTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TextureViewRendererEx onCreateViewRenderer(Context context) {
        return IViewRenderer.createTextureViewRenderer(context);
    }
}
