/*
 * Sends the paged posts request, and reports "no connection" through the MiscResponses handler
 * instead of sending while offline.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.support.Codes;

public class MiscCalls extends API {

    public static void posts(Object rec, final Activity context, int page) {

        final MiscResponses resp = new MiscResponses(rec, context, "posts");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        // The page number goes as a decimal string, as every value in RequestParams does.
        params.put("page", String.valueOf(page));

        getClient().post(context, Codes.API_PATH + "content/posts", getHeaders(context), params, null, resp);

    }

}
