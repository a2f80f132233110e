// Stand-in for the SlidingMenu library (no registry serves it): a menu panel laid over one side of
// the activity's content, shown and hidden by toggle.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int SLIDING_CONTENT = 1;

    private int mode = LEFT;
    private int behindOffset;

    public SlidingMenu(Activity activity) {
        super(activity);
        setVisibility(GONE);
        setClickable(true);
    }

    /** Swipes never open this menu: only toggle does. */
    public void setTouchModeAbove(int touchMode) {}

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFadeEnabled(boolean enabled) {}

    /** How much of the content stays visible beside the open menu, in pixels. */
    public void setBehindOffset(int pixels) {
        behindOffset = pixels;
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                mode == LEFT ? Gravity.LEFT : Gravity.RIGHT);
        if (mode == LEFT) params.rightMargin = behindOffset; else params.leftMargin = behindOffset;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, params);
    }

    public void setMenu(int layoutResource) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResource, this, true);
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void toggle() {
        setVisibility(isMenuShowing() ? GONE : VISIBLE);
        if (isMenuShowing()) bringToFront();
    }
}
