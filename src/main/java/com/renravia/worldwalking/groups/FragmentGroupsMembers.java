/*
 * Shows a group's member list, with the member count in the title. onActivityCreated reads
 * groupId, requests the group through GroupCalls and shows the spinner. groupSucceeded or
 * groupFailed then hide the spinner and either fill the list or report the error.
 */
package com.renravia.worldwalking.groups;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.GroupCalls;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.support.Fonts;

public class FragmentGroupsMembers extends WWFragment {
    private int groupId = -1;

    public static FragmentGroupsMembers newInstance(int groupId) {
        FragmentGroupsMembers fragment = new FragmentGroupsMembers();

        Bundle args = new Bundle();
        args.putInt("groupId", groupId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups_members, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        groupId = getArguments().getInt("groupId");

        GroupCalls.group(this, getActivity(), groupId);
        toggleLoading(true);
    }

    @Override
    public void applyFonts() {
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle));
        Fonts.bariolBold(getActivity(), (TextView) getView().findViewById(R.id.textMember));
        Fonts.bariolBold(getActivity(), (TextView) getView().findViewById(R.id.textStepCount));

    }

    /**
     * INVISIBLE keeps the space of both views in the layout while the spinner and the list swap.
     */
    private void toggleLoading(boolean loading) {
        getView().findViewById(R.id.progressBar).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        getView().findViewById(R.id.listView).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The title count comes from group.users.size(), so a group with three users reads "Members
     * (3)". The same list backs the MembersAdapter.
     */
    public void groupSucceeded(Group group) {
        toggleLoading(false);

        ((TextView) getView().findViewById(R.id.textTitle)).setText("Members (" + group.users.size() + ")");

        MembersAdapter adapter = new MembersAdapter(getActivity(), group.users);
        ((ListView) getView().findViewById(R.id.listView)).setAdapter(adapter);
    }

    /**
     * A server message is shown as given; without one the failure is reported as no connection. No
     * adapter is set in this case.
     */
    public void groupFailed(boolean hasServerMessage, String message) {
        toggleLoading(false);
        if (hasServerMessage)
            showMessage(message);
        else
            noConnection();
    }
}
