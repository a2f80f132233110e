/*
 * A Volley NetworkImageView that fills the width offered by its parent and scales its height to
 * the drawable's aspect ratio. Until a drawable is present, it uses normal measuring.
 */
package com.renravia.worldwalking.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class BannerNetworkImage extends NetworkImageView
{
    public BannerNetworkImage(Context context)
    {
        super(context);
    }

    public BannerNetworkImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BannerNetworkImage(Context context, AttributeSet attrs, int defStyle)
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

            // Multiplying before dividing keeps integer precision. For example, a 300×100 drawable
            // in a width of 900 gives 100*900/300 = 300, and a zero drawable width gives 0.
            int newHeight = originalDrawableWidth == 0 ? 0 : originalHeight * originalWidth / originalDrawableWidth;

            setMeasuredDimension(originalWidth, newHeight);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
