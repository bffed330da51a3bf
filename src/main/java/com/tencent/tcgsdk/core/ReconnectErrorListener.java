/*
 * Handles a failed reconnect request. Unless reconnection was stopped, it tells the
 * ReconnectListener that the reconnect failed. In every case it then clears reconnecting so that a
 * later doReconnect can start.
 */
package com.tencent.tcgsdk.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.tcgsdk.TLog;

final class ReconnectErrorListener
    implements Response.ErrorListener
{
    final ReconnectionManager manager;

    ReconnectErrorListener(ReconnectionManager reconnectionManager)
    {
        manager = reconnectionManager;
    }

    @Override
    public final void onErrorResponse(VolleyError error)
    {
        TLog.i(true, "ReconnectionManager", "get session error:" + error + " token is invalid, tell client.");
        if (manager.reconnectStopped) {
            TLog.d("ReconnectionManager", "Reconnection is stopped, not call listener for failure.");
        } else {
            manager.reconnectListener.onReconnectFailed();
        }
        manager.reconnecting = false;
    }
}
