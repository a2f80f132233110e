package com.renravia.worldwalking.walks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.Point;
import com.renravia.worldwalking.data.Step;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

/**
 * Shows a Street View panorama at the user's current position along the walk, facing the direction
 * of travel.
 */
public class FragmentWalkStreetview extends WWFragment implements OnStreetViewPanoramaReadyCallback{

    // widgets
    private StreetViewPanorama streetViewPanorama;

    // data
    // the walk object
    private Walk walk;

    public static FragmentWalkStreetview newInstance(long _id){

        FragmentWalkStreetview f = new FragmentWalkStreetview();
        Bundle b = new Bundle();
        b.putLong("_id", _id);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_walk_streetview, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // get the walk object from the db
        Bundle bundle = getArguments();
        long _id = bundle.getLong("_id");
        // The walk must be loaded before prepareStreetView, because the panorama callback reads
        // walk.route.
        walk = DatabaseHelper.getInstance(getActivity()).getWalk(_id);

        prepareStreetView();

    }
    @Override
    public void applyFonts(){
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textTitle));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textViewNoStreetView));
    }
    private void prepareStreetView() {

        // The panorama fragment comes from this fragment's own layout. The panorama arrives later
        // in onStreetViewPanoramaReady.
        SupportStreetViewPanoramaFragment streetFrag = (SupportStreetViewPanoramaFragment)getChildFragmentManager().findFragmentById(R.id.streetViewFragment);
        streetFrag.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {

        this.streetViewPanorama = panorama;
        updateStreetView();
    }
    /**
     * Flattens the route into points carrying cumulative distance in metres. Each step contributes
     * its start at its rounded distanceSoFar, then each sub-point adds its own distance, e.g.
     * 1000.4 with sub-points of 50 and 30 gives 1000, 1050, 1080.
     */
    private void updateStreetView(){

        // build an array of points to reference
        ArrayList<Point> points = new ArrayList<Point>();

        // loop through each step in the walk route
        for(Step step : walk.route.steps){
            int stepDistance = (int)Math.round(step.distanceSoFar);

            points.add( new Point(stepDistance, step.lat, step.lng ));

            // loop through the points for this step
            for(Point point : step.points){
                stepDistance += point.distance;
                points.add(new Point(stepDistance, point.lat, point.lng));
            }
        }

        // The first point is the default position with bearing 0, used when no segment matches
        // below. The list needs at least one point, and the end-of-route case needs two.
        LatLng chosenPoint = new LatLng(points.get(0).lat, points.get(0).lng);
        int bearing = 0;
        double walkDistance = walk != null ? walk.distance : 0;

        // we are at the end of the route, or past its last point
        if(walkDistance >= walk.route.totalDistance || walkDistance >= points.get(points.size() - 1).distance){

            // At or past the route's total distance or its last point, the view stands on the last
            // point facing along the final segment.
            Point point    = points.get(points.size() - 1);
            chosenPoint    = new LatLng(point.lat, point.lng);
            bearing        = getBearingBetweenPoints(points.get(points.size() - 2), point);
        }
        else{
            double lastPointDistance = 0;
            Point lastPoint = null;
            for(Point point : points){

                // find the point which the current distance falls between - this will be the end-point
                if(lastPointDistance <= walkDistance && point.distance > walkDistance){

                    // interpolate between the previous point and this one
                    double fractionBetween = (walkDistance -lastPointDistance) / (point.distance - lastPointDistance);

                    // Linear interpolation of lat and lng, e.g. previous 1000, point 1050 and
                    // walked 1020 give a fraction of 0.4.
                    double pointLat = getPositionBetweenTwoValues(lastPoint.lat, point.lat, fractionBetween);
                    double pointLng = getPositionBetweenTwoValues(lastPoint.lng, point.lng, fractionBetween);
                    LatLng latLng = new LatLng(pointLat, pointLng);

                    // now we know the position, we can grab the bearing from the point last
                    chosenPoint = latLng;
                    // Faces along the segment ending at this point. The first point uses the
                    // segment to the second point instead.
                    bearing = points.indexOf(point) == 0 ? getBearingBetweenPoints(point, points.get(1)) : getBearingBetweenPoints(points.get(points.indexOf(point) - 1), point);
                }

                lastPointDistance = point.distance;
                lastPoint = point;
            }
        }
        
        streetViewPanorama.setPosition(chosenPoint);
        streetViewPanorama.setPanningGesturesEnabled(true);

        // Built from the current camera so only the bearing changes. The turn animates over 500
        // ms.
        StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder(streetViewPanorama.getPanoramaCamera()).bearing(bearing).build();
        streetViewPanorama.animateTo(camera, 500);

        streetViewPanorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener(){

            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {

                if(getView() != null){

                    // A null location or missing links means no panorama exists at that position,
                    // so the no-Street-View message is shown.
                    if(location != null && location.links != null){
                        getView().findViewById(R.id.textViewNoStreetView).setVisibility(View.INVISIBLE);
                    }
                    else{
                        getView().findViewById(R.id.textViewNoStreetView).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    // helper methods
    private int getBearingBetweenPoints(Point start, Point end){

        // convert to radians to do the bearing calcs
        double startLat  = (start.lat * (Math.PI/180));
        double endLat    = (end.lat * (Math.PI/180));
        double startLng  = (start.lng * (Math.PI/180));
        double endLng    = (end.lng * (Math.PI/180));

        // Initial great-circle bearing from start to end, with inputs converted to radians above.
        double y = Math.sin(endLng - startLng) * Math.cos(endLat);
        double x = Math.cos(startLat) * Math.sin(endLat) - (Math.sin(startLat) * Math.cos(endLat) * Math.cos(endLng - startLng));

        // atan2 gives -180 to 180 degrees. Adding 360, truncating to int and taking % 360 maps
        // this to 0 to 359, e.g. -90 becomes 270.
        return (int)((Math.atan2(y, x) * (180/Math.PI)) + 360) % 360;
    }
    private double getPositionBetweenTwoValues(double valueA, double valueB, double percentage){

        // returns the value the given fraction (0-1) of the way from valueA to valueB

        return valueA + (percentage * (valueB - valueA));
    }
}
