/*
 * Turns the JSON bodies of walk responses into Walk or WalkActivity objects and hands them to the
 * caller by reflection. Each handler parses the body and logs it with an indent of 5. It builds
 * any result from a key specific to that response, then looks up a method named action plus
 * "Succeeded" on the receiver and invokes it with that result. Any exception along the way is
 * logged and turned into callFailedMethod, including malformed JSON, a missing key, a missing
 * callback, or one thrown from inside the callback.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.data.WalkActivity;
import com.renravia.worldwalking.support.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Class for overriding methods from the base APIResponseHandler class and providing the ability to pass through data to the calling class
 * via a custom success callback.
 */
public class WalkResponses extends APIResponseHandler {

    /**
     * The action becomes the prefix of the callback name looked up on interfaceMethodHolder, so
     * "create" requires the caller to declare createSucceeded(Walk).
     */
    public WalkResponses(Object interfaceMethodHolder, Activity context, String action) {
        super(interfaceMethodHolder, context, action);
    }

    /**
     * Parses the array of available walks and passes it to the calling class.
     */
    public void availableSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            ArrayList<Walk> walks = Walk.fromJsonArray(jsonObject.getJSONArray("data"));
            // getDeclaredMethod matches the declared parameter type exactly and searches only the
            // receiver's own class. The callback must therefore take ArrayList rather than List,
            // and cannot be inherited from a superclass.
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, walks);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the array of completed walks and passes it to the calling class.
     */
    public void completedSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            ArrayList<Walk> walks = Walk.fromJsonArray(jsonObject.getJSONArray("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, walks);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    public void walkSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            // Unlike createSucceeded, this response carries the walk under a top-level "walk" key.
            // A body shaped like the "data" responses fails here and reaches callFailedMethod.
            Walk walk = new Walk(jsonObject.getJSONObject("walk"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", Walk.class);
            method.invoke(receiver, walk);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    public void walksSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            // The list comes from a "walks" key, not from "data" as in availableSucceeded and
            // completedSucceeded.
            ArrayList<Walk> walks = Walk.fromJsonArray(jsonObject.getJSONArray("walks"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, walks);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    public void joinSucceeded(int statusCode, String response) {
        try {
            // The parsed object is not used, but constructing it throws on a non-JSON body. That
            // sends such a body to callFailedMethod instead of the caller's no-argument
            // joinSucceeded().
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded");
            method.invoke(receiver);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the created walk and passes it to the calling class.
     */
    public void createSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            Walk walk = new Walk(jsonObject.getJSONObject("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", Walk.class);
            method.invoke(receiver, walk);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the created walk activity and passes it to the calling class.
     */
    public void activitySucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            // The activity is read from a top-level "activity" key, and the caller's callback must
            // take a WalkActivity parameter.
            WalkActivity activity = new WalkActivity(jsonObject.getJSONObject("activity"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", WalkActivity.class);
            method.invoke(receiver, activity);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }
}
