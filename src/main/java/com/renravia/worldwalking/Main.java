/*
 * Holds the signed-in user and the selected group in static fields as a lazy cache over
 * DatabaseHelper, and stores the session key through Preferences. getUser and getGroup read the
 * database only while their field is null. setUser writes both the field and the database, while
 * setGroup writes the database and clears the field so that the next getGroup reloads it. logout
 * clears the database, the session key and both fields.
 */
package com.renravia.worldwalking;

import android.content.Context;

import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.data.User;
import com.renravia.worldwalking.support.Preferences;

public class Main {

    private static User user;
    private static Group group;

    /**
     * Only the session key is saved here; user details are stored separately by setUser.
     */
    public static void login(Context context, String sessionKey) {
        Preferences.setSessionKey(context, sessionKey);
    }

    public static void logout(Context context) {
        DatabaseHelper.getInstance(context).deleteAll();
        Preferences.removeSessionKey(context);
        user = null;
        group = null;
    }

    public static void setUser(Context context, User currentUser) {
        user = currentUser;
        DatabaseHelper.getInstance(context).saveSetUser(user);
    }

    public static User getUser(Context context) {
        if (user == null) {
            user = DatabaseHelper.getInstance(context).getSetUser();
        }
        return user;
    }

    /**
     * Replaces the cached user with the database copy even when one is already cached.
     */
    public static void refreshUser(Context context) {
        user = DatabaseHelper.getInstance(context).getSetUser();
    }

    public static boolean inUserGroups(Context context, Group group) {
        return inUserGroups(context, group.id);
    }

    /**
     * Matches on server id, so two Group objects for the same server group count as the same
     * group.
     */
    public static boolean inUserGroups(Context context, int serverId) {
        for (Group g : Main.getUser(context).groups) {
            if (g.id == serverId) {
                return true;
            }
        }
        return false;
    }

    public static void addUserGroup(Context context, Group group) {
        // Duplicates by server id are skipped, so a group is added to the list and saved with the
        // user's _id at most once.
        if (! inUserGroups(context, group)) {
            Main.getUser(context).groups.add(group);
            DatabaseHelper.getInstance(context).saveGroup(group, getUser(context)._id);
        }
    }

    /**
     * The loop breaks right after removing, so the list is not iterated again once it has changed;
     * only the first group with that id is removed.
     */
    public static void removeUserGroup(Context context, int serverId) {
        // Remove the group based on its server id
        for (Group g : Main.getUser(context).groups) {
            if (g.id == serverId) {
                Main.getUser(context).groups.remove(g);
                DatabaseHelper.getInstance(context).deleteGroup(g);
                break;
            }
        }
    }

    public static void removeUserGroup(Context context, Group group) {
        removeUserGroup(context, group.id);
    }

    public static void setGroup(Context context, Group currentGroup) {
        DatabaseHelper.getInstance(context).saveSetGroup(currentGroup);
        // Clears the cache instead of keeping currentGroup, so the next getGroup returns what the
        // database gives back.
        group = null;
    }

    public static Group getGroup(Context context) {
        if (group == null) {
            group = DatabaseHelper.getInstance(context).getSetGroup();
        }
        return group;
    }

}
