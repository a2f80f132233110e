/*
 * Parses route API responses into Route and UserActivity objects. It calls the receiver method
 * named by the action plus "Succeeded" through reflection. Single-route responses carry an object
 * under "data", while list responses carry an array. Any parsing, lookup or callback exception is
 * logged and sent to callFailedMethod.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.data.Route;
import com.renravia.worldwalking.data.UserActivity;
import com.renravia.worldwalking.support.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class RouteResponses extends APIResponseHandler {

    public RouteResponses(Object receiver, Activity context, String action) {
        super(receiver, context, action);

    }

    public void routeSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);
            // Unlike the other handlers, this one does not log the response before parsing.
            Route route = new Route(resp.getJSONObject("data"));

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", Route.class);
            method.invoke(receiver, route);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    public void routesSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);
            Logger.api(resp.toString(5));
            ArrayList<Route> routes = Route.fromJsonArray(resp.getJSONArray("data"));

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, routes);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    public void journeyActivitiesSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);
            Logger.api(resp.toString(5));

            // Activity parsing also receives the Activity context, passed straight to
            // UserActivity.fromJsonArray.
            ArrayList<UserActivity> journeyActivities = UserActivity.fromJsonArray(context, resp.getJSONArray("data"));

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, journeyActivities);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    public void getFeaturedRouteSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);
            Logger.api(resp.toString(5));

            // The featured endpoint returns an array, and only its first element is used. An empty
            // array throws JSONException, so the receiver gets the failure callback instead of a
            // null route.
            Route route = new Route(resp.getJSONArray("data").getJSONObject(0));

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", Route.class);
            method.invoke(receiver, route);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

}
