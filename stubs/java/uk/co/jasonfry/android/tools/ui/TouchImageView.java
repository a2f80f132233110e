// Stand-in for TouchImageView (no registry serves it): an image view filled from a URL through
// Volley's ImageLoader.
package uk.co.jasonfry.android.tools.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class TouchImageView extends ImageView {

    private ImageLoader.ImageContainer request;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        cancel();
        request = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) setImageBitmap(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {}
        });
    }

    /** Null clears the picture and drops a load still under way. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null) cancel();
        super.setImageBitmap(bitmap);
    }

    private void cancel() {
        if (request != null) {
            request.cancelRequest();
            request = null;
        }
    }
}
