/*
 * Lays out a list of routes as rows of three, with an optional last row that shows a loading view
 * while more pages can be fetched. getCount and getItem share the same three-per-row arithmetic.
 * getItem slices the route list into a RouteSet, and getView binds that set into a recycled row
 * whose three sections are cached in a ChildViewHolder. Taps on a filled section go to the
 * RoutesAdapterListener with that section's Route. The route list passed to the constructor is
 * kept as is and read on every call, so later changes to it or to morePages show only after the
 * list is redrawn.
 */
package com.renravia.worldwalking.walks;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.data.Route;
import com.renravia.worldwalking.support.Fonts;

import java.util.ArrayList;

public class RoutesAdapter extends BaseAdapter {

	// UI
	private Context context;
	private ImageLoader imageLoader;
	Typeface bariolRegular;

	private ArrayList<Route> routes;
	private RoutesAdapterListener routesAdapterListener;

	/**
	 * When true, getCount adds one row after the route rows, and getView draws that last row as
	 * the loading view instead of routes.
	 */
	private boolean morePages = false;

	public RoutesAdapter(Context context, ArrayList<Route> routes, RoutesAdapterListener routesAdapterListener,boolean morePages) {
		this.context = context;
		imageLoader = WWApplication.getInstance(context).getImageLoader();

		this.routes = routes;
		this.routesAdapterListener = routesAdapterListener;

		this.morePages = morePages;

		bariolRegular = Fonts.bariolRegular(context);

	}

	public boolean getMorePages() {
		return morePages;
	}

	/**
	 * Changes only the flag, so the row count follows on the next getCount call after the list is
	 * told to redraw.
	 */
	public void setMorePages(boolean morePages){
		this.morePages = morePages;
	}

	@Override
	public int getCount() {
		// Rounds up to whole rows of three. For example, 7 routes give (7+2)/3 = 3 rows and 6
		// routes give 2.
		int pages = (routes.size()+2)/3;
		// With no routes one row is still reported, and getItem returns an all-null set for it, so
		// getView shows a row with every section hidden.
		if (pages == 0) {
			pages = 1;
		}
		// The extra row sits at index getCount()-1, which getView checks to decide when to draw
		// the loading view.
		if(morePages) pages++;
		return pages;
	}

	@Override
	public Object getItem(int position) {

		Route route1 = null;
		Route route2 = null;
		Route route3 = null;

		// Row 2 starts at route 6, so with 7 routes it gets route 6 and two nulls, which getView
		// hides.
		int startPosition = position * 3;

		if (routes.size() > startPosition) {
			route1 = routes.get(startPosition);
		}

		if (routes.size() > (startPosition + 1)) {
			route2 = routes.get(startPosition + 1);
		}

		if (routes.size() > (startPosition + 2)) {
			route3 = routes.get(startPosition + 2);
		}

		return new RouteSet(route1, route2, route3);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

			// The loading row is inflated fresh each time and has no tag. If it is later recycled
			// for a route row, the tag check below fails and a route layout is inflated instead of
			// casting the wrong view.
			if(position == getCount()-1 && morePages){
					LayoutInflater layoutInflater = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(R.layout.loading_field, parent, false);
			} else {

                final RouteSet routeSet = (RouteSet) getItem(position);
                ChildViewHolder childViewHolder = null;

                // A recycled row is reused only when it carries a holder tag. The holder saves
                // repeated findViewById lookups for the three sections and their children.
                if (convertView != null && convertView.getTag() != null) {
                    childViewHolder = (ChildViewHolder) convertView.getTag();
                } else {

                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = layoutInflater.inflate(R.layout.adapter_routes_child, null);

                    childViewHolder = new ChildViewHolder();
                    childViewHolder.section1 = convertView.findViewById(R.id.section1);
                    childViewHolder.route1 = new RouteSection();
                    childViewHolder.route1.imageRoute = (NetworkImageView) childViewHolder.section1.findViewById(R.id.imageRoute);
                    childViewHolder.route1.textTitle = (TextView) childViewHolder.section1.findViewById(R.id.textTitle);

                    childViewHolder.section2 = convertView.findViewById(R.id.section2);
                    childViewHolder.route2 = new RouteSection();
                    childViewHolder.route2.imageRoute = (NetworkImageView) childViewHolder.section2.findViewById(R.id.imageRoute);
                    childViewHolder.route2.textTitle = (TextView) childViewHolder.section2.findViewById(R.id.textTitle);

                    childViewHolder.section3 = convertView.findViewById(R.id.section3);
                    childViewHolder.route3 = new RouteSection();
                    childViewHolder.route3.imageRoute = (NetworkImageView) childViewHolder.section3.findViewById(R.id.imageRoute);
                    childViewHolder.route3.textTitle = (TextView) childViewHolder.section3.findViewById(R.id.textTitle);

                    // Typefaces are set only when a row is created, because recycled rows keep
                    // them.
                    childViewHolder.route1.textTitle.setTypeface(bariolRegular);
                    childViewHolder.route2.textTitle.setTypeface(bariolRegular);
                    childViewHolder.route3.textTitle.setTypeface(bariolRegular);

                    convertView.setTag(childViewHolder);

                }

                // Every bind resets the visibility and click listener of each section, because a
                // recycled row may still show the previous position's routes.
                if (routeSet.route1 != null) {

                    populateRouteSection(routeSet.route1, childViewHolder.route1);

                    childViewHolder.section1.setVisibility(View.VISIBLE);
                    childViewHolder.section1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The listener captures this bind's routeSet, so a tap reports the
                            // route the row showed when it was last bound.
                            routesAdapterListener.routeClicked(routeSet.route1);
                        }
                    });

                } else {
                    // INVISIBLE rather than GONE keeps the empty slot's space in the layout. The
                    // cleared listener stops taps on the hidden slot from reporting an old route.
                    childViewHolder.section1.setVisibility(View.INVISIBLE);
                    childViewHolder.section1.setOnClickListener(null);
                }

                if (routeSet.route2 != null) {

                    populateRouteSection(routeSet.route2, childViewHolder.route2);

                    childViewHolder.section2.setVisibility(View.VISIBLE);
                    childViewHolder.section2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            routesAdapterListener.routeClicked(routeSet.route2);
                        }
                    });

                } else {
                    childViewHolder.section2.setVisibility(View.INVISIBLE);
                    childViewHolder.section2.setOnClickListener(null);
                }

                if (routeSet.route3 != null) {

                    populateRouteSection(routeSet.route3, childViewHolder.route3);

                    childViewHolder.section3.setVisibility(View.VISIBLE);
                    childViewHolder.section3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            routesAdapterListener.routeClicked(routeSet.route3);
                        }
                    });

                } else {
                    childViewHolder.section3.setVisibility(View.INVISIBLE);
                    childViewHolder.section3.setOnClickListener(null);
                }
            }

		return convertView;
	}

	private void populateRouteSection(Route route, RouteSection routeSection){

		// NetworkImageView loads the thumbnail URL through the image loader taken from the
		// application object in the constructor.
		routeSection.imageRoute.setImageUrl(route.imageIphoneThumb, imageLoader);
		routeSection.textTitle.setText(route.title);
	}

	/**
	 * Implemented by the hosting screen to react when a route section is tapped.
	 */
	public interface RoutesAdapterListener {
		void routeClicked(Route route);
	}

	private static class ChildViewHolder {

		public View section1;
		public View section2;
		public View section3;

		public RouteSection route1;
		public RouteSection route2;
		public RouteSection route3;

	}

    private class RouteSection {
        public NetworkImageView imageRoute;
        public TextView textTitle;
    }

	/**
	 * One row's worth of routes. Trailing slots are null when the list runs out.
	 */
	private class RouteSet {

		Route route1;
		Route route2;
		Route route3;

		public RouteSet(Route route1,Route route2,Route route3) {
			this.route1 = route1;
			this.route2 = route2;
			this.route3 = route3;
		}

	}

}
