/*
 * Draws a rounded progress track behind the button's text. onDraw paints the full-width track,
 * then the fill, and finally the text on top. Both setters trigger a redraw, and setProgress
 * clamps its value into the range 0 to maxProgress.
 */
package com.dorriria.appbox.util.floatview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 下载进度按钮：在文字下面画出进度条，进度为 progress / maxProgress。
 */
public class ProgressButton extends TextView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int maxProgress = 100;
    private int progress;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        // For example, with the default max, 150 becomes 100 and -5 becomes 0; a later
        // setMaxProgress does not clamp the stored progress again.
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the height as corner radius rounds both ends into a pill shape.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The max check avoids dividing by zero, and nothing is filled at progress 0.
        if (maxProgress > 0 && progress > 0) {
            // For example, width 200, progress 30 and max 100 give a right edge at 60.
            rect.right = getWidth() * progress / (float) maxProgress;
            paint.setColor(Color.rgb(0x42, 0x8B, 0xF5));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        // Text is drawn last so it stays above both bars.
        super.onDraw(canvas);
    }
}
