/*
 * Shows one route, either for browsing before the user takes part or for tracking a walk the user
 * is on, as chosen by isWalking. start() puts the route, and any walk without a database id, into
 * DatabaseHelper's "set" slots and passes only ids and flags in the intent. onCreate reads them
 * back, restores any saved tab and fragment, hides the content and asks RouteCalls for the route.
 * routeSucceeded then stores the fresh route, wires the buttons and opens a tab. The join/create
 * button turns browsing into walking through joinSucceeded or createSucceeded, and progress is
 * drawn as a percentage and an animated pie chart.
 */
package com.renravia.worldwalking.walks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.WWFragment;
import com.renravia.worldwalking.WWFragmentActivity;
import com.renravia.worldwalking.api.RouteCalls;
import com.renravia.worldwalking.api.WalkCalls;
import com.renravia.worldwalking.data.DatabaseHelper;
import com.renravia.worldwalking.data.Distance;
import com.renravia.worldwalking.data.Group;
import com.renravia.worldwalking.data.Route;
import com.renravia.worldwalking.data.Walk;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.Preferences;

public class WalksRouteActivity extends WWFragmentActivity {

	/**
	 * NONE means no tab has been shown yet: updateTab animates from its offset with zero duration,
	 * and routeSucceeded opens a first tab only while it holds.
	 */
	private Tab currentTab = Tab.NONE;
	private Preferences.StepsType stepsType;
	private Route route;
	private Group group;
	/**
	 * Null unless a walk came with the intent or saved state, or was joined or created here;
	 * updateCurrentDistance returns early on null.
	 */
	private Walk walk = null;
	private WWFragment currentFragment;
	/**
	 * Picks the tab bar, the header container and whether the banner image loads; it turns true
	 * after a join or create.
	 */
	private boolean isWalking;

	private enum Tab {
		NONE,
		DESCRIPTION,
		MAP,
		MILESTONES,
		ACTIVITY,
		STREETVIEW,
		SPEND,

		;

		/**
		 * Gives the tab marker's horizontal offset in dp, which DrawHelper converts and which is
		 * rounded to whole pixels: the five walking tabs sit 60 dp apart, from MAP at -120 to
		 * SPEND at +120, with ACTIVITY, DESCRIPTION and NONE at 0.
		 */
		public int getOffsetPixels(Context context, View view) {
			int offset;
			switch (this) {
				case MAP:
					offset = -120;
					break;

				case MILESTONES:
					offset = -60;
					break;

				case STREETVIEW:
					offset = 60;
					break;

				case SPEND:
					offset = 120;
					break;

				default:
					offset = 0;
					break;
			}
			return Math.round(DrawHelper.dpToPixels(context, offset));
		}
	}

	public static void start(Activity activity, Route route, boolean isWalking) {
		start(activity, route, null, null, isWalking);
	}

	public static void start(Activity activity, Route route, Walk walk, boolean isWalking) {
		start(activity, route, walk, null, isWalking);
	}

	/**
	 * The route goes through the database's set-route slot, not the intent, and the intent carries
	 * only flags for walk and group. onCreate takes the group from walk.group, so hasGroup is only
	 * usable together with a walk.
	 */
	public static void start(Activity activity, Route route, Walk walk, Group group, boolean isWalking) {
		Intent intent = new Intent(activity, WalksRouteActivity.class);
		intent.putExtra("routeId", route.id);
		intent.putExtra("hasWalk", walk != null);
		intent.putExtra("hasGroup", group != null);
		intent.putExtra("isWalking", isWalking);
		DatabaseHelper db = DatabaseHelper.getInstance(activity);
		db.saveSetRoute(route);
		if (walk != null) {
			// A walk with _id -1 has no row that getWalk could load by id, so it is stored as the
			// set walk, and onCreate falls back to getSetWalk when the intent carries no
			// "walk._id".
			if (walk._id != -1) {
				intent.putExtra("walk._id", walk._id);
			} else {
				db.saveSetWalk(walk);
			}
		}
		activity.startActivity(intent);
		// finish and onBackPressed play the mirror slide when leaving.
		activity.overridePendingTransition(R.anim.fragment_slide_right_in, R.anim.fragment_slide_left_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_walks_route);

		stepsType = Preferences.getStepsType(this);

		DatabaseHelper db = DatabaseHelper.getInstance(this);
		// Shown until routeSucceeded replaces it with the copy fetched from the server.
		route = db.getSetRoute();
		if (getIntent().getExtras().getBoolean("hasWalk")) {
			if (getIntent().getExtras().containsKey("walk._id")) {
				walk = db.getWalk(getIntent().getExtras().getLong("walk._id"));
			} else {
				walk = db.getSetWalk();
			}
		}
		// A walk joined or created here is not in the intent: after recreation it comes from the
		// saved state, with walking mode.
		if (savedInstanceState != null && savedInstanceState.containsKey("walk._id")) {
			walk = db.getWalk(savedInstanceState.getLong("walk._id"));
		}
		// With hasGroup set, walk must be non-null here, because the group is read from it.
		group = getIntent().getExtras().getBoolean("hasGroup") ? walk.group : null;
		// The saved flag wins over the intent, because a join or create switches it to true after
		// launch.
		isWalking = savedInstanceState != null ? savedInstanceState.getBoolean("isWalking") : getIntent().getExtras().getBoolean("isWalking");

		// Restoring the tab here leaves currentTab other than NONE, so routeSucceeded keeps this
		// fragment instead of opening the default tab.
		if (savedInstanceState != null && savedInstanceState.containsKey("currentFragment")) {
			updateTab(Tab.valueOf(savedInstanceState.getString("currentTab")));
			currentFragment = (WWFragment) getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, currentFragment).commit();
		}

		// Content stays hidden until routeSucceeded or routeFailed answers this request.
		toggleLoading(true);
		RouteCalls.route(this, this, getIntent().getExtras().getInt("routeId"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isWalking", isWalking);
		// Only a walk with a database id is saved; a set walk without an id is found again through
		// the intent's hasWalk path.
		if (walk != null && walk._id != -1) {
			outState.putLong("walk._id", walk._id);
		}
		// A fragment is stored only once a tab has loaded one; before the route arrives there is
		// nothing to keep.
		if (currentTab != null && currentFragment != null) {
			outState.putString("currentTab", currentTab.toString());
			getSupportFragmentManager().putFragment(outState, "currentFragment", currentFragment);
		}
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
	protected void applyFonts() {
		Fonts.bariolLight(this, (TextView)findViewById(R.id.textPercent));
		Fonts.bariolRegular(this, (TextView)findViewById(R.id.textTitle));
		Fonts.bariolRegular(this, (TextView)findViewById(R.id.textGroupTitle));
		Fonts.bariolRegular(this, (TextView)findViewById(R.id.textCurrentDistance));
		Fonts.bariolRegular(this, (TextView)findViewById(R.id.tabDescriptionNWThin));
	}

	/**
	 * Runs from routeSucceeded, so the buttons work only after the route has loaded.
	 */
	private void prepareButtons() {
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		if (isWalking) {
			findViewById(R.id.tabsWalking).setVisibility(View.VISIBLE);
			findViewById(R.id.tabsNonWalking).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.tabsWalking).setVisibility(View.INVISIBLE);
			findViewById(R.id.tabsNonWalking).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.tabMapW).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadFragment(Tab.MAP);
			}
		});

		findViewById(R.id.tabMilestonesW).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadFragment(Tab.MILESTONES);
			}
		});

		findViewById(R.id.tabActivityW).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadFragment(Tab.ACTIVITY);
			}
		});

		findViewById(R.id.tabStreetviewW).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadFragment(Tab.STREETVIEW);
			}
		});

		findViewById(R.id.tabSpendW).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadFragment(Tab.SPEND);
			}
		});

		// In browsing mode this one button takes part: it joins the walk passed in, or creates a
		// new one for this route. The answer comes back through joinSucceeded or createSucceeded,
		// or the matching failure callback.
		findViewById(R.id.tabDescriptionNWWide).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleLoading(true);
				if (walk != null) {
					WalkCalls.join(WalksRouteActivity.this, WalksRouteActivity.this, walk.id, Main.getUser(WalksRouteActivity.this).id);
				} else {
					WalkCalls.create(WalksRouteActivity.this, WalksRouteActivity.this, route.id, Main.getUser(WalksRouteActivity.this).id);
				}
			}
		});
	}

	private void toggleLoading(boolean loading) {
		findViewById(R.id.progressBar).setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.contentContainer).setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Besides moving the marker, this shows the tab bar and header for the current mode, so a join
	 * or create that sets isWalking switches the whole layout when the next tab loads.
	 */
	private void updateTab(Tab newTab) {
		View tabView = isWalking ? findViewById(R.id.tabsWalking) : findViewById(R.id.tabsNonWalking);
		View otherTabView = !isWalking ? findViewById(R.id.tabsWalking) : findViewById(R.id.tabsNonWalking);
		View highlightView = findViewById(R.id.viewTabMarker);
		tabView.setVisibility(View.VISIBLE);
		otherTabView.setVisibility(View.INVISIBLE);
		highlightView.setVisibility(isWalking ? View.VISIBLE : View.INVISIBLE);

		findViewById(R.id.topWalkingContainer).setVisibility(isWalking ? View.VISIBLE : View.GONE);
		findViewById(R.id.topNonWalkingContainer).setVisibility(isWalking ? View.GONE : View.VISIBLE);

		if (isWalking) {
			// Moves the marker from the old tab's offset to the new one; for example, going from
			// MAP to SPEND slides it from -120 dp to +120 dp. setFillAfter keeps it at the end
			// position.
			TranslateAnimation animation = new TranslateAnimation(currentTab.getOffsetPixels(this, tabView), newTab.getOffsetPixels(this, tabView), 0, 0);
			// On the first selection the marker jumps into place instead of sliding in from the
			// centre.
			animation.setDuration(currentTab != Tab.NONE ? 240 : 0);
			animation.setInterpolator(new DecelerateInterpolator());
			animation.setFillAfter(true);
			highlightView.startAnimation(animation);
		}

		currentTab = newTab;
	}

	private void loadFragment(Tab tab) {
		// Tapping the tab already shown keeps the current fragment rather than rebuilding it.
		if (tab == currentTab) {
			return;
		}

		updateTab(tab);

		// Each walking tab builds its fragment from walk._id, so it needs a walk that has been
		// saved; the description tab takes no arguments.
		switch (tab) {
			case MAP:
				currentFragment = FragmentWalkMap.newInstance(walk._id);
				break;

			case MILESTONES:
				currentFragment = FragmentWalkMilestones.newInstance(walk._id);
				break;

			case ACTIVITY:
				currentFragment = FragmentWalkActivity.newInstance(walk._id);
				break;

			case STREETVIEW:
				currentFragment = FragmentWalkStreetview.newInstance(walk._id);
				break;

			case SPEND:
				currentFragment = FragmentWalkSpend.newInstance(walk._id);
				break;

			case DESCRIPTION:
				currentFragment = FragmentWalkDescription.newInstance();
				break;
		}

		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, currentFragment).commit();
	}

	private void displayRoute() {
		((TextView)findViewById(R.id.textTitle)).setText(route.title);
		// Passing 0 as the old distance animates the pie from empty up to the walk's current
		// share.
		updateCurrentDistance(0);

		if (group != null) {
			((TextView)findViewById(R.id.textGroupTitle)).setText(group.title);
		} else {
			findViewById(R.id.iconGroup).setVisibility(View.INVISIBLE);
			findViewById(R.id.textGroupTitle).setVisibility(View.INVISIBLE);
		}

		if (!isWalking) {
			// The banner loads only in browsing mode; the walking layout hides the non-walking
			// header that holds it.
			WWApplication.getInstance(this).getImageLoader().get(route.imageIphoneWalking, ImageLoader.getImageListener((ImageView)findViewById(R.id.imageViewBanner), 0, 0));
		}
	}

	private void updateCurrentDistance(double oldDistance) {
		if (walk == null) {
			return;
		}

		// Rounds the walked share to a whole percent. At 995 of 1000 it gives 99.5, which rounds
		// to 100, and the next step lowers that to 99 so that 100% only appears once the route is
		// complete.
		long percent = Math.round(walk.distance / route.totalDistance * 100d);
		if (walk.distance < route.totalDistance && percent == 100) {
			percent = 99;
		}
		((TextView)findViewById(R.id.textPercent)).setText(String.valueOf(percent) + "%");
		updateCurrentDistanceText();

		// The angle is capped at a full circle once the distance reaches the route total; for
		// example, 250 of 1000 gives 90 degrees.
		int oldDegrees = oldDistance >= route.totalDistance ? 360 : (int)Math.round(oldDistance / route.totalDistance * 360d);
		int degrees = walk.distance >= route.totalDistance ? 360 : (int)Math.round(walk.distance / route.totalDistance * 360d);

		RelativeLayout container = (RelativeLayout)findViewById(R.id.pieChartContainer);
		// The container's layout width is used as the size of the square the arc is drawn in.
		drawPieChart(container, container.getLayoutParams().width, oldDegrees, degrees);
	}

	/**
	 * Adds the spent distance, saves the walk, then animates the pie from the old angle to the new
	 * one. It needs a non-null walk.
	 */
	public void stepsSpent(Distance distance) {
		double oldDistance = walk.distance;
		walk.distance += distance.distance;
		DatabaseHelper.getInstance(this).updateWalk(walk);
		updateCurrentDistance(oldDistance);
	}

	public void updateCurrentDistanceText() {
		String currentDistance = Helpers.apiDistanceToCurrentDisplayDistanceNoUnits(this, walk.distance, false);
		String routeDistance = Helpers.apiDistanceToCurrentDisplayDistance(this, route.totalDistance, false);
		((TextView)findViewById(R.id.textCurrentDistance)).setText(currentDistance + " / " + routeDistance);
	}

	/**
	 * Both arcs are inserted at index 0, so the full green disc ends up first and is drawn beneath
	 * the white arc. The white arc grows from the old angle to the new one over 300 ms.
	 */
	private void drawPieChart(RelativeLayout container, int size, int oldDegrees, int degrees) {
		PieChartArc arcPrevious = new PieChartArc(this, size, oldDegrees, degrees, R.color.pieWhite);
		PieChartArc arcGreen = new PieChartArc(this, size, 360, 360, R.color.pieGreen);
		container.removeAllViews();
		container.addView(arcPrevious, 0);
		container.addView(arcGreen, 0);
		arcPrevious.startAnimation(300);
		arcGreen.startAnimation(0);
	}

	/**
	 * Draws a filled wedge starting at 12 o'clock, whose sweep moves from startDegrees to
	 * endDegrees as arcModifier goes from 0 to 1.
	 */
	public class PieChartArc extends View {
		Context context;
		int startDegrees;
		int endDegrees;
		int colorId;
		RectF rectF;
		Paint paint;
		/**
		 * Stays 0 until the animation runs, so the first draw shows startDegrees.
		 */
		float arcModifier = 0;

		public PieChartArc(Context context, int size, int startDegrees, int endDegrees, int colorId) {
			super(context);
			this.context = context;
			this.startDegrees = startDegrees;
			this.endDegrees = endDegrees;
			this.colorId = colorId;
			rectF = new RectF(0, 0, size, size);
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(context.getResources().getColor(colorId));
		}

		public void startAnimation(int duration) {
			startAnimation(new PieChartArcAnimation(duration));
		}

		@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// An angle of -90 starts the wedge at the top, and useCenter true fills it as a
				// pie slice. For a start of 90 and an end of 180, halfway through (modifier 0.5)
				// the sweep is 135 degrees.
				canvas.drawArc(rectF, -90, startDegrees + ((endDegrees - startDegrees) * arcModifier), true, paint);
			}

		public class PieChartArcAnimation extends Animation {
			public PieChartArcAnimation(long duration) {
				setDuration(duration);
				setInterpolator(new AccelerateDecelerateInterpolator());
			}

			@Override
			protected void applyTransformation(float currentInterpolation, Transformation transformation) {
				// Each frame stores the eased progress and asks for a redraw; the view itself is
				// not transformed.
				arcModifier = currentInterpolation;
				invalidate();
			}
		}
	}

	/**
	 * The walk keeps its own database copy of the route: the old row is deleted, the new one
	 * saved, and its id is stored on the walk before the walk is updated.
	 */
	public void routeSucceeded(Route route) {
		this.route = route;
		DatabaseHelper db = DatabaseHelper.getInstance(this);
		if (walk != null) {
			if (walk.route != null) {
				db.deleteRoute(walk.route);
			}
			walk.route = route;
			walk.databaseRouteId = db.saveRoute(route);
			db.updateWalk(walk);
		}
		if (!isWalking) {
			// The set-route slot is refreshed only while browsing.
			db.saveSetRoute(route);
		}

		prepareButtons();
		displayRoute();
		// A tab restored in onCreate stays; otherwise the first tab opens.
		if (currentTab == Tab.NONE) {
			loadFragment(isWalking ? Tab.MAP : Tab.DESCRIPTION);
		}
		toggleLoading(false);
	}

	public void routeFailed(boolean connected, String message) {
		toggleLoading(false);
		if (connected) {
			showMessage(message);
		} else {
			noConnection();
		}
		// The screen closes on any failure, because nothing can be shown without the route.
		finish();
	}

	public void joinSucceeded() {
		walk.route = route;
		Main.getUser(this).walks.add(walk);
		// The database id returned here lets onSaveInstanceState keep the joined walk across
		// recreation.
		walk._id = DatabaseHelper.getInstance(this).saveWalk(walk, Main.getUser(this)._id);
		isWalking = true;
		// isWalking was set just before, so updateTab switches to the walking bar and header as
		// the map tab opens.
		loadFragment(Tab.MAP);
		displayRoute();
		toggleLoading(false);
	}

	/**
	 * Unlike a failed route request, the screen stays open and the content is shown again so the
	 * user can retry.
	 */
	public void joinFailed(boolean connected, String message) {
		toggleLoading(false);
		if (connected) {
			showMessage(message);
		} else {
			noConnection();
		}
	}

	/**
	 * The walk returned by the server replaces any walk held before and becomes the one the tabs
	 * load.
	 */
	public void createSucceeded(Walk walk) {
		walk.route = route;
		Main.getUser(this).walks.add(walk);
		walk._id = DatabaseHelper.getInstance(this).saveWalk(walk, Main.getUser(this)._id);
		this.walk = walk;
		isWalking = true;
		loadFragment(Tab.MAP);
		displayRoute();
		toggleLoading(false);
	}

	public void createFailed(boolean connected, String message) {
		toggleLoading(false);
		if (connected) {
			showMessage(message);
		} else {
			noConnection();
		}
	}
}
