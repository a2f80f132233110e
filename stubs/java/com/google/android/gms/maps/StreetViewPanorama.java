// Stand-in for Google Maps (needs the Play services host and a renderer): a panorama that keeps its position and camera and
// reports a location, with links, for any position it is set to.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLink;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public class StreetViewPanorama {

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LatLng position;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0, 0, 0);
    private boolean panningGesturesEnabled;
    private OnStreetViewPanoramaChangeListener listener;

    public void setPosition(LatLng position) {
        this.position = position;
        report();
    }

    public StreetViewPanoramaLocation getLocation() {
        if (position == null) return null;
        // Any set position counts as a panorama with one link; the real panorama reports no
        // location where it finds no imagery.
        return new StreetViewPanoramaLocation(new StreetViewPanoramaLink[]{new StreetViewPanoramaLink(camera.bearing)}, position);
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        panningGesturesEnabled = enabled;
    }

    public boolean isPanningGesturesEnabled() {
        return panningGesturesEnabled;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        // Sets the camera at once and ignores the duration, where the real panorama animates.
        this.camera = camera;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        this.listener = listener;
        report();
    }

    private void report() {
        handler.post(() -> {
            if (listener != null && position != null) listener.onStreetViewPanoramaChange(getLocation());
        });
    }
}
