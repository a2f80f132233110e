/*
 * A Volley NetworkImageView that measures itself as a square whose side is the width offered by
 * its parent, ignoring the height spec.
 */
package com.renravia.worldwalking.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class SquareNetworkImage extends NetworkImageView
{
    public SquareNetworkImage(Context context)
    {
        super(context);
    }

    public SquareNetworkImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareNetworkImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The spec mode is ignored, so the size number is used as the side whether the spec is
        // exact or only an upper limit.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(originalWidth, originalWidth);
    }
}
