/*
 * Represents a user account parsed from JSON, with optional nested groups and walks, and mirrors
 * its scalar fields to and from a "users" table row. Dates move between JSON strings, Calendar
 * objects and stored TEXT through Helpers, and a failed parse leaves that date null instead of
 * failing the user. The lookup methods search the in-memory walks and groups lists in order and
 * return the first match or null. getSoloWalks and getGroupWalks split walks on whether groupId is
 * -1. Groups and walks are not stored in the row, so a user read by fromCursor has both lists
 * empty.
 */
package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renravia.worldwalking.support.Helpers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends DatabaseObject {
    public long _id;
    public int id;
    /**
     * Not set from JSON, so a parsed user keeps 0 here; only the table write and read touch it.
     */
    public int mobile;
    public String email;
    public String firstname;
    public String lastname;
    public String displayAs;
    public String totalDistance;
    public String slug;
    public String avatarIphone;
    public String avatarIphoneThumb;
    /**
     * Like mobile, not read from JSON, so it is null for a parsed user until assigned.
     */
    public String authType;
    public Calendar updatedAt;
    public Calendar createdAt;
    public Calendar lastLogin;
    public Calendar previousLogin;
    public Calendar viewedActivitiesAt;
    public String ageRange;
    public String gender;
    public String mainReason;
    public boolean consented;
    public ArrayList<Group> groups = new ArrayList<Group>();
    public ArrayList<Walk> walks = new ArrayList<Walk>();

    public User(){}
    public User(JSONObject userJson) throws JSONException {
        // Read directly as a JSON int, unlike the string-parsed ids in the other classes.
        this.id = userJson.getInt("id");
        this.email = userJson.getString("email");
        this.firstname = userJson.getString("firstname");
        this.lastname = userJson.getString("lastname");
        this.displayAs = userJson.getString("display_as");
        this.totalDistance = userJson.getString("total_distance");
        this.slug = userJson.getString("slug");
        // The full-size avatar is the avatar object's own src, while the thumbnail comes from its
        // mobile_avatar size.
        this.avatarIphone = userJson.getJSONObject("avatar").getString("src");
        this.avatarIphoneThumb = userJson.getJSONObject("avatar").getJSONObject("sizes").getJSONObject("mobile_avatar").getString("src");
        try {
            // Each date parse failure is swallowed and leaves the field null; a missing key still
            // throws JSONException.
            this.updatedAt = Helpers.stringToCalendar(userJson.getString("updated_at"));
        } catch (ParseException e) {}
        try {
            this.createdAt = Helpers.stringToCalendar(userJson.getString("created_at"));
        } catch (ParseException e) {}
        try {
            this.lastLogin = Helpers.stringToCalendar(userJson.getString("last_login"));
        } catch (ParseException e) {}
        try {
            this.previousLogin = Helpers.stringToCalendar(userJson.getString("previous_login"));
        } catch (ParseException e) {}
        try {
            // The JSON key is viewed_notifications_at, even though the field is
            // viewedActivitiesAt.
            this.viewedActivitiesAt = Helpers.stringToCalendar(userJson.getString("viewed_notifications_at"));
        } catch (ParseException e) {}
        this.ageRange = userJson.getJSONObject("profile").getString("age_range");
        this.gender = userJson.getJSONObject("profile").getString("gender");
        this.mainReason = userJson.getJSONObject("profile").getString("main_reason");
        // Read with getBoolean, so a value that cannot be taken as a boolean throws JSONException.
        this.consented = userJson.getBoolean("consented");
        // groups and walks are optional. When present, each holds its array under data; otherwise
        // the empty default list stays.
        if (userJson.has("groups")) {
            this.groups = Group.fromJsonArray(userJson.getJSONObject("groups").getJSONArray("data"));
        }
        if (userJson.has("walks")) {
            this.walks = Walk.fromJsonArray(userJson.getJSONObject("walks").getJSONArray("data"));
        }
    }

    public static ArrayList<User> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<User> newList = new ArrayList<User>();
        for (int i = 0; i < jsonArray.length(); i++) {
            newList.add(new User(jsonArray.getJSONObject(i)));
        }
        return newList;
    }

    /**
     * Matches on the API route id, not the database _id, so a Route read back from the table works
     * as long as its id column was filled.
     */
    public boolean isWalking(Route route) {
        for (Walk walk : this.walks) {
            if (walk.route.id == route.id) return true;
        }
        return false;
    }
    /**
     * Returns the first walk on that route, or null; if two walks share a route, the later one is
     * never returned.
     */
    public Walk getWalk(Route route) {
        for (Walk walk : this.walks) {
            if (walk.route.id == route.id) return walk;
        }
        return null;
    }
    /**
     * Same ordered search, keyed on the walk's own id.
     */
    public Walk getWalk(int walkId) {
        for (Walk walk : this.walks) {
            if (walk.id == walkId) return walk;
        }
        return null;
    }
    public Group getGroup(int groupId) {
        for (Group group: this.groups) {
            if (group.id == groupId) return group;
        }
        return null;
    }

    public ArrayList<Walk> getSoloWalks() {
        return getWalks(false);
    }

    public ArrayList<Walk> getGroupWalks() {
        return getWalks(true);
    }

    /**
     * A groupId of -1 marks a walk with no group. With includeGroupWalks false only those walks
     * are kept, and with true only the others are kept. For groupIds 5, -1 and 7, the solo list
     * has one walk and the group list two. The result is a new list, so removing from it leaves
     * walks unchanged.
     */
    private ArrayList<Walk> getWalks(boolean includeGroupWalks) {
        ArrayList<Walk> newWalks = new ArrayList<Walk>();
        for (Walk walk : this.walks) {
            if (walk.groupId != -1 && includeGroupWalks) {
                newWalks.add(walk);
            } else if (walk.groupId == -1 && !includeGroupWalks){
                newWalks.add(walk);
            }
        }
        return newWalks;
    }

    /**
     * Leaves out _id, groups and walks; dates are written as text through
     * Helpers.calendarToString.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("id", this.id);
        values.put("mobile", this.mobile);
        values.put("email", this.email);
        values.put("firstname", this.firstname);
        values.put("lastname", this.lastname);
        values.put("displayAs", this.displayAs);
        values.put("totalDistance", this.totalDistance);
        values.put("slug", this.slug);
        values.put("authType", this.authType);
        values.put("avatarIphone", this.avatarIphone);
        values.put("avatarIphoneThumb", this.avatarIphoneThumb);
        // A null date leaves its key out of the values entirely instead of putting a null.
        if (this.updatedAt != null) values.put("updatedAt", Helpers.calendarToString(this.updatedAt));
        if (this.createdAt != null) values.put("createdAt", Helpers.calendarToString(this.createdAt));
        if (this.lastLogin != null) values.put("lastLogin", Helpers.calendarToString(this.lastLogin));
        if (this.previousLogin != null) values.put("previousLogin", Helpers.calendarToString(this.previousLogin));
        if (this.viewedActivitiesAt != null) values.put("viewedActivitiesAt", Helpers.calendarToString(this.viewedActivitiesAt));
        values.put("ageRange", this.ageRange);
        values.put("gender", this.gender);
        values.put("mainReason", this.mainReason);
        values.put("consented", this.consented);

        return values;
    }

    /**
     * Reads by position in getTableColumns order, so the cursor must select all 21 columns in that
     * order.
     */
    public static User fromCursor(Cursor cursor) {
        User user = new User();
        int i = 0;
        user._id = cursor.getLong(i++); //0
        user.id = cursor.getInt(i++); //1
        user.mobile = cursor.getInt(i++); //2
        user.email = cursor.getString(i++); //3
        user.firstname = cursor.getString(i++); //4
        user.lastname = cursor.getString(i++); //5
        user.displayAs = cursor.getString(i++); //6
        user.totalDistance = cursor.getString(i++); //7
        user.slug = cursor.getString(i++); //8
        user.authType = cursor.getString(i++); //9
        user.avatarIphone = cursor.getString(i++); //10
        user.avatarIphoneThumb = cursor.getString(i++); //11
        try {
            // The i++ is evaluated as an argument before stringToCalendar runs, so the index
            // advances even when parsing throws and later columns stay aligned; any exception
            // leaves the field null.
            user.updatedAt = Helpers.stringToCalendar(cursor.getString(i++)); //12
        } catch (Exception e) {}
        try {
            user.createdAt = Helpers.stringToCalendar(cursor.getString(i++)); //13
        } catch (Exception e) {}
        try {
            user.lastLogin = Helpers.stringToCalendar(cursor.getString(i++)); //14
        } catch (Exception e) {}
        try {
            user.previousLogin = Helpers.stringToCalendar(cursor.getString(i++)); //15
        } catch (Exception e) {}
        try {
            user.viewedActivitiesAt = Helpers.stringToCalendar(cursor.getString(i++)); //16
        } catch (Exception e) {}
        user.ageRange = cursor.getString(i++); //17
        user.gender = cursor.getString(i++); //18
        user.mainReason = cursor.getString(i++); //19
        // consented was written as a Boolean, so a stored 1 means true.
        user.consented = cursor.getInt(i++) == 1; //20

        return user;
    }

    @Override
    public String getTableName() {
        return "users";
    }

    @Override
    public String[] getTableColumns() {
        return new String[]{
                "_id",
                "id",
                "mobile",
                "email",
                "firstname",
                "lastname",
                "displayAs",
                "totalDistance",
                "slug",
                "authType",
                "avatarIphone",
                "avatarIphoneThumb",
                "updatedAt",
                "createdAt",
                "lastLogin",
                "previousLogin",
                "viewedActivitiesAt",
                "ageRange",
                "gender",
                "mainReason",
                "consented"
        };
    }

    /**
     * Must stay index-aligned with getTableColumns; the five dates are TEXT because they are
     * stored as formatted strings.
     */
    @Override
    public String[] getTableTypes() {
        return new String[]{
                "INTEGER PRIMARY KEY",//_id
                "INTEGER",//id
                "INTEGER",//mobile
                "TEXT",//email
                "TEXT",//firstname
                "TEXT",//lastname
                "TEXT",//displayAs
                "TEXT",//totalDistance
                "TEXT",//slug
                "TEXT",//authType
                "TEXT",//avatarIphone
                "TEXT",//avatarIphoneThumb
                "TEXT",//updatedAt
                "TEXT",//createdAt
                "TEXT",//lastLogin
                "TEXT",//previousLogin
                "TEXT",//viewedActivitiesAt
                "TEXT",//ageRange
                "TEXT",//gender
                "TEXT",//mainReason
                "INTEGER",//consented
        };
    }
}
