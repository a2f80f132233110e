/*
 * Lists the user's completed walks. It requests them on creation and on pull-to-refresh, shows a
 * progress view while waiting, and fills the list with a WalksCompletedAdapter when results
 * arrive. WalkCalls.completed reports back through completedSucceeded or completedFailed, and both
 * end the loading state. Tapping a walk opens WalksRouteActivity, passing the group only when
 * groupId is not -1.
 */
package com.renravia.worldwalking.walks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragmentActivity;
import com.renravia.worldwalking.api.WalkCalls;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

public class WalksCompletedActivity extends WWFragmentActivity implements WalksCompletedAdapter.WalksCompletedAdapterListener {

	// Static
	public static void start(Activity activity) {
		// The launch slides this screen in, and finish and back press play the reverse slide.
		activity.startActivity(new Intent(activity, WalksCompletedActivity.class));
		activity.overridePendingTransition(R.anim.fragment_slide_right_in, R.anim.fragment_slide_left_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.activity_walks_completed);

		prepareButtons();

		// The request is started here, and its result arrives later through the two callback
		// methods below.
		WalkCalls.completed(this, this);
		toggleLoading(true);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            ListView listView = (ListView) findViewById(R.id.listView);
            // Swapping in an empty adapter clears the old rows while the new request runs.
            listView.setAdapter(new WalksCompletedAdapter(WalksCompletedActivity.this,new ArrayList<Walk>(), WalksCompletedActivity.this));
            WalkCalls.completed(WalksCompletedActivity.this, WalksCompletedActivity.this);
            toggleLoading(true);
            }
        });

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fragment_slide_left_in, R.anim.fragment_slide_right_out);
	}

	@Override
	protected void applyFonts(){
		Fonts.bariolLight(WalksCompletedActivity.this,(TextView)findViewById(R.id.textNoResults));
	}

	private void prepareButtons() {

		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	private void toggleLoading(boolean loading) {
		findViewById(R.id.progressBar).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.contentContainer).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        // Only the end of loading stops the swipe spinner, so a pull-to-refresh stays animated
        // until a result or a failure arrives.
        if(!loading)
			((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout)).setRefreshing(false);
	}

	private void displayCompletedWalks(ArrayList<Walk> walks) {

		toggleLoading(false);

		// An empty result shows the no-results text, and the list is then given an empty adapter.
		findViewById(R.id.textNoResults).setVisibility(walks.size() > 0 ? View.INVISIBLE : View.VISIBLE);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new WalksCompletedAdapter(this, walks, this));

	}

	// Network call
	public void completedSucceeded(ArrayList<Walk> walks) {

		displayCompletedWalks(walks);

	}

	// Network call
	public void completedFailed(boolean connected, String message) {

		if (connected) {
			showMessage(message);
		} else {
			noConnection();
		}
		toggleLoading(false);

		// On failure the no-results text is shown whatever the list last held.
		findViewById(R.id.textNoResults).setVisibility(View.VISIBLE);

	}

	@Override
	public void walkClicked(Walk walk){

		// For a walk with groupId -1 the overload without a group is used, so walk.group is read
		// only for other walks.
		if(walk.groupId==-1){
			WalksRouteActivity.start(WalksCompletedActivity.this,walk.route,walk,true);
		}else{
			WalksRouteActivity.start(WalksCompletedActivity.this,walk.route,walk,walk.group,true);
		}

	}


}
