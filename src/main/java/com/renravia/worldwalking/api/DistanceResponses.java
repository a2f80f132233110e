/*
 * Parses distance responses into Distance objects and passes them to the receiver's action-named
 * Succeeded method. Each body is logged pretty-printed first, and any parse or reflection error
 * becomes the generic failure callback.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.data.Distance;
import com.renravia.worldwalking.support.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class DistanceResponses extends APIResponseHandler {
    public DistanceResponses(Object receiver, Activity activity, String action) {
        super(receiver, activity, action);
    }

    public void getRecentDistanceSucceeded(int statusCode, String distances) {
        try {
            JSONObject json = new JSONObject(distances);
            // toString(5) indents nested JSON by five spaces for the log; an invalid body has
            // already thrown in the constructor above.
            Logger.api(json.toString(5));
            ArrayList<Distance> distanceList = Distance.fromJsonArray(json.getJSONArray("data"));
            // getDeclaredMethod matches parameter types exactly, so the receiver must declare the
            // parameter as ArrayList, not List.
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, distanceList);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    public void spendDistanceSucceeded(int statusCode, String distances) {
        try {
            JSONObject json = new JSONObject(distances);
            Logger.api(json.toString(5));
            // The single data object is wrapped as one Distance; bankDistanceSucceeded below reads
            // the same shape.
            Distance distance = new Distance(json.getJSONObject("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", Distance.class);
            method.invoke(receiver, distance);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    public void bankDistanceSucceeded(int statusCode, String distance) {
        try {
            JSONObject json = new JSONObject(distance);
            Logger.api(json.toString(5));
            Distance returnDistance = new Distance(json.getJSONObject("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", Distance.class);
            method.invoke(receiver, returnDistance);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }
}
