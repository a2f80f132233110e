/*
 * Shows the user's own groups in a list with a single featured group above it. The list is rebuilt
 * from the user held by Main on each onResume. The featured group is requested once when the
 * activity is created, and its container stays hidden until featuredSucceeded passes the first
 * returned group to displayFeaturedGroup, which fills in the title and loads the banner with
 * Volley. Taps on a listed group or on the featured group open GroupsGroupActivity, and the search
 * button hands over to MainActivity.
 */
package com.renravia.worldwalking.groups;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.api.GroupCalls;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.ImageHelper;

import java.util.ArrayList;

public class GroupsFragment extends WWFragment implements GroupsAdapter.GroupsAdapterListener {

    private Group featuredGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_groups, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prepareButtons();
        // getView() is already set at this point, after onCreateView, and both prepareButtons and
        // toggleLoading depend on it.
        GroupCalls.featured(this, getActivity());
        // Hides the featured content until a group arrives; if the request fails or returns no
        // groups, the content stays hidden.
        toggleLoading(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume so the list shows the user's groups as Main holds them each time
        // the fragment comes back into view.
        displayGroups();
    }

    @Override
    protected void applyFonts() {
        Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textFeaturedLabel));
        Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textFeaturedTitle));
        Fonts.bariolLight(getActivity(), (TextView) getView().findViewById(R.id.textNoResults));
    }

    private void prepareButtons() {
        View searchButton = getView().findViewById(R.id.buttonSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).showGroupsSearchFragment();
            }
        });
    }

    private void displayGroups() {
        ListView listView = (ListView)getView().findViewById(R.id.listView);
        // The autofill flag exists only from API 26; it keeps the list and all of its rows out of
        // autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // Builds a new adapter each time over the user's groups, with this fragment as the click
        // listener; the no-results label uses INVISIBLE so it keeps its layout space, and it shows
        // only when that list is empty.
        listView.setAdapter(new GroupsAdapter(getActivity(), Main.getUser(getActivity()).groups, this));
        ((TextView)getView().findViewById(R.id.textNoResults)).setVisibility(Main.getUser(getActivity()).groups.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void displayFeaturedGroup(Group group) {
        // Kept for featuredClicked, which does nothing until this field is set.
        featuredGroup = group;

        toggleLoading(false);
        ((TextView) getView().findViewById(R.id.textFeaturedTitle)).setText(group.title);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The cropped image is sized to the full screen width in pixels and a fixed height of
        // 66dp, converted to pixels.
        final int widthPx = metrics.widthPixels;
        final int heightPx = (int)DrawHelper.dpToPixels(getActivity(), 66);

        WWApplication.getInstance(getActivity()).getImageLoader().get(group.bannerIphone, new ImageLoader.ImageListener() {

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley calls onResponse immediately with a null bitmap when the image is not
                // cached, then again with the loaded bitmap; the view check covers a response that
                // arrives after the fragment's view is destroyed.
                if(getView() != null && response.getBitmap() != null) {
                    ((ImageView)getView().findViewById(R.id.imageFeatured)).setImageBitmap(response.getBitmap());
                    ((ImageView)getView().findViewById(R.id.imageCropped)).setImageBitmap(ImageHelper.sliceBitmapTop(response.getBitmap(), widthPx, heightPx));
                }
            }

            // A failed banner load leaves both image views as they were.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void toggleLoading(boolean loading) {
        getView().findViewById(R.id.featuredContentContainer).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void groupClicked(Group group) {
        GroupsGroupActivity.start(getActivity(), group);
    }

    @Override
    public void featuredClicked() {
        if(featuredGroup != null) {
            GroupsGroupActivity.start(getActivity(), featuredGroup);
        }
    }

    public void featuredSucceeded(ArrayList<Group> groups) {
        // Only the first featured group is shown and any others are ignored; an empty list leaves
        // the featured area hidden.
        if(groups.size() > 0) {
            displayFeaturedGroup(groups.get(0));
        }
    }

    public void featuredFailed(boolean hasServerMessage, String serverMessage) {

    }
}
