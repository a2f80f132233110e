/*
 * Stores one journey as a row of the local "journeys" table: a walk id, walk title, creation time
 * and distance in metres. It reads the row back from a cursor by column position.
 */
package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.renravia.worldwalking.support.Helpers;

import java.util.Calendar;

public class Journey extends DatabaseObject implements Comparable<Journey>
{
	public long id;
	public long walkId = -1;
	public String walkTitle = "";
	public Calendar createdAt;
	public double metres;
	
	/**
	 * Orders journeys by ascending database id, so ids 12, 3 and 7 sort as 3, 7, 12.
	 */
	public int compareTo (Journey j)
	{
		return ((Long)this.id).compareTo(j.id);
	}
	
	/**
	 * id is left out so SQLite assigns it as the INTEGER PRIMARY KEY. A null createdAt is left out
	 * so the column stays NULL.
	 */
	public ContentValues toContentValues ()
	{
		ContentValues cv = new ContentValues();
		cv.put("walkId", walkId);
		cv.put("walkTitle", walkTitle);
		if (createdAt != null) cv.put("createdAt", Helpers.calendarToString(createdAt));
		cv.put("metres", metres);
		return cv;
	}
	
	public static Journey fromCursor (Cursor cursor)
	{
		int i = 0;
		Journey journey = new Journey();
		journey.id = cursor.getLong(i++);
		journey.walkId = cursor.getLong(i++);
		journey.walkTitle = cursor.getString(i++);
		
		// A NULL or unreadable createdAt column is caught here. i has already been incremented
		// inside the try, so metres is still read from column 4.
		try
		{
			journey.createdAt = Helpers.stringToCalendar(cursor.getString(i++));
		}
		catch (Exception e)
		{
			// he stays null
		}
		
		journey.metres = cursor.getDouble(i++);
		return journey;
	}

	public String getTableName ()
	{
		return "journeys";
	}

	public String[] getTableColumns ()
	{
		return new String[] {
				"id",
				"walkId",
				"walkTitle",
				"createdAt",
				"metres"
		};
	}

	public String[] getTableTypes ()
	{
		return new String[] {
				"INTEGER PRIMARY KEY",
				"INTEGER",
				"TEXT",
				"TEXT",
				"REAL"
		};
	}

}
