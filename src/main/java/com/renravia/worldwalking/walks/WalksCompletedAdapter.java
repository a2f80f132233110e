/*
 * Lays out a user's completed walks in a list, two per row, each walk drawn as a card with a route
 * image, a progress bar, a title and a group name. getCount and getItem map row position p to
 * walks 2p and 2p+1. getView binds each half through populateWalkSection and hides a half that has
 * no walk. Row views are recycled through a ChildViewHolder kept in the view's tag. A tap on a
 * visible half reports its walk to the WalksCompletedAdapterListener given to the constructor.
 */
package com.renravia.worldwalking.walks;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

public class WalksCompletedAdapter extends BaseAdapter {
    /**
     * The caller's list is kept, not copied, so the rows follow whatever it holds each time the
     * list view asks.
     */
    private ArrayList<Walk> completedWalks;
    private Context context;
    private ImageLoader imageLoader;
    private WalksCompletedAdapterListener walksCompletedAdapterListener;

    Typeface bariolRegular;
    Typeface bariolLight;

    public WalksCompletedAdapter(Context context, ArrayList<Walk> completedWalks, WalksCompletedAdapterListener walksCompletedAdapterListener) {
        this.context = context;

        this.imageLoader = WWApplication.getInstance(context).getImageLoader();

        this.completedWalks = completedWalks;
        this.walksCompletedAdapterListener = walksCompletedAdapterListener;

        // Typefaces are loaded once here and applied only when a row is inflated, not on each
        // bind.
        this.bariolRegular = Fonts.bariolRegular(context);
        this.bariolLight = Fonts.bariolLight(context);
    }

    @Override
    public int getCount() {
        // Rounds up to whole pairs: 5 walks give (5+1)/2 = 3 rows, and 4 walks give 2. An empty
        // list still yields one row, which getView draws with both halves invisible.
        int count = (completedWalks.size() + 1) / 2;
        if (count == 0) {
            count = 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Row 2 covers walks 4 and 5. With 5 walks, index 5 is past the end, so the right half
        // becomes null.
        int left = position * 2;
        int right = left + 1;

        // Every WalkSet built here passes true for currentWalk.
        return new WalkSet(true,
                completedWalks.size() > left  ? completedWalks.get(left)  : null,
                completedWalks.size() > right ? completedWalks.get(right) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final WalkSet walkSet = (WalkSet) getItem(position);

        // This is our holder.
        final ChildViewHolder childViewHolder;

        // A view offered for reuse is used only when it carries a holder in its tag. Otherwise a
        // fresh row is inflated and its holder built.
        if (view == null || (view != null && view.getTag() == null)) {
            // Inflate
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.adapter_walks_completed_item, null);

            childViewHolder = new ChildViewHolder();

            childViewHolder.textHeader = (TextView) view.findViewById(R.id.textHeader);

            // Both halves use the same ids, so each lookup below runs inside its own section's
            // subtree. This gets that half's views rather than the first match in the row.
            childViewHolder.section1 = view.findViewById(R.id.section1);

            childViewHolder.walk1 = new WalkSection();
            childViewHolder.walk1.imageRoute       = (NetworkImageView) childViewHolder.section1.findViewById(R.id.imageRoute);
            childViewHolder.walk1.progressContainer = childViewHolder.section1.findViewById(R.id.progressContainer);
            childViewHolder.walk1.imageType        = (ImageView) childViewHolder.section1.findViewById(R.id.imageType);
            childViewHolder.walk1.progressBehind    = childViewHolder.section1.findViewById(R.id.progressBehind);
            childViewHolder.walk1.progressBar     = childViewHolder.section1.findViewById(R.id.progressBar);
            childViewHolder.walk1.progressMask      = childViewHolder.section1.findViewById(R.id.progressMask);
            childViewHolder.walk1.textTitle        = (TextView) childViewHolder.section1.findViewById(R.id.textTitle);
            childViewHolder.walk1.textGroup        = (TextView) childViewHolder.section1.findViewById(R.id.textGroup);

            childViewHolder.section2 = view.findViewById(R.id.section2);

            childViewHolder.walk2 = new WalkSection();
            childViewHolder.walk2.imageRoute       = (NetworkImageView) childViewHolder.section2.findViewById(R.id.imageRoute);
            childViewHolder.walk2.progressContainer = childViewHolder.section2.findViewById(R.id.progressContainer);
            childViewHolder.walk2.imageType        = (ImageView) childViewHolder.section2.findViewById(R.id.imageType);
            childViewHolder.walk2.progressBehind    = childViewHolder.section2.findViewById(R.id.progressBehind);
            childViewHolder.walk2.progressBar     = childViewHolder.section2.findViewById(R.id.progressBar);
            childViewHolder.walk2.progressMask      = childViewHolder.section2.findViewById(R.id.progressMask);
            childViewHolder.walk2.textTitle        = (TextView) childViewHolder.section2.findViewById(R.id.textTitle);
            childViewHolder.walk2.textGroup        = (TextView) childViewHolder.section2.findViewById(R.id.textGroup);

            // Fonts are set once per inflated row, and recycled rows keep them.
            childViewHolder.textHeader.setTypeface(bariolRegular);
            childViewHolder.walk1.textTitle.setTypeface(bariolRegular);
            childViewHolder.walk1.textGroup.setTypeface(bariolRegular);
            childViewHolder.walk2.textTitle.setTypeface(bariolRegular);
            childViewHolder.walk2.textGroup.setTypeface(bariolRegular);

            view.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) view.getTag();
        }

        // Unlike getCount, this value is not raised to 1, so with no walks it is 0.
        int count = (completedWalks.size() + 1) / 2;

        // The header shows on row 0 or on a row equal to the pair count, and is hidden on every
        // other row. It is set on every bind because a recycled row may have shown it before.
        childViewHolder.textHeader.setVisibility((position == 0 || position == count) ? View.VISIBLE : View.GONE);
        childViewHolder.textHeader.setText("Your Completed Walks");

        // Both branches set visibility and the listener, so a recycled row never keeps the
        // previous walk's card or click target.
        if (walkSet.walk1 != null) {
            populateWalkSection(walkSet.walk1, childViewHolder.walk1);

            childViewHolder.section1.setVisibility(View.VISIBLE);
            childViewHolder.section1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Captures this bind's walkSet. A later bind replaces the listener, so a tap
                    // reports the walk currently shown.
                    walksCompletedAdapterListener.walkClicked(walkSet.walk1);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the empty half's space in the row's layout.
            childViewHolder.section1.setVisibility(View.INVISIBLE);
            childViewHolder.section1.setOnClickListener(null);
        }

        if (walkSet.walk2 != null) {
            populateWalkSection(walkSet.walk2, childViewHolder.walk2);

            childViewHolder.section2.setVisibility(View.VISIBLE);
            childViewHolder.section2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    walksCompletedAdapterListener.walkClicked(walkSet.walk2);
                }
            });
        } else {
            childViewHolder.section2.setVisibility(View.INVISIBLE);
            childViewHolder.section2.setOnClickListener(null);
        }

        return view;
    }

    /**
     * Binds one walk to one half. A groupId of -1 selects the solo look: single colours and icon,
     * a blue mask and a blank group name. Any other value selects the group look and reads
     * walk.group.title.
     */
    private void populateWalkSection(final Walk walk, final WalkSection walkSection) {
        walkSection.imageRoute.setImageUrl(walk.route.imageIphoneWalking,imageLoader);

        walkSection.progressContainer.setBackgroundColor(context.getResources().getColor(walk.groupId == -1 ? R.color.walkProgressSingleContainer : R.color.walkProgressGroupContainer));

        walkSection.imageType.setImageResource(walk.groupId == -1 ? R.drawable.icon_single : R.drawable.icon_group);

        walkSection.progressBehind.setBackgroundColor(context.getResources().getColor(walk.groupId == -1 ? R.color.walkProgressSingleBehind : R.color.walkProgressGroupBehind));

        walkSection.progressBar.setBackgroundColor(context.getResources().getColor(walk.groupId == -1 ? R.color.walkProgressSingleBar : R.color.walkProgressGroupBar));

        walkSection.progressMask.setBackgroundResource(walk.groupId == -1 ? R.drawable.mask_progress_blue : R.drawable.mask_progress_grey);

        walkSection.textTitle.setText(walk.title);

        walkSection.textGroup.setText(walk.groupId == -1 ? "" : walk.group.title);

        // The bar's width depends on its parent's width, which is only known after layout. Each
        // listener resizes the bar once and then removes itself.
        walkSection.progressBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Guards against a second callback arriving before the removal takes effect, so this
            // listener sets the width at most once.
            boolean progressBarWidthSet = false;

            @Override
            public void onGlobalLayout() {
                if (!progressBarWidthSet) {
                    progressBarWidthSet = true;
                    walkSection.progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Fraction of the route walked. For example, a ratio of 0.4 in a 300 px parent
                    // gives a bar 0.4 × 300 = 120 px wide.
                    double percent = walk.distance / walk.route.totalDistance;

                    // The parent is read at layout time, when its width has been measured; before
                    // layout, getWidth returns 0.
                    View parent = (View) walkSection.progressBar.getParent();

                    int parentWidth = parent.getWidth();

                    ViewGroup.LayoutParams layoutParams = walkSection.progressBar.getLayoutParams();
                    layoutParams.width = (int)Math.round(parentWidth * percent);

                    // Setting the layout params again, even the same object, requests a new layout
                    // so the changed width is applied.
                    walkSection.progressBar.setLayoutParams(walkSection.progressBar.getLayoutParams());
                }
            }
        });
    }

    /**
     * Cached in the row's tag so the findViewById lookups run once per inflated row, not on each
     * bind.
     */
    private static class ChildViewHolder {
        public TextView  textHeader;

        public View      section1;
        public WalkSection walk1;

        public View      section2;
        public WalkSection walk2;
    }

    /**
     * View references for one half of a row; section1 and section2 each get their own instance.
     */
    private class WalkSection {
        public NetworkImageView imageRoute;
        public View      progressContainer;
        public ImageView imageType;
        public View      progressBehind;
        public View      progressBar;
        public View      progressMask;
        public TextView  textTitle;
        public TextView  textGroup;
    }

    /**
     * One row's pair of walks. walk2 may be null, and on the single row of an empty list walk1 is
     * null too.
     */
    private class WalkSet {
        boolean currentWalk;
        Walk walk1;
        Walk walk2;

        public WalkSet(boolean currentWalk, Walk walk1, Walk walk2) {
            this.currentWalk = currentWalk;
            this.walk1 = walk1;
            this.walk2 = walk2;
        }
    }

    /**
     * Receives the walk of the tapped half. The adapter sets a click listener only on halves that
     * hold a walk.
     */
    public interface WalksCompletedAdapterListener {
        void walkClicked(Walk walk);
    }
}
