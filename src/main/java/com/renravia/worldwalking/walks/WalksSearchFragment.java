/*
 * Lists routes matching a text query and a distance range, fetched page by page. On start it asks
 * ConfigCalls for the distance bounds; distancesSucceeded builds nine filter choices from them and
 * requests the first page with an empty query. The search button and reaching the bottom of the
 * list both call RouteCalls.routes, with an offset of 0 or the number of routes already loaded.
 * The loadingPage and searchPending flags stop requests from overlapping. Tapping a route opens
 * WalksRouteActivity in browsing mode.
 */
package com.renravia.worldwalking.walks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.ConfigCalls;
import com.renravia.worldwalking.api.RouteCalls;
import com.renravia.worldwalking.data.Route;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.ui.BottomCallbackListView;
import com.renravia.worldwalking.ui.BottomListViewListener;

import java.util.ArrayList;

public class WalksSearchFragment extends WWFragment implements RoutesAdapter.RoutesAdapterListener, BottomListViewListener {

	/**
	 * A page shorter than this tells routesSucceeded that no further pages exist.
	 */
	private static final int PAGE_SIZE = 12;

	/**
	 * Defaults until distancesSucceeded replaces them; they are shown divided by 1000 as km, so
	 * 2200 reads 2.2 km.
	 */
	private int minDistance = 2200;
	private int maxDistance = 54899900;
	private GoogleApiClient googleApiClient;
	private RoutesAdapter routesAdapter;
	private float[] distances;
	/**
	 * True while a routes or distances request is out; toggleLoading sets it, and so does
	 * onScrollReachedBottom, which does this without hiding the list.
	 */
	private boolean loadingPage = false;
	/**
	 * Set when search is pressed while a page is on its way. That page belongs to the old query, so
	 * its answer is dropped and the search is sent then.
	 */
	private boolean searchPending = false;

	/**
	 * Cleared in place for a new search and appended to for each page; displayRoutes gives it to
	 * the adapter.
	 */
	private ArrayList<Route> routes = new ArrayList<Route>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_walks_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prepareButtons();
		// The loading flag is set, so a search pressed before the first page arrives is held in
		// searchPending.
		ConfigCalls.distances(this, getActivity());
		toggleLoading(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (googleApiClient != null) {
			googleApiClient.connect();
		}
	}

	@Override
	public void onStop() {
		if (googleApiClient != null) {
			googleApiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	protected void applyFonts() {
		Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textTotalWalks));
		Fonts.bariolLightItalic(getActivity(), (TextView)getView().findViewById(R.id.editTextSearch));
		Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textViewMinDistance));
		Fonts.bariolRegular(getActivity(), (TextView)getView().findViewById(R.id.textViewMaxDistance));
	}

	private void prepareButtons() {
		((Button)getView().findViewById(R.id.buttonSearch)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText editText = (EditText)getView().findViewById(R.id.editTextSearch);

				// The list is emptied at once, and the adapter may request pages again.
				routes.clear();
				if (routesAdapter != null) {
					routesAdapter.setMorePages(true);
				}
				// With a request already out, the search is deferred until routesSucceeded drops
				// that response.
				if (loadingPage) searchPending = true;
				else RouteCalls.routes(WalksSearchFragment.this, getActivity(), editText.getText().toString(), minDistance, maxDistance, 0, PAGE_SIZE);
				toggleLoading(true);

				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
		});
	}

	private void prepareDistanceFilters(int minDistance, int maxDistance) {
		updateDistanceFilters();
		// Builds nine values evenly spaced from min to max, both included. For min 2200 and max
		// 10200 each step is 1000, giving 2200, 3200 and so on up to 10200.
		distances = new float[9];
		String[] options = new String[9];
		for (int i = 0; i < distances.length; i++) {
			distances[i] = minDistance + ((maxDistance - minDistance) * ((float)i / (float)(distances.length - 1)));
			options[i] = String.format("%.1f", distances[i] / 1000) + " km";
		}
		TextView textViewMinDistance = (TextView)getView().findViewById(R.id.textViewMinDistance);
		TextView textViewMaxDistance = (TextView)getView().findViewById(R.id.textViewMaxDistance);
		textViewMinDistance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(getActivity())
					.setItems(options, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int index) {
							// Choosing a value only updates the label; it takes effect with the
							// next search or page request.
							WalksSearchFragment.this.minDistance = getDistanceFilterValue(index);
							updateDistanceFilters();
						}
					})
					.show();
			}
		});
		textViewMaxDistance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(getActivity())
					.setItems(options, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int index) {
							WalksSearchFragment.this.maxDistance = getDistanceFilterValue(index);
							updateDistanceFilters();
						}
					})
					.show();
			}
		});
	}

	private int getDistanceFilterValue(int index) {
		return Math.round(distances[index]);
	}

	private void updateDistanceFilters() {
		((TextView)getView().findViewById(R.id.textViewMinDistance)).setText("Min. Distance: " + String.format("%.1f", minDistance / 1000f) + " km");
		((TextView)getView().findViewById(R.id.textViewMaxDistance)).setText("Max. Distance: " + String.format("%.1f", maxDistance / 1000f) + " km");
	}

	private void toggleLoading(boolean loading) {
		loadingPage = loading;
		getView().findViewById(R.id.progressBar).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		getView().findViewById(R.id.listView).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * The adapter and bottom-scroll listener are created with the first results, which is why the
	 * earlier setMorePages calls check for null.
	 */
	private void displayRoutes() {
		if (routesAdapter == null) {
			BottomCallbackListView listView = (BottomCallbackListView)getView().findViewById(R.id.listView);
			routesAdapter = new RoutesAdapter(getActivity(), routes, this, true);
			listView.setAdapter(routesAdapter);
			listView.setBottomListViewListener(this);
		}
		((TextView)getView().findViewById(R.id.textTotalWalks)).setText("Search " + routes.size() + (routes.size() == 1 ? " walk" : " walks"));
		routesAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScrollReachedBottom() {
		// The next page starts at the number of routes held; after 12 have loaded it asks for
		// offset 12 and 12 more.
		if (!loadingPage && routesAdapter.getMorePages()) {
			loadingPage = true;
			EditText editText = (EditText)getView().findViewById(R.id.editTextSearch);
			RouteCalls.routes(WalksSearchFragment.this, getActivity(), editText.getText().toString(), minDistance, maxDistance, routes.size(), PAGE_SIZE);
		}
	}

	@Override
	public void routeClicked(Route route) {
		WalksRouteActivity.start(getActivity(), route, false);
	}

	public void distancesSucceeded(int minDistance, int maxDistance) {
		this.minDistance = minDistance;
		this.maxDistance = maxDistance;

		prepareDistanceFilters(minDistance, maxDistance);

		routes.clear();
		if (routesAdapter != null) {
			routesAdapter.setMorePages(true);
		}
		RouteCalls.routes(this, getActivity(), "", this.minDistance, this.maxDistance, 0, PAGE_SIZE);
	}

	/**
	 * No routes are requested after this failure; the list stays empty.
	 */
	public void distancesFailed(boolean connected, String message) {
		toggleLoading(false);
		if (connected) {
			showMessage(message);
		} else {
			noConnection();
		}
	}

	public void routesSucceeded(ArrayList<Route> newRoutes) {
		// This page answers the query that was current before the search was pressed, so it is
		// discarded and the new search is sent from offset 0 with loading still shown.
		if (searchPending) {
			searchPending = false;
			RouteCalls.routes(this, getActivity(), ((EditText)getView().findViewById(R.id.editTextSearch)).getText().toString(), minDistance, maxDistance, 0, PAGE_SIZE);
			return;
		}
		toggleLoading(false);
		routes.addAll(newRoutes);
		displayRoutes();
		// A short page, for example 5 routes, ends paging, so reaching the bottom of the list
		// sends no more requests.
		if (newRoutes.size() < PAGE_SIZE) {
			routesAdapter.setMorePages(false);
		}
	}

	public void routesFailed(boolean connected, String message) {
		toggleLoading(false);
		if (connected) {
			showMessage(message);
		} else {
			noConnection();
		}
	}

}
