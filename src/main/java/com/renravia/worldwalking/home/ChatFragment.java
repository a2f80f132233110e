/*
 * Lists the user's group chats. The user's groups are requested when the activity is created and
 * again on each pull-to-refresh. userGroupsSucceeded keeps only groups with at least one message,
 * sets a new adapter on the list, and opens a group's chat screen through MainActivity when a row
 * is tapped. Both callbacks end loading through toggleLoading and then show a no-results text for
 * an empty list or for an error.
 */
package com.renravia.worldwalking.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

public class ChatFragment extends WWFragment {

	/**
	 * Replaced by a new adapter on each successful load, and null until the first one.
	 */
	private GroupMessagesAdapter groupMessagesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_chat, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		UserCalls.userGroups(this, getActivity());
		toggleLoading(true, false);

		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				// Clearing first empties the visible list while the refresh runs. On the first
				// load no adapter exists yet, so there is nothing to clear.
				if (groupMessagesAdapter != null)
					groupMessagesAdapter.clear();

				UserCalls.userGroups(ChatFragment.this, getActivity());
				// With refreshing true the swipe layout stays visible with its own spinner, and
				// the full-screen progress bar stays hidden.
				toggleLoading(true, true);
			}
		});
	}

	@Override
	protected void applyFonts() {

		Fonts.bariolLight(getActivity(), (TextView)getView().findViewById(R.id.textTitle));
		Fonts.bariolLight(getActivity(), (TextView)getView().findViewById(R.id.textNoResults));
	}

	/**
	 * The list is hidden during any load, and the swipe layout too unless it shows its own spinner
	 * for a refresh. The no-results text is always hidden here, and the callbacks show it again
	 * when needed.
	 */
	private void toggleLoading(boolean loading, boolean refreshing) {

		// The progress bar shows only for loading without refreshing. Loading with refreshing
		// hides it, and so does a finished load.
		getView().findViewById(R.id.progressBar).setVisibility((!loading || refreshing) ?
				View.INVISIBLE : View.VISIBLE);
		getView().findViewById(R.id.swipeRefreshLayout).setVisibility(loading && !refreshing ? View.INVISIBLE : View.VISIBLE);
		getView().findViewById(R.id.listView).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		getView().findViewById(R.id.textNoResults).setVisibility(View.INVISIBLE);

		// Once a load ends, whether it succeeded or failed, this stops the pull-to-refresh
		// spinner.
		if (!loading)
			((SwipeRefreshLayout)getView().findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
	}

	public void userGroupsSucceeded(int count, ArrayList<Group> allGroups) {

		// Drops the result if the fragment's view is already gone.
		if (getView() == null)
			return;

		toggleLoading(false, false);

		// Groups with no messages are left out, so the empty-list text also shows when every one
		// of the user's groups has no messages.
		ArrayList<Group> groups = new ArrayList<>();
		for (Group group : allGroups)
			if (group.messages.size() > 0)
				groups.add(group);

		ListView listView = (ListView)getView().findViewById(R.id.listView);
		groupMessagesAdapter = new GroupMessagesAdapter(getActivity(), groups);
		listView.setAdapter(groupMessagesAdapter);
		// The tapped row's group id and title are read from the current adapter and passed to the
		// hosting activity, which is cast to MainActivity.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				((MainActivity)getActivity()).loadChatGroupFragment(
						groupMessagesAdapter.getItem(position).id,
						groupMessagesAdapter.getItem(position).title);
			}
		});

		TextView textNoResults = (TextView)getView().findViewById(R.id.textNoResults);
		if (groupMessagesAdapter.getCount() == 0) {
			textNoResults.setText("You have no active chats.");
			textNoResults.setVisibility(View.VISIBLE);
		} else
			textNoResults.setVisibility(View.INVISIBLE);
	}

	public void userGroupsFailed(boolean hadResponse, String message) {

		if (getView() == null)
			return;

		toggleLoading(false, false);

		// The list keeps whatever it showed before, which is empty after a refresh cleared it.
		// Pulling down runs userGroups again.
		TextView textNoResults = (TextView)getView().findViewById(R.id.textNoResults);
		textNoResults.setText("There was an error, pull down to try again.");
		textNoResults.setVisibility(View.VISIBLE);
	}
}
