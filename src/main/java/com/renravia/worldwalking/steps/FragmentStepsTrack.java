/*
 * Shows a terrain map centred on the user's last known location, with a button that opens the
 * tracking screen. Two asynchronous sources feed it: getMapAsync delivers the map to onMapReady,
 * and the Google API client delivers a location to onConnected, in either order. Each callback
 * stores its result and calls tryToZoomToLocation, which moves the camera only once both are
 * present. The client connects in onStart and disconnects in onStop. It also drops its connection
 * as soon as one location has been read.
 */
package com.renravia.worldwalking.steps;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.support.Fonts;

public class FragmentStepsTrack extends WWFragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Null until onMapReady runs.
     */
    private GoogleMap googleMap;
    private GoogleApiClient googleApiClient;
    /**
     * Last known fix; null until onConnected runs, and it stays null if the provider has none.
     */
    private Location currentLocation;

    //---------------------------------------------------------------------------------------------
    // Lifecycle
    //---------------------------------------------------------------------------------------------

    public static FragmentStepsTrack newInstance() {

        FragmentStepsTrack fragment = new FragmentStepsTrack();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_steps_track, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Buttons

        getView().findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tracking starts only when GPS is on; otherwise a dialog tells the user.
                if (!ActivityTrack.GPSOn(getActivity())) {
                    ActivityTrack.showNoGPSDialog(getActivity());
                } else {
                    // Passes the known position when one has been read, and otherwise starts
                    // without coordinates.
                    if (currentLocation != null)
                        ActivityTrack.start(getActivity(), currentLocation.getLatitude(), currentLocation.getLongitude());
                    else
                        ActivityTrack.start(getActivity());
                }

            }
        });

        // Google Play Services
        googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();

        // Google Map
        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        // The map fragment is added as a child fragment inside googleMapContainer; getMapAsync
        // below calls onMapReady once the map is loaded.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.googleMapContainer, supportMapFragment);
        fragmentTransaction.commit();
        supportMapFragment.getMapAsync(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the client to the time the fragment is
        // started; onConnected then reads the location.
        googleApiClient.connect();
    }

    @Override
    public void onResume() {
        // Refreshes the parent's banked-distance display each time this fragment resumes.
        super.onResume();

        ((StepsFragment)getParentFragment()).updateBankedDistance();
    }

    @Override
    public void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    //---------------------------------------------------------------------------------------------
    // Views
    //---------------------------------------------------------------------------------------------

    @Override
    public void onMapReady(GoogleMap map) {

        googleMap = map;

        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        // Needs the location permission to have been granted, otherwise the Maps SDK throws a
        // SecurityException.
        googleMap.setMyLocationEnabled(true);

        tryToZoomToLocation();
    }

    @Override
    public void applyFonts() {
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textTitle));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.buttonStart));
    }

    private void tryToZoomToLocation() {

        // Needs both the map and a fix, so whichever callback arrives second does the zoom; level
        // 15 shows streets around the user.
        if (googleMap != null && currentLocation != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 15));

    }

    //---------------------------------------------------------------------------------------------
    // Google Play Services
    //---------------------------------------------------------------------------------------------

    @Override
    public void onConnected(Bundle bundle) {
        // Reads the cached fix once. It may be null, in which case no zoom happens and the start
        // button takes the path without coordinates.
        currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (currentLocation != null)
            tryToZoomToLocation();

        // Only one location is needed, so the client is released at once; the next onStart
        // connects it again.
        googleApiClient.disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
