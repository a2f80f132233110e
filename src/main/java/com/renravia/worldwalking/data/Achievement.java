/*
 * Builds achievement records from JSON where every numeric and flag field arrives as a string.
 * Numbers go through Integer.parseInt, and flags are set only by the exact string "1".
 * fromJsonArray runs each element through the constructor in array order, so one malformed element
 * ends the whole call with an exception.
 */
package com.renravia.worldwalking.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Achievement {
	public int id;
	public int total;
	public int order;
	public boolean active;
    public boolean multiple;
	public String title;
	public String description;
	public String iconOn;
	public String iconOff;

	public Achievement(JSONObject obj) throws JSONException{
		id = Integer.parseInt(obj.getString("id"));
		total = Integer.parseInt(obj.getString("total"));
		order = Integer.parseInt(obj.getString("order"));
        // Any other value, such as "0", "true" or "yes", leaves the flag false.
        active = obj.getString("active").equals("1");
        multiple = obj.getString("multiple").equals("1");
		title = obj.getString("title");
		description = obj.getString("description");
		iconOn = obj.getString("icon_on");
		iconOff = obj.getString("icon_off");
	}

	static public ArrayList<Achievement> fromJsonArray(JSONArray jsonArray) throws JSONException {
		ArrayList<Achievement> achievements = new ArrayList<Achievement>();
		for (int i = 0; i < jsonArray.length(); i++) {
			achievements.add(new Achievement(jsonArray.getJSONObject(i)));
		}
		return achievements;
	}
}
