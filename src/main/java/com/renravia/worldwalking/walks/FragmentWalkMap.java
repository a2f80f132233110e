/*
 * Draws the route of one walk on a Google map, with the part already walked in green and the rest
 * in grey. The split comes at the walk's distance, and a point is interpolated where the route
 * crosses it. The walk is loaded from the database by the "_id" argument. prepareMap adds a
 * CustomMapFragment, and once that map is ready, startShowStepsThread runs showSteps on a
 * background thread. showSteps builds the bounds, the cumulative distances and both lines off the
 * main thread. It posts each map change back through runOnUiThread.
 */
package com.renravia.worldwalking.walks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.Point;
import com.renravia.worldwalking.data.Step;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.support.Logger;

import java.util.ArrayList;

public class FragmentWalkMap extends WWFragment
{
	private Walk walk;
	private CustomMapFragment mapFragment;
	
	public static FragmentWalkMap newInstance(long walkId)
	{
		FragmentWalkMap fragment = new FragmentWalkMap();
		
		Bundle data = new Bundle();
		data.putLong("_id", walkId);
		fragment.setArguments(data);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_walk_map, container, false);
	}
	
	@Override
	public void applyFonts()
	{
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		walk = DatabaseHelper.getInstance(getActivity()).getWalk(getArguments().getLong("_id"));
		
		prepareMap();
	}
	
	private void prepareMap()
	{
		mapFragment = new CustomMapFragment();
		mapFragment.setFragment(this);
		
		FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
		// The map fragment is added inside this fragment's own container, so it is managed by the
		// child fragment manager.
		fragmentTransaction.add(R.id.googleMapContainer, mapFragment);
		fragmentTransaction.commit();
	}
	
	private void startShowStepsThread()
	{
		mapFragment.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(final GoogleMap googleMap)
			{
				new Thread()
				{
					public void run()
					{
						try
						{
							showSteps(googleMap);
						}
						catch(Exception e)
						{
							Logger.error(e);
						}
					}
				}.start();
			}
		});
	}
	
	private void showSteps(final GoogleMap googleMap)
	{
		//Calculate and move to bounds
		LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
		
		// Only the milestone coordinates set the camera bounds. With no steps, build throws
		// IllegalStateException, which the thread wrapper logs.
		for(Step step : walk.route.steps)
		{
			latLngBoundsBuilder.include(new LatLng(step.lat, step.lng));
		}
		
		final LatLngBounds latLngBounds = latLngBoundsBuilder.build();
		
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					googleMap.clear();
					
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 60);
					googleMap.moveCamera(cameraUpdate);
				}
				catch(Exception e) { }
			}
		});
		
		//Colors
		final PolylineOptions stepLineNotWalked = new PolylineOptions();
		stepLineNotWalked.color(getResources().getColor(R.color.mapLineGrey));
		// Both lines share one width, so the only visible difference between them is the colour.
		stepLineNotWalked.width(getResources().getDimension(R.dimen.googleMapLineWidth));
		
		final PolylineOptions stepLineWalked = new PolylineOptions(); 
		stepLineWalked.color(getResources().getColor(R.color.mapLineGreen));
		stepLineWalked.width(getResources().getDimension(R.dimen.googleMapLineWidth));
		
		//Combine latlngs
		ArrayList<Point> points = new ArrayList<Point>();
		
		for(final Step step : walk.route.steps)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						googleMap.addMarker(new MarkerOptions().position(new LatLng(step.lat, step.lng)).title(step.title));
					}
					catch(Exception e) { }
				}
			});
			
			// Each milestone restarts the running total from its own rounded distanceSoFar, and
			// its points then add their segment distances. For example, 1000 followed by points of
			// 300 and 200 gives 1000, 1300 and 1500. These totals are compared directly with
			// walk.distance below.
			int distanceSoFar = (int) Math.round(step.distanceSoFar);
			
			points.add(new Point(distanceSoFar, step.lat, step.lng));
			
			for(Point point : step.points)
			{
				distanceSoFar = distanceSoFar + point.distance;
				points.add(new Point(distanceSoFar, point.lat, point.lng));
			}
		}
		
		//Walk distance
		double walkDistance = (walk != null ? walk.distance : 0); 
		
		//Draw walked part
		Point lastPoint = null;
		double lastDistance = 0;
		
		for(Point point : points)
		{
			// A point whose running distance is at or below the walked distance belongs entirely
			// to the green line.
			if(point.distance <= walkDistance)
			{
				//Walked
				stepLineWalked.add(new LatLng(point.lat, point.lng));
			}
			else
			{
				// lastDistance <= walkDistance limits interpolation to the first segment that
				// crosses walkDistance. With walkDistance 0 the crossing is the first point.
				if(lastDistance <= walkDistance && point.distance > walkDistance)
				{
					//Mixture
					double pointsDistance = point.distance - lastDistance;
					// Worked example: with lastDistance 1000, point.distance 1500 and walkDistance
					// 1200, this gives 200/500 = 0.4, so the split lies 40% of the way along the
					// segment.
					double walkedDistance = walkDistance - lastDistance;
					
					double fractionBetweenTwoLatLngPoints = walkedDistance / pointsDistance;
					
					//Handle when the distance between the last and next points crosses the international dateline
					double lat = getPositionBetweenTwoValues(lastPoint.lat, point.lat, fractionBetweenTwoLatLngPoints);
					double lng = 0d;
					
					// A gap of more than 180 degrees means the shorter way between the points
					// crosses ±180. Take 170 and -170: f1 = 10 and f2 = 10, so the end value
					// becomes 190 and a fraction of 0.5 gives 180. Values beyond ±180 are wrapped
					// by the LatLng constructor; for example 185 becomes -175.
					if(Math.abs(lastPoint.lng - point.lng) > 180)
					{
						double f1 = (lastPoint.lng >= 0 ? 180d - lastPoint.lng : 180d + lastPoint.lng);
						double f2 = (point.lng >= 0 ? 180d - point.lng : 180d + point.lng);
						
						if(lastPoint.lng >= 0)
						{
							lng = getPositionBetweenTwoValues(lastPoint.lng, lastPoint.lng + f1 + f2, fractionBetweenTwoLatLngPoints);
						}
						else
						{
							// For a western start, such as -170 toward 170, the end value becomes
							// -170 - 10 - 10 = -190, so the interpolation moves west across the
							// line.
							lng = getPositionBetweenTwoValues(lastPoint.lng, lastPoint.lng - f1 - f2, fractionBetweenTwoLatLngPoints);
						}
					}
					else
					{
						lng = getPositionBetweenTwoValues(lastPoint.lng, point.lng, fractionBetweenTwoLatLngPoints);
					}
					
					LatLng walkedLatLng = new LatLng(lat, lng);
					
					// The interpolated point ends the green line and starts the grey one, so the
					// two lines meet with no gap. The real point is then added to the grey line.
					stepLineWalked.add(walkedLatLng);
					stepLineNotWalked.add(walkedLatLng);
					stepLineNotWalked.add(new LatLng(point.lat, point.lng));
				}
				else
				{
					//Not walked
					stepLineNotWalked.add(new LatLng(point.lat, point.lng));
				}
			}
			
			// These carry the previous point into the next pass, which the crossing test and the
			// interpolation need.
			lastDistance = point.distance;
			lastPoint = point;
		}
		
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Both lines are built in full on the background thread before this single
					// post adds them.
					googleMap.addPolyline(stepLineWalked);
					googleMap.addPolyline(stepLineNotWalked);
				}
				catch(Exception e) { }
			}
		});
	}
	
	/**
	 * Linear interpolation: a fraction of 0 returns valueStart and 1 returns valueEnd; for
	 * example, start 10, end 20 and fraction 0.4 give 14.
	 */
	private double getPositionBetweenTwoValues(double valueStart, double valueEnd, double distanceDecimalFraction)
	{
		return valueStart + distanceDecimalFraction * (valueEnd - valueStart);
	}
	
	/**
	 * Requests its own map when created, turns off the my-location button, and triggers the
	 * parent's drawing once before dropping the reference. If setFragment was never called, it
	 * draws nothing.
	 */
	public static class CustomMapFragment extends SupportMapFragment
	{
		private FragmentWalkMap fragmentWalkMap;
		
		public void setFragment(FragmentWalkMap fragmentWalkMap)
		{
			this.fragmentWalkMap = fragmentWalkMap;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			
			getMapAsync(new OnMapReadyCallback()
			{
				@Override
				public void onMapReady(final GoogleMap googleMap)
				{
					googleMap.getUiSettings().setMyLocationButtonEnabled(false);
					
					if(fragmentWalkMap != null)
					{
						fragmentWalkMap.startShowStepsThread();
						fragmentWalkMap = null;
					}
				}
			});
		}
	}
}
