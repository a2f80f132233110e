/*
 * Scales dp by screen density: 10 dp at density 2.0 gives 20 pixels.
 */
package com.renravia.worldwalking.support;

import android.content.Context;

public class DrawHelper {

    public static float dpToPixels(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
