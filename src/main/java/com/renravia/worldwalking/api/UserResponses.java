package com.renravia.worldwalking.api;

import android.content.Context;

import com.renravia.worldwalking.data.Achievement;
import com.renravia.worldwalking.data.Award;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.data.User;
import com.renravia.worldwalking.data.UserActivity;
import com.renravia.worldwalking.support.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Class for overriding methods from the base APIResponseHandler class and providing the ability to pass through data to the calling class
 * via a custom success callback.
 */
public class UserResponses extends APIResponseHandler {

    /**
     * Each handler below looks up the receiver callback named by the action plus "Succeeded", so
     * the two names must match exactly.
     */
    public UserResponses(Object interfaceMethodHolder, Context context, String action) {
        super(interfaceMethodHolder, context, action);
    }

    /**
     * Parses the user and session key from the return data and passes it back to the calling class
     */
    public void loginSucceeded(int statusCode, String response) {
        // Any failure ends in callFailedMethod. That covers malformed JSON, a missing key, a
        // missing callback, or an exception thrown inside the callback itself, so a receiver can
        // see its success callback start and the failure callback follow.
        try {
            JSONObject jsonObject = new JSONObject(response);
            User user = new User(jsonObject.getJSONObject("data").getJSONObject("user").getJSONObject("data"));
            String key = jsonObject.getJSONObject("data").getString("key");
            // The lookup uses the receiver's runtime class, the name and the exact parameter
            // types. getDeclaredMethod ignores inherited methods, so the callback must be declared
            // on that class itself and take (User, String).
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", User.class, String.class);
            method.invoke(receiver, user, key);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the user and session key from the return data and passes it back to the calling class
     */
    public void registerSucceeded(int statusCode, String response) {
        // Same response shape as login: the user sits under data.user.data and the session key
        // under data.key.
        try {
            JSONObject jsonObject = new JSONObject(response);
            User user = new User(jsonObject.getJSONObject("data").getJSONObject("user").getJSONObject("data"));
            String key = jsonObject.getJSONObject("data").getString("key");
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", User.class, String.class);
            method.invoke(receiver, user, key);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the user from the return data and passes it back to the calling class
     */
    public void updateSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Here the user object sits directly under data, not nested under user.data as in
            // login.
            User user = new User(jsonObject.getJSONObject("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", User.class);
            method.invoke(receiver, user);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the user and session key from the return data and passes it back to the calling class
     */
    public void sessionSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            User user = new User(jsonObject.getJSONObject("data").getJSONObject("user").getJSONObject("data"));
            String key = jsonObject.getJSONObject("data").getString("key");
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", User.class, String.class);
            method.invoke(receiver, user, key);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the user from the return data and passes it to the calling class
     */
    public void userSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // toString(5) pretty-prints with a five-space indent only for the log, but a
            // JSONException from it still routes to the failure path.
            Logger.api(jsonObject.toString(5));
            User user = new User(jsonObject.getJSONObject("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", User.class);
            method.invoke(receiver, user);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the stats from the return data and passes it to the calling class
     */
    public void statsSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            // The int cast truncates toward zero, so "1523.75" becomes 1523, and a value above
            // Integer.MAX_VALUE clamps to it. A non-numeric string throws and triggers the failure
            // callback.
            int totalDistance = (int) Double.parseDouble(jsonObject.getJSONObject("data").getString("total_distance"));
            int bankedDistance = (int) Double.parseDouble(jsonObject.getJSONObject("data").getString("banked_distance"));
            int newNotifications = jsonObject.getJSONObject("data").getInt("new_notifications");
            // Primitive int.class is required, so a callback declared with Integer parameters
            // would not be found.
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", int.class, int.class, int.class);
            method.invoke(receiver, totalDistance, bankedDistance, newNotifications);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the awards and achievements from the return data and passes them to the calling class
     */
    public void achievementsSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            ArrayList<Award> awards = Award.fromJsonArray(jsonObject.getJSONObject("data").getJSONArray("awards"));
            // Both arrays must be present; if achievements is missing, the awards already parsed
            // are not delivered either.
            ArrayList<Achievement> achievements = Achievement.fromJsonArray(jsonObject.getJSONObject("data").getJSONArray("achievements"));
            // Generic types are erased, so both lists match raw ArrayList, and the callback tells
            // awards from achievements only by argument order.
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class, ArrayList.class);
            method.invoke(receiver, awards, achievements);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the activities from the return data and passes it to the calling class
     */
    public void activitiesSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            ArrayList<UserActivity> activities = UserActivity.fromJsonArray(context, jsonObject.getJSONArray("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, activities);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the notifications from the return data and passes it to the calling class
     */
    public void notificationsSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            // Notifications use the same UserActivity model and the same top-level data array as
            // activities.
            ArrayList<UserActivity> activities = UserActivity.fromJsonArray(context, jsonObject.getJSONArray("data"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class);
            method.invoke(receiver, activities);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses the user groups from the return data and passes it to the calling class
     */
    public void userGroupsSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            // The count and the groups both live under data; a missing new_messages fails the
            // whole call even when groups would parse.
            int newMessages = jsonObject.getJSONObject("data").getInt("new_messages");
            ArrayList<Group> groups = Group.fromJsonArray(jsonObject.getJSONObject("data").getJSONArray("groups"));
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", int.class, ArrayList.class);
            method.invoke(receiver, newMessages, groups);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Parses whether the device is notifiable from the return data and passes it to the calling class
     */
    public void deviceSucceeded(int statusCode, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            Logger.api(jsonObject.toString(5));
            boolean notifiable = jsonObject.getJSONObject("data").getBoolean("notifiable");
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", boolean.class);
            method.invoke(receiver, notifiable);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Logs the raw response and signals success to the calling class through a no-argument
     * callback.
     */
    public void updateUserConsentSucceeded(int statusCode, String response) {
        try {
            Logger.log("RESPONSE " + response);
            // The body is never parsed, so any successful response, even one that is not JSON,
            // reaches the callback.
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded");
            method.invoke(receiver);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }

    /**
     * Passes the server's message for a deleted account to the calling class.
     */
    public void deleteAccountSucceeded(int statusCode, String response) {
        try {
            Logger.log("RESPONSE " + response);
            JSONObject jsonObject = new JSONObject(response);
            // Here data is a plain string, not an object, so an object value fails this call.
            String message = jsonObject.getString("data");
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", String.class);
            method.invoke(receiver, message);
        } catch (Exception e) {
            Logger.error(e);
            callFailedMethod();
        }
    }
}
