/*
 * Draws parts of a bitmap into a new ARGB_8888 bitmap of a given size: either a centred circle or
 * a top strip scaled to a width. The source bitmap is only read, not changed.
 */
package com.renravia.worldwalking.support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageHelper {

    /**
     * The bitmap's centred square, scaled to size and cut to a circle.
     */
    public static Bitmap sliceBitmapCircular(Bitmap bitmap, int size) {
        // This is the largest centred square: for a 300×200 source the side is 200, left is 50 and
        // top is 0.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The oval goes down first, then SRC_IN keeps the picture only where the oval has pixels,
        // so the corners stay transparent.
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The bitmap scaled to width, keeping its top height pixels.
     */
    public static Bitmap sliceBitmapTop(Bitmap bitmap, int width, int height) {
        // Source rows that fill the height once scaled: a 1000-wide source into 500×100 needs
        // 100×1000/500 = 200 rows. The count is capped at the source height, so a short image
        // leaves the bottom transparent.
        int sourceHeight = Math.min(bitmap.getHeight(), Math.round(height * bitmap.getWidth() / (float) width));
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(output).drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), sourceHeight),
                new Rect(0, 0, width, Math.round(sourceHeight * width / (float) bitmap.getWidth())), null);
        return output;
    }
}
