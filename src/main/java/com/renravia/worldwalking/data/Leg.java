/*
 * Stores one leg, a start and an end coordinate pair, as a row of the local "legs" table and
 * rebuilds it from a cursor read in column order.
 */
package com.renravia.worldwalking.data;

import android.content.ContentValues;
import android.database.Cursor;

public class Leg extends DatabaseObject implements Comparable<Leg>
{
	public long id;
	public double latStart;
	public double lngStart;
	public double latEnd;
	public double lngEnd;
    
    /**
     * Sorts legs by ascending database id.
     */
    public int compareTo (Leg l)
    {
        return ((Long)this.id).compareTo(l.id);
    }
    
    public ContentValues toContentValues ()
	{
		ContentValues cv = new ContentValues();
		// don't set the id, let sqlite set it, and then read it back off the object again!
		cv.put("latStart", latStart);
		cv.put("lngStart", lngStart);
		cv.put("latEnd", latEnd);
		cv.put("lngEnd", lngEnd);
		return cv;
	}
    
    /**
     * Column positions 0 to 4 must match getTableColumns: id, then start latitude and longitude,
     * then end latitude and longitude.
     */
    public static Leg fromCursor (Cursor cursor)
	{
		int i = 0;
		Leg leg = new Leg();
		leg.id = cursor.getLong(i++);
		leg.latStart = cursor.getDouble(i++);
		leg.lngStart = cursor.getDouble(i++);
		leg.latEnd = cursor.getDouble(i++);
		leg.lngEnd = cursor.getDouble(i++);
		return leg;
	}

	public String getTableName ()
	{
		return "legs";
	}

	public String[] getTableColumns ()
	{
		return new String[] {
				"id",
                "latStart",
				"lngStart",
				"latEnd",
                "lngEnd"
		};
	}

	public String[] getTableTypes ()
	{
		return new String[] {
				"INTEGER PRIMARY KEY",
				"REAL",
				"REAL",
				"REAL",
                "REAL"
		};
	}

}
