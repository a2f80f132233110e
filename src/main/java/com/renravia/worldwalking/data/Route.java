/*
 * Represents a route parsed from the API's JSON and mirrors its scalar fields to and from a
 * "routes" table row. The JSON constructor also builds the nested Map and, when present, the list
 * of Step objects. toContentValues writes neither, so a route read back by fromCursor has a null
 * map and an empty steps list. The owning map's database id is supplied when writing and stored as
 * databaseMapId. Column names, column types and the positional reads in fromCursor share one
 * order.
 */
package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renravia.worldwalking.support.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route extends DatabaseObject {

    public long _id;
    /**
     * Not read from JSON, so it stays false for parsed routes, but it is persisted and restored
     * like the other flags.
     */
    public boolean setObject = false;
    public int id;
    public int awardId;
    public int totalUsers;
    public String title;
    public Map map;
    public String description;
    public String ref;
    public String type;
    public double totalDistance;
    public boolean active;
    public boolean visible;
    public boolean featured;
    public boolean usesMap;
    public String imageIphone;
    public String imageIphoneThumb;
    public String imageIphoneWalking;
    public ArrayList<Step> steps = new ArrayList<Step>();

    public long databaseMapId;

    public Route(){}
    public Route(JSONObject object) throws JSONException {
        // id and award_id arrive as strings and go through Integer.parseInt, so a non-numeric
        // value throws NumberFormatException; total_users is read directly as a JSON int.
        this.id = Integer.parseInt(object.getString("id"));
        this.awardId = Integer.parseInt(object.getString("award_id"));
        this.totalUsers = object.getInt("total_users");
        this.title = object.getString("title");
        // Only the HTML form of the description is kept.
        this.description = object.getJSONObject("description").getString("html");
        this.ref = object.getString("ref");
        this.type = object.getString("type");
        try {
            // A total distance that does not parse as a double becomes 0 instead of failing the
            // route.
            this.totalDistance = Double.parseDouble(object.getString("total_distance"));
        } catch (NumberFormatException e) {
            this.totalDistance = 0;
        }
        // Flags arrive as strings and are true only for exactly "1", so "true" and "0" both give
        // false.
        this.active = object.getString("active").equals("1");
        this.visible = object.getString("visible").equals("1");
        this.featured = object.getString("featured").equals("1");
        this.usesMap = object.getString("uses_map").equals("1");
        // All three images come from the same image.sizes object; a missing size key throws
        // JSONException and the whole route fails to parse.
        this.imageIphone = object.getJSONObject("image").getJSONObject("sizes").getJSONObject("mobile_medium").getString("src");
        this.imageIphoneThumb = object.getJSONObject("image").getJSONObject("sizes").getJSONObject("mobile_grid").getString("src");
        this.imageIphoneWalking = object.getJSONObject("image").getJSONObject("sizes").getJSONObject("mobile_ls").getString("src");
        this.map = new Map(object.getJSONObject("map"));

        // Steps are optional. Without the key the list keeps its empty default, and with it the
        // step array sits nested under steps.data.
        if (object.has("steps")) {
            this.steps = Step.fromJsonArray(object.getJSONObject("steps").getJSONArray("data"));
        }
        // Logs the step count, or "null" when the key was absent, so an empty list can be told
        // apart from a missing one.
        Logger.log("taking in steps " + (object.has("steps") ? steps.size() : "null"));
    }

    public static ArrayList<Route> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Route> newList = new ArrayList<Route>();
        for (int i = 0; i < jsonArray.length(); i++) {
            newList.add(new Route(jsonArray.getJSONObject(i)));
        }
        return newList;
    }

    /**
     * Leaves out _id, map and steps. Booleans go in as ContentValues Booleans, which SQLite keeps
     * as integers, and fromCursor turns them back by comparing with 1.
     */
    public ContentValues toContentValues(long databaseMapId) {
        ContentValues values = new ContentValues();

        values.put("databaseMapId", databaseMapId); // first
        values.put("setObject", this.setObject);
        values.put("id", this.id);
        values.put("awardId", this.awardId);
        values.put("totalUsers", this.totalUsers);
        values.put("title", this.title);
        values.put("description", this.description);
        values.put("ref", this.ref);
        values.put("type", this.type);
        values.put("totalDistance", this.totalDistance);
        values.put("active", this.active);
        values.put("visible", this.visible);
        values.put("featured", this.featured);
        values.put("usesMap", this.usesMap);
        values.put("imageIphone", this.imageIphone);
        values.put("imageIphoneThumb", this.imageIphoneThumb);
        values.put("imageIphoneWalking", this.imageIphoneWalking);

        return values;
    }

    /**
     * Reads by position, starting with _id, so the cursor must hold every getTableColumns entry in
     * that order. map and steps are not stored and stay at their defaults of null and an empty
     * list.
     */
    public static Route fromCursor(Cursor cursor) {
        Route route = new Route();
        int i = 0;
        route._id = cursor.getLong(i++); //0
        route.databaseMapId = cursor.getLong(i++); //1
        route.setObject = cursor.getInt(i++) == 1; //2
        route.id = cursor.getInt(i++); //3
        route.awardId = cursor.getInt(i++); //4
        route.totalUsers = cursor.getInt(i++); //5
        route.title = cursor.getString(i++); //6
        route.description = cursor.getString(i++); //7
        route.ref = cursor.getString(i++); //8
        route.type = cursor.getString(i++); //9
        route.totalDistance = cursor.getDouble(i++); //10
        route.active = cursor.getInt(i++) == 1; //11
        route.visible = cursor.getInt(i++) == 1; //12
        route.featured = cursor.getInt(i++) == 1; //13
        route.usesMap = cursor.getInt(i++) == 1; //14
        route.imageIphone = cursor.getString(i++); //15
        route.imageIphoneThumb = cursor.getString(i++); //16
        route.imageIphoneWalking = cursor.getString(i++); //17

        return route;
    }

    @Override
    public String getTableName() {
        return "routes";
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "_id",
                "databaseMapId",
                "setObject",
                "id",
                "awardId",
                "totalUsers",
                "title",
                "description",
                "ref",
                "type",
                "totalDistance",
                "active",
                "visible",
                "featured",
                "usesMap",
                "imageIphone",
                "imageIphoneThumb",
                "imageIphoneWalking",
        };
    }

    /**
     * Must stay index-aligned with getTableColumns; the four boolean fields and setObject use
     * INTEGER columns.
     */
    @Override
    public String[] getTableTypes() {
        return new String[]{
                "INTEGER PRIMARY KEY",//_id
                "INTEGER",//databaseMapId
                "INTEGER",//setObject
                "INTEGER",//id
                "INTEGER",//awardId
                "INTEGER",//totalUsers
                "TEXT",//title
                "TEXT",//description
                "TEXT",//ref
                "TEXT",//type
                "REAL",//totalDistance
                "INTEGER",//active
                "INTEGER",//visible
                "INTEGER",//featured
                "INTEGER",//usesMap
                "TEXT",//imageIphone
                "TEXT",//imageIphoneThumb
                "TEXT",//imageIphoneWalking
        };
    }
}
