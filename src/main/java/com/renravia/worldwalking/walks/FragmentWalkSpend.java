/*
 * Lets the user spend banked distance on one walk, chosen with a slider in steps, kilometres or
 * miles. On start it reads the walk id from its arguments, shows the spinner and requests the
 * user's stats. statsSucceeded saves the totals to Preferences, works out the spendable metres and
 * builds the slider. The confirm button sends the slider value and the unit's API label to
 * DistanceCalls.spendDistance. On success, stats are requested again so the slider reflects the
 * new balance, and the host WalksRouteActivity is told of the spend.
 */
package com.renravia.worldwalking.walks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.DistanceCalls;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.Distance;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.support.Codes;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Preferences;

import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class FragmentWalkSpend extends WWFragment {

    // data
    private long _id = -1; // id of the walk
    /**
     * Set in statsSucceeded to banked minus total distance. It stays 0 until stats arrive with
     * positive banked distance, so a slider built earlier (for example after a unit change) gets a
     * max of 0.
     */
    private int stepsToSpend = 0; // the distance (in metres) this user has to spend

    /**
     * Keeps the walk's local database row id in the arguments Bundle, which onActivityCreated
     * reads back and the framework keeps across fragment re-creation.
     */
    public static FragmentWalkSpend newInstance(long _id){

        FragmentWalkSpend f = new FragmentWalkSpend();
        Bundle b = new Bundle();
        b.putLong("_id", _id);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        return inflater.inflate(R.layout.fragment_walk_spend, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b = getArguments();
        _id = b.getLong("_id");

        // The spinner shown here is hidden again only by statsSucceeded or statsFailed.
        toggleLoading(true);
        UserCalls.stats(this, getActivity());

        getView().findViewById(R.id.buttonChangeUnit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStepsTypeSelector();
            }
        });
    }
    @Override
    public void applyFonts(){
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textTitle));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.buttonChangeUnit));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.buttonAdd));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.hasNoneBankedContainer));
    }
    /**
     * INVISIBLE rather than GONE keeps both views' layout space, so the screen does not jump while
     * loading.
     */
    private void toggleLoading(boolean isLoading){
        getView().findViewById(R.id.contentContainer).setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        getView().findViewById(R.id.progressBar).setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Callback from UserCalls.stats, both on first load and after each successful spend. It
     * returns early when the view is gone, because every step after that touches the view.
     */
    public void statsSucceeded(int totalDistanceMetres, int bankedDistanceMetres, int newNotifications){

        if(getView() == null) return;
        toggleLoading(false);

        // update the local preferences
        Preferences.setTotalDistance(getActivity(), totalDistanceMetres);
        Preferences.setBankedDistance(getActivity(), bankedDistanceMetres);

        // With zero or negative banked distance the slider is not rebuilt, and any earlier
        // stepsToSpend is kept.
        if(bankedDistanceMetres > 0){

            // set the amount of steps we have to spend
            stepsToSpend = bankedDistanceMetres - totalDistanceMetres;
            prepareSeekbar();
        }
        // The two containers follow the difference, not the banked value alone. Banked 3000 with
        // total 3000 shows the "none banked" container even though banked is positive.
        getView().findViewById(R.id.hasBankedContainer).setVisibility((bankedDistanceMetres - totalDistanceMetres) > 0 ? View.VISIBLE : View.INVISIBLE);
        getView().findViewById(R.id.hasNoneBankedContainer).setVisibility((bankedDistanceMetres - totalDistanceMetres) > 0 ? View.INVISIBLE : View.VISIBLE);
    }
    /**
     * When connected, the server's message is shown. Otherwise the generic no-connection handling
     * runs. Nothing is shown once the view is gone.
     */
    public void statsFailed(boolean connected, String message){

        if(getView() == null) return;
        toggleLoading(false);

        if(connected){
            showMessage(message);
        }
        else{
            noConnection();
        }
    }
    /**
     * The item order must match the switch indexes 0 to 2. After any choice the slider is rebuilt,
     * which resets its progress to 0, and the host's heading is refreshed through a cast to
     * WalksRouteActivity.
     */
    private void showStepsTypeSelector(){

        //define the items
        final String[] items = {"Steps", "Kilometres", "Miles"};

        new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch(item){
                            case 0:
                                Preferences.setStepsType(getActivity(), Preferences.StepsType.STEPS);
                                break;
                            case 1:
                                Preferences.setStepsType(getActivity(), Preferences.StepsType.KILOMETRES);
                                break;
                            case 2:
                                Preferences.setStepsType(getActivity(), Preferences.StepsType.MILES);
                                break;
                        }
                        // update the steps UI
                        prepareSeekbar();

                        // this will update the number of steps/km/miles in the heading text
                        ((WalksRouteActivity)getActivity()).updateCurrentDistanceText();
                    }
                }).show();
    }
    /**
     * Rebuilds title, slider range and confirm action for the current unit, so it can run again
     * whenever stats or the unit change.
     */
    private void prepareSeekbar() {

        // show the label for the steps to be spent
        ((TextView)getView().findViewById(R.id.textTitle)).setText("Spend " + Preferences.getStepsType(getActivity()).getStepsTypeLabel());

        // prepare the seekbar based on the number of steps we can spend
        final DiscreteSeekBar seekBar = (DiscreteSeekBar)getView().findViewById(R.id.seekBar);

        switch(Preferences.getStepsType(getActivity())){

            case STEPS:

                // Metres are scaled by Codes.METRES_TO_FOOTSTEPS and floored, so only whole steps
                // can be chosen.
                seekBar.setMax((int) Math.floor((double) stepsToSpend * Codes.METRES_TO_FOOTSTEPS) );
                break;

            case KILOMETRES:

                // Integer division runs before floor, so 2500 metres give a max of 2 and a partial
                // kilometre is never offered.
                seekBar.setMax((int) Math.floor(stepsToSpend / 1000) );
                break;

            case MILES:

                // Metres to miles, floored. For example, 2500 metres × 0.000621371192 ≈ 1.55,
                // which gives 1.
                seekBar.setMax((int) Math.floor((double) stepsToSpend * 0.000621371192));
                break;
        }

        // Progress returns to 0 on each rebuild, so a unit change drops any earlier selection.
        seekBar.setMin(0);
        seekBar.setProgress(0);

        // add / spend onclick listener for the confirm button
        getView().findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // only if there is a value > 0 on the seekbar
                if(seekBar.getProgress() > 0){

                    // Looks up the walk by its local row id to obtain walk.id, the id passed to
                    // the spend call.
                    Walk walk = DatabaseHelper.getInstance(getActivity()).getWalk(_id);
                    int walkId = walk.id;
                    int amountToSpend = seekBar.getProgress();
                    // The amount is in the chosen unit, and this API label tells the call which
                    // unit it is.
                    String stepsType = Preferences.getStepsType(getActivity()).getStepsTypeAPILabel();

                    // spend the chosen amount on this walk
                    DistanceCalls.spendDistance(FragmentWalkSpend.this, getActivity(), walkId, "android", amountToSpend, stepsType);
                    // The spinner stays up until spendDistanceFailed or the stats request made by
                    // spendDistanceSucceeded returns.
                    toggleLoading(true);
                }
                else {

                    showMessage("Please use the slider to choose some " + Preferences.getStepsType(getActivity()).getStepsTypeLabel().toLowerCase(Locale.getDefault()) + " first.");
                }
            }
        });
    }

    /**
     * Hides nothing itself; the repeated stats call clears the spinner and resizes the slider to
     * the new balance. The spent amount from the API is mapped into the current display unit,
     * without a unit suffix, for the toast.
     */
    public void spendDistanceSucceeded(Distance distance){

        if(getView() == null) return; // fragment not attached

        UserCalls.stats(this, getActivity());

        // show the spend toast
        String mappedDistance = String.valueOf(Helpers.apiDistanceToCurrentDisplayDistanceNoUnits(getActivity(), distance.distance, false));
        String toastMessage = mappedDistance + " spent";
        toast(toastMessage);

        // we need to show the latest steps count in the heading
        WalksRouteActivity activity = (WalksRouteActivity)getActivity();
        // The host must be a WalksRouteActivity; it receives the Distance to update its heading.
        activity.stepsSpent(distance);
    }
    /**
     * Clears the spinner, then shows the server's message when connected, or runs the shared
     * no-connection handling otherwise.
     */
    public void spendDistanceFailed(boolean connected, String message){

        if(getView() == null) {
            return; // fragment not attached
        }

        toggleLoading(false);

        if(connected){
            showMessage(message);
        }
        else{
            noConnection();
        }
    }
}
