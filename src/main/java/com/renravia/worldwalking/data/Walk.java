package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Logger;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A walk parsed from the API and stored as one row of the local "walks" table.
 */
public class Walk extends DatabaseObject
{
	// these are only stored in the local database - they are for finding the walk a group or route belongs to
	public long databaseParentUserId; // foreign key - link to user
	public long databaseGroupId; // foreign key - link to group
	public long databaseRouteId; // foreign key - link to route
	
	/**
	 * This stays -1 unless the walk was read back through fromCursor.
	 */
	public long _id = -1; // local database id
	public boolean setObject = false; // false if this is just a simple walk, true if it represents a set of objects
	public int id; // worldwalking id - server id
	public int groupId; // worldwalking group id
	public int routeId; // worldwalking route id
	public String title;
	public String ref;
	public String status;
	public String type;
	public String url;
	public double distance;
	public boolean active;
	public boolean visible;
	public Calendar completedAt;

	// transient objects that can be set after performing extra calls to get them
	public Group group;
	public Route route; // this is just a pointer to the route - it is stored seperately in the database
	
	// empty constructor - used for database calls
	public Walk() {}
	
	// constructor
	public Walk(JSONObject walk) throws JSONException
	{
		// pull out simple things
		this.id = Integer.parseInt(walk.getString("id"));
		// A missing, null or non-numeric group_id becomes -1.
		try
		{
			this.groupId = Integer.parseInt(walk.getString("group_id"));
		} catch (Exception e)
		{
			this.groupId = -1;
		}
		this.routeId = Integer.parseInt(walk.getString("route_id"));
		this.title = walk.getString("title");
		this.ref = walk.getString("ref");
		this.status = walk.getString("status");
		this.type = walk.getString("type");
		this.url = walk.getString("url");
		// A missing or unparseable distance becomes 0.
		try
		{
			this.distance = Double.parseDouble(walk.getString("distance"));
		} catch (Exception e)
		{
			this.distance = 0;
		}
		// Only the exact string "1" counts as true. Any other value, such as "true", reads as
		// false.
		this.active = walk.getString("active").equals("1");
		this.visible = walk.getString("visible").equals("1");
		try
		{
			this.completedAt = Helpers.stringToCalendar(walk.getString("completed_at"));
		} catch (Exception e)
		{
			this.completedAt = null;
		}
		
		// transients (will be there if an api call was made including them)
		try
		{
			if (walk.has("group"))
			{
				this.group = new Group(walk.getJSONObject("group").getJSONObject("data"));
			}
		} catch (Exception e) {}
		
		if (walk.has("route"))
		{
			this.route = new Route(walk.getJSONObject("route").getJSONObject("data"));
		}
		
		// route is always set when "route" is present, because a failed parse would already have
		// thrown above.
		Logger.log("taking in routes " + (walk.has("route") ? this.route.steps.size() : "null"));
	}
	
	// static methods - create walks from json
	public static ArrayList<Walk> fromJsonArray(JSONArray walks) throws JSONException
	{
		ArrayList<Walk> walkArray = new ArrayList<Walk>();
		
		for (int i = 0; i < walks.length(); i++)
		{
			walkArray.add(new Walk(walks.getJSONObject(i)));
		}
		
		return walkArray;
	}
	
	// database stuff
	public ContentValues toContentValues(long parentUserId, long groupId, long routeId)
	{
		ContentValues newValue = new ContentValues();
		
		newValue.put("databaseParentUserId", parentUserId);
		newValue.put("databaseGroupId", groupId);
		newValue.put("databaseRouteId", routeId);
		newValue.put("setObject", this.setObject);
		newValue.put("id", this.id);
		newValue.put("groupId", this.groupId);
		newValue.put("routeId", this.routeId);
		newValue.put("title", this.title);
		newValue.put("ref", this.ref);
		newValue.put("status", this.status);
		newValue.put("type", this.type);
		newValue.put("url", this.url);
		newValue.put("distance", this.distance);
		newValue.put("active", this.active);
		newValue.put("visible", this.visible);
		if (this.completedAt != null)
		{
			newValue.put("completedAt", Helpers.calendarToString(this.completedAt));
		}
		
		return newValue;
	}
	
	/**
	 * The column indexes follow the order in getTableColumns. A missing or unparseable completedAt
	 * leaves the field null.
	 */
	public static Walk fromCursor(Cursor cursor)
	{
		Walk walk = new Walk();
		
		walk._id = cursor.getLong(0);
		walk.databaseParentUserId = cursor.getLong(1);
		walk.databaseGroupId = cursor.getLong(2);
		walk.databaseRouteId = cursor.getLong(3);
		// Booleans are stored as INTEGER 0/1, so only 1 reads back as true.
		walk.setObject = cursor.getInt(4) == 1;
		walk.id = cursor.getInt(5);
		walk.groupId = cursor.getInt(6);
		walk.routeId = cursor.getInt(7);
		walk.title = cursor.getString(8);
		walk.ref = cursor.getString(9);
		walk.status = cursor.getString(10);
		walk.type = cursor.getString(11);
		walk.url = cursor.getString(12);
		walk.distance = cursor.getDouble(13);
		walk.active = cursor.getInt(14) == 1;
		walk.visible = cursor.getInt(15) == 1;
		try
		{
			walk.completedAt = Helpers.stringToCalendar(cursor.getString(16));
		} catch (Exception e) {}
		
		return walk;
	}

	/**
	 * This array, getTableTypes and the indexes in fromCursor must keep the same length and order.
	 * A new column needs all three changed, plus toContentValues.
	 */
	@Override
	public String[] getTableColumns()
	{
		return new String[]
			{
				"_id",
				"databaseParentUserId",
				"databaseGroupId",
				"databaseRouteId",
				"setObject",
				"id",
				"groupId",
				"routeId",
				"title",
				"ref",
				"status",
				"type",
				"url",
				"distance",
				"active",
				"visible",
				"completedAt"
			};
	}

	@Override
	public String getTableName()
	{
		return "walks";
	}

	@Override
	public String[] getTableTypes()
	{
		return new String[]
			{
				"INTEGER PRIMARY KEY",
				"INTEGER",
				"INTEGER",
				"INTEGER",
				"INTEGER",
				"INTEGER",
				"INTEGER",
				"INTEGER",
				"TEXT",
				"TEXT",
				"TEXT",
				"TEXT",
				"TEXT",
				"REAL",
				"INTEGER",
				"INTEGER",
				"TEXT"
			};
	}
}
