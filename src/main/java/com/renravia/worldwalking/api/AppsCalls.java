/*
 * Issues the requests for linked apps and the Fitbit connection, each paired with an AppsResponses
 * whose action name selects the matching Succeeded method there. Every call checks isConnected
 * first. When offline, it reports failure straight to the receiver without touching the network.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.support.Codes;

public class AppsCalls extends API {

    public static void getApps(Object obj, Activity activity) {
        AppsResponses appsResponses = new AppsResponses(obj, activity, "getApps");

        if (!isConnected(activity)) {
            appsResponses.onNoConnection();
            return;
        }

        getClient().get(activity, Codes.API_PATH + "apps", getHeaders(activity), getRequestParams(), appsResponses);
    }

    public static void fitbitConnect(Object obj, Activity activity, String token, String tokenRefresh, int expiration) {
        AppsResponses appsResponses = new AppsResponses(obj, activity, "fitbitConnect");
        if (!isConnected(activity)) {
            appsResponses.onNoConnection();
            return;
        }

        RequestParams params = getRequestParams();
        params.put("access_token", token);
        params.put("refresh_token", tokenRefresh);
        // Params carry strings, so the expiry int is converted; for example 3600 becomes "3600".
        params.put("expires_in", String.valueOf(expiration));

        getClient().post(activity, Codes.API_PATH + "apps/fitbit", getHeaders(activity), params , null, appsResponses);
    }

    public static void fitbitDisconnect(Object obj, Activity activity) {
        AppsResponses appsResponses = new AppsResponses(obj, activity, "fitbitDisconnect");
        if (!isConnected(activity)) {
            appsResponses.onNoConnection();
            return;
        }

        // Disconnect is a DELETE on the same path that connect posts to, with no body.
        getClient().delete(activity, Codes.API_PATH + "apps/fitbit", getHeaders(activity), appsResponses);
    }


}
