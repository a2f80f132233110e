/*
 * Shows two sections in one list: the user's current walks, then available group walks, each laid
 * out two walks per row. getCount, getItem and getView each compute the same row split, in which
 * the current section always takes at least one row. getView uses the row position to decide which
 * headers and buttons appear. Each row is bound through a ChildViewHolder, and populateWalkSection
 * fills a walk card, choosing colours and icons from groupId and sizing the progress bar after
 * layout. Taps on cards, on the completed-walks button and on the featured button go to the
 * WalksAdapterListener.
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

public class WalksAdapter extends BaseAdapter {

	// UI
	private Context context;
	private ImageLoader imageLoader;
	Typeface bariolRegular;
	Typeface bariolLight;

	/**
	 * Both lists are kept as passed and read on every call, so rows follow their contents once the
	 * list redraws.
	 */
	private ArrayList<Walk> currentWalks;
	private ArrayList<Walk> availableWalks;
	private WalksAdapterListener walksAdapterListener;

	public WalksAdapter(Context context, ArrayList<Walk> currentWalks, ArrayList<Walk> availableWalks, WalksAdapterListener walksAdapterListener) {
		this.context = context;
		imageLoader = WWApplication.getInstance(context).getImageLoader();

		this.currentWalks = currentWalks;
		this.availableWalks = availableWalks;
		this.walksAdapterListener = walksAdapterListener;

		bariolRegular = Fonts.bariolRegular(context);
		bariolLight = Fonts.bariolLight(context);

	}

	@Override
	public int getCount() {
		// Rounded up to rows of two and forced to at least one, so the "Your Walks" row always
		// exists. For example, 3 current and 4 available walks give 2 + 2 = 4 rows.
		int currentWalksRows =  (currentWalks.size() + 1) / 2;
		if (currentWalksRows == 0) {
			currentWalksRows = 1;
		}
		// Available rows have no minimum, so with no available walks the position equal to
		// currentWalksRows never occurs and the second header never shows.
		return currentWalksRows + (availableWalks.size() + 1) / 2 ;
	}

	@Override
	public Object getItem(int position) {

		Walk walk1;
		Walk walk2;

		// This must match the same calculation in getCount and getView, or rows would be assigned
		// to the wrong list.
		int currentWalksRows =  (currentWalks.size() + 1) / 2;
		if (currentWalksRows == 0) {
			currentWalksRows = 1;
		}

		// With 3 current walks, rows 0 and 1 are current rows, and row 1 holds current walk 2 and
		// a null.
		if (position < currentWalksRows) {

			int startPosition = position * 2;

			walk1 = currentWalks.size() > startPosition ? currentWalks.get(startPosition) : null;
			walk2 = currentWalks.size() > (startPosition + 1) ? currentWalks.get(startPosition + 1) : null;

			return new WalkSet(true, walk1, walk2);

		} else {

			// Positions after the current rows restart at index 0 of the available list. With 2
			// current rows, position 2 maps to available walks 0 and 1.
			int startPosition = (position - currentWalksRows)  * 2;

			walk1 = availableWalks.size() > startPosition ? availableWalks.get(startPosition) : null;
			walk2 = availableWalks.size() > (startPosition + 1) ? availableWalks.get(startPosition + 1) : null;

			return new WalkSet(false, walk1, walk2);

		}

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        final WalkSet walkSet = (WalkSet) getItem(position);
		ChildViewHolder childViewHolder = null;

		// A recycled row's holder is reused to avoid repeated lookups. Otherwise the row is
		// inflated and all its child views are cached in a new holder.
		if(convertView != null && convertView.getTag() != null){
            childViewHolder = (ChildViewHolder)convertView.getTag();
        } else {

            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.adapter_walks_child, null);

            childViewHolder = new ChildViewHolder();

            childViewHolder.viewHeaderLine = convertView.findViewById(R.id.viewHeaderLine);
            childViewHolder.textHeader = (TextView) convertView.findViewById(R.id.textHeader);
            childViewHolder.buttonCompletedWalks = (TextView) convertView.findViewById(R.id.buttonCompletedWalks);
            childViewHolder.buttonFeatured = convertView.findViewById(R.id.buttonFeatured);

            childViewHolder.section1 = convertView.findViewById(R.id.section1);
            childViewHolder.walk1 = new WalkSection();
            childViewHolder.walk1.imageRoute = (NetworkImageView) childViewHolder.section1.findViewById(R.id.imageRoute);
            childViewHolder.walk1.progressContainer = childViewHolder.section1.findViewById(R.id.progressContainer);
            childViewHolder.walk1.imageType = (ImageView) childViewHolder.section1.findViewById(R.id.imageType);
            childViewHolder.walk1.progressBehind = childViewHolder.section1.findViewById(R.id.progressBehind);
            childViewHolder.walk1.progressBar = childViewHolder.section1.findViewById(R.id.progressBar);
            childViewHolder.walk1.progressMask = childViewHolder.section1.findViewById(R.id.progressMask);
            childViewHolder.walk1.textTitle = (TextView) childViewHolder.section1.findViewById(R.id.textTitle);
            childViewHolder.walk1.textGroup = (TextView) childViewHolder.section1.findViewById(R.id.textGroup);

            childViewHolder.section2 = convertView.findViewById(R.id.section2);
            childViewHolder.walk2 = new WalkSection();
            childViewHolder.walk2.imageRoute = (NetworkImageView) childViewHolder.section2.findViewById(R.id.imageRoute);
            childViewHolder.walk2.progressContainer = childViewHolder.section2.findViewById(R.id.progressContainer);
            childViewHolder.walk2.imageType = (ImageView) childViewHolder.section2.findViewById(R.id.imageType);
            childViewHolder.walk2.progressBehind = childViewHolder.section2.findViewById(R.id.progressBehind);
            childViewHolder.walk2.progressBar = childViewHolder.section2.findViewById(R.id.progressBar);
            childViewHolder.walk2.progressMask = childViewHolder.section2.findViewById(R.id.progressMask);
            childViewHolder.walk2.textTitle = (TextView) childViewHolder.section2.findViewById(R.id.textTitle);
            childViewHolder.walk2.textGroup = (TextView) childViewHolder.section2.findViewById(R.id.textGroup);

            // Fonts are applied only when a row is created, because recycled rows keep them.
            childViewHolder.textHeader.setTypeface(bariolRegular);
            childViewHolder.buttonCompletedWalks.setTypeface(bariolRegular);
            childViewHolder.walk1.textTitle.setTypeface(bariolRegular);
            childViewHolder.walk1.textGroup.setTypeface(bariolRegular);
            childViewHolder.walk2.textTitle.setTypeface(bariolRegular);
            childViewHolder.walk2.textGroup.setTypeface(bariolRegular);

            convertView.setTag(childViewHolder);

        }

		int currentWalksRows = (currentWalks.size() + 1) / 2;
		if (currentWalksRows == 0) {
			currentWalksRows = 1;
		}
		// The divider line marks only the first available-walks row, while the header text shows
		// on row 0 and on that row. With no current walks, row 0 is an empty current row that
		// still shows "Your Walks".
		childViewHolder.viewHeaderLine.setVisibility(position == currentWalksRows ? View.VISIBLE : View.GONE);
		childViewHolder.textHeader.setVisibility(position == 0 || position == currentWalksRows ? View.VISIBLE : View.GONE);
		// The text is set on every row, but it is only visible on the rows allowed by the line
		// above.
		String headerText = walkSet.currentWalk ? "Your Walks": "Available Group Walks";
		childViewHolder.textHeader.setText(headerText);

		// Both buttons belong to the top of the list and show only on row 0.
		childViewHolder.buttonCompletedWalks.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		childViewHolder.buttonFeatured.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

		// The listeners are set on every bind, including rows where the buttons are hidden.
		childViewHolder.buttonCompletedWalks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				walksAdapterListener.completedWalksClicked();

			}
		});

		childViewHolder.buttonFeatured.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				walksAdapterListener.featuredClicked();
			}
		});

		// Each bind resets both cards' visibility and listeners, because a recycled row may still
		// hold the previous position's walks. INVISIBLE keeps the empty slot's space in the
		// layout.
		if (walkSet.walk1 != null) {

			populateWalkSection(walkSet.walk1, childViewHolder.walk1);

			childViewHolder.section1.setVisibility(View.VISIBLE);
            childViewHolder.section1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the row's section flag, so the listener knows whether the tapped walk
                    // came from the current or the available list.
                    walksAdapterListener.walkClicked(walkSet.walk1, walkSet.currentWalk);
                }
            });

		} else {
			childViewHolder.section1.setVisibility(View.INVISIBLE);
            childViewHolder.section1.setOnClickListener(null);
        }

		if (walkSet.walk2 != null) {

			populateWalkSection(walkSet.walk2, childViewHolder.walk2);

			childViewHolder.section2.setVisibility(View.VISIBLE);
            childViewHolder.section2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    walksAdapterListener.walkClicked(walkSet.walk2, walkSet.currentWalk);
                }
            });

		} else {
			childViewHolder.section2.setVisibility(View.INVISIBLE);
            childViewHolder.section2.setOnClickListener(null);
        }


		return convertView;
	}

	private void populateWalkSection(Walk walk, WalkSection walkSection){

		// A groupId of -1 selects the single-walk colours, icon and mask below, and any other
		// value selects the group ones.
		walkSection.imageRoute.setImageUrl(walk.route.imageIphoneWalking, imageLoader);
		walkSection.progressContainer.setBackgroundColor(context.getResources().getColor(walk.groupId == -1 ? R.color.walkProgressSingleContainer : R.color.walkProgressGroupContainer));

		walkSection.imageType.setImageResource(walk.groupId == -1 ? R.drawable.icon_single : R.drawable.icon_group);

		walkSection.progressBehind.setBackgroundColor(context.getResources().getColor(walk.groupId == -1 ? R.color.walkProgressSingleBehind : R.color.walkProgressGroupBehind));
		walkSection.progressBar.setBackgroundColor(context.getResources().getColor(walk.groupId == -1 ? R.color.walkProgressSingleBar : R.color.walkProgressGroupBar));

		walkSection.progressMask.setBackgroundResource(walk.groupId == -1 ? R.drawable.mask_progress_blue : R.drawable.mask_progress_grey);

		walkSection.textTitle.setText(walk.title);
		// The group title is read only when groupId is not -1, so a walk with groupId -1 needs no
		// group object here.
		walkSection.textGroup.setText(walk.groupId == -1 ? "" : walk.group.title);

		// The bar's width depends on its parent's width, which is only known after layout. So the
		// width is set from a global layout callback instead of directly. Each listener resizes
		// once and then removes itself. Example: distance 250 of a 1000 total with a 400px parent
		// gives a 100px bar.
		walkSection.progressBar.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					// Each listener instance resizes at most once, even if another global layout
					// callback arrives before its removal takes effect.
					boolean progressBarWidthSet = false;

					@Override
					public void onGlobalLayout() {

						if (!progressBarWidthSet) {
							progressBarWidthSet = true;
							// Removed first, so the layout pass triggered by setLayoutParams below
							// does not run this again. Binding the same view again adds a new
							// listener.
							walkSection.progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							double percentage = walk.distance / walk.route.totalDistance;
							// The bar's width is a fraction of its parent's measured width, which
							// is only non-zero after layout.
							int width = ((View)walkSection.progressBar.getParent()).getWidth();
							walkSection.progressBar.getLayoutParams().width = (int)Math.round(width * percentage);
							// Reassigning the params requests a new layout, so the changed width
							// is applied.
							walkSection.progressBar.setLayoutParams(walkSection.progressBar.getLayoutParams());
						}

					}

				});

	}

	private static class GroupViewHolder {

		public ImageView imageSection;

	}

	private static class ChildViewHolder {

		public View viewHeaderLine;
		public TextView textHeader;
		public TextView buttonCompletedWalks;
		public View buttonFeatured;

		public View section1;
		public View section2;

		public WalkSection walk1;
		public WalkSection walk2;

	}

    private class WalkSection {
        public NetworkImageView imageRoute;
        public View progressContainer;
        public ImageView imageType;
        public View progressBehind;
        public View progressBar;
        public View progressMask;
        public TextView textTitle;
        public TextView textGroup;

    }

	/**
	 * One row's data: which section it belongs to and up to two walks, with null where the list
	 * runs out.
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
	 * Implemented by the hosting screen to handle card taps and the two buttons on the top row.
	 */
	public interface WalksAdapterListener {
		void walkClicked(Walk walk, boolean currentWalk);
		void completedWalksClicked();
		void featuredClicked();
	}

}
