/*
 * Stores the app's walking data in SQLite through one writable connection opened in the
 * constructor and shared by every read and write. Tables are created from the DatabaseObject
 * classes in tableClasses. A save inserts referenced rows first (location, group, route's map) so
 * their new row ids can be written into the row that points at them, and inserts child rows
 * (steps, then points) after their parent. Reads follow those stored ids back out. A "set" group,
 * walk or route is one row flagged by setObject, and saving a new one first deletes the old one
 * with its linked rows. Saving the set user wipes every table first.
 */
package com.renravia.worldwalking.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renravia.worldwalking.support.Logger;

import java.util.ArrayList;

/**
 * Helper class for working with database
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * File name handed to SQLiteOpenHelper; a different value opens a different database file.
	 */
	public static String DATABASE_NAME = "worldWalkingData";

	/**
	 * Opened once in the constructor and used by every method below; close() shuts it before the
	 * helper's own close.
	 */
	private SQLiteDatabase database;
	Context context;
	private static DatabaseHelper helper = null;

	/**
	 * Synchronized so that concurrent first calls can't each build a helper. Once one exists,
	 * later calls ignore their context argument.
	 */
	public static synchronized DatabaseHelper getInstance(Context context){
		if(helper == null){
			helper = new DatabaseHelper(context);
		}
		return helper;
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, Migrations.DATABASE_VERSION);
		// Getting the writable database here makes SQLiteOpenHelper run onCreate or onUpgrade at
		// once when the file is new or older than Migrations.DATABASE_VERSION.
		database = getWritableDatabase(); 
	}

	@Override
	public synchronized void close() {
		if (database != null)
			database.close();
		super.close();
	}
	
	/**
	 * Each class must extend DatabaseObject and have a public no-argument constructor, because
	 * createTable and deleteAll build instances reflectively. A class left out gets no table in
	 * onCreate and isn't cleared by deleteAll.
	 */
	public static Class<?>[] tableClasses = {
		Leg.class,
		Journey.class,
		User.class,
		Group.class,
		Location.class,
		Walk.class,
		Route.class,
		Map.class,
		Step.class,
		Point.class,
	};

	@Override
	public void onCreate(SQLiteDatabase db) {
		for(Class<?> tableClass : tableClasses){
			createTable(db, tableClass);
		}
	}
	
	/**
	 * Creates a new table using the definition Class
	 */
	public static void createTable(SQLiteDatabase db, Class<?> tableClass){
		try {
			// A throwaway instance exists only to supply the table name, columns and types.
			DatabaseObject object = (DatabaseObject) tableClass.getConstructor().newInstance();
			String stmt = "CREATE TABLE " + object.getTableName() + "(";
			String[] tableColumns = object.getTableColumns();
			String[] tableTypes = object.getTableTypes();
			// Columns and types are paired by index. For columns {"_id","name"} and types
			// {"INTEGER","TEXT"} the loop yields "CREATE TABLE t( _id INTEGER, name TEXT);". If
			// the types array is shorter, the index throws and the table is skipped.
			for(int i = 0; i < tableColumns.length; i++){
				if(i != 0){
					stmt += ",";
				}
				stmt += " " + tableColumns[i] + " " + tableTypes[i];
			}
			stmt += ");";
			db.execSQL(stmt);
		} catch (Exception e) {
			// Reflection and SQL errors are logged and swallowed, so onCreate goes on with the
			// remaining tables.
			Logger.error(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All schema changes between versions are left to Migrations.
		Migrations.onUpgrade(db, oldVersion, newVersion);
	}
	
	/**
	 * Deletes all data from the database
	 */
	public void deleteAll(){
		for(Class<?> tableClass : tableClasses){
			try {
				DatabaseObject object = (DatabaseObject) tableClass.getConstructor().newInstance();
				// Clears rows but keeps the tables. A class that can't be built is silently
				// skipped.
				database.delete(object.getTableName(), null, null);
			} catch (Exception e) {}
		}
	}
	
	public long saveLeg(Leg leg){
		// SQLiteDatabase.insert gives the new row id, or -1 when the insert fails.
		return database.insert("legs", null, leg.toContentValues());
	}

	public ArrayList<Leg> getLegs(){
		ArrayList<Leg> legs = new ArrayList<Leg>();
		Cursor c = database.rawQuery("select * from legs", null);
		// On an empty result moveToFirst leaves the cursor past the end, so the loop never runs
		// and an empty list is returned. The same pattern is used by every reader below.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Leg leg = Leg.fromCursor(c);
			legs.add(leg);
			c.moveToNext();
		}
		c.close();
		return legs;
	}

	public void deleteLegs(){
		database.delete("legs", null, null);
	}

	public long saveJourney(Journey journey){
		return database.insert("journeys", null, journey.toContentValues());
	}

	public long updateJourney(Journey journey){
		// Matches on the journey's id column, not _id as the walk tables do. Returns the number of
		// rows changed, 0 when none match.
		return database.update("journeys", journey.toContentValues(), "id = " + journey.id, null);
	}

	public ArrayList<Journey> getJourneys(){
		ArrayList<Journey> journeys = new ArrayList<Journey>();
		Cursor c = database.rawQuery("select * from journeys", null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Journey journey = Journey.fromCursor(c);
			journeys.add(journey);
			c.moveToNext();
		}
		c.close();
		return journeys;
	}

	public void deleteJourney(Journey journey){
		database.delete("journeys", "id = ?", new String[]{String.valueOf(journey.id)});
	}
	
	public long saveSetUser(User user){
		// Wipes every table in tableClasses, legs and journeys included, so this user becomes the
		// only data stored. Its groups and walks then take the new user row id as their parent.
		deleteAll();
		user._id = database.insert(user.getTableName(), null, user.toContentValues());
		for(Group group : user.groups){
			saveGroup(group, user._id);
		}
		for(Walk walk : user.walks){
			saveWalk(walk, user._id);
		}
		return user._id;
	}
	
	public long saveSetGroup(Group group){
		deleteSetGroup();
		// The set group is stored with -1 where a parent user id would go.
		group.setObject = true;
		return saveGroup(group, -1);
	}
	
	public long saveGroup(Group group, long parentUserId){
		// The location goes in first so its id can be written into the group row. With no
		// location, -1 is stored.
		long locationId = saveLocation(group.location);
		group._id = database.insert(group.getTableName(), null, group.toContentValues(parentUserId, locationId));
		return group._id;
	}
	
	public long saveSetWalk(Walk walk){
		deleteSetWalk();
		walk.setObject = true;
		return saveWalk(walk, -1);
	}

	public long saveWalk(Walk walk, long parentUserId){
		// The walk's group is saved as a new row with parent -1 even when the walk belongs to a
		// user. Without a group, -1 is stored as its id.
		long groupId = -1;
		if(walk.group != null){
			groupId = saveGroup(walk.group, -1);
		}
		// walk.route must not be null, and saveRoute also needs a non-null route.map. The walk's own
		// copy is never the set route, even when the same object was saved as one.
		walk.route.setObject = false;
		long routeId = saveRoute(walk.route);
		walk._id = database.insert(walk.getTableName(), null, walk.toContentValues(parentUserId, groupId, routeId));
		return walk._id;
	}

	public Walk getWalk(long id){
		Cursor c = database.query("walks", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
		c.moveToFirst();
		Walk walk = null;
		if(!c.isAfterLast()){
			walk = Walk.fromCursor(c);
			// Each stored id with no matching row leaves that field null.
			walk.group = getGroup(walk.databaseGroupId);
			walk.route = getRoute(walk.databaseRouteId);
		}
		c.close();
		return walk;
	}

	public long updateWalk(Walk walk){
		// Writes only the walk's own row, reusing the link ids already held in its database
		// fields. Its group and route objects aren't saved, and it returns the count of rows
		// changed.
		return database.update("walks", walk.toContentValues(walk.databaseParentUserId, walk.databaseGroupId, walk.databaseRouteId), "_id = " + walk._id, null);
	}

	public long saveLocation(Location location){
		long locationId = -1;
		if(location != null){
			locationId = database.insert(location.getTableName(), null, location.toContentValues());
			// The object gets the new row id too, which deleteLocation later relies on.
			location._id = locationId;
		}
		return locationId;
	}
	
	public long saveSetRoute(Route route){
		deleteSetRoute();
		route.setObject = true;
		return saveRoute(route);
	}
	
	public long saveRoute(Route route){
		// route.map must not be null, because saveMap reads its table name. The map is inserted
		// before the route so the route row can hold its id; steps come after because they need
		// the route's _id.
		long mapId = saveMap(route.map);
		route._id = database.insert(route.getTableName(), null, route.toContentValues(mapId));
		Logger.log("saving route steps");
		saveSteps(route.steps, route._id);
		Logger.log("saving route steps complete");
		return route._id;
	}

	public void saveSteps(ArrayList<Step> steps, long routeId){

		// Nothing to write, so no transaction is opened.
		if(steps.size() == 0) return;

		// One transaction covers every step and point so they commit together. Each point is
		// inserted straight after its step, since it needs that step's new _id.
		database.beginTransaction();
		for(Step step : steps){
			step._id = database.insert(step.getTableName(), null, step.toContentValues(routeId));
			for(Point point : step.points){
				point._id = database.insert(point.getTableName(), null, point.toContentValues(step._id));
			}
		}
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	public long saveMap(Map map){
		map._id = database.insert(map.getTableName(), null, map.toContentValues());
		return map._id;
	}
	
	public long saveStep(Step step, long parentRouteId){
		// Same writes as one pass of saveSteps, but with no transaction around them.
		step._id = database.insert(step.getTableName(), null, step.toContentValues(parentRouteId));
		for(Point point : step.points){
			savePoint(point, step._id);
		}
		return step._id;
	}
	
	public long savePoint(Point point, long parentStepId){
		point._id = database.insert(point.getTableName(), null, point.toContentValues(parentStepId));
		return point._id;
	}
	
	public User getSetUser(){
		// Uses only the first users row, the one that saveSetUser leaves after its wipe. Groups
		// and walks are then matched on their parent user id.
		Cursor c = database.rawQuery("select * from users", null);
		c.moveToFirst();
		User user = null;
		if(!c.isAfterLast()){
			user = User.fromCursor(c);
			user.groups = getGroupsForUser(user);
			user.walks = getWalksForUser(user);
		}
		c.close();
		return user;
	}
	
	public Group getSetGroup(){
		// The flag is compared with the string "1" as a bound argument; only the first matching
		// row is returned.
		Cursor c = database.query("groups", null, "setObject = ?", new String[]{String.valueOf(1)}, null, null, null);
		c.moveToFirst();
		Group group = null;
		if(!c.isAfterLast()){
			group = Group.fromCursor(c);
			group.location = getLocation(group.databaseLocationId);
		}
		c.close();
		return group;
	}
	
	public Group getGroup(long id){
		Cursor c = database.query("groups", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
		c.moveToFirst();
		Group group = null;
		if(!c.isAfterLast()){
			group = Group.fromCursor(c);
			group.location = getLocation(group.databaseLocationId);
		}
		c.close();
		return group;
	}
	
	public ArrayList<Group> getGroupsForUser(User user){
		ArrayList<Group> groups = new ArrayList<Group>();
		Cursor c = database.query("groups", null, "databaseParentUserId = ?", new String[]{String.valueOf(user._id)}, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast()){
			Group group = Group.fromCursor(c);
			groups.add(group);
			c.moveToNext();
		}
		// The cursor is closed before the location lookups, so only one cursor is open during
		// those nested queries.
		c.close();
		for(Group group: groups){
			group.location = getLocation(group.databaseLocationId);
		}
		return groups;
	}
	
	public Walk getSetWalk(){
		Cursor c = database.query("walks", null, "setObject = ?", new String[]{String.valueOf(1)}, null, null, null);
		c.moveToFirst();
		Walk walk = null;
		if(!c.isAfterLast()){
			walk = Walk.fromCursor(c);
			walk.group = getGroup(walk.databaseGroupId);
			walk.route = getRoute(walk.databaseRouteId);
		}
		c.close();
		return walk;
	}
	
	public ArrayList<Walk> getWalksForUser(User user){
		ArrayList<Walk> walks = new ArrayList<Walk>();
		Cursor c = database.query("walks", null, "databaseParentUserId = ?", new String[]{String.valueOf(user._id)}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Walk walk = Walk.fromCursor(c);
			walks.add(walk);
			c.moveToNext();
		}
		c.close();
		for(Walk walk: walks){
			walk.group = getGroup(walk.databaseGroupId);
			walk.route = getRoute(walk.databaseRouteId);
		}
		return walks;
	}
	
	public Location getLocation(long id){
		Cursor c = database.query("locations", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
		c.moveToFirst();
		Location location = null;
		if(!c.isAfterLast()){
			location = Location.fromCursor(c);
		}
		c.close();
		return location;
	}
	
	public Route getSetRoute(){
		Cursor c = database.query("routes", null, "setObject = ?", new String[]{String.valueOf(1)}, null, null, null);
		c.moveToFirst();
		Route route = null;
		if(!c.isAfterLast()){
			route = Route.fromCursor(c);
			route.map = getMap(route.databaseMapId);
			// Loads the steps by this route's _id, and each step's points with a further query per
			// step.
			route.steps = getStepsForRoute(route);
		}
		c.close();
		return route;
	}
	
	public Route getRoute(long id){
		Cursor c = database.query("routes", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
		c.moveToFirst();
		Route route = null;
		if(!c.isAfterLast()){
			route = Route.fromCursor(c);
			route.map = getMap(route.databaseMapId);
			route.steps = getStepsForRoute(route);
		}
		c.close();
		return route;
	}
	
	public Map getMap(long id){
		Cursor c = database.query("maps", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
		c.moveToFirst();
		Map map = null;
		if(!c.isAfterLast()){
			map = Map.fromCursor(c);
		}
		c.close();
		return map;
	}
	
	public ArrayList<Step> getStepsForRoute(Route route){
		ArrayList<Step> steps = new ArrayList<Step>();
		Cursor c = database.query("steps", null, "databaseParentRouteId = ?", new String[]{String.valueOf(route._id)}, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Step step = Step.fromCursor(c);
			steps.add(step);
			c.moveToNext();
		}
		c.close();
		for(Step step: steps){
			step.points = getPointsForStep(step);
		}
		return steps;
	}
	
	public ArrayList<Point> getPointsForStep(Step step){
		ArrayList<Point> points = new ArrayList<Point>();
		Cursor c = database.query("points", null, "databaseParentStepId = ?", new String[]{String.valueOf(step._id)}, null, null, null);
		c.moveToFirst();
		while(!c.isAfterLast()){
			Point point = Point.fromCursor(c);
			points.add(point);
			c.moveToNext();
		}
		c.close();
		return points;
	}
	
	public void deleteSetUser(){
		// The user is reloaded with its groups and walks so deleteUser can remove those rows as
		// well.
		User user = getSetUser();
		if(user != null){
			deleteUser(user);
		}
	}
	
	/**
	 * Deletes the user row, then cascades through each group (with its location) and each walk
	 * (with its group, route, map, steps and points). Both lists must be non-null.
	 */
	public void deleteUser(User user){
		database.delete(user.getTableName(), "_id = ?", new String[]{String.valueOf(user._id)});
		
		for(Group group : user.groups){
			deleteGroup(group);
		}
		
		for(Walk walk : user.walks){
			deleteWalk(walk);
		}
	}
	
	public void deleteSetGroup(){
		Group group = getSetGroup();
		if(group != null){
			deleteGroup(group);
		}
	}
	
	public void deleteGroup(Group group){
		database.delete(group.getTableName(), "_id = ?", new String[]{String.valueOf(group._id)});
		if(group.location != null){
			deleteLocation(group.location);
		}
	}
	
	public void deleteLocation(Location location){
		database.delete(location.getTableName(), "_id = ?", new String[]{String.valueOf(location._id)});
	}
	
	public void deleteSetWalk(){
		Walk walk = getSetWalk();
		if(walk != null){
			deleteWalk(walk);
		}
	}
	
	private void deleteWalk(Walk walk){
		// Rows are removed by the _id held in each object, so the objects must carry the ids from
		// when they were saved or loaded.
		database.delete(walk.getTableName(), "_id = ?", new String[]{String.valueOf(walk._id)});
		if(walk.group != null){
			deleteGroup(walk.group);
		}
		if(walk.route != null){
			deleteRoute(walk.route);
		}
	}
	
	public void deleteSetRoute(){
		Route route = getSetRoute();
		if(route != null){
			deleteRoute(route);
		}
	}
	
	public void deleteRoute(Route route){
		database.delete(route.getTableName(), "_id = ?", new String[]{String.valueOf(route._id)});
		if(route.map != null){
			deleteMap(route.map);
		}
		// steps must be non-null; an empty list deletes nothing.
		deleteSteps(route.steps);
	}
	
	public void deleteMap(Map map){
		database.delete(map.getTableName(), "_id = ?", new String[]{String.valueOf(map._id)});
	}
	
	public void deleteSteps(ArrayList<Step> steps){

		if(steps.size() == 0) return;

		// One transaction removes every step and its points together.
		database.beginTransaction();
		for(Step step : steps){
			database.delete(step.getTableName(), "_id = ?", new String[]{String.valueOf(step._id)});
			for(Point point : step.points){
				database.delete(point.getTableName(), "_id = ?", new String[]{String.valueOf(point._id)});
			}
		}
		database.setTransactionSuccessful();
		database.endTransaction();

	}
	
	public void deleteStep(Step step){
		// Same deletes as one pass of deleteSteps, without a transaction.
		database.delete(step.getTableName(), "_id = ?", new String[]{String.valueOf(step._id)});
		for(Point point : step.points){
			deletePoint(point);
		}
	}
	
	public void deletePoint(Point point){
		database.delete(point.getTableName(), "_id = ?", new String[]{String.valueOf(point._id)});
	}
}
