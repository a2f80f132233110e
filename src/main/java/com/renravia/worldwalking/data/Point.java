/*
 * Maps one route point between three forms: a JSON object from an array, a ContentValues row for
 * the "points" table, and a Cursor row read back from that table. Each row stores the owning
 * step's database id in databaseParentStepId, which is passed in when writing rather than taken
 * from the object. The column name and type arrays are parallel, and fromCursor reads by position
 * in that same order, so all three must change together.
 */
package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Point extends DatabaseObject {
    /**
     * Row id assigned by the table; it is never set from JSON and never written by
     * toContentValues.
     */
    public long _id;
    public int distance;
    public double lat;
    public double lng;

    public long databaseParentStepId;

    public Point(){}
    public Point(int distance, double lat, double lng) {
        this.distance = distance;
        this.lat = lat;
        this.lng = lng;
    }

    public Point(JSONObject object) throws JSONException {
        // Distance must be a JSON int here, while the coordinates below arrive as strings.
        this.distance = object.getInt("distance");
        try {
            // A coordinate string that does not parse as a double becomes 0, while a missing key
            // still throws JSONException and fails the whole point.
            this.lat = Double.parseDouble(object.getString("lat"));
        } catch (NumberFormatException e) {
            this.lat = 0;
        }
        try {
            this.lng = Double.parseDouble(object.getString("lng"));
        } catch (NumberFormatException e) {
            this.lng = 0;
        }
    }

    public static ArrayList<Point> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Point> newList = new ArrayList<Point>();
        for (int i = 0; i < jsonArray.length(); i++) {
            newList.add(new Point(jsonArray.getJSONObject(i)));
        }
        return newList;
    }


    /**
     * Leaves out _id so the table can assign it on insert.
     */
    public ContentValues toContentValues(long databaseParentStepId) {
        ContentValues values = new ContentValues();

        values.put("databaseParentStepId", databaseParentStepId);
        values.put("distance", this.distance);
        values.put("lat", this.lat);
        values.put("lng", this.lng);

        return values;
    }

    /**
     * Assumes the cursor selects every column of getTableColumns in order; a query that projects
     * fewer columns or reorders them breaks these positional reads.
     */
    public static Point fromCursor(Cursor cursor) {
        Point point = new Point();
        int i = 0;
        point._id = cursor.getLong(i++); //0
        point.databaseParentStepId = cursor.getLong(i++); //1
        point.distance = cursor.getInt(i++); //2
        point.lat = cursor.getDouble(i++); //3
        point.lng = cursor.getDouble(i++); //4

        return point;
    }

    @Override
    public String getTableName() {
        return "points";
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "_id",
                "databaseParentStepId",
                "distance",
                "lat",
                "lng",
        };
    }

    @Override
    public String[] getTableTypes() {
        return new String[]{
                "INTEGER PRIMARY KEY",//_id
                "INTEGER",//databaseParentStepId
                "INTEGER",//distance
                "REAL",//lat
                "REAL",//lng
        };
    }
}
