/*
 * Drives WebRTC session reconnection while tracking whether the watched activity is in the
 * foreground. A reconnect requested in the background is deferred through reconnectPending and
 * started by onForeground. Going to the background during a reconnect cancels the pending request
 * and marks the reconnect pending again. doReconnect needs a sessionToken and no reconnect in
 * progress, then notifies the listener and has webRtcClient recreate its peer connection.
 * reconnectStopped keeps the results of a stopped attempt away from the listener, and every public
 * method checks that it runs on the main thread.
 */
package com.tencent.tcgsdk.core;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.tencent.tcgsdk.TLog;
import com.tencent.tcgsdk.util.RedirectableRequest;
import org.twebrtc.ThreadUtils;

import java.lang.ref.WeakReference;

public final class ReconnectionManager
    implements ActivityTracker.ForegroundListener
{   public interface ReconnectListener
    {
        public void onSdpReceived(String sdp);

        public void onReconnectFailed();

        public void onReconnectStart();
    }

    boolean reconnectEnabled = false;

    boolean reconnectPending = false;

    /**
     * Starts true, so a reconnect requested before any lifecycle event runs at once.
     */
    boolean inForeground = true;

    /**
     * Guards against starting a second reconnect; stopReconnecting and ReconnectErrorListener
     * clear it.
     */
    boolean reconnecting = false;

    boolean reconnectStopped = false;

    String sessionToken;

    WebRtcClient webRtcClient;

    RedirectableRequest pendingRequest;

    RequestQueue requestQueue;

    ReconnectListener reconnectListener;

    private final ActivityTracker lifecycleWatcher;

    public ReconnectionManager(WebRtcClient webRtcClient, RequestQueue requestQueue)
    {
        this.webRtcClient = webRtcClient;
        this.requestQueue = requestQueue;
        lifecycleWatcher = new ActivityTracker();
        // The check keeps this manager from being registered twice as a listener.
        if (!lifecycleWatcher.listeners.contains(this)) {
            lifecycleWatcher.listeners.add(this);
        }
    }

    public void watchActivity(Activity act)
    {
        ThreadUtils.checkIsOnMainThread();
        ActivityTracker tracker = this.lifecycleWatcher;
        Activity previous = tracker.getCurrentActivity();
        // Callbacks are unregistered from the previous activity's application first, so only one
        // registration stays active; the WeakReference does not keep the activity alive.
        if (previous != null) {
            previous.getApplication().unregisterActivityLifecycleCallbacks(tracker.lifecycleCallbacks);
        }
        tracker.currentActivity = new WeakReference<>(act);
        act.getApplication().registerActivityLifecycleCallbacks(tracker.lifecycleCallbacks);
    }

    public boolean reconnectOrDefer()
    {
        ThreadUtils.checkIsOnMainThread();
        // Returns true when the reconnect is deferred, and false when doReconnect refuses.
        if (inForeground) {
            return doReconnect();
        } else {
            TLog.i("ReconnectionManager", "It's in background, reconnect later.");
            reconnectPending = true;
            return true;
        }
    }

    public void notifyFailure()
    {
        ThreadUtils.checkIsOnMainThread();
        reconnectListener.onReconnectFailed();
    }

    public void release()
    {
        ThreadUtils.checkIsOnMainThread();
        lifecycleWatcher.listeners.remove(this);
        Activity watched = lifecycleWatcher.getCurrentActivity();
        if (watched != null) {
            watched.getApplication().unregisterActivityLifecycleCallbacks(lifecycleWatcher.lifecycleCallbacks);
        }
        stopReconnecting();
        // Drops the queue and client after stopping, so reconnecting is not possible after
        // release.
        requestQueue = null;
        webRtcClient = null;
    }

    @Override
    public void onBackground()
    {
        ThreadUtils.checkIsOnMainThread();
        TLog.d("ReconnectionManager", "on background");
        inForeground = false;
        if (reconnecting) {
            // Marking the reconnect pending before stopping lets onForeground restart it.
            reconnectPending = true;
            stopReconnecting();
        }
    }

    @Override
    public void onForeground()
    {
        ThreadUtils.checkIsOnMainThread();
        TLog.d("ReconnectionManager", "on foregrounds");
        inForeground = true;
        reconnectStopped = false;
        if (reconnectPending) {
            TLog.i(true, "ReconnectionManager", "reconnect for bringing to foreground");
            doReconnect();
        }
    }

    public void stopReconnecting()
    {
        ThreadUtils.checkIsOnMainThread();
        TLog.d("ReconnectionManager", "stop reconnecting");
        reconnecting = false;
        reconnectStopped = true;
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    final boolean doReconnect()
    {
        if (reconnecting) {
            TLog.i("ReconnectionManager", "It's already reconnecting!!");
            return false;
        }
        if (sessionToken == null) {
            TLog.e("ReconnectionManager", "cannot reconnect, do not get token yet");
            return false;
        }
        // Flags are set before the listener and the client are called, so a call made from inside
        // them sees reconnecting and returns false.
        reconnectStopped = false;
        reconnecting = true;
        reconnectPending = false;
        TLog.i(true, "ReconnectionManager", "do reconnect");
        reconnectListener.onReconnectStart();
        webRtcClient.recreatePeerConnection();
        return true;
    }
}
