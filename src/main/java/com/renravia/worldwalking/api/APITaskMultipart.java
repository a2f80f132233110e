/*
 * Posts a multipart form, made of binary parts plus text fields, through the application's Volley
 * request queue and forwards the outcome to an APIResponseHandler in the same way as APITask.
 * postWithImage stores the context and handler and calls run. run builds the multipart entity up
 * front, wraps it in a StringRequest that overrides the body and content type, and enqueues it.
 */
package com.renravia.worldwalking.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.support.Logger;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class APITaskMultipart {
    private Context context;

    /**
     * The listeners read this field at callback time, so it holds the handler of the most recent
     * postWithImage call.
     */
    private APIResponseHandler responseHandler;

    protected APITaskMultipart() {}

    public void postWithImage(Context context, String url, final Map<String,String> headers, final RequestParams params, final RequestParamsByteArray bytes, APIResponseHandler responseHandler) {
        this.context = context;
        this.responseHandler = responseHandler;
        run(Request.Method.POST, url, headers, params, bytes);
    }

    private void run(int method, String url, final Map<String, String> headers, final RequestParams params, final RequestParamsByteArray byteArray) {
        responseHandler.onStart();
        // make request
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Every byte array becomes a binary part with octet-stream type and the fixed file name
        // image.png, whatever its key; both maps must be non-null because their key sets are
        // iterated.
        for (String key : byteArray.keySet()) {
            builder.addBinaryBody(key, byteArray.get(key), ContentType.APPLICATION_OCTET_STREAM, "image.png");
        }
        for (String key : params.keySet()) {
            builder.addTextBody(key, params.get(key));
        }

        // The entity is built once here so getBodyContentType and getBody see the same boundary.
        final HttpEntity multipartEntity = builder.build();

        StringRequest stringRequest = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Logger.log("response = " + response);
                        responseHandler.onSuccess(200, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // handle errors
                        Logger.error(error);
                        // Error routing matches APITask: no connection goes to onNoConnection, and
                        // anything else goes to onFailure with the body if one arrived.
                        if (error instanceof NoConnectionError) {
                            responseHandler.onNoConnection();
                        } else {
                            // check data
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                responseHandler.onFailure(error, new String(error.networkResponse.data));
                            } else {
                                responseHandler.onFailure(error, null);
                            }
                        }
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                // The multipart content type carries the boundary string the server needs to split
                // the parts.
                return multipartEntity.getContentType().getValue();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    // An IOException is logged and the bytes written so far are returned as the
                    // body.
                    multipartEntity.writeTo(bos);
                } catch (IOException e) {
                    Logger.error(e);
                }
                return bos.toByteArray();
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
        // Twenty-second timeout with zero retries and backoff multiplier 1.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1));
        // Add to the request queue
        WWApplication.getInstance(context).addToRequestQueue(stringRequest);
    }
}
