/*
 * Sends plain GET, POST, PUT and DELETE requests through the application's Volley request queue
 * and forwards the outcome to an APIResponseHandler. Each public method stores the context and
 * handler in fields and then calls run. run calls onStart, builds a StringRequest with the given
 * headers and, for POST and PUT, form parameters, and enqueues it. A response maps to onSuccess, a
 * connectivity error to onNoConnection, and any other error to onFailure with the error body when
 * there is one.
 */
package com.renravia.worldwalking.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.support.Logger;

import java.util.Map;

public class APITask {

    private Context context;

    /**
     * The listeners in run read this field when Volley calls back, not when the request is built,
     * so they report to whichever handler was stored last.
     */
    private APIResponseHandler responseHandler;

    protected APITask() {}

    public void get(Context context, String url, final Map<String,String> headers, RequestParams params, APIResponseHandler responseHandler) {
        this.context = context;
        this.responseHandler = responseHandler;
        // Values are URL-encoded and the URL keeps a trailing '&', e.g. {a=1} gives "url?a=1&".
        // Null params leave the URL untouched.
        if (params != null) {
            url = url + "?";
            for (String key : params.keySet()) {
                url = url + key + "=" + Uri.encode(params.get(key)) + "&";
            }
        }
        run(Request.Method.GET, url, headers, null);
    }

    public void post(Context context, String url, final Map<String,String> headers, RequestParams params, String jsonParams, APIResponseHandler responseHandler) {
        this.context = context;
        this.responseHandler = responseHandler;

        run(Request.Method.POST, url, headers, params);
    }

    public void put(Context context, String url, final Map<String,String> headers, RequestParams params, String jsonParams, APIResponseHandler responseHandler) {
        this.context = context;
        this.responseHandler = responseHandler;

        run(Request.Method.PUT, url, headers, params);
    }

    public void delete(Context context, String url, final Map<String,String> headers, APIResponseHandler responseHandler) {
        this.context = context;
        this.responseHandler = responseHandler;

        run(Request.Method.DELETE, url, headers, null);
    }

    private void run(int method, String url, final Map<String,String> headers, final RequestParams params) {
        responseHandler.onStart();
        StringRequest stringRequest = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("response = " + response);
                        // The status code passed on is always 200, since the StringRequest
                        // listener receives only the body.
                        responseHandler.onSuccess(200, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // handle errors
                        Logger.error(error);
                        // NoConnectionError is Volley's error when no connection could be made; it
                        // goes to onNoConnection, which reports failure with an empty message.
                        if (error instanceof NoConnectionError) {
                            responseHandler.onNoConnection();
                        } else {
                            // check data
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                // The raw error body is decoded with the platform default charset
                                // and handed on so onFailure can read error_string from its JSON.
                                responseHandler.onFailure(error, new String(error.networkResponse.data));
                            } else {
                                responseHandler.onFailure(error, null);
                            }
                        }
                    }
                }
        ) {
            @Override
            protected Map<String,String> getParams(){

                // Volley form-encodes this map as the body of POST and PUT requests; null sends no
                // body.
                return params;
            }

            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                for (String key: headers.keySet()) {
                    // header values may carry credentials, so only the names are logged
                    Logger.log("HEADER " + key);
                }
                return headers;
            }
        };
        // Ten-second timeout, zero retries and backoff multiplier 1, so a slow request fails once
        // instead of being resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        // Add to the request queue
        WWApplication.getInstance(context).addToRequestQueue(stringRequest);
    }
}
