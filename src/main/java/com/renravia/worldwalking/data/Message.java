/*
 * Parses a group message and its author from JSON and formats the message's age for display; it
 * has no database table. Group fills its messages list through fromJsonArray.
 */
package com.renravia.worldwalking.data;

import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message
{
	public int id;
	public String message;
	public User user;
	public Calendar createdAt;
	
	public Message () {}
	
	public Message (JSONObject jsonObject) throws JSONException
	{
		id = jsonObject.getInt("id");
		message = jsonObject.getString("message");
		try
		{
			// An unparseable created_at is logged and createdAt stays null, and the rest of the
			// message is still built.
			createdAt = Helpers.stringToCalendar(jsonObject.getString("created_at"));
		}
		catch (ParseException e)
		{
			Logger.error(e);
		}
		
		// The author sits under user.data. A missing author throws JSONException, which fails this
		// message and any list being built with it.
		user = new User(jsonObject.getJSONObject("user").getJSONObject("data"));
	}
	
	public static ArrayList<Message> fromJsonArray (JSONArray jsonArray) throws JSONException
	{
		ArrayList<Message> messages = new ArrayList<Message>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			messages.add(new Message(jsonArray.getJSONObject(i)));
		}
		
		return messages;
	}

	/**
	 * A timestamp in the future, or one that could not be parsed, gives an empty string.
	 */
	public String getReadableTime ()
	{
		if (createdAt == null) return "";
		// Only epoch milliseconds are compared, so the locale and time zone of either calendar do
		// not change the difference.
		Calendar now = Calendar.getInstance(Locale.US);
		long difference = now.getTimeInMillis() - createdAt.getTimeInMillis();
		
		if (difference < 0) return "";
		
		// if older than roughly 17 days, just say the date
		if (difference > 1471228928L) return Helpers.calendarToReadableString(createdAt);
		
		// Bands are checked from largest down, and each count is rounded to the nearest unit. For
		// example, 10 days is 1.43 weeks and reads "1 week ago", and 90 minutes is 1.5 hours and
		// reads "2 hours ago". Anything up to one minute reads "moments ago".
		String text = "";
		
		// weeks
		if (difference > 604800000)
		{
			int weeks = Math.round(difference / 604800000f);
			text = weeks + (weeks == 1 ? " week ago" : " weeks ago");
		}
		// days
		else if (difference > 86400000)
		{
			int days = Math.round(difference / 86400000f);
			text = days + (days == 1 ? " day ago" : " days ago");
		}
		// hours
		else if (difference > 3600000)
		{
			int hours = Math.round(difference / 3600000f);
			text = hours + (hours == 1 ? " hour ago" : " hours ago");
		}
		// minutes
		else if (difference > 60000)
		{
			int minutes = Math.round(difference / 60000f);
			text = minutes + (minutes == 1 ? " min ago" : " mins ago");
		}
		// now
		else
		{
			text = "moments ago";
		}
		
		return text;
	}
}
