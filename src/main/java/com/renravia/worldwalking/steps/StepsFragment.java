/*
 * Hosts four step screens in one child container and switches between them from tab buttons,
 * sliding a marker view under the chosen tab. loadFragment is the entry point. The history, add
 * and spend tabs swap their child at once. The track tab first asks for fine-location permission,
 * then checks the device location settings, and only swaps in the tracking child on success or
 * after the user resolves the settings prompt, whose result arrives in onActivityResult.
 * currentTab and currentFragment are saved in onSaveInstanceState and restored in
 * onActivityCreated. The header also shows the banked distance read from preferences.
 */
package com.renravia.worldwalking.steps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Logger;
import com.renravia.worldwalking.support.PermissionsHelper;
import com.renravia.worldwalking.support.Preferences;

public class StepsFragment extends WWFragment{
	/**
	 * The tab is stored by its constant name because onActivityCreated reads it back with
	 * Tab.valueOf.
	 */
	public static StepsFragment newInstance(Tab startTab){
		StepsFragment fragment = new StepsFragment();
		Bundle args = new Bundle();
		args.putString("startTab", startTab.toString());
		fragment.setArguments(args);
		return fragment;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////// variables ////

	public enum Tab{
		NONE, HISTORY, ADD, SPEND, TRACK;

		/**
		 * Offsets are in dp from the centre, 80 dp apart, then converted to pixels and rounded;
		 * for example ADD at -40 dp on a density of 2 gives -80 px.
		 */
		public int getOffsetPixels(Context context){
			int dpOffset;
			switch(this){
				case HISTORY:
					dpOffset = -120;
					break;
				case ADD:
					dpOffset = -40;
					break;
				case SPEND:
					dpOffset = 40;
					break;
				case TRACK:
					dpOffset = 120;
					break;
				case NONE:
				default:
					dpOffset = 0;
			}
			return Math.round(DrawHelper.dpToPixels(context, dpOffset));
		}
	}
	/**
	 * Starting at NONE makes the first updateTab jump without animating and keeps loadFragment's
	 * equality guard from skipping the first load.
	 */
	private Tab currentTab = Tab.NONE;
	private WWFragment currentFragment;

	/**
	 * Lets onActivityResult recognise the return from the location-settings resolution dialog.
	 */
	private static final int LOCATION_SETTINGS_REQUEST_CODE = 1;

	/**
	 * Lifecycle **
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.fragment_steps, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// Buttons can be wired here because onCreateView has already returned the view.
		prepareButtons();

		// retain the current tab when moving to another fragment
		if(savedInstanceState != null){
			// On restore the marker moves from NONE with zero duration, and the saved child is put
			// back into the container.
			updateTab(Tab.valueOf(savedInstanceState.getString("currentTab")));
			currentFragment = (WWFragment) getChildFragmentManager().getFragment
				(savedInstanceState, "currentFragment");
			getChildFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, currentFragment)
				.commit();
		}else if(getArguments() != null && getArguments().containsKey("startTab")){
			// A start tab of NONE loads nothing, since loadFragment returns at once while
			// currentTab is still NONE.
			loadFragment(Tab.valueOf(getArguments().getString("startTab")));
		}else{
			loadFragment(Tab.HISTORY);
		}

		updateBankedDistance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		// retain the current tab when moving to another fragment
		outState.putString("currentTab", currentTab.toString());
		getChildFragmentManager().putFragment(outState, "currentFragment", currentFragment);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any other result, such as the user cancelling, leaves the previous tab and child in
		// place.
		if(requestCode == LOCATION_SETTINGS_REQUEST_CODE && resultCode == Activity.RESULT_OK){
			updateTab(Tab.TRACK);
			currentFragment =  FragmentStepsTrack.newInstance();
			getChildFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, currentFragment)
				.commit();
		}
	}

	@Override
	protected void applyFonts(){
		Fonts.bariolLight(getActivity(),
			(TextView) getView().findViewById(R.id.textStepsBankedValue));
		Fonts.bariolRegular(getActivity(),
			(TextView) getView().findViewById(R.id.textStepsBankedLabel));
	}

	/**
	 * Private **
	 */

	private void prepareButtons(){
		getView().findViewById(R.id.tabHistory).setOnClickListener(view -> {
			loadFragment(Tab.HISTORY);
		});
		getView().findViewById(R.id.tabAdd).setOnClickListener(view -> {
			loadFragment(Tab.ADD);
		});
		getView().findViewById(R.id.tabSpend).setOnClickListener(view -> {
			loadFragment(Tab.SPEND);
		});
		getView().findViewById(R.id.tabTrack).setOnClickListener(view -> {
			loadFragment(Tab.TRACK);
		});
	}

	/**
	 * Shows banked minus total, formatted without units; for example banked 5000 and total 3000
	 * display as 2000.
	 */
	public void updateBankedDistance(){
		int totalDistance = Preferences.getTotalDistance(getActivity());
		int bankedDistance = Preferences.getBankedDistance(getActivity());
		((TextView) getView().findViewById(R.id.textStepsBankedValue))
			.setText(Helpers.apiDistanceToCurrentDisplayDistanceNoUnits(
				getActivity(), bankedDistance - totalDistance, true));
		((TextView) getView().findViewById(R.id.textStepsBankedLabel))
			.setText(Preferences.getStepsType(getActivity()).getStepsTypeLabel() + " Banked");
	}

	private void updateTab(Tab newTab){
		TranslateAnimation tabArrowAnimation = new TranslateAnimation(
			currentTab.getOffsetPixels(getActivity()),
			newTab.getOffsetPixels(getActivity()), 0, 0);
		// setFillAfter below keeps the marker at its end offset after the animation finishes.
		tabArrowAnimation.setDuration(currentTab != Tab.NONE ? 240 : 0);
		tabArrowAnimation.setInterpolator(new DecelerateInterpolator());
		tabArrowAnimation.setFillAfter(true);
		getView().findViewById(R.id.viewTabMarker).startAnimation(tabArrowAnimation);
		currentTab = newTab;
	}

	public void loadFragment(Tab tab){
		// Tapping the active tab again does nothing, so the child is not recreated.
		if(tab == currentTab) return;
		switch(tab){
			case HISTORY:
				currentFragment = FragmentStepsHistory.newInstance();
				updateTab(tab);
				break;
			case ADD:
				currentFragment = FragmentStepsAdd.newInstance();
				updateTab(tab);
				break;
			case SPEND:
				currentFragment = FragmentStepsSteps.newInstance();
				updateTab(tab);
				break;
			// currentTab stays unchanged until the settings check succeeds, so tapping Track again
			// reruns the whole permission and settings flow.
			case TRACK: // this only opens the fragment if permission has been granted
				permissionsHelper.handlePermissionFragment(this,
					Manifest.permission.ACCESS_FINE_LOCATION,
					new PermissionsHelper.PermissionsHandlerListener(){
						@Override
						public void permissionAccepted(boolean alreadyGranted){
							checkLocationSettingsAndOpenTrackingFragment();
						}

						@Override
						public void permissionDenied(){
							permissionsHelper.showPermissionDeniedDialog(Manifest.permission_group.LOCATION);
						}
					});
				// Returning here skips the shared commit below, because the tracking child is
				// swapped in asynchronously by the settings callbacks.
				return;
		}
		getChildFragmentManager().beginTransaction()
			.replace(R.id.fragmentContainer, currentFragment)
			.commit();
	}

	// this is the pro method of seeing if locations settings are correct and triggering
	// intent to turn them on if it fails
	private void checkLocationSettingsAndOpenTrackingFragment(){
		// Priority and intervals match the request TrackerService makes, so the check covers the
		// same request the tracker will use.
		LocationRequest mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(5000);
		mLocationRequest.setFastestInterval(1000);
		mLocationRequest.setMaxWaitTime(5000);

		SettingsClient client = LocationServices.getSettingsClient(getActivity());
		Task<LocationSettingsResponse> task = client.checkLocationSettings(
			new LocationSettingsRequest.Builder()
				.addLocationRequest(mLocationRequest)
				.build());
		// Listeners are tied to the activity, so they are dropped if it stops before the check
		// completes.
		task.addOnSuccessListener(getActivity(), locationSettingsResponse -> {
			updateTab(Tab.TRACK);
			currentFragment =  FragmentStepsTrack.newInstance();
			getChildFragmentManager().beginTransaction()
				.replace(R.id.fragmentContainer, currentFragment)
				.commit();
		});

		task.addOnFailureListener(getActivity(), e -> {
			// Only resolvable failures are handled; they open the system prompt through the
			// fragment so the answer comes back to onActivityResult. Other failures leave the
			// current tab unchanged.
			if(e instanceof ResolvableApiException){
				ResolvableApiException resolvable = (ResolvableApiException) e;
				try{
					startIntentSenderForResult(resolvable.getResolution().getIntentSender(),
						LOCATION_SETTINGS_REQUEST_CODE,
						null, 0, 0, 0, null);
				}catch(IntentSender.SendIntentException sendEx){
					Logger.error(sendEx);
				}
			}
		});
	}

}
