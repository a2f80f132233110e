/*
 * Builds each walk request and sends it through the shared client from API, pairing it with a
 * WalkResponses handler whose action string names the callback to invoke on the caller. Every
 * method runs in the same order. It creates the handler first, then sends the request only when
 * isConnected is true, and otherwise calls onNoConnection on that same handler. Every parameter is
 * sent as a string, with headers taken from getHeaders for the given context.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.support.Codes;

/**
 * Class for performing API calls related to Walks events.
 */
public class WalkCalls extends API {

    /**
     * Performs a GET method for fetching available walks.
     */
    public static void available(Object interfaceMethodHolder, Activity context, int routeId) {
        // WalkResponses turns the action "available" into the callback name availableSucceeded,
        // which the caller must declare with a single ArrayList parameter.
        WalkResponses responseHandler = new WalkResponses(interfaceMethodHolder, context, "available");
        if(isConnected(context)) {
            RequestParams params = getRequestParams();
            getClient().get(context, Codes.API_PATH + "journeys/available", getHeaders(context), params, responseHandler);
        }
        else {
            // Without a connection nothing is sent, and the handler built above reports the
            // no-connection case instead.
            responseHandler.onNoConnection();
        }
    }

    /**
     * Performs a GET method for fetching completed walks.
     */
    public static void completed(Object interfaceMethodHolder, Activity context) {
        WalkResponses responseHandler = new WalkResponses(interfaceMethodHolder, context, "completed");
        if(isConnected(context)) {
            RequestParams params = getRequestParams();
            getClient().get(context, Codes.API_PATH + "journeys/completed", getHeaders(context), params, responseHandler);
        }
        else {
            responseHandler.onNoConnection();
        }
    }

    /**
     * Performs a POST method for fetching details of a single walk.
     */
    public static void walk(Object interfaceMethodHolder, Activity context, int walkId, int userId) {
        WalkResponses responseHandler = new WalkResponses(interfaceMethodHolder, context, "walk");
        if(isConnected(context)) {
            RequestParams params = getRequestParams();
            params.put("id", String.valueOf(walkId));
            params.put("user_id", String.valueOf(userId));
            // Both ids go in the body as decimal strings, so walkId 12 becomes "12". The
            // walkSucceeded handler reads the result from a top-level "walk" object rather than
            // "data".
            getClient().post(context, Codes.API_PATH + "walk", getHeaders(context), params, null, responseHandler);
        }
        else {
            responseHandler.onNoConnection();
        }
    }

    /**
     * Performs a POST method for joining a specific walk.
     */
    public static void join(Object interfaceMethodHolder, Activity context, int walkId, int userId) {
        WalkResponses responseHandler = new WalkResponses(interfaceMethodHolder, context, "join");
        if(isConnected(context)) {
            RequestParams params = new RequestParams();
            // The walk id is part of the path, so walkId 7 gives "journeys/7/join". The body is an
            // empty parameter set.
            getClient().post(context, Codes.API_PATH + "journeys/" + String.valueOf(walkId) + "/join", getHeaders(context), params, null, responseHandler);
        }
        else {
            responseHandler.onNoConnection();
        }
    }

    /**
     * Performs a POST method for creating a new walk.
     */
    public static void create(Object interfaceMethodHolder, Activity context, int routeId, int userId) {
        WalkResponses responseHandler = new WalkResponses(interfaceMethodHolder, context, "create");
        if(isConnected(context)) {
            RequestParams params = getRequestParams();
            // Only the route id is sent. The created walk comes back under "data", and
            // createSucceeded hands it to the caller as a Walk.
            params.put("route_id", String.valueOf(routeId));
            getClient().post(context, Codes.API_PATH + "journeys", getHeaders(context), params, null, responseHandler);
        }
        else {
            responseHandler.onNoConnection();
        }
    }

    /**
     * Performs a POST method for creating a new walk activity.
     */
    public static void activity(Object interfaceMethodHolder, Activity context, int walkId, int userId, double distance, String units) {
        WalkResponses responseHandler = new WalkResponses(interfaceMethodHolder, context, "activity");
        if(isConnected(context)) {
            RequestParams params = getRequestParams();
            params.put("id", String.valueOf(walkId));
            params.put("user_id", String.valueOf(userId));
            // String.valueOf on a double always includes a decimal point, so a distance of 3 is
            // sent as "3.0" and 2.5 as "2.5". The unit is passed through unchanged and source is
            // fixed to "Android".
            params.put("distance", String.valueOf(distance));
            params.put("unit", units);
            params.put("source", "Android");
            getClient().post(context, Codes.API_PATH + "walk/activity", getHeaders(context), params, null, responseHandler);
        }
        else {
            responseHandler.onNoConnection();
        }
    }
}
