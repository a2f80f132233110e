/*
 * Upgrades the local SQLite schema one step at a time from an older version to DATABASE_VERSION.
 * onUpgrade switches on the old version, and each step assumes the schema left by the step before
 * it. Several steps rebuild a table in four moves: rename it, create a fresh table for the model
 * class through DatabaseHelper, copy the named columns across with INSERT ... SELECT, then drop
 * the renamed copy. The last case brings the schema to 9.
 */
package com.renravia.worldwalking.data;

import android.database.sqlite.SQLiteDatabase;

import com.renravia.worldwalking.support.Logger;

public class Migrations
{
	/**
	 * Matches the version the final case logs. An old version with no case, such as 9 itself, hits
	 * default and changes nothing.
	 */
	public static int DATABASE_VERSION = 9;
	
	// upgrades to current version are cumulative
	public static void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// No case before case 8 ends with break, so entering at a case runs every later one. For
		// example, oldVersion 6 runs the steps for 6, 7 and 8 in that order.
		switch (oldVersion)
		{
			// Every later case alters these tables, so creating them must come first on the path
			// from version 1.
			case 1:
				DatabaseHelper.createTable(database, User.class);
				DatabaseHelper.createTable(database, Group.class);
				DatabaseHelper.createTable(database, Location.class);
				DatabaseHelper.createTable(database, Walk.class);
				DatabaseHelper.createTable(database, Route.class);
				DatabaseHelper.createTable(database, Map.class);
				DatabaseHelper.createTable(database, Step.class);
				DatabaseHelper.createTable(database, Point.class);
				
				Logger.log("database updated to 2");
			
			case 2:
				// ADD COLUMN leaves existing user rows with NULL in all three new columns.
				database.execSQL("ALTER TABLE users ADD COLUMN ageRange TEXT");
				database.execSQL("ALTER TABLE users ADD COLUMN gender TEXT");
				database.execSQL("ALTER TABLE users ADD COLUMN mainReason TEXT");
				
				Logger.log("database updated to 3");
			
			case 3:
				// The renamed table holds the data while createTable builds walks with its current
				// columns. The INSERT names its columns, so a new-table column not in the list
				// starts NULL, and an old column not in the list is lost with oldWalks.
				database.execSQL("ALTER TABLE walks RENAME TO oldWalks");
				DatabaseHelper.createTable(database, Walk.class);
				database.execSQL(""
						+ "INSERT INTO walks ("
						+ "_id, "
						+ "databaseParentUserId, "
						+ "databaseGroupId, "
						+ "databaseRouteId, "
						+ "setObject, "
						+ "id, "
						+ "groupId, "
						+ "routeId, "
						+ "title, "
						+ "ref, "
						+ "status, "
						+ "type, "
						+ "distance, "
						+ "active, "
						+ "visible, "
						+ "completedAt"
						+ ") SELECT "
						+ "_id, "
						+ "databaseParentUserId, "
						+ "databaseGroupId, "
						+ "databaseRouteId, "
						+ "setObject, "
						+ "id, "
						+ "groupId, "
						+ "routeId, "
						+ "title, "
						+ "ref, "
						+ "status, "
						+ "type, "
						+ "distance, "
						+ "active, "
						+ "visible, "
						+ "completedAt"
						+ " FROM oldWalks"
						+ "");
				database.execSQL("DROP TABLE oldWalks");
				
				Logger.log("database updated to 4");
				
			case 4:
				// Same rename, create, copy and drop sequence for users. The copy includes the
				// three columns added in case 2, which the fall-through guarantees exist.
				database.execSQL("ALTER TABLE users RENAME TO oldUsers");
				DatabaseHelper.createTable(database, User.class);
				database.execSQL(""
						+ "INSERT INTO users ("
						+ "_id, "
						+ "id, "
						+ "mobile, "
						+ "email, "
						+ "firstname, "
						+ "lastname, "
						+ "slug, "
						+ "authType, "
						+ "avatarIphone, "
						+ "avatarIphoneThumb, "
						+ "updatedAt, "
						+ "createdAt, "
						+ "lastLogin, "
						+ "previousLogin, "
						+ "viewedActivitiesAt, "
						+ "ageRange, "
						+ "gender, "
						+ "mainReason"
						+ ") SELECT "
						+ "_id, "
						+ "id, "
						+ "mobile, "
						+ "email, "
						+ "firstname, "
						+ "lastname, "
						+ "slug, "
						+ "authType, "
						+ "avatarIphone, "
						+ "avatarIphoneThumb, "
						+ "updatedAt, "
						+ "createdAt, "
						+ "lastLogin, "
						+ "previousLogin, "
						+ "viewedActivitiesAt, "
						+ "ageRange, "
						+ "gender, "
						+ "mainReason"
						+ " FROM oldUsers"
						+ "");
				database.execSQL("DROP TABLE oldUsers");
				
				Logger.log("database updated to 5");
				
			case 5:
				// Routes are rebuilt the same way, carrying over the 17 listed columns.
				database.execSQL("ALTER TABLE routes RENAME TO oldRoutes");
				DatabaseHelper.createTable(database, Route.class);
				database.execSQL(""
						+ "INSERT INTO routes ("
						+ "_id, "
						+ "databaseMapId, "
						+ "setObject, "
						+ "id, "
						+ "awardId, "
						+ "title, "
						+ "description, "
						+ "ref, "
						+ "type, "
						+ "totalDistance, "
						+ "active, "
						+ "visible, "
						+ "featured, "
						+ "usesMap, "
						+ "imageIphone, "
						+ "imageIphoneThumb, "
						+ "imageIphoneWalking"
						+ ") SELECT "
						+ "_id, "
						+ "databaseMapId, "
						+ "setObject, "
						+ "id, "
						+ "awardId, "
						+ "title, "
						+ "description, "
						+ "ref, "
						+ "type, "
						+ "totalDistance, "
						+ "active, "
						+ "visible, "
						+ "featured, "
						+ "usesMap, "
						+ "imageIphone, "
						+ "imageIphoneThumb, "
						+ "imageIphoneWalking"
						+ " FROM oldRoutes"
						+ "");
				database.execSQL("DROP TABLE oldRoutes");
				
				Logger.log("database updated to 6");
			
			case 6:
				// Steps are rebuilt the same way, carrying over the 17 listed columns.
				database.execSQL("ALTER TABLE steps RENAME TO oldSteps");
				DatabaseHelper.createTable(database, Step.class);
				database.execSQL(""
						+ "INSERT INTO steps ("
						+ "_id, "
						+ "databaseParentRouteId, "
						+ "id, "
						+ "distance, "
						+ "apiOrder, "
						+ "routeId, "
						+ "title, "
						+ "address, "
						+ "description, "
						+ "countryCode, "
						+ "ref, "
						+ "url, "
						+ "distanceSoFar, "
						+ "lat, "
						+ "lng, "
						+ "imageIphone, "
						+ "imageIphoneThumb"
						+ ") SELECT "
						+ "_id, "
						+ "databaseParentRouteId, "
						+ "id, "
						+ "distance, "
						+ "apiOrder, "
						+ "routeId, "
						+ "title, "
						+ "address, "
						+ "description, "
						+ "countryCode, "
						+ "ref, "
						+ "url, "
						+ "distanceSoFar, "
						+ "lat, "
						+ "lng, "
						+ "imageIphone, "
						+ "imageIphoneThumb"
						+ " FROM oldSteps"
						+ "");
				database.execSQL("DROP TABLE oldSteps");
				
				Logger.log("database updated to 7");
			
			case 7:
				// Same sequence for groups. Every name in the INSERT list must exist in the table
				// built from Group, or SQLite rejects the statement.
				database.execSQL("ALTER TABLE groups RENAME TO oldGroups");
				DatabaseHelper.createTable(database, Group.class);
				database.execSQL(""
						+ "INSERT INTO groups ("
						+ "_id, "
						+ "databaseParentUserId, "
						+ "databaseLocationId, "
						+ "setObject, "
						+ "id, "
						+ "locationId, "
						+ "createdBy, "
						+ "totalMembers, "
						+ "totalWalks, "
						+ "title, "
						+ "description, "
						+ "slug, "
						+ "ref, "
						+ "email, "
						+ "website, "
						+ "campaign, "
						+ "totalDistance, "
						+ "active, "
						+ "visible, "
						+ "inviteOnly, "
						+ "featured, "
						+ "avatarIphone, "
						+ "avatarIphoneThumb, "
						+ "bannerIphone, "
						+ "bannerIphoneThumb"
						+ ") SELECT "
						+ "_id, "
						+ "databaseParentUserId, "
						+ "databaseLocationId, "
						+ "setObject, "
						+ "id, "
						+ "locationId, "
						+ "createdBy, "
						+ "totalMembers, "
						+ "totalWalks, "
						+ "title, "
						+ "description, "
						+ "slug, "
						+ "ref, "
						+ "email, "
						+ "website, "
						+ "campaign, "
						+ "totalDistance, "
						+ "active, "
						+ "visible, "
						+ "inviteOnly, "
						+ "featured, "
						+ "avatarIphone, "
						+ "avatarIphoneThumb, "
						+ "bannerIphone, "
						+ "bannerIphoneThumb"
						+ " FROM oldGroups"
						+ "");
				database.execSQL("DROP TABLE oldGroups");
				
				Logger.log("database updated to 8");
			
			case 8:
				// Existing users get NULL for consented; this step brings the schema to version 9.
				database.execSQL("ALTER TABLE users ADD COLUMN consented INTEGER");
				
				Logger.log("database updated to 9");
				break;
			
			default:
				break;
		}
	}
}
