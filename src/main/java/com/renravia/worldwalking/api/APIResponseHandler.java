/*
 * Routes the outcome of one API request to a receiver object by reflection, keyed on the action
 * string given at construction. On success, this handler first looks up its own subclass method
 * named action plus "Succeeded" taking (int, String); that method parses the body and calls the
 * receiver. Every failure path calls the receiver's action plus "Failed" taking (boolean, String).
 * Callers create one handler per request, and the task classes call onStart before sending and
 * then one of onSuccess, onFailure or onNoConnection.
 */
package com.renravia.worldwalking.api;

import android.content.Context;

import com.renravia.worldwalking.support.Logger;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class APIResponseHandler {

    /**
     * Object whose action-named Succeeded and Failed methods are found by reflection;
     * getDeclaredMethod sees only methods declared on its own class, not inherited ones.
     */
    protected Object receiver;
    protected Context context;
    protected String action;

    private boolean receivedResponse;

    public APIResponseHandler(Object receiver, Context context, String action) {
        this.receiver = receiver;
        this.context = context;
        this.action = action;
    }

    public void onStart() {
        receivedResponse = false;
    }

    public void onNoConnection() {
        receivedResponse = true;
        try {
            // The first argument false marks a connectivity failure rather than a server error,
            // and the message is left empty.
            Method method = receiver.getClass().getDeclaredMethod(action + "Failed", boolean.class, String.class);
            method.invoke(receiver, false, "");
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void onFailure(Throwable error, String response) {
        Logger.api(action + ": response = " + response);
        receivedResponse = true;
        try {
            // A null or non-JSON body, or one without error_string, lands in the catch and reports
            // the generic message instead.
            JSONObject json = new JSONObject(response);
            callFailedMethod(json.getString("error_string"));
        } catch(Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    public void onSuccess(int statusCode, String response) {
        Logger.api("statusCode = " + statusCode);
        Logger.api("response = " + response);
        receivedResponse = true;

        try {
            Method method = this.getClass().getDeclaredMethod(action + "Succeeded", int.class, String.class);
            method.invoke(this,statusCode, response);
        } catch (Exception e) {
            // missing or incorrect method name
            Logger.error(e);
            callFailedMethod();
        }
    }

    protected void callFailedMethod() {
        try {
            Method method = receiver.getClass().getDeclaredMethod(action + "Failed", boolean.class, String.class);
            method.invoke(receiver, true, "There was an error.");
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    protected void callFailedMethod(String errorString) {
        try {
            Method method = receiver.getClass().getDeclaredMethod(action + "Failed", boolean.class, String.class);
            method.invoke(receiver, true, errorString);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
