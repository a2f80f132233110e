/*
 * A ViewPager that treats any ViewPager nested inside it as able to scroll, so swipes that start
 * on an inner pager are left to that pager.
 */
package com.renravia.worldwalking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerParentViewPager extends ViewPager
{
    public ViewPagerParentViewPager(Context context)
    {
        super(context);
    }

    public ViewPagerParentViewPager(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * ViewPager consults canScroll before it starts dragging. Returning true for any nested pager,
     * whatever the direction dx, means the outer pager never takes those swipes, even when the
     * inner one is at its last page.
     */
    @Override
    protected boolean canScroll(View view, boolean checkV, int dx, int x, int y)
    {
        // Let a nested ViewPager take the swipe instead of this one
        return (view != this && view instanceof ViewPager) || super.canScroll(view, checkV, dx, x, y);
    }
}
