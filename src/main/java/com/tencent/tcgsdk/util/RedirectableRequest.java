/*
 * Volley string request that follows HTTP 302 redirects by hand. The constructor wraps the
 * caller's error listener. When a failed response carries a 302 with a Location header, redirect
 * queues a new RedirectableRequest for that address with the same method and listeners, and the
 * caller sees only the outcome of that request. Any other error goes straight to the caller's
 * error listener.
 */
package com.tencent.tcgsdk.util;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tencent.tcgsdk.TLog;

import java.util.List;
import java.util.Locale;

public class RedirectableRequest extends StringRequest {
    private static final String TAG = "RedirectStringRequest";

    public RedirectableRequest(final RequestQueue queue,
                               final int method,
                               final String url,
                               final Response.Listener<String> listener,
                               final Response.ErrorListener errorListener) {
     super(
         method,
         url,
         listener,
         new Response.ErrorListener() {
             @Override
             public void onErrorResponse(VolleyError error) {
                 // Only errors that carry a response can hold a redirect status; errors with no
                 // response go straight to the caller.
                 if (error.networkResponse != null) {
                     final boolean redirectHappend =
                     redirect(queue, method, error.networkResponse, url, listener, errorListener);
                     // A null error listener means failures are dropped silently.
                     if (!redirectHappend && errorListener != null) errorListener.onErrorResponse(error);
                 } else if (errorListener != null) {
                     errorListener.onErrorResponse(error);
                 }
             }
         });
     // Responses are not stored in Volley's cache.
     setShouldCache(false);
    }

    private static boolean redirect(final RequestQueue queue, final int method,
                                    final NetworkResponse response,
                                    final String url,
                                    final Response.Listener<String> listener,
                                    final Response.ErrorListener errorListener) {
     boolean hasRedirect = false;
     // Only status 302 is handled; 301, 307 and other codes are passed on as errors.
     if (response.statusCode == 302) {
         final List<Header> headers = response.allHeaders;
         for (Header header : headers) {
             final String key = header.getName();
             // The header name is compared case-sensitively, and only the first Location header is
             // used.
             if (key.equals("Location")) {
                 String value = header.getValue();
                 TLog.d(TAG, String.format(Locale.ENGLISH, "redirect to:%s old url:%s ", value, url));
                 hasRedirect = true;
                 // The follow-up is itself a RedirectableRequest, so a chain of 302s is followed
                 // hop by hop.
                 queue.add(new RedirectableRequest(queue, method, value, listener, errorListener));
                 break;
             }
         }
     }
     return hasRedirect;
    }
}
