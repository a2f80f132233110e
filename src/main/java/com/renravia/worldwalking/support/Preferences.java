/*
 * Stores the app's session key, distance totals, unit choice, push-token settings, fitness-sync
 * flag and last sync date in one private SharedPreferences file, reached through static helpers
 * that each take a Context. Every setter writes with commit(), which saves to disk before
 * returning, and every getter falls back to a default when its key is absent. The last sync date
 * is kept as a formatted string and parsed back with the same shared formatter. The unit choice is
 * stored by its enum name and mapped back, falling back to STEPS.
 */
package com.renravia.worldwalking.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Preferences
{
    /**
     * One formatter serves both setGoogleFitLastDate and getGoogleFitLastDate, so a stored string
     * is always parsed with the pattern that wrote it. Locale.UK keeps the output the same
     * whatever the device's locale is.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.UK);

    public static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences("WWPreferences", Context.MODE_PRIVATE);
    }

    public static void setSessionKey(Context context, String sessionKey)
    {
        getPreferences(context).edit().putString("sessionKeyPreference", sessionKey).commit();
    }

    public static String getSessionKey(Context context)
    {
        return getPreferences(context).getString("sessionKeyPreference", "");
    }

    /**
     * This checks only whether the key is present, so a stored empty string still counts as having
     * a key. getSessionKey cannot tell these two cases apart.
     */
    public static boolean hasSessionKey(Context context)
    {
        return getPreferences(context).contains("sessionKeyPreference");
    }

    public static void removeSessionKey(Context context)
    {
        getPreferences(context).edit().remove("sessionKeyPreference").commit();
    }

    public static void setTotalDistance(Context context, int totalDistance)
    {
        getPreferences(context).edit().putInt("totalDistance", totalDistance).commit();
    }

    public static int getTotalDistance(Context context)
    {
        return getPreferences(context).getInt("totalDistance", 0);
    }

    public static void setBankedDistance(Context context, int bankedDistance)
    {
        getPreferences(context).edit().putInt("bankedDistance", bankedDistance).commit();
    }

    public static int getBankedDistance(Context context)
    {
        return getPreferences(context).getInt("bankedDistance", 0);
    }

    public static void setStepsType(Context context, StepsType stepsType)
    {
        getPreferences(context).edit().putString("stepsType", stepsType.toString()).commit();
    }

    /**
     * Any stored value that matches no enum name falls back to STEPS through toStepsType.
     */
    public static StepsType getStepsType(Context context)
    {
        if (getPreferences(context).contains("stepsType"))
            return StepsType.toStepsType(getPreferences(context).getString("stepsType", "STEPS"));
        else
            return StepsType.STEPS;
    }

    public static void setFCMEnabled(Context context, boolean isEnabled)
    {
        getPreferences(context).edit().putBoolean("GCMEnabledPreference", isEnabled).commit();
    }

    /**
     * Defaults to true when the key was never written. The stored key name differs from the method
     * name, and renaming it would hide values that are already saved.
     */
    public static boolean getFCMEnabled(Context context)
    {
        return getPreferences(context).getBoolean("GCMEnabledPreference", true);
    }

    public static void setFCMToken(Context context, String registrationId)
    {
        getPreferences(context).edit().putString("FCMTokenPreference", registrationId).commit();
    }

    public static String getFCMToken(Context context)
    {
        return getPreferences(context).getString("FCMTokenPreference", "");
    }

    public static void clearFCMToken(Context context)
    {
        getPreferences(context).edit().remove("FCMTokenPreference").commit();
    }

    public static void setGoogleFitOn(Context context, boolean isOn)
    {
        getPreferences(context).edit().putBoolean("googleFitOnPreference", isOn).commit();
    }

    public static boolean getGoogleFitOn(Context context)
    {
        return getPreferences(context).getBoolean("googleFitOnPreference", false);
    }

    public static void setGoogleFitLastDate(Context context, Date lastDate)
    {
        getPreferences(context).edit().putString("googleFitLastDatePreference", simpleDateFormat.format(lastDate)).commit();
    }

    /**
     * When no date was ever stored, the empty default fails to parse. The exception is logged and
     * null is returned, so callers get null both for a missing date and for one that cannot be
     * parsed.
     */
    public static Date getGoogleFitLastDate(Context context)
    {
        try
        {
            return simpleDateFormat.parse(getPreferences(context).getString("googleFitLastDatePreference", ""));
        } catch (Exception e)
        {
            Logger.error(e);
            return null;
        }
    }

    public static boolean getPedometerOn(Context context)
    {
        return getPreferences(context).getBoolean("pedometerOn", false);
    }

    public static boolean getPedometerRetiredMessageSeen(Context context)
    {
        return getPreferences(context).getBoolean("pedometerRetiredMessageSeen", false);
    }

    public static void setPedometerRetiredMessageSeen(Context context, boolean messageSeen)
    {
        getPreferences(context).edit().putBoolean("pedometerRetiredMessageSeen", messageSeen).commit();
    }

    public enum StepsType
    {
        STEPS,
        KILOMETRES,
        MILES;

        /**
         * valueOf matches names exactly and is case-sensitive, so "MILES" gives MILES while
         * "miles" or null throws and gives STEPS.
         */
        public static StepsType toStepsType(String value)
        {
            try
            {
                return valueOf(value);
            } catch (Exception ex)
            {
                return STEPS;
            }
        }

        public String getStepsTypeLabel()
        {
            switch (this)
            {
                case KILOMETRES:
                    return "Kilometres";
                case MILES:
                    return "Miles";
                default:
                    return "Steps";
            }
        }

        /**
         * These spellings are separate from the display labels, and they differ from them, for
         * example "kilometers" and "footsteps".
         */
        public String getStepsTypeAPILabel()
        {
            switch (this)
            {
                case KILOMETRES:
                    return "kilometers";
                case MILES:
                    return "miles";
                default:
                    return "footsteps";
            }
        }
    }
}
