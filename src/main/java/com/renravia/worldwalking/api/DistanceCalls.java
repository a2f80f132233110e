/*
 * Issues the distance requests: fetching a page of recent entries, posting distance to a journey,
 * and banking distance, each with a DistanceResponses named after the call. The offline check
 * short-circuits to the failure callback before any request is built.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.support.Codes;

public class DistanceCalls extends API {

    public static void getRecentDistance(Object obj, Activity activity, int page) {
        DistanceResponses distanceResponses = new DistanceResponses(obj, activity, "getRecentDistance");
        if (!isConnected(activity)) {
            distanceResponses.onNoConnection();
            return;
        }

        // The page goes straight into the URL and params is null, so APITask appends nothing; page
        // 2 gives "distances?page=2".
        getClient().get(activity, Codes.API_PATH + "distances?page=" + page, getHeaders(activity), null, distanceResponses);
    }

    public static void spendDistance(Object obj, Activity activity, int journeyID, String source, int distance, String measure) {
        DistanceResponses distanceResponses = new DistanceResponses(obj, activity, "spendDistance");

        if (!isConnected(activity)) {
            distanceResponses.onNoConnection();
            return;
        }
        RequestParams params = getRequestParams();
        params.put("source", source);
        params.put("distance", String.valueOf(distance));
        params.put("unit", measure);

        getClient().post(activity, Codes.API_PATH + "journeys/" + journeyID + "/distance", getHeaders(activity), params, null, distanceResponses);
    }

    public static void bankDistance(Object obj, Activity activity, String distance, String measure) {
        DistanceResponses distanceResponses = new DistanceResponses(obj, activity, "bankDistance");
        if (!isConnected(activity)) {
            distanceResponses.onNoConnection();
            return;
        }

        RequestParams params = getRequestParams();
        // Banked distance is always tagged with source android, whereas spendDistance takes the
        // source from its caller.
        params.put("source", "android");
        params.put("distance", distance);
        params.put("unit", measure);



        getClient().post(activity, Codes.API_PATH + "distances", getHeaders(activity), params, null, distanceResponses);
    }
}
