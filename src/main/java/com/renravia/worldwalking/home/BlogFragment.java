/*
 * Shows blog posts in a list that loads further pages as the user scrolls to the bottom. The first
 * page is requested when the activity is created. Each successful response advances nextPage,
 * clears loadingPage and records whether more pages follow. The first response creates the adapter
 * and attaches the scroll and click listeners, and later responses append their posts through
 * addPage.
 */
package com.renravia.worldwalking.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.MiscCalls;
import com.renravia.worldwalking.data.Post;
import com.renravia.worldwalking.ui.BottomCallbackListView;
import com.renravia.worldwalking.ui.BottomListViewListener;

import java.util.ArrayList;

public class BlogFragment extends WWFragment implements BottomListViewListener {

	private int nextPage = 1;
	/**
	 * Set while a page request is outstanding, so repeated bottom-of-list callbacks send only one
	 * request.
	 */
	private boolean loadingPage = false;
	private boolean morePages = true;
	private PostsAdapter postsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_blog, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		MiscCalls.posts(this, getActivity(), nextPage);
	}

	@Override
	protected void applyFonts() {

	}

	public void postsSucceeded(final ArrayList<Post> posts, boolean morePages) {

		if (getView() == null) return;
		getView().findViewById(R.id.progressBar).setVisibility(View.GONE);

		// nextPage advances only on success, so after a failure the next scroll to the bottom asks
		// for the same page again.
		nextPage++;
		loadingPage = false;
		this.morePages = morePages;

		if (postsAdapter == null) {
			BottomCallbackListView listView = (BottomCallbackListView)getView().findViewById(R.id.listView);
			listView.setAdapter(postsAdapter = new PostsAdapter(getActivity(), posts));
			listView.setBottomListViewListener(this);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					PostActivity.start(getActivity(), posts.get(position));
				}
			});
		} else
			postsAdapter.addPage(posts, morePages);
	}

	public void postsFailed(boolean hadResponse, String message) {

		if (getView() == null) return;
		getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
		// Clearing the flag lets the next scroll to the bottom request this page again.
		loadingPage = false;
	}

	@Override
	public void onScrollReachedBottom() {

		if (!loadingPage && morePages) {
			loadingPage = true;
			MiscCalls.posts(this, getActivity(), nextPage);
		}
	}
}
