/*
 * Adapts the WebRTC TextureViewRenderer to IViewRenderer by returning itself from get(), so one
 * object serves as both renderer and layout child.
 */
package com.tencent.tcgsdk.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.twebrtc.TextureViewRenderer;

public class TextureViewRendererEx extends TextureViewRenderer implements IViewRenderer {
    public TextureViewRendererEx(Context context) {
        super(context);
    }

    public TextureViewRendererEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public View get() {
        return this;
    }
}
