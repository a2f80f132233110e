/*
 * Represents one stage of a route, parsed from JSON and mirrored to a "steps" table row. The JSON
 * constructor flattens the image list into a single string and parses the nested point list into
 * Point objects. Those points are not part of this row, because Point keeps its own table keyed by
 * databaseParentStepId. The owning route's database id is given when writing and stored as
 * databaseParentRouteId. Column names, types and positional cursor reads share one order, so a
 * column change must be made in all three places and in toContentValues.
 */
package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renravia.worldwalking.support.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Step extends DatabaseObject {
    public long _id;
    public int id;
    public int distance;
    public int apiOrder;
    public int routeId;
    public String title;
    public String address;
    public String description;
    public String countryCode;
    public String ref;
    public String url;
    /**
     * Every image's mobile_grid source, joined by five spaces; two images give "a     b", and an
     * empty images array leaves an empty string.
     */
    public String imageUrls;
    public String imageIphone;
    public String imageIphoneThumb;

    /**
     * Filled only from JSON; fromCursor leaves it empty because points are stored in their own
     * table.
     */
    public ArrayList<Point> points = new ArrayList<Point>();

    public double distanceSoFar;
    public double lat;
    public double lng;

    public long databaseParentRouteId;

    public Step(){}
    public Step (JSONObject object) throws JSONException {
        // Logs the whole incoming object, pretty-printed with an indent of 3, before any field is
        // read, so the input appears in the log even when parsing then fails.
        Logger.log("STEP " + object.toString(3));
        // id, order and route_id arrive as strings, so a non-numeric value throws
        // NumberFormatException, which this constructor does not catch; distance is read as a JSON
        // int.
        this.id = Integer.parseInt(object.getString("id"));
        this.distance = object.getInt("distance");
        this.apiOrder = Integer.parseInt(object.getString("order"));
        this.routeId = Integer.parseInt(object.getString("route_id"));
        this.title = object.getString("title");
        this.address = object.getString("address");
        this.description = object.getJSONObject("description").getString("html");
        this.countryCode = object.getString("country_code");
        this.ref = object.getString("ref");
        this.url = object.getString("url");
        // Starts empty so the loop can append to it; the separator goes before every image except
        // the first.
        this.imageUrls = "";
        JSONArray images = object.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            String image = images.getJSONObject(i).getJSONObject("sizes").getJSONObject("mobile_grid").getString("src");
            this.imageUrls += (i != 0 ? "     " : "") + image;
        }
        try {
            // Each of these three numbers falls back to 0 when its string does not parse, so a bad
            // value never aborts the step.
            this.distanceSoFar = Double.parseDouble(object.getString("distance_so_far"));
        } catch (NumberFormatException e) {
            this.distanceSoFar = 0;
        }
        try {
            this.lat = Double.parseDouble(object.getString("lat"));
        } catch (NumberFormatException e) {
            this.lat = 0;
        }
        try {
            this.lng = Double.parseDouble(object.getString("lng"));
        } catch (NumberFormatException e) {
            this.lng = 0;
        }
        // Unlike imageUrls, these come from the single image object; a missing size key throws
        // JSONException.
        this.imageIphone = object.getJSONObject("image").getJSONObject("sizes").getJSONObject("mobile_ls").getString("src");
        this.imageIphoneThumb = object.getJSONObject("image").getJSONObject("sizes").getJSONObject("mobile_grid").getString("src");

        // points is required here, so a step whose JSON lacks it fails with JSONException, unlike
        // Route's optional steps.
        this.points = Point.fromJsonArray(object.getJSONArray("points"));
    }

    public static ArrayList<Step> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Step> newList = new ArrayList<Step>();
        for (int i = 0; i < jsonArray.length(); i++) {
            newList.add(new Step(jsonArray.getJSONObject(i)));
        }
        return newList;
    }

    /**
     * Leaves out _id and points. The parent row id is an argument because a parsed step carries
     * only the API routeId, not the table row id.
     */
    public ContentValues toContentValues(long databaseParentRouteId) {
        ContentValues values = new ContentValues();

        values.put("databaseParentRouteId", databaseParentRouteId);
        values.put("id", this.id);
        values.put("distance", this.distance);
        values.put("apiOrder", this.apiOrder);
        values.put("routeId", this.routeId);
        values.put("title", this.title);
        values.put("address", this.address);
        values.put("description", this.description);
        values.put("countryCode", this.countryCode);
        values.put("ref", this.ref);
        values.put("url", this.url);
        values.put("imageUrls", this.imageUrls);
        values.put("distanceSoFar", this.distanceSoFar);
        values.put("lat", this.lat);
        values.put("lng", this.lng);
        values.put("imageIphone", this.imageIphone);
        values.put("imageIphoneThumb", this.imageIphoneThumb);

        return values;
    }

    /**
     * Reads by position, so the query must select every getTableColumns entry in order.
     */
    public static Step fromCursor(Cursor cursor) {
        Step step = new Step();
        int i = 0;
        step._id = cursor.getLong(i++); //0
        step.databaseParentRouteId = cursor.getLong(i++); //1
        step.id = cursor.getInt(i++); //2
        step.distance = cursor.getInt(i++); //3
        step.apiOrder = cursor.getInt(i++); //4
        step.routeId = cursor.getInt(i++); //5
        step.title = cursor.getString(i++); //6
        step.address = cursor.getString(i++); //7
        step.description = cursor.getString(i++); //8
        step.countryCode = cursor.getString(i++); //9
        step.ref = cursor.getString(i++); //10
        step.url = cursor.getString(i++); //11
        step.imageUrls = cursor.getString(i++); //12
        step.distanceSoFar = cursor.getDouble(i++); //13
        step.lat = cursor.getDouble(i++); //14
        step.lng = cursor.getDouble(i++); //15
        step.imageIphone = cursor.getString(i++); //16
        step.imageIphoneThumb = cursor.getString(i++); //17

        return step;
    }

    @Override
    public String getTableName() {
        return "steps";
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "_id",
                "databaseParentRouteId",
                "id",
                "distance",
                "apiOrder",
                "routeId",
                "title",
                "address",
                "description",
                "countryCode",
                "ref",
                "url",
                "imageUrls",
                "distanceSoFar",
                "lat",
                "lng",
                "imageIphone",
                "imageIphoneThumb"
        };
    }

    @Override
    public String[] getTableTypes() {
        return new String[]{
                "INTEGER PRIMARY KEY",//_id
                "INTEGER",//databaseParentRouteId
                "INTEGER",//id
                "INTEGER",//distance
                "INTEGER",//apiOrder
                "INTEGER",//routeId
                "TEXT",//title
                "TEXT",//address
                "TEXT",//description
                "TEXT",//countryCode
                "TEXT",//ref
                "TEXT",//url
                "TEXT",//imageUrls
                "REAL",//distanceSoFar
                "REAL",//lat
                "REAL",//lng
                "TEXT",//imageIphone
                "TEXT",//imageIphoneThumb
        };
    }
}
