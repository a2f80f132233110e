/*
 * Shows the route currently set in the local database: its title, distance, number of milestones,
 * number of participants and HTML description. It also draws the route on a Google map.
 * onActivityCreated fills the text views first and then calls prepareMap. When the child map is
 * ready, it calls startShowStepsThread once. That method runs showSteps on a background thread,
 * which builds the camera bounds and the line from the route field. Every change to the map is
 * posted back with runOnUiThread, because GoogleMap must be used on the main thread.
 */
package com.renravia.worldwalking.walks;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.renravia.worldwalking.data.Route;
import com.renravia.worldwalking.data.Step;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Logger;
import com.renravia.worldwalking.support.Preferences;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentWalkDescription extends WWFragment
{
	private Route route;
	private CustomMapFragment mapFragment;
	
	public static FragmentWalkDescription newInstance()
	{
		FragmentWalkDescription fragment = new FragmentWalkDescription();
		fragment.setArguments(new Bundle());
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_walk_description, container, false);
	}
	
	@Override
	public void applyFonts()
	{
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle1));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textInfo1));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textInfo2));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textInfo3));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle2));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textDescription));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		route = DatabaseHelper.getInstance(getActivity()).getSetRoute();
		
		displayRoute(route);
		
		prepareMap();
	}
	
	private void displayRoute(Route route)
	{
		// The number is bolded and followed by the lowercased label of the step type chosen in
		// Preferences; Html.fromHtml later turns the <b> tags into bold text.
		String distance = "<b>" + Helpers.apiDistanceToCurrentDisplayDistanceNoUnits(getActivity(), route.totalDistance, false) + "</b> " + Preferences.getStepsType(getActivity()).getStepsTypeLabel().toLowerCase(Locale.getDefault());
		String steps = "<b>" + route.steps.size() + "</b> milestones";
		// Only a count of exactly 1 reads "person"; 0 and every other count read "people".
		String totalUsers = "<b>" + route.totalUsers + "</b> " + (route.totalUsers == 1 ? "person" : "people") + " have participated in this walk"; 
		
		((TextView) getView().findViewById(R.id.textTitle1)).setText(route.title);
		((TextView) getView().findViewById(R.id.textInfo1)).setText(Html.fromHtml(distance));
		((TextView) getView().findViewById(R.id.textInfo2)).setText(Html.fromHtml(steps));
		((TextView) getView().findViewById(R.id.textInfo3)).setText(Html.fromHtml(totalUsers));
		
		TextView textDescription = ((TextView) getView().findViewById(R.id.textDescription));
		textDescription.setText(Html.fromHtml(route.description));
		// Without LinkMovementMethod, links in the HTML description would render but could not be
		// tapped.
		textDescription.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * The child map fragment calls startShowStepsThread once its map is ready. It replaces any map
	 * the child fragment manager restored, so maps do not pile up when the screen is recreated.
	 */
	private void prepareMap()
	{
		mapFragment = new CustomMapFragment();
		// The child fragment keeps this reference only until its map is ready, then calls back and
		// drops it.
		mapFragment.setFragment(this);
		
		FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.googleMapContainer, mapFragment);
		fragmentTransaction.commit();
	}
	
	private void startShowStepsThread()
	{
		// The ready callback arrives on the main thread, so the loop over the route's points is
		// moved to a new thread. Any exception it throws is logged and not rethrown.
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
		
		// The camera bounds cover only the milestone coordinates, not the points between them.
		// With no steps, build throws IllegalStateException, which the thread wrapper logs.
		for(Step step : route.steps)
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
					// Clearing first means a second run does not leave old markers and lines on
					// the map.
					googleMap.clear();
					
					// 60 is the padding in pixels kept between the bounds and the map edge.
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 60);
					googleMap.moveCamera(cameraUpdate);
				}
				catch(Exception e) { }
			}
		});
		
		//Colors
		final PolylineOptions stepLineNotWalked = new PolylineOptions();
		stepLineNotWalked.color(getResources().getColor(R.color.mapLineGrey));
		stepLineNotWalked.width(getResources().getDimension(R.dimen.googleMapLineWidthThin));
		
		//Combine latlngs
		ArrayList<Point> points = new ArrayList<Point>();
		
		for(final Step step : route.steps)
		{
			// Each marker is posted on its own. The posts run on the main thread in the order they
			// were made, after the camera move above.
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
			
			// Distances build up from the rounded milestone distance, for example 1200.6 becomes
			// 1201, and point distances of 50 and 30 then give 1251 and 1281. Here only the order
			// of the coordinates affects the drawing.
			int distanceSoFar = (int) Math.round(step.distanceSoFar);
			
			points.add(new Point(distanceSoFar, step.lat, step.lng));
			
			for(Point point : step.points)
			{
				distanceSoFar = distanceSoFar + point.distance;
				points.add(new Point(distanceSoFar, point.lat, point.lng));
			}
		}
		
		// The grey line runs through each milestone and then through that milestone's points, in
		// route order.
		for(Point point : points)
		{
			stepLineNotWalked.add(new LatLng(point.lat, point.lng));
		}
		
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					// The line is added in one post after all points are collected, because the
					// options object is filled on the background thread.
					googleMap.addPolyline(stepLineNotWalked);
				}
				catch(Exception e) { }
			}
		});
	}
	
	/**
	 * A map fragment that requests its own map when created, turns off the my-location button, and
	 * starts the parent's drawing once. The parent reference is set to null after use, so a later
	 * ready callback does nothing. An instance that never had setFragment called also does
	 * nothing.
	 */
	public static class CustomMapFragment extends SupportMapFragment
	{
		private FragmentWalkDescription fragmentWalkDescription;
		
		public void setFragment(FragmentWalkDescription fragmentWalkDescription)
		{
			this.fragmentWalkDescription = fragmentWalkDescription;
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
					
					if(fragmentWalkDescription != null)
					{
						fragmentWalkDescription.startShowStepsThread();
						fragmentWalkDescription = null;
					}
				}
			});
		}
	}
}
