/*
 * Checks group search on the Groups tab: free-text search, the country filter, paging, and the
 * nearby list that loads once a location is known. openSearch signs in, opens the search bar and
 * waits until its fragment has a view. Every test then works through that fragment's views.
 * Results are read from the total label and from row views built straight from the list's adapter.
 */
package com.renravia.worldwalking.groups;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renravia.worldwalking.App;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupsSearchTest {

    /**
     * Each step waits on App.until because the tab's fragment, and then the search bar fragment,
     * appear only after their transactions run.
     */
    private static GroupsSearchFragment openSearch() {
        MainActivity main = App.main(App.SAM, App.SAM_PASSWORD);
        main.findViewById(R.id.buttonGroups).performClick();
        App.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView() != null);
        main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> main.getSupportFragmentManager().findFragmentById(R.id.searchbarFragmentContainer) != null);
        GroupsSearchFragment search = (GroupsSearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.searchbarFragmentContainer);
        App.until(() -> search.getView() != null);
        return search;
    }

    /**
     * The total label is blanked before the search runs, so the wait below can only end on the new
     * result's text and never on the previous one.
     */
    private static String search(GroupsSearchFragment search, String text) {
        ((TextView) search.getView().findViewById(R.id.editTextSearch)).setText(text);
        TextView total = search.getView().findViewById(R.id.textTotalGroups);
        total.setText("");
        search.getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> total.getText().length() > 0);
        return total.getText().toString();
    }

    /**
     * Builds row 0 from the adapter without a layout pass and reads the title inside its first
     * tile, section1. It fails when the list is empty.
     */
    private static String firstTitle(GroupsSearchFragment search) {
        ListView listView = search.getView().findViewById(R.id.listView);
        return ((TextView) listView.getAdapter().getView(0, null, listView).findViewById(R.id.section1).findViewById(R.id.textTitle)).getText().toString();
    }

    @Test
    public void aSearchWithMoreThanOnePageLoadsTheNextPageAtTheEndOfTheList() {
        GroupsSearchFragment search = openSearch();
        TextView total = search.getView().findViewById(R.id.textTotalGroups);

        // A search with no text returns a first page whose total mentions 12. Reaching the bottom
        // loads the next page, after which the total mentions 14.
        search.getView().findViewById(R.id.buttonSearch).performClick();
        App.until(() -> total.getText().toString().contains("12"));
        search.onScrollReachedBottom();
        App.until(() -> total.getText().toString().contains("14"));

        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.listView).getVisibility());
    }

    @Test
    public void searchByTextAndByCountryAndOpenATile() {
        GroupsSearchFragment search = openSearch();
        assertEquals("Search 1 group", search(search, "leith"));
        assertEquals("Leith Striders", firstTitle(search));

        // The country label starts at All. Item 1 of its dialog selects Ireland, and item 2 sets a
        // filter under which an empty search finds 12 groups. Item 0 is then chosen before
        // searching by name finds a single group.
        TextView country = search.getView().findViewById(R.id.textViewCountry);
        App.until(() -> "Country: All".equals(country.getText().toString()));
        country.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Country: Ireland", country.getText().toString());
        assertEquals("Search 1 group", search(search, ""));
        assertEquals("Fife Footsteps", firstTitle(search));

        country.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Search 12 groups", search(search, ""));
        country.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Search 1 group", search(search, "Glasgow Ramblers"));

        // Clicking the first tile opens the group screen and stores that group, readable through
        // Main.getGroup.
        ListView listView = search.getView().findViewById(R.id.listView);
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.section1).performClick();
        assertEquals(GroupsGroupActivity.class.getName(), App.nextStarted().getComponent().getClassName());
        assertEquals("Glasgow Ramblers", Main.getGroup(search.getActivity()).title);
    }

    @Test
    public void nearbyGroupsLoadOnceTheLocationIsKnown() {
        // Coarse location permission and a simulated fix must be in place before the screen opens,
        // so the nearby search can use them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location dublin = new Location(LocationManager.GPS_PROVIDER);
        dublin.setLatitude(53.35);
        dublin.setLongitude(-6.26);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(dublin);

        GroupsSearchFragment search = openSearch();
        TextView total = search.getView().findViewById(R.id.textTotalGroups);
        // The pattern accepts both group and groups, so the wait ends on any count, which is then
        // checked to be 12.
        App.until(() -> total.getText().toString().matches("Search [0-9]+ groups?"));
        assertEquals("Search 12 groups", total.getText().toString());
        assertEquals("Fife Footsteps", firstTitle(search));
    }
}
