/*
 * Reads one walk-activity record from JSON: id and distance as JSON numbers, walk_id and user_id
 * parsed from strings. fromJsonArray maps an array in order and stops at the first element that
 * throws.
 */
package com.renravia.worldwalking.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkActivity
{
	public int id;
	public double distance;
	public int walkId;
	public int userId;
	
	// constructor
	public WalkActivity(JSONObject activity) throws JSONException
	{
		this.id = activity.getInt("id");
		this.distance = activity.getDouble("distance");
		// walk_id and user_id go through getString then parseInt, so a non-numeric value throws
		// NumberFormatException.
		this.walkId = Integer.parseInt(activity.getString("walk_id"));
		this.userId = Integer.parseInt(activity.getString("user_id"));
	}
	
	public static ArrayList<WalkActivity> fromJsonArray(JSONArray activities) throws JSONException
	{
		ArrayList<WalkActivity> walkActivities = new ArrayList<WalkActivity>();
		
		for (int i = 0; i < activities.length(); i++)
		{
			walkActivities.add(new WalkActivity(activities.getJSONObject(i)));
		}
		
		return walkActivities;
	}
}
