/*
 * Shows the activity feed for one walk, whose id arrives in the fragment arguments under "_id".
 * onActivityCreated loads the walk from the local database, passes this fragment to
 * RouteCalls.journeyActivities, and shows the loading state. Results are handled by the public
 * journeyActivitiesSucceeded and journeyActivitiesFailed methods. Both call toggleLoading and then
 * set the empty or error message. A pull-to-refresh clears the list and sends the same request
 * again, and the new results refill the existing adapter.
 */
package com.renravia.worldwalking.walks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.RouteCalls;
import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.UserActivity;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.home.ActivityAdapter;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

public class FragmentWalkActivity extends WWFragment
{
	private Walk walk;
	private ActivityAdapter activityAdapter;
	
	public static FragmentWalkActivity newInstance(long walkId)
	{
		FragmentWalkActivity fragment = new FragmentWalkActivity();
		
		Bundle data = new Bundle();
		data.putLong("_id", walkId);
		fragment.setArguments(data);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_walk_activity, container, false);
	}
	
	@Override
	public void applyFonts()
	{
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle));
		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textNoResults));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// walk.id is read from this record, so the database lookup must find the walk before the
		// request can start.
		walk = DatabaseHelper.getInstance(getActivity()).getWalk(getArguments().getLong("_id"));
		
		RouteCalls.journeyActivities(this, getActivity(), walk.id);
		// Not a refresh, so the progress bar is shown and the swipe layout and list are hidden
		// until a callback arrives.
		toggleLoading(true, false);
		
		
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The user can pull to refresh before the first response has created the adapter.
				if(activityAdapter != null)
				{
					// Clearing first means the page that addPage appends replaces the old entries
					// instead of being added after them.
					activityAdapter.clear();
				}
				
				RouteCalls.journeyActivities(FragmentWalkActivity.this, getActivity(), walk.id);
				// Passing refreshing true keeps the swipe layout visible, so its own spinner shows
				// instead of the central progress bar.
				toggleLoading(true, true);
			}
		});
	}
	
	private void toggleLoading(boolean loading, boolean refreshing)
	{
		// The progress bar shows only for a first load; with (true, true) the swipe layout stays
		// visible, and only the list is hidden.
		getView().findViewById(R.id.progressBar).setVisibility(loading && !refreshing ? View.VISIBLE : View.INVISIBLE);
		getView().findViewById(R.id.swipeRefreshLayout).setVisibility(loading && !refreshing ? View.INVISIBLE : View.VISIBLE);
		getView().findViewById(R.id.listView).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		// Always hidden here; the callbacks decide afterwards whether a message is needed.
		getView().findViewById(R.id.textNoResults).setVisibility(View.INVISIBLE);
		
		if(!loading)
		{
			((SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
		}
	}
	
	public void journeyActivitiesSucceeded(ArrayList<UserActivity> userActivities)
	{
		toggleLoading(false, false);
		
		// The first response creates and attaches the adapter; later responses, after a refresh
		// cleared it, go through addPage.
		if(activityAdapter == null)
		{
			activityAdapter = new ActivityAdapter(getActivity(), userActivities, ActivityAdapter.Format.JOURNEY_ACTIVITY);
			
			((ListView) getView().findViewById(R.id.listView)).setAdapter(activityAdapter);
		}
		else
		{
			activityAdapter.addPage(userActivities);
		}
		
		TextView textNoResults = (TextView) getView().findViewById(R.id.textNoResults);
		
		// The check uses the adapter's count, so it covers everything now in the adapter, not just
		// this response.
		if(activityAdapter.getCount() == 0)
		{
			textNoResults.setText("There has been no activity on this journey yet.");
			textNoResults.setVisibility(View.VISIBLE);
		}
		else
		{
			textNoResults.setVisibility(View.INVISIBLE);
		}
	}
	
	public void journeyActivitiesFailed(boolean connected, String message)
	{
		toggleLoading(false, false);
		
		TextView textNoResults = (TextView) getView().findViewById(R.id.textNoResults);
		// This text is shown on any failure, and the list stays empty until a pull succeeds.
		textNoResults.setText("There was an error, pull down to try again.");
		textNoResults.setVisibility(View.VISIBLE);
	}
}
