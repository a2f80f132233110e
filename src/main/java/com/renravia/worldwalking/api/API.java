/*
 * Static helpers shared by the request classes: a network check, new client and parameter objects,
 * and the header maps each request sends. getHeaders builds on getHeaderMultipart, so both carry
 * the session key when one is stored, and only the JSON form adds an Accept header.
 */
package com.renravia.worldwalking.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renravia.worldwalking.support.Preferences;

import java.util.HashMap;
import java.util.Map;

/**
 * What every *Calls class shares: the connection check, a new client per request (each holds its
 * own handler) and the headers that carry the session key.
 */
public class API {

    public static final String SESSION_KEY_HEADER = "X-Session-Key";

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, as does a network that exists but
        // is not connected.
        return network != null && network.isConnected();
    }

    public static RequestParams getRequestParams() {
        return new RequestParams();
    }

    public static APITask getClient() {
        return new APITask();
    }

    public static APITaskMultipart getMultipartClient() {
        return new APITaskMultipart();
    }

    public static Map<String, String> getHeaders(Context context) {
        // Each call makes a new map, so the Accept header added here never reaches the multipart
        // headers.
        Map<String, String> headers = getHeaderMultipart(context);
        headers.put("Accept", "application/json");
        return headers;
    }

    public static Map<String, String> getHeaderMultipart(Context context) {
        Map<String, String> headers = new HashMap<>();
        // Without a stored key the header is left out rather than sent empty.
        if (Preferences.hasSessionKey(context)) {
            headers.put(SESSION_KEY_HEADER, Preferences.getSessionKey(context));
        }
        return headers;
    }
}
