/*
 * Builds a horizontal row of four StatsOverlayView children, added in the order top, key, other,
 * bottom, and lets callers set their text. The row itself sits at the bottom end of its own area.
 * It also holds shared formatters for durations, timestamps and decimals.
 */
package com.tencent.tcgsdk.core;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class StatsOverlay extends LinearLayout {
    public StatsOverlay(Context context) {
        // The public constructor chains through the byte and char overloads to super(context,
        // null, 0); the extra parameters are not used.
        this(context, (byte) 0);
    }

    private StatsOverlay(Context context, byte unused) {
        this(context, '\0');
    }

    private StatsOverlay(Context context, char unused) {
        super(context, null, 0);

        setGravity(Gravity.BOTTOM | Gravity.END);

        setOrientation(LinearLayout.HORIZONTAL);

        topView = new StatsOverlayView(getContext());
        LayoutParams topParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // In a horizontal LinearLayout only the vertical part of a child's gravity applies, so TOP
        // places this view at the top of the row.
        topParams.gravity = Gravity.TOP | Gravity.START;
        topView.setLayoutParams(topParams);
        addView(topView);

        keyView = new StatsOverlayView(getContext());
        LayoutParams keyParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        keyParams.gravity = Gravity.START;
        keyView.setLayoutParams(keyParams);
        addView(keyView);

        otherView = new StatsOverlayView(getContext());
        LayoutParams otherParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        otherParams.gravity = Gravity.TOP | Gravity.START;
        otherView.setLayoutParams(otherParams);
        addView(otherView);

        bottomView = new StatsOverlayView(getContext());
        LayoutParams bottomParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.TOP | Gravity.END;
        bottomView.setLayoutParams(bottomParams);
        addView(bottomView);
    }

    public static String formatDuration(long duration) {
        long h = TimeUnit.SECONDS.toHours(duration);
        // The input is in seconds: 3725 gives h 1, m 62-60=2 and s 3725-3720=5, formatted as
        // "1:2:5" with no zero padding.
        long m = TimeUnit.SECONDS.toMinutes(duration) - (TimeUnit.SECONDS.toHours(duration) * 60);
        long s = TimeUnit.SECONDS.toSeconds(duration) - (TimeUnit.SECONDS.toMinutes(duration) * 60);
        return String.format(Locale.ENGLISH, "%d:%d:%d", h, m, s);
    }

    public final void setKeyText(String text) {
        keyView.setText(text);
    }

    public final void setOtherText(String text) {
        otherView.setText(text);
    }

    public final void setTopText(String text) {
        topView.setText(text);
    }

    /**
     * Uses the default locale. SimpleDateFormat is not synchronized, and this one instance is
     * shared by every caller.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Keeps at most two fraction digits and drops trailing zeros: 3.14159 becomes "3.14" and 2.0
     * becomes "2".
     */
    public DecimalFormat decimalFormat = new DecimalFormat("#.##");

    private StatsOverlayView topView;
    private StatsOverlayView keyView;
    private StatsOverlayView otherView;
    public StatsOverlayView bottomView;
}
