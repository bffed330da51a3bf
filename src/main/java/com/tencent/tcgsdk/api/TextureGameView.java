/*
 * Supplies a texture-backed renderer: onCreateViewRenderer returns
 * IViewRenderer.createTextureViewRenderer(context). The three constructors only forward their
 * arguments to PCGameView, which is parameterized with TextureViewRendererEx.
 */
package com.tencent.tcgsdk.api;

import android.content.Context;
import android.util.AttributeSet;

public class TextureGameView extends PCGameView<TextureViewRendererEx> {
    public TextureGameView(
            Context context) {
        super(context);
    }

    public TextureGameView(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public TextureGameView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected TextureViewRendererEx onCreateViewRenderer(Context context) {
        return IViewRenderer.createTextureViewRenderer(context);
    }
}
