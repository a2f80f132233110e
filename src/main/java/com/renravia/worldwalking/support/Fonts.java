/*
 * Loads the app's typefaces from assets/fonts by file name and keeps each one in a static map, so
 * later calls for the same face reuse it instead of reading the asset again. The methods that
 * return a Typeface and the setters that apply one to a TextView both go through that cache.
 */
package com.renravia.worldwalking.support;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The app's typefaces, loaded once each from assets/fonts.
 */
public class Fonts {

    /**
     * Static, so the cache outlives any one Context and lasts as long as the process.
     */
    private static final HashMap<String, Typeface> typefaces = new HashMap<>();

    private static Typeface get(Context context, String name) {
        Typeface typeface = typefaces.get(name);
        // Only the first request for a name reads the asset. If the matching .ttf is absent,
        // createFromAsset throws on that first load.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }
        return typeface;
    }

    public static Typeface bariolRegular(Context context) {
        return get(context, "Bariol-Regular");
    }

    public static Typeface bariolLight(Context context) {
        return get(context, "Bariol-Light");
    }

    public static Typeface bariolLightItalic(Context context) {
        return get(context, "Bariol-LightItalic");
    }

    public static Typeface bariolBold(Context context) {
        return get(context, "Bariol-Bold");
    }

    public static void bariolRegular(Context context, TextView view) {
        view.setTypeface(bariolRegular(context));
    }

    public static void bariolLight(Context context, TextView view) {
        view.setTypeface(bariolLight(context));
    }

    public static void bariolLightItalic(Context context, TextView view) {
        view.setTypeface(bariolLightItalic(context));
    }

    public static void bariolBold(Context context, TextView view) {
        view.setTypeface(bariolBold(context));
    }

    /**
     * The Dosis faces have only setter forms, reached through get with their file names.
     */
    public static void dosisSemiBold(Context context, TextView view) {
        view.setTypeface(get(context, "Dosis-SemiBold"));
    }

    public static void dosisBold(Context context, TextView view) {
        view.setTypeface(get(context, "Dosis-Bold"));
    }
}
