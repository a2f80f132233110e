/*
 * Builds the account, profile and device requests. Each method creates a UserResponses handler
 * with an action name and reports no connection through it when offline; otherwise it fills
 * RequestParams and sends through the shared client. Profile calls with an avatar bitmap switch to
 * the multipart client, encoding the image as PNG bytes under "avatar[file]". Login, register and
 * update tag the app version as "android " plus the package version name, and the device call
 * sends the version name alone. If the package lookup fails, the request still goes out without
 * that field.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.support.Codes;
import com.renravia.worldwalking.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserCalls extends API {

    /**
     * Writes each byte as two lowercase hex digits, high nibble first. The do-while runs exactly
     * twice per byte, because two_halfs is 0 and then 1. Byte 0x3F gives "3f", and byte -1 gives
     * "ff", because the mask drops the sign-extended bits.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data) {
            int halfbyte = (aData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = aData & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static void login(Object rec, final Activity context, String email, String password) {

        final UserResponses resp = new UserResponses(rec, context, "login");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        params.put("email", email);
        params.put("password", password);

        try {
            // The version name comes from the installed package info; NameNotFoundException is
            // only logged, so login proceeds without app_version.
            params.put("app_version", "android " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }

        getClient().post(context, Codes.API_PATH + "auth/login", getHeaders(context), params, null, resp);

    }

    public static void register(Object rec, final Activity context, String name, String email, String password, Bitmap avatarBitmap) {

        // Registration uses the action "login", the same as login(), so its results go to the
        // receiver's login callbacks.
        final UserResponses resp = new UserResponses(rec, context, "login");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        params.put("name", name);
        params.put("email", email);
        params.put("password", password);
        params.put("source", "Android");
        // The consent field carries the text of the consentText string resource, in the app's
        // current language.
        params.put("privacy_policy_consent",
            context.getResources().getString(R.string.consentText));

        try {
            params.put("app_version", "android " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }

        // With an avatar, the form fields and the PNG bytes go out as one multipart post with
        // multipart headers. Without one, the same fields go through the plain client.
        if (avatarBitmap != null) {

            RequestParamsByteArray imageParams = new RequestParamsByteArray();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            imageParams.put("avatar[file]", stream.toByteArray());

            getMultipartClient().postWithImage(context, Codes.API_PATH + "auth/register", getHeaderMultipart(context), params, imageParams, resp);

        } else {

          getClient().post(context, Codes.API_PATH + "auth/register", getHeaders(context), params, null, resp);

      }

    }

    public static void update(Object rec, final Activity context, int id, String name, String email, String password, Bitmap avatarBitmap) {

        final UserResponses resp = new UserResponses(rec, context, "update");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        params.put("id", String.valueOf(id));
        params.put("name", name);
        // Null email or password leaves the field out entirely, so update can change the name or
        // avatar without sending credentials; name is always sent.
        if (email != null) params.put("email", email);
        if (password != null) params.put("password", password);
        params.put("source", "Android");

        try {
            params.put("app_version", "android " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }

        if (avatarBitmap != null) {

            RequestParamsByteArray imageParams = new RequestParamsByteArray();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            imageParams.put("avatar[file]", stream.toByteArray());

            // Profile updates post to "me"; the id is sent as a form field, not in the path.
            getMultipartClient().postWithImage(context, Codes.API_PATH + "me", getHeaderMultipart(context), params, imageParams, resp);

        } else {

            getClient().post(context, Codes.API_PATH + "me", getHeaders(context), params, null, resp);

        }

    }

    /**
     * Takes a plain Context, so it can run without an Activity.
     */
    public static void session(Object rec, final Context context, String key) {

        final UserResponses resp = new UserResponses(rec, context, "session");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        params.put("session_key", key);

        getClient().post(context, Codes.API_PATH + "auth/session", getHeaders(context), params, null, resp);

    }

    public static void user(Object rec, final Activity context, int id) {

        final UserResponses resp = new UserResponses(rec, context, "user");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        params.put("include", "groups,walks");

        // Fetches the current user from "me" with groups and walks embedded; the id argument is
        // not part of this request.
        getClient().get(context, Codes.API_PATH + "me", getHeaders(context), params, resp);

    }

    public static void stats(Object rec, final Context context) {

        final UserResponses resp = new UserResponses(rec, context, "stats");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        // This call passes null instead of getRequestParams() as its parameters.
        getClient().get(context, Codes.API_PATH + "me/stats", getHeaders(context), null, resp);

    }

    public static void achievements(Object rec, final Activity context) {

        final UserResponses resp = new UserResponses(rec, context, "achievements");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        getClient().get(context, Codes.API_PATH + "me/achievements", getHeaders(context), getRequestParams(), resp);

    }

    public static void activities(Object rec, final Activity context, int page) {

        final UserResponses resp = new UserResponses(rec, context, "activities");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        params.put("page", String.valueOf(page));

        getClient().get(context, Codes.API_PATH + "me/activities", getHeaders(context), params, resp);

    }

    public static void notifications(Object rec, final Activity context, int page) {

        final UserResponses resp = new UserResponses(rec, context, "notifications");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        params.put("page", String.valueOf(page));

        getClient().get(context, Codes.API_PATH + "me/notifications", getHeaders(context), params, resp);

    }

    public static void userGroups(Object rec, final Activity context) {

        final UserResponses resp = new UserResponses(rec, context, "userGroups");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        getClient().get(context, Codes.API_PATH + "me/groups", getHeaders(context), getRequestParams(), resp);

    }

    public static void device(Object rec, Context context, int userId, String deviceToken, boolean allow) {

        final UserResponses resp = new UserResponses(rec, context, "device");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        params.put("identifier", deviceToken);
        // String.valueOf on a boolean sends "true" or "false".
        params.put("notifiable", String.valueOf(allow));
        params.put("make", "android");
        params.put("model", getDeviceName());

        try {
            // Unlike login and register, the version here has no "android " prefix.
            params.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }

        getClient().post(context, Codes.API_PATH + "devices", getHeaders(context), params, null, resp);

    }

    /**
     * Avoids repeating the maker when the model already starts with it. Maker "abc" with model
     * "abc 5" gives "Abc 5", and maker "abc" with model "Z9" gives "Abc Z9". startsWith is
     * case-sensitive, so maker "ABC" with model "abc 5" gives "ABC abc 5".
     */
    private static String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {

            return capitalize(model);

        }

        else {

            return capitalize(manufacturer) + " " + model;

        }

    }

    /**
     * Only the first character changes and the rest keep their case. Null or empty input gives an
     * empty string rather than throwing.
     */
    private static String capitalize(String s) {

        if (s == null || s.length() == 0) {

            return "";

        }

        char first = s.charAt(0);

        if (Character.isUpperCase(first)) {

            return s;

        }

        else {

            return Character.toUpperCase(first) + s.substring(1);

        }

    }

    public static void updateUserConsent(Object rec, final Activity context) {

        final UserResponses resp = new UserResponses(rec, context, "updateUserConsent");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        String consentText = context.getResources().getString(R.string.gdprConsentCheckbox);

        // Builds a fresh RequestParams instead of calling getRequestParams(), so whatever defaults
        // that method supplies are not included here.
        RequestParams params = new RequestParams();
        // "1" records that consent was given, and the checkbox text goes with it.
        params.put("given", "1");
        params.put("text", consentText);

        getClient().post(context, Codes.API_PATH + "me/consent/privacy_policy", getHeaders(context), params, null, resp);

    }

    public static void deleteAccount(Object rec, final Activity context, String passcode) {

        final UserResponses resp = new UserResponses(rec, context, "deleteAccount");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        try {

            // The password travels URL-encoded in the query string of a DELETE; "a b&c" becomes
            // "a+b%26c".
            getClient().delete(context, Codes.API_PATH + "me?password=" + URLEncoder.encode(passcode, "UTF-8"), getHeaders(context), resp);

        } catch (UnsupportedEncodingException e) {

            // If encoding fails, no request is sent and no callback reaches the receiver.
            Logger.error(e);

        }

    }

    public static void deleteAccount(Object rec, final Activity context) {

        final UserResponses resp = new UserResponses(rec, context, "deleteAccount");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        // Deletes the account with no password in the request.
        getClient().delete(context, Codes.API_PATH + "me", getHeaders(context), resp);

    }

}
