/*
 * Lists the user's notifications in pages, using ActivityAdapter in its ACTIVITY format. Requests
 * go through UserCalls.notifications, and results come back to notificationsSucceeded or
 * notificationsFailed. loadingPage and morePages decide whether reaching the bottom asks for
 * another page. A pull to refresh clears the adapter, resets the page counter and shows the swipe
 * spinner instead of the centre progress bar.
 */
package com.renravia.worldwalking.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.UserActivity;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.ui.BottomCallbackListView;
import com.renravia.worldwalking.ui.BottomListViewListener;

import java.util.ArrayList;

public class NotificationsFragment extends WWFragment implements BottomListViewListener {
	
	private ActivityAdapter activityAdapter;
	/**
	 * True while a request is pending; onScrollReachedBottom sends nothing until a success or
	 * failure clears it.
	 */
	private boolean loadingPage = false;
	/**
	 * Set from each result: false after an empty page, which stops scroll-triggered loads until a
	 * refresh.
	 */
	private boolean morePages = true;
	/**
	 * Page number sent by onScrollReachedBottom; it starts at 1, each success adds one, and a
	 * refresh puts it back to 1. The first load and a refresh send 0 rather than this value.
	 */
	private int page = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    return inflater.inflate(R.layout.fragment_notifications, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		loadingPage = true;
		UserCalls.notifications(this, getActivity(), 0);
		toggleLoading(true, false);
		
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override public void onRefresh() {
				if (activityAdapter != null) activityAdapter.clear();
				page = 1;
				UserCalls.notifications(NotificationsFragment.this, getActivity(), 0);
				loadingPage = true;
				toggleLoading(true, true);
			}
		});		
		
	}
	
	@Override
	protected void applyFonts() {
		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textTitle));
		Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textNoResults));
	}
	
	/**
	 * toggleLoading(true, false) shows only the centre progress bar; toggleLoading(true, true)
	 * keeps the swipe layout visible with its spinner; either way the list is hidden. The
	 * no-results text is always hidden here and shown again by the callers.
	 */
	private void toggleLoading(boolean loading, boolean isRefreshLoading) {
		getView().findViewById(R.id.progressBar).setVisibility(loading && !isRefreshLoading ? View.VISIBLE : View.INVISIBLE);
		getView().findViewById(R.id.swipeRefreshLayout).setVisibility(loading && !isRefreshLoading ? View.INVISIBLE : View.VISIBLE);
		getView().findViewById(R.id.listView).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		getView().findViewById(R.id.textNoResults).setVisibility(View.INVISIBLE);
		if (!loading) {
			((SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
		}
	}
	
	public void notificationsSucceeded(ArrayList<UserActivity> userActivities) {
		// A result can arrive after the view is destroyed, so this returns before any view is
		// touched.
		if (getView() == null) return;
		
		toggleLoading(false, false);
		loadingPage = false;
		page++;
		morePages = userActivities.size() > 0;

		// The adapter is built on the first result and reused after a refresh, since a refresh
		// only clears it.
		if (activityAdapter == null) {
			BottomCallbackListView listView = (BottomCallbackListView) getView().findViewById(R.id.listView);
			listView.setAdapter(activityAdapter = new ActivityAdapter(getActivity(), userActivities, ActivityAdapter.Format.ACTIVITY));
			listView.setBottomListViewListener(this);
		} else {
			activityAdapter.addPage(userActivities);
		}
		
		TextView noResults = (TextView) getView().findViewById(R.id.textNoResults);
		// The empty message is shown only when an empty page leaves no rows at all; an empty later
		// page keeps the earlier rows.
		if (!morePages && activityAdapter.getCount() == 0) {
			noResults.setText("You have no notifications.");
			noResults.setVisibility(View.VISIBLE);
		} else {
			noResults.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Keeps page, morePages and the rows unchanged and clears loadingPage, so reaching the bottom
	 * again repeats the same request, and a pull to refresh starts over.
	 */
	public void notificationsFailed(boolean hadResponse, String message) {
		if (getView() == null) return;
		
		toggleLoading(false, false);
		loadingPage = false;
		
		TextView noResults = (TextView) getView().findViewById(R.id.textNoResults);
		noResults.setText("There was an error, pull down to try again.");
		noResults.setVisibility(View.VISIBLE);
	}

	@Override
	public void onScrollReachedBottom() {
		if (!loadingPage && morePages) {
			loadingPage = true;
			UserCalls.notifications(this, getActivity(), page);
		}
	}
	
}
