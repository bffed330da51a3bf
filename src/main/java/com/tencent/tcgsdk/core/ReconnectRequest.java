/*
 * Request that carries a fixed string body for reconnection, passing the URL and both listeners on
 * to RedirectableRequest.
 */
package com.tencent.tcgsdk.core;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.tencent.tcgsdk.util.RedirectableRequest;

import java.nio.charset.Charset;

final class ReconnectRequest extends RedirectableRequest
{
    final String body;
    final ReconnectionManager manager;

    ReconnectRequest(ReconnectionManager reconnectionManager, RequestQueue requestQueue, String url, Response.Listener responseListener, Response.ErrorListener errorListener, String body)
    {
        super(requestQueue, 1, url, responseListener, errorListener);
        manager = reconnectionManager;
        this.body = body;
    }

    @Override
    public final byte[] getBody()
    {
        // The body is encoded again on every call; Charset.forName resolves UTF-8 on every Java
        // platform.
        return body.getBytes(Charset.forName("UTF-8"));
    }
}
