/*
 * Turns the config responses into Java values and hands them to the receiver's action-named
 * Succeeded method. Any failure along the way is logged and reported through the generic failure
 * callback.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.support.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigResponses extends APIResponseHandler {

    public ConfigResponses(Object receiver, Activity activity, String action) {
        super(receiver, activity, action);
    }

    public void countriesSucceeded(int statusCode, String countries) {
        try {
            JSONObject json = new JSONObject(countries);
            // The list is read from a top-level countries array, not from data as the distances
            // call does.
            JSONArray array = json.getJSONArray("countries");
            ArrayList<String> countryList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                countryList.add(array.getString(i));
            }
            // getDeclaredMethod matches types exactly, so the receiver must declare an ArrayList
            // parameter, not List.
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, countryList);

        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    public void distancesSucceeded(int statusCode, String distances) {
        try {
            JSONObject json = new JSONObject(distances);
            JSONObject object = json.getJSONObject("data");
            // The receiver must declare distancesSucceeded(int, int); for example
            // {"data":{"min":1,"max":50}} leads to distancesSucceeded(1, 50).
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", int.class, int.class);
            method.invoke(receiver, object.getInt("min"), object.getInt("max"));
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }
}
