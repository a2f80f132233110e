/*
 * Shows the user's total walked distance and the difference between the banked distance and that
 * total, both read from Preferences and formatted without units by Helpers. updateActivity runs
 * once when the activity is created and is public, so the values can be refreshed while the view
 * exists; after the view is gone it does nothing. When the banked figure exceeds the total, the
 * banked row gets an arrow and opens the steps screen through MainActivity.
 */
package com.renravia.worldwalking.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Preferences;

public class HomeFragment extends WWFragment {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.fragment_home, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		updateActivity();
	}

	@Override
	protected void applyFonts() {
		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textStepsWalkedValue));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textStepsWalkedLabel));
		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textStepsBankedValue));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textStepsBankedLabel));
		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textStepsBankedArrow));
	}
	
	public void updateActivity() {
		// Returning early without a view lets callers invoke this at any point in the lifecycle.
		if (getView() == null) return;
		
		int apiDistance = Preferences.getTotalDistance(getActivity());
		// The banked row shows banked minus total: a total of 1200 with 1500 banked formats 300
		// and enables the arrow, while 1200 banked formats 0 and disables it. Only this row passes
		// true as the formatter's last argument.
		int apiBankedDistance = Preferences.getBankedDistance(getActivity());
		
        ((TextView) getView().findViewById(R.id.textStepsWalkedValue)).setText(
        		Helpers.apiDistanceToCurrentDisplayDistanceNoUnits(getActivity(), apiDistance, false));
        ((TextView) getView().findViewById(R.id.textStepsWalkedLabel)).setText("Total " + Preferences
        		.getStepsType(getActivity()).getStepsTypeLabel() + " Walked");
        
    	((TextView) getView().findViewById(R.id.textStepsBankedValue)).setText(
    			Helpers.apiDistanceToCurrentDisplayDistanceNoUnits(getActivity(), apiBankedDistance - apiDistance, true));	
    	((TextView) getView().findViewById(R.id.textStepsBankedLabel)).setText(
    			Preferences.getStepsType(getActivity()).getStepsTypeLabel() + " Banked");
    		
    	// The arrow and the tap through to the steps screen are set up only when that difference
    	// is above zero, and removed again when it is not.
    	if (apiBankedDistance - apiDistance > 0) {
    		getView().findViewById(R.id.textStepsBankedArrow).setVisibility(View.VISIBLE);
    		getView().findViewById(R.id.textStepsBankedContainer).setOnClickListener(new View.OnClickListener() {
    			@Override public void onClick(View v) {
    				((MainActivity) getActivity()).showFragmentStepsSteps();
    			}
    		});
    	} else {
    		// INVISIBLE rather than GONE keeps the arrow's space, so the row layout does not
    		// shift.
    		getView().findViewById(R.id.textStepsBankedArrow).setVisibility(View.INVISIBLE);
    		getView().findViewById(R.id.textStepsBankedContainer).setOnClickListener(null);
    	}
	}
	
}
