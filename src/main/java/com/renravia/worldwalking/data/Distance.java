/*
 * Holds one distance record parsed from JSON. distance arrives as a string and goes through
 * Double.parseDouble, and created_at goes through Helpers.stringToCalendar. A failure in that date
 * parse is only logged and leaves createdAt null, while a bad distance throws. fromJsonArray keeps
 * array order.
 */
package com.renravia.worldwalking.data;

import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Distance {
	public Integer walkId;
	public double distance;
	public Calendar createdAt;

	public Distance() {}
	
	public Distance(JSONObject obj) throws JSONException{
		// org.json's isNull is also true for a missing key, so a record without walk_id gets a
		// null walkId instead of an exception.
		if(obj.isNull("walk_id")) walkId = null;
        else walkId = obj.getInt("walk_id");
        distance = Double.parseDouble(obj.getString("distance"));
		try {
			createdAt = Helpers.stringToCalendar(obj.getString("created_at"));
		} catch (ParseException e) {
			Logger.error(e);
		}
	}

	static public ArrayList<Distance> fromJsonArray(JSONArray jsonArray) throws JSONException {
		ArrayList<Distance> distances = new ArrayList<Distance>();
		for (int i = 0; i < jsonArray.length(); i++) {
			distances.add(new Distance(jsonArray.getJSONObject(i)));
		}
		return distances;
	}
}
