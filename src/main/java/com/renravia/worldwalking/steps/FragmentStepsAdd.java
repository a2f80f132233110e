/*
 * Lets the user bank an amount of walking in the unit stored in Preferences, which is steps,
 * kilometres or miles. The add button parses the typed amount and asks for confirmation before it
 * calls DistanceCalls.bankDistance. That request reports back through bankDistanceSucceeded or
 * bankDistanceFailed. A success triggers UserCalls.stats, and its statsSucceeded stores the new
 * totals in Preferences and asks the parent StepsFragment to redraw its banked figure. The unit
 * picker writes the chosen StepsType to Preferences, and both the unit label and the next bank
 * request read it back from there.
 */
package com.renravia.worldwalking.steps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.DistanceCalls;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.Distance;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Preferences;
import com.renravia.worldwalking.support.Preferences.StepsType;

import java.util.Locale;

public class FragmentStepsAdd extends WWFragment {

    //---------------------------------------------------------------------------------------------
    // Static
    //---------------------------------------------------------------------------------------------

    public static FragmentStepsAdd newInstance() {

        FragmentStepsAdd fragment = new FragmentStepsAdd();

        // The Bundle carries no values; the fragment takes its unit from Preferences and its
        // totals from the server.
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    //---------------------------------------------------------------------------------------------
    // Life Cycle
    //---------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_steps_add, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listeners need the inflated view, which getView() returns only once onCreateView has
        // run.
        prepareButtons();

        // Shows the stored unit's label next to the input when the screen first opens.
        updateStepsType();
    }

    //---------------------------------------------------------------------------------------------
    // Views
    //---------------------------------------------------------------------------------------------

    @Override
    public void applyFonts() {
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textTitle));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.buttonChangeUnit));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.editAmount));
        Fonts.bariolLight(getActivity(), (TextView)getView().findViewById(R.id.textUnit));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.buttonAdd));
    }

    /**
     * Wires the unit button to the picker and the add button to the parse, confirm and bank flow.
     */
    private void prepareButtons() {

        getView().findViewById(R.id.buttonChangeUnit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStepsTypeSelector();
            }
        });

        getView().findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final EditText editDistance = (EditText)getView().findViewById(R.id.editAmount);

                final String distance = editDistance.getText().toString();

                try {
                    // The unit is read once here and captured by the dialog, so the amount shown
                    // for confirmation and the unit sent come from the same moment.
                    final StepsType type = Preferences.getStepsType(getActivity());

                    // An empty or non-numeric field makes parseFloat throw NumberFormatException,
                    // which the catch below turns into the "Enter Distance" dialog; nothing is
                    // sent in that case.
                    float value = Float.parseFloat(distance);

                    // Hide keyboard
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(editDistance.getWindowToken(), 0);

                    // Steps are sent as a whole number and distances keep their fraction. Typing
                    // 12.6 gives "13" for steps but "12.6" for kilometres, and typing 3 in
                    // kilometres gives "3.0".
                    final String saveValue = type ==  StepsType.STEPS ? String.valueOf(Math.round(value)): String.valueOf(value);

                    // Show confirmation
                    new AlertDialog.Builder(getActivity())
                    .setTitle("Are You Sure?")
                    .setMessage("Are you sure you want to add " + saveValue + " " + type.getStepsTypeLabel().toLowerCase(Locale.getDefault()) + "?")
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Sends the amount the dialog confirmed together with the API label of
                            // the unit that was read before the dialog opened.
                            DistanceCalls.bankDistance(FragmentStepsAdd.this, getActivity(), saveValue, type.getStepsTypeAPILabel());

                            dialog.dismiss();

                            // The form stays hidden behind the progress bar until
                            // bankDistanceSucceeded or bankDistanceFailed calls
                            // toggleLoading(false).
                            toggleLoading(true);
                        }
                    }).show();

                } catch (Exception e){
                    // Catches any exception from the try block, not just a bad number, and reports
                    // it as missing input.
                    Helpers.showOneButtonDialog(getActivity(), "Enter Distance", "Please enter the distance before adding steps.");
                }
            }
        });
    }

    /**
     * true hides the form and shows the spinner, and false does the reverse; the bank callbacks
     * set it back to false.
     */
    private void toggleLoading(boolean value) {
        getView().findViewById(R.id.contentContainer).setVisibility(value ? View.INVISIBLE: View.VISIBLE);
        getView().findViewById(R.id.progressBar).setVisibility(value ? View.VISIBLE: View.INVISIBLE);
    }

    //---------------------------------------------------------------------------------------------
    // Steps Type
    //---------------------------------------------------------------------------------------------

    private void updateStepsType() {
        // Reads the persisted unit so the label stays right after the picker changes it or the
        // fragment is recreated.
        StepsType type = Preferences.getStepsType(getActivity());

        ((TextView)getView().findViewById(R.id.textUnit)).setText(type.getStepsTypeLabel());
    }

    private void showStepsTypeSelector() {

        // The position of each label must match the case numbers in the switch below: index 0 is
        // steps, 1 is kilometres and 2 is miles.
        String[] options = new String[]{"Steps", "Kilometres", "Miles"};

        new AlertDialog.Builder(getActivity())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any other index leaves the stored unit unchanged, and the label is still
                        // refreshed.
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

                        updateStepsType();
                    }
                })
                .show();
    }

    //---------------------------------------------------------------------------------------------
    // Calls
    //---------------------------------------------------------------------------------------------

    public void bankDistanceSucceeded(Distance distance) {

        // The request may finish after the view is gone, so each callback returns early rather
        // than touch a null view.
        if (getView() == null) return;

        ((EditText)getView().findViewById(R.id.editAmount)).setText("");

        toggleLoading(false);

        // Refreshes the totals from the server; the answer arrives in statsSucceeded below.
        UserCalls.stats(this, getActivity());

        // Converts the server's distance value into the user's current display unit for the toast.
        String distanceLabel = Helpers.apiDistanceToCurrentDisplayDistance(getActivity(), distance.distance, false);
        toast(distanceLabel + " added");
    }

    public void bankDistanceFailed(boolean error, String message) {

        if (getView() == null) return;

        toggleLoading(false);

        // When error is true the server sent a message to show; when it is false the failure is
        // treated as a connection problem.
        if (error){
            showMessage(message);
            return;
        }

        noConnection();
    }

    public void statsSucceeded(int totalDistance, int bankedDistance, int newNotifications) {

        if (getView() == null) return;

        // The new totals are persisted before the parent is asked to refresh, so the stored
        // figures are current by the time it redraws.
        Preferences.setTotalDistance(getActivity(), totalDistance);
        Preferences.setBankedDistance(getActivity(), bankedDistance);

        ((StepsFragment)getParentFragment()).updateBankedDistance();
    }

    public void statsFailed(boolean error, String message) {

    }
    
}
