/*
 * Issues the group requests: featured and searched lists, membership changes, messages and photos.
 * Each is paired with a GroupResponses whose action string picks the matching Succeeded method
 * there. Every method checks connectivity first and reports failure to the receiver when offline.
 * Most go through the plain client, while photo uploads use the multipart client with its own
 * headers. The two list entry points share one private builder that turns an offset into a page
 * number and adds only the filters that apply.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;
import android.graphics.Bitmap;

import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.support.Codes;

import java.io.ByteArrayOutputStream;

public class GroupCalls extends API {

    public static void featured(Object obj, Activity activity) {
        GroupResponses groupResponses = new GroupResponses(obj, activity, "featured");
        if (!isConnected(activity)) {
            groupResponses.onNoConnection();
            return;
        }

        getClient().get(activity, Codes.API_PATH + "groups/featured", getHeaders(activity), getRequestParams(), groupResponses);
    }

    public static void groups(Object obj, Activity activity, String searchText, int offset, int itemsPerLoad, boolean byWalks, String countriesSelected) {
        // The -1 lat and lng are not sent because byLocation is false here.
        groups(obj, activity, searchText, offset, itemsPerLoad, false, -1, -1, byWalks, countriesSelected, "groups");
    }

    public static void groupsByLocation(Object obj, Activity activity, String searchText, int offset, int itemsPerLoad, double lat, double lng) {
        // Location search ignores walks and countries, and uses its own action so results reach
        // groupsByLocationSucceeded instead of groupsSucceeded.
        groups(obj, activity, searchText, offset, itemsPerLoad, true, lat, lng, false, "", "groupsByLocation");
    }

    private static void groups(Object obj, Activity activity, String searchText, int offset, int itemsPerLoad, boolean byLocation, double lat, double lng, boolean byWalks, String countries, String action) {
        GroupResponses groupResponses = new GroupResponses(obj, activity, action);
        if (!isConnected(activity)) {
            groupResponses.onNoConnection();
            return;
        }

        RequestParams params = getRequestParams();
        // Integer division maps an offset to a 1-based page: with 20 per load, offset 0 or 19
        // gives page 1 and offset 40 gives page 3; an itemsPerLoad of 0 throws ArithmeticException
        // here.
        String page = String.valueOf(offset / itemsPerLoad + 1);
        params.put("page", page);
        // A null search omits q entirely; an empty string still sends "q=".
        if (searchText != null) {
            params.put("q", searchText);
        }
        if (byLocation) {
            params.put("lat", String.valueOf(lat));
            params.put("lng", String.valueOf(lng));
        }
        if (byWalks) {
            params.put("walks", "1");
        }

        // countries must be non-null; the whole string goes out as one countries[] value, and the
        // location search passes an empty string so nothing is added.
        if (countries.length() > 0) {
            params.put("countries[]",  countries);
        }

        getClient().get(activity, Codes.API_PATH + "groups", getHeaders(activity), params, groupResponses);
    }

    public static void join(Object obj, Activity activity, int id) {
        GroupResponses groupResponses = new GroupResponses(obj, activity, "join");
        if (!isConnected(activity)) {
            groupResponses.onNoConnection();
            return;
        }

        // Join sends an empty form body; the group is identified only by the URL path.
        getClient().post(activity, Codes.API_PATH + "groups/" + String.valueOf(id) + "/join", getHeaders(activity), getRequestParams(), null, groupResponses);
    }

    public static void leave(Object obj, Activity activity, int id, int userId) {
        GroupResponses groupResponses = new GroupResponses(obj, activity, "leave");
        if (!isConnected(activity)) {
            groupResponses.onNoConnection();
            return;
        }

        RequestParams params = getRequestParams();
        params.put("id", String.valueOf(id));
        params.put("user_id", String.valueOf(userId));


        // Unlike join, leave posts to group/leave with the group and user ids as form fields.
        getClient().post(activity, Codes.API_PATH + "group/leave", getHeaders(activity), params, null, groupResponses);
    }

    public static void message(Object obj, Activity activity, int id, String message) {
        GroupResponses groupResponses = new GroupResponses(obj, activity, "message");
        if (!isConnected(activity)) {
            groupResponses.onNoConnection();
            return;
        }

        RequestParams params = getRequestParams();
        params.put("message", message);

        getClient().post(activity, Codes.API_PATH + "groups/" + String.valueOf(id) + "/messages", getHeaders(activity), params, null, groupResponses);
    }

    public static void group(Object obj, Activity activity, int id) {
        GroupResponses groupResponses = new GroupResponses(obj, activity, "group");
        if (!isConnected(activity)) {
            groupResponses.onNoConnection();
            return;
        }

        RequestParams params = getRequestParams();
        params.put("include", "users");

        getClient().get(activity, Codes.API_PATH + "groups/" + String.valueOf(id), getHeaders(activity), params, groupResponses);
    }

    public static void photos(Object obj, Activity activity, int id) {
        GroupResponses groupResponses = new GroupResponses(obj, activity, "photos");
        if (!isConnected(activity)) {
            groupResponses.onNoConnection();
            return;
        }

        getClient().get(activity, Codes.API_PATH + "groups/" + String.valueOf(id) + "/photos", getHeaders(activity), getRequestParams(), groupResponses);
    }

    public static void photo(Object obj, Activity activity, Bitmap bitmap, int id, int imageNumber) {
        GroupResponses groupResponses = new GroupResponses(obj, activity, "photo");
        if (!isConnected(activity)) {
            groupResponses.onNoConnection();
            return;
        }

        // make params
        RequestParams params = getRequestParams();
        RequestParamsByteArray fileParams = new RequestParamsByteArray();

        //convert bitmap to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality of 100; the bytes become the
        // file part, which APITaskMultipart sends as image.png.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();

        fileParams.put("file", bitmapdata);

        // params is empty, so the multipart body holds only the image part.
        getMultipartClient().postWithImage(activity, Codes.API_PATH + "groups/" + String.valueOf(id) + "/photos", getHeaderMultipart(activity), params, fileParams, groupResponses);
    }

    public static void messages(Object obj, Activity activity, int id, int take, int lastId) {
        GroupResponses responses = new GroupResponses(obj, activity, "messages");
        if (!isConnected(activity)) {
            responses.onNoConnection();
            return;
        }

        RequestParams params = getRequestParams();
        params.put("id", String.valueOf(id));
        // The user id is taken from Main.getUser rather than passed in, as leave does.
        params.put("user_id", String.valueOf(Main.getUser(activity).id));
        params.put("take", String.valueOf(take));
        // A lastId of -1 leaves out before; any other value is sent as before=lastId.
        if (lastId != -1)
            params.put("before", String.valueOf(lastId));

        getClient().post(activity, Codes.API_PATH + "group/messages", getHeaders(activity), params, null, responses);
    }

    public static void groupMessages(Object obj, Activity activity, int id, int take, int lastId) {
        GroupResponses responses = new GroupResponses(obj, activity, "groupMessages");
        if (!isConnected(activity)) {
            responses.onNoConnection();
            return;
        }

        RequestParams params = getRequestParams();
        params.put("take", String.valueOf(take));
        if (lastId != -1)
            params.put("before", String.valueOf(lastId));

        // Same paging as messages, but sent as a GET on the group's own messages path, so take and
        // before land in the query string.
        getClient().get(activity, Codes.API_PATH + "groups/" + String.valueOf(id) + "/messages", getHeaders(activity), params, responses);
    }
}
