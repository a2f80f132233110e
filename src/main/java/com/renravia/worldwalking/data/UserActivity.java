/*
 * Turns one activity-feed JSON entry into display strings: a subject, an HTML-coloured
 * description, a readable time and up to two image URLs. The constructor reads id, event and
 * created_at, then calculateTransients picks a sentence by event name, taking titles from the
 * nested "primary" and "secondary" data objects and, for some events, a group looked up through
 * Main.getUser(context). getUserString and getYourTheirString compare the entry's user id with
 * that user's id to choose "You"/"your" over the display name/"their". fromJsonArray builds one
 * instance per array element, in order.
 */
package com.renravia.worldwalking.data;

import android.content.Context;

import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Logger;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity
{
	/**
	 * Wrapped around each title put into description, so the text carries HTML font markup; keep
	 * every colourOpen paired with a colourClose.
	 */
	public static final String colourOpen = "<font color=#3ACEC9>";
	public static final String colourClose = "</font>";
	
	public int id;
	public String event;
	/**
	 * These start as empty strings, so an unmatched event or a JSONException partway through
	 * leaves "" rather than null; url2 is set to null by every branch except achievement.gained.
	 */
	public String subject = "";
	public String description = "";
	/**
	 * Stays null when created_at is missing or fails to parse, and then time stays "".
	 */
	public Calendar createdAt;
	public String time = "";
	public String url1 = "";
	public String url2 = "";
	
	// constructor
	public UserActivity(Context context, JSONObject activity) throws JSONException
	{
		// pull out simple things
		this.id = Integer.parseInt(activity.getString("id"));
		// id and event are read outside the try, so a missing key here makes the constructor throw
		// JSONException.
		this.event = activity.getString("event");
		// Any failure reading or parsing created_at is swallowed and createdAt stays null.
		try
		{
			this.createdAt = Helpers.stringToCalendar(activity.getString("created_at"));
		} catch (Exception e) {}
		// Must run after createdAt is set, because time is derived from it at the end of
		// calculateTransients.
		this.calculateTransients(context, this.event, activity);
	}
	
	// -- HELPERS --
	private void calculateTransients(Context context, String event, JSONObject activity)
	{
		// Only JSONException is caught and logged, keeping whatever fields were assigned before
		// the failure; a NumberFormatException from group_id or distance parsing is not caught and
		// leaves the constructor.
		try
		{
			// pull out things we should have (we should always expect these)
			User user = new User(activity.getJSONObject("user").getJSONObject("data"));
			
			// optional
			Group group = null;
			
			// The group is looked up only when group_id exists and is not JSON null; otherwise the
			// " with ..." suffix below is dropped.
			if (activity.has("group_id") && !activity.isNull("group_id"))
			{
				group = Main.getUser(context).getGroup(Integer.parseInt(activity.getString("group_id")));
			}
			
			// This event, like any name not listed below, sets no text, so subject and description
			// remain "".
			if (event.equals("group.invite.created"))
			{
				// do nothing - it is actually user activity data that we are expecting to pull out above
			}
			else if (event.equals("journey.deleted"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Deleted " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose;
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("journey.user.joined"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Joined the " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose + " walk";
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("achievement.gained"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Gained the " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose + " achievement";
				this.url1 = user.avatarIphoneThumb;
				// The only branch that fills url2, using the achievement's icon_on value.
				this.url2 = activity.getJSONObject("primary").getJSONObject("data").getString("icon_on");
			}
			else if (event.equals("award.gained"))
			{
				this.subject = this.getUserString(context, user);
				// Uses two titles: the award from "primary" and the walk from "secondary", e.g.
				// "Earned a [Gold] award for completing the [Coast] walk".
				this.description = "Earned a " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose + " award for completing the " + UserActivity.colourOpen + activity.getJSONObject("secondary").getJSONObject("data").getString("title") + UserActivity.colourClose + " walk";
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("journey.user.left"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Left the " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose + " walk";
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("user.created"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Joined World Walking";
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("journey.created"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Created " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose;
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("journey.completed"))
			{
				this.subject = this.getUserString(context, user);
				// Example: another user's entry, walk "Coast", no group gives "Completed their
				// [Coast] walk"; with group "Club" it appends " with [Club]".
				this.description = "Completed " + this.getYourTheirString(context, user) + " " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose + " walk" + (group != null ? (" with " + UserActivity.colourOpen + group.title + UserActivity.colourClose) : "");
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("group.created"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Created " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose;
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("group.deleted"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Deleted " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose;
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("group.user.joined"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Joined " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose;
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("group.user.left"))
			{
				this.subject = this.getUserString(context, user);
				this.description = "Left " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose;
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("journey.distance.added"))
			{
				// get the distance - need to convert to local distance
				String distance = Helpers.apiDistanceToCurrentDisplayDistance(context, Double.parseDouble(activity.getJSONObject("secondary").getJSONObject("data").getString("distance")), false);
				
				// The distance comes from the "secondary" object here, while user.distance.banked
				// reads it from "primary"; both are converted to display units by Helpers.
				this.subject = this.getUserString(context, user);
				this.description = "Just added " + distance + " to the " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose + " walk" + (group != null ? (" with " + UserActivity.colourOpen + group.title + UserActivity.colourClose) : "");
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("user.distance.banked"))
			{
				// get the distance - need to convert to local distance
				String distance = Helpers.apiDistanceToCurrentDisplayDistance(context, Double.parseDouble(activity.getJSONObject("primary").getJSONObject("data").getString("distance")), false);
				
				this.subject = this.getUserString(context, user);
				this.description = "Just added " + distance + " to " + this.getYourTheirString(context, user) + " bank";
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			else if (event.equals("journey.step.reached"))
			{
				this.subject = this.getUserString(context, user);
				// The step title comes from "secondary" and the walk title from "primary".
				this.description = "Reached " + UserActivity.colourOpen + activity.getJSONObject("secondary").getJSONObject("data").getString("title") + UserActivity.colourClose + " on " + this.getYourTheirString(context, user) + " " + UserActivity.colourOpen + activity.getJSONObject("primary").getJSONObject("data").getString("title") + UserActivity.colourClose + " walk" + (group != null ? (" with " + UserActivity.colourOpen + group.title + UserActivity.colourClose) : "");
				this.url1 = user.avatarIphoneThumb;
				this.url2 = null;
			}
			
			// Skipped when created_at could not be parsed, leaving time as "".
			if (this.createdAt != null)
			{
				this.time = Helpers.getReadableTime(this.createdAt);
			}
		} catch (JSONException e)
		{
			Logger.error(e);
		}
	}
	
	private String getUserString(Context context, User user)
	{
		// Calls Main.getUser(context) on every use; a matching id yields "You", any other id
		// yields the user's displayAs.
		if (user.id == Main.getUser(context).id)
		{
			return "You";
		}
		else
		{
			return user.displayAs;
		}
	}
	
	private String getYourTheirString(Context context, User user)
	{
		// Same id test as getUserString, giving the possessive form used inside descriptions.
		if (user.id == Main.getUser(context).id)
		{
			return "your";
		}
		else
		{
			return "their";
		}
	}
	
	/**
	 * A JSONException from any element's id or event aborts the whole list; elements whose later
	 * fields fail are still added with partial text.
	 */
	public static ArrayList<UserActivity> fromJsonArray(Context context, JSONArray activities) throws JSONException
	{
		// The result keeps the array's order, one entry per element.
		ArrayList<UserActivity> userActivities = new ArrayList<UserActivity>();
		
		for (int i = 0; i < activities.length(); i++)
		{
			userActivities.add(new UserActivity(context, activities.getJSONObject(i)));
		}
		
		return userActivities;
	}
}
