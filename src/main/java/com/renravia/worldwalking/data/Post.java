/*
 * Holds one post parsed from a JSON object and turns its creation time into a relative "Posted
 * ..." label. Unlike the other data classes it has no table mapping. fromJsonArray builds one Post
 * per array element, and any bad element aborts the whole list with JSONException.
 */
package com.renravia.worldwalking.data;

import com.renravia.worldwalking.support.Helpers;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    public int id;
    public String ref;
    public Date createdAt;
    public Date updatedAt;
    public String title;
    public String content;
    public String excerpt;
    public String slug;
    public String category;
    public String status;

    public Post (JSONObject object) throws JSONException {
        // The id arrives as a string, so a non-numeric value throws NumberFormatException, which
        // this constructor does not catch.
        this.id = Integer.parseInt(object.getString("id"));
        this.ref = object.getString("ref");
        this.title = object.getString("title");
        this.slug = object.getString("slug");
        this.status = object.getString("status");
        this.content = object.getString("content");
        this.excerpt = object.getString("excerpt");
        // Only the category's title is kept, read from a nested object; a missing category object
        // throws JSONException.
        this.category = object.getJSONObject("category").getString("title");
        try {
            // A date that fails to parse leaves its field null rather than failing the whole post.
            this.createdAt = Helpers.stringToDate(object.getString("created_at"));
        } catch (ParseException e) {}
        try {
            this.updatedAt = Helpers.stringToDate(object.getString("updated_at"));
        } catch (ParseException e) {}
    }

    public static ArrayList<Post> fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Post> newList = new ArrayList<Post>();
        for (int i = 0; i < jsonArray.length(); i++) {
            newList.add(new Post(jsonArray.getJSONObject(i)));
        }
        return newList;
    }

    /**
     * Each unit applies only when time is strictly past its size, and the count is rounded to
     * nearest. 36 hours gives "Posted 2 days ago" and 10 days gives "Posted 1 weeks ago". A
     * createdAt in the future, or one that could not be parsed, gives an empty string.
     */
    public String getReadablePostedString() {
        if (this.createdAt == null) return "";
        Date now = new Date();
        // Elapsed time in milliseconds between now and creation.
        long time = now.getTime() - this.createdAt.getTime();
        if (time < 0) return "";
        // Past a year the label switches to an absolute date from Helpers instead of a count.
        if (time > 1000L * 60 * 60 * 24 * 365) return "Posted " + Helpers.dateToReadableString(this.createdAt);
        if (time > 1000L * 60 * 60 * 24 * 7) return "Posted " + Math.round((double) time/(1000L * 60 * 60 * 24 * 7)) + " weeks ago";
        // Checks run from the largest unit down, so exactly 7 days is not strictly past a week and
        // lands here as "Posted 7 days ago".
        if (time > 1000L * 60 * 60 * 24) return "Posted " + Math.round((double) time/(1000L * 60 * 60 * 24)) + " days ago";
        // Counts are rounded, so 90 minutes gives 1.5 hours, which becomes "Posted 2 hours ago".
        if (time > 1000L * 60 * 60) return "Posted " + Math.round((double) time/(1000L * 60 * 60)) + " hours ago";
        // Anything up to and including one full minute, zero included, ends as "Posted moments
        // ago".
        if (time > 1000L * 60) return "Posted " + Math.round((double) time/(1000L * 60)) + " mins ago";
        return "Posted moments ago";

    }
}
