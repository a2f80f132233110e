/*
 * Lets the user spend banked distance on one of their walks by picking a walk and an amount on a
 * slider. On start it hides the content and asks UserCalls.stats for the totals. statsSucceeded
 * stores those totals, works out the balance left to spend and sizes the slider in the unit stored
 * in Preferences. The add button sends the slider value, the chosen walk id and the unit label to
 * DistanceCalls.spendDistance. A successful spend fetches stats again, so the slider and the
 * parent StepsFragment's banked display follow the new balance. Changing the unit rebuilds the
 * slider from the same balance.
 */
package com.renravia.worldwalking.steps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.DistanceCalls;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.Distance;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.support.Codes;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Preferences;
import com.renravia.worldwalking.support.Preferences.StepsType;

import java.util.ArrayList;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class FragmentStepsSteps extends WWFragment {

    /**
     * Id of the chosen walk; it is -1 until the user picks one, and spending is refused while it
     * is -1.
     */
    private int walkId = -1;
    /**
     * Balance left to spend, set from banked minus total; the slider conversions treat it as
     * metres.
     */
    private int stepsToSpend = 0;

    //---------------------------------------------------------------------------------------------
    // Lifecycle
    //---------------------------------------------------------------------------------------------

    public static FragmentStepsSteps newInstance() {

        FragmentStepsSteps fragment = new FragmentStepsSteps();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_steps_steps, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The content stays hidden until statsSucceeded or statsFailed calls toggleLoading(false).
        toggleLoading(true);

        UserCalls.stats(this, getActivity());

        // Buttons
        getView().findViewById(R.id.textChooseWalk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Walks come from the cached user object and are read fresh on each click.
                ArrayList<Walk> walks = Main.getUser(getActivity()).walks;

                // With no walks there is nothing to spend on, so the picker is never shown.
                if (walks.size()==0) {
                    Helpers.showOneButtonDialog(getActivity(), "No Walks", "You can't spend steps until you've started a walk. You can choose a walk by visiting the walks section of the app.");
                    return;
                }

                String[] walkNames = new String[walks.size()];

                // Names are copied in list order, so the position clicked in the dialog maps back
                // to the same index.
                for (int count = 0; count < walks.size(); count++){
                    walkNames[count] = walks.get(count).title;
                }

                new AlertDialog.Builder(getActivity())
                        .setItems(walkNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Looks the walk up again by the clicked position, which relies on
                                // the list keeping its order while the dialog is open.
                                Walk walk = Main.getUser(getActivity()).walks.get(which);

                                // Stored for the add button's check and request; the button text
                                // shows the chosen title.
                                walkId = walk.id;
                                ((TextView)getView().findViewById(R.id.textChooseWalk)).setText(walk.title);

                            }
                        })
                        .show();

            }
        });

        getView().findViewById(R.id.buttonChangeUnit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStepsTypeSelector();
            }
        });

    }

    //---------------------------------------------------------------------------------------------
    // Views
    //---------------------------------------------------------------------------------------------

    @Override
    public void applyFonts() {
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textTitle));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.buttonChangeUnit));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.buttonAdd));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textChooseWalk));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.hasNoneBankedContainer));

    }

    private void toggleLoading(boolean value) {
        getView().findViewById(R.id.contentContainer).setVisibility(value ? View.INVISIBLE: View.VISIBLE);
        getView().findViewById(R.id.progressBar).setVisibility(value ? View.VISIBLE: View.INVISIBLE);
    }

    //---------------------------------------------------------------------------------------------
    // Calls
    //---------------------------------------------------------------------------------------------

    public void statsSucceeded(int totalDistance, int bankedDistance, int newNotifications) {
        if (getView() == null) return;

        toggleLoading(false);

        Preferences.setTotalDistance(getActivity(), totalDistance);
        Preferences.setBankedDistance(getActivity(), bankedDistance);

        // The slider is sized and the add button wired only when something is banked; otherwise
        // any earlier setup stays as it was.
        if (bankedDistance > 0) {

            // Example: banked 5000 and total 3000 leave 2000 to spend.
            stepsToSpend = bankedDistance - totalDistance;

            prepareSeekbar();
        }

        // Both panels are chosen from the same difference: a positive balance shows the slider
        // panel, and zero or less shows the nothing-banked panel.
        getView().findViewById(R.id.hasBankedContainer).setVisibility((bankedDistance - totalDistance) > 0 ? View.VISIBLE: View.INVISIBLE);
        getView().findViewById(R.id.hasNoneBankedContainer).setVisibility((bankedDistance - totalDistance) > 0 ? View.INVISIBLE: View.VISIBLE);

        ((StepsFragment)getParentFragment()).updateBankedDistance();
    }

    public void statsFailed(boolean error, String message) {
        if (getView() == null) return;

        toggleLoading(false);

        if (error){
            showMessage(message);
            return;
        }

        noConnection();
    }

    //---------------------------------------------------------------------------------------------
    // Steps Type
    //---------------------------------------------------------------------------------------------

    private void showStepsTypeSelector() {

        String[] options = new String[]{"Steps", "Kilometres", "Miles"};

        new AlertDialog.Builder(getActivity())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions match the options array: 0 is steps, 1 is kilometres and 2 is
                        // miles; any other index keeps the stored unit.
                        switch (which) {
                            case 0:
                                Preferences.setStepsType(getActivity(), StepsType.STEPS);
                                break;
                            case 1:
                                Preferences.setStepsType(getActivity(), StepsType.KILOMETRES);
                                break;

                            case 2:
                                Preferences.setStepsType(getActivity(), StepsType.MILES);
                                break;
                        }
                        ((StepsFragment)getParentFragment()).updateBankedDistance();
                        // Rebuilds the slider in the new unit, which also resets its position to
                        // 0.
                        prepareSeekbar();
                    }
                })
                .show();
    }

    //---------------------------------------------------------------------------------------------
    // Seekbar
    //---------------------------------------------------------------------------------------------

    private void prepareSeekbar() {

        ((TextView)getView().findViewById(R.id.textTitle)).setText("Spend " + Preferences.getStepsType(getActivity()).getStepsTypeLabel());

        final DiscreteSeekBar seekBar = (DiscreteSeekBar)getView().findViewById(R.id.seekBar);

        // The maximum is the balance converted into the stored unit and rounded down. With 2500
        // left, kilometres give 2500 / 1000 = 2 by integer division and miles give floor(2500 ×
        // 0.000621371192) = floor(1.553) = 1; steps use Codes.METRES_TO_FOOTSTEPS. A balance below
        // one whole unit gives a maximum of 0.
        switch (Preferences.getStepsType(getActivity())) {
            case STEPS:
                seekBar.setMax((int)Math.floor((double)stepsToSpend * Codes.METRES_TO_FOOTSTEPS));
                break;
            case KILOMETRES:
                seekBar.setMax(stepsToSpend / 1000);
                break;
            case MILES:
                // Metres to miles
                seekBar.setMax((int)Math.floor((double)stepsToSpend * 0.000621371192));
                break;
        }

        seekBar.setMin(0);

        // Progress returns to 0 each time the slider is rebuilt, so the user must pick an amount
        // again after a unit change or a new balance.
        seekBar.setProgress(0);

        // Replaces any earlier listener on the button, so the handler always reads the slider as
        // last built.
        getView().findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A zero amount is rejected before the walk check, so the slider message shows
                // first when both are missing.
                if (seekBar.getProgress() <= 0){
                    showMessage("Please use the slider to choose some " + Preferences.getStepsType(getActivity()).getStepsTypeLabel().toLowerCase(Locale.getDefault()) + " first.");
                    return;
                }

                if (walkId == -1) {
                    showMessage("Please choose a walk.");
                    return;
                }


                // The unit is read at click time, and it always matches the slider because
                // changing the unit rebuilds the slider.
                String stepsType = Preferences.getStepsType(getActivity()).getStepsTypeAPILabel();

                // The slider value is sent as a whole number in that unit, for example 2 with the
                // kilometres label; the reply arrives in spendDistanceSucceeded or
                // spendDistanceFailed.
                DistanceCalls.spendDistance(FragmentStepsSteps.this, getActivity(), walkId, "android", seekBar.getProgress(), stepsType);

                toggleLoading(true);
            }
        });
    }

    public void spendDistanceSucceeded(Distance distance) {

        if (getView() == null) return;

        // The spinner stays on here; the stats result restores the content and resizes the slider
        // for the lower balance.
        UserCalls.stats(this, getActivity());

        // Converts the server's distance into the current display unit, without a unit suffix.
        String distanceLabel = Helpers.apiDistanceToCurrentDisplayDistanceNoUnits(getActivity(), distance.distance, false);
        toast(distanceLabel + " spent");
    }

    public void spendDistanceFailed(boolean error, String message) {
        if (getView() == null) return;

        // A failure restores the content at once, because no stats call follows it as one does on
        // success.
        toggleLoading(false);

        if (error){
            showMessage(message);
            return;
        }

        noConnection();
    }
    
}
