/*
 * Passes the remote SDP from a reconnect response to the ReconnectListener; after stopReconnecting
 * the SDP is only logged.
 */
package com.tencent.tcgsdk.core;

import com.android.volley.Response;
import com.tencent.tcgsdk.TLog;

final class ReconnectSdpListener
    implements Response.Listener
{
    final ReconnectionManager manager;

    ReconnectSdpListener(ReconnectionManager reconnectionManager)
    {
        manager = reconnectionManager;
    }

    @Override
    public final void onResponse(Object respStr)
    {
        // The response is cast to String, so any other type throws ClassCastException.
        String sdp = (String)respStr;
        TLog.d("ReconnectionManager", "Got Remote _SDP for reconnection:".concat(String.valueOf(sdp)));

        if (manager.reconnectStopped) {
            TLog.d("ReconnectionManager", "Reconnection is stopped, not call listener for success.");
            return;
        }

        manager.reconnectListener.onSdpReceived(sdp);
    }
}
