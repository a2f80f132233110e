/*
 * Shows the walks screen: a featured route banner above a list of the user's solo and group walks
 * and the walks available to them. onResume starts the featured-route and user requests.
 * userSucceeded stores the fresh user and then asks for available walks, and both outcomes of that
 * request end in displayWalks, which hides the loading state and sets a new WalksAdapter. A pull
 * to refresh repeats the featured and available requests but reuses the stored user. featuredRoute
 * is filled by its success callback and read when the banner is tapped, while row taps open
 * WalksRouteActivity.
 */
package com.renravia.worldwalking.walks;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.RouteCalls;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.api.WalkCalls;
import com.renravia.worldwalking.data.Route;
import com.renravia.worldwalking.data.User;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.ImageHelper;

import java.util.ArrayList;

public class WalksFragment extends WWFragment implements WalksAdapter.WalksAdapterListener {

    private Route featuredRoute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_walks, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prepareButtons();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user request chains into the available-walks request in userSucceeded, so the list
        // loads only after the user has been refreshed. Loading shows first, since a call without
        // a connection fails at once.
        toggleLoading(true);
        RouteCalls.getFeaturedRoute(this, getActivity());
        // Uses the id of the user already stored by Main; userSucceeded then replaces that stored
        // user with the response.
        UserCalls.user(this, getActivity(), Main.getUser(getActivity()).id);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
        // A new listener is set on each resume, replacing the earlier one.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ListView listView = (ListView) getView().findViewById(R.id.listView);
                // An adapter with two empty lists clears the rows while the new data loads.
                listView.setAdapter(new WalksAdapter(getActivity(), new ArrayList<Walk>(), new ArrayList<Walk>(), WalksFragment.this));

                toggleLoading(true);
                RouteCalls.getFeaturedRoute(WalksFragment.this, getActivity());
                // Refresh skips the user request, so solo and group walks come from the user
                // stored earlier, not from the server.
                WalkCalls.available(WalksFragment.this, getActivity(), Main.getUser(getActivity()).id);
            }
        });

        // The offsets are given in dp and converted, so the spinner sits at the same place on any
        // screen density.
        swipeRefreshLayout.setProgressViewOffset(false, (int) DrawHelper.dpToPixels(getActivity(),  66), (int) DrawHelper.dpToPixels(getActivity(),  91));
    }

    @Override
    protected void applyFonts() {
        Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textFeaturedLabel));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textFeaturedTitle));
        Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textNoResults));
    }

    private void prepareButtons() {
        getView().findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showWalksSearchFragment();
            }
        });
    }

    private void displayWalks(ArrayList<Walk> walks) {
        toggleLoading(false);

        // Solo walks come first, then group walks, joined into one list that becomes the adapter's
        // first list.
        ArrayList<Walk> soloWalks = Main.getUser(getActivity()).getSoloWalks();
        soloWalks.addAll(Main.getUser(getActivity()).getGroupWalks());

        // The no-results text shows only when the user has no walks and none are available.
        getView().findViewById(R.id.textNoResults).setVisibility(soloWalks.size() > 0 || walks.size() > 0 ? View.INVISIBLE : View.VISIBLE);

        ListView listView = (ListView) getView().findViewById(R.id.listView);
        // The autofill setting exists only from Android 8.0 (API 26), hence the guard. It keeps
        // autofill off the list and all its rows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // Each load builds a new adapter instead of updating the old one.
        listView.setAdapter(new WalksAdapter(getActivity(), soloWalks, walks, this));
    }

    private void toggleLoading(boolean load) {
        // While loading, the content is INVISIBLE rather than GONE, so it keeps its layout space.
        getView().findViewById(R.id.progressBar).setVisibility(load ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.contentContainer).setVisibility(load ? View.INVISIBLE : View.VISIBLE);

        // Every load, first or pulled, ends here, so this also stops the pull-to-refresh spinner.
        if (!load) {
            SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    //------------------------------------------------------
    // WalksAdapterListener
    //------------------------------------------------------

    @Override
    public void walkClicked(Walk walk, boolean current) {
        // A groupId of -1 marks a solo walk, which is started without a group. Any other walk
        // passes its group along.
        if (walk.groupId == -1) {
            WalksRouteActivity.start(getActivity(), walk.route, walk, current);
        } else {
            WalksRouteActivity.start(getActivity(), walk.route, walk, walk.group, current);
        }
    }

    @Override
    public void completedWalksClicked() {
        WalksCompletedActivity.start(getActivity());
    }

    @Override
    public void featuredClicked() {
        // featuredRoute stays null until the featured route arrives, so earlier taps do nothing.
        if (featuredRoute != null) {
            WalksRouteActivity.start(getActivity(), featuredRoute, false);
        }
    }

    //------------------------------------------------------
    // Actions
    //------------------------------------------------------

    public void getFeaturedRouteSucceeded(Route route) {
        featuredRoute = route;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        // The cropped strip's height, converted from dp to pixels for this screen.
        final int imageHeight = (int) DrawHelper.dpToPixels(getActivity(),  66);

        ((TextView) getView().findViewById(R.id.textFeaturedTitle)).setText(route.title);

        ImageLoader imageLoader = WWApplication.getInstance(getActivity()).getImageLoader();
        // The image arrives asynchronously, possibly after the fragment has lost its view.
        imageLoader.get(route.imageIphoneWalking, new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley may call onResponse first with a null bitmap while the image is still
                // being fetched. The view check covers a response that arrives after the
                // fragment's view is gone.
                if (getView() != null && response.getBitmap() != null) {
                    ((ImageView) getView().findViewById(R.id.imageFeatured)).setImageBitmap(response.getBitmap());

                    ((ImageView) getView().findViewById(R.id.imageCropped)).setImageBitmap(ImageHelper.sliceBitmapTop(response.getBitmap(), displayWidth, imageHeight));
                }
            }
            // A failed image leaves both image views as they were; the title is already set.
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
    /**
     * Failure is silent: the banner keeps whatever title and images it already had.
     */
    public void getFeaturedRouteFailed(boolean serverError, String message) {

    }

    public void userSucceeded(User user) {
        // Stored before the next request so that displayWalks later reads this user's solo and
        // group walks.
        Main.setUser(getActivity(), user);
        WalkCalls.available(this, getActivity(), Main.getUser(getActivity()).id);
    }
    /**
     * Loading ends with the stored user's walks, as after a failed available-walks request; a
     * refresh asks again.
     */
    public void userFailed(boolean serverError, String message) {
        displayWalks(new ArrayList<Walk>());
        // With serverError the server's message is shown; otherwise the no-connection notice is
        // shown.
        if (serverError) {
            showMessage(message);
        } else {
            noConnection();
        }
    }

    public void availableSucceeded(ArrayList<Walk> walks) {
        displayWalks(walks);
    }
    public void availableFailed(boolean serverError, String message) {
        // An empty available list still leaves the stored user's own walks on screen.
        displayWalks(new ArrayList<Walk>());

        if (serverError) {
            showMessage(message);
        } else {
            noConnection();
        }
    }
}
