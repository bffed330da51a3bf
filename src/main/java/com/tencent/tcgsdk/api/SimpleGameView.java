/*
 * Hosts a renderer view, created by the subclass, inside a RelativeLayout and tracks a viewport
 * rectangle that says where the video sits within it. Resolution changes, layout passes,
 * configuration changes and scale-type changes all lead to updateViewPort. That method needs a
 * nonzero video size and a nonzero renderer size before getViewPort recomputes mViewport.
 * Connection, init and stats callbacks write text into an optional StatsOverlay, which exists only
 * after setupDebugView and is written only while visible. After release the renderer field is
 * null, and the methods that null-check it stop touching it.
 */
package com.tencent.tcgsdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.tencent.tcgsdk.BuildConfig;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.core.StatsOverlay;

import java.util.Locale;

import org.twebrtc.EglRenderer;

public abstract class SimpleGameView<T extends IViewRenderer> extends RelativeLayout
        implements IReconnectListener, IResolutionChangeListener, IStatsListener, ITcgListener {

    public static final String TAG = "SimpleGameView";

    /**
     * Last stream size stored by onResolutionChange; both stay 0 until then, which makes
     * updateViewPort return early.
     */
    protected int                mVideoWidth     = 0;
    protected int                mVideoHeight    = 0;
    /**
     * The concrete renderer; its get() view is the child actually added to this layout.
     */
    protected T                  mViewRenderer;
    /**
     * Last remote desktop rectangle from onDesktopUpdated; only a width or height change, not a
     * position change, triggers updateViewAccordingRemoteDesktop.
     */
    protected int                mRemoteLeft, mRemoteTop, mRemoteWidth, mRemoteHeight;       // 桌面尺寸
    protected boolean            mEnableDebugView = false;                                   // 是否显示统计等debug数据
    protected StatsOverlay       mDebugView;                                                 // 显示统计debug数据view
    /**
     * Convention used throughout: left/top hold the offset while right/bottom hold width and
     * height, not edge coordinates; getViewPortWidth/Height and dispatchDraw read it that way.
     */
    protected Rect               mViewport = new Rect();                                     // 绘制视频流的视角
    protected ScaleType          mScaleType = ScaleType.ASPECT_FIT;                          // 视频流显示模式
    /**
     * Created lazily by initPaint on the first debug draw and reused afterwards.
     */
    private Paint mPaint;

    public SimpleGameView(Context context) {
        this(context, null);
    }

    public SimpleGameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleGameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        initBugly(context);

        // The factory runs while the superclass constructor is still executing, so subclass field
        // initializers have not run yet when onCreateViewRenderer is invoked; it must return
        // non-null because the next lines configure and add it.
        mViewRenderer = onCreateViewRenderer(context);
        TLog.i(TAG, "create " + mViewRenderer);
        mViewRenderer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewRenderer.setFocusable(false);
        addView(mViewRenderer.get());

        initScaledViewPort();
    }

    /**
     * Keeps the SDK version string in a private preferences file, writing only when the stored
     * value is absent or differs, so repeated view constructions cause no extra writes; apply()
     * commits asynchronously.
     */
    private static void initBugly(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext()
                                            .getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        String currentVersion = BuildConfig.VERSION;
        String version = sharedPreferences.getString("8ba9714660", null);
        if (!currentVersion.equals(version)) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("8ba9714660", currentVersion);
            edit.apply();
        }
    }

    private void initPaint() {
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setColor(Color.RED);
            mPaint.setStrokeWidth(3);
            mPaint.setStyle(Paint.Style.STROKE);
        }
    }

    /**
     * 初始化游戏显示窗口左上角为0点，宽高为view宽高
     */
    private void initScaledViewPort() {
        // Deferred with post because the view has no size inside the constructor; until the
        // runnable runs, mViewport stays the empty Rect from the field initializer.
        post(new Runnable() {
            @Override
            public void run() {
                mViewport = new Rect(0, 0, getWidth(), getHeight());
            }
        });
    }

    /**
     * Writes the overlay's bottom text only when the overlay exists and is VISIBLE, so stats
     * arriving while it is hidden are dropped rather than kept.
     */
    private void updateDebug(PerfValue value, String clientVersion, String areaId, String serverIp) {
        if (mDebugView == null) {
            return;
        }

        if (View.VISIBLE == mDebugView.getVisibility()) {
            String ocIp = value.others.get("OcIp");

            StringBuilder sb = new StringBuilder();
            sb.append(mDebugView.timeFormat.format(System.currentTimeMillis())).append("\n");
            sb.append("Client Version: v").append(clientVersion).append("\n");
            sb.append("Server Version: ").append(value.others.get("ServerVersion")).append("\n");
            sb.append("RequestID: ").append(value.others.get("RequestID")).append("\n");
            sb.append("Played: ").append(StatsOverlay.formatDuration(value.playTime)).append("\n");
            sb.append("Received/Decode/Drop: ").append(value.framesReceived).append("/")
                    .append(value.framesDecoded).append("/").append(value.framesDropped).append("\n");
            sb.append("LoadCost/1stRender: ").append(value.loadCostTime).append("ms/")
                    .append(value.firstFrameRenderDelay).append("ms\n");
            sb.append("1stAudioPacket/1stVideoPacket: ").append(value.firstAudioPacketReceived).append("ms/")
                    .append(value.firstVideoPacketReceived).append("ms\n");
            sb.append("FreezeCnt/FreezeDuration/FreezeLast10s: ").append(value.freezeCount).append("/")
                    .append(String.format(Locale.ENGLISH, "%.1f", value.totalFreezesDuration)).append("/")
                    .append(String.format(Locale.ENGLISH, "%.1f", value.freezeDuringLast10s)).append("\n");
            sb.append("Stun Ping(request/response): ").append(value.stunPingRequest).append("/")
                    .append(value.stunPingResponse).append("\n");

            // The server IP, OC IP and region lines are left out entirely when their value is null
            // or empty, whereas the other map lookups append the text "null" when a key is
            // missing.
            sb.append(TextUtils.isEmpty(serverIp) ? "" : "ServerIp: " + serverIp + "\n");

            sb.append(TextUtils.isEmpty(ocIp) ? "" : "OC Ip: " + ocIp + "\n");
            sb.append("InstanceType: ").append(value.others.get("InstanceType")).append("\n");
            sb.append(TextUtils.isEmpty(areaId) ? "" : "Region: " + areaId + "\n");
            sb.append("Resolution:").append(value.frameWidth).append("x")
                    .append(value.frameHeight).append("\n");
            sb.append("FPS: ").append(value.fps).append("\n");
            sb.append("JitterBuffer: ").append(value.googJitterBufferMs).append("ms\n");
            sb.append("RTT: ").append(value.rtt).append("ms\n");
            sb.append("Gate_RTT: ").append(value.gateRtt).append("ms\n");
            sb.append("Baidu_RTT: ").append(value.baiduRtt).append("ms\n");
            sb.append("Ack cost: ").append(value.ackCost).append("ms\n");
            sb.append("Target Delay: ").append(value.googTargetDelayMs).append("ms\n");
            sb.append("Current Delay: ").append(value.googCurrentDelayMs).append("ms\n");
            sb.append("PacketRecved/PacketLost: ").append(value.packetsRecved).append("/")
                    .append(value.packetsLost).append("\n");
            sb.append("NACK: ").append(value.nackCount).append("\n");
            // The bitrate is divided by 1024.0 and formatted with the overlay's decimal format
            // before the unit suffix is appended.
            sb.append("VideoBitrate: ").append(mDebugView.decimalFormat.format(value.videoBitrate / 1024.0)).append("Mbit/s\n");
            sb.append("CpuUsage: ").append(value.cpu).append("%\n");
            sb.append("GpuUsage: ").append(value.gpu);

            mDebugView.bottomView.setText(sb.toString());
        }
    }

    /**
     * Both guards return without changing mViewport; a zero renderer size is retried on the next
     * onLayout, which calls this method again.
     */
    private void updateViewPort() {
        if (videoWidth() == 0 || videoHeight() == 0) {
            TLog.w(TAG, "video width/height is zero, cannot update view port.");
            return;
        }

        int viewWidth = getViewRendererLayoutWidth();
        int viewHeight = getViewRendererLayoutHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            TLog.w(TAG, "cannot get renderer width/height, try update in onLayout call.");
            return;
        }

        mViewport = getViewPort(mScaleType, videoWidth(), videoHeight(), viewWidth, viewHeight);
        TLog.i(TAG, String.format(Locale.ENGLISH, "View port:%s", mViewport));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Only the explicit flag gates the outline; the adb switch checked in enableDebugView()
        // affects overlay visibility but not this rectangle.
        if (mEnableDebugView) {
            // draw rectangle.
            initPaint();
            // Adds right/bottom to left/top because those fields hold width and height; e.g.
            // Rect(210,0,1920,1080) is outlined from x 210 to 2130 and y 0 to 1080.
            canvas.drawRect(mViewport.left, mViewport.top,
                    mViewport.left + mViewport.right,
                    mViewport.top + mViewport.bottom, mPaint);
        }
    }

    /**
     * Called once, from the constructor via init.
     */
    protected abstract T onCreateViewRenderer(Context context);

    /**
     * enable debug view which show state data
     */
    public void enableDebugView(boolean enable) {
        TLog.d(TAG, "enableDebugView:" + enable);
        mEnableDebugView = enable;

        // When setupDebugView has not run yet only the flag is stored; setupDebugView reads it
        // later when it creates the overlay.
        if (null != mDebugView) {
            mDebugView.setVisibility(enableDebugView() ? VISIBLE : INVISIBLE);
        }
    }

    protected boolean enableDebugView() {
        return mEnableDebugView || TLog.enableDebugViewFromAdb();
    }

    /**
     * get proper viewport to display stream, which is proportional to the actual video ratio as far
     * as possible.
     *
     * @return new view port.
     */
    public Rect getViewPort(ScaleType scaleType, int videoWidth, int videoHeight, int viewWidth, int viewHeight) {

        // Ratios use double division; heights must be nonzero, which updateViewPort checks for
        // both video and renderer before calling.
        double videoRatio = videoWidth * 1.0 / videoHeight;
        double viewRatio = viewWidth * 1.0 / viewHeight;
        TLog.d(TAG, String.format(Locale.ENGLISH, "scaleType:%s video[%d,%d]:%3f view[%d,%d]:%3f", scaleType, videoWidth,
                videoHeight,
                videoRatio, viewWidth, viewHeight, viewRatio));

        switch (scaleType) {
            case ASPECT_FILL:
                // FILL stretches the stream over the whole view and ignores both ratios.
                return new Rect(0, 0, viewWidth, viewHeight);
            case ASPECT_FIT:
                // A view wider than the video gives side bars. Example: video 1920x1080 (1.778) in
                // view 2340x1080 (2.167) gives width (int)(1.778*1080)=1920 and
                // x=(2340-1920)/2=210, so Rect(210,0,1920,1080).
                if (viewRatio > videoRatio) {
                    final int newViewportWidth = (int) (videoRatio * viewHeight);
                    final int newViewportX = (viewWidth - newViewportWidth) / 2;
                    return new Rect(newViewportX, 0, newViewportWidth, viewHeight); // pillarbox
                } else {
                    // Otherwise bars go top and bottom: video 1920x1080 in view 1080x1920 gives
                    // height (int)(1080/1.778)=607 and y=(1920-607)/2=656.
                    final int newViewportHeight = (int) (viewWidth / videoRatio);
                    final int newViewportY = (viewHeight - newViewportHeight) / 2;
                    return new Rect(0, newViewportY, viewWidth, newViewportHeight); // letterbox
                }
            case ASPECT_CROP:
                // CROP swaps the FIT branches so the viewport overflows the view and the offset
                // goes negative: video 1920x1080 in view 2340x1080 gives height
                // (int)(2340/1.778)=1316 and y=(1080-1316)/2=-118.
                if (viewRatio > videoRatio) {
                    final int newViewportHeight = (int) (viewWidth / videoRatio);
                    final int newViewportY = (viewHeight - newViewportHeight) / 2;
                    return new Rect(0, newViewportY, viewWidth, newViewportHeight); // letterbox
                } else {
                    final int newViewportWidth = (int) (videoRatio * viewHeight);
                    final int newViewportX = (viewWidth - newViewportWidth) / 2;
                    return new Rect(newViewportX, 0, newViewportWidth, viewHeight); // pillarbox
                }
            default:
                // Any ScaleType value without a case above ends here; a null scaleType instead
                // throws NullPointerException at the switch.
                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "unexpected ScaleType:%s", scaleType));
        }
    }

    protected int getViewPortHeight() {
        return mViewport.bottom;
    }

    protected int getViewPortWidth() {
        return mViewport.right;
    }

    /**
     * return view renderer
     */
    public IViewRenderer getViewRenderer() {
        return mViewRenderer;
    }

    /**
     * Both return 0 after release, which makes updateViewPort return early instead of
     * dereferencing a null renderer.
     */
    protected int getViewRendererLayoutHeight() {
        return null == mViewRenderer ? 0 : mViewRenderer.get().getHeight();
    }
    protected int getViewRendererLayoutWidth() {
        return null == mViewRenderer ? 0 : mViewRenderer.get().getWidth();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        TLog.i(TAG, String.format(Locale.ENGLISH, "config change orientation:%d", newConfig.orientation));
        // Deferred with post rather than run inline, so the renderer size is read later on the UI
        // thread instead of during this callback.
        post(new Runnable() {
            @Override
            public void run() {
                updateViewPort();
            }
        });
    }

    @Override
    public void onConnectionFailure(int errorCode, String errorStr) {
        // Connection, reconnect and init events only change the overlay's top text, which
        // setDebugTextTop discards when the overlay is absent or hidden.
        setDebugTextTop("conn failure:" + errorStr);
    }

    @Override
    public void onConnectionSuccess() {
        setDebugTextTop("conn ok");
    }

    @Override
    public void onConnectionTimeout() {
        setDebugTextTop( "conn timeout");
    }

    /**
     * Each coordinate is copied only when it differs; since only a width or height change calls
     * the hook, a pure move updates the fields silently.
     */
    protected void onDesktopUpdated(int remoteDesktopLeft, int remoteDesktopTop, int remoteDesktopWidth, int remoteDesktopHeight) {
        int oldLeft = mRemoteLeft;
        int oldTop = mRemoteTop;
        int oldWidth = mRemoteWidth;
        int oldHeight = mRemoteHeight;
        if (remoteDesktopLeft != oldLeft) mRemoteLeft = remoteDesktopLeft;
        if (remoteDesktopTop !=oldTop) mRemoteTop = remoteDesktopTop;
        if (oldWidth != remoteDesktopWidth) mRemoteWidth = remoteDesktopWidth;
        if (oldHeight != remoteDesktopHeight) mRemoteHeight = remoteDesktopHeight;

        if (oldWidth != mRemoteWidth || oldHeight != mRemoteHeight) {
            updateViewAccordingRemoteDesktop();
            TLog.d(TAG, "old desktop:[" + oldLeft + "," + oldTop + "," + oldWidth + "," + oldHeight
                    + "]new desktop:[" + mRemoteLeft + "," + mRemoteTop + "," + mRemoteWidth + "," + mRemoteHeight + "]");
        }
    }

    @Override
    public void onDrawFirstFrame() {
    }

    @Override
    public void onInitFailure(int errCode) {
        setDebugTextTop("init failure:" + errCode);
    }

    @Override
    public void onInitSuccess(String clientSession) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on every layout pass; this is where a viewport update skipped earlier for lack of a
        // renderer size finally happens.
        updateViewPort();
    }

    @Override
    public void onReconnecting(int count) {
        setDebugTextTop("reconnecting:" + count);
    }

    @Override
    public void onResolutionChange(int oldWidth, int oldHeight, int videoWidth, int videoHeight) {
        // Compared with the stored size rather than the oldWidth/oldHeight arguments, so a
        // repeated report of the same size is ignored.
        if (mVideoWidth != videoWidth || mVideoHeight != videoHeight) {
            mVideoWidth = videoWidth;
            mVideoHeight = videoHeight;
            updateViewPort(); // update to new size.
            TLog.d(TAG, String.format(Locale.ENGLISH, "origin video frame[%d,%d]viewport:%s", videoWidth, videoHeight, mViewport));
        }
    }

    @Override
    public void onStats(PerfValue perfValue, String clientVersion, String areaId, String serverIp) {
        updateDebug(perfValue, clientVersion, areaId, serverIp);
    }

    /**
     * release view renderer, don't use view after calling release!
     */
    public void release() {
        // Removes the child before releasing it and then nulls the field, so a second call does
        // nothing.
        if (null != mViewRenderer) {
            TLog.i(TAG, "release " + mViewRenderer);
            removeView(mViewRenderer.get());
            mViewRenderer.release();
            mViewRenderer = null;
        }
    }

    protected void setDebugTextTop(String str) {
        if (null == mDebugView) {
            return;
        }

        if (View.VISIBLE == mDebugView.getVisibility()) {
            mDebugView.setTopText(str);
        }
    }

    /**
     * set stream scale type
     */
    public void setScaleType(ScaleType scaleType) {
        TLog.d(TAG, "set scale type:" + scaleType);
        if (null == mViewRenderer) {
            TLog.e(TAG, "mViewRenderer is null!");
            return;
        }

        // Choosing the current type again changes nothing. The renderer's scale type is set before
        // mScaleType, so updateViewPort below computes with the new mode.
        if (scaleType != mScaleType) {
            switch (scaleType) {
                case ASPECT_FILL:
                    mViewRenderer.setScaleType(EglRenderer.ScaleType.SCALE_FILL);
                    break;
                case ASPECT_FIT:
                    mViewRenderer.setScaleType(EglRenderer.ScaleType.SCALE_FIT);
                    break;
                case ASPECT_CROP:
                    mViewRenderer.setScaleType(EglRenderer.ScaleType.SCALE_CROP);
                    break;
                default:
                    TLog.w(TAG, "unknown scale type=" + mScaleType);
                    break;
            }
            mScaleType = scaleType;

            // requestLayout leads to a later onLayout and another updateViewPort; the direct call
            // updates mViewport right away from the current sizes.
            updateSurfaceViewLayout(); // real update layout always.
            updateViewPort(); // update view port.
        }
    }

    public void setVideoRotation(int degree) {
        if (null != mViewRenderer) {
            mViewRenderer.setVideoRotation(degree);
        }
    }

    /**
     * setup debug view
     */
    protected void setupDebugView() {
        mDebugView = new StatsOverlay(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mDebugView.setLayoutParams(params);
        // Initial visibility follows enableDebugView(), which combines the flag with the adb
        // switch; the overlay spans the width, wraps its content height and does not take focus.
        mDebugView.setVisibility(enableDebugView() ? VISIBLE : INVISIBLE);
        mDebugView.setFocusable(false);
        addView(mDebugView);
    }

    public void updateSurfaceViewLayout() {
        requestLayout(); // ignore if view size changes or not.
    }

    /**
     * Empty hook for subclasses, called by onDesktopUpdated when the remote desktop width or
     * height changes.
     */
    protected void updateViewAccordingRemoteDesktop() {
    };

    /**
     * updateViewPort reads the video size through these accessors, so a subclass can override
     * where the size comes from.
     */
    protected int videoHeight() {
        return mVideoHeight;
    }
    protected int videoWidth() {
        return mVideoWidth;
    }
}
