/*
 * Backs a list that shows groups two to a row. getCount and getItem map each row position p to a
 * GroupSet that holds the groups at indices 2p and 2p+1. getView binds that pair into the row's
 * two sections through populateGroupSection, and row 0 also shows a header and a featured button.
 * Taps on a section or on the featured button go to the GroupsAdapterListener given to the
 * constructor.
 */
package com.renravia.worldwalking.groups;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

public class GroupsAdapter extends BaseAdapter {
    private Context context;
    private ImageLoader imageLoader;
    private ArrayList<Group> groups;
    private GroupsAdapterListener groupsAdapterListener;
    /**
     * Loaded once in the constructor and reused for every row, instead of being fetched for each
     * view.
     */
    Typeface bariolRegular, bariolLight;

    public GroupsAdapter(Context c, ArrayList<Group> groups, GroupsAdapterListener listener) {
        context = c;
        // A shared ImageLoader taken from the application object; each NetworkImageView uses it to
        // fetch its banner.
        imageLoader = WWApplication.getInstance(c).getImageLoader();

        this.groups = groups;
        this.groupsAdapterListener = listener;

        bariolRegular = Fonts.bariolRegular(context);
        bariolLight = Fonts.bariolLight(context);
    }

    /**
     * groupClicked receives the group of the tapped section. featuredClicked takes no argument
     * because the button is visible only on row 0.
     */
    public interface GroupsAdapterListener {
        public abstract void groupClicked(Group group);

        public abstract void featuredClicked();
    }

    @Override
    public int getCount() {
        // Each row holds two groups, so the count rounds up: 5 groups give (5 + 1) / 2 = 3 rows,
        // and 4 give 2. With no groups it still returns 1, so the header and featured button on
        // row 0 stay visible.
        int count = (groups.size() + 1) / 2;
        return count != 0 ? count : 1;
    }

    @Override
    public Object getItem(final int position) {
        // Either slot is null once the list runs out. With 5 groups, position 2 gets index 4 in
        // group1 and null in group2.
        Group group1 = groups.size() > position * 2 ? groups.get(position * 2) : null;
        Group group2 = groups.size() > position * 2 + 1 ? groups.get(position * 2 + 1) : null;

        return new GroupSet(group1, group2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GroupSet groupSet = (GroupSet) getItem(position);

        ChildViewHolder viewHolder;
        // A recycled row that carries a ChildViewHolder tag reuses the views it already looked up;
        // otherwise the row is inflated and its views are found once.
        if (convertView != null && convertView.getTag() != null) {
            viewHolder = (ChildViewHolder) convertView.getTag();
        } else {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.adapter_groups_child, null);
            viewHolder = new ChildViewHolder();
            viewHolder.textHeader = (TextView) convertView.findViewById(R.id.textHeader);
            viewHolder.buttonFeatured = convertView.findViewById(R.id.buttonFeatured);
            viewHolder.section1 = convertView.findViewById(R.id.section1);
            viewHolder.group1 = new GroupSection();
            viewHolder.group1.imageGroup = (NetworkImageView) viewHolder.section1.findViewById(R.id.imageGroup);
            viewHolder.group1.textMembersCount = (TextView) viewHolder.section1.findViewById(R.id.textMembersCount);
            viewHolder.group1.textWalksCount = (TextView) viewHolder.section1.findViewById(R.id.textWalksCount);
            viewHolder.group1.textTitle = (TextView) viewHolder.section1.findViewById(R.id.textTitle);
            viewHolder.group1.textUpdated = (TextView) viewHolder.section1.findViewById(R.id.textUpdated);
            viewHolder.section2 = convertView.findViewById(R.id.section2);
            viewHolder.group2 = new GroupSection();
            viewHolder.group2.imageGroup = (NetworkImageView) viewHolder.section2.findViewById(R.id.imageGroup);
            viewHolder.group2.textMembersCount = (TextView) viewHolder.section2.findViewById(R.id.textMembersCount);
            viewHolder.group2.textWalksCount = (TextView) viewHolder.section2.findViewById(R.id.textWalksCount);
            viewHolder.group2.textTitle = (TextView) viewHolder.section2.findViewById(R.id.textTitle);
            viewHolder.group2.textUpdated = (TextView) viewHolder.section2.findViewById(R.id.textUpdated);

            // Typefaces are set only when a row is inflated, and recycled rows keep them.
            // Visibility and listeners, by contrast, are reset on every bind below.
            viewHolder.textHeader.setTypeface(bariolRegular);
            viewHolder.group1.textMembersCount.setTypeface(bariolRegular);
            viewHolder.group1.textWalksCount.setTypeface(bariolRegular);
            viewHolder.group1.textTitle.setTypeface(bariolRegular);
            viewHolder.group1.textUpdated.setTypeface(bariolRegular);
            viewHolder.group2.textMembersCount.setTypeface(bariolRegular);
            viewHolder.group2.textWalksCount.setTypeface(bariolRegular);
            viewHolder.group2.textTitle.setTypeface(bariolRegular);
            viewHolder.group2.textUpdated.setTypeface(bariolRegular);

            convertView.setTag(viewHolder);
        }

        // Only row 0 shows the header and the featured button. GONE on the other rows removes
        // their space, so a recycled first row does not carry them along.
        viewHolder.textHeader.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        viewHolder.buttonFeatured.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        viewHolder.buttonFeatured.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupsAdapterListener.featuredClicked();
            }
        });

        // An empty slot becomes INVISIBLE rather than GONE, so it keeps its place in the layout.
        // Its click listener is cleared so that a recycled section cannot report the group it
        // showed before.
        if (groupSet.group1 != null) {
            populateGroupSection(groupSet.group1, viewHolder.group1);
            viewHolder.section1.setVisibility(View.VISIBLE);
            viewHolder.section1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // groupSet is captured on each bind, so a tap reports the group this row shows
                    // now.
                    groupsAdapterListener.groupClicked(groupSet.group1);
                }
            });
        } else {
            viewHolder.section1.setVisibility(View.INVISIBLE);
            viewHolder.section1.setOnClickListener(null);
        }

        if (groupSet.group2 != null) {
            populateGroupSection(groupSet.group2, viewHolder.group2);
            viewHolder.section2.setVisibility(View.VISIBLE);
            viewHolder.section2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupsAdapterListener.groupClicked(groupSet.group2);
                }
            });
        } else {
            viewHolder.section2.setVisibility(View.INVISIBLE);
            viewHolder.section2.setOnClickListener(null);
        }

        return convertView;
    }

    private void populateGroupSection(Group group, GroupSection groupSection) {
        groupSection.imageGroup.setImageUrl(group.bannerIphone, imageLoader);
        // Counts are converted with String.valueOf because TextView.setText(int) would treat a
        // plain int as a string resource id.
        groupSection.textMembersCount.setText(String.valueOf(group.totalMembers));
        groupSection.textWalksCount.setText(String.valueOf(group.totalWalks));
        groupSection.textTitle.setText(group.title);
    }

    private static class ChildViewHolder {
        public TextView textHeader;
        public View buttonFeatured;
        public GroupSection group1;
        public View section1;
        public GroupSection group2;
        public View section2;
    }

    private static class GroupViewHolder {
        public ImageView imageSection;
    }

    /**
     * The pair of groups for one row; either one may be null.
     */
    private class GroupSet {
        Group group1, group2;

        public GroupSet(Group group1, Group group2) {
            this.group1 = group1;
            this.group2 = group2;
        }
    }

    private class GroupSection {
        public NetworkImageView imageGroup;
        public TextView textMembersCount;
        public TextView textWalksCount;
        public TextView textTitle;
        public TextView textUpdated;
    }
}
