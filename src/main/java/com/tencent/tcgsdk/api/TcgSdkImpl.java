/*
 * Wraps one TcgSdkCore, built in the constructor from a Builder and an Options object, and
 * registers itself as that core's ClientSession.Listener. Events arriving through the on...
 * callbacks are re-delivered to the registered listener lists through runInMainLooper, and each
 * delivered task drops itself once the SDK is stopped. Control methods such as pause, resume,
 * connect and setStreamProfile build small JSON commands and send them through ackSend or ackSend2
 * to the core's sendRequest, then map the answer or timeout onto IRTCResult or TimeoutCallback.
 * mSdkInternal doubles as the lifecycle flag: stop() sets it to null, after which isStopped() is
 * true and most public methods only log and return. The expected order is build, register
 * listeners, start once, then stop.
 */
package com.tencent.tcgsdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tencent.tcgsdk.BuildConfig;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.core.Options;
import com.tencent.tcgsdk.core.DataChannelMessageHandler;
import com.tencent.tcgsdk.core.MessageHandler;
import com.tencent.tcgsdk.core.ClientSession;
import com.tencent.tcgsdk.core.PeerConnectionClient;
import com.tencent.tcgsdk.core.TcgSdkCore;
import com.tencent.tcgsdk.api.datachannel.IDataListener;
import com.tencent.tcgsdk.api.datachannel.IStatusChangeListener;
import com.tencent.tcgsdk.bean.ConnectResp;
import com.tencent.tcgsdk.bean.ServerSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.twebrtc.DataChannel;

public class TcgSdkImpl implements ITcgSdkBase, ClientSession.Listener {
    /**
     * Uses a self-referencing type parameter so each setter can return the concrete subclass for
     * chaining, and subclasses supply build(). The setters only record values; createWebRtcClient
     * and the TcgSdkImpl constructor read them later.
     */
    public static abstract class Builder<T extends Builder> {
        protected final long appID;
        protected IViewRenderer surfaceRender;
        protected Context context;
        protected boolean enableDataChannel = true;
        protected boolean enableLocalVideo = false;
        protected boolean enableLocalAudio = false;
        protected boolean reconnect = true;
        /**
         * Held in milliseconds. timeout(seconds) converts its argument, so timeout(15) stores
         * 15000, which createWebRtcClient copies into Options.timeoutMillis.
         */
        protected long newConnectTimeout = 10000;
        /**
         * Passed unchanged to Options.softDecodingThreads, so the default of -1 reaches the core
         * as -1.
         */
        protected int softDecodingThreadNum = -1;
        protected String dumpStreamDir;
        /**
         * This value and lowFpsCountThreshold go straight into the TcgSdkCore constructor, and
         * that core later reports low frame rate through onLowFps.
         */
        protected int lowFpsThreshold = 25;
        protected int lowFpsCountThreshold = 5;
        protected ITcgListener lifeCycleCallback;
        protected LogLevel loglevel = LogLevel.INFO;
        protected boolean enableHwCodec = true;
        /**
         * Delay in milliseconds that pendingCheckIdle uses before mIdleRunnable fires. The default
         * is 5 * 60 * 1000 = 300000 ms.
         */
        protected long idleTime = 5 * 60 * 1000L;//5分钟

        /**
         * SDK构造
         *
         * @param context          android上下文
         * @param appID            客户应用ID
         * @param lifecycle        SDK生命周期的回调
         */
        public Builder(Context context, long appID, ITcgListener lifecycle, IViewRenderer surfaceRenderer) {
            this.appID = appID;
            this.lifeCycleCallback = lifecycle;
            // Stores the application context rather than the one passed in, so the builder and the
            // SDK hold on to no Activity. A null context throws a NullPointerException here.
            this.context = context.getApplicationContext();
            this.surfaceRender = surfaceRenderer;
        }

        /**
         * 构造SDK实例，并配置SDK
         */
        public abstract ITcgSdkBase build();

        /**
         * 是否启用文本类型的DataChannel
         */
        public T dataChannel(boolean enable) {
            this.enableDataChannel = enable;
            // The unchecked cast is correct only when the concrete subclass declares itself as T,
            // as the chaining relies on.
            return (T) this;
        }

        /**
         * 允许向远程传送本地视频
         */
        public T localVideo(boolean localVideo) {
            this.enableLocalVideo = localVideo;
            return (T) this;
        }

        /**
         * 允许向远程传送本地音频
         */
        public T localAudio(boolean enable) {
            this.enableLocalAudio = enable;
            return (T) this;
        }

        /**
         * 失败自动重连，默认：true
         */
        public T autoReconnect(boolean reconnect) {
            this.reconnect = reconnect;
            return (T) this;
        }

        /**
         * 连接超时时间，默认：10秒
         */
        public T timeout(long second) {
            // Converts seconds to milliseconds in long arithmetic, so timeout(10) gives 10000.
            // Zero or negative values are not rejected.
            this.newConnectTimeout = second * 1000;
            return (T) this;
        }

        /**
         * 低帧率通知的阈值，默认fps平均值小25时持续5s的后，回调一次
         */
        public T lowFpsThreshold(int fpsThreshold, int seconds) {
            // Both arguments must be positive, or both fields keep their current values. For
            // example, lowFpsThreshold(20, 0) leaves 25 and 5 in place, and no error is reported.
            if (fpsThreshold > 0 && seconds > 0) {
                this.lowFpsThreshold = fpsThreshold;
                this.lowFpsCountThreshold = seconds;
            }
            return (T) this;
        }

        /**
         * 允许开启硬件编解码，默认true
         */
        public T enableHwCodec(boolean enable) {
            this.enableHwCodec = enable;
            return (T) this;
        }

        /**
         * 软解线程数
         *
         * @param num 默认为-1
         */
        public T softDecodingThreadNum(int num) {
            this.softDecodingThreadNum = num;
            return (T) this;
        }

        /**
         * 调试日志级别，默认：INFO
         */
        public T logLevel(LogLevel level) {
            this.loglevel = level;
            return (T) this;
        }

        /**
         * 将收到的远程音视频流保存到指定目录
         */
        public T dumpStream(String dumpStreamDir) {
            this.dumpStreamDir = dumpStreamDir;
            return (T) this;
        }

        /**
         * 设置一段时间SDK无操作时，通知用户处理。默认5分钟无操作
         */
        public T idleTimeMs(long idleTimeMs) {
            // No validation is done here. The value is used as the postDelayed delay in
            // pendingCheckIdle.
            this.idleTime = idleTimeMs;
            return (T) this;
        }

        @Override
        public String toString() {
            return "Builder{" +
                    "appID=" + appID +
                    ", surfaceRender=" + surfaceRender +
                    ", context=" + context +
                    ", enableDataChannel=" + enableDataChannel +
                    ", enableLocalVideo=" + enableLocalVideo +
                    ", enableLocalAudio=" + enableLocalAudio +
                    ", reconnect=" + reconnect +
                    ", newConnectTimeout=" + newConnectTimeout +
                    ", lowFpsThreshold=" + lowFpsThreshold +
                    ", lowFpsCountThreshold=" + lowFpsCountThreshold +
                    ", lifeCycleCallback=" + lifeCycleCallback +
                    ", loglevel=" + loglevel +
                    ", enableHwCodec=" + enableHwCodec +
                    ", dumpStreamDir='" + dumpStreamDir + '\'' +
                    ", idleTimeout=" + idleTime +
                    '}';
        }
    }

    private static final String TAG = "TcgSdkImpl";
    //生命周期回调
    public final List<ITcgListener> mTcgListeners = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object.
     * runInMainLooper posts here when it is off the main thread, so posted callbacks run on the
     * main thread only if the instance was created there.
     */
    protected final Handler mHandler = new Handler();
    //数据通道按label分发
    private final HashMap<String, IDataListener> mDataChannelListener = new HashMap<>();
    //rtc质量回调
    private final List<IJitterListener> mJitterListeners = new ArrayList<>();
    //低帧率检测
    private final List<ILowFPSListener> mLowFPSListeners = new ArrayList<>();
    //分辨率切换
    private final List<IResolutionChangeListener> mResolutionChangeListeners = new ArrayList<>();
    //rtc质量统计回调
    private final List<IStatsListener> mStatsListeners = new ArrayList<>();
    //重连回调
    private final List<IReconnectListener> mReconnectListeners = new ArrayList<>();
    //SDK用户操作空闲监听
    private final List<IIDleListener> mIIDleListeners = new ArrayList<>();

    /**
     * Key/value store behind setObj and getObj. setObj ignores an empty key or a null value, and
     * stop() clears the store.
     */
    private final HashMap<String, Object> mCache = new HashMap<>();
    /**
     * Posted by pendingCheckIdle and reposted on every key/mouse event or userAckSend, so it fires
     * only after mIdleTime ms with none of them. The listener list is copied first so an onIdle
     * handler can unregister itself without a ConcurrentModificationException.
     */
    private final Runnable mIdleRunnable = new Runnable() {
        @Override
        public void run() {
            TLog.d(true, TAG, "It's no interaction!");
            List<IIDleListener> copy = new ArrayList<>(mIIDleListeners);
            for (IIDleListener listener : copy) {
                listener.onIdle();
            }
        }
    };

    /**
     * Also serves as the stopped flag: isStopped() tests it for null, and stop() nulls it after
     * shutting the core down.
     */
    public TcgSdkCore mSdkInternal;
    private final long mIdleTime;
    protected Context mContext;
    /**
     * Set only after startSession returns, so the second and later start calls are rejected.
     * Nothing in this class sets it back to false.
     */
    protected boolean mSdkStarted = false;//start调用时的分支判断
    /**
     * pause and resume flip this before the command is sent, and it stays flipped whatever the
     * acknowledgement says. Repeated pause or resume calls are therefore judged by the last call,
     * not by the remote state.
     */
    private boolean mGamePaused = false; //是否暂停，也用于分支判断
    /**
     * Rises after a local DataChannel is created in connect. It falls on close(), on a CLOSED
     * status, on a non-zero response code and on a timeout. Math.max keeps it at 0 or above when
     * more than one of these hits the same channel, for example a timeout followed by CLOSED.
     */
    private int mConnectCounter = 0; //当前已连接端口数
    /**
     * Attempt number handed to onReconnecting. It is incremented on the main thread for each
     * reconnect event that has listeners, and reset to 0 by onPeerConnected and onStopped.
     */
    private int mReconnectCounter;

    /**
     * The caller supplies the Options; createWebRtcClient builds them from the same builder. The
     * reconnect flag, the low-fps thresholds and the log level go to the core directly rather than
     * through Options.
     */
    protected TcgSdkImpl(Builder builder, Options options) {
        mContext = builder.context;
        mIdleTime = builder.idleTime;
        mSdkInternal = new TcgSdkCore(builder.context, mHandler, builder.surfaceRender, options,
                builder.appID, builder.reconnect, builder.lowFpsThreshold,
                builder.lowFpsCountThreshold, builder.loglevel);
        // From here on, the core's events arrive at the on... methods of this instance.
        mSdkInternal.listener = this;
    }

    /**
     * Copies the builder settings into the core Options. loggingEnabled is always on and usePlanB is
     * always off, whatever the builder says.
     */
    public static Options createWebRtcClient(Builder builder) {
        Options options = new Options();
        options.loggingEnabled = true;
        options.usePlanB = false;
        options.hwDecodingEnabled = builder.enableHwCodec;
        options.dataChannelEnabled = builder.enableDataChannel;
        options.localAudioEnabled = builder.enableLocalAudio;
        options.localVideoEnabled = builder.enableLocalVideo;
        // Already converted to milliseconds by Builder.timeout, so no further scaling happens
        // here.
        options.timeoutMillis = builder.newConnectTimeout;
        options.dumpDir = builder.dumpStreamDir;
        options.softDecodingThreads = builder.softDecodingThreadNum;
        return options;
    }

    /**
     * Posts nothing when no lifecycle listener is registered at call time. Inside the task,
     * isStopped is checked again because stop() may run between the post and its execution. The
     * list is copied so callbacks may unregister themselves.
     */
    private void notifyConnectionFailure(int errCode, String errMsg) {
        if (!mTcgListeners.isEmpty()) {
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    if (isStopped()) return;

                    List<ITcgListener> copy = new ArrayList<>(mTcgListeners);
                    for (ITcgListener callback : copy) {
                        callback.onConnectionFailure(errCode, errMsg);
                    }
                }
            });
        }
    }

    /**
     * The label is the decimal port string that listen() used as the map key. A message for a
     * label with no listener is dropped, and the listener is looked up again on the main thread
     * when the task runs.
     */
    private void notifyDataChannel(String label, DataChannel.Buffer buf) {
        try {
            if (mDataChannelListener.containsKey(label)) {
                runInMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        if (isStopped()) return;
                        mDataChannelListener.get(label).onMessage(buf);
                    }
                });
            }
        } catch (NumberFormatException e) {
            TLog.e(TAG, "Parse label:" + label + " failed:" + e.getMessage());
        }
    }

    /**
     * Called synchronously on the caller's thread, unlike the other notifiers, and it reports
     * every status change as onFailed. A null callback makes it a no-op.
     */
    private void notifyDataChannelStatusChanged(IStatusChangeListener callback, String errMsg) {
        if (callback != null) {
            callback.onFailed(errMsg);
        }
    }

    /**
     * Every generic disconnection is reported as CONN_ERROR_PEER_CONNECTION_FAILED, with the
     * core's reason as the message.
     */
    private void notifyDisconnection(String reason) {
        notifyConnectionFailure(TcgErrorType.CONN_ERROR_PEER_CONNECTION_FAILED, reason);
    }

    /**
     * Goes through runInMainLooper like the other notifiers, so listeners run on the main thread
     * even when start() was called from a worker thread. It does not check isStopped().
     */
    private void notifyInitFailure(int errCode) {
        // When no lifecycle listener is registered yet, nothing is posted, so a failure reported
        // before registerTcgListener is not delivered later.
        if (!mTcgListeners.isEmpty()) {
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    List<ITcgListener> copy = new ArrayList<>(mTcgListeners);
                    for (ITcgListener callback : copy) {
                        callback.onInitFailure(errCode);
                    }
                }
            });
        }
    }

    /**
     * cost is the heartbeat round-trip value in milliseconds from onHeartbeat, passed through
     * unchanged to every jitter listener.
     */
    private void notifyJitterListeners(long cost) {
        if (!mJitterListeners.isEmpty()) {
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    if (isStopped()) return;
                    List<IJitterListener> copy = new ArrayList<>(mJitterListeners);
                    for (IJitterListener callback : copy) {
                        callback.onJitter(cost);
                    }
                }
            });
        }
    }

    /**
     * Unlike most notifiers, this one checks for listeners inside the posted task, so a listener
     * registered between the post and the run still gets the call.
     */
    private void notifyLowFps() {
        runInMainLooper(new Runnable() {
            @Override
            public void run() {
                if (isStopped() || mLowFPSListeners.isEmpty()) return;

                List<ILowFPSListener> copy = new ArrayList<>(mLowFPSListeners);
                for (ILowFPSListener callback : copy) {
                    callback.onLowFps();
                }
            }
        });
    }

    /**
     * The counter only advances while reconnect listeners exist. For example, with one listener
     * and two reconnect events, the listener sees onReconnecting(1) and then onReconnecting(2).
     * After onPeerConnected, the next attempt is 1 again.
     */
    private void notifyReconnecting() {
        if (!mReconnectListeners.isEmpty()) {
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    if (isStopped()) return;
                    //每次重连只计数一次
                    final int count = ++mReconnectCounter;
                    List<IReconnectListener> copy = new ArrayList<>(mReconnectListeners);
                    for (IReconnectListener callback : copy) {
                        callback.onReconnecting(count);
                    }
                }
            });
        }
    }

    /**
     * Adds the SDK build version and the region and server IP of the core's current ServerSession
     * to every stats callback. Both strings are empty when the session is null.
     */
    private void notifyStatsListener(PerfValue value) {
        if (!mStatsListeners.isEmpty()) {
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    if (isStopped()) return;

                    ServerSession session = mSdkInternal.getServerSession();
                    String region = session != null ? session.region : "";
                    String server = session != null ? session.getServerIp() : "";

                    if (isStopped()) return;
                    List<IStatsListener> copy = new ArrayList<>(mStatsListeners);
                    for (IStatsListener listener : copy) {
                        listener.onStats(value, BuildConfig.VERSION,
                                region, server);
                    }
                }
            });
        }
    }

    /**
     * Removing before posting keeps at most one idle check pending and restarts the countdown.
     * With the default 300000 ms and an event every minute, onIdle does not fire until five
     * minutes pass with no event.
     */
    private void pendingCheckIdle() {
        mHandler.removeCallbacks(mIdleRunnable);
        mHandler.postDelayed(mIdleRunnable, mIdleTime);
    }

    /**
     * Turns the core's TimeoutCallback into an IRTCResult. Any response counts as success,
     * whatever its content, and a timeout maps to onTimeout. Both are delivered on the main thread
     * and dropped after stop, and this path never calls onFailed.
     */
    protected void ackSend(final String description, String cmdJson, final IRTCResult callback) {
        ackSend2(description, cmdJson, new DataChannelMessageHandler.TimeoutCallback() {
            @Override
            public void onResponse(String content, String codeType) {
                TLog.i(TAG, description + " is ok.");
                notifyCbSuccess(callback);
            }

            @Override
            public void onTimeout() {
                TLog.i(TAG, description + " is timeout.");
                notifyCbTimeout(callback);
            }
        });
    }

    /**
     * When stopped, the command is only logged. The callback is then never invoked, so a caller
     * waiting on it gets no answer.
     */
    protected void ackSend2(String description, String cmdJson, DataChannelMessageHandler.TimeoutCallback callback) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot send ack:" + cmdJson);
            return;
        }
        mSdkInternal.sendRequest(description, cmdJson, callback);
    }

    /**
     * 销毁所有回调
     */
    protected void clearListeners() {
        // Also empties the per-port data listeners. stop() calls this through runInMainLooper
        // after nulling the core, so tasks already posted see isStopped() and skip delivery.
        TLog.d(TAG, "clear all listeners.");
        mDataChannelListener.clear();
        mTcgListeners.clear();
        mJitterListeners.clear();
        mLowFPSListeners.clear();
        mResolutionChangeListeners.clear();
        mStatsListeners.clear();
        mReconnectListeners.clear();
        mIIDleListeners.clear();
    }

    /**
     * The counter is decremented before the core is asked to close, so it falls even when
     * closeDataChannel returns false. The label is the port as a decimal string, matching connect.
     */
    @Override
    public boolean close(int port) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot close port:" + port);
            return false;
        }
        mConnectCounter = Math.max(mConnectCounter - 1, 0);
        TLog.i(true, TAG, "close port:" + port);
        return mSdkInternal.closeDataChannel(String.valueOf(port));
    }

    @Override
    public void connect(int port, final IStatusChangeListener callback) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot connect to port:" + port);
            return;
        }
        // This string is the DataChannel label, the key used by listen() and the "label" field of
        // the request, so port 6060 becomes "6060" in all three places.
        final String label = String.valueOf(port);
        TLog.i(TAG, "connect port:" + port);

        //最多允许3个DataChannel
        if (mConnectCounter > 2) {
            // With three channels counted, the check 3 > 2 refuses a fourth. The refusal reaches
            // the callback synchronously as onFailed.
            notifyDataChannelStatusChanged(callback, "Max DataChannel count is limited to 3, now is " + mConnectCounter);
            return;
        }

        //创建本地DataChannel，通道关闭时通知回调
        if (!mSdkInternal.createDataChannel(label, new PeerConnectionClient.DataChannelStatusListener() {
            @Override
            public void onStatus(DataChannel.State state) {
                // Only the CLOSED state is acted on; other state changes are ignored.
                if (state == DataChannel.State.CLOSED) {
                    // A channel that the remote end closed no longer counts to the limit.
                    mConnectCounter = Math.max(mConnectCounter - 1, 0);
                    notifyDataChannelStatusChanged(callback, "DataChannel is closed.");
                }
            }
        })) {
            TLog.i(TAG, "create DataChannel failed " + port + " " + label);
            notifyDataChannelStatusChanged(callback, "create DataChannel failed.");
            return;
        }
        // The channel is counted only after the local DataChannel exists. The remote side is then
        // asked to bind it to the port with a udp_trans request.
        mConnectCounter++;

        try {
            // The request has the shape {"type":"udp_trans","dest_port":port,"label":label}. Its
            // answer is handled by the TimeoutCallback below.
            final JSONObject msg = new JSONObject();
            msg.put("type", "udp_trans");
            msg.put("dest_port", port);
            msg.put("label", label);

            // The remote side answers with a ConnectResp JSON. A code of 0 means success, and any
            // other code is passed to onFailed. The callback may be null, and then the result is
            // only logged. A refused or timed-out port no longer counts to the limit.
            ackSend2("create data channel", msg.toString(),
                    new DataChannelMessageHandler.TimeoutCallback() {
                        @Override
                        public void onResponse(String content, String codeType) {
                            Gson gson = new Gson();
                            ConnectResp connectResp = gson.fromJson(content, ConnectResp.class);
                            TLog.i(TAG, "connect resp:" + connectResp);
                            if (connectResp.code != 0) {
                                mConnectCounter = Math.max(mConnectCounter - 1, 0);
                            }
                            if (callback != null) {
                                if (connectResp.code == 0) {
                                    callback.onSuccess();
                                } else {
                                    String errMsg = "create data channel failed:" + connectResp.code;
                                    callback.onFailed(errMsg);
                                }
                            }
                        }

                        @Override
                        public void onTimeout() {
                            mConnectCounter = Math.max(mConnectCounter - 1, 0);
                            if (callback != null) {
                                callback.onTimeout();
                            }
                        }
                    });
        } catch (Exception e) {
            TLog.e(TAG, "gameRestart->" + e.getMessage());
        }
    }

    @Override
    public void enableLocalAudio(boolean enable) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot enableLocalAudio.");
            return;
        }
        // Turns local microphone capture on or off in the core, and does nothing after stop.
        mSdkInternal.setMicEnabled(enable);
    }

    @Override
    public Object getObj(String key) {
        // Works even after stop, but stop() clears the cache, so any key then returns null.
        return mCache.get(key);
    }

    @Override
    public float getVolume() {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot getVolume");
            return 0f;
        }
        // Reads the core's current volume field. After stop it returns 0 instead.
        return mSdkInternal.volume;
    }

    public boolean isStopped() {
        return mSdkInternal == null;
    }

    @Override
    public void listen(int port, IDataListener callback) {
        // Works whether or not the SDK is started or stopped. A second call for the same port
        // replaces the earlier listener.
        mDataChannelListener.put(String.valueOf(port), callback);
    }

    /**
     * The three notifyCb methods share one shape: run on the main thread, skip when stopped, and
     * tolerate a null callback.
     */
    protected void notifyCbFailure(final IRTCResult callback, final String errMsg) {
        runInMainLooper(new Runnable() {
            @Override
            public void run() {
                if (isStopped()) return;

                if (callback != null) callback.onFailed(errMsg);
            }
        });
    }

    public void notifyCbSuccess(final IRTCResult callback) {
        runInMainLooper(new Runnable() {
            @Override
            public void run() {
                if (isStopped()) return;

                if (callback != null) callback.onSuccess();
            }
        });
    }

    public void notifyCbTimeout(final IRTCResult callback) {
        runInMainLooper(new Runnable() {
            @Override
            public void run() {
                if (isStopped()) return;

                if (callback != null) callback.onTimeout();
            }
        });
    }

    @Override
    public void onDisconnectedByServer() {
        // These disconnect callbacks only map a core event to a TcgErrorType code and a fixed
        // message for notifyConnectionFailure.
        notifyConnectionFailure(TcgErrorType.CONN_ERROR_CLOSE_BY_SERVER, "服务端强制关闭");
    }

    @Override
    public void onDisconnectedByStopGame() {
        notifyConnectionFailure(TcgErrorType.CONN_ERROR_USER_LOGOUT, "云API stopGame");
    }

    @Override
    public void onDisconnection(final String reason) {
        notifyDisconnection(reason);
    }

    @Override
    public void onDupConnect() {
        notifyConnectionFailure(TcgErrorType.CONN_ERROR_DUPLICATE_CONNECTION, "用户已在远端登录");
    }

    @Override
    public void onFirstFrameDraw() {
        // Checks for listeners inside the task, so only listeners present when the task runs
        // receive onDrawFirstFrame.
        runInMainLooper(new Runnable() {
            @Override
            public void run() {
                if (isStopped() || mTcgListeners.isEmpty()) return;
                List<ITcgListener> copy = new ArrayList<>(mTcgListeners);
                for (ITcgListener callback : copy) {
                    callback.onDrawFirstFrame();
                }
            }
        });
    }

    @Override
    public void onFirstFrameTimeout() {
        // Two notifications go out in order: onConnectionTimeout, then onConnectionFailure with
        // CONN_ERROR_TIMEOUT. On the main thread both run before this method returns.
        if (!mTcgListeners.isEmpty()) {
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    if (isStopped()) return;
                    List<ITcgListener> copy = new ArrayList<>(mTcgListeners);
                    for (ITcgListener callback : copy) {
                        callback.onConnectionTimeout();
                    }
                }
            });
        }
        notifyConnectionFailure(TcgErrorType.CONN_ERROR_TIMEOUT, "First frame timeout.");
    }

    @Override
    public void onHeartbeat(final long costInMillis) {
        // The heartbeat round-trip time is exposed to users as jitter.
        notifyJitterListeners(costInMillis);
    }

    @Override
    public void onInitFailure(int errCode) {
        notifyInitFailure(errCode);
    }

    @Override
    public void onInitSuccess(final String clientSession) {
        if (!mTcgListeners.isEmpty()) {
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    if (isStopped()) return;
                    List<ITcgListener> copy = new ArrayList<>(mTcgListeners);
                    for (ITcgListener callback : copy) {
                        callback.onInitSuccess(clientSession);
                    }
                }
            });
        }
    }

    @Override
    public void onLowFps() {
        notifyLowFps();
    }

    @Override
    public void onPeerConnected() {
        // Resets the counter on a successful connection so the next reconnect cycle starts
        // numbering at 1.
        mReconnectCounter = 0;
    }

    @Override
    public void onReconnecting() {
        notifyReconnecting();
    }

    @Override
    public void onRectChange(final int oldW, final int oldH, final int curW, final int curH) {
        if (!mResolutionChangeListeners.isEmpty()) {
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    if (isStopped()) return;
                    List<IResolutionChangeListener> copy =
                            new ArrayList<>(mResolutionChangeListeners);
                    for (IResolutionChangeListener callback : copy) {
                        callback.onResolutionChange(oldW, oldH, curW, curH);
                    }
                }
            });
        }
    }

    /**
     * The parsed session is read on demand through mSdkInternal.getServerSession, so no action is
     * taken here.
     */
    @Override
    public void onServerSessionParsed() {
    }

    @Override
    public void onSetLocalDescriptionFailure() {
        notifyConnectionFailure(TcgErrorType.CONN_ERROR_SET_LOCAL_SDP_FAILED, "SDP设置异常");
    }

    @Override
    public void onSetRemoteDescriptionFailed(final String description) {
        // The description argument is not forwarded. Listeners get
        // CONN_ERROR_SET_REMOTE_SDP_FAILED with a fixed message.
        if (!mTcgListeners.isEmpty()) {
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    if (isStopped()) return;
                    List<ITcgListener> copy = new ArrayList<>(mTcgListeners);
                    for (ITcgListener callback : copy) {
                        callback.onConnectionFailure(TcgErrorType.CONN_ERROR_SET_REMOTE_SDP_FAILED, "SDP设置异常");
                    }
                }
            });
        }
    }

    @Override
    public void onStatsDelivered(PerfValue value) {
        notifyStatsListener(value);
    }

    @Override
    public void onStopped() {
        mReconnectCounter = 0;
    }

    @Override
    public void onUserDefineMessage(String label, DataChannel.Buffer buf) {
        notifyDataChannel(label, buf);
    }

    /**
     * A second pause without a resume in between is reported as onFailed and sends nothing. The
     * first pause sends {"type":"game_op","op":"pause"} through ackSend.
     */
    @Override
    public void pause(final IRTCResult callback) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot pause.");
            return;
        }
        //避免重复发送暂停消息
        if (mGamePaused) {
            TLog.i(TAG, "The game is already paused!");
            notifyCbFailure(callback, "The game is already paused!");
            return;
        }

        mGamePaused = true;
        // The core is switched to background at once, before the remote side acknowledges the
        // pause.
        mSdkInternal.setForeground(false);
        TLog.i(true, TAG, "pause game");
        try {
            final JSONObject msg = new JSONObject();
            msg.put("type", "game_op");
            msg.put("op", "pause");
            ackSend("pause game", msg.toString(), callback);
        } catch (Exception e) {
            TLog.e(TAG, "game pause->" + e.getMessage());
        }
    }

    @Override
    public void reconnect() {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped.");
            return;
        }
        // Leaves the actual reconnection to the core; its progress comes back through
        // onReconnecting and onPeerConnected.
        mSdkInternal.reconnectManually();
    }

    @Override
    public void registerIDleListener(IIDleListener l) {
        // The register methods use equals-based contains, so registering the same listener twice
        // still delivers each event once.
        if (!mIIDleListeners.contains(l)) {
            mIIDleListeners.add(l);
        }
    }

    @Override
    public void registerJitterListener(IJitterListener l) {
        if (!mJitterListeners.contains(l)) {
            mJitterListeners.add(l);
        }
    }

    @Override
    public void registerLowFPSListener(ILowFPSListener l) {
        if (!mLowFPSListeners.contains(l)) {
            mLowFPSListeners.add(l);
        }
    }

    @Override
    public void registerReconnectListener(IReconnectListener l) {
        if (!mReconnectListeners.contains(l)) {
            mReconnectListeners.add(l);
        }
    }

    @Override
    public void registerResolutionChangeListener(IResolutionChangeListener l) {
        if (!mResolutionChangeListeners.contains(l)) {
            mResolutionChangeListeners.add(l);
        }
    }

    @Override
    public void registerStatsListener(IStatsListener l) {
        if (!mStatsListeners.contains(l)) {
            mStatsListeners.add(l);
        }
    }

    @Override
    public void registerTcgListener(ITcgListener l) {
        if (!mTcgListeners.contains(l)) {
            mTcgListeners.add(l);
        }
    }

    @Override
    public void replace(SimpleGameView<? extends IViewRenderer> gameView) {
        // A null view is passed on as a null renderer rather than rejected.
        replaceViewRenderer(gameView == null ? null : gameView.getViewRenderer());
    }

    @Override
    public void replaceViewRenderer(IViewRenderer renderer) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot replaceRenderer IViewRenderer");
            return;
        }
        mSdkInternal.setRenderer(renderer);
    }

    /**
     * Mirrors pause: it acts only after a pause, restores foreground locally first, then sends
     * {"type":"game_op","op":"resume"}.
     */
    @Override
    public void resume(final IRTCResult callback) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot resume");
            return;
        }
        //避免重复发送恢复消息
        if (!mGamePaused) {
            TLog.i(TAG, "game is no paused.");
            if(callback != null) {
                notifyCbFailure(callback, "game is no paused.");
            }
            return;
        }
        TLog.i(true, TAG, "resume game");
        mGamePaused = false;
        mSdkInternal.setForeground(true);
        try {
            final JSONObject msg = new JSONObject();
            msg.put("type", "game_op");
            msg.put("op", "resume");
            ackSend("resume game", msg.toString(), callback);
        } catch (Exception e) {
            TLog.e(TAG, "game resume->" + e.getMessage());
        }
    }

    /**
     * On the main thread the task runs inline, so callbacks finish before the notifier returns.
     * Otherwise it is queued on mHandler and runs later on that handler's thread.
     */
    protected void runInMainLooper(Runnable task) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            mHandler.post(task);
        }
    }

    @Override
    public int send(int port, byte[] buf) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot send data for port:" + port);
            return 0;
        }
        // Returns 0 when stopped; otherwise it returns whatever the core's sendData reports for
        // the channel labelled with this port.
        return mSdkInternal.sendData(String.valueOf(port), buf);
    }

    @Override
    public void sendKmEvents(String message) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot send km events.");
            return;
        }

        // Each key/mouse message counts as user activity and restarts the idle countdown before it
        // is sent.
        pendingCheckIdle();
        TLog.v(TAG, "send km:" + message);
        mSdkInternal.sendKeyEvent(message);
    }

    public void setDataChannelHandler(MessageHandler router) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot setDataChannelHandler.");
            return;
        }
        // stop() nulls this router again, so it must be set anew on any later instance.
        mSdkInternal.messageRouter = router;
    }

    @Override
    public void setLogHandler(ILogger logger) {
        TLog.i(TAG, "set log handler " + logger);
        // A null logger is ignored and the current logger stays. This works even after stop.
        if (logger != null) {
            TLog.setLogger(logger);
        }
    }

    @Override
    public void setMicVolume(float volume) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot set mic volume");
            return;
        }
        mSdkInternal.setMicVolume(volume);
    }

    @Override
    public void setObj(String key, Object obj) {
        if (!TextUtils.isEmpty(key) && obj != null) {
            mCache.put(key, obj);
        }
    }

    /**
     * fps must lie in 10..60. Each bitrate must lie in bound..15*bound, where bound is 1000 for KB
     * and 1 otherwise: MB accepts 1..15 and KB accepts 1000..15000. Invalid input is only logged,
     * and the callback is not called.
     */
    @Override
    public void setStreamProfile(int fps, int minBitrate, int maxBitrate, BitrateUnit bitrateUnit, final IRTCResult callback) {
        TLog.i(true, TAG, "set stream profile fps:" + fps + " bitrate[" + minBitrate + "," + maxBitrate);
        if (fps < 10 || fps > 60) {
            TLog.i(TAG, "fps " + fps + " for setStreamProfile is invalid.");
        } else {
            int bound = 1;
            if (bitrateUnit == BitrateUnit.KB) {
                bound *= 1000;
            }

            if (minBitrate < bound || minBitrate > 15 * bound) {

                TLog.i(TAG, "minBitrate " + minBitrate + " for setStreamProfile is invalid.");
            } else if (maxBitrate < bound || maxBitrate > 15 * bound) {
                TLog.i(TAG, "maxBitrate " + maxBitrate + " for setStreamProfile is invalid.");
            } else {
                try {
                    final JSONObject msg = new JSONObject();
                    msg.put("type", "res_mode");
                    msg.put("res", "");
                    msg.put("fps", fps);
                    msg.put("unit", bitrateUnit.toString());
                    msg.put("max_bitrate", maxBitrate);
                    msg.put("min_bitrate", minBitrate);
                    ackSend("setStreamProfile for fps:"
                            + fps + " minBitrate:" + minBitrate + " maxBitrate:" + maxBitrate, msg.toString(), callback);
                } catch (Exception e) {
                    TLog.e(TAG, "mouseDown->" + e.getMessage());
                }
            }
        }
    }

    @Override
    public void setStreamProfile(int fps, int minBitrate, int maxBitrate, final IRTCResult callback) {
        // Defaults the unit to MB, so the bitrates must be 1..15.
        setStreamProfile(fps, minBitrate, maxBitrate, BitrateUnit.MB, callback);
    }

    @Override
    public void setVolume(float volume) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot set volume");
            return;
        }
        mSdkInternal.setVolume(".", volume);
    }

    @Override
    public void setVolume(String trackId, float volume) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped2, cannot set volume");
            return;
        }
        mSdkInternal.setVolume(trackId, volume);
    }

    @Override
    public void start(ServerSession session) {
        // The stop check comes before the once-only check, so after stop() a start call only logs
        // and reports no init failure.
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot start session.");
            return;
        }
        // A session can be started only once per instance. A second start() reports init failure
        // code 100 and leaves the running session untouched.
        if (mSdkStarted) {
            TLog.i(TAG, "Start failure2, SDK should be started only once.");
            notifyInitFailure(100);
            return;
        }
        TLog.i(true, TAG, "start session:" + session);

        // mSdkStarted is set only after startSession returns, so if startSession throws, a later
        // start call is still allowed.
        mSdkInternal.startSession(session);
        mSdkStarted = true;
    }

    @Override
    public void start(String session) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot start session2.");
            return;
        }
        if (mSdkStarted) {
            TLog.i(TAG, "Start failure, SDK should be started only once.");
            notifyInitFailure(100);
            return;
        }

        // Takes the same path as start(ServerSession), with the session parsed from its string
        // form first, and the same once-only rule and code 100.
        mSdkInternal.startSession(TcgSdkCore.parseServerSession(session));
        mSdkStarted = true;
    }

    @Override
    public void stop() {
        // Order matters: the idle task is cancelled first and the core state is marked BY_STOP_SDK
        // before the core's stop runs. Nulling mSdkInternal then makes queued notifications exit
        // early. A second stop() skips the core block and only clears the listeners again.
        TLog.i(true, TAG, "Stop the sdk:" + mSdkInternal);
        mHandler.removeCallbacks(mIdleRunnable);
        if (mSdkInternal != null) {
            mSdkInternal.state = TcgSdkCore.ConnectionState.BY_STOP_SDK;
            mSdkInternal.stop();
            mCache.clear();
            mSdkInternal.messageRouter = null;
            mSdkInternal = null;
        }
        //在主线程清除所有回调
        runInMainLooper(new Runnable() {
            @Override
            public void run() {
                clearListeners();
            }
        });
    }

    @Override
    public void test(String answerSdp) {
        if (isStopped()) {
            TLog.d(TAG, "sdk is stopped, cannot call test()");
            return;
        }
        // Hands the answer SDP straight to the core, and does nothing after stop.
        mSdkInternal.onAnswerSdp(answerSdp);
    }

    @Override
    public void unRegisterIDleListener(IIDleListener l) {
        // The unRegister methods also work after stop and ignore listeners that were never
        // registered.
        mIIDleListeners.remove(l);
    }

    @Override
    public void unRegisterJitterListener(IJitterListener l) {
        mJitterListeners.remove(l);
    }

    @Override
    public void unRegisterLowFPSListener(ILowFPSListener l) {
        mLowFPSListeners.remove(l);
    }

    @Override
    public void unRegisterReconnectListener(IReconnectListener l) {
        mReconnectListeners.remove(l);
    }

    @Override
    public void unRegisterResolutionChangeListener(IResolutionChangeListener l) {
        mResolutionChangeListeners.remove(l);
    }

    @Override
    public void unRegisterStatsListener(IStatsListener l) {
        mStatsListeners.remove(l);
    }

    @Override
    public void unRegisterTcgListener(ITcgListener l) {
        mTcgListeners.remove(l);
    }

    /**
     * Same as ackSend2, except the command counts as user activity and restarts the idle countdown
     * first.
     */
    protected void userAckSend(String description, String cmdJson, DataChannelMessageHandler.TimeoutCallback callback) {
        pendingCheckIdle();
        ackSend2(description, cmdJson, callback);
    }
}
