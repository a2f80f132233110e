/*
 * Builds the route and journey requests. Each call creates a RouteResponses handler whose action
 * string names the receiver callback it will reach. The call checks connectivity first and reports
 * offline through that handler without sending. The routes search funnels its two public forms
 * into one private builder, which turns an offset and limit into a page number.
 */
package com.renravia.worldwalking.api;

import android.app.Activity;

import com.renravia.worldwalking.support.Codes;

public class RouteCalls extends API {

    public static void route(Object rec, final Activity context, int routeId) {

        final RouteResponses resp = new RouteResponses(rec, context, "route");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();
        // "include=steps" asks the server to embed the route's steps in the single-route response.
        params.put("include", "steps");

        getClient().get(context, Codes.API_PATH + "routes/" + String.valueOf(routeId), getHeaders(context), params, resp);

    }

    /**
     * Search without a location; -1 placeholders fill lat and lng but are never sent because
     * hasLatLng is false. The value named page is passed on as the offset.
     */
    public static void routes(Object rec, final Activity context, String text, int minDistance, int maxDistance, int page, int itemsPerPage) {

        routes(rec, context, text, minDistance, maxDistance, false, -1d, -1d, page, itemsPerPage);

    }

    public static void routes(Object rec, final Activity context, String text, int minDistance, int maxDistance, double lat, double lng, int page, int itemsPerPage) {

        routes(rec, context, text, minDistance, maxDistance, true, lat, lng, page, itemsPerPage);

    }

    /**
     * Every public routes overload ends here, so parameter building for the search lives in one
     * place.
     */
    private static void routes(Object rec, final Activity context, String text, int minDistance, int maxDistance, boolean hasLatLng, double lat, double lng, int offset, int limit) {

        final RouteResponses resp = new RouteResponses(rec, context, "routes");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        RequestParams params = getRequestParams();

        // Integer division maps an item offset to a one-based page: offset 40 with limit 20 gives
        // page 3, offset 25 gives page 2. A limit of 0 throws ArithmeticException.
        int page = offset / limit + 1;
        params.put("page", String.valueOf(page));

        // An empty search text sends no "q" at all; a null text throws before the request is made.
        if (text.length() > 0) params.put("q", text);
        params.put("min", String.valueOf(minDistance));
        params.put("max", String.valueOf(maxDistance));

        // Coordinates are added only through the lat/lng overload.
        if (hasLatLng) {

            params.put("lat", String.valueOf(lat));
            params.put("lng", String.valueOf(lng));

        }

        getClient().get(context, Codes.API_PATH + "routes", getHeaders(context), params, resp);

    }

    public static void journeyActivities(Object rec, final Activity context, int journeyId) {

        final RouteResponses resp = new RouteResponses(rec, context, "journeyActivities");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        getClient().get(context, Codes.API_PATH + "journeys/" + String.valueOf(journeyId) + "/activities", getHeaders(context), getRequestParams(), resp);

    }

    public static void getFeaturedRoute(Object rec, final Activity context) {

        final RouteResponses resp = new RouteResponses(rec, context, "getFeaturedRoute");

        if (!isConnected(context)) {

            resp.onNoConnection();
            return;

        }

        getClient().get(context, Codes.API_PATH + "routes/featured", getHeaders(context), getRequestParams(), resp);

    }

}
