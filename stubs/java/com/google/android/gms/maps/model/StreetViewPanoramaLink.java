// Stand-in for Google Maps (needs the Play services host and a renderer): a way on from a panorama.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLink {

    public final float bearing;

    public StreetViewPanoramaLink(float bearing) {
        this.bearing = bearing;
    }
}
