/*
 * Parses one photo from JSON into a full-size image source from the top-level src and a thumbnail
 * from sizes.thumb.src. fromJsonArray maps an array in order, and any element missing these keys
 * throws JSONException.
 */
package com.renravia.worldwalking.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo
{
	public String photoIphone;
	public String photoIphoneThumb;
	
	public Photo (JSONObject jsonObject) throws JSONException
	{
		photoIphone = jsonObject.getString("src");
		photoIphoneThumb = jsonObject.getJSONObject("sizes").getJSONObject("thumb").getString("src");
	}
	
	public static ArrayList<Photo> fromJsonArray (JSONArray jsonArray) throws JSONException
	{
		ArrayList<Photo> photos = new ArrayList<Photo>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			photos.add(new Photo(jsonArray.getJSONObject(i)));
		}
		
		return photos;
	}
}
