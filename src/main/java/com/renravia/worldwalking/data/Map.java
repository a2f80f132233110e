/*
 * Holds a map view, a zoom level and a centre point. It is parsed from JSON, stored in the local
 * "maps" table and read back from a cursor by position. Inside this package the simple name Map
 * refers to this class, not java.util.Map.
 */
package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map extends DatabaseObject
{
	public long _id;
	
	public int zoom;
	public double centerLat;
	public double centerLng;

	public Map () {}
	
	/**
	 * zoom must be a numeric string, or the NumberFormatException escapes the constructor. The
	 * centre is a "lat,lng" string, so "51.5,-0.12" gives centerLat 51.5 and centerLng -0.12. A
	 * non-numeric part leaves that coordinate, and any after it, at 0.0.
	 */
	public Map (JSONObject jsonObject) throws JSONException
	{
		zoom = Integer.parseInt(jsonObject.getString("zoom"));
		
		try
		{
			String[] center = jsonObject.getString("center").split(",");
			centerLat = Double.parseDouble(center[0]);
			centerLng = Double.parseDouble(center[1]);
		}
		catch (NumberFormatException e)
		{
			// do nothing, fail silently
		}
	}
	
	public static ArrayList<Map> fromJsonArray (JSONArray jsonArray) throws JSONException
	{
		ArrayList<Map> maps = new ArrayList<Map>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			maps.add(new Map(jsonArray.getJSONObject(i)));
		}
		
		return maps;
	}
	
	public ContentValues toContentValues ()
	{
		ContentValues cv = new ContentValues();
		cv.put("zoom", zoom);
		cv.put("centerLat", centerLat);
		cv.put("centerLng", centerLng);
		return cv;
	}
	
	public static Map fromCursor (Cursor cursor)
	{
		int i = 0;
		Map map = new Map();
		map._id = cursor.getLong(i++);
		map.zoom = cursor.getInt(i++);
		map.centerLat = cursor.getDouble(i++);
		map.centerLng = cursor.getDouble(i++);
		return map;
	}

	public String getTableName ()
	{
		return "maps";
	}

	public String[] getTableColumns ()
	{
		return new String[] {
				"_id",
				"zoom",
				"centerLat",
				"centerLng"
		};
	}

	public String[] getTableTypes ()
	{
		return new String[] {
				"INTEGER PRIMARY KEY",
				"INTEGER",
				"REAL",
				"REAL"
		};
	}
}
