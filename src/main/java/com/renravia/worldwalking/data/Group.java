/*
 * Mirrors a group record between three forms: a JSON object from the server, a ContentValues row
 * for the local "groups" table, and a Cursor row read back from that table. The JSON constructor
 * fills the scalar fields and, when present, the related location, messages and users.
 * toContentValues writes only the scalar fields, and fromCursor reads them back by column
 * position. getTableColumns, getTableTypes, the toContentValues keys and the fromCursor read order
 * must therefore stay in step.
 */
package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renravia.worldwalking.support.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends DatabaseObject
{
	/**
	 * Local SQLite row key, set only by fromCursor; the server's key is id. toContentValues leaves
	 * it out so the database assigns it.
	 */
	public long _id;
	
	/**
	 * Local row keys of the owning user and the stored location. toContentValues takes both as
	 * arguments and does not read these fields.
	 */
	public long databaseParentUserId;
	public long databaseLocationId;
	
	/**
	 * Stored as INTEGER; fromCursor reads it back as true only when the column holds 1.
	 */
	public boolean setObject = false;
	
	public int id;
	public int locationId;
	public int createdBy;
	public int totalMembers;
	public int totalWalks;
	
	public String title;
	public String description;
	public String formed;
	public String slug;
	public String ref;
	public String email;
	public String website;
	public String campaign;
	
	public double totalDistance;
	
	public boolean active;
	public boolean visible;
	public boolean inviteOnly;
	public boolean featured;
	
	public String bannerIphone;
	public String bannerIphoneThumb;
	public String avatarIphone;
	public String avatarIphoneThumb;
	
	// possible relationships
	public Location location;
	public boolean newMessages;
	public String viewedMessagesAt;
	public ArrayList<Message> messages;
	public ArrayList<User> users;
	
	public Group () {}
	
	/**
	 * Numbers arrive as strings and go through Integer.parseInt, so a non-numeric id, location_id,
	 * total_members or total_walks throws NumberFormatException out of the constructor. Keys read
	 * with getString and no has check must be present, or JSONException is thrown. Those keys are
	 * id, title, description, formed, slug, ref, active, visible and avatar.
	 */
	public Group (JSONObject jsonObject) throws JSONException
	{
	Logger.log("hiya " + jsonObject.toString(3));
		id = Integer.parseInt(jsonObject.getString("id"));
		if (jsonObject.has("location_id"))
		{
			locationId = Integer.parseInt(jsonObject.getString("location_id"));
		}
		if (jsonObject.has("created_by"))
		{
			try
			{
				// On a non-numeric value createdBy keeps its default of 0.
				createdBy = Integer.parseInt(jsonObject.getString("created_by"));
			}
			catch (NumberFormatException nfe)
			{
				// leave createdBy unset
			}
		}
		if (jsonObject.has("total_members"))
		{
			totalMembers = Integer.parseInt(jsonObject.getString("total_members"));
		}
		if (jsonObject.has("total_walks"))
		{
			totalWalks = Integer.parseInt(jsonObject.getString("total_walks"));
		}
		
		title = jsonObject.getString("title");
		description = jsonObject.getString("description");
		formed = jsonObject.getString("formed");
		slug = jsonObject.getString("slug");
		ref = jsonObject.getString("ref");
		
		if (jsonObject.has("email"))
		{
			email = jsonObject.getString("email");
		}
		if (jsonObject.has("website"))
		{
			website = jsonObject.getString("website");
		}
		if (jsonObject.has("campaign"))
		{
			campaign = jsonObject.getString("campaign");
		}
		
		// A missing key leaves totalDistance at 0.0, the same as an unparseable one.
		if (jsonObject.has("total_distance"))
		{
			try
			{
				totalDistance = Double.parseDouble(jsonObject.getString("total_distance"));
			}
			catch (NumberFormatException nfe)
			{
				totalDistance = 0;
			}
		}
		
		// Flags are true only for the exact string "1", so "0" or "true" gives false. invite_only
		// and featured stay false when the key is absent.
		active = jsonObject.getString("active").equals("1");
		visible = jsonObject.getString("visible").equals("1");
		if (jsonObject.has("invite_only"))
		{
			inviteOnly = jsonObject.getString("invite_only").equals("1");
		}
		if (jsonObject.has("featured"))
		{
			featured = jsonObject.getString("featured").equals("1");
		}
		
		// The banner pair is read from avatar.sizes.mobile_ls and the avatar pair from
		// avatar.sizes.mobile_grid; any missing level throws JSONException.
		bannerIphone = jsonObject.getJSONObject("avatar").getJSONObject("sizes").getJSONObject("mobile_ls").getString("src");
		bannerIphoneThumb = jsonObject.getJSONObject("avatar").getJSONObject("sizes").getJSONObject("mobile_ls").getString("src");
		avatarIphone = jsonObject.getJSONObject("avatar").getJSONObject("sizes").getJSONObject("mobile_grid").getString("src");
		avatarIphoneThumb = jsonObject.getJSONObject("avatar").getJSONObject("sizes").getJSONObject("mobile_grid").getString("src");
		
		if (jsonObject.has("location"))
		{
			// The location payload is wrapped in a data object, as is the users array below, while
			// messages is read as a plain array.
			location = new Location(jsonObject.getJSONObject("location").getJSONObject("data"));
		}
		
		if (jsonObject.has("new_messages"))
		{
			newMessages = jsonObject.getBoolean("new_messages");
		}
		if (jsonObject.has("viewed_messages_at"))
		{
			viewedMessagesAt = jsonObject.getString("viewed_messages_at");
		}
		if (jsonObject.has("messages"))
		{
			messages = Message.fromJsonArray(jsonObject.getJSONArray("messages"));
		}
		if (jsonObject.has("users"))
		{
			users = User.fromJsonArray(jsonObject.getJSONObject("users").getJSONArray("data"));
		}
	}
	
	/**
	 * Builds one Group per element in array order. The first element that fails to parse aborts
	 * the whole list with its exception.
	 */
	public static ArrayList<Group> fromJsonArray (JSONArray jsonArray) throws JSONException
	{
		ArrayList<Group> groups = new ArrayList<Group>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			groups.add(new Group(jsonArray.getJSONObject(i)));
		}
		
		return groups;
	}
	
	/**
	 * The location, messages and users relations are not part of the row; only the
	 * databaseLocationId argument ties it to a location.
	 */
	public ContentValues toContentValues (long parentUserId, long databaseLocationId)
	{
		ContentValues cv = new ContentValues();
		cv.put("databaseParentUserId", parentUserId);
		cv.put("databaseLocationId", databaseLocationId);
		cv.put("setObject", setObject);
		cv.put("id", id);
		cv.put("locationId", locationId);
		cv.put("createdBy", createdBy);
		cv.put("totalMembers", totalMembers);
		cv.put("totalWalks", totalWalks);
		cv.put("title", title);
		cv.put("description", description);
		cv.put("formed", formed);
		cv.put("slug", slug);
		cv.put("ref", ref);
		cv.put("email", email);
		cv.put("website", website);
		cv.put("campaign", campaign);
		cv.put("totalDistance", totalDistance);
		cv.put("active", active);
		cv.put("visible", visible);
		cv.put("inviteOnly", inviteOnly);
		cv.put("featured", featured);
		cv.put("avatarIphone", avatarIphone);
		cv.put("avatarIphoneThumb", avatarIphoneThumb);
		cv.put("bannerIphone", bannerIphone);
		cv.put("bannerIphoneThumb", bannerIphoneThumb);
		return cv;
	}
	
	/**
	 * Reads columns by position, not by name, so the cursor must be queried with getTableColumns
	 * in that exact order: column 0 is _id and column 25 is bannerIphoneThumb. Relations such as
	 * location stay null.
	 */
	public static Group fromCursor (Cursor cursor)
	{
		int i = 0;
		Group group = new Group();
		group._id = cursor.getLong(i++);
		group.databaseParentUserId = cursor.getLong(i++);
		group.databaseLocationId = cursor.getLong(i++);
		group.setObject = cursor.getInt(i++) == 1;
		group.id = cursor.getInt(i++);
		group.locationId = cursor.getInt(i++);
		group.createdBy = cursor.getInt(i++);
		group.totalMembers = cursor.getInt(i++);
		group.totalWalks = cursor.getInt(i++);
		group.title = cursor.getString(i++);
		group.description = cursor.getString(i++);
		group.formed = cursor.getString(i++);
		group.slug = cursor.getString(i++);
		group.ref = cursor.getString(i++);
		group.email = cursor.getString(i++);
		group.website = cursor.getString(i++);
		group.campaign = cursor.getString(i++);
		group.totalDistance = cursor.getDouble(i++);
		group.active = cursor.getInt(i++) == 1;
		group.visible = cursor.getInt(i++) == 1;
		group.inviteOnly = cursor.getInt(i++) == 1;
		group.featured = cursor.getInt(i++) == 1;
		group.avatarIphone = cursor.getString(i++);
		group.avatarIphoneThumb = cursor.getString(i++);
		group.bannerIphone = cursor.getString(i++);
		group.bannerIphoneThumb = cursor.getString(i++);
		return group;
	}

	public String getTableName ()
	{
		return "groups";
	}

	/**
	 * Index i here pairs with index i in getTableTypes, so both arrays keep the same length (26)
	 * and order.
	 */
	public String[] getTableColumns ()
	{
		return new String[] {
				"_id",
				"databaseParentUserId",
				"databaseLocationId",
				"setObject",
				"id",
				"locationId",
				"createdBy",
				"totalMembers",
				"totalWalks",
				"title",
				"description",
				"formed",
				"slug",
				"ref",
				"email",
				"website",
				"campaign",
				"totalDistance",
				"active",
				"visible",
				"inviteOnly",
				"featured",
				"avatarIphone",
				"avatarIphoneThumb",
				"bannerIphone",
				"bannerIphoneThumb"
		};
	}

	public String[] getTableTypes ()
	{
		return new String[] {
				"INTEGER PRIMARY KEY",
				"INTEGER",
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
				"TEXT",
				"TEXT",
				"TEXT",
				"REAL",
				"INTEGER",
				"INTEGER",
				"INTEGER",
				"INTEGER",
				"TEXT",
				"TEXT",
				"TEXT",
				"TEXT"
		};
	}
}
