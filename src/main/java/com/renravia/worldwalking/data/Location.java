/*
 * Holds a place with a city, country, country code, signature and coordinates. It is built from a
 * server JSON object, stored as a row of the local "locations" table and read back from a cursor
 * by column position. toReadableString gives a short display label, and Group builds one from its
 * nested location data.
 */
package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renravia.worldwalking.support.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location extends DatabaseObject
{
	/**
	 * Local SQLite key set only by fromCursor; id is the server's key.
	 */
	public long _id;
	
	public int id;
	
	public String city;
	public String country;
	public String countryCode;
	public String signature;
	
	public double lat;
	public double lng;
	
	public Location () {}
	
	public Location(JSONObject jsonObject) throws JSONException
	{
		id = Integer.parseInt(jsonObject.getString("id"));
		city = jsonObject.getString("city");
		country = jsonObject.getString("country");
		countryCode = jsonObject.getString("country_code");
		signature = jsonObject.getString("signature");
		
		// Latitude and longitude are parsed separately, so a bad lat does not stop lng. A failure
		// is logged and leaves that value at 0.0.
		try
		{
			lat = Double.parseDouble(jsonObject.getString("lat"));
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
		
		try
		{
			lng = Double.parseDouble(jsonObject.getString("lng"));
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
	}
	
	/**
	 * Joins the non-blank parts with a comma: city "Paris" and country "France" give "Paris,
	 * France". A blank city with country "France" gives "France" with no leading comma, and both
	 * blank give an empty string. Non-blank values are appended untrimmed.
	 */
	public String toReadableString ()
	{
		String readable = "";
		if (city != null && city.trim().length() > 0) readable += city;
		if (country != null && country.trim().length() > 0) readable += (readable.length() > 0 ? ", " : "") + country;
		return readable;
	}
	
	public static ArrayList<Location> fromJsonArray (JSONArray jsonArray) throws JSONException
	{
		ArrayList<Location> locations = new ArrayList<Location>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			locations.add(new Location(jsonArray.getJSONObject(i)));
		}
		
		return locations;
	}
	
	/**
	 * _id is left out so SQLite assigns it.
	 */
	public ContentValues toContentValues ()
	{
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("city", city);
		cv.put("country", country);
		cv.put("countryCode", countryCode);
		cv.put("signature", signature);
		cv.put("lat", lat);
		cv.put("lng", lng);
		return cv;
	}
	
	public static Location fromCursor (Cursor cursor)
	{
		int i = 0;
		Location location = new Location();
		location._id = cursor.getLong(i++);
		location.id = cursor.getInt(i++);
		location.city = cursor.getString(i++);
		location.country = cursor.getString(i++);
		location.countryCode = cursor.getString(i++);
		location.signature = cursor.getString(i++);
		location.lat = cursor.getDouble(i++);
		location.lng = cursor.getDouble(i++);
		return location;
	}

	public String getTableName ()
	{
		return "locations";
	}

	public String[] getTableColumns ()
	{
		return new String[] {
				"_id",
				"id",
				"city",
				"country",
				"countryCode",
				"signature",
				"lat",
				"lng"
		};
	}

	public String[] getTableTypes ()
	{
		return new String[] {
				"INTEGER PRIMARY KEY",
				"INTEGER",
				"TEXT",
				"TEXT",
				"TEXT",
				"TEXT",
				"REAL",
				"REAL"
		};
	}

}
