/*
 * A POST request through RedirectableRequest that carries a body of bytes built beforehand: the
 * UTF-8 JSON made by FlushLogsTask.
 */
package com.tencent.tcgsdk.core;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.tencent.tcgsdk.util.RedirectableRequest;

final class LogPostRequest extends RedirectableRequest {
    final byte[] body;
    final LogReporter reporter;

    LogPostRequest(LogReporter logReporter, RequestQueue requestQueue, String url, Response.Listener listener, Response.ErrorListener errorListener, byte[] body) {
        // 1 is Volley's Request.Method.POST.
        super(requestQueue, 1, url, listener, errorListener);
        this.reporter = logReporter;
        this.body = body;
    }

    @Override
    public final byte[] getBody() {
        // Returns the same array on every call, so each read of the body gets identical bytes.
        return this.body;
    }
}
