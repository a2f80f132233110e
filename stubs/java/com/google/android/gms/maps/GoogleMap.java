// Stand-in for Google Maps (needs the Play services host and a renderer): a plain map view that keeps the camera, markers and
// lines it is given and draws the lines, so a run can read back what the code drew.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final View view;
    private CameraUpdate camera;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    GoogleMap(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(this, canvas);
            }
        };
        view.setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD0));
    }

    View getView() {
        return view;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Only stores the flag; the real map throws SecurityException without location permission and
     * shows the device's location.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public synchronized void moveCamera(CameraUpdate update) {
        camera = update;
        view.postInvalidate();
    }

    public void animateCamera(CameraUpdate update) {
        // Moves at once, unlike the real map, which animates the camera over time.
        moveCamera(update);
    }

    public synchronized CameraUpdate getCamera() {
        return camera;
    }

    public synchronized void clear() {
        polylines.clear();
        markers.clear();
        view.postInvalidate();
    }

    /**
     * Returns nothing, whereas the real addPolyline and addMarker return the Polyline or Marker
     * they add.
     */
    public synchronized void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.postInvalidate();
    }

    public synchronized void addMarker(MarkerOptions options) {
        markers.add(options);
        view.postInvalidate();
    }

    public synchronized List<PolylineOptions> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public synchronized List<MarkerOptions> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Lines and markers in a flat projection of the bounds that hold them all. */
    private synchronized void drawMap(View view, Canvas canvas) {
        // The picture comes from the lines and markers alone; neither the camera nor the map type
        // changes it, while the real map renders its tiles from both.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean any = false;
        for (PolylineOptions line : polylines) for (LatLng point : line.getPoints()) { builder.include(point); any = true; }
        for (MarkerOptions marker : markers) { builder.include(marker.getPosition()); any = true; }
        if (!any) return;
        LatLngBounds bounds = builder.build();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (PolylineOptions line : polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            float[] last = null;
            for (LatLng point : line.getPoints()) {
                float[] xy = project(point, bounds, view);
                if (last != null) canvas.drawLine(last[0], last[1], xy[0], xy[1], paint);
                last = xy;
            }
        }
        paint.setColor(Color.rgb(0xD9, 0x37, 0x78));
        for (MarkerOptions marker : markers) {
            float[] xy = project(marker.getPosition(), bounds, view);
            canvas.drawCircle(xy[0], xy[1], 8, paint);
        }
    }

    /** A point's place on the view, the bounds filling its middle eight tenths. */
    private static float[] project(LatLng point, LatLngBounds bounds, View view) {
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
        return new float[]{view.getWidth() * 0.1f + (float) ((point.longitude - bounds.southwest.longitude) / lngSpan * view.getWidth() * 0.8f),
                view.getHeight() * 0.9f - (float) ((point.latitude - bounds.southwest.latitude) / latSpan * view.getHeight() * 0.8f)};
    }
}
