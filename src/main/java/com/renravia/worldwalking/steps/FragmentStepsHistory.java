/*
 * Shows the user's recent distance records as a list, fetched from the server page by page through
 * DistanceCalls.getRecentDistance. The first fetch starts in onActivityCreated. Its result either
 * reveals an empty-state panel, whose button switches the parent StepsFragment to the add tab, or
 * builds the list adapter. A later page, with page above zero, appends to the same list and
 * adapter instead of replacing them. toggleLoading swaps the spinner and the list around each
 * request.
 */
package com.renravia.worldwalking.steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.DistanceCalls;
import com.renravia.worldwalking.data.Distance;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

public class FragmentStepsHistory extends WWFragment {

    /**
     * Page index sent with each request; at 0 the list and adapter are created afresh.
     */
    private int page = 0;
    /**
     * Set once a page comes back empty.
     */
    private boolean lastPage = false;
    /**
     * Records gathered so far; null until the first page's result creates it, and appended to
     * after that.
     */
    private ArrayList<Distance> allDistances;
    private DistanceAdapter distanceAdapter;

    //---------------------------------------------------------------------------------------------
    // Lifecycle
    //---------------------------------------------------------------------------------------------

    public static FragmentStepsHistory newInstance() {

        FragmentStepsHistory fragment = new FragmentStepsHistory();

        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_steps_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prepareFonts();
        prepareButtons();
        getNextPage();
    }

    //---------------------------------------------------------------------------------------------
    // Views
    //---------------------------------------------------------------------------------------------

    @Override
    public void applyFonts() {
    }

    private void prepareFonts() {
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textNoDistance1));
        Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.buttonAddSteps));
    }

    private void prepareButtons() {
        getView().findViewById(R.id.buttonAddSteps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StepsFragment)getParentFragment()).loadFragment(StepsFragment.Tab.ADD);
            }
        });
    }

    /**
     * Starts the request and shows the spinner; the result arrives in getRecentDistanceSucceeded
     * or getRecentDistanceFailed.
     */
    private void getNextPage() {
        DistanceCalls.getRecentDistance(this, getActivity(), page);
        toggleLoading(true);
    }

    private void toggleLoading(boolean value) {
        getView().findViewById(R.id.progressBar).setVisibility(value ? View.VISIBLE: View.INVISIBLE);
        getView().findViewById(R.id.listView).setVisibility(value ? View.INVISIBLE: View.VISIBLE);
        // The empty-state panel is hidden on every toggle, so a caller that needs it must show it
        // after calling this, as the success handler does.
        getView().findViewById(R.id.noDistancesContainer).setVisibility(View.INVISIBLE);
    }

    //---------------------------------------------------------------------------------------------
    // Calls
    //---------------------------------------------------------------------------------------------

    public void getRecentDistanceSucceeded(ArrayList<Distance> gottenDistance) {

        // Callbacks may arrive after the view is destroyed; returning here avoids touching a null
        // view.
        if (getView() == null) return;

        toggleLoading(false);

        // An empty first page means the user has no records, so the panel is shown and no adapter
        // is built.
        if (page==0 && gottenDistance.size() == 0) {
            getView().findViewById(R.id.noDistancesContainer).setVisibility(View.VISIBLE);
            return;
        }

        if (page == 0) {
            allDistances = new ArrayList<>();
            allDistances.addAll(gottenDistance);

            distanceAdapter = new DistanceAdapter(getActivity(), allDistances);
            ((ListView)getView().findViewById(R.id.listView)).setAdapter(distanceAdapter);
        } else {
            allDistances.addAll(gottenDistance);

            distanceAdapter.addAll(gottenDistance);
        }

        // An empty later page marks the end of the history.
        if (gottenDistance.size() == 0) lastPage = true;
    }

    public void getRecentDistanceFailed(boolean error, String message) {

        if (getView() == null) return;

        toggleLoading(false);

        // When error is true the server sent a message to show; otherwise the failure is treated
        // as no connection.
        if (error){
            showMessage(message);
            return;
        }

        noConnection();
    }
    
}
