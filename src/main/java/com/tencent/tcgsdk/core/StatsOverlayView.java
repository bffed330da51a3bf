/*
 * TextView styled as a small stats overlay, with padding of 5 converted through
 * DisplayUtil.dip2px, a translucent dark background and light text.
 */
package com.tencent.tcgsdk.core;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.tencent.tcgsdk.util.DisplayUtil;

public final class StatsOverlayView extends TextView
{
    public StatsOverlayView(Context ctx)
    {
        super(ctx, null, 0);

        int paddingPx = DisplayUtil.dip2px(ctx, 5.0F);
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        setBackgroundColor(Color.parseColor("#3f000000"));
        setTextColor(Color.parseColor("#f1f1f1"));
        // Unit 1 is TypedValue.COMPLEX_UNIT_SP, so the text scales with the user's font size
        // setting.
        setTextSize(1, 10.0F);
    }
}
