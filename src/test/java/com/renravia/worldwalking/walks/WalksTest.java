/*
 * Robolectric tests for the walks screens, run against a backend reached through App's helpers.
 * Each test registers or signs in a walker and posts setup calls. It then opens the Walks tab in
 * MainActivity and follows clicks into WalksCompletedActivity, the search bar fragment, and
 * WalksRouteActivity with its tabs. The static fields hold shared state: route1 caches route 1's
 * JSON for length and milestone figures, and routeController keeps the last route page so
 * recreateRoute can rebuild it. Loads happen asynchronously, so every step polls App.until on a
 * visible container or fragment type before asserting. route must run before recreateRoute or tab.
 */
package com.renravia.worldwalking.walks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renravia.worldwalking.App;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.support.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Walks tab, completed walks, route search and a route's page with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class WalksTest {

    /**
     * Reads the text of a TextView found by id under view. If the id names another kind of view
     * the cast throws, and if it is absent the call throws a NullPointerException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the fragment now in fragmentContainer, used for both MainActivity tabs and route
     * page tabs. It is null until one is attached, which the waits below check for.
     */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Filled on first use and then reused by every later call in the same run.
     */
    private static JSONObject route1;

    /** Route 1 with its milestones, as the backend gives it. */
    static JSONObject route1() throws Exception {
        // Fetched through App.otherWalker() rather than the signed-in walker, with steps included
        // so steps.data holds the milestones the milestone test reads.
        if (route1 == null) route1 = new JSONObject(App.api(App.otherWalker(), "GET", "routes/1?include=steps", null)).getJSONObject("data");
        return route1;
    }

    static double routeLength() throws Exception {
        // The value is in metres: the tests divide it by 1000 for kilometres and pass it to
        // walkOn, which takes metres.
        return route1().getDouble("total_distance");
    }

    /** A new walker set up on the backend, signed in again, on the Walks tab in kilometres. */
    static MainActivity walker(String... calls) {
        // A fresh email for each call, so walks made by one test never show in another.
        App.register(App.newEmail(), "trekking");
        for (String call : calls) {
            // Each call is split at the first space into path and body. "groups/1/join" has no
            // body and posts an empty string, while "journeys route_id=3" posts route_id=3 to
            // journeys.
            String[] parts = call.split(" ", 2);
            App.api("POST", parts[0], parts.length > 1 ? parts[1] : "");
        }
        return walksTab();
    }

    static View row(ListView listView, int position) {
        // Builds a new row from the adapter instead of reading an attached child, so a row can be
        // inspected before layout; such a view has no measured size.
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Overwritten by each route call, so recreateRoute always acts on the last page opened.
     */
    private static ActivityController<WalksRouteActivity> routeController;

    static WalksRouteActivity route(Intent intent) {
        // setup takes the activity through create, start, resume and becoming visible before
        // loaded waits for its data.
        routeController = Robolectric.buildActivity(WalksRouteActivity.class, intent).setup();
        return loaded(routeController.get());
    }

    private static WalksRouteActivity loaded(WalksRouteActivity activity) {
        // The page counts as loaded once its content container is visible and a tab fragment has a
        // view.
        App.until(() -> activity.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE && shown(activity) != null && shown(activity).getView() != null);
        return activity;
    }

    /** Recreates the last opened route page, as a rotation does. */
    static WalksRouteActivity recreateRoute() {
        // recreate destroys the activity and builds a new one from its saved state, which must
        // load again before anything is asserted.
        return loaded(routeController.recreate().get());
    }

    static <T extends Fragment> T tab(WalksRouteActivity activity, int tab, Class<T> type) {
        // Clicks the tab button, then waits until the shown fragment is of the asked type and has
        // a view, so the cast below cannot fail.
        activity.findViewById(tab).performClick();
        App.until(() -> type.isInstance(shown(activity)) && shown(activity).getView() != null);
        return type.cast(shown(activity));
    }

    static GoogleMap map(Fragment holder) {
        // The map is a child fragment of the tab fragment, held under googleMapContainer.
        SupportMapFragment fragment = (SupportMapFragment) holder.getChildFragmentManager().findFragmentById(R.id.googleMapContainer);
        // A one-element array lets the callback store the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(ready -> map[0] = ready);
        // getMapAsync answers on a later turn, so this waits for the callback to have run.
        App.until(() -> map[0] != null);
        return map[0];
    }

    /** A new walker's walk on route 1 with the given metres spent on it, open on its page. */
    static WalksRouteActivity myWalk(double metres) throws Exception {
        walkOn(metres);
        MainActivity main = walksTab();
        // The walk just made is the first row's section1. Clicking it starts WalksRouteActivity,
        // whose intent App.nextStarted hands back.
        row(shown(main).getView().findViewById(R.id.listView), 0).findViewById(R.id.section1).performClick();
        return route(App.nextStarted());
    }

    /** A new walker on route 1 with the given metres spent on it. */
    static void walkOn(double metres) throws Exception {
        App.register(App.newEmail(), "trekking");
        // Starts a journey on route 1 and keeps its id for the distance post below.
        String walk = new JSONObject(App.api("POST", "journeys", "route_id=1")).getJSONObject("data").getString("id");
        // Banks two kilometres more than will be spent: 1000 m banks 3 km, leaving 2 km once the
        // next line spends 1 km. The spend tab's slider maximum of 2 relies on this.
        App.api("POST", "distances", "distance=" + (metres / 1000 + 2) + "&unit=kilometers");
        // Spends exactly metres/1000 km on this walk, which becomes the progress the route page
        // shows.
        App.api("POST", "journeys/" + walk + "/distance", "distance=" + metres / 1000 + "&unit=kilometers&source=android");
    }

    /** As walker(), for the walker signed in already. */
    static MainActivity walksTab() {
        // Set to kilometres so distances read "kilometres" and "km", as the asserts expect.
        Preferences.setStepsType(RuntimeEnvironment.getApplication(), Preferences.StepsType.KILOMETRES);
        App.launch();
        MainActivity main = App.open(App.nextStarted());
        main.findViewById(R.id.buttonWalks).performClick();
        // A non-empty featured title marks the end of the walks list load, not just the fragment
        // being shown.
        App.until(() -> shown(main) instanceof WalksFragment && shown(main).getView().findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE
                && !text(shown(main).getView(), R.id.textFeaturedTitle).isEmpty());
        return main;
    }

    @Test
    public void theWalksListShowsTheFeaturedRouteMyWalksAndAvailableGroupWalks() throws Exception {
        // Joining group 1 and starting route 3 gives one row of each kind.
        MainActivity main = walker("groups/1/join", "journeys route_id=3");
        View view = shown(main).getView();
        assertEquals("Edinburgh Old Town Trail", text(view, R.id.textFeaturedTitle));
        App.until(() -> ((ImageView) view.findViewById(R.id.imageCropped)).getDrawable() != null);
        assertEquals(View.INVISIBLE, view.findViewById(R.id.textNoResults).getVisibility());

        ListView listView = view.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        View mine = row(listView, 0), available = row(listView, 1);
        assertEquals("Your Walks", text(mine, R.id.textHeader));
        assertEquals("Portobello Beach Walk", text(mine.findViewById(R.id.section1), R.id.textTitle));
        // An own walk with no group leaves the group text empty.
        assertEquals("", text(mine.findViewById(R.id.section1), R.id.textGroup));
        assertEquals("Available Group Walks", text(available, R.id.textHeader));
        assertEquals("Leith Shore Walk", text(available.findViewById(R.id.section1), R.id.textTitle));
        assertEquals("Edinburgh Walkers", text(available.findViewById(R.id.section1), R.id.textGroup));
        // Single and group walks must draw their progress bars in different colours.
        assertNotEquals(main.getResources().getColor(R.color.walkProgressSingleBar), main.getResources().getColor(R.color.walkProgressGroupBar));

        // A row holds up to two walks, in section1 and section2. After refreshing, a second own
        // walk fills section2 and the row count stays at 2.
        App.api("POST", "journeys", "route_id=4");
        App.pull(view.findViewById(R.id.swipeRefreshLayout));
        App.until(() -> view.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE && listView.getAdapter().getCount() == 2);
    }

    @Test
    public void theProgressBarIsAsWideAsTheShareWalked() throws Exception {
        // A quarter of route 1, so the bar should be a quarter of its parent's width.
        walkOn(routeLength() / 4);
        MainActivity main = walksTab();
        ListView listView = shown(main).getView().findViewById(R.id.listView);
        // Uses the attached child rather than row(), because only a laid-out row has widths. It
        // waits until the bar width has been set.
        App.until(() -> listView.getChildCount() > 0 && listView.getChildAt(0).findViewById(R.id.progressBar).getLayoutParams().width > 0);
        View bar = listView.getChildAt(0).findViewById(R.id.section1).findViewById(R.id.progressBar);
        // The tolerance of one pixel covers rounding: a parent of 1001 px gives 250.25, and a bar
        // of 250 still passes.
        assertEquals(((View) bar.getParent()).getWidth() / 4.0, bar.getLayoutParams().width, 1);
    }

    @Test
    public void aWalkerWithNoWalksSeesNoResults() {
        // Signs in a stored account that has no walks.
        MainActivity main = App.main(App.CASEY, App.CASEY_PASSWORD);
        main.findViewById(R.id.buttonWalks).performClick();
        App.until(() -> shown(main) instanceof WalksFragment && shown(main).getView().findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.textNoResults).getVisibility());

        // Without a connection the user request fails, and the stored walks show.
        App.offline(true);
        App.resume();
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.contentContainer).getVisibility());
        assertEquals("You aren't connected to the internet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedWalksOpenTwoToARow() throws Exception {
        // Covering the whole length completes the walk, so it is listed among completed walks.
        walkOn(routeLength());
        MainActivity main = walksTab();
        ListView walks = shown(main).getView().findViewById(R.id.listView);
        row(walks, 0).findViewById(R.id.buttonCompletedWalks).performClick();
        // Robolectric does not start activities by itself, so the completed page is built from the
        // intent the click started.
        WalksCompletedActivity completed = Robolectric.buildActivity(WalksCompletedActivity.class, App.nextStarted()).setup().get();
        ListView listView = completed.findViewById(R.id.listView);
        App.until(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        View first = row(listView, 0);
        assertEquals("Your Completed Walks", text(first, R.id.textHeader));
        assertEquals("Edinburgh Old Town Trail", text(first.findViewById(R.id.section1), R.id.textTitle));
        // A single completed walk fills section1 only, and section2 is hidden.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.section2).getVisibility());

        App.pull(completed.findViewById(R.id.swipeRefreshLayout));
        App.until(() -> completed.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
        assertEquals(1, listView.getAdapter().getCount());
        row(listView, 0).findViewById(R.id.section1).performClick();
        Intent opened = App.nextStarted();
        // A completed walk opens its route page in walking mode.
        assertTrue(opened.getBooleanExtra("isWalking", false));
        completed.findViewById(R.id.buttonBack).performClick();
        assertTrue(completed.isFinishing());
    }

    @Test
    public void searchRoutesByDistanceAndTextPagingAtTheEnd() throws Exception {
        MainActivity main = walker();
        shown(main).getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.searchbarFragmentContainer) instanceof WalksSearchFragment);
        WalksSearchFragment search = (WalksSearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.searchbarFragmentContainer);
        TextView total = search.getView().findViewById(R.id.textTotalWalks);
        // The first page counts 12 walks. Reaching the bottom loads the next page and raises the
        // count to 14.
        App.until(() -> "Search 12 walks".equals(total.getText().toString()));
        assertEquals("Min. Distance: 1.0 km", text(search.getView(), R.id.textViewMinDistance));
        search.onScrollReachedBottom();
        App.until(() -> "Search 14 walks".equals(total.getText().toString()));

        search.getView().findViewById(R.id.textViewMaxDistance).performClick();
        // The maximum-distance dialog offers nine choices and item 0 is 1.0 km. With the minimum
        // also at 1.0 km, the search finds no walks.
        assertEquals(9, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        assertEquals("13.4 km", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Max. Distance: 1.0 km", text(search.getView(), R.id.textViewMaxDistance));
        search.getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> "Search 0 walks".equals(total.getText().toString()));

        search.getView().findViewById(R.id.textViewMaxDistance).performClick();
        // Item 8, the last of the nine, widens the maximum again before the text search.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8);
        App.type(main, R.id.editTextSearch, "dean village");
        search.getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> "Search 1 walk".equals(total.getText().toString()));
        ListView listView = search.getView().findViewById(R.id.listView);
        row(listView, 0).findViewById(R.id.section1).performClick();
        Intent intent = App.nextStarted();
        assertEquals(WalksRouteActivity.class.getName(), intent.getComponent().getClassName());
        // The one result is route 5, passed to the route page as routeId.
        assertEquals(5, intent.getIntExtra("routeId", 0));

        // A search pressed while the next page of the last one is on its way shows its own walks only.
        App.type(main, R.id.editTextSearch, "");
        search.getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> "Search 12 walks".equals(total.getText().toString()));
        // Asks for page two of the empty-text search, then searches again at once. The reply for
        // the old page must not be added to the new results.
        search.onScrollReachedBottom();
        App.type(main, R.id.editTextSearch, "dean village");
        search.getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> "Search 1 walk".equals(total.getText().toString()));
        // The pause gives the earlier page request time to come back, so the checks below would
        // see its walks if they were added.
        Thread.sleep(500);
        App.until(() -> true);
        assertEquals("Search 1 walk", total.getText().toString());
        assertEquals(1, listView.getAdapter().getCount());
    }

    @Test
    public void aRoutesDetailsShowItsMilestonesAndAThinLineAndStartingAWalkOpensTheMap() {
        MainActivity main = walker();
        ListView walks = shown(main).getView().findViewById(R.id.listView);
        // The featured button opens route 1 without a walk, so the non-walking tabs show.
        row(walks, 0).findViewById(R.id.buttonFeatured).performClick();
        WalksRouteActivity activity = route(App.nextStarted());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabsNonWalking).getVisibility());
        Fragment description = shown(activity);
        assertTrue(description instanceof FragmentWalkDescription);
        assertEquals("Edinburgh Old Town Trail", text(description.getView(), R.id.textTitle1));
        // Distance is shown with two decimals in kilometres, the unit walksTab sets.
        assertTrue(text(description.getView(), R.id.textInfo1).matches("[0-9]+\\.[0-9]{2} kilometres"));
        assertEquals("3 milestones", text(description.getView(), R.id.textInfo2));
        assertTrue(text(description.getView(), R.id.textInfo3).endsWith("have participated in this walk"));
        assertEquals("A walk around Edinburgh Old Town.", text(description.getView(), R.id.textDescription));
        GoogleMap map = map(description);
        App.until(() -> map.getMarkers().size() == 3 && map.getPolylines().size() == 1);
        PolylineOptions line = map.getPolylines().get(0);
        // Before a walk starts, the route is one thin grey line of 7 points.
        assertEquals(7, line.getPoints().size());
        assertEquals(activity.getResources().getColor(R.color.mapLineGrey), line.getColor());
        assertEquals(activity.getResources().getDimension(R.dimen.googleMapLineWidthThin), line.getWidth(), 0);

        // The wide tab starts a walk on the route. The page switches to the map and walking tabs,
        // and the walk is added last to the local user's walks and on the backend.
        activity.findViewById(R.id.tabDescriptionNWWide).performClick();
        App.until(() -> shown(activity) instanceof FragmentWalkMap);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabsWalking).getVisibility());
        assertEquals("Edinburgh Old Town Trail", Main.getUser(activity).walks.get(Main.getUser(activity).walks.size() - 1).title);
        assertTrue(App.api("GET", "me?include=walks", null).contains("Edinburgh Old Town Trail"));
        GoogleMap walkMap = map(shown(activity));
        App.until(() -> walkMap.getPolylines().size() == 2);
        // On the walking map the second line repeats the route's points exactly.
        assertEquals(line.getPoints().toString(), walkMap.getPolylines().get(1).getPoints().toString());

        activity.finish();
        // Opening the same route again after finishing the first page must draw the milestones and
        // line once more.
        row(walks, 0).findViewById(R.id.buttonFeatured).performClick();
        WalksRouteActivity again = route(App.nextStarted());
        assertEquals("3 milestones", text(shown(again).getView(), R.id.textInfo2));
        GoogleMap againMap = map(shown(again));
        App.until(() -> againMap.getMarkers().size() == 3 && againMap.getPolylines().size() == 1);

        // Recreated, as after a rotation, the details hold one map, with the milestones drawn again.
        Fragment recreated = shown(recreateRoute());
        // After recreation the details fragment holds a single child fragment, so the map was not
        // added twice.
        assertEquals(1, recreated.getChildFragmentManager().getFragments().size());
        GoogleMap recreatedMap = map(recreated);
        App.until(() -> recreatedMap.getMarkers().size() == 3);
    }

    @Test
    public void aRouteThatCannotBeLoadedSaysSoAndCloses() {
        // Route 999 is not on the backend; with all flags false it opens as a plain route page.
        Intent intent = new Intent(App.main(App.CASEY, App.CASEY_PASSWORD), WalksRouteActivity.class).putExtra("routeId", 999)
                .putExtra("hasWalk", false).putExtra("hasGroup", false).putExtra("isWalking", false);
        WalksRouteActivity activity = Robolectric.buildActivity(WalksRouteActivity.class, intent).setup().get();
        // On a failed load the page shows an alert with the message and finishes itself.
        App.until(activity::isFinishing);
        assertEquals("That route could not be found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void joiningAnAvailableGroupWalkOpensItsMap() {
        MainActivity main = walker("groups/1/join");
        ListView walks = shown(main).getView().findViewById(R.id.listView);
        assertEquals(2, walks.getAdapter().getCount());
        assertEquals("Your Walks", text(row(walks, 0), R.id.textHeader));
        // With no own walks, the first row keeps its header but hides section1.
        assertEquals(View.INVISIBLE, row(walks, 0).findViewById(R.id.section1).getVisibility());
        assertEquals("Available Group Walks", text(row(walks, 1), R.id.textHeader));
        assertEquals("Leith Shore Walk", text(row(walks, 1).findViewById(R.id.section1), R.id.textTitle));
        row(walks, 1).findViewById(R.id.section1).performClick();
        WalksRouteActivity joining = route(App.nextStarted());
        // The group title sits in the page header outside the shown fragment, so it is looked up
        // from the decor view.
        assertEquals("Edinburgh Walkers", text(joining.getWindow().getDecorView(), R.id.textGroupTitle));
        joining.findViewById(R.id.tabDescriptionNWWide).performClick();
        App.until(() -> shown(joining) instanceof FragmentWalkMap);
        assertTrue(App.api("GET", "me?include=walks", null).contains("Leith Shore Walk"));

        // Recreated, as after a rotation, the page stays on the walk just joined.
        WalksRouteActivity activity = recreateRoute();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabsWalking).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tabsNonWalking).getVisibility());
        assertTrue(shown(activity) instanceof FragmentWalkMap);

        FragmentWalkActivity news = tab(activity, R.id.tabActivityW, FragmentWalkActivity.class);
        App.until(() -> news.getView().findViewById(R.id.textNoResults).getVisibility() == View.VISIBLE);
        assertEquals("There has been no activity on this journey yet.", text(news.getView(), R.id.textNoResults));
    }

    @Test
    public void progressShowsInTheHeaderAndAsAGreenLineSplitWhereTheWalkStands() throws Exception {
        WalksRouteActivity activity = myWalk(1000);
        View window = activity.getWindow().getDecorView();
        // For example, a 10000 m route walked 1000 m gives 10.
        long percent = Math.round(1000 / routeLength() * 100);
        assertEquals(percent + "%", text(window, R.id.textPercent));
        assertEquals(String.format("1.00 / %.2f kilometres", routeLength() / 1000), text(window, R.id.textCurrentDistance));
        ViewGroup pie = activity.findViewById(R.id.pieChartContainer);
        // The pie container holds two children, and the progress arc is the one at index 1.
        assertEquals(2, pie.getChildCount());
        // The arc's end follows the same share in degrees: 1000 of 10000 m gives 36.
        assertEquals(Math.round(1000 / routeLength() * 360), ((WalksRouteActivity.PieChartArc) pie.getChildAt(1)).endDegrees);
        assertEquals(pie.getWidth(), ((WalksRouteActivity.PieChartArc) pie.getChildAt(1)).rectF.width(), 0);
        assertTrue(activity.findViewById(R.id.tabsWalking).getHeight() > 0 && shown(activity).getView().getHeight() > 0);

        GoogleMap map = map(shown(activity));
        App.until(() -> map.getPolylines().size() == 2 && map.getMarkers().size() == 3);
        List<LatLng> green = map.getPolylines().get(0).getPoints(), grey = map.getPolylines().get(1).getPoints();
        assertEquals(activity.getResources().getColor(R.color.mapLineGreen), map.getPolylines().get(0).getColor());
        // The green part ends where the grey starts, so the split point appears in both lines. The
        // route's 7 points plus that shared point counted twice make 9.
        assertEquals(green.get(green.size() - 1), grey.get(0));
        assertEquals(9, green.size() + grey.size());
    }

    @Test
    public void aWalkShortOfItsEndShowsNinetyNinePercent() throws Exception {
        // Two metres short of a 10000 m route, rounding would give 100, yet 99% is expected until
        // the walk is done.
        WalksRouteActivity activity = myWalk(routeLength() - 2);
        assertEquals("99%", text(activity.getWindow().getDecorView(), R.id.textPercent));
    }

    @Test
    public void milestonesOpenOnTheLastOneReachedAndMoveWithTheirButtons() throws Exception {
        // This is the second milestone's distance_so_far. Walking 10 m past it makes it the last
        // milestone reached.
        double second = route1().getJSONObject("steps").getJSONArray("data").getJSONObject(1).getDouble("distance_so_far");
        WalksRouteActivity activity = myWalk(second + 10);
        FragmentWalkMilestones milestones = tab(activity, R.id.tabMilestonesW, FragmentWalkMilestones.class);
        ViewPager pager = milestones.getView().findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        View page = null;
        // ViewPager keeps neighbouring pages as children in no set order, so the page is found by
        // its "2/3" index text.
        for (int i = 0; i < pager.getChildCount(); i++) if (text(pager.getChildAt(i), R.id.textIndex).equals("2/3")) page = pager.getChildAt(i);
        assertEquals("Edinburgh Old Town milestone 2", text(page, R.id.textTitle2));
        assertEquals("A stop on the way: milestone 2 of Edinburgh Old Town.", text(page, R.id.textDescription));
        page.findViewById(R.id.buttonNext).performClick();
        assertEquals(2, pager.getCurrentItem());
        page.findViewById(R.id.buttonPrevious).performClick();
        // Both buttons act from the page they sit on, at index 1. Next goes to 2, and Previous on
        // the same page goes to 0.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void activityStreetViewAndSpendFollowTheWalk() throws Exception {
        WalksRouteActivity activity = myWalk(1000);
        FragmentWalkActivity news = tab(activity, R.id.tabActivityW, FragmentWalkActivity.class);
        ListView list = news.getView().findViewById(R.id.listView);
        App.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int count = list.getAdapter().getCount();
        App.pull(news.getView().findViewById(R.id.swipeRefreshLayout));
        // A refresh must keep the same count rather than add the items again.
        App.until(() -> list.getAdapter().getCount() == count);

        FragmentWalkStreetview street = tab(activity, R.id.tabStreetviewW, FragmentWalkStreetview.class);
        com.google.android.gms.maps.SupportStreetViewPanoramaFragment panorama =
                (com.google.android.gms.maps.SupportStreetViewPanoramaFragment) street.getChildFragmentManager().findFragmentById(R.id.streetViewFragment);
        // Waits until the panorama has a location and the no-street-view notice is hidden.
        App.until(() -> panorama.getStreetViewPanorama().getLocation() != null
                && street.getView().findViewById(R.id.textViewNoStreetView).getVisibility() == View.INVISIBLE);
        assertTrue(panorama.getStreetViewPanorama().isPanningGesturesEnabled());

        FragmentWalkSpend spend = tab(activity, R.id.tabSpendW, FragmentWalkSpend.class);
        App.until(() -> spend.getView().findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE && spend.getView().findViewById(R.id.hasBankedContainer).getVisibility() == View.VISIBLE);
        android.widget.SeekBar slider = spend.getView().findViewById(R.id.seekBar);
        // walkOn banked 3 km and spent 1, so 2 km can be spent.
        assertEquals(2, slider.getMax());
        // Spending one more kilometre brings the walk to 2.00 km, and the header percent follows
        // from 2000 metres.
        slider.setProgress(1);
        spend.getView().findViewById(R.id.buttonAdd).performClick();
        App.until(() -> "1.00 spent".equals(ShadowToast.getTextOfLatestToast()));
        View window = activity.getWindow().getDecorView();
        assertEquals(String.format("2.00 / %.2f kilometres", routeLength() / 1000), text(window, R.id.textCurrentDistance));
        assertEquals(Math.round(2000 / routeLength() * 100) + "%", text(window, R.id.textPercent));
    }
}
