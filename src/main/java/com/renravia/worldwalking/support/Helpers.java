package com.renravia.worldwalking.support;

import android.app.AlertDialog;
import android.content.Context;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialogs, the API's date format and distance display shared by the screens.
 */
public class Helpers {

    /** The API's dates, in UTC, e.g. "2026-12-17 11:03:41". */
    private static final String API_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat apiDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT, Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static void showOneButtonDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static Date stringToDate(String value) throws ParseException {
        if (value == null) throw new ParseException("no date", 0);
        return apiDateFormat().parse(value);
    }

    public static Calendar stringToCalendar(String value) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(stringToDate(value));
        return calendar;
    }

    public static String calendarToString(Calendar calendar) {
        return apiDateFormat().format(calendar.getTime());
    }

    /** e.g. "17 Dec 2026". */
    public static String dateToReadableString(Date date) {
        return new SimpleDateFormat("d MMM yyyy", Locale.UK).format(date);
    }

    public static String calendarToReadableString(Calendar calendar) {
        return dateToReadableString(calendar.getTime());
    }

    /** e.g. "17 Dec 2026, 11:03", in the phone's time zone. */
    public static String getReadableTime(Calendar calendar) {
        if (calendar == null) return "";
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.UK).format(calendar.getTime());
    }

    public static String addCommas(double value) {
        return new DecimalFormat("#,##0", new java.text.DecimalFormatSymbols(Locale.UK)).format(value);
    }

    /** A number given as text; text that isn't a number is returned as it is. */
    public static String addCommas(String value) {
        try {
            return addCommas(Double.parseDouble(value));
        } catch (NumberFormatException | NullPointerException e) {
            return value;
        }
    }

    /**
     * Metres from the API in the unit chosen in Preferences, without the unit: steps whole and
     * with commas, kilometres and miles to two places. roundDown floors the value, so a balance
     * is never shown as more than can be spent.
     */
    public static String apiDistanceToCurrentDisplayDistanceNoUnits(Context context, double metres, boolean roundDown) {
        switch (Preferences.getStepsType(context)) {
            case KILOMETRES:
                return twoPlaces(metres / 1000, roundDown);
            case MILES:
                return twoPlaces(metres * 0.000621371192, roundDown);
            default:
                double steps = metres * Codes.METRES_TO_FOOTSTEPS;
                return addCommas(roundDown ? Math.floor(steps) : Math.round(steps));
        }
    }

    /** As the NoUnits form, followed by the unit, e.g. "1,458 steps" or "2.50 kilometres". */
    public static String apiDistanceToCurrentDisplayDistance(Context context, double metres, boolean roundDown) {
        return apiDistanceToCurrentDisplayDistanceNoUnits(context, metres, roundDown) + " "
                + Preferences.getStepsType(context).getStepsTypeLabel().toLowerCase(Locale.UK);
    }

    private static String twoPlaces(double value, boolean roundDown) {
        if (roundDown) value = Math.floor(value * 100) / 100;
        return String.format(Locale.UK, "%.2f", value);
    }
}
