/*
 * Fetches configuration: the countries in use and the min/max distances, each answered through a
 * ConfigResponses named after the call.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.support.Codes;

public class ConfigCalls extends API {

    public static void countries(Object obj, Activity activity) {
        ConfigResponses configResponses = new ConfigResponses(obj, activity, "countries");

        if (!isConnected(activity)) {
            configResponses.onNoConnection();
            return;
        }
        RequestParams params = getRequestParams();
        // With the trailing separator added by APITask, the request URL ends
        // "config/countries?in_use=true&".
        params.put("in_use", "true");
        getClient().get(activity, Codes.API_PATH + "config/countries", getHeaders(activity), params, configResponses);
    }

    public static void distances(Object obj, Activity activity) {
        ConfigResponses configResponses = new ConfigResponses(obj, activity, "distances");
        if (!isConnected(activity)) {
            configResponses.onNoConnection();
            return;
        }

        getClient().get(activity, Codes.API_PATH + "config/distances", getHeaders(activity), getRequestParams(), configResponses);
    }
}
