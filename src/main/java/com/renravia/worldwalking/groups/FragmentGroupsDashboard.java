/*
 * Shows a group's summary figures that were passed in as fragment arguments. newInstance packs
 * them into a Bundle, onActivityCreated reads them back once the view exists, and
 * displayGroupInformation writes them into the layout's text views. No network call is made, so
 * each value shown must come from the caller of newInstance. applyFonts gives the title and figure
 * views the same regular face.
 */
package com.renravia.worldwalking.groups;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;

public class FragmentGroupsDashboard extends WWFragment {
    /**
     * The step total is stored under the key "totalDistance", and onActivityCreated reads that
     * same key, so the two places must change together if the key is renamed.
     */
    public static FragmentGroupsDashboard newInstance(String groupFormed, double totalSteps, int totalWalks, int totalMembers,
                                                      String location, String description) {
        FragmentGroupsDashboard fragment = new FragmentGroupsDashboard();

        Bundle args = new Bundle();
        args.putString("groupFormed", groupFormed);
        args.putDouble("totalDistance", totalSteps);
        args.putInt("totalWalks", totalWalks);
        args.putInt("totalMembers", totalMembers);
        args.putString("location", location);
        args.putString("description", description);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups_dashboard, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The view inflated in onCreateView exists by now, so the getView() lookups in
        // displayGroupInformation find their views. getArguments() is non-null only for fragments
        // built through newInstance.
        super.onActivityCreated(savedInstanceState);

        displayGroupInformation(getArguments().getString("groupFormed"),
                getArguments().getDouble("totalDistance"),
                getArguments().getInt("totalWalks"),
                getArguments().getInt("totalMembers"),
                getArguments().getString("location"),
                getArguments().getString("description"));
    }

    @Override
    public void applyFonts() {
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle1));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle2));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textGroupDistance));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textGroupMap));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textGroupMembers));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textGroupGlobe));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textFormed));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textDescription));
    }

    /**
     * Counts choose singular or plural by equality with 1, so 1 gives "1 walk" and 0 gives "0
     * walks". Every field but groupFormed goes through Html.fromHtml, so markup in location or
     * description is rendered rather than shown as literal text.
     */
    private void displayGroupInformation(String groupFormed, double totalSteps, int totalWalks, int totalMembers,
                                         String location, String description) {
        ((TextView) getView().findViewById(R.id.textGroupDistance)).setText( Html.fromHtml(Helpers.addCommas(totalSteps) + " steps"));
        ((TextView) getView().findViewById(R.id.textGroupMap)).setText(Html.fromHtml(totalWalks + (totalWalks == 1 ? " walk" : " walks")));
        ((TextView) getView().findViewById(R.id.textGroupMembers)).setText(Html.fromHtml(totalMembers + (totalMembers == 1 ? " Member" : " Members")));
        ((TextView) getView().findViewById(R.id.textGroupGlobe)).setText(Html.fromHtml(location));
        ((TextView) getView().findViewById(R.id.textFormed)).setText(groupFormed);
        ((TextView) getView().findViewById(R.id.textDescription)).setText(Html.fromHtml(description));
    }


}
