/*
 * Stand-in for XPopup's BasePopupView (XPopup is not served): a popup shows by adding itself over
 * the activity's content, on a dimmed shadow that dismisses it when tapped, and goes by removing
 * itself. Its content is made and onCreate() called once, on the first show. Both run on the
 * main thread, posted there when called from another.
 */
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean created;
    private volatile boolean shown;

    public BasePopupView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0x66, 0, 0, 0));
        setOnClickListener(v -> dismiss());
    }

    /** Makes the popup's own content, into this view. */
    protected abstract void initPopupContent();

    protected int getImplLayoutId() {
        return 0;
    }

    protected void onCreate() {
    }

    public BasePopupView show() {
        shown = true;
        onMain(() -> {
            if (!shown || getParent() != null) return;
            ViewGroup content = activity().findViewById(android.R.id.content);
            // The popup is added at once with no animation, unlike XPopup.
            content.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (!created) {
                created = true;
                initPopupContent();
                onCreate();
            }
        });
        return this;
    }

    public void dismiss() {
        shown = false;
        onMain(() -> {
            if (!shown && getParent() != null) ((ViewGroup) getParent()).removeView(this);
        });
    }

    public boolean isShow() {
        return shown;
    }

    private void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mainHandler.post(task);
    }

    private Activity activity() {
        Context context = getContext();
        while (!(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return (Activity) context;
    }
}
