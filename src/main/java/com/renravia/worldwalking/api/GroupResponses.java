/*
 * Parses JSON response bodies from group requests into Group, Photo and Message objects and hands
 * them to a receiver object through reflection. Each handler builds a callback name by appending
 * "Succeeded" to the action string kept by the APIResponseHandler base class. It looks that method
 * up on the receiver's class, with parameter types that match what it parsed, and invokes it. Any
 * exception along the way is logged and ends in callFailedMethod. That covers malformed JSON, a
 * missing key, a missing callback, and an exception thrown inside the callback itself.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.data.Message;
import com.renravia.worldwalking.data.Photo;
import com.renravia.worldwalking.support.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adds only success handlers; receiver, context, action and callFailedMethod all come from
 * APIResponseHandler.
 */
public class GroupResponses extends APIResponseHandler {

    public GroupResponses(Object receiver, Activity context, String action) {
        super(receiver, context, action);

    }

    /**
     * The body must be an object whose "data" key holds an array of groups. The receiver needs a
     * method named action + "Succeeded" that takes one ArrayList; with action "featured" that is
     * featuredSucceeded(ArrayList).
     */
    public void featuredSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);

            // toString(5) pretty-prints with five-space indents for the API log. It runs after
            // parsing, so a body that is not valid JSON is never logged here.
            Logger.api(resp.toString(5));

            ArrayList<Group> searchResults = Group.fromJsonArray(resp.getJSONArray("data"));
            // getDeclaredMethod searches only methods declared on the receiver's own class, not
            // inherited ones. The lookup uses the raw ArrayList type, so the element type is not
            // checked.
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, searchResults);

        } catch (Exception e) {

            // An exception thrown by the receiver's callback arrives wrapped in
            // InvocationTargetException and also takes this path, so a failing success callback
            // triggers the failure callback too.
            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * Same parsing path as featuredSucceeded; only the action string decides which receiver method
     * runs.
     */
    public void groupsSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);

            Logger.api(resp.toString(5));

            ArrayList<Group> searchResults = Group.fromJsonArray(resp.getJSONArray("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, searchResults);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * Same group-list parsing again; location filtering happens in the request, not here.
     */
    public void groupsByLocationSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);

            Logger.api(resp.toString(5));

            ArrayList<Group> searchResults = Group.fromJsonArray(resp.getJSONArray("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, searchResults);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * The response body is not read; success reaches the receiver as a callback with no arguments.
     */
    public void joinSucceeded(int statusCode, String response) {

        try {

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded");
            method.invoke(receiver);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * Like joinSucceeded, this ignores the body and needs a no-argument callback on the receiver.
     */
    public void leaveSucceeded(int statusCode, String response) {

        try {

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded");
            method.invoke(receiver);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * The body is ignored, so any data the server returns for the sent message is dropped.
     */
    public void messageSucceeded(int statusCode, String response) {

        try {

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded");
            method.invoke(receiver);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * Expects "data" to hold a single object rather than an array, and passes it as one Group
     * argument.
     */
    public void groupSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);

            Logger.api(resp.toString(5));

            Group group = new Group(resp.getJSONObject("data"));

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", Group.class);
            method.invoke(receiver, group);



        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * Photo list from the "data" array; the receiver method takes ArrayList, so the lookup is the
     * same as for group lists.
     */
    public void photosSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);

            Logger.api(resp.toString(5));

            ArrayList<Photo> photos = Photo.fromJsonArray(resp.getJSONArray("data"));

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, photos);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * A single photo object from "data", passed to a callback declared with a Photo parameter.
     */
    public void photoSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);

            Logger.api(resp.toString(5));

            Photo photo = new Photo(resp.getJSONObject("data"));

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", Photo.class);
            method.invoke(receiver, photo);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * Unlike the other list handlers, this reads messages from the top-level "messages" key, not
     * "data"; a body without that key ends in callFailedMethod.
     */
    public void messagesSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);

            Logger.api(resp.toString(5));

            ArrayList<Message> messages = Message.fromJsonArray(resp.getJSONArray("messages"));

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, messages);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

    /**
     * Reads messages from "data", so the two message handlers expect different response shapes.
     */
    public void groupMessagesSucceeded(int statusCode, String response) {

        try {

            JSONObject resp = new JSONObject(response);

            Logger.api(resp.toString(5));

            ArrayList<Message> messages = Message.fromJsonArray(resp.getJSONArray("data"));

            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, messages);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

}
