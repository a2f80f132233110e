/*
 * Parses award records from JSON whose id, total and order come as strings and go through
 * Integer.parseInt, so a non-numeric value throws NumberFormatException, not JSONException.
 * fromJsonArray keeps array order, and any bad element stops the whole list.
 */
package com.renravia.worldwalking.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Award {
	public int id;
	public int total;
	public int order;
	public String title;
	public String icon;

	public Award(JSONObject obj) throws JSONException{
		id = Integer.parseInt(obj.getString("id"));
		total = Integer.parseInt(obj.getString("total"));
		order = Integer.parseInt(obj.getString("order"));
        title = obj.getString("title");
		icon = obj.getString("icon");
	}

	static public ArrayList<Award> fromJsonArray(JSONArray jsonArray) throws JSONException {
		ArrayList<Award> awards = new ArrayList<Award>();
		for (int i = 0; i < jsonArray.length(); i++) {
			awards.add(new Award(jsonArray.getJSONObject(i)));
		}
		return awards;
	}
}
