/*
 * Mobile flavour of the SDK: it turns touch, key and pointer-debug requests into JSON commands
 * sent over the acknowledged data channel, and it turns server callbacks into listener
 * notifications. The Builder passes the new instance to a MobileDataHandler that it installs as
 * the data channel handler. The class also implements MobileDataHandler.Observer, which delivers
 * the session, configuration and desktop callbacks. onServerSessionParsed must run before
 * onConfigurationChange, because it creates mConfiguration and later updates merge into that
 * object in place. Connection, configuration and desktop notifications are posted to the main
 * looper and iterate over copies of the listener lists.
 */
package com.tencent.tcgsdk.api.mobile;

import android.content.Context;

import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.core.DataChannelMessageHandler;
import com.tencent.tcgsdk.core.MobileDataHandler;
import com.tencent.tcgsdk.core.Options;
import com.tencent.tcgsdk.api.IRTCResult;
import com.tencent.tcgsdk.api.ITcgListener;
import com.tencent.tcgsdk.api.IViewRenderer;
import com.tencent.tcgsdk.api.TcgSdkImpl;
import com.tencent.tcgsdk.bean.ScreenConfig;
import com.tencent.tcgsdk.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MobileTcgSdk extends TcgSdkImpl implements MobileDataHandler.Observer, ITcgSdk {
    private static final String TAG = "MobileTcgSdk";
    /**
     * Desktop listeners, kept free of duplicates by registerRemoteDesktopChangeListener;
     * notifyDesktop iterates a copy, so a callback may unregister itself.
     */
    private final List<IDesktopListener> mDesktopListeners = new ArrayList<>();
    /**
     * Current remote screen state: null until onServerSessionParsed, then edited in place by
     * onConfigurationChange. Listeners only ever receive clones of it.
     */
    private Configuration mConfiguration;

    public MobileTcgSdk(Builder builder, Options options) {
        super(builder, options);
    }

    @Override
    public void onServerSessionParsed() {
        // A null screenConfig still produces a default UNSPECIFIED 0x0 configuration, and that
        // default is announced like any other.
        mConfiguration = parseConfig(mSdkInternal.getServerSession().screenConfig);
        TLog.i(true, TAG, "Configuration:" + mConfiguration);
        notifyConfigurationChange();
    }

    @Override
    public void onConfigurationChange(ScreenConfig screenConfig) {
        // Dereferences mConfiguration below, so this relies on onServerSessionParsed having
        // already run.
        Configuration newConfig = parseConfig(screenConfig);

        boolean modified = false;
        TLog.i(true, TAG, "Configuration change:" + newConfig);

        // Merges field by field: an UNSPECIFIED orientation or a zero size in the update means "no
        // value" and keeps the current field. Example: current landscape 1920x1080 and update
        // portrait 0x0 give portrait 1920x1080 and one notification.
        if (newConfig.orientation != Configuration.ORIENTATION_UNSPECIFIED
                && mConfiguration.orientation != newConfig.orientation) {
            mConfiguration.orientation = newConfig.orientation;
            modified = true;
        }
        if (newConfig.width != 0 && mConfiguration.width != newConfig.width) {
            mConfiguration.width = newConfig.width;
            modified = true;
        }
        if (newConfig.height != 0 && mConfiguration.height != newConfig.height) {
            mConfiguration.height = newConfig.height;
            modified = true;
        }
        // Listeners hear nothing unless at least one field actually changed.
        if (modified) {
            notifyConfigurationChange();
        }
    }

    @Override
    public void onDesktop(final int left, final int top,
                          final int width, final int height) {
        // The stop check runs inside the posted task, so a desktop report queued just before stop
        // is dropped.
        runInMainLooper(new Runnable() {
            @Override
            public void run() {
                if (isStopped()) {
                    return;
                }
                // A desktop report that arrives while disconnected counts as the connection coming
                // up: readiness is marked, the debug pointer may be enabled, and
                // onConnectionSuccess is sent before the rectangle is forwarded.
                if (mSdkInternal.isDisconnected()) {
                    TLog.i(TAG, "notify connection success.");
                    mSdkInternal.onConnectionReady();
                    checkEnablePointer();
                    if (!mTcgListeners.isEmpty()) {
                        for (ITcgListener listener :
                                new ArrayList<>(mTcgListeners)) {
                            listener.onConnectionSuccess();
                        }
                    }
                }

                notifyDesktop(left, top, width, height);
            }
        });
    }

    @Override
    public void sendTouch(float x, float y, int action, int pointerId,
                          int width, int height, long timeStamp) {
        // The JSON keys carry the caller's values unchanged, including the ITcgMobileSdk ACTION_*
        // code. A null callback means the outcome is only logged.
        try {
            JSONObject json = new JSONObject();
            json.put("type", "event_touch");
            json.put("finger_id", pointerId);
            json.put("event_type", action);
            json.put("x", x);
            json.put("y", y);
            json.put("width", width);
            json.put("height", height);
            json.put("timestamp", timeStamp);
            doSendRawEvent(json.toString(), null);
        } catch (Exception exception) {
            TLog.e(TAG, "game pause->" + exception.getMessage());
        }
    }

    @Override
    public void sendKey(int keyCode, boolean down) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "keyboard");
            json.put("key", keyCode);
            json.put("down", down);
            doSendRawEvent(json.toString(), null);
        } catch (Exception exception) {
            TLog.e(TAG, "sendKeyboardEvent->" + exception.getMessage());
        }
    }

    @Override
    public void remotePointer(boolean show) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "show_touch_pos");
            json.put("show", show);
            // Goes through ackSend with a readable label, not userAckSend, and returns no result
            // to the caller.
            ackSend("remote pointer enable:" + show, json.toString(), null);
        } catch (Exception exception) {
            TLog.e(TAG, "game resume->" + exception.getMessage());
        }
    }

    @Override
    public void registerRemoteDesktopChangeListener(IDesktopListener listener) {
        // Registering the same listener twice has no effect, because contains compares with
        // equals.
        if (!mDesktopListeners.contains(listener)) {
            mDesktopListeners.add(listener);
        }
    }

    @Override
    public void unRegisterRemoteDesktopChangeListener(IDesktopListener listener) {
        mDesktopListeners.remove(listener);
    }

    /**
     * Enabled only when the system property "log.tag." plus the pointer debug tag equals "true" in
     * any letter case. A missing property falls back to the given default, which does not match.
     */
    private static boolean enablePointer() {
        return "true".equalsIgnoreCase(
                SystemUtil.getSysProperty("log.tag."
                        + TLog.LOGCAT_TAG_DEBUG_POINTER, ""));
    }

    /**
     * 调试属性开启时显示远程pointer
     */
    private void checkEnablePointer() {
        if (enablePointer()) {
            TLog.i(TAG, "enable remote pointer.");
            remotePointer(true);
        }
    }

    /**
     * Builds a fresh Configuration, which merging then compares against mConfiguration. Example:
     * orientation "portrait", width 720, height -1 gives PORTRAIT with size 720x0. Non-positive
     * sizes stay 0.
     */
    private Configuration parseConfig(ScreenConfig screenConfig) {
        Configuration newConfig = new Configuration();
        if (screenConfig == null) {
            return newConfig;
        }

        int orientation = Configuration.ORIENTATION_UNSPECIFIED;

        // Only the exact lower-case strings "landscape" and "portrait" are recognised; any other
        // value stays UNSPECIFIED.
        switch (screenConfig.orientation) {
            case "landscape":
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                break;
            case "portrait":
                orientation = Configuration.ORIENTATION_PORTRAIT;
                break;
        }

        newConfig.orientation = orientation;

        try {
            if (screenConfig.width > 0) {
                newConfig.width = screenConfig.width;
            }
            if (screenConfig.height > 0) {
                newConfig.height = screenConfig.height;
            }
        } catch (NumberFormatException e) {
            TLog.e(TAG, "Parse Config width/height failed:" + e);
        }

        return newConfig;
    }

    /**
     * Passes 0 as the display id to every listener.
     */
    private void notifyDesktop(int left, int top, int width, int height) {
        if (!mDesktopListeners.isEmpty()) {
            for (IDesktopListener listener : new ArrayList<>(mDesktopListeners)) {
                listener.onDesktop(left, top, width, height, 0);
            }
        }
    }

    /**
     * Wraps a shell command in an exec_android_command JSON message and sends it through ackSend,
     * labelled for logging.
     */
    private void adb(final String cmd) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "exec_android_command");
            json.put("command", cmd);

            ackSend("adb:" + cmd, json.toString(), null);
        } catch (Exception exception) {
            TLog.e(TAG, "game resume->" + exception.getMessage());
        }
    }

    /**
     * Events are discarded once the SDK is stopped, and the callback is not notified either.
     */
    private void doSendRawEvent(final String event, final IRTCResult callback) {
        if (isStopped()) {
            return;
        }

        // The serialized JSON is passed both as the log label and as the payload. The response or
        // timeout is forwarded to the optional callback.
        userAckSend(event, event, new DataChannelMessageHandler.TimeoutCallback() {
            @Override
            public void onResponse(String result, String param) {
                TLog.d(TAG, "send raw event ok result:" + result);
                notifyCbSuccess(callback);
            }

            @Override
            public void onTimeout() {
                TLog.w(TAG, "send raw events:" + event + " timeout.");
                notifyCbTimeout(callback);
            }
        });
    }

    private void notifyConfigurationChange() {
        try {
            // Cloning on the calling thread gives the main-thread listeners a snapshot that later
            // in-place merges cannot alter.
            final Configuration newConfig = mConfiguration.clone();
            runInMainLooper(new Runnable() {
                @Override
                public void run() {
                    // Only listeners that also implement ITcgMobileListener are called; plain
                    // ITcgListeners are skipped.
                    for (ITcgListener listener : new ArrayList<>(mTcgListeners)) {
                        if (listener instanceof ITcgMobileListener) {
                            ((ITcgMobileListener) listener).onConfigurationChanged(newConfig);
                        }
                    }
                }
            });
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            TLog.e(TAG, "Clone Configuration failed:" + cloneNotSupportedException);
        }
    }

    public static class Builder extends TcgSdkImpl.Builder<Builder> {
        public Builder(Context context, long appId,
                       ITcgMobileListener listener, IViewRenderer viewRenderer) {
            super(context, appId, listener, viewRenderer);
        }

        @Override
        public ITcgSdk build() {
            // The data channel handler is attached and the builder's lifeCycleCallback is
            // registered before the sdk is returned, so neither step is left to the caller.
            MobileTcgSdk sdk = new MobileTcgSdk(this, MobileTcgSdk.createWebRtcClient(this));
            TLog.i(TAG, "HW codec first:" + enableHwCodec);
            sdk.setDataChannelHandler(new MobileDataHandler(sdk));
            sdk.registerTcgListener(lifeCycleCallback);

            TLog.i(true, TAG, toString());

            return sdk;
        }
    }
}
