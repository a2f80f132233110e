/*
 * Keeps one Volley request queue and one image loader on the application object, which any Context
 * reaches through getInstance. The queue caches responses on disk in the app's cache folder and
 * sends requests over HttpURLConnection. The image loader runs on that same queue and keeps
 * decoded bitmaps in memory. Both are built on first use and then reused, so every caller shares
 * them.
 */
package com.renravia.worldwalking;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The application: holds the one Volley queue and image loader that every screen shares.
 */
public class WWApplication extends Application {

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    public static WWApplication getInstance(Context context) {
        // Throws ClassCastException unless the app's Application class is this one.
        return (WWApplication) context.getApplicationContext();
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built by hand: Volley.newRequestQueue also links the legacy Apache client, which
            // Android no longer ships.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()));
            // start launches the queue's cache and network dispatcher threads; requests added
            // before it would only wait.
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Goes through getRequestQueue, so the first request also builds and starts the queue.
        getRequestQueue().add(request);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            // With sizeOf not overridden, LruCache counts entries, so this holds the 32 most
            // recently used bitmaps whatever their byte size.
            final LruCache<String, Bitmap> cache = new LruCache<>(32);
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
