// Stand-in for Google Play services location (needs the Play services host): the answer when the location settings fit.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
