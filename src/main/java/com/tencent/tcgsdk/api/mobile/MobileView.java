/*
 * Abstract game view that maps local Android touches onto the remote screen and keeps the video
 * orientation in step with the device; subclasses only choose the renderer. onTouchEvent
 * classifies each MotionEvent. send then shifts the point by the view's centring offset inside the
 * video viewport, rotates it when not in portrait, and drops it if it falls outside the viewport.
 * sendTouch finally forwards the point to mSDK. mCurrentOrientation is the shared state:
 * updateRotation writes it, and send, videoWidth and videoHeight read it. setSDK must be called
 * before touch input arrives, and onDetachedFromWindow undoes its registrations.
 */
package com.tencent.tcgsdk.api.mobile;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.api.IViewRenderer;
import com.tencent.tcgsdk.api.SimpleGameView;

import java.util.Locale;

public abstract class MobileView<T extends IViewRenderer> extends SimpleGameView<T>
        implements IDesktopListener {
    protected ITcgMobileSdk mSDK;
    /**
     * Holds Android orientation codes, whose 1 and 2 match Configuration's PORTRAIT and LANDSCAPE.
     * The constructor overwrites it from the device configuration.
     */
    int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    public MobileView(Context context) {
        this(context, null);
    }

    public MobileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MobileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDebugView();
        // The device's current orientation sets the initial video rotation. An undefined value is
        // still stored but leaves the rotation unchanged.
        updateRotation(context.getResources().getConfiguration().orientation);
    }

    @Override
    public void setupDebugView() {
        super.setupDebugView();

        // Assumes the debug view sits in a RelativeLayout, since the cast fails otherwise; it is
        // pinned to the bottom-left corner.
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) mDebugView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mDebugView.setLayoutParams(params);
    }

    /**
     * sendTouch uses mSDK without a null check, so this must run before touches are handled. It
     * registers the view in five listener lists, and the same five are removed on detach.
     */
    public void setSDK(ITcgMobileSdk sdk) {
        mSDK = sdk;
        mSDK.registerStatsListener(this);
        mSDK.registerReconnectListener(this);
        mSDK.registerTcgListener(this);
        mSDK.registerRemoteDesktopChangeListener(this);
        mSDK.registerResolutionChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mSDK != null) {
            mSDK.unRegisterTcgListener(this);
            mSDK.unRegisterStatsListener(this);
            mSDK.unRegisterReconnectListener(this);
            mSDK.unRegisterRemoteDesktopChangeListener(this);
            mSDK.unRegisterResolutionChangeListener(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TLog.d("SimpleGameView", String.valueOf(event));
        // For ACTION_POINTER_DOWN and ACTION_POINTER_UP the affected pointer's index is packed
        // into the action bits; for other actions this yields index 0.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = event.getPointerId(pointerIndex);

        int eventType;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                eventType = ITcgMobileSdk.ACTION_DOWN;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                eventType = ITcgMobileSdk.ACTION_UP;
                break;
            }
            // Every other action lands here. A move sends one ACTION_MOVE per active pointer, each
            // with its own id. A cancel or any other action is consumed without sending anything.
            default: {
                Log.d("SimpleGameView", "do not handle on touch event:" + event);
                int size = event.getPointerCount();
                MotionEvent.PointerProperties properties =
                        new MotionEvent.PointerProperties();
                for (int i = 0; i < size; i++) {
                    event.getPointerProperties(i, properties);
                    float x = event.getX(i);
                    float y = event.getY(i);
                    float pressure = event.getPressure(i);
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        send(ITcgMobileSdk.ACTION_MOVE, properties.id, x, y,
                                event.getEventTime(), pressure);
                    }
                }
                return true;
            }
        }

        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        send(eventType, pointerId, x, y, event.getEventTime(), event.getPressure(pointerIndex));
        return true;
    }

    /**
     * Needs a non-zero viewport. The offset centres the view in the viewport: a 1200x800 viewport
     * around a 1080x720 view gives offset 60,40, so local (100,50) becomes (160,90). localx and
     * localy keep the unshifted values for the debug overlay.
     */
    private void send(int action, int pointerId, float x, float y, long timeStamp, float pressure) {
        int viewPortWidth = getViewPortWidth();
        int viewPortHeight = getViewPortHeight();
        if (viewPortWidth == 0 || viewPortHeight == 0) {
            TLog.e("SimpleGameView", String.format(
                    Locale.ENGLISH, "Cannot calculate remote coordinate! local[%d,%d]",
                    viewPortWidth, viewPortHeight));
            return;
        }
        int localx = (int) x;
        int localy = (int) y;
        int offsetx = (viewPortWidth - getWidth()) / 2;
        int offsety = (viewPortHeight - getHeight()) / 2;

        x += offsetx;
        y += offsety;

        // Portrait sends the point unchanged with the viewport size, as long as it lies inside the
        // viewport.
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (x >= 0 && y >= 0 && x <= viewPortWidth && y <= viewPortHeight) {
                sendTouch(localx, localy, x, y,
                        action, pointerId, viewPortWidth, viewPortHeight, timeStamp, offsetx, offsety);
            }
        } else {
            // Any non-portrait orientation, including undefined, rotates by 90 degrees and swaps
            // the reported size. Example: with a 1920x1080 viewport, point (500,200) becomes
            // x=1080-200=880 and y=500, sent with size 1080x1920.
            float tmp = viewPortHeight - y;
            y = x;
            x = tmp;

            if (x >= 0 && y >= 0 && y <= viewPortWidth && x <= viewPortHeight) {
                sendTouch(localx, localy, x, y, action, pointerId, viewPortHeight, viewPortWidth,
                        timeStamp, offsetx, offsety);
            }
        }
        // Logged even when the point was out of range and nothing was sent.
        TLog.v("SimpleGameView",
                "x:" + x + ",y:" + y + " offset[" + offsetx + "," + offsety
                        + "],local[" + viewPortWidth + "," + viewPortHeight + "],parent[" + getWidth() + ","
                        + getHeight() + "] orientation:" + mCurrentOrientation
                        + " Renderer[" + getViewRendererLayoutWidth() + ","
                        + getViewRendererLayoutHeight() + "]");
    }

    private void sendTouch(int localx, int localy, float x, float y,
                           int eventType, int fingerId, int width, int height,
                           long timeStamp, int offsetx, int offsety) {
        printTouchInfo(localx, localy, offsetx, offsety, (int) x, (int) y);

        mSDK.sendTouch(x, y, eventType, fingerId,
                width, height, timeStamp);
    }

    /**
     * Only codes 1 and 2 set the video rotation, to 0 and 270 degrees respectively. Any other code
     * keeps the previous rotation but still becomes mCurrentOrientation. The layout update is
     * posted so that it runs later on the UI thread.
     */
    private void updateRotation(int newOrientation) {
        TLog.i("SimpleGameView", "update rotation " + newOrientation);
        int rotation = 0;
        if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            rotation = 0;
            setVideoRotation(rotation);
        } else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            rotation = 270;
            setVideoRotation(rotation);
        }

        post(new Runnable() {
            @Override
            public void run() {
                updateSurfaceViewLayout();
            }
        });

        mCurrentOrientation = newOrientation;
    }

    private String orientation() {
        String orientation;
        switch (mCurrentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = "landscape";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "portrait";
                break;
            default:
                orientation = String.valueOf(mCurrentOrientation);
        }
        return orientation;
    }

    private void printTouchInfo(int localx, int localy, int viewOffsetX, int viewOffsetY,
                                int remotex, int remotey) {
        // Touch details are only formatted while the debug view exists and is visible.
        if (mDebugView == null || mDebugView.getVisibility() != View.VISIBLE) {
            return;
        }

        String text = "local: " + localx + "," + localy + "\n";
        text += "remote: " + remotex + "," + remotey + "\n";
        text += "offset: " + viewOffsetX + "," + viewOffsetY + "\n";
        text += "orientation: " + orientation() + "\n";
        text += "video:" + mVideoWidth + "x" + mVideoHeight + "\n";
        text += "scale: " + mScaleType + "\n";

        mDebugView.setOtherText(text);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Android's orientation code goes straight into updateRotation, which relies on the values
        // matching this package's constants.
        updateRotation(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public int videoWidth() {
        // In landscape the video dimensions are reported swapped, to match the 270-degree rotation
        // set in updateRotation.
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return mVideoHeight; //width set to height when orientation==2
        }
        return mVideoWidth;
    }

    @Override
    public int videoHeight() {
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return mVideoWidth;
        }
        return mVideoHeight;
    }

    /**
     * Forwards the SDK's desktop rectangle to the base view and ignores displayId.
     */
    @Override
    public void onDesktop(int left, int top, int width, int height, int displayId) {
        onDesktopUpdated(left, top, width, height);
    }
}
