/*
 * An ImageView that measures itself as a square whose side is the height offered by its parent,
 * ignoring the width spec.
 */
package com.renravia.worldwalking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImage extends ImageView
{
    public SquareImage(Context context)
    {
        super(context);
    }

    public SquareImage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The spec mode is ignored, so the side uses the size number whether it is exact or only
        // an upper limit.
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(originalHeight, originalHeight);
    }
}
