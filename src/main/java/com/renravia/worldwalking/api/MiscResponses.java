/*
 * Turns a paged posts response into a list of Post objects plus a flag for whether more pages
 * exist. It passes both to the receiver's action + "Succeeded" method and routes any error to
 * callFailedMethod.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.data.Post;
import com.renravia.worldwalking.support.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

public class MiscResponses extends APIResponseHandler {

    public MiscResponses(Object receiver, Activity context, String action) {
        super(receiver, context, action);

    }

    public void postsSucceeded(int statusCode, String response) {

        try {

            ArrayList<Post> posts = Post.fromJsonArray(new JSONObject(response).getJSONArray("posts"));
            JSONObject meta = new JSONObject(response).getJSONObject("meta").getJSONObject("pagination");
            // Only equal page numbers mean no next page: current_page 2 of total_pages 5 gives
            // true, 5 of 5 gives false.
            boolean hasNextPage = meta.getInt("current_page") != meta.getInt("total_pages");

            // The callback must take an ArrayList and a primitive boolean; a Boolean parameter
            // would not match this lookup.
            Method method = receiver.getClass().getDeclaredMethod(action + "Succeeded", ArrayList.class, boolean.class);
            method.invoke(receiver, posts, hasNextPage);

        } catch (Exception e) {

            Logger.error(e);
            callFailedMethod();

        }

    }

}
