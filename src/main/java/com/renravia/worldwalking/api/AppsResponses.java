/*
 * Parses the JSON bodies of the apps endpoints and passes one String result to the receiver's
 * action-named Succeeded method. Any parse error, missing key or missing receiver method is logged
 * and turned into the generic failure callback.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.support.Logger;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class AppsResponses extends APIResponseHandler {
    public AppsResponses(Object receiver, Activity activity, String action) {
        super(receiver, activity, action);
    }

    public void getAppsSucceeded(int statusCode, String content) {
        try {
            JSONObject json = new JSONObject(content);
            JSONObject apps = json.getJSONObject("data").getJSONObject("apps");
            String fitbitToken = null;
            // Only a string value counts as a token; a JSON null or any other type leaves
            // fitbitToken null, while a missing fitbit key throws and reports failure.
            if (apps.get("fitbit") instanceof String)
                fitbitToken = apps.getString("fitbit");


            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", String.class);
            method.invoke(receiver, fitbitToken);

        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    public void fitbitConnectSucceeded(int statusCode, String content) {
        try {
            JSONObject json = new JSONObject(content);
            String id = json.getString("data");

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", String.class);
            method.invoke(receiver, id);

        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    public void fitbitDisconnectSucceeded(int statusCode, String content) {
        try {
            JSONObject json = new JSONObject(content);
            // The data field is read as text and passed to the receiver unchanged.
            String disconnectString = json.getString("data");

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", String.class);
            method.invoke(receiver, disconnectString);

        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }
}
