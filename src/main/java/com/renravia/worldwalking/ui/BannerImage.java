/*
 * An ImageView that takes the width offered by its parent and sets its height to keep the
 * drawable's aspect ratio. With no drawable set, it measures as a normal ImageView.
 */
package com.renravia.worldwalking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BannerImage extends ImageView
{
    public BannerImage(Context context)
    {
        super(context);
    }

    public BannerImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BannerImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (getDrawable() != null)
        {
            int originalWidth = MeasureSpec.getSize(widthMeasureSpec);

            int originalHeight = getDrawable().getIntrinsicHeight();
            int originalDrawableWidth = getDrawable().getIntrinsicWidth();

            // For example, a width of 1080 with a 400×200 drawable gives a height of 200*1080/400
            // = 540. A zero intrinsic width gives a height of 0 instead of dividing by zero.
            setMeasuredDimension(originalWidth, originalDrawableWidth == 0 ? 0 : originalHeight * originalWidth / originalDrawableWidth);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
